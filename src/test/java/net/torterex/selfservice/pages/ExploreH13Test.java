package net.torterex.selfservice.pages;

import java.io.FileWriter;
import java.io.PrintWriter;

import net.torterex.selfservice.PortalServer.Browser;

import org.junit.Test;

public class ExploreH13Test {

	@Test
	public void explore() throws Exception {
		PrintWriter out = new PrintWriter(new FileWriter("/tmp/h13-explore.txt"));
		Browser anon = new Browser();
		String[] anonPages = { "/web/index.html", "/web/register.html", "/web/activation.html?id=x", "/web/recover.html?id=x", "/web/rss.xml", "/web/portal/home.html" };
		for (String p : anonPages) {
			anon.get(p);
			out.println("=== ANON " + p + " " + anon.status + " " + anon.location + "\n" + anon.body);
		}
		Browser admin = new Browser();
		admin.login("admin", "Admin123!");
		String[] pages = { "home.html", "applications.html", "application.html", "case.html", "memo.html", "attachment.html", "email.html",
				"mycases.html", "mycasesexport.html", "inbox.html", "task.html", "profile.html", "search.html?s=test", "contactmanager.html", "index.html", "logout.html" };
		for (String p : pages) {
			admin.get("/web/portal/" + p);
			out.println("=== ADMIN " + p + " " + admin.status + " " + admin.location + "\n" + (admin.body.length() > 6000 ? admin.body.substring(0, 6000) : admin.body));
		}
		out.close();
	}
}
