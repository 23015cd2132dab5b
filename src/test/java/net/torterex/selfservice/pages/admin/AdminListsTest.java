/*
 * Drives the list and message template admin pages over HTTP as the seeded administrator. Lists
 * are created and edited through the list form, their items through the JSON actions of the xml
 * endpoint, and results are read back from page XML and ConfigService. Two seeded records are
 * addressed by id: a system list whose items carry a base status, and a message category.
 */
package net.torterex.selfservice.pages.admin;

import static net.torterex.selfservice.TestData.json;
import static net.torterex.selfservice.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.List;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.services.ConfigService;

import org.dom4j.Document;
import org.json.JSONObject;
import org.junit.Test;

/** Lists with list items, and message templates, as the seeded administrator. */
public class AdminListsTest {

	/**
	 * Id of a seeded list that the pages treat as a system list: it can't be deleted and its items
	 * take a base status.
	 */
	private static final String CASE_STATUSES = "00ED1DFEB2098F050000012274E564AF";
	/**
	 * Id of a seeded message category, shown as General on the message template form.
	 */
	private static final String MESSAGE_CATEGORY = "50B18E43811D06686FF4E096175EBD4B";

	@Test
	public void listFormItemsAndDelete() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// A new list redirects to its own edit page; the id is cut from after the first id= in
		// that location, and the next check confirms the location ends with it.
		admin.post("/web/ss:list", "name", "H15 Colours", "description", "Colours to pick");
		assertEquals(admin.body, 302, admin.status);
		String listId = admin.location.substring(admin.location.indexOf("id=") + 3);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:list?edit&id=" + listId));

		// Adding an item answers with JSON that has no error key on success.
		JSONObject data = json(admin.post("/web/ss:xml?action=addlistitem", "data", "{\"lid\":\"" + listId + "\",\"name\":\"Red\",\"alias\":\"red\"}"));
		assertTrue(data.toString(), !data.has("error"));
		json(admin.post("/web/ss:xml?action=addlistitem", "data", "{\"lid\":\"" + listId + "\",\"name\":\"Blue\",\"alias\":\"blue\"}"));
		Document doc = xml(admin.get("/web/ss:list?edit&id=" + listId));
		assertEquals("H15 Colours", doc.valueOf("//form/field[@name='name']"));
		assertEquals(2, doc.selectNodes("//static/listitem").size());
		// The Red item's id is read from the edit page, where items are static listitem nodes with
		// a subject.
		String redId = doc.valueOf("//static/listitem[subject='Red']/@id");

		data = json(admin.post("/web/ss:xml?action=getlistitem&itemId=" + redId)).getJSONObject("listItem");
		assertEquals("red", data.getString("alias"));
		// For updatelistitem the lid key carries the item id, not the list id; an empty status is
		// sent for this plain list.
		json(admin.post("/web/ss:xml?action=updatelistitem", "data", "{\"lid\":\"" + redId + "\",\"name\":\"Crimson\",\"alias\":\"crimson\",\"status\":\"\"}"));
		assertEquals("Crimson", ConfigService.getListItem(redId).getSubject());
		// Deleting an item needs both the list id and the item id, and answers with the deleted
		// id.
		data = json(admin.post("/web/ss:xml?action=deletelistitem", "data", "{\"lid\":\"" + listId + "\",\"id\":\"" + redId + "\"}"));
		assertEquals(redId, data.getString("deleted_id"));
		assertEquals(1, xml(admin.get("/web/ss:list?edit&id=" + listId)).selectNodes("//static/listitem").size());

		// With save_action save-close the edit redirects to the lists page rather than back to the
		// edit form.
		admin.post("/web/ss:list?edit&id=" + listId, "name", "H15 Colours", "description", "Changed", "save_action", "save-close");
		assertEquals(302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:lists"));
		assertEquals("Changed", ConfigService.getList(listId).getDescription());
		assertEquals(1, xml(admin.get("/web/ss:lists")).selectNodes("//bird_view/*[@id='" + listId + "']").size());
		// Deleting through the lists page answers with that page, without the list.
		doc = xml(admin.get("/web/ss:lists?delete&id=" + listId));
		assertEquals(0, doc.selectNodes("//bird_view/*[@id='" + listId + "']").size());
	}

	@Test
	public void listRulesNameDuplicateSystemListAndStatus() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// An empty name gives a form error, but a second list of the same name fails the request
		// with status 500 and the duplicate message in the body.
		assertEquals("Please enter the list name.", xml(admin.post("/web/ss:list", "name", "")).valueOf("//form/error"));
		admin.post("/web/ss:list", "name", "H15 Twice");
		assertEquals(302, admin.status);
		admin.post("/web/ss:list", "name", "H15 Twice");
		assertEquals(500, admin.status);
		assertTrue(admin.body, admin.body.contains("A list named H15 Twice already exists!"));

