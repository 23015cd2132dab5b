/*
 * Posts JSON actions to webxml.xml as an admin browser and a citizen browser, and checks the
 * replies and their effects through the services. Class setup creates one citizen and one harbour
 * permit template with a case flow and a 25 EUR fee. Most tests create their own applications of
 * the admin from that template, so tests share only the two users, the template and their
 * signed-in browsers. act posts an action and unwraps the reply's data object, reload reads a
 * sub-document back as administrator, and inbox checks a user's undeleted messages by subject.
 */
package net.torterex.selfservice.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.services.UserService;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The portal XML actions (pages/portal/WebXml at portal/webxml.xml), posted as the browser does. */
public class PortalActionsTest {

	/**
	 * Shared by every test and set once in setUp.
	 */
	private static User admin;
	private static User citizen;
	private static FormTemplate template;
	private static Browser adminBrowser;
	private static Browser citizenBrowser;

	@BeforeClass
	public static void setUp() throws Exception {
		TestData.actAsAdministrator();
		admin = UserService.getUser(PortalServer.ADMIN_ID);
		citizen = TestData.createCitizen("h14carl");
		GoProFormTemplate ft = PageData.build("Harbour permit", "Harbour");
		// The case flow and fee are set on the unsaved template, so they are stored with it when
		// it is created.
		TestData.setCaseFlow(ft);
		// The 25 EUR fee is what the payment test later finds on the form's metadata.
		ft.getExtendedData().setFormFeeAmount(25);
		ft.getExtendedData().setFormFeeCurrency("EUR");
		template = TestData.createFormTemplate(ft);
		adminBrowser = TestData.signInAsAdministrator();
		citizenBrowser = TestData.signIn(citizen);
	}

	/** Posts the action with a JSON body and returns the reply's data object (empty when none). */
	static JSONObject act(Browser browser, String action, String json) throws Exception {
		// The action goes in the query string and the JSON as the request body; TestData.json
		// unwraps the data object.
		return TestData.json(browser.postJson("/web/portal/webxml.xml?action=" + action, json));
	}

	/** A text attachment of the case, added by the case's owner. */
	static Attachment attachment(BaseCase bc, String filename) throws Exception {
		// The body is "Text of " plus the filename, and the subject is the filename.
		return TestData.addSubDocument(bc, TestData.textAttachment(filename, "Text of " + filename), filename);
	}

	static SubDocument reload(String id) throws Exception {
		// Reads as administrator, so the check sees the stored state whatever user last acted on
		// this thread.
		TestData.actAsAdministrator();
		return CaseService.getSubDocument(id, false);
	}

	@Test
	public void onlyPostedActionsWithDataAreAnswered() throws Exception {
		// A GET is not answered and is redirected to the home page.
		adminBrowser.get("/web/portal/webxml.xml?action=subdocuments");
		assertEquals(302, adminBrowser.status);
		assertTrue(adminBrowser.location.endsWith("/web/portal/home.html"));
		// A POST with no data field, a POST with no action, and an unknown action each get their
		// own error.
		assertEquals("No data was submitted with the request.", TestData.json(adminBrowser.post("/web/portal/webxml.xml?action=subdocuments")).getString("error"));
		assertEquals("Invalid request.", TestData.json(adminBrowser.post("/web/portal/webxml.xml", "data", "{}")).getString("error"));
		assertEquals("The specified request is invalid", act(adminBrowser, "nosuchaction", "{}").getString("error"));
		// Single-quoted JSON in the data field is accepted, and an unknown case id is echoed back.
		assertEquals("none", TestData.json(adminBrowser.post("/web/portal/webxml.xml?action=subdocuments", "data", "{'case_id':'none'}")).getString("case_id"));
	}

