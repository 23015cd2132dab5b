/*
 * Checks how three XML endpoints load the handler class named in the JSON `_class` field, and how
 * each words its errors: the public webxml.xml, the form endpoint webformxml.xml (JSON in a data
 * field) and the portal webxml.xml. It then exercises individual query handlers on the database as
 * the signed-in administrator. setUp builds one template, one application and one signed-in
 * browser, stored in static fields that all tests share. Tests that need a case of their own
 * create it, so they do not depend on what other tests add to the shared one.
 */
package net.torterex.selfservice.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.services.UserService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** `_class` delegation from the three XML endpoints; the web queries on the database. */
public class WebQueriesTest {

	/**
	 * Package prefix prepended to the short handler names passed to query.
	 */
	private static final String HANDLERS = "net.torterex.selfservice.webquery.";
	/**
	 * The seeded administrator, used as owner and actor for the data built here.
	 */
	private static User admin;
	private static FormTemplate template;
	private static FormCase application;
	private static Browser browser;

	/**
	 * Runs once before all tests. Acting as administrator must come first, because the templates
	 * and cases are created through the services.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		TestData.actAsAdministrator();
		admin = UserService.getUser(PortalServer.ADMIN_ID);
		template = PageData.template("Mooring licence", "Harbour");
		application = PageData.application(admin, template, false);
		browser = TestData.signInAsAdministrator();
	}

	/** Posts to the portal endpoint a JSON body naming the handler class, and returns the data object. */
	private static JSONObject query(String handler, String action, String json) throws Exception {
		// The json argument is spliced in after a comma inside the braces, so it must be one or
		// more key/value pairs without braces. The single quotes are accepted by org.json's
		// lenient parser.
		return TestData.json(browser.postJson("/web/portal/webxml.xml?action=" + action, "{'_class':'" + HANDLERS + handler + "'," + json + "}"));
	}

	@Test
	public void theXmlEndpointsDelegateToFormQueryHandlers() throws Exception {
		// The same casestatus body is reused to compare the three endpoints.
		String casestatus = "{'_class':'" + HANDLERS + "CaseQuery','case_id':'" + application.getId() + "'}";
		// the public endpoint
		assertEquals("Mooring licence", TestData.json(browser.postJson("/web/webxml.xml?action=casestatus", casestatus)).getString("subject"));
		// On the public endpoint a missing `_class` gives "Invalid request.", and a class that is
		// not a handler gives a class loader message.
		assertEquals("Invalid request.", TestData.json(browser.postJson("/web/webxml.xml?action=casestatus", "{}")).getString("error"));
		assertTrue(TestData.json(browser.postJson("/web/webxml.xml?action=casestatus", "{'_class':'java.lang.String'}")).getString("error")
				.startsWith("Class loader exception: java.lang.String."));
		// the form endpoint takes the JSON in the data field
		assertEquals("Mooring licence", TestData.json(browser.post("/web/webformxml.xml?action=casestatus", "data", casestatus)).getString("subject"));
		// The form endpoint reports the failed JSON lookup itself when `_class` is absent, and
		// prefixes handler errors with "Handler exception:".
		assertEquals("JSONObject[\"_class\"] not found.", TestData.json(browser.post("/web/webformxml.xml?action=casestatus", "data", "{}")).getString("error"));
		assertEquals("Handler exception: The requested Case was not found.",
				TestData.json(browser.post("/web/webformxml.xml?action=casestatus", "data", "{'_class':'" + HANDLERS + "CaseQuery','case_id':'none'}")).getString("error"));
		// Without an action parameter the form endpoint refuses even a valid body.
		assertEquals("Invalid request.", TestData.json(browser.post("/web/webformxml.xml", "data", casestatus)).getString("error"));
		// the portal endpoint
		assertEquals("Mooring licence", query("CaseQuery", "casestatus", "'case_id':'" + application.getId() + "'").getString("subject"));
		// The portal endpoint wraps handler errors in its own wording, shown here for an unknown
		// case id.
		assertEquals("The request could not be handled: The requested Case was not found.", query("CaseQuery", "casestatus", "'case_id':'none'").getString("error"));
		assertEquals("The handler class could not be loaded: java.lang.String. <br/>Message: java.lang.String",
				TestData.json(browser.postJson("/web/portal/webxml.xml?action=x", "{'_class':'java.lang.String'}")).getString("error"));
		// The Signature handler answers that its module is not installed.
		assertEquals("The Signature module is not installed.",
				TestData.json(browser.postJson("/web/portal/webxml.xml?action=sign", "{'_class':'net.torterex.selfservice.signing.webquery.SignatureQuery'}")).getString("error"));
	}