		// Deleting the system list also fails with 500, and the list stays undeleted.
		admin.get("/web/ss:lists?delete&id=" + CASE_STATUSES);
		assertEquals(500, admin.status);
		assertTrue(admin.body, admin.body.contains("System lists cannot be deleted"));
		assertEquals(false, ConfigService.getList(CASE_STATUSES).isDeleted());

		// PENDING is refused as a base status for this list, while LOCKED is accepted.
		JSONObject data = json(admin.post("/web/ss:xml?action=addlistitem", "data", "{\"lid\":\"" + CASE_STATUSES
				+ "\",\"name\":\"H15 Odd\",\"alias\":\"odd\",\"status\":\"PENDING\"}"));
		assertEquals("Base status: PENDING is not valid", data.getString("error"));
		json(admin.post("/web/ss:xml?action=addlistitem", "data", "{\"lid\":\"" + CASE_STATUSES
				+ "\",\"name\":\"H15 Waiting\",\"alias\":\"waiting\",\"status\":\"LOCKED\"}"));
		List statuses = ConfigService.getList(CASE_STATUSES);
		ListItem waiting = null;
		// The new item is found by subject because the add reply isn't used; if several matched,
		// the last one wins.
		for (ListItem item : statuses.getListItems()) {
			if ("H15 Waiting".equals(item.getSubject())) {
				waiting = item;
			}
		}
		assertEquals("LOCKED", json(admin.post("/web/ss:xml?action=getlistitem&itemId=" + waiting.getId())).getJSONObject("listItem")
				.getString("status"));
		// XPath counts from 1, so this reads the third status type the edit page lists.
		assertEquals("LOCKED", xml(admin.get("/web/ss:list?edit&id=" + CASE_STATUSES)).valueOf("//static/statustype[3]"));
		// Deleting an item from this list answers with the list's default item id.
		data = json(admin.post("/web/ss:xml?action=deletelistitem", "data", "{\"lid\":\"" + CASE_STATUSES + "\",\"id\":\"" + waiting.getId() + "\"}"));
		assertEquals(statuses.getDefaultId(), data.getString("default_id"));
	}

	@Test
	public void messageTemplateFormListAndDelete() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// The new template form shows the seeded category and a subject already filled in.
		Document doc = xml(admin.get("/web/ss:messagetemplate"));
		assertEquals("General", doc.valueOf("//static/category[@id='" + MESSAGE_CATEGORY + "']"));
		assertTrue(doc.valueOf("//form/field[@name='subject']").length() > 0);

		admin.post("/web/ss:messagetemplate", "title", "H15 Reply", "category", MESSAGE_CATEGORY, "subject", "About your case", "body", "Hello");
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:messagetemplatelist"));
		MessageTemplate mt = messageTemplate("H15 Reply");
		assertEquals(1, xml(admin.get("/web/ss:messagetemplatelist")).selectNodes("//bird_view/*[@id='" + mt.getId() + "']").size());
		assertEquals("About your case", xml(admin.get("/web/ss:messagetemplate?edit&id=" + mt.getId())).valueOf("//form/field[@name='subject']"));
		admin.post("/web/ss:messagetemplate?edit&id=" + mt.getId(), "title", "H15 Reply", "category", MESSAGE_CATEGORY, "subject", "New subject",
				"body", "Hello again");
		assertEquals("New subject", ConfigService.getMessageTemplate(mt.getId()).getSubject());

		// Each call leaves one field empty, so the error names that field.
		assertEquals("Please enter a title.", error(admin, "", MESSAGE_CATEGORY, "S", "B"));
		assertEquals("Subject cannot be empty", error(admin, "T", MESSAGE_CATEGORY, "", "B"));
		assertEquals("You must select a category", error(admin, "T", "", "S", "B"));
		assertEquals("Please enter a text.", error(admin, "T", MESSAGE_CATEGORY, "S", ""));

		// After the delete no live template of that title remains.
		admin.get("/web/ss:messagetemplatelist?delete&id=" + mt.getId());
		assertEquals(null, messageTemplate("H15 Reply"));
	}

	/**
	 * Posts the message template form with the given fields and returns the page's form error.
	 */
	private static String error(Browser admin, String title, String category, String subject, String body) throws Exception {
		return xml(admin.post("/web/ss:messagetemplate", "title", title, "category", category, "subject", subject, "body", body))
				.valueOf("//form/error");
	}

	/**
	 * Returns the first template with that title not flagged deleted, or null.
	 */
	private static MessageTemplate messageTemplate(String title) throws Exception {
		for (MessageTemplate mt : ConfigService.getMessageTemplates()) {
			if (title.equals(mt.getTitle()) && !mt.isDeleted()) {
				return mt;
			}
		}
		return null;
	}
}
