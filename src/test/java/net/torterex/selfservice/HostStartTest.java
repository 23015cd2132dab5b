/*
 * Runs against the one server that PortalServer starts per test run, so every test shares its
 * database and its installed administrator. Creating a Browser starts that server if it is not
 * running yet.
 */
package net.torterex.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;

import org.junit.Test;

/** Install and start from the program's start, login and roles. */
public class HostStartTest {

	@Test
	public void startInstallsAndTheAdministratorSignsIn() throws Exception {
		Browser admin = new Browser();
		assertTrue(SelfServiceEngine.isInitialized());
		admin.login("admin", "Admin123!");
		// Redirects are not followed, so a successful login shows as 302.
		assertEquals(302, admin.status);
		admin.get("/web/admin/bird_index.html");
		assertEquals(200, admin.status);
		assertTrue(admin.body, admin.body.contains("ss:userlist"));
	}

	@Test
	public void aSecondInstallAfterAnUninstallKeepsTheData() throws Exception {
		PortalServer.start();
		Install component = new Install();
		component.uninstall(SelfServiceEngine.getBirdSession());
		component.install(SelfServiceEngine.getBirdSession());
		// After the reinstall the administrator still has exactly one role mapping, so install
		// does not add a second one.
		assertEquals("1", TestData.queryValue("SELECT COUNT(*) FROM ss_userrolemap WHERE user_id = ?", PortalServer.ADMIN_ID));
		assertEquals(302, new Browser().login("admin", "Admin123!").status);
	}

	@Test
	public void wrongPasswordAndMissingRoleAreRefused() throws Exception {
		Browser visitor = new Browser();
		visitor.login("admin", "wrong");
		assertEquals(401, visitor.status);
		visitor.get("/web/ss:userlist");
		// Without a session, the user list is not shown and the request is redirected to the index
		// page.
		assertEquals(302, visitor.status);
		assertTrue(visitor.location.endsWith("/web/index.html"));
	}
}
