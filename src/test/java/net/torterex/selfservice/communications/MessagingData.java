package net.torterex.selfservice.communications;

import is.hugvit.util.UID;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.dalc.UserDalc;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;

/**
 * Data of the messaging and agent tests, made through the service facades as the agent manager.
 * Users are written by UserDalc.createUser, since UserService.createUser stops at the licence check.
 */
public final class MessagingData {

	public static final String CITIZEN_ROLE = "D82C9C303767DFE8AA6BF50DCF119748";
	public static final String PASSWORD = "secret1";

	private static Organization organization;

	private MessagingData() {
	}

	/** Starts the program and acts as the agent manager (the seeded administrator). */
	public static void asAdmin() throws Exception {
		PortalServer.start();
		ImpersonationUtil.impersonate();
	}

	/** A verified citizen reached by the given channel, with the e-mail username@example.com. */
	public static User citizen(String username, User.Communications channel, String mobile) throws Exception {
		asAdmin();
		User user = new User();
		user.setId(UID.getUID());
		user.setUsername(username);
		user.setFullname("Full " + username);
		user.setEmail(username + "@example.com");
		user.setMobilephoneNumber(mobile);
		user.setPassword(PBKDF2PasswordUtil.hashPassword(PASSWORD));
		user.setCommunication(channel);
		user.setLocale("en_GB");
		user.setVerified(true);
		Address address = new Address();
		address.setStreetName("Quay 3");
		address.setCity("Harbourtown");
		user.setAddress(address);
		user.getUserRoles().add(UserService.getUserRole(CITIZEN_ROLE));
		new UserDalc().createUser(user);
		return UserService.getUser(user.getId());
	}

	/** One organisation whose documents are picked up by hand (no routing queue). */
	public static synchronized Organization organization() throws Exception {
		if (organization == null) {
			asAdmin();
			Organization org = new Organization();
			org.setSubject("Messaging Town");
			org.setAlias("msgtown" + UID.getUID().substring(0, 6));
			Endpoint endpoint = new Endpoint();
			endpoint.setGoproType(RemoteGoPro.GoPro.BROKER_PICKUP);
			org.setEndpoint(endpoint);
			ConfigService.createOrganization(org);
			organization = ConfigService.getOrganization(org.getId());
		}
		return organization;
	}

	/** A new organisation routed to a back office (GoPro NET); the routing thread leaves it alone while it is disabled. */
	public static Organization routedOrganization(String subject, boolean enabled) throws Exception {
		asAdmin();
		Organization org = new Organization();
		org.setSubject(subject);
		org.setAlias("routed" + UID.getUID().substring(0, 6));
		org.setEnabled(enabled);
		Endpoint endpoint = new Endpoint();
		endpoint.setGoproType(RemoteGoPro.GoPro.GOPRO_NET);
		endpoint.setHostname("http://localhost/gopro/");
		endpoint.setUsername("gopro");
		endpoint.setPassword("gopro");
		org.setEndpoint(endpoint);
		ConfigService.createOrganization(org);
		return ConfigService.getOrganization(org.getId());
	}

	/** An unsaved version 1 form template of the organisation with the sample form files. */
	public static GoProFormTemplate template(String subject) throws Exception {
		GoProFormTemplate ft = new GoProFormTemplate();
		ft.setSubject(subject);
		ft.setCategory("Permits");
		ft.setSchemaVersion(1.2);
		ft.getTemplateFiles().add(new FormTemplateFile(null, "form.xml", FormTemplateFile.Type.XML, FormTemplateFile.Tag.DATA, file("form.xml")));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "read.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.READ, file("read.xsl")));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "edit.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.EDIT, file("edit.xsl")));
		ft.getOrganizations().add(organization());
		return ft;
	}

	public static FormTemplate create(FormTemplate ft) throws Exception {
		asAdmin();
		FormService.createFormTemplate(ft);
		return FormService.getFormTemplate(ft.getId(), false);
	}

	/** An application of the owner (with WRITE), sent or a draft, with any further sub-documents. */
	public static FormCase application(User owner, FormTemplate ft, Organization org, boolean sent, SubDocument... more) throws Exception {
		asAdmin();
		FormCase fc = new FormCase(ft);
		fc.setOrganizationId(org.getId());
		fc.setCreatedById(owner.getId());
		fc.setSent(sent);
		ApplicationForm form = new ApplicationForm();
		form.setFormtemplateId(ft.getId());
		form.setSubject(ft.getSubject());
		form.setStream(file("form.xml"));
		form.setFileName(ft.getSubject(), "xml");
		form.setMimetype("text/xml");
		form.setSent(sent);
		fc.addSubDocument(form);
		for (SubDocument doc : more) {
			doc.setCreatedById(owner.getId());
			doc.setSent(sent);
			fc.addSubDocument(doc);
		}
		fc.getAccessControlList().add(write(owner));
		CaseService.createCase(fc);
		return (FormCase) CaseService.getCase(fc.getId());
	}

	public static AccessControl write(User user) {
		AccessControl acl = new AccessControl();
		acl.setBitmask(AccessControl.Permission.WRITE.getValue());
		acl.setEntityType(AccessControl.AccessControlType.USER);
		acl.setEntityId(user.getId());
		return acl;
	}

	/** Runs an UPDATE with the given parameters (dates the program sets itself, moved into the past). */
	public static int sql(String sql, Object... params) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		} finally {
			con.close();
		}
	}

	/** The first column of the first row of a query, or null. */
	public static String value(String sql, Object... params) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	/** Subject and text of the latest mail to the address whose subject contains the text, or null. */
	public static String mail(String address, String subject) throws Exception {
		MimeMessage[] messages = PortalServer.mail.getReceivedMessages();
		for (int i = messages.length - 1; i >= 0; i--) {
			MimeMessage message = messages[i];
			if (Arrays.asList(message.getAllRecipients()).toString().contains(address) && message.getSubject().contains(subject)) {
				return message.getSubject() + "\n" + text(message);
			}
		}
		return null;
	}

	/** How many mails went to the address with the text in their subject. */
	public static int mails(String address, String subject) throws Exception {
		int count = 0;
		for (MimeMessage message : PortalServer.mail.getReceivedMessages()) {
			if (Arrays.asList(message.getAllRecipients()).toString().contains(address) && message.getSubject().contains(subject)) {
				count++;
			}
		}
		return count;
	}

	private static String text(Part part) throws Exception {
		Object content = part.getContent();
		if (content instanceof Multipart) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < ((Multipart) content).getCount(); i++) {
				text.append(text(((Multipart) content).getBodyPart(i)));
			}
			return text.toString();
		}
		return String.valueOf(content);
	}

	static byte[] file(String name) throws Exception {
		return Files.readAllBytes(Paths.get("src/test/resources/forms/v1", name));
	}
}
