package net.torterex.selfservice.pages.admin;

import net.torterex.selfservice.PortalServer.Browser;

import org.junit.Test;

public class ScratchH15Test {

	static void show(String what, Browser b) {
		String body = b.body == null ? "" : b.body;
		System.out.println("=== " + what + " -> " + b.status + " loc=" + b.location + "\n" + (body.length() > 2500 ? body.substring(0, 2500) : body));
	}

	@Test
	public void explore() throws Exception {
		Browser a = new Browser();
		a.login("admin", "Admin123!");
		String[] pages = { "ss:userlist", "ss:userlist?filter&filterkey=letter&filtervalue=all", "ss:user", "ss:user?edit&id=5555A2280D9306BD23975F3BCEB47389",
				"ss:companylist", "ss:company", "ss:organizationlist", "ss:organization", "ss:formtemplatelist", "ss:casetemplatelist", "ss:casetemplate",
				"ss:caselist", "ss:lists", "ss:list", "ss:messagetemplatelist", "ss:messagetemplate", "ss:announcementlist", "ss:announcement",
				"ss:targetgrouplist", "ss:targetgroup", "ss:configlist", "ss:config", "ss:eventlog", "ss:queuelist", "ss:pickuplist", "ss:reports",
				"ss:lang", "ss:guidance", "ss:casenamer", "ss:translationlist", "ss:translationfile" };
		for (String p : pages) {
			try {
				a.get("/web/" + p);
				show(p, a);
			} catch (Exception ex) {
				System.out.println("=== " + p + " EX " + ex);
			}
		}
	}
}
