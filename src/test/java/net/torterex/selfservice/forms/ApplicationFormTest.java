/*
 * Drives the portal's form pages with Browser. Each test uploads a sample template through
 * FormsData, adding upload fields that switch on one feature, and then posts to application.html
 * as a citizen. It checks the redirect, the error in the returned XML, or rows read back with
 * TestData.queryValue. Posting to the link token starts a new form, while posting to the saved
 * document id updates it, so formId reads that id from the redirect that follows a save. Later
 * checks cover send mails, queue rows, key-field metadata, payment, PDF exports and target groups.
 */
package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;

import org.dom4j.Document;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A form template opened in the portal by its link token,
 * saved, saved and closed, checked out and in, sent; the completed PDF, the next status, the send mail and the queue
 * entry; key fields, the subject hook-in and the portal getApplication action; the payment-card
 * action, the PDF exports and previews, the form applicants target group.
 */
public class ApplicationFormTest {

	private static String formId(Browser b) {
		// Removes everything up to application.html?id= from the redirect, leaving the saved
		// form's document id; the last reply must have been a redirect to that page.
		return b.location.replaceAll(".*application\\.html\\?id=", "");
	}

	static String pdfStart(byte[] bytes) {
		// The first five bytes as text, enough to compare with the %PDF- header; an array shorter
		// than five bytes throws IndexOutOfBoundsException.
		return new String(bytes, 0, 5);
	}

