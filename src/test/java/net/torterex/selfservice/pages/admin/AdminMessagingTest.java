/*
 * Drives the target group, generator class and announcement admin pages over HTTP as the seeded
 * administrator. Groups are made through the targetgroup form, with either a manual user list or a
 * generator class and its parameters, and found again by subject through TargetgroupService.
 * Announcements go to a group or to a company's contacts and are checked through mail,
 * MessageService and the list pages. The generator test also reads the scheduler trigger the save
 * creates and counts stored group users with SQL.
 */
package net.torterex.selfservice.pages.admin;

import static net.torterex.selfservice.TestData.json;
import static net.torterex.selfservice.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.Callable;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Announcement;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Announcements, target groups and generator classes, as the seeded administrator. */
public class AdminMessagingTest {

	/**
	 * Fully qualified name of the generator posted as classname and className; classes are given
	 * by name, as the java.lang.String cases show.
	 */
	private static final String GENERATOR = "net.torterex.selfservice.data.targetgroup.FormApplicantsGenerator";

	/**
	 * A manual group made with two users must hold exactly those two; users are read with the true
	 * flag of getTargetGroup.
	 */
	@Test
	public void targetGroupFormListUsersAndDelete() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		User lea = AdminData.user("h15lea", "Lea Lind", true);
		User max = AdminData.user("h15max", "Max Moss", true);
		TargetGroup group = targetGroup(admin, "H15 Readers", lea, max);
		assertEquals(2, TargetgroupService.getTargetGroup(group.getId(), true).getGroupUsers().size());

		Document doc = xml(admin.get("/web/ss:targetgrouplist"));
		assertEquals(1, doc.selectNodes("//bird_view/*[@id='" + group.getId() + "']").size());
		// The userview filter with the group's id lists its users in the static section.
		doc = xml(admin.get("/web/ss:targetgrouplist?filter&filterkey=userview&filtervalue=" + group.getId()));
		assertEquals(2, doc.selectNodes("//static/users/*").size());
		doc = xml(admin.get("/web/ss:targetgroup?edit&id=" + group.getId()));
		assertEquals("manual", doc.valueOf("//form/field[@name='population']"));
		// The edit form offers seven update-interval choices.
		assertEquals(7, doc.selectNodes("//static/interval/count").size());

		admin.post("/web/ss:targetgroup?edit&id=" + group.getId(), "name", "H15 Readers", "description", "Changed", "population", "manual",
				"update-interval", "24");
		assertEquals(302, admin.status);
		assertEquals("Changed", TargetgroupService.getTargetGroup(group.getId(), false).getDescription());