	@Test
	public void caseTreeAndMemos() throws Exception {
		FormCase fc = PageData.application(admin, template, false);
		Attachment att = attachment(fc, "plan.txt");
		// The tree lists the application form and the attachment; shared is false because the case
		// has no collaborators.
		JSONObject data = act(adminBrowser, "subdocuments", "{'case_id':'" + fc.getId() + "'}");
		assertFalse(data.getBoolean("shared"));
		assertEquals(fc.getApplicationForm().getId(), data.getJSONObject("documents").getJSONObject("applicationform").getString("id"));
		assertEquals(att.getId(), data.getJSONObject("documents").getJSONObject("subdocument").getString("id"));

		data = act(adminBrowser, "creatememo", "{'case_id':'" + fc.getId() + "','title':'<b>Question</b>','text':'When?'}");
		assertEquals("success", data.getString("status"));
		assertEquals("The message has been added to the case.", data.getString("message"));
		String memoId = data.getJSONObject("subdocument").getString("id");
		// The title markup is stripped, so the stored subject is plain "Question".
		assertEquals("Question", reload(memoId).getSubject());
		assertEquals("The parent case was not found.", act(adminBrowser, "creatememo", "{'case_id':'none','title':'T','text':'B'}").getString("error"));

		assertEquals("success", act(adminBrowser, "updatememo", "{'id':'" + memoId + "','subject':'Question 2','body':'Now?'}").getString("status"));
		assertEquals("Question 2", reload(memoId).getSubject());
		assertEquals("Title and/or body cannot be empty", act(adminBrowser, "updatememo", "{'id':'" + memoId + "','subject':'','body':'B'}").getString("error"));
		// a user who may not read the memo does not get it, so nothing is changed
		assertFalse(act(citizenBrowser, "updatememo", "{'id':'" + memoId + "','subject':'Mine','body':'B'}").has("status"));
		assertEquals("Question 2", reload(memoId).getSubject());
		// a collaborator may read the memo but not change it
		act(adminBrowser, "collaborate", "{'cid':'" + fc.getId() + "','uid':'" + citizen.getId() + "','access':'write'}");
		assertTrue(act(citizenBrowser, "updatememo", "{'id':'" + memoId + "','subject':'Mine','body':'B'}").getString("error").startsWith("Write access denied"));
		assertEquals("Question 2", reload(memoId).getSubject());
	}

	@Test
	public void deletesOfOwnDocuments() throws Exception {
		FormCase fc = PageData.application(admin, template, false);
		Attachment first = attachment(fc, "first.txt");
		Attachment second = attachment(fc, "second.txt");
		// The citizen may not delete the admin's attachment, so the reply has no status and the
		// document stays undeleted.
		assertFalse(act(citizenBrowser, "deletesubdocument", "{'id':'" + first.getId() + "'}").has("status"));
		assertFalse(reload(first.getId()).isDeleted());
		JSONObject data = act(adminBrowser, "deletesubdocument", "{'id':'" + first.getId() + "'}");
		assertEquals(fc.getId(), data.getString("case_id"));
		assertTrue(reload(first.getId()).isDeleted());
		// deleteattachment echoes the form field it was attached to.
		data = act(adminBrowser, "deleteattachment", "{'attachment_id':'" + second.getId() + "','field':'f3','required':true}");
		assertEquals("success", data.getString("status"));
		assertEquals("f3", data.getString("field"));
		assertTrue(reload(second.getId()).isDeleted());

		FormCase sent = PageData.application(admin, template, true);
		Attachment sentFile = attachment(sent, "sent.txt");
		// On a sent case, both attachment deletion and application deletion are refused.
		assertEquals("Cannot delete attachment, the case is finalized",
				act(adminBrowser, "deleteattachment", "{'attachment_id':'" + sentFile.getId() + "','field':'f3','required':false}").getString("error"));
		assertEquals("The application has been sent, deletion forbidden.",
				act(adminBrowser, "deleteapplication", "{'id':'" + sent.getApplicationForm().getId() + "'}").getString("error"));
		assertEquals("success", act(adminBrowser, "deleteapplication", "{'id':'" + fc.getApplicationForm().getId() + "'}").getString("status"));
		TestData.actAsAdministrator();
		BaseCase deleted = CaseService.getCase(fc.getId());
		// Once its application is deleted, the draft case is either gone or flagged deleted, and
		// the admin is told by message.
		assertTrue(deleted == null || deleted.isDeleted());
		assertTrue(inbox(admin, "Case deleted"));
	}

