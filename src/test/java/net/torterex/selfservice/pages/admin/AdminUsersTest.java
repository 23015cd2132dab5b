/*
 * Tests the user administration pages as the administrator. It covers list filters, Excel export,
 * confirming and deleting users, and the edit form with roles, password reset and printed letter.
 * It also covers case download, creation at the licence limit, form validation, user search and
 * removal of client references. Users, organisations, templates and cases come from AdminData and
 * TestData. Results are read from the XML or JSON replies and cross-checked through UserService
 * and the captured mail. The helpers error and with submit the create form with one field changed
 * or left out.
 */
package net.torterex.selfservice.pages.admin;

import static net.torterex.selfservice.pages.admin.AdminData.assertExcel;
import static net.torterex.selfservice.TestData.json;
import static net.torterex.selfservice.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProIndividualReference;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Document;
import org.json.JSONObject;
import org.junit.Test;

/** Users, user search and client references, as the seeded administrator. */
public class AdminUsersTest {

	/**
	 * Alice is created verified and Bob not, so only Bob appears under the unconfirmed filter.
	 */
	@Test
	public void userListFiltersExportsConfirmsAndDeletes() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		User alice = AdminData.user("h15alice", "Alice Aldan", true);
		User bob = AdminData.user("h15bob", "Bob Bergs", false);

		Document doc = xml(admin.get("/web/ss:userlist?filter&filterkey=search&filtervalue=h15alice"));
		assertEquals("h15alice", doc.valueOf("//bird_view/user/username"));
		assertEquals(1, doc.selectNodes("//bird_view/user").size());
		doc = xml(admin.get("/web/ss:userlist?filter&filterkey=unconfirmed&filtervalue=true"));
		assertEquals(1, doc.selectNodes("//bird_view/user[username='h15bob']").size());
		assertEquals(0, doc.selectNodes("//bird_view/user[username='h15alice']").size());
		// The letter bar in the static part has 26 entries.
		assertEquals(26, xml(admin.get("/web/ss:userlist")).selectNodes("//static/char").size());

		assertExcel(admin.get("/web/ss:userlist?filter&filterkey=letter&filtervalue=H&excel"));

		// Posting a user_id confirms that user and sends Bob a confirmation mail. The redirect
		// returns to the unconfirmed filter with confirmcount=1.
		admin.post("/web/ss:userlist", "user_id", bob.getId());
		assertEquals(302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:userlist?filter=true&filterkey=unconfirmed&filtervalue=true&confirmcount=1"));
		assertTrue(UserService.getUser(bob.getId()).isVerified());
		assertNotNull(TestData.mail("h15bob@example.com", "Your account has been confirmed"));

		admin.get("/web/ss:userlist?delete&id=" + alice.getId());
		assertTrue(UserService.getUser(alice.getId()).isDeleted());
		// The administrator id is refused for deletion, while Alice above is marked deleted.
		admin.get("/web/ss:userlist?delete&id=" + PortalServer.ADMIN_ID);
		assertFalse("the administrator is never deleted", UserService.getUser(PortalServer.ADMIN_ID).isDeleted());
	}

	/**
	 * Edits a user to hold two roles, then resets the password with the letter option. The new
	 * password is used both to sign in and to print the letter.
	 */
	@Test
	public void userFormUpdatesRolesResetsPasswordAndPrintsTheLetter() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		User carl = AdminData.user("h15carl", "Carl Curtis", true);

		Document doc = xml(admin.get("/web/ss:user?edit&id=" + carl.getId()));
		assertEquals("h15carl", doc.valueOf("//form/field[@name='username']"));
		assertEquals(TestData.CITIZEN_ROLE, doc.valueOf("//form/field[@name='roles']/value"));

		// roles is sent twice, once per role, so the user ends with both.
		admin.post("/web/ss:user?edit&id=" + carl.getId(), "username", "h15carl", "fullname", "Carl Changed", "email", "h15carl@example.com",
				"address", "New Road 2", "city", "Ville", "country", "Iceland", "roles", TestData.CITIZEN_ROLE, "roles",
				"A2AAC04696D89CBC6C56EF934F892410", "saveaction", "save");
		assertEquals(admin.body, 302, admin.status);
		// The save redirects back to the edit page with reload=true.
		assertTrue(admin.location, admin.location.endsWith("/web/ss:user?edit&id=" + carl.getId() + "&reload=true"));
		User changed = UserService.getUser(carl.getId());
		assertEquals("Carl Changed", changed.getFullname());
		assertEquals("Ville", changed.getAddress().getCity());
		assertTrue(changed.isInRole("A2AAC04696D89CBC6C56EF934F892410"));

		doc = xml(admin.get("/web/ss:user?edit&id=" + carl.getId() + "&do=reset&letter=true"));
		// The new password is read from the page attribute and must also end the message, after a
		// colon and a space.
		String password = doc.valueOf("/page/@password");
		assertEquals("letter", doc.valueOf("/page/@useraction"));
		assertTrue(doc.valueOf("/page/@message"), doc.valueOf("/page/@message").endsWith(": " + password));
		// A fresh browser signs in with the new password and is expected to get a 302 reply.
		assertEquals(302, new Browser().login("h15carl", password).status);