	@Test
	public void aVersionOneFormIsOpenedSavedAndSent() throws Exception {
		String tid = FormsData.upload(TestData.signInAsAdministrator(), "Dog licence", "form.xml", TestData.sample("v1/form.xml"));
		String token = FormsData.token(tid);
		Browser citizen = FormsData.citizen("dogowner");

		// A new form comes prefilled, with field f1 set to the signed-in user's full name.
		Document page = TestData.xml(citizen.get("/web/portal/application.html?id=" + token));
		String html = page.valueOf("//template/formdata");
		assertTrue(html, html.contains("name=\"f1\" value=\"Full dogowner\""));
		assertEquals("Applicant", page.valueOf("//template/sections/section"));

		// A multipart save that sends a file in f3. It redirects to the saved form, whose case
		// stays unsent in the new status, and the file is stored as an attachment document of the
		// case.
		citizen.postMultipart("/web/portal/application.html?id=" + token, "f3", "vaccination.txt", "rabies 2026".getBytes("UTF-8"),
				"form_action", "save", "f1", "Jon Dogowner", "f2", "2026-03-01", "current-page", "page1");
		assertEquals(302, citizen.status);
		String formId = formId(citizen);
		// ss_documents links the form document to its case; the queries below read the case row.
		String caseId = TestData.queryValue("SELECT case_id FROM ss_documents WHERE document_id = ?", formId);
		assertEquals("0", TestData.queryValue("SELECT is_sent FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals(TestData.CASE_NEW, TestData.queryValue("SELECT status_id FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals("vaccination.txt", TestData.queryValue("SELECT filename FROM ss_documents WHERE case_id = ? AND classname LIKE '%Attachment'", caseId));

		// Reopening by document id shows edit mode, returns to the page that was saved, and keeps
		// the entered value.
		page = TestData.xml(citizen.get("/web/portal/application.html?id=" + formId));
		assertEquals("true", page.valueOf("/page/ss/@edit"));
		assertEquals("page1", page.valueOf("//template/@current-page"));
		assertTrue(page.valueOf("//template/formdata").contains("value=\"Jon Dogowner\""));

		citizen.post("/web/portal/application.html?id=" + formId, "form_action", "saveclose", "f1", "Jon Dogowner Jonsson", "f2", "2026-03-02");
		assertTrue(citizen.location, citizen.location.endsWith("/web/portal/mycases.html"));
		// the edited form is downloaded whole
		citizen.get("/file?type=file&id=" + formId);
		assertTrue(citizen.body, citizen.body.trim().endsWith("</FORM>"));
		// Checkout and then savecheckin flip the page's is-checkedout flag to true and back to
		// false, and both saves redirect to the case list.
		citizen.postJson("/web/portal/webxml.xml?action=checkout", "{\"id\":\"" + formId + "\"}");
		assertEquals("true", TestData.xml(citizen.get("/web/portal/application.html?id=" + formId)).valueOf("/page/ss/@is-checkedout"));
		citizen.post("/web/portal/application.html?id=" + formId, "form_action", "savecheckin", "f1", "Jon Dogowner", "f2", "2026-03-02");
		assertTrue(citizen.location, citizen.location.endsWith("/web/portal/mycases.html"));
		assertEquals("false", TestData.xml(citizen.get("/web/portal/application.html?id=" + formId)).valueOf("/page/ss/@is-checkedout"));

		// Sending marks the case sent, moves it to in progress, queues it under the case id and
		// makes the completed PDF downloadable.
		citizen.post("/web/portal/application.html?id=" + formId, "form_action", "send", "f1", "Jon Dogowner", "f2", "2026-03-02");
		assertTrue(citizen.location, citizen.location.endsWith("/web/portal/mycases.html"));
		assertEquals("1", TestData.queryValue("SELECT is_sent FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals(TestData.CASE_IN_PROGRESS, TestData.queryValue("SELECT status_id FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals(caseId, TestData.queryValue("SELECT document_id FROM ss_queue WHERE document_id = ?", caseId));
		citizen.get("/file?type=completed&id=" + caseId);
		assertEquals(200, citizen.status);
		assertEquals("%PDF-", pdfStart(citizen.bytes));

		// Waits for the confirmation mail; getApplication then returns the sent field values as a
		// form object.
		TestData.awaitMail("dogowner@example.com", "Application received: Dog licence");
		citizen.postJson("/web/portal/webxml.xml?action=getApplication", "{\"id\":\"" + caseId + "\"}");
		assertEquals("Jon Dogowner", new JSONObject(citizen.body).getJSONObject("data").getJSONObject("form").getString("fullname"));

		// Once sent, the form is read-only, and a second send returns an error in the page instead
		// of a redirect.
		page = TestData.xml(citizen.get("/web/portal/application.html?id=" + formId));
		assertEquals("true", page.valueOf("//template/@readonly"));
		assertTrue(page.valueOf("//template/formdata").contains("2026-03-02"));
		citizen.post("/web/portal/application.html?id=" + formId, "form_action", "send", "f1", "Again");
		assertEquals("Case cannot be updated, it has already been sent.", TestData.xml(citizen).valueOf("//form/error"));
	}

	@Test
	public void aVersionTwoFormSendsItsKeyFieldsAndTheSubjectHookinNamesTheCase() throws Exception {
		String tid = FormsData.upload(TestData.signInAsAdministrator(), "Parking permit", "form.xml", TestData.sample("v2/form.xml"),
				"custom-class", "net.torterex.selfservice.hookins.SubjectHookin");
		// The cache key namehookin plus the template id names the field that SubjectHookin uses
		// for the case subject, here fullname.
		SelfServiceEngine.addToCache("namehookin." + tid, "fullname");
		Browser citizen = FormsData.citizen("driver");

		citizen.post("/web/portal/application.html?id=" + FormsData.token(tid), "form_action", "send", "fullname", "Anna Driver",
				"startdate", "2026-05-01");
		assertTrue(citizen.location, citizen.location.endsWith("/web/portal/mycases.html"));
		// The one case of this template; its key fields are also stored as metadata on the case.
		String caseId = TestData.queryValue("SELECT case_id FROM ss_cases WHERE formtemplate_id = ?", tid);
		assertEquals("Anna Driver", TestData.queryValue("SELECT subject FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals("Anna Driver", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'fullname'", caseId));
		assertEquals("%PDF-", pdfStart(citizen.get("/file?type=completed&id=" + caseId).bytes));

		citizen.postJson("/web/portal/webxml.xml?action=getApplication", "{\"id\":\"" + caseId + "\"}");
		JSONObject form = new JSONObject(citizen.body).getJSONObject("data").getJSONObject("form");
		assertEquals("Anna Driver", form.getString("fullname"));
		assertEquals("2026-05-01", form.getString("startdate"));
		// parent-subject in the reply is the case subject that the hookin set.
		assertEquals("Anna Driver", form.getString("parent-subject"));
	}

	@Test
	public void aFormThatNeedsASignatureWaitsForItWithATask() throws Exception {
		String tid = FormsData.upload(TestData.signInAsAdministrator(), "Signed lease", "form.xml", TestData.sample("v1/form.xml"),
				"is-signature-required", "on");
		Browser citizen = FormsData.citizen("tenant");
		// When a signature is required, send redirects to the case page rather than the list,
		// flags the signature as pending, creates the signing task in that category and queues
		// nothing.
		citizen.post("/web/portal/application.html?id=" + FormsData.token(tid), "form_action", "send", "f1", "Tenant");
		String caseId = TestData.queryValue("SELECT case_id FROM ss_cases WHERE formtemplate_id = ?", tid);
		assertTrue(citizen.location, citizen.location.endsWith("/web/portal/case.html?id=" + caseId));
		assertEquals("1", TestData.queryValue("SELECT is_signaturepending FROM ss_cases WHERE case_id = ?", caseId));
		assertEquals("Sign the application", TestData.queryValue("SELECT subject FROM ss_tasks WHERE parent_id = ? AND category_id = ?", caseId,
				"06A67334D7FF5D60000001530DA2CE90"));
		assertEquals("0", TestData.queryValue("SELECT COUNT(*) FROM ss_queue WHERE document_id = ?", caseId));
	}

	@Test
	public void sendingIsRefusedOutsideTheDateRestriction() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// Two templates with date windows: the first closed before the test runs, and the second
		// is still open.
		String closed = FormsData.upload(admin, "Closed grant", "form.xml", TestData.sample("v1/form.xml"), "is-date-restricted", "on",
				"from-date", "01/01/20", "to-date", "01/31/20");
		String open = FormsData.upload(admin, "Open grant", "form.xml", TestData.sample("v1/form.xml"), "is-date-restricted", "on",
				"from-date", "01/01/20", "to-date", "12/31/40");
		Browser citizen = FormsData.citizen("grantseeker");

		// Opening the closed form redirects to the applications list, and sending it returns the
		// deadline error without creating a case.
		citizen.get("/web/portal/application.html?id=" + FormsData.token(closed));
		assertTrue(citizen.location, citizen.location.endsWith("/web/portal/applications.html"));
		citizen.post("/web/portal/application.html?id=" + FormsData.token(closed), "form_action", "send", "f1", "Late");
		assertEquals("The deadline for this form has passed.", TestData.xml(citizen).valueOf("//form/error"));
		assertNull(TestData.queryValue("SELECT case_id FROM ss_cases WHERE formtemplate_id = ?", closed));

		citizen.post("/web/portal/application.html?id=" + FormsData.token(open), "form_action", "save", "f1", "Early");
		String formId = formId(citizen);
		// Moving valid_to into the past after the save shows the deadline is checked again at send
		// time, and the saved case stays unsent.
		TestData.executeUpdate("UPDATE ss_formtemplates SET valid_to = '2020-02-01' WHERE template_id = ?", open);
		citizen.post("/web/portal/application.html?id=" + formId, "form_action", "send", "f1", "Early");
		assertEquals("The deadline for this form has passed.", TestData.xml(citizen).valueOf("//form/error"));
		assertEquals("0", TestData.queryValue("SELECT is_sent FROM ss_cases WHERE formtemplate_id = ?", open));
	}

	@Test
	public void aFormForContactsIsNotSavedByOthersThroughItsLink() throws Exception {
		String tid = FormsData.upload(TestData.signInAsAdministrator(), "Trade permit", "form.xml", TestData.sample("v1/form.xml"),
				"restriction", "2");
		Browser citizen = FormsData.citizen("notacontact");
		// A citizen who is not a contact is redirected on opening and gets "not available" on
		// save, and no case is created.
		citizen.get("/web/portal/application.html?id=" + FormsData.token(tid));
		assertTrue(citizen.location, citizen.location.endsWith("/web/portal/applications.html"));
		citizen.post("/web/portal/application.html?id=" + FormsData.token(tid), "form_action", "save", "f1", "Trader");
		assertEquals("This form is not available.", TestData.xml(citizen).valueOf("//form/error"));
		assertNull(TestData.queryValue("SELECT case_id FROM ss_cases WHERE formtemplate_id = ?", tid));
	}

	@Test
	public void aFeeIsPaidByCardBeforeTheFormIsSent() throws Exception {
		String tid = FormsData.upload(TestData.signInAsAdministrator(), "Market stall", "form.xml", TestData.sample("v1/form.xml"),
				"is-payment-required", "on", "payment-amount", "150", "payment-currency", "EUR");
		String token = FormsData.token(tid);
		Browser citizen = FormsData.citizen("trader");
		// The page flags that payment is required before the form can be sent.
		assertEquals("true", TestData.xml(citizen.get("/web/portal/application.html?id=" + token)).valueOf("/page/ss/@payment-required"));

		// Sending from the link token and sending from a saved form are refused with two different
		// payment messages.
		citizen.post("/web/portal/application.html?id=" + token, "form_action", "send", "f1", "Trader");
		assertTrue(TestData.xml(citizen).valueOf("//form/error").startsWith("This application requires payment before it is submitted."));
		citizen.post("/web/portal/application.html?id=" + token, "form_action", "save", "f1", "Trader");
		String formId = formId(citizen);
		citizen.post("/web/portal/application.html?id=" + formId, "form_action", "send", "f1", "Trader");
		assertTrue(TestData.xml(citizen).valueOf("//form/error").startsWith("This application requires payment. Please finish payment"));

		// The card action stores the amount as a decimal string and the currency as metadata on
		// the form document, after which send redirects to the case list.
		citizen.postJson("/web/portal/webxml.xml?action=payment-card", "{\"id\":\"" + formId + "\",\"cardholder\":\"T Trader\","
				+ "\"cardnumber\":\"4111111111111111\",\"card-validity-month\":\"12\",\"card-validity-year\":\"2030\",\"cardcode\":\"123\"}");
		assertEquals("success", new JSONObject(citizen.body).getJSONObject("data").getString("status"));
		assertEquals("150.0", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'payment.amount'", formId));
		assertEquals("EUR", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'payment.currency'", formId));
		citizen.post("/web/portal/application.html?id=" + formId, "form_action", "send", "f1", "Trader");
		assertTrue(citizen.location, citizen.location.endsWith("/web/portal/mycases.html"));
	}

	@Test
	public void theCaseListAndTheTemplatePreviewComeAsPdf() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		String tid = FormsData.upload(admin, "Fishing licence", "form.xml", TestData.sample("v1/form.xml"));
		String oid = FormsData.organization().getId();
		// With type pdf the download is a PDF preview for the given organisation; with fid it is
		// the stored DATA file, equal to the uploaded sample.
		admin.get("/web/ss:formtemplate?download&tid=" + tid + "&type=pdf&oid=" + oid);
		assertEquals("%PDF-", pdfStart(admin.bytes));
		String fid = TestData.queryValue("SELECT file_id FROM ss_formfiles WHERE template_id = ? AND tag = 'DATA'", tid);
		admin.get("/web/ss:formtemplate?download&tid=" + tid + "&fid=" + fid);
		assertEquals(new String(TestData.sample("v1/form.xml"), "UTF-8"), admin.body);

		Browser citizen = FormsData.citizen("fisher");
		citizen.post("/web/portal/application.html?id=" + FormsData.token(tid), "form_action", "send", "f1", "Fisher");
		// The citizen's case list for this template, exported as a PDF.
		citizen.get("/web/portal/mycasesexport.html?out=pdf&type=" + tid);
		assertEquals(200, citizen.status);
		assertEquals("%PDF-", pdfStart(citizen.bytes));
	}

	@Test
	public void theApplicantsOfATemplateMakeATargetGroup() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		FormsData.upload(admin, "Allotment garden", "form.xml", TestData.sample("v1/form.xml"));
		// The template id is looked up by its subject.
		String token = FormsData.token(TestData.queryValue("SELECT template_id FROM ss_formtemplates WHERE subject = 'Allotment garden'"));
		// One citizen sends and the other only saves; both are counted as applicants.
		FormsData.citizen("gardener").post("/web/portal/application.html?id=" + token, "form_action", "send", "f1", "G");
		FormsData.citizen("undecided").post("/web/portal/application.html?id=" + token, "form_action", "save", "f1", "U");

		String generator = "{\"className\":\"net.torterex.selfservice.data.targetgroup.FormApplicantsGenerator\",\"params\":\"%s\"}";
		// The \\n in the Java source becomes \n inside the JSON string, which the parser reads as
		// a newline between key=value lines; the lower-case template name still matches both
		// applicants.
		admin.post("/web/ss:xml", "action", "targetgroupuserpreview", "data", String.format(generator, "formtemplate=allotment garden"));
		JSONObject all = new JSONObject(admin.body).getJSONObject("data");
		assertEquals("success", all.getString("status"));
		assertEquals(2, all.getJSONArray("user").length());
		// Adding status=inprogress leaves only the citizen who sent, and that single user comes
		// back as an object rather than an array.
		admin.post("/web/ss:xml", "action", "targetgroupuserpreview", "data", String.format(generator, "formtemplate=Allotment garden\\nstatus=inprogress"));
		assertEquals("gardener@example.com", new JSONObject(admin.body).getJSONObject("data").getJSONObject("user").getString("email"));
	}
}