	@Test
	public void uploadHelpers() throws Exception {
		FormCase fc = PageData.application(admin, template, false);
		Attachment att = attachment(fc, "upload.txt");
		assertEquals("upload.txt", act(adminBrowser, "uploadedfileinfo", "{'file_id':'" + att.getId() + "'}").getJSONObject("subdocument").getString("filename"));
		// An id that matches no document gives an error.
		assertEquals("No subdocument is available", act(adminBrowser, "uploadedfileinfo", "{'file_id':'" + fc.getApplicationForm().getId() + "x'}").getString("error"));
		// With no upload in progress the status is nofile and progress is 0.
		JSONObject data = act(adminBrowser, "uploadstatus", "{}");
		assertEquals("nofile", data.getString("status"));
		assertEquals(0, data.getInt("process"));

		// while half of a multipart post is sent, the same session's status request sees its progress
		final Browser browser = TestData.signInAsAdministrator();
		// The 200000-byte multipart body is built in memory first, so its exact length is known.
		HttpEntity entity = MultipartEntityBuilder.create().addTextBody("data", "{}").addBinaryBody("file", new byte[200000], ContentType.APPLICATION_OCTET_STREAM, "big.bin").build();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		// A raw connection is used so the body can be sent in two parts; PortalServer.start()
		// supplies the base URL.
		HttpURLConnection upload = (HttpURLConnection) new URL(PortalServer.start() + "/web/portal/webxml.xml?action=uploadstatus").openConnection();
		upload.setDoOutput(true);
		// Fixed-length streaming sends bytes as they are written instead of buffering the whole
		// body.
		upload.setFixedLengthStreamingMode(body.size());
		upload.setRequestProperty("Content-Type", entity.getContentType().getValue());
		// The name=value part of the new browser's session cookie joins the upload to that
		// browser's session.
		upload.setRequestProperty("Cookie", browser.headers("Set-Cookie").get(0).split(";")[0]);
		OutputStream out = upload.getOutputStream();
		// Half the body is sent; the second write sends size minus half, so an odd size such as
		// 201 is split 100 + 101 with no byte lost.
		out.write(body.toByteArray(), 0, body.size() / 2);
		out.flush();
		// Status requests in the same session are repeated until the upload shows as active.
		TestData.await("upload progress", () -> "active".equals(act(browser, "uploadstatus", "{}").getString("status")));
		// TestData.json(browser) reads the last reply again, the one that reported active.
		int process = TestData.json(browser).getInt("process");
		// Progress must be strictly between 0 and 100 while half the body is still unsent.
		assertTrue(String.valueOf(process), process > 0 && process < 100);
		out.write(body.toByteArray(), body.size() / 2, body.size() - body.size() / 2);
		out.close();
		// the upload's own request reads its field "data"; once read, nothing is running
		assertEquals("nofile", new JSONObject(IOUtils.toString(upload.getInputStream(), StandardCharsets.UTF_8)).getJSONObject("data").getString("status"));
		assertEquals("nofile", act(browser, "uploadstatus", "{}").getString("status"));
	}

	@Test
	public void checkoutHoldsTheDocumentForOneUser() throws Exception {
		FormCase fc = PageData.application(admin, template, false);
		String formId = fc.getApplicationForm().getId();
		assertEquals("success", act(adminBrowser, "checkout", "{'id':'" + formId + "'}").getString("status"));
		// A second checkout by the same user also succeeds.
		assertEquals("success", act(adminBrowser, "checkout", "{'id':'" + formId + "'}").getString("status"));
		// Another user is refused, and the reply names the user holding the document.
		JSONObject data = act(citizenBrowser, "checkout", "{'id':'" + formId + "'}");
		assertEquals("failed", data.getString("status"));
		assertEquals(admin.getId(), data.getString("user_id"));
		FormCase sent = PageData.application(admin, template, true);
		// A sent application cannot be checked out.
		assertEquals("failed", act(adminBrowser, "checkout", "{'id':'" + sent.getApplicationForm().getId() + "'}").getString("status"));
	}

