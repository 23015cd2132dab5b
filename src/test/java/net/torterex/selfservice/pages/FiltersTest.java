/*
 * Checks side effects of the filters on requests to the started portal. These are: LOGIN audit
 * entries and their address, the thread user of a /file request being the signed-in user, the
 * locale cookie for valid and unknown lang values, and storing of listed query parameters in user
 * metadata when the params.* settings are in the engine cache. The audit helper reads the matching
 * ss_history rows.
 */
package net.torterex.selfservice.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;

import org.junit.Test;

/** LoginFilter, TrackFilter and ExternalParamFilter on requests to the started program. */
public class FiltersTest {

	@Test
	public void signInIsAuditedWithTheAddress() throws Exception {
		User gus = TestData.createCitizen("h14gus");
		// A failed login (401) writes no LOGIN entry.
		assertEquals(401, new Browser().login("h14gus", "wrong").status);
		assertEquals(0, PageData.audits(gus.getId(), "LOGIN"));
		assertEquals(302, new Browser().login("h14gus", TestData.PASSWORD).status);
		// A successful login (302) yields two entries, waited for with the polling helper.
		assertEquals(2, FileServletTest.audits(gus.getId(), "LOGIN", 2));
		// the realm's entry has no address; LoginFilter's entry, written after the chain, has it
		assertEquals("[" + gus.getId() + " null, " + gus.getId() + " 127.0.0.1]", audit(gus.getId(), "LOGIN"));
	}

	@Test
	public void theSignedInUserIsTheThreadUserOfTheRequest() throws Exception {
		TestData.actAsAdministrator();
		User admin = UserService.getUser(PortalServer.ADMIN_ID);
		FormCase fc = PageData.application(admin, PageData.template("Slipway booking", "Harbour"), false);
		Attachment att = PortalActionsTest.attachment(fc, "slip.txt");
		// The admin downloads the attachment, so the DOWNLOAD entry should carry the admin's id.
		TestData.signInAsAdministrator().get("/file?type=file&id=" + att.getId());
		// the servlet's DOWNLOAD entry names no user: it is the user TrackFilter put on the thread
		assertEquals(1, FileServletTest.audits(att.getId(), "DOWNLOAD", 1));
		assertEquals("[" + admin.getId() + " 127.0.0.1]", audit(att.getId(), "DOWNLOAD"));
	}

	@Test
	public void languageCookieAndWhitelistedParameters() throws Exception {
		User hal = TestData.createCitizen("h14hal");
		Browser browser = TestData.signIn(hal);
		browser.get("/web/portal/home.html?lang=en_GB");
		assertTrue(browser.headers("Set-Cookie").toString().contains("locale=en_GB"));
		// An unknown locale value sets no cookie.
		browser.get("/web/portal/home.html?lang=xx_XX");
		assertTrue(browser.headers("Set-Cookie").isEmpty());

		// The settings go into the engine cache and are removed in finally, so other tests never
		// see them even if an assertion fails.
		SelfServiceEngine.addToCache("params.enabled", "true");
		SelfServiceEngine.addToCache("params.storage", "metadata");
		SelfServiceEngine.addToCache("params.list", "campaign");
		try {
			browser.get("/web/portal/home.html?campaign=winter");
			// Without the ref parameter nothing is stored.
			assertNull(UserService.getUser(hal.getId()).getMetaDataByKey("campaign"));
			browser.get("/web/portal/home.html?ref&campaign=spring-2&other=x");
			User user = UserService.getUser(hal.getId());
			// With ref, only listed names are kept and the value loses its hyphen: spring-2 is
			// stored as spring2.
			assertEquals("spring2", user.getMetaDataByKey("campaign").getValue());
			assertNull(user.getMetaDataByKey("other"));
		} finally {
			SelfServiceEngine.removeFromCache("params.enabled");
			SelfServiceEngine.removeFromCache("params.storage");
			SelfServiceEngine.removeFromCache("params.list");
		}
	}

	/** "user_id ip" of the audit entries of a document and action, oldest first. */
	private static String audit(String documentId, String action) throws Exception {
		return "[" + TestData.queryValue("SELECT GROUP_CONCAT(user_id, ' ', IFNULL(ip, 'null') ORDER BY stamp, ip IS NOT NULL SEPARATOR ', ') "
				+ "FROM ss_history WHERE document_id = ? AND action = ?", documentId, action) + "]";
	}
}
