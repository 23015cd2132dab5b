package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;

import is.hugvit.util.UID;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Data the form tests work on: a citizen written as a row (registration stops at the licence
 * check), one organisation (remote form templates on), form templates uploaded through the admin
 * form ss:formtemplate as the seeded administrator.
 */
final class FormsData {

	static final String CITIZEN_ROLE = "D82C9C303767DFE8AA6BF50DCF119748";
	static final String CASE_NEW = "B391248E81DC219A46CB0B8BE167C5E3";
	static final String CASE_IN_PROGRESS = "790609E67984416163E4AA3A2AD108A9";

	private static Organization organization;

	private FormsData() {
	}

	static byte[] sample(String path) throws Exception {
		return Files.readAllBytes(Paths.get("src/test/resources/forms", path));
	}

	static Browser admin() throws Exception {
		Browser admin = new Browser().login("admin", "Admin123!");
		assertEquals(302, admin.status);
		return admin;
	}

	/** A signed-in verified citizen (password "secret1"); the user id is in {@link #userId(String)}. */
	static Browser citizen(String username) throws Exception {
		PortalServer.start();
		Connection con = PortalServer.connect();
		try {
			String id = UID.getUID();
			PreparedStatement stmt = con.prepareStatement("INSERT INTO ss_users (user_id, username, fullname, password, email, "
					+ "communication, is_verified, is_deleted, created, modified) VALUES (?,?,?,?,?,'EMAIL',1,0,NOW(),NOW())");
			stmt.setString(1, id);
			stmt.setString(2, username);
			stmt.setString(3, "Full " + username);
			stmt.setString(4, PBKDF2PasswordUtil.hashPassword("secret1"));
			stmt.setString(5, username + "@example.com");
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
		Browser b = new Browser().login(username, "secret1");
		assertEquals(302, b.status);
		return b;
	}

	static String userId(String username) throws Exception {
		return value("SELECT user_id FROM ss_users WHERE username = ?", username);
	}

	/** The organisation of the form tests, with remote form templates enabled. */
	static synchronized Organization organization() throws Exception {
		if (organization == null) {
			PortalServer.start();
			ImpersonationUtil.impersonate();
			Organization org = new Organization();
			org.setSubject("Forms Municipality");
			org.setAlias("forms" + UID.getUID().substring(0, 6).toLowerCase());
			// Routed to a GoPro NET back office, so sent cases get a queue entry; disabled, so the
			// routing thread leaves the entries waiting instead of calling a back office.
			org.setEnabled(false);
			org.setRemoteTemplatesEnabled(true);
			Endpoint endpoint = new Endpoint();
			endpoint.setGoproType(RemoteGoPro.GoPro.GOPRO_NET);
			endpoint.setHostname("http://localhost/forms-gopro/");
			endpoint.setUsername("gopro");
			endpoint.setPassword("gopro");
			org.setEndpoint(endpoint);
			ConfigService.createOrganization(org);
			ImpersonationUtil.destroy();
			organization = org;
		}
		return organization;
	}

	/** Another organisation (not routed); returns its id. */
	static String otherOrganization(String subject, boolean remote) throws Exception {
		PortalServer.start();
		ImpersonationUtil.impersonate();
		try {
			Organization org = new Organization();
			org.setSubject(subject);
			org.setAlias("other" + UID.getUID().substring(0, 6).toLowerCase());
			org.setEnabled(true);
			org.setRemoteTemplatesEnabled(remote);
			Endpoint endpoint = new Endpoint();
			endpoint.setGoproType(RemoteGoPro.GoPro.BROKER_PICKUP);
			endpoint.setHostname("http://localhost/pickup/");
			org.setEndpoint(endpoint);
			ConfigService.createOrganization(org);
			return org.getId();
		} finally {
			ImpersonationUtil.destroy();
		}
	}

	/**
	 * Uploads a GoPro form template with the internal read and edit XSL through ss:formtemplate and
	 * returns its id; extra is further name/value pairs of the form.
	 */
	static String upload(Browser admin, String name, String formFile, byte[] form, String... extra) throws Exception {
		List<String> pairs = new ArrayList<String>(Arrays.asList("name", name, "category", "Permits", "formtype", "GoProFormTemplate",
				"is-internal-xsl", "on", "is-visible", "on", "organizations", organization().getId(), "statuses", CASE_NEW,
				"statuses", CASE_IN_PROGRESS, "pdf-version", "single", "filetag1", "DATA", "filetype1", "XML", "saveaction", "save"));
		pairs.addAll(Arrays.asList(extra));
		admin.postMultipart("/web/ss:formtemplate", "file1", formFile, form, pairs.toArray(new String[pairs.size()]));
		if (admin.status != 302) {
			return null;
		}
		return admin.location.replaceAll(".*[?&]id=([0-9A-F]{32}).*", "$1");
	}

	/** The link token of a template for the form tests' organisation. */
	static String token(String templateId) throws Exception {
		return value("SELECT link_id FROM ss_formlinks WHERE template_id = ? AND organization_id = ?", templateId,
				organization().getId());
	}

	static FormTemplate template(String templateId) throws Exception {
		ImpersonationUtil.impersonate();
		try {
			return FormService.getFormTemplate(templateId, true);
		} finally {
			ImpersonationUtil.destroy();
		}
	}

	static String value(String sql, String... params) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	static void execute(String sql, String... params) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} finally {
			con.close();
		}
	}

	/** The last mail sent to an address, waiting up to 10 s for it. */
	static MimeMessage mailTo(String address) throws Exception {
		for (int i = 0; i < 100; i++) {
			MimeMessage[] messages = PortalServer.mail.getReceivedMessages();
			for (int m = messages.length - 1; m >= 0; m--) {
				for (Address to : messages[m].getAllRecipients()) {
					if (to.toString().contains(address)) {
						return messages[m];
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No mail to " + address);
	}

	/** The page's XML data document. */
	static Document xml(Browser b) throws Exception {
		assertEquals(b.body, 200, b.status);
		return DocumentHelper.parseText(b.body);
	}
}