	@Test
	public void collaborationSharesTheApplication() throws Exception {
		FormCase fc = PageData.application(admin, template, false);
		String cid = fc.getId();
		// The subject holds a percent sign so the invitation text can be checked for it.
		TestData.executeUpdate("UPDATE ss_cases SET subject = 'Berth 5% rebate' WHERE case_id = ?", cid);
		assertEquals("h14carl", act(adminBrowser, "findcollaborator", "{'cid':'" + cid + "','email':'h14carl@example.com'}").getJSONObject("user").getString("username"));
		// A malformed address is an error; a valid address with no user returns status notfound.
		assertEquals("The email address is not valid.", act(adminBrowser, "findcollaborator", "{'cid':'" + cid + "','email':'nobody'}").getString("error"));
		assertEquals("notfound", act(adminBrowser, "findcollaborator", "{'cid':'" + cid + "','email':'h14new@example.com'}").getString("status"));

		// Inviting an unknown address mails it and marks the case shared.
		assertEquals("success", act(adminBrowser, "invitecollaboration", "{'cid':'" + cid + "','email':'h14new@example.com','access':'read'}").getString("status"));
		String invitation = TestData.mail("h14new@example.com", "Invitation to collaborate");
		// The subject arrives intact, with its quotes HTML-escaped in the mail.
		assertTrue(invitation, invitation.contains("application &quot;Berth 5% rebate&quot;"));
		TestData.actAsAdministrator();
		assertTrue(((FormCase) CaseService.getCase(cid)).isShared());
		assertEquals("An invitation is already pending for h14new@example.com.",
				act(adminBrowser, "invitecollaboration", "{'cid':'" + cid + "','email':'h14new@example.com'}").getString("error"));

		// Before being added, the citizen gets no documents for the case.
		assertNull(act(citizenBrowser, "subdocuments", "{'case_id':'" + cid + "'}").optJSONObject("documents"));
		// Adding the citizen with write access and submit returns the new ACL and sends the
		// citizen an invitation message.
		JSONObject data = act(adminBrowser, "collaborate", "{'cid':'" + cid + "','uid':'" + citizen.getId() + "','access':'write','submit':true}");
		assertEquals("success", data.getString("status"));
		assertTrue(data.getJSONArray("acl").toString().contains(citizen.getId()));
		assertTrue(inbox(citizen, "Invitation to collaborate"));
		assertNotNull(act(citizenBrowser, "subdocuments", "{'case_id':'" + cid + "'}").optJSONObject("documents"));
		assertEquals("This is your own email address. Please enter another one.",
				act(citizenBrowser, "findcollaborator", "{'cid':'" + cid + "','email':'h14carl@example.com'}").getString("error"));
		// Searching by username finds a user who is already a collaborator.
		assertEquals("Full h14carl is already a collaborator on this application.",
				act(adminBrowser, "findcollaborator", "{'cid':'" + cid + "','email':'h14carl'}").getString("error"));
		data = act(adminBrowser, "collaborators", "{'cid':'" + cid + "','owner':true}");
		assertTrue(data.get("collaborator").toString().contains(citizen.getId()));
		// Two SHARE entries are expected: one from the invitation and one from the direct
		// addition.
		assertEquals(2, PageData.audits(cid, "SHARE"));

		// The collaborator may not remove themselves; an unknown case id is rejected.
		assertEquals("You are not authorized to perform this action!",
				act(citizenBrowser, "removecollaborator", "{'cid':'" + cid + "','uid':'" + citizen.getId() + "'}").getString("error"));
		assertEquals("Invalid Case Id!", act(citizenBrowser, "collaborators", "{'cid':'none'}").getString("error"));
		assertEquals("success", act(adminBrowser, "removecollaborator", "{'cid':'" + cid + "','uid':'" + citizen.getId() + "'}").getString("status"));
		// After removal the citizen again gets no documents, and one UNSHARE entry is written.
		assertNull(act(citizenBrowser, "subdocuments", "{'case_id':'" + cid + "'}").optJSONObject("documents"));
		assertEquals(1, PageData.audits(cid, "UNSHARE"));
	}

