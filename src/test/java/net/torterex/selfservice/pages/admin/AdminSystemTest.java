/*
 * Exercises the system administration pages as the administrator. It covers configuration entries
 * and their effect on SelfServiceEngine.getConfig, the event log with its filters and Excel
 * export, and the routing queue with its log and removal. It also covers the pick-up list,
 * reports, language strings and the computed-field key list. Most checks read XML from a page or
 * JSON from an ss:xml action and compare it with what ConfigService or QueueService return. The
 * queue tests build their own organisation, template, user and case through AdminData, then place
 * entries directly with QueueService.
 */
package net.torterex.selfservice.pages.admin;

import static net.torterex.selfservice.pages.admin.AdminData.assertExcel;
import static net.torterex.selfservice.TestData.json;
import static net.torterex.selfservice.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.QueueService;

import org.dom4j.Document;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Configuration entries, event log, routing and pick-up queues with queue log and
 * removal, reports, language strings and computed-field keys, as the seeded administrator.
 */
public class AdminSystemTest {

	/**
	 * Walks one config key through creation, two edits, the listing, the event log and export.
	 * Separately, it overrides and then deletes the version key.
	 */
	@Test
	public void configEntryOverridesAtOnceListsAndDeletes() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// The key is posted with spaces and is read back under the dotted form h15.sample.key.
		admin.post("/web/ss:config", "key", "h15 sample key", "value", "first", "section", "h15");
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:configlist"));
		assertEquals("first", SelfServiceEngine.getConfig("h15.sample.key"));

		// The ref parameter is carried into each row and shown beside the short value.
		Document doc = xml(admin.get("/web/ss:configlist?section=h15&ref=ss:lists"));
		assertEquals("first", doc.valueOf("//bird_view/*[key='h15.sample.key']/shortvalue"));
		assertEquals("ss:lists", doc.valueOf("//bird_view/*[key='h15.sample.key']/ref"));
		assertEquals("first", xml(admin.get("/web/ss:config?edit&id=h15.sample.key")).valueOf("//form/field[@name='value']"));

		// With ref ss:lists the save redirects to that page instead of the config list.
		admin.post("/web/ss:config?edit&id=h15.sample.key", "key", "h15.sample.key", "value", "second", "section", "h15", "ref", "ss:lists");
		assertTrue(admin.location, admin.location.endsWith("/web/ss:lists"));
		assertEquals("second", SelfServiceEngine.getConfig("h15.sample.key"));
		// A ref starting with // is not followed, so the redirect goes to the config list. The new
		// key name is also ignored while the value changes.
		admin.post("/web/ss:config?edit&id=h15.sample.key", "key", "h15.sample.renamed", "value", "third", "ref", "//elsewhere.example/x");
		assertTrue(admin.location, admin.location.endsWith("/web/ss:configlist"));
		assertEquals("an edit keeps the key", "third", SelfServiceEngine.getConfig("h15.sample.key"));

		// A stored row named version takes effect in getConfig straight away.
		admin.post("/web/ss:config", "key", "version", "value", "h15-version");
		assertEquals("a row overrides the file value at once", "h15-version", SelfServiceEngine.getConfig("version"));
		ConfigEntry version = ConfigService.getConfigByKey("version");
		// Deleting by row id removes the row from the list shown in the reply.
		admin.get("/web/ss:configlist?delete&id=" + version.getId());
		assertEquals(0, xml(admin).selectNodes("//bird_view/*[key='version']").size());

