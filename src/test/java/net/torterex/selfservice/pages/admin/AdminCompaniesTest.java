/*
 * Drives the company admin pages over HTTP as the seeded administrator and checks each result both
 * in the returned page XML and through UserService. Companies are made through the admin form by
 * the company helper, which also checks the redirect and looks the record up by name. Contacts go
 * through the JSON actions of the xml endpoint, and the mails they cause are read back through
 * TestData.
 */
package net.torterex.selfservice.pages.admin;

import static net.torterex.selfservice.TestData.json;
import static net.torterex.selfservice.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProCompanyReference;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Document;
import org.json.JSONObject;
import org.junit.Test;

/** Companies and company contacts, as the seeded administrator. */
public class AdminCompaniesTest {

	/**
	 * Only Acme is linked to the organisation, through the GoPro reference, so filtering the list
	 * by that organisation must leave exactly one row, Acme's, while the unfiltered list still
	 * shows Other.
	 */
	@Test
	public void companyFormListFilterAndDelete() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15comp");
		Company acme = company(admin, "H15 Acme");
		Company other = company(admin, "H15 Other");
		// Precedes the direct UserService call that stores the reference, as it does before
		// createContact in the messaging tests.
		TestData.actAsAdministrator();
		GoProCompanyReference ref = new GoProCompanyReference();
		ref.setCompanyId(acme.getId());
		ref.setOrganizationId(org.getId());
		ref.setGoproCompanyId("C-1");
		UserService.createGoProCompanyReference(ref);

		Document doc = xml(admin.get("/web/ss:companylist"));
		assertEquals(1, doc.selectNodes("//bird_view/*[@id='" + other.getId() + "']").size());
		// Without a sort parameter the list reports subject as its sort; the next two requests
		// show that a given sort is echoed back.
		assertEquals("subject", doc.valueOf("//bird_view/@sort"));
		assertEquals("name", xml(admin.get("/web/ss:companylist?sort=name")).valueOf("//bird_view/@sort"));
		assertEquals("created", xml(admin.get("/web/ss:companylist?sort=created")).valueOf("//bird_view/@sort"));
		// Organisations are offered in the static section, which is where the filter value in the
		// next request comes from.
		assertEquals(org.getId(), doc.valueOf("//static/*[alias='h15comp']/@id"));
		doc = xml(admin.get("/web/ss:companylist?filter&filterkey=organization&filtervalue=" + org.getId()));
		assertEquals(1, doc.selectNodes("//bird_view/*").size());
		assertEquals(acme.getId(), doc.valueOf("//bird_view/*/@id"));

		doc = xml(admin.get("/web/ss:company?edit&id=" + acme.getId()));
		assertEquals("H15 Acme", doc.valueOf("//form/field[@name='name']"));
		admin.post("/web/ss:company?edit&id=" + acme.getId(), "name", "H15 Acme", "address", "Dock 9", "city", "Port", "state", "North",
				"country", "Iceland");
		// A 302 means the edit was saved and the browser redirected; a form error would come back
		// as a page instead.
		assertEquals(302, admin.status);
		assertEquals("Port", UserService.getCompany(acme.getId()).getAddress().getCity());

		// Delete marks the company rather than removing it: getCompany still finds it, flagged
		// deleted.
		admin.get("/web/ss:companylist?delete&id=" + other.getId());
		assertTrue(UserService.getCompany(other.getId()).isDeleted());
	}

	/**
	 * Each post leaves out exactly one required field, so the error shown belongs to that field,
	 * and neither post stores a company.
	 */
	@Test
	public void companyFormChecksNameAndAddress() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		assertEquals("Please enter the company name.", xml(admin.post("/web/ss:company", "name", "", "address", "a", "city", "b", "state", "c",
				"country", "d")).valueOf("//form/error"));
		assertEquals("Please enter a state or region.", xml(admin.post("/web/ss:company", "name", "H15 Nameonly", "address", "a", "city", "b",
				"country", "d")).valueOf("//form/error"));
		assertEquals(null, UserService.getCompanyByName("H15 Nameonly"));
	}

	@Test
	public void contactsAreAddedMadeManagerConfirmedAndDeleted() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Company com = company(admin, "H15 Contacts");
		User ivy = AdminData.user("h15ivy", "Ivy Ingram", true);
		User jon = AdminData.user("h15jon", "Jon Jonsson", true);

		// Adding a contact as administrator sends the user a Contact confirmed mail at once; the
		// new contact is Ivy's only one, hence iterator().next().
		JSONObject data = json(admin.post("/web/ss:xml?action=addcontact", "data", "{\"cid\":\"" + com.getId() + "\",\"uid\":\"" + ivy.getId() + "\"}"));
		assertEquals("success", data.getString("status"));
		assertNotNull(TestData.mail("h15ivy@example.com", "Contact confirmed"));
		Contact ivyContact = UserService.getUser(ivy.getId()).getContactList().iterator().next();

		// The first toggle on a fresh contact turns manager on, and the JSON reports it as true.
		data = json(admin.post("/web/ss:xml?action=togglecontactmanager", "data", "{\"contactId\":\"" + ivyContact.getId() + "\"}"));
		assertEquals("true", data.get("manager").toString());
		assertTrue(UserService.getContact(ivyContact.getId()).isManager());

		// Ivy's mail count is taken before Jon is added; as manager she must get exactly one more
		// mail for the new contact.
		int ivyMails = TestData.mailCount("h15ivy@example.com", "");
		json(admin.post("/web/ss:xml?action=addcontact", "data", "{\"cid\":\"" + com.getId() + "\",\"uid\":\"" + jon.getId() + "\"}"));
		assertEquals("the manager hears of the new contact", ivyMails + 1, TestData.mailCount("h15ivy@example.com", ""));
		Contact jonContact = UserService.getUser(jon.getId()).getContactList().iterator().next();
		// The company edit page now lists both contacts as user nodes.
		assertEquals(2, xml(admin.get("/web/ss:company?edit&id=" + com.getId())).selectNodes("//static/user").size());

		data = json(admin.post("/web/ss:xml?action=confirmcontact", "data", "{\"contactId\":\"" + jonContact.getId() + "\"}"));
		assertEquals(jonContact.getId(), data.getString("contact_id"));
		// Delete is soft, and the removed user gets a Contact removed mail.
		data = json(admin.post("/web/ss:xml?action=deletecontact", "data", "{\"contactId\":\"" + jonContact.getId() + "\"}"));
		assertEquals(jonContact.getId(), data.getString("deleted_id"));
		assertTrue(UserService.getContact(jonContact.getId()).isDeleted());
		assertNotNull(TestData.mail("h15jon@example.com", "Contact removed"));
	}

	/**
	 * Creates a company through the admin form with every address field filled, asserts the
	 * redirect to the company list with the body as failure message so a form error shows, and
	 * returns the stored record found by name.
	 */
	private static Company company(Browser admin, String name) throws Exception {
		admin.post("/web/ss:company", "name", name, "address", "Harbour 1", "city", "Town", "postcode", "101", "state", "South", "country", "Iceland");
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:companylist"));
		return UserService.getCompanyByName(name);
	}
}