	@Test
	public void caseExportByMailAndCopy() throws Exception {
		FormCase fc = PageData.application(admin, template, false);
		attachment(fc, "drawing.txt");
		// The export mails the case and writes a DOWNLOAD entry for it.
		JSONObject data = act(adminBrowser, "case-email", "{'case_id':'" + fc.getId() + "','email':'h14export@example.com'}");
		assertTrue(data.getBoolean("success"));
		assertEquals("Case exported: " + fc.getReferenceNumber(), data.getString("message"));
		assertNotNull(TestData.mail("h14export@example.com", ""));
		assertEquals(1, PageData.audits(fc.getId(), "DOWNLOAD"));
		// the case is not readable by the citizen, so it is not exported
		assertEquals("Invalid document, user or permission parameter.",
				act(citizenBrowser, "case-email", "{'case_id':'" + fc.getId() + "','email':'h14thief@example.com'}").getString("error"));
		assertNull(TestData.mail("h14thief@example.com", ""));

		// The clone copies responses into a new unsent case with an application form and two
		// documents.
		data = act(adminBrowser, "clonecase", "{'case_id':'" + fc.getId() + "','copy_responses':true}");
		assertEquals("success", data.getString("status"));
		TestData.actAsAdministrator();
		FormCase copy = (FormCase) CaseService.getCase(data.getString("id"));
		assertFalse(copy.isSent());
		assertNotNull(copy.getApplicationForm());
		assertEquals(2, CaseService.getCaseDocuments(copy.getId(), false).size());
	}

	@Test
	public void messagesBetweenUsers() throws Exception {
		// A message without a subject is refused.
		assertEquals("Message subject is missing", act(adminBrowser, "sendmessage", "{'recipientId':'" + citizen.getId() + "','body':'B'}").getString("error"));
		JSONObject data = act(adminBrowser, "sendmessage", "{'recipientId':'" + citizen.getId() + "','subject':'Opening hours','body':'We open at 9.'}");
		String messageId = data.getString("message_id");
		assertTrue(inbox(citizen, "Opening hours"));
		assertEquals("h14carl", act(adminBrowser, "getrecipient", "{'recipientId':'" + citizen.getId() + "'}").getJSONObject("user").getString("username"));
		assertEquals("Invalid recipient Id", act(adminBrowser, "getrecipient", "{'recipientId':'none'}").getString("error"));

		TestData.actAsAdministrator();
		// A manual target group holding only the citizen reports a usercount of 1.
		TargetGroup group = new TargetGroup();
		group.setSubject("H14 harbour users");
		group.setGenerator(TargetGroup.Generator.MANUAL);
		TargetgroupService.createTargetGroup(group);
		TargetgroupService.addUserToTargetGroup(citizen.getId(), group.getId());
		assertEquals(1, act(adminBrowser, "groupusers", "{'groupId':'" + group.getId() + "'}").getJSONObject("group").getInt("usercount"));

		// only its recipient deletes a message
		assertTrue(act(TestData.signIn(TestData.createCitizen("h14gina")), "deletemessage", "{'message_id':'" + messageId + "'}").getString("error").startsWith("Read access denied"));
		assertTrue(inbox(citizen, "Opening hours"));
		// The recipient's delete returns the message id, and the message no longer counts in the
		// inbox.
		assertEquals(messageId, act(citizenBrowser, "deletemessage", "{'message_id':'" + messageId + "'}").getString("id"));
		assertFalse(inbox(citizen, "Opening hours"));
	}