		ConfigEntry sample = ConfigService.getConfigByKey("h15.sample.key");
		// Filtered by the sample row id with empty dates, the log holds three entries, matching
		// the create and two edit posts. Exactly one of them is a Created action.
		doc = xml(admin.post("/web/ss:eventlog", "filter-document-id", sample.getId(), "startdate", "", "enddate", ""));
		assertEquals("3", doc.valueOf("//bird_view/@count"));
		assertEquals(1, doc.selectNodes("//bird_view/entry[actionx='Created']").size());
		assertExcel(admin.post("/web/ss:eventlog", "filter-document-id", sample.getId(), "is-excel", "on"));
	}

	/**
	 * Form errors for a missing key or value, a rejected duplicate key, and the event log filter
	 * rules.
	 */
	@Test
	public void configAndEventLogChecks() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		assertEquals("Please enter a key.", xml(admin.post("/web/ss:config", "key", "", "value", "v")).valueOf("//form/error"));
		assertEquals("Please enter a value.", xml(admin.post("/web/ss:config", "key", "h15.novalue", "value", "")).valueOf("//form/error"));
		admin.post("/web/ss:config", "key", "h15.twice", "value", "one");
		// The second post with the same key fails with a server error, and the first value stays
		// in force.
		admin.post("/web/ss:config", "key", "h15.twice", "value", "two");
		assertEquals(500, admin.status);
		assertTrue(admin.body, admin.body.contains("Key h15.twice is already defined"));
		assertEquals("one", SelfServiceEngine.getConfig("h15.twice"));

		Document doc = xml(admin.get("/web/ss:eventlog"));
		assertEquals("Setting", doc.valueOf("//static/datatype[@id='CONFIG']"));
		assertEquals("Created", doc.valueOf("//static/action[@id='CREATE']"));
		// A filter with only an empty start date is refused. The document-id filter above, also
		// with empty dates, was accepted.
		assertEquals("The filter is not valid.", xml(admin.post("/web/ss:eventlog", "startdate", "")).valueOf("//form/error"));
		// Type, action and user filters combine. Only a lower bound on Setting rows is checked,
		// since the count depends on what has run before.
		doc = xml(admin.post("/web/ss:eventlog", "filter-datatype", "CONFIG", "filter-action", "CREATE", "filter-user-id",
				"5555A2280D9306BD23975F3BCEB47389"));
		assertTrue(doc.selectNodes("//bird_view/entry[typex='Setting']").size() >= 1);
	}

	/**
	 * Puts a routing entry and an error log line on a case by calling QueueService directly. It
	 * then checks the queue list, the queuelog action and removal.
	 */
	@Test
	public void routingQueueShowsLogsAndRemovesEntries() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15queue");
		FormTemplate ft = AdminData.formTemplate("H15 Queued form", org);
		User quinn = AdminData.user("h15quinn", "Quinn Quist", true);
		FormCase fc = AdminData.formCase(ft, org, quinn);
		// Disabled, so the routing thread (every 2 s here) does not write its stale copy back over the removal.
		TestData.executeUpdate("UPDATE ss_organizations SET is_enabled = 0 WHERE organization_id = ?", org.getId());
		// The direct service calls below run as the administrator.
		TestData.actAsAdministrator();
		RoutingQueueEntry entry = new RoutingQueueEntry(fc.getId(), org.getId(), RoutingQueueEntry.DocumentType.CASE);
		QueueService.createRoutingQueueEntry(entry);
		// The entry id is read back by case id, for use in the page and action requests.
		String queueId = QueueService.findEntries(fc.getId()).get(0).getId();
		QueueService.createQueueLogEntry(new QueueLogEntry(queueId, QueueLogEntry.Level.ERROR, "H15 back office down"));

		Document doc = xml(admin.get("/web/ss:queuelist?status=all"));
		assertEquals(1, doc.selectNodes("//bird_view/*[@id='" + queueId + "']").size());
		assertEquals(org.getId(), doc.valueOf("//static/*[alias='h15queue']/@id"));
		assertEquals("Not sent", doc.valueOf("//static/status[@id='notsent']"));

		// The queuelog request carries index 3, which the reply echoes together with the queue id.
		JSONObject data = json(admin.post("/web/ss:xml?action=queuelog", "data", "{\"queue_id\":\"" + queueId + "\",\"index\":3}"));
		assertEquals("success", data.getString("status"));
		assertEquals("3", data.get("index").toString());
		assertTrue(data.toString(), data.toString().contains(queueId));

		// Removal answers with the deleted id, after which both the service and the list lose the
		// entry.
		data = json(admin.post("/web/ss:xml?action=queueremoval&id=" + queueId));
		assertEquals(queueId, data.getString("deleted_id"));
		assertEquals(null, QueueService.getRoutingQueueEntry(queueId));
		assertEquals(0, xml(admin.get("/web/ss:queuelist?status=all")).selectNodes("//bird_view/*[@id='" + queueId + "']").size());
	}

	/**
	 * Creates a BROKER_PICKUP organisation through the form, with hostname none, and a sent memo
	 * on a case for it.
	 */
	@Test
	public void pickUpListShowsSentDocumentsOfPickUpOrganisations() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		admin.post("/web/ss:organization", "name", "Org h15pick", "alias", "h15pick", "servertype", "BROKER_PICKUP", "hostname", "none");
		assertEquals(admin.body, 302, admin.status);
		Organization org = null;
		// The form reply gives no id, so the organisation is found by alias; if several match, the
		// last one is kept.
		for (Organization o : ConfigService.getOrganizations()) {
			if ("h15pick".equals(o.getAlias())) {
				org = o;
			}
		}
		FormTemplate ft = AdminData.formTemplate("H15 Pick form", org);
		User rob = AdminData.user("h15rob", "Rob Rand", true);
		FormCase fc = AdminData.formCase(ft, org, rob);
		Memo memo = new Memo();
		// The memo is marked sent before it is attached, which is the state the pick-up list is
		// expected to show.
		memo.setSent(true);
		TestData.addSubDocument(fc, memo, "H15 picked memo");

		Document doc = xml(admin.get("/web/ss:pickuplist?status=all"));
		assertEquals(org.getId(), doc.valueOf("//static/*[alias='h15pick']/@id"));
		assertTrue(admin.body, doc.selectNodes("//bird_view/*[@id='" + memo.getId() + "']").size() == 1);
		// Once a pick-up organisation exists, the queue list flags pickups in its static part.
		assertEquals("true", xml(admin.get("/web/ss:queuelist")).valueOf("//static/@pickups"));
	}

	/**
	 * Reports default to the day period and offer four periods. The computed list is checked only
	 * by the shape of its first section.
	 */
	@Test
	public void reportsLanguageStringsAndComputedKeys() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Document doc = xml(admin.get("/web/ss:reports?period=week"));
		assertEquals("week", doc.valueOf("//bird_view/@period"));
		assertEquals("Last 7 days", doc.valueOf("//static/period[@id='week']"));
		assertEquals(4, doc.selectNodes("//static/period").size());
		assertEquals("day", xml(admin.get("/web/ss:reports")).valueOf("//bird_view/@period"));

		doc = xml(admin.get("/web/ss:lang"));
		assertEquals("Users", doc.valueOf("//lang/users.title"));
		assertEquals("Not sent", doc.valueOf("//lang/qu.status.notsent"));

		JSONObject data = json(admin.post("/web/ss:xml?action=computedlist"));
		assertTrue(data.toString(), data.length() > 0);
		// Takes whichever section key the JSON object yields first, so the check does not rely on
		// a section name.
		String section = data.keys().next();
		assertTrue(data.toString(), data.getJSONObject(section).has("title"));
		assertTrue(data.toString(), data.getJSONObject(section).has("item"));
		// An unknown action is answered with a JSON error rather than a page.
		assertEquals("Invalid request.", json(admin.post("/web/ss:xml?action=nothing")).getString("error"));
	}
}
