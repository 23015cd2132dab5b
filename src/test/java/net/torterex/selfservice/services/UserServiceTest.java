package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.SelfServiceRealm;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.filters.UserFilter;

import org.junit.Before;
import org.junit.Test;

/** J142/J143 and the user engine: users, roles, companies and contacts on the database. */
public class UserServiceTest {

	@Before
	public void setUp() throws Exception {
		ServiceTests.asAdmin();
	}

	@Test
	public void realmAuthenticatesTheAdministratorAndRefusesOthers() throws Exception {
		SelfServiceRealm realm = new SelfServiceRealm();
		Principal admin = realm.authenticate("admin", "Admin123!");
		assertEquals(PortalServer.ADMIN_ID, ((SelfServicePrincipal) admin).getUserId());
		assertTrue(((SelfServicePrincipal) admin).getRoles().contains("administrator"));
		assertNull(realm.authenticate("admin", "wrong"));
		ServiceTests.user("gone", true, true);
		ServiceTests.user("unverified", false, false);
		assertNull(realm.authenticate("gone", "secret1"));
		assertNull(realm.authenticate("unverified", "secret1"));
		ServiceTests.user("verified");
		assertNotNull(realm.authenticate("verified", "secret1"));

		List<String> roles = Arrays.asList(realm.getRoles());
		assertTrue(roles.toString(), roles.containsAll(Arrays.asList("admin", "citizen", "administrator", "designer", "editor")));
	}

	@Test
	public void registrationStopsAtTheLicence() throws Exception {
		User user = new User();
		user.setUsername("newcomer");
		user.setEmail("newcomer@example.com");
		user.setFullname("New Comer");
		user.setPassword("secret1");
		user.getUserRoles().add(UserService.getUserRole(ServiceTests.CITIZEN_ROLE));
		try {
			UserService.createUser(user);
			fail("registered without a licence");
		} catch (SelfServiceException ex) {
			assertEquals("The registered user count has exceeded the current licence.", ex.getMessage());
		}
		assertNull(UserService.getUserByUsername("newcomer"));
	}

	@Test
	public void usersAreReadFilteredUpdatedAndSoftDeleted() throws Exception {
		String id = ServiceTests.user("jane");
		User jane = UserService.getUser(id);
		assertEquals("jane", jane.getUsername());
		assertTrue(jane.isInRole(ServiceTests.CITIZEN_ROLE));
		assertEquals(id, UserService.getUserByEmail("jane@example.com").getId());
		assertEquals(id, UserService.getUserByUsername("jane").getId());
		assertEquals(1, UserService.getUsers(Arrays.asList(id)).size());

		UserFilter filter = new UserFilter();
		filter.setSearchString("Full jane");
		assertEquals(id, UserService.getUsers(filter).get(0).getId());

		jane.setFullname("Jane Doe");
		jane.setTriggerGoProUpdate(false);
		Address address = new Address();
		address.setStreetName("Main Street 1");
		address.setCity("Town");
		jane.setAddress(address);
		UserService.updateUser(jane);
		User read = UserService.getUser(id);
		assertEquals("Jane Doe", read.getFullname());
		assertEquals("Town", read.getAddress().getCity());

		UserService.deleteUser(id);
		assertNull(new SelfServiceRealm().authenticate("jane", "secret1"));
	}

	@Test
	public void companiesAndContacts() throws Exception {
		Company company = new Company();
		company.setName("Acme " + System.nanoTime());
		Address address = new Address();
		address.setCity("Harbour");
		company.setAddress(address);
		UserService.createCompany(company);
		String userId = ServiceTests.user("clerk");
		Contact contact = new Contact(userId, company.getId());
		contact.setEmail("clerk@acme.example.com");
		contact.setManager(true);
		contact.setConfirmed(true);
		UserService.createContact(contact);

		Company read = UserService.getCompany(company.getId());
		assertEquals(company.getName(), read.getName());
		assertEquals(1, read.getContacts().size());
		assertEquals(company.getId(), UserService.getCompanyByName(company.getName()).getId());
		assertEquals(1, UserService.searchCompanies("acme").size());
		Company listed = listed(company.getId());
		assertEquals(1, listed.getContactCount());
		assertEquals("Harbour", listed.getAddress().getCity());
		assertEquals(userId, UserService.getContacts(company.getId()).get(0).getId());
		assertEquals(contact.getId(), UserService.getContactByEmail("clerk@acme.example.com").getId());
		assertTrue(UserService.getUser(userId).isContact());

		contact.setManager(false);
		UserService.updateContact(contact);
		assertFalse(UserService.getContact(contact.getId()).isManager());
		UserService.deleteContact(contact.getId());
		assertTrue(UserService.getContact(contact.getId()).isDeleted());

		UserService.deleteCompany(company.getId());
		assertTrue(UserService.getCompany(company.getId()).isDeleted());
		assertNull(listed(company.getId()));
	}

	private static Company listed(String companyId) throws Exception {
		for (Company c : UserService.getCompanies()) {
			if (c.getId().equals(companyId)) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void rolesAreListed() throws Exception {
		List<UserRole> roles = UserService.getUserRoles();
		assertEquals(5, roles.size());
		assertEquals("administrator", UserService.getUserRole("A2AAC04696D89CBC6C56EF934F892410").getSubject());
	}
}