	@Test
	public void companyContacts() throws Exception {
		TestData.actAsAdministrator();
		Company company = new Company();
		company.setName("H14 Harbour Ltd");
		company.setAddress(new Address());
		UserService.createCompany(company);
		User manager = TestData.createCitizen("h14mona");
		Contact managerContact = new Contact(manager.getId(), company.getId());
		// The manager contact is confirmed and flagged manager; the citizen's contact stays
		// unconfirmed until the manager confirms it below.
		managerContact.setManager(true);
		managerContact.setConfirmed(true);
		UserService.createContact(managerContact);
		Contact pending = new Contact(citizen.getId(), company.getId());
		UserService.createContact(pending);
		Browser browser = TestData.signIn(manager);

		String contact = "'contact':'" + managerContact.getId() + "'";
		// The contact address must differ from the user's own address.
		assertEquals("The contact email address must differ from your own email address.",
				act(browser, "setcontactemail", "{" + contact + ",'email':'h14mona@example.com'}").getString("error"));
		assertEquals("success", act(browser, "setcontactemail", "{" + contact + ",'email':'office@example.com'}").getString("status"));
		assertEquals("office@example.com", UserService.getContact(managerContact.getId()).getEmail());
		// Choosing the contact returns the company name and whether its address is valid.
		JSONObject data = act(browser, "setcontact", "{" + contact + ",'type':'contact'}");
		assertEquals("H14 Harbour Ltd", data.getString("company"));
		assertTrue(data.getBoolean("valid_email"));
		assertEquals("You are submitting as an individual.", act(browser, "setcontact", "{" + contact + ",'type':'individual'}").getString("message"));

		// Confirming the contact mails the citizen; a second confirmation is refused.
		assertEquals("success", act(browser, "confirmcontact", "{'id':'" + pending.getId() + "'}").getString("status"));
		assertTrue(UserService.getContact(pending.getId()).isConfirmed());
		assertNotNull(TestData.mail("h14carl@example.com", "Contact confirmed"));
		assertEquals("This contact has already been confirmed", act(browser, "confirmcontact", "{'id':'" + pending.getId() + "'}").getString("error"));
		// The admin, who has no contact at the company, may not delete its contacts.
		assertEquals("You do not have privileges to perform the selected action!",
				act(adminBrowser, "deletecontact", "{'id':'" + pending.getId() + "'}").getString("error"));
		// A manager contact cannot be deleted, but the confirmed ordinary contact can, and removal
		// is mailed.
		assertEquals("You cannot deleted contact, the contact is marked as a manager.",
				act(browser, "deletecontact", "{'id':'" + managerContact.getId() + "'}").getString("error"));
		assertEquals("success", act(browser, "deletecontact", "{'id':'" + pending.getId() + "'}").getString("status"));
		assertNotNull(TestData.mail("h14carl@example.com", "Contact removed"));
	}

	@Test
	public void passwordChange() throws Exception {
		User dora = TestData.createCitizen("h14dora");
		Browser browser = TestData.signIn(dora);
		// A wrong current password and mismatched new passwords are refused before anything
		// changes.
		assertEquals("The current password is wrong.", act(browser, "updatepassword", "{'oldpass':'bad','newpass':'n3w-Pass','newpass2':'n3w-Pass'}").getString("error"));
		assertEquals("The new passwords do not match.", act(browser, "updatepassword", "{'oldpass':'" + TestData.PASSWORD + "','newpass':'n3w-Pass','newpass2':'other'}").getString("error"));
		JSONObject data = act(browser, "updatepassword", "{'oldpass':'" + TestData.PASSWORD + "','newpass':'n3w-Pass','newpass2':'n3w-Pass'}");
		assertEquals("success", data.getString("status"));
		assertTrue(inbox(dora, "Your password was changed"));
		// After the change only the new password logs in.
		assertEquals(302, new Browser().login("h14dora", "n3w-Pass").status);
		assertEquals(401, new Browser().login("h14dora", TestData.PASSWORD).status);
		// Enabling two-factor without a country code is refused.
		assertEquals("Country code is missing", act(browser, "twofactor-enable", "{}").getString("error"));
	}

	@Test
	public void languageChoices() throws Exception {
		// Choosing a language sets the lng cookie and stores it as the user's locale metadata.
		JSONObject data = act(citizenBrowser, "userlanguage", "{'lng':'en'}");
		assertEquals("success", data.getString("status"));
		assertTrue(citizenBrowser.headers("Set-Cookie").toString().contains("lng=en"));
		assertEquals("en", UserService.getUser(citizen.getId()).getMetaDataByKey("locale").getValue());

		assertEquals("success", act(citizenBrowser, "changelanguage", "{'template_id':'" + template.getId() + "','iso':'default'}").getString("status"));
		// Without iso the change fails; an unknown template gives an error.
		assertEquals("failure", act(citizenBrowser, "changelanguage", "{'template_id':'" + template.getId() + "'}").getString("status"));
		assertEquals("Form template not found!", act(citizenBrowser, "changelanguage", "{'template_id':'none','iso':'is','language_id':'x'}").getString("error"));
	}

