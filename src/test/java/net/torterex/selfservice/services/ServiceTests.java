package net.torterex.selfservice.services;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.util.UID;

import java.sql.Connection;
import java.sql.PreparedStatement;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;
import net.torterex.selfservice.util.ThreadContext;

/**
 * Shared set-up of the service tests: the started program, the current user on the thread as the
 * agents and TrackFilter set it, users written as rows (registration stops at the licence check)
 * and one organisation per run.
 */
final class ServiceTests {

	static final String CITIZEN_ROLE = "D82C9C303767DFE8AA6BF50DCF119748";

	private static Organization organization;

	private ServiceTests() {
	}

	/** Starts the program and acts as the agent manager (the seeded administrator). */
	static void asAdmin() throws Exception {
		PortalServer.start();
		ImpersonationUtil.impersonate();
	}

	static void as(String userId) {
		BirdUserPrincipal principal = new BirdUserPrincipal();
		principal.setUserId(userId);
		principal.setName(userId);
		ThreadContext.setCurrentUser(principal);
	}

	/** A verified citizen with an address and the password "secret1", as registration writes it; returns its id. */
	static String user(String username) throws Exception {
		return user(username, true, false);
	}

	static String user(String username, boolean verified, boolean deleted) throws Exception {
		String id = UID.getUID();
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("INSERT INTO ss_users (user_id, username, fullname, password, email, "
					+ "communication, is_verified, is_deleted, created, modified) VALUES (?,?,?,?,?,'EMAIL',?,?,NOW(),NOW())");
			stmt.setString(1, id);
			stmt.setString(2, username);
			stmt.setString(3, "Full " + username);
			stmt.setString(4, PBKDF2PasswordUtil.hashPassword("secret1"));
			stmt.setString(5, username + "@example.com");
			stmt.setInt(6, verified ? 1 : 0);
			stmt.setInt(7, deleted ? 1 : 0);
			stmt.executeUpdate();
			stmt = con.prepareStatement("INSERT INTO ss_addresses (reference_id, streetname, city) VALUES (?, 'Street 1', 'City')");
			stmt.setString(1, id);
			stmt.executeUpdate();
			stmt = con.prepareStatement("INSERT INTO ss_userrolemap (user_id, role_id) VALUES (?,?)");
			stmt.setString(1, id);
			stmt.setString(2, CITIZEN_ROLE);
			stmt.executeUpdate();
		} finally {
			con.close();
		}
		return id;
	}

	/** An organisation whose cases are routed to a back office (GoPro NET endpoint). */
	static synchronized Organization organization() throws Exception {
		if (organization == null) {
			Organization org = new Organization();
			org.setSubject("Test Municipality");
			org.setAlias("testorg" + UID.getUID().substring(0, 6));
			org.setEnabled(true);
			Endpoint endpoint = new Endpoint();
			endpoint.setGoproType(RemoteGoPro.GoPro.GOPRO_NET);
			endpoint.setHostname("http://localhost/gopro/");
			endpoint.setUsername("gopro");
			endpoint.setPassword("gopro");
			org.setEndpoint(endpoint);
			ConfigService.createOrganization(org);
			organization = org;
		}
		return organization;
	}
}
