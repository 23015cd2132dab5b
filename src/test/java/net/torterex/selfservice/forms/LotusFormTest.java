package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.impl.renderers.LotusFormManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LotusFormsServer;

/**
 * J115, J116 and J90: a Lotus (IBM) Forms template uploaded on ss:formtemplate, served as XFDL by the
 * Lotus form servlet for its link token (LotusFormFilter), filled in and sent back; the completed PDF
 * comes from the Lotus Forms Server's print service (a stand-in).
 */
public class LotusFormTest {

	private static LotusFormsServer printService;

	@BeforeClass
	public static void startPrintService() throws Exception {
		PortalServer.start();
		printService = new LotusFormsServer(0);
		printService.start();
		LotusFormManager.setLotusFormServerUrl(printService.getBaseUrl());
	}

	@AfterClass
	public static void stopPrintService() {
		printService.stop();
	}

	@Test
	public void aLotusFormIsServedWithItsRequiredAttachmentsFilledInAndSent() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		admin.postMultipart("/web/ss:formtemplate", "file1", "permit.xfdl", TestData.sample("lotus/permit.xfdl"), "name", "Street party",
				"category", "Permits", "formtype", "LotusFormTemplate", "is-visible", "on", "organizations", FormsData.organization().getId(),
				"statuses", TestData.CASE_NEW, "statuses", TestData.CASE_IN_PROGRESS, "pdf-version", "single", "min-attachments", "2",
				"filetag1", "DATA", "filetype1", "XFDL", "saveaction", "save");
		assertEquals(admin.body, 302, admin.status);
		String tid = admin.location.replaceAll(".*[?&]id=([0-9A-F]{32}).*", "$1");
		assertEquals(7.6, FormsData.template(tid).getSchemaVersion(), 0.001);
		String token = FormsData.token(tid);

		Browser citizen = FormsData.citizen("partyplanner");
		assertEquals(tid, TestData.xml(citizen.get("/web/portal/application.html?id=" + token)).valueOf("//template/formtemplate/@id"));
		citizen.get("/lotusform/permit.xfdl?id=" + token);
		assertEquals(200, citizen.status);
		assertTrue(citizen.contentType, citizen.contentType.startsWith("application/vnd.xfdl"));
		assertTrue(citizen.body, citizen.body.contains("<required>2</required>"));
		assertTrue(citizen.body.contains("<message>The number of required attachments have not been met.</message>"));

		// The street is left empty: empty values are not kept as metadata (J116)
		String filled = citizen.body.replaceFirst("<name/>|<name></name>", "<name>Sara Planner</name>")
				.replaceFirst("<value/>|<value></value>", "<value>Sara Planner</value>");
		citizen.postBody("/lotusform/permit.xfdl?form_action=send", "application/vnd.xfdl", filled.getBytes("UTF-8"));
		assertEquals(citizen.body, 200, citizen.status);
		String formId = citizen.body;
		String caseId = TestData.queryValue("SELECT case_id FROM ss_documents WHERE document_id = ?", formId);
		assertEquals("1", TestData.queryValue("SELECT is_sent FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals(TestData.CASE_IN_PROGRESS, TestData.queryValue("SELECT status_id FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals("Sara Planner", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'applicant_name'", formId));
		assertEquals("Sara Planner", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'NAME'", formId));
		assertNull(TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'STREET'", formId));
		citizen.get("/file?type=completed&id=" + caseId);
		assertEquals("%PDF-", ApplicationFormTest.pdfStart(citizen.bytes));
		TestData.awaitMail("partyplanner@example.com", "Application received: Street party");

		citizen.get("/lotusform/permit.xfdl?id=" + formId);
		assertTrue(citizen.body, citizen.body.contains("<name>Sara Planner</name>"));
		Browser other = FormsData.citizen("neighbour");
		other.get("/lotusform/permit.xfdl?id=" + formId);
		assertEquals(404, other.status);
	}
}
