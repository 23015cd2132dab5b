package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.SelfServiceRealm;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.RecoveryTicket;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.filters.UserFilter;
import net.torterex.selfservice.util.ThreadContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J142/J143 and the user engine: users, roles, companies, contacts and recovery tickets on the database. */
public class UserServiceTest {

	@Before
	public void setUp() throws Exception {
		ServiceTests.asAdmin();
	}

	@After
	public void tearDown() {
		ThreadContext.remove();
	}

	@Test
	public void realmAuthenticatesTheAdministratorAndRefusesOthers() throws Exception {
		SelfServiceRealm realm = new SelfServiceRealm();
		Principal admin = realm.authenticate("admin", "Admin123!");
		assertEquals(PortalServer.ADMIN_ID, ((SelfServicePrincipal) admin).getUserId());
		assertTrue(((SelfServicePrincipal) admin).getRoles().contains("administrator"));
		assertNull(realm.authenticate("admin", "wrong"));
		ServiceTests.user("realmdeleted", true, true);
		ServiceTests.user("realmunverified", false, false);
		assertNull(realm.authenticate("realmdeleted", "secret1"));
		assertNull(realm.authenticate("realmunverified", "secret1"));
		ServiceTests.user("realmverified");
		assertNotNull(realm.authenticate("realmverified", "secret1"));

		List<String> roles = Arrays.asList(realm.getRoles());
		assertTrue(roles.toString(), roles.containsAll(Arrays.asList("admin", "citizen", "administrator", "designer", "editor")));
	}

	@Test
	public void registrationStopsAtTheLicence() throws Exception {
		User user = new User();
		user.setUsername("licencenewcomer");
		user.setEmail("licencenewcomer@example.com");
		user.setFullname("New Comer");
		user.setPassword("secret1");
		user.getUserRoles().add(UserService.getUserRole(ServiceTests.CITIZEN_ROLE));
		try {
			UserService.createUser(user);
			fail("registered without a licence");
		} catch (SelfServiceException ex) {
			assertEquals("The registered user count has exceeded the current licence.", ex.getMessage());
		}
		assertNull(UserService.getUserByUsername("licencenewcomer"));
	}

	@Test
	public void usersAreReadFilteredUpdatedAndSoftDeleted() throws Exception {
		String id = ServiceTests.user("janedoe");
		User jane = UserService.getUser(id);
		assertEquals("janedoe", jane.getUsername());
		assertTrue(jane.isInRole(ServiceTests.CITIZEN_ROLE));
		assertEquals(id, UserService.getUserByEmail("janedoe@example.com").getId());
		assertEquals(id, UserService.getUserByUsername("janedoe").getId());
		assertEquals(1, UserService.getUsers(Arrays.asList(id)).size());

		UserFilter filter = new UserFilter();
		filter.setSearchString("Full janedoe");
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
		assertNull(new SelfServiceRealm().authenticate("janedoe", "secret1"));
	}

	@Test
	public void companiesAndContacts() throws Exception {
		Company company = new Company();
		company.setName("Acme " + System.nanoTime());
		Address address = new Address();
		address.setCity("Harbour");
		company.setAddress(address);
		UserService.createCompany(company);
		String userId = ServiceTests.user("acmeclerk");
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
	public void recoveryTicketsAreStoredAndUsed() throws Exception {
		String userId = ServiceTests.user("forgetful");
		RecoveryTicket ticket = new RecoveryTicket(userId, "127.0.0.1", 60);
		SecurityService.createRecoveryTicket(ticket);
		RecoveryTicket read = SecurityService.getRecoveryTicket(ticket.getId());
		assertEquals(userId, read.getUserId());
		assertFalse(read.isExpired());
		assertFalse(read.isUsed());
		read.setUsed(true);
		SecurityService.updateRecoveryTicket(read);
		assertTrue(SecurityService.getRecoveryTicket(ticket.getId()).isUsed());
	}

	@Test
	public void rolesAreListed() throws Exception {
		List<String> roles = new ArrayList<String>();
		for (UserRole role : UserService.getUserRoles()) {
			roles.add(role.getSubject());
		}
		assertTrue(roles.toString(), roles.containsAll(Arrays.asList("citizen", "administrator", "designer", "editor", "cloudmanager")));
		assertEquals("administrator", UserService.getUserRole("A2AAC04696D89CBC6C56EF934F892410").getSubject());
	}
}