	@Test
	public void caseHistoryListsTheEntriesOfTheCaseAndItsDocuments() throws Exception {
		// A fresh case keeps this history free of entries from other tests.
		FormCase fc = PageData.application(admin, template, false);
		PortalActionsTest.attachment(fc, "site.txt");
		// This update entry is logged for the case, but the expected set below does not include
		// it, so the handler must leave it out.
		LogService.createLogEntry(new AuditLogEntry(fc.getId(), "00000000000000000000000000000000", AuditLogEntry.DataType.CASE, AuditLogEntry.Action.UPDATE));
		JSONObject data = query("CaseHistoryQuery", "history", "'case_id':'" + fc.getId() + "'");
		assertTrue(data.getBoolean("success"));
		assertFalse(data.getBoolean("shared"));
		// the case, its application form and its attachment; the entry of the zero user is skipped
		JSONArray entries = data.getJSONArray("entry");
		Set<String> seen = new HashSet<String>();
		// Every entry is checked for the Administrator user and the Created action, and is
		// collected as "type: title" to compare without depending on order.
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			assertEquals("Administrator", entry.getString("user"));
			assertEquals("Created", entry.getString("action"));
			seen.add(entry.getString("type") + ": " + entry.getString("title"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("Case: Mooring licence", "Application: Mooring licence", "Document: site.txt")), seen);
	}

	@Test
	public void caseListFindsTheCasesOfATemplate() throws Exception {
		// The case list can be looked up by template id.
		JSONObject byId = query("CaseListQuery", "list", "'id':'" + template.getId() + "'");
		assertEquals("success", byId.getString("status"));
		assertTrue(byId.getJSONObject("list").toString().contains(application.getId()));
		// A lower-case template subject finds the same cases, with or without write access
		// requested.
		assertTrue(query("CaseListQuery", "list", "'id':'mooring licence'").getJSONObject("list").toString().contains(application.getId()));
		assertTrue(query("CaseListQuery", "list", "'id':'mooring licence','access':'write'").getJSONObject("list").toString().contains(application.getId()));
		// Without an id the handler fails and the portal endpoint wraps its message.
		assertEquals("The request could not be handled: No Id was provided.", query("CaseListQuery", "list", "'type':'all'").getString("error"));
	}

	@Test
	public void caseStatusOfACaseOrOfOneOfItsDocuments() throws Exception {
		// The status gives the reference number, the organisation name and the status label of a
		// new case.
		JSONObject data = query("CaseQuery", "casestatus", "'case_id':'" + application.getId() + "'");
		assertEquals(application.getReferenceNumber(), data.getString("refnumber"));
		assertEquals("Page Town", data.getString("organization"));
		assertEquals("New", data.getString("status"));
		// Passing the id of the case's application form resolves to the same case.
		assertEquals(application.getReferenceNumber(),
				query("CaseQuery", "casestatus", "'case_id':'" + application.getApplicationForm().getId() + "'").getString("refnumber"));
	}

	@Test
	public void formTranslationIsReturnedAsXml() throws Exception {
		TestData.actAsAdministrator();
		// The translation is stored as XML bytes and returned as JSON, with the item's text under
		// "content".
		FormTranslation translation = new FormTranslation();
		translation.setTemplateId(template.getId());
		translation.setLanguage("English");
		translation.setIsocode("en");
		translation.setEnabled(true);
		translation.setStream("<translation><item id=\"f1\">Full name</item></translation>".getBytes("UTF-8"));
		FormService.createTranslation(translation);
		JSONObject data = query("FormTranslationQuery", "translate", "'translationId':'" + translation.getId() + "'");
		assertEquals("Full name", data.getJSONObject("translation").getJSONObject("item").getString("content"));
		// An unknown translation id leaves out the translation key.
		assertFalse(query("FormTranslationQuery", "translate", "'translationId':'none'").has("translation"));
	}

	@Test
	public void statusPollReportsNewMessages() throws Exception {
		// The last check is set one second before the message is created, so the message counts as
		// new.
		long before = System.currentTimeMillis() - 1000;
		PageData.message(admin, "Harbour closed");
		JSONObject data = query("StatusQuery", "poll", "'lastcheck':" + before);
		assertTrue(data.getBoolean("update"));
		assertTrue(data.getJSONObject("messages").toString().contains("Harbour closed"));
		// A last check a minute in the future reports no update.
		assertFalse(query("StatusQuery", "poll", "'lastcheck':" + (System.currentTimeMillis() + 60000)).getBoolean("update"));
	}

	@Test
	public void taskStatusAndDeletion() throws Exception {
		Task task = PageData.task(admin, application.getId(), "Measure the berth");
		// Status 2 maps to Completed, and the handler records who completed the task.
		assertEquals("success", query("TaskQuery", "status", "'id':'" + task.getId() + "','status':2").getString("status"));
		task = TaskService.getTask(task.getId());
		assertEquals(Task.TaskStatus.Completed, task.getStatus());
		assertEquals(admin.getId(), task.getCompletedById());
		assertEquals("success", query("TaskQuery", "delete", "'id':'" + task.getId() + "'").getString("status"));
		// Either removing the task or marking it deleted satisfies the deletion check.
		assertTrue(TaskService.getTask(task.getId()) == null || TaskService.getTask(task.getId()).isDeleted());
		// A status change with no id fails, ending with "Task id is missing".
		assertTrue(query("TaskQuery", "status", "'status':1").getString("error").endsWith("Task id is missing"));
	}
}
