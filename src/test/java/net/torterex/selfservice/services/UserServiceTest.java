/*
 * Tests the user service and the login realm against the database, each test creating its own
 * users, companies and contacts through TestData. The realm test checks which accounts may log in
 * and which roles the realm reports. The user test looks Jane up by id, email, username, id list
 * and a search filter, updates her and checks that she can no longer log in once deleted. The
 * company test links a citizen to a company as a contact, then updates and deletes both; each
 * stays readable by id with its deleted flag set.
 */
package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.SelfServiceRealm;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.filters.UserFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The user engine: users, roles, companies, contacts and recovery tickets on the database. */
public class UserServiceTest {

	/**
	 * Applied around every test method in this class.
	 */
	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	@Test
	public void realmAuthenticatesTheAdministratorAndRefusesOthers() throws Exception {
		SelfServiceRealm realm = new SelfServiceRealm();
		Principal admin = realm.authenticate("admin", "Admin123!");
		assertEquals(PortalServer.ADMIN_ID, ((SelfServicePrincipal) admin).getUserId());
		assertTrue(((SelfServicePrincipal) admin).getRoles().contains("administrator"));
		// A wrong password gives null rather than an exception.
		assertNull(realm.authenticate("admin", "wrong"));
		// The deleted flag is set before the user is created, so the stored row is deleted from
		// the start.
		User deleted = TestData.newCitizen("realmdeleted");
		deleted.setDeleted(true);
		TestData.createUser(deleted);
		TestData.createCitizen("realmunverified", false);
		assertNull(realm.authenticate("realmdeleted", TestData.PASSWORD));
		assertNull(realm.authenticate("realmunverified", TestData.PASSWORD));
		// The verified citizen shares the password with the two refused ones, so those refusals
		// come from the deleted and unverified states.
		TestData.createCitizen("realmverified");
		assertNotNull(realm.authenticate("realmverified", TestData.PASSWORD));

		List<String> roles = Arrays.asList(realm.getRoles());
		// containsAll rather than equals lets the realm report more roles than these; the list is
		// the failure message.
		assertTrue(roles.toString(), roles.containsAll(Arrays.asList("admin", "citizen", "administrator", "designer", "editor", "cloudmanager")));
		assertEquals("administrator", UserService.getUserRole(TestData.ADMINISTRATOR_ROLE).getSubject());
	}

	@Test
	public void usersAreReadFilteredUpdatedAndSoftDeleted() throws Exception {
		String id = TestData.createCitizen("janedoe").getId();
		User jane = UserService.getUser(id);
		assertEquals("janedoe", jane.getUsername());
		assertTrue(jane.isInRole(TestData.CITIZEN_ROLE));
		assertEquals(id, UserService.getUserByEmail("janedoe@example.com").getId());
		assertEquals(id, UserService.getUserByUsername("janedoe").getId());
		assertEquals(1, UserService.getUsers(Arrays.asList(id)).size());

		UserFilter filter = new UserFilter();
		filter.setSearchString("Full janedoe");
		// Only the first result is checked, so other users matching the search must not sort ahead
		// of Jane.
		assertEquals(id, UserService.getUsers(filter).get(0).getId());

		jane.setFullname("Jane Doe");
		jane.setTriggerGoProUpdate(false);
		Address address = new Address();
		address.setStreetName("Main Street 1");
		address.setCity("Town");
		jane.setAddress(address);
		UserService.updateUser(jane);
		// The user is read again so the assertions see stored values, not the edited object.
		User read = UserService.getUser(id);
		assertEquals("Jane Doe", read.getFullname());
		assertEquals("Town", read.getAddress().getCity());

		UserService.deleteUser(id);
		assertNull(new SelfServiceRealm().authenticate("janedoe", TestData.PASSWORD));
	}

	@Test
	public void companiesAndContacts() throws Exception {
		Company company = new Company();
		// The nanoTime suffix keeps the name unique between runs, since the name lookup and search
		// expect this company as their first result.
		company.setName("Acme " + System.nanoTime());
		Address address = new Address();
		address.setCity("Harbour");
		company.setAddress(address);
		UserService.createCompany(company);
		String userId = TestData.createCitizen("acmeclerk").getId();
		Contact contact = new Contact(userId, company.getId());
		contact.setEmail("clerk@acme.example.com");
		contact.setManager(true);
		contact.setConfirmed(true);
		UserService.createContact(contact);

		Company read = UserService.getCompany(company.getId());
		assertEquals(company.getName(), read.getName());
		assertEquals(1, read.getContacts().size());
		assertEquals(company.getId(), UserService.getCompanyByName(company.getName()).getId());
		assertEquals(company.getId(), UserService.searchCompanies(company.getName()).get(0).getId());
		// The listing is checked separately because its entries carry the contact count and
		// address.
		Company listed = listed(company.getId());
		assertEquals(1, listed.getContactCount());
		assertEquals("Harbour", listed.getAddress().getCity());
		assertEquals(userId, UserService.getContacts(company.getId()).get(0).getId());
		assertEquals(contact.getId(), UserService.getContactByEmail("clerk@acme.example.com").getId());
		// The user is marked as a contact once a contact record links them to a company.
		assertTrue(UserService.getUser(userId).isContact());

		contact.setManager(false);
		UserService.updateContact(contact);
		assertFalse(UserService.getContact(contact.getId()).isManager());
		UserService.deleteContact(contact.getId());
		// The contact stays readable by id after deletion, flagged as deleted.
		assertTrue(UserService.getContact(contact.getId()).isDeleted());

		UserService.deleteCompany(company.getId());
		assertTrue(UserService.getCompany(company.getId()).isDeleted());
		// A deleted company drops out of getCompanies even though getCompany still returns it.
		assertNull(listed(company.getId()));
	}

	/**
	 * A linear scan of getCompanies that returns null when the id is absent, as the last assertion
	 * expects.
	 */
	private static Company listed(String companyId) throws Exception {
		for (Company c : UserService.getCompanies()) {
			if (c.getId().equals(companyId)) {
				return c;
			}
		}
		return null;
	}
}
