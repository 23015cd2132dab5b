package net.torterex.selfservice.pages;

import java.io.FileWriter;
import java.io.PrintWriter;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.data.*;

import org.junit.Test;

public class ExploreH14Test {

	PrintWriter out;

	void p(Browser b, String label) {
		out.println("=== " + label + " " + b.status + " " + b.location + "\n" + (b.body.length() > 3000 ? b.body.substring(0, 3000) : b.body));
		out.flush();
	}

	@Test
	public void explore() throws Exception {
		out = new PrintWriter(new FileWriter("/tmp/h14/explore.txt"));
		try {
			User admin = PortalData.admin();
			User cit = PortalData.citizen("carl");
			out.println("citizen " + cit.getId());
			FormCase fc = PortalData.formCase(admin, false);
			out.println("case " + fc.getId() + " form " + fc.getApplicationForm().getId());
			Attachment att = PortalData.attachment(fc, "a.txt", "hello".getBytes());
			Browser b = new Browser();
			b.login("admin", "Admin123!");
			String w = "/web/portal/webxml.xml?action=";
			b.postJson(w + "subdocuments", "{\"case_id\":\"" + fc.getId() + "\"}"); p(b, "subdocuments");
			b.postJson(w + "creatememo", "{\"case_id\":\"" + fc.getId() + "\",\"title\":\"T\",\"text\":\"Body\"}"); p(b, "creatememo");
			b.post(w + "creatememo"); p(b, "nodata");
			b.postJson(w + "bogus", "{}"); p(b, "bogus");
			b.get(w + "bogus"); p(b, "get");
			b.postJson(w + "uploadedfileinfo", "{\"file_id\":\"" + att.getId() + "\"}"); p(b, "fileinfo");
			b.postJson(w + "uploadstatus", "{}"); p(b, "uploadstatus");
			b.postJson(w + "checkout", "{\"id\":\"" + fc.getApplicationForm().getId() + "\"}"); p(b, "checkout");
			b.postJson(w + "history", "{\"_class\":\"net.torterex.selfservice.webquery.CaseHistoryQuery\",\"case_id\":\"" + fc.getId() + "\"}"); p(b, "history");
			b.postJson(w + "casestatus", "{\"_class\":\"net.torterex.selfservice.webquery.CaseQuery\",\"case_id\":\"" + fc.getId() + "\"}"); p(b, "casestatus");
			b.postJson(w + "list", "{\"_class\":\"net.torterex.selfservice.webquery.CaseListQuery\",\"id\":\"" + fc.getFormtemplateId() + "\"}"); p(b, "list");
			b.postJson(w + "x", "{\"_class\":\"net.torterex.selfservice.webquery.StatusQuery\",\"lastcheck\":0}"); p(b, "status");
			b.postJson(w + "x", "{\"_class\":\"java.lang.String\"}"); p(b, "string");
			b.postJson("/web/webxml.xml?action=history", "{\"_class\":\"net.torterex.selfservice.webquery.CaseHistoryQuery\",\"case_id\":\"" + fc.getId() + "\"}"); p(b, "public history");
			b.post("/web/webformxml.xml?action=casestatus", "data", "{\"_class\":\"net.torterex.selfservice.webquery.CaseQuery\",\"case_id\":\"" + fc.getId() + "\"}"); p(b, "webformxml");
			b.get("/file?type=file&id=" + att.getId()); p(b, "file");
			b.get("/file?type=strings"); p(b, "strings");
			b.get("/file?type=case&id=" + fc.getId()); out.println("case zip " + b.status + " len " + b.body.length());
			Browser c = new Browser();
			c.login("carl", "Citizen123!"); p(c, "citizen login");
			c.postJson(w + "updatememo", "{\"id\":\"x\",\"subject\":\"s\",\"body\":\"b\"}"); p(c, "updatememo");
			c.get("/file?type=file&id=" + att.getId()); p(c, "citizen file");
		} catch (Throwable t) {
			t.printStackTrace(out);
		}
		out.close();
	}
}