		admin.get("/web/ss:targetgrouplist?delete&id=" + group.getId());
		// Delete marks the group rather than removing it.
		assertTrue(TargetgroupService.getTargetGroup(group.getId(), false).isDeleted());
	}

	@Test
	public void generatorClassGroupAndItsParametersAndPreview() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15tg");
		FormTemplate ft = AdminData.formTemplate("H15 Applicants form", org);
		User ned = AdminData.user("h15ned", "Ned Nolan", true);
		// Ned's draft application to the template is what makes him an applicant for the
		// generator.
		AdminData.formCase(ft, org, ned);

		// The class action describes the generator and lists its three parameters; the preview
		// action runs it with a formtemplate=subject parameter string and returns Ned, the one
		// applicant.
		JSONObject data = json(admin.post("/web/ss:xml?action=targetgroupclass", "data", "{\"className\":\"" + GENERATOR + "\"}"));
		assertEquals("Form applicants Target Group Generator", data.getString("info"));
		JSONArray params = data.getJSONObject("params").getJSONArray("param");
		assertEquals(3, params.length());
		data = json(admin.post("/web/ss:xml?action=targetgroupuserpreview", "data", "{\"className\":\"" + GENERATOR
				+ "\",\"params\":\"formtemplate=H15 Applicants form\"}"));
		assertEquals("Ned Nolan", data.getJSONObject("user").getString("fullname"));
		// A class that isn't a generator gives an error key in the JSON.
		data = json(admin.post("/web/ss:xml?action=targetgroupclass", "data", "{\"className\":\"java.lang.String\"}"));
		assertTrue(data.toString(), data.has("error"));

		admin.post("/web/ss:targetgroup", "name", "H15 Applicants", "population", "class", "classname", GENERATOR, "classparams",
				"formtemplate=H15 Applicants form", "is-enabled", "on", "update-interval", "24");
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:targetgrouplist"));
		// Final so the anonymous Callable below can read it.
		final TargetGroup group = find("H15 Applicants");
		assertEquals(TargetGroup.Generator.CLASS, group.getGenerator());
		assertEquals("formtemplate=H15 Applicants form", group.getClassParameters());

		// The save runs the generator once; the schedule runs it next in update-interval hours.
		TestData.await("the saved group's users", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TargetgroupService.getTargetGroup(group.getId(), true).getGroupUsers().size() == 1;
			}
		});
		// The group's trigger is named after the group, in the TargetGroup trigger group. With
		// update-interval 24 its next start is about 24 hours off; 23 hours, 82,800,000 ms, leaves
		// slack for the time the test took.
		Date start = SelfServiceEngine.getScheduler().getTrigger("H15 Applicants", "TargetGroup").getStartTime();
		assertTrue(String.valueOf(start), start.getTime() > System.currentTimeMillis() + 23 * 3600000L);
		// Gives any further generator run a moment before the rows are counted, so a count of one
		// shows Ned is stored once.
		Thread.sleep(1000);
		assertEquals("1", TestData.queryValue("SELECT COUNT(*) FROM ss_targetgroupusers WHERE targetgroup_id = ?", group.getId()));
	}

	@Test
	public void targetGroupFormChecksNameAndGeneratorClass() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		assertEquals("Please enter the target group name.", error(admin, "", "manual", ""));
		// A class that can't be found is reported as not chosen, while an existing class that
		// doesn't implement the generator interface gets its own message; no group is saved.
		assertEquals("Please choose a generator class.", error(admin, "H15 Bad", "class", "no.such.Generator"));
		assertEquals("The class java.lang.String does not implement the interface: ITargetGroupGenerator",
				error(admin, "H15 Bad", "class", "java.lang.String"));
		assertEquals(null, find("H15 Bad"));
	}

	@Test
	public void announcementsReachGroupUsersAndCompanyContacts() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		User olga = AdminData.user("h15olga", "Olga Orr", true);
		TargetGroup group = targetGroup(admin, "H15 Olga group", olga);

		// Email and internal are both on and sendit sends at once, so Olga gets the mail and, as
		// her first message, the internal copy.
		admin.post("/web/ss:announcement", "title", "H15 Closed Friday", "body", "We are closed", "targetgroup", group.getId(), "email", "on",
				"internal", "on", "sendit", "on");
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:announcementlist"));
		assertNotNull(TestData.mail("h15olga@example.com", "H15 Closed Friday"));
		assertEquals("H15 Closed Friday", MessageService.getMessages(olga.getId()).get(0).getSubject());
		Announcement ann = announcement("H15 Closed Friday");
		assertEquals(1, xml(admin.get("/web/ss:announcementlist")).selectNodes("//bird_view/*[@id='" + ann.getId() + "']").size());
		assertEquals("We are closed", xml(admin.get("/web/ss:announcement?edit&id=" + ann.getId())).valueOf("//form/field[@name='body']"));

		User pia = AdminData.user("h15pia", "Pia Park", true);
		admin.post("/web/ss:company", "name", "H15 Announced", "address", "a", "city", "b", "state", "c", "country", "d");
		Company com = UserService.getCompanyByName("H15 Announced");
		// Precedes the direct createContact call, as in the company test; the contact is confirmed
		// here rather than through the admin action.
		TestData.actAsAdministrator();
		Contact contact = new Contact(pia.getId(), com.getId());
		contact.setConfirmed(true);
		UserService.createContact(contact);
		// The announcement form offers the company as a target by its id, and the targetgroup
		// field then takes that company id to reach its confirmed contact.
		Document doc = xml(admin.get("/web/ss:announcement"));
		assertEquals(1, doc.selectNodes("//static/*[@id='" + com.getId() + "']").size());
		admin.post("/web/ss:announcement", "title", "H15 To contacts", "body", "Hello contacts", "targetgroup", com.getId(), "email", "on",
				"sendit", "on");
		assertEquals(302, admin.status);
		assertNotNull(TestData.mail("h15pia@example.com", "H15 To contacts"));

		// After the delete no live announcement of that title remains.
		admin.get("/web/ss:announcementlist?delete&id=" + ann.getId());
		assertEquals(null, announcement("H15 Closed Friday"));
	}

	@Test
	public void announcementFormChecksTitleBodyAndDelivery() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// Each post leaves out one of title, text or delivery choice, and the form reports that
		// one.
		assertEquals("Please enter a title.", xml(admin.post("/web/ss:announcement", "title", "", "body", "b", "targetgroup", "x", "email", "on"))
				.valueOf("//form/error"));
		assertEquals("Please enter a text.", xml(admin.post("/web/ss:announcement", "title", "t", "body", "", "targetgroup", "x", "email", "on"))
				.valueOf("//form/error"));
		assertEquals("Please choose email, internal delivery or both.", xml(admin.post("/web/ss:announcement", "title", "t", "body", "b",
				"targetgroup", "x")).valueOf("//form/error"));
	}

	/**
	 * Joins the user ids with # after each, so two users give id1#id2#, posts a manual, enabled
	 * group and returns it found by name.
	 */
	private static TargetGroup targetGroup(Browser admin, String name, User... users) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (User u : users) {
			ids.append(u.getId()).append('#');
		}
		admin.post("/web/ss:targetgroup", "name", name, "description", "Group " + name, "population", "manual", "user-list", ids.toString(),
				"is-enabled", "on", "update-interval", "24");
		assertEquals(admin.body, 302, admin.status);
		return find(name);
	}

	/**
	 * Returns the first group whose subject matches, or null; unlike the other lookups it doesn't
	 * skip deleted groups.
	 */
	private static TargetGroup find(String name) throws Exception {
		for (TargetGroup tg : TargetgroupService.getTargetGroups()) {
			if (name.equals(tg.getSubject())) {
				return tg;
			}
		}
		return null;
	}

	/**
	 * Posts only name, population and classname and returns the form error.
	 */
	private static String error(Browser admin, String name, String population, String classname) throws Exception {
		return xml(admin.post("/web/ss:targetgroup", "name", name, "population", population, "classname", classname)).valueOf("//form/error");
	}

	/**
	 * Returns the first announcement of that subject not flagged deleted, or null.
	 */
	private static Announcement announcement(String title) throws Exception {
		for (Announcement a : MessageService.getAnnouncements()) {
			if (title.equals(a.getSubject()) && !a.isDeleted()) {
				return a;
			}
		}
		return null;
	}
}