		// The letter page is HTML carrying the user name, the password and the address saved
		// above.
		admin.get("/web/ss:userpassword?uid=" + carl.getId() + "&pw=" + password);
		assertEquals(200, admin.status);
		assertTrue(admin.contentType, admin.contentType.startsWith("text/html"));
		assertTrue(admin.body, admin.body.contains("h15carl") && admin.body.contains(password) && admin.body.contains("New Road 2"));
	}

	/**
	 * The case appears in the case list on the user page, and downloading it by case id returns a
	 * ZIP archive.
	 */
	@Test
	public void caseOfAUserDownloadsAsZip() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		User dora = AdminData.user("h15dora", "Dora Dale", true);
		Organization org = AdminData.organization(admin, "h15zip");
		FormTemplate ft = AdminData.formTemplate("H15 Zip form", org);
		FormCase fc = AdminData.formCase(ft, org, dora);
		TestData.addSubDocument(fc, new Memo(), "Note");

		Document doc = xml(admin.get("/web/ss:user?edit&id=" + dora.getId()));
		assertEquals(fc.getId(), doc.valueOf("//static/cases/case/@id"));

		admin.get("/web/ss:user?download&type=zip&id=" + fc.getId());
		assertEquals(200, admin.status);
		assertEquals("application/zip", admin.contentType);
		// A ZIP archive begins with the signature bytes P and K.
		assertEquals('P', admin.bytes[0]);
		assertEquals('K', admin.bytes[1]);
	}

	/**
	 * At the licence limit, a complete create form is refused and no user is stored.
	 */
	@Test
	public void creatingAUserStopsAtTheLicenceCheck() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Document doc = xml(admin.post("/web/ss:user", "username", "h15erin", "fullname", "Erin Eyre", "email", "h15erin@example.com",
				"password", "secret1", "address", "Road 1", "city", "Town", "country", "Iceland", "roles", TestData.CITIZEN_ROLE));
		assertEquals("The registered user count has exceeded the current licence.", doc.valueOf("//form/error"));
		assertEquals(null, UserService.getUserByUsername("h15erin"));
	}

	/**
	 * Each case changes one field of an otherwise complete form. with and null removes the roles
	 * pair entirely, and admin is an existing user name.
	 */
	@Test
	public void userFormChecksRequiredFieldsEmailRolesAndDuplicates() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		String[] full = { "username", "h15fay", "fullname", "Fay Fox", "email", "h15fay@example.com", "password", "secret1", "address",
				"Road 1", "city", "Town", "country", "Iceland", "roles", TestData.CITIZEN_ROLE };
		assertEquals("Please enter a user name.", error(admin, with(full, "username", "")));
		assertEquals("Please enter a country.", error(admin, with(full, "country", "")));
		assertEquals("Please enter a valid email address.", error(admin, with(full, "email", "not-an-address")));
		assertEquals("Please choose at least one role.", error(admin, with(full, "roles", null)));
		assertEquals("The username admin is already registered", error(admin, with(full, "username", "admin")));
	}

	/**
	 * Both search actions find Gus by surname. A client reference is then created directly and
	 * deleted through ss:xml, and a second delete with an unknown id fails.
	 */
	@Test
	public void userSearchesAndClientReferenceRemoval() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		User gus = AdminData.user("h15gus", "Gus Gunnars", true);
		AdminData.user("h15hal", "Hal Unverified", false);

		JSONObject data = json(admin.post("/web/ss:xml?action=usersearch", "keyword", "Gunnars"));
		assertEquals(gus.getId(), data.getJSONObject("user").getString("value"));
		assertEquals("Gus Gunnars", data.getJSONObject("user").getString("caption"));
		data = json(admin.post("/web/ss:xml?action=logusersearch", "query", "Gunnars"));
		assertEquals("Gunnars", data.get("query").toString());
		// suggestions comes back as a plain string holding the full name.
		assertEquals("Gus Gunnars", data.get("suggestions"));

		// Creating the reference through UserService runs as the administrator.
		TestData.actAsAdministrator();
		GoProIndividualReference ref = new GoProIndividualReference();
		ref.setUserId(gus.getId());
		ref.setOrganizationId("none");
		ref.setGoproId("P-1");
		UserService.createGoProClientReference(ref);
		// The data field is a JSON string naming the user and the reference id.
		data = json(admin.post("/web/ss:xml?action=deletereference", "data", "{\"uid\":\"" + gus.getId() + "\",\"rid\":\"" + ref.getId() + "\"}"));
		assertEquals("success", data.getString("status"));
		assertTrue(UserService.getUser(gus.getId()).getGoproClientReferences().isEmpty());
		// An id that matches no reference gives an error message instead of success.
		data = json(admin.post("/web/ss:xml?action=deletereference", "data", "{\"uid\":\"" + gus.getId() + "\",\"rid\":\"nothing\"}"));
		assertEquals("The Client reference was not found!", data.getString("error"));
	}

	/**
	 * Posts to the user page without an id, so each call is a create attempt, and returns the form
	 * error.
	 */
	private static String error(Browser admin, String[] pairs) throws Exception {
		return xml(admin.post("/web/ss:user", pairs)).valueOf("//form/error");
	}

	/** The pairs with the named field's value replaced, or the field left out when the value is null. */
	private static String[] with(String[] pairs, String name, String value) {
		// Example: with(full, "roles", null) drops the last pair, leaving 14 strings of 16.
		// with(full, "email", "x") keeps all 16 with the email value swapped.
		List<String> copy = new ArrayList<String>();
		for (int i = 0; i < pairs.length; i += 2) {
			// A pair is kept unless it is the named one and the value is null. The named pair
			// takes the new value; every other pair keeps its own.
			if (!pairs[i].equals(name) || value != null) {
				copy.add(pairs[i]);
				copy.add(pairs[i].equals(name) ? value : pairs[i + 1]);
			}
		}
		return copy.toArray(new String[copy.size()]);
	}
}
