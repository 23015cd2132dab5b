/*
 * Uploads an XFDL sample as a LotusFormTemplate and drives the XFDL servlet under /lotusform with
 * a citizen's browser, with a local print service started for the class. The first test opens the
 * form by link token, checks the attachment rule written into it, sends it filled in, then checks
 * the case, the metadata, the completed PDF, the mail and who may reopen it. The second saves
 * without statuses and checks that a template with a restriction refuses the save.
 * startPrintService must run before any test so that LotusFormManager has its server address.
 */
package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.impl.renderers.LotusFormManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LotusFormsServer;

/**
 * A Lotus (IBM) Forms template uploaded on ss:formtemplate, served as XFDL by the
 * Lotus form servlet for its link token (LotusFormFilter), filled in and sent back; the completed PDF
 * comes from the Lotus Forms Server's print service (a stand-in).
 */
public class LotusFormTest {

	/**
	 * Shared by every test in the class; started once and stopped after the last test.
	 */
	private static LotusFormsServer printService;

	@BeforeClass
	public static void startPrintService() throws Exception {
		// The portal is started first so LotusFormManager is in place before the print address is
		// set.
		PortalServer.start();
		// Port 0 lets the print server take any free port; its base URL is read back afterwards.
		printService = new LotusFormsServer(0);
		printService.start();
		LotusFormManager.setLotusFormServerUrl(printService.getBaseUrl());
	}

	@AfterClass
	public static void stopPrintService() {
		// Stops the server started before the tests so its port is released.
		printService.stop();
	}

	/** Uploads permit.xfdl on ss:formtemplate as a Lotus template with the extra fields; answers its id. */
	private static String upload(String name, String... extra) throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		String[] pairs = {"name", name, "category", "Permits", "formtype", "LotusFormTemplate", "is-visible", "on",
				"organizations", FormsData.organization().getId(), "statuses", TestData.CASE_NEW, "statuses", TestData.CASE_IN_PROGRESS,
				"pdf-version", "single", "filetag1", "DATA", "filetype1", "XFDL", "saveaction", "save"};
		// The fixed pairs come first and the extra pairs follow, so an extra field is simply added
		// to the post.
		String[] all = Arrays.copyOf(pairs, pairs.length + extra.length);
		System.arraycopy(extra, 0, all, pairs.length, extra.length);
		admin.postMultipart("/web/ss:formtemplate", "file1", "permit.xfdl", TestData.sample("lotus/permit.xfdl"), all);
		// Unlike FormsData.upload, a refused upload fails the test here rather than answering
		// null.
		assertEquals(admin.body, 302, admin.status);
		// The 32-character hex id is taken from the redirect location.
		return admin.location.replaceAll(".*[?&]id=([0-9A-F]{32}).*", "$1");
	}

	@Test
	public void aLotusFormIsServedWithItsRequiredAttachmentsFilledInAndSent() throws Exception {
		String tid = upload("Street party", "min-attachments", "2");
		// The schema version is read from the XFDL sample.
		assertEquals(7.6, FormsData.template(tid).getSchemaVersion(), 0.001);
		String token = FormsData.token(tid);

		Browser citizen = FormsData.citizen("partyplanner");
		// The application page for the link token names the template, which shows the token
		// resolves to it.
		assertEquals(tid, TestData.xml(citizen.get("/web/portal/application.html?id=" + token)).valueOf("//template/formtemplate/@id"));
		// The servlet serves the XFDL for the link token.
		citizen.get("/lotusform/permit.xfdl?id=" + token);
		assertEquals(200, citizen.status);
		assertTrue(citizen.contentType, citizen.contentType.startsWith("application/vnd.xfdl"));
		// The min-attachments value 2 is written into the served form with its message.
		assertTrue(citizen.body, citizen.body.contains("<required>2</required>"));
		assertTrue(citizen.body.contains("<message>The number of required attachments have not been met.</message>"));

		// The street is left empty: empty values are not kept as metadata
		String filled = citizen.body.replaceFirst("<name/>|<name></name>", "<name>Sara Planner</name>")
				.replaceFirst("<value/>|<value></value>", "<value>Sara Planner</value>");
		// Sending answers the new form's id as the body.
		citizen.postBody("/lotusform/permit.xfdl?form_action=send", "application/vnd.xfdl", filled.getBytes("UTF-8"));
		assertEquals(citizen.body, 200, citizen.status);
		String formId = citizen.body;
		String caseId = TestData.queryValue("SELECT case_id FROM ss_documents WHERE document_id = ?", formId);
		// Sending marks the case sent and moves it to in progress, the second posted status.
		assertEquals("1", TestData.queryValue("SELECT is_sent FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals(TestData.CASE_IN_PROGRESS, TestData.queryValue("SELECT status_id FROM ss_cases WHERE case_id = ?", caseId));
		// The filled name is kept under both the applicant_name key and the form's NAME field.
		assertEquals("Sara Planner", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'applicant_name'", formId));
		assertEquals("Sara Planner", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'NAME'", formId));
		assertNull(TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'STREET'", formId));
		// The completed PDF is fetched by case id and comes from the print service.
		citizen.get("/file?type=completed&id=" + caseId);
		assertEquals("%PDF-", ApplicationFormTest.pdfStart(citizen.bytes));
		TestData.awaitMail("partyplanner@example.com", "Application received: Street party");

		// The owner can reopen the sent form by its form id.
		citizen.get("/lotusform/permit.xfdl?id=" + formId);
		assertTrue(citizen.body, citizen.body.contains("<name>Sara Planner</name>"));
		Browser other = FormsData.citizen("neighbour");
		// Another citizen gets 404 for the same form id.
		other.get("/lotusform/permit.xfdl?id=" + formId);
		assertEquals(404, other.status);
	}

	@Test
	public void aLotusFormIsSavedWithoutStatusesAndOnlyByWhomItIsFor() throws Exception {
		String tid = upload("Bonfire");
		// Removes the template's statuses so that saving is checked without any.
		TestData.executeUpdate("DELETE FROM ss_formstatuses WHERE template_id = ?", tid);
		String token = FormsData.token(tid);
		Browser citizen = FormsData.citizen("bonfirelighter");
		citizen.get("/lotusform/permit.xfdl?id=" + token);
		// The served XFDL is posted back unchanged; saving, unlike sending, leaves the case
		// unsent.
		citizen.postBody("/lotusform/permit.xfdl?form_action=save", "application/vnd.xfdl", citizen.bytes);
		assertEquals(citizen.body, 200, citizen.status);
		assertEquals("0", TestData.queryValue("SELECT c.is_sent FROM ss_cases c JOIN ss_documents d ON d.case_id = c.case_id WHERE d.document_id = ?",
				citizen.body));

		// With restriction 2, this citizen's save answers 500 and creates no case for the
		// template.
		String contactsOnly = upload("Market stall", "restriction", "2");
		citizen.get("/lotusform/permit.xfdl?id=" + FormsData.token(contactsOnly));
		citizen.postBody("/lotusform/permit.xfdl?form_action=save", "application/vnd.xfdl", citizen.bytes);
		assertEquals(500, citizen.status);
		assertNull(TestData.queryValue("SELECT case_id FROM ss_cases WHERE formtemplate_id = ?", contactsOnly));
	}
}
