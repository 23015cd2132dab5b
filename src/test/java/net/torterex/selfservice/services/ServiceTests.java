package net.torterex.selfservice.services;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.util.UID;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusListItem;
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
	static final String CASE_NEW = "B391248E81DC219A46CB0B8BE167C5E3";
	static final String CASE_IN_PROGRESS = "790609E67984416163E4AA3A2AD108A9";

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

	/**
	 * An organisation whose sent cases are queued for a back office (GoPro NET endpoint). It is not
	 * enabled, so the routing thread leaves its queue entries to the tests.
	 */
	static synchronized Organization organization() throws Exception {
		if (organization == null) {
			Organization org = new Organization();
			org.setSubject("Test Municipality");
			org.setAlias("testorg" + UID.getUID().substring(0, 6));
			org.setEnabled(false);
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

	/**
	 * An unsaved version 1 form template with its data, read and edit files (src/test/resources/forms/v1),
	 * linked to the organisation, with the case flow New, In progress.
	 */
	static GoProFormTemplate formTemplate(String subject) throws Exception {
		GoProFormTemplate ft = new GoProFormTemplate();
		ft.setSubject(subject);
		ft.setCategory("Permits");
		ft.setVisible(true);
		ft.setSchemaVersion(1.2);
		ft.getTemplateFiles().add(file("form.xml", FormTemplateFile.Type.XML, FormTemplateFile.Tag.DATA));
		ft.getTemplateFiles().add(file("read.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.READ));
		ft.getTemplateFiles().add(file("edit.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.EDIT));
		ft.getOrganizations().add(organization());
		FormTemplateExtras extras = new FormTemplateExtras();
		StatusListItem created = new StatusListItem();
		created.setId(CASE_NEW);
		StatusListItem inProgress = new StatusListItem();
		inProgress.setId(CASE_IN_PROGRESS);
		extras.getCaseStatusList().add(created);
		extras.getCaseStatusList().add(inProgress);
		ft.setExtendedData(extras);
		return ft;
	}

	private static FormTemplateFile file(String name, FormTemplateFile.Type type, FormTemplateFile.Tag tag) throws Exception {
		return new FormTemplateFile(null, name, type, tag, Files.readAllBytes(Paths.get("src/test/resources/forms/v1", name)));
	}
}