	@Test
	public void formHelpers() throws Exception {
		User erik = TestData.createCitizen("h14erik");
		Browser browser = TestData.signIn(erik);
		// The template's link token for the shared organisation identifies the form being filled.
		String token = "{'template':'" + template.getLinkToken(PageData.organization().getId()) + "'}";
		// With no earlier application there is no duplicate field; after a draft exists, the reply
		// flags it and cites its reference number.
		assertFalse(act(browser, "duplicate", token).has("duplicate"));
		FormCase draft = PageData.application(erik, template, false);
		JSONObject data = act(browser, "duplicate", token);
		assertTrue(data.getBoolean("duplicate"));
		assertEquals("Possible duplicate", data.getString("subject"));
		assertTrue(data.getString("message").contains(draft.getReferenceNumber()));

		FormCase sent = PageData.application(erik, template, true);
		// getApplication returns no form for a draft, and the sent case's reference number for a
		// sent one.
		assertFalse(act(browser, "getApplication", "{'id':'" + draft.getId() + "'}").has("form"));
		data = act(browser, "getApplication", "{'id':'" + sent.getId() + "'}").getJSONObject("form");
		assertEquals(sent.getReferenceNumber(), data.getString("parent-refnumber"));

		String formId = sent.getApplicationForm().getId();
		// A card payment stores the template fee on the form's metadata, amount as "25.0" and
		// currency as EUR.
		assertEquals("success", act(browser, "payment-card", "{'id':'" + formId + "','cardholder':'Erik','cardnumber':'4111',"
				+ "'card-validity-month':'12','card-validity-year':'30','cardcode':'123'}").getString("status"));
		SubDocument form = reload(formId);
		assertEquals("25.0", form.getMetaDataByKey("payment.amount").getValue());
		assertEquals("EUR", form.getMetaDataByKey("payment.currency").getValue());
	}

	@Test
	public void tasksOfACase() throws Exception {
		FormCase fc = PageData.application(admin, template, false);
		// The deadline is given as dd.MM.yyyy and comes back as 01/02/2030; the priority, category
		// and responsible user are passed by id.
		JSONObject task = act(adminBrowser, "createtask", "{'caseid':'" + fc.getId() + "','title':'Check drawings','desc':'Before Friday',"
				+ "'deadline':'01.02.2030','priority':'5DEEBAD0931ECA01A6D724667C4145A1','category':'EDAE23151D1464896892B72522C997E1','resp':'" + citizen.getId() + "'}")
				.getJSONObject("task");
		assertEquals("Check drawings", task.getString("subject"));
		assertEquals("01/02/2030", task.getString("deadline"));
		// The case's task list returns the new task.
		assertEquals(task.getString("id"), act(adminBrowser, "tasks", "{'case_id':'" + fc.getId() + "'}").getJSONObject("task").getString("id"));
		// The responsible citizen sees the task in their own list.
		assertTrue(act(citizenBrowser, "tasks", "{}").get("task").toString().contains(task.getString("id")));
		JSONObject data = act(adminBrowser, "taskdata", "{'case_id':'" + fc.getId() + "'}");
		assertEquals(admin.getId(), data.getString("currentuser"));
		assertEquals("527DDC43A963ADAB000001426FD2551F", data.getJSONObject("categorylist").getJSONObject("list").getString("id"));
		assertEquals("38A8EC5A82CC072E000001426FD1BB50", data.getJSONObject("prioritylist").getJSONObject("list").getString("id"));
	}

	private static boolean inbox(User user, String subject) throws Exception {
		// Goes through all of the user's messages, skipping deleted ones; a subject containing the
		// text returns true, otherwise false.
		for (Message message : MessageService.getMessages(user.getId())) {
			if (!message.isDeleted() && message.getSubject().contains(subject)) {
				return true;
			}
		}
		return false;
	}
}
