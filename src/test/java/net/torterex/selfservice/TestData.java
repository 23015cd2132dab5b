package net.torterex.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.util.UID;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.dalc.UserDalc;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusListItem;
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
import net.torterex.selfservice.util.ThreadContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * The data every test area makes in the started program, and the reading of its answers. Users are
 * written by UserDalc.createUser, since UserService.createUser stops at the licence check. The
 * methods that write data leave the seeded administrator acting on the test's thread.
 */
public final class TestData {

	public static final String ADMIN_USERNAME = "admin";
	public static final String ADMIN_PASSWORD = "Admin123!";
	/** The password of every user the tests make. */
	public static final String PASSWORD = "secret1";
	public static final String CITIZEN_ROLE = "D82C9C303767DFE8AA6BF50DCF119748";
	public static final String ADMINISTRATOR_ROLE = "A2AAC04696D89CBC6C56EF934F892410";
	public static final String CASE_STATUSES = "00ED1DFEB2098F050000012274E564AF";
	public static final String CASE_NEW = "B391248E81DC219A46CB0B8BE167C5E3";
	public static final String CASE_IN_PROGRESS = "790609E67984416163E4AA3A2AD108A9";
	/** The user of the back offices seeded from scripts/backoffice-seed.json; every test endpoint signs in with it. */
	public static final String BACK_OFFICE_USERNAME = "selfservice";
	public static final String BACK_OFFICE_PASSWORD = "selfservice";

	private TestData() {
	}

	/** Starts the program and has the agent manager (the seeded administrator) act on this thread. */
	public static void actAsAdministrator() throws Exception {
		PortalServer.start();
		ImpersonationUtil.impersonate();
	}

	/** Has the user act on this thread, as TrackFilter sets it for a request. */
	public static void actAs(String userId) throws Exception {
		BirdUserPrincipal principal = new BirdUserPrincipal();
		principal.setUserId(userId);
		principal.setName(UserService.getUser(userId).getUsername());
		ThreadContext.setCurrentUser(principal);
	}

	/** The administrator acts on the test's thread during each test; the thread's user is cleared after it. */
	public static TestRule administratorActingInEachTest() {
		return new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				actAsAdministrator();
			}

			@Override
			protected void after() {
				ThreadContext.remove();
			}
		};
	}

	/**
	 * An unsaved verified citizen: full name "Full username", e-mail username@example.com, the
	 * password {@link #PASSWORD}, reached by e-mail, with an address in Town.
	 */
	public static User newCitizen(String username) throws Exception {
		PortalServer.start();
		User user = new User();
		user.setId(UID.getUID());
		user.setUsername(username);
		user.setFullname("Full " + username);
		user.setEmail(username + "@example.com");
		user.setPassword(PBKDF2PasswordUtil.hashPassword(PASSWORD));
		user.setCommunication(User.Communications.EMAIL);
		user.setLocale("en_GB");
		user.setVerified(true);
		Address address = new Address();
		address.setStreetName("Main Street 1");
		address.setCity("Town");
		address.setPostcode("101");
		address.setCountry("Iceland");
		user.setAddress(address);
		user.getUserRoles().add(UserService.getUserRole(CITIZEN_ROLE));
		return user;
	}

	/** Writes the user with its address and roles, as registration would, and reads it back. */
	public static User createUser(User user) throws Exception {
		new UserDalc().createUser(user);
		actAsAdministrator();
		return UserService.getUser(user.getId());
	}

	public static User createCitizen(String username) throws Exception {
		return createUser(newCitizen(username));
	}

	/** A citizen who is verified or still awaits the activation. */
	public static User createCitizen(String username, boolean verified) throws Exception {
		User user = newCitizen(username);
		user.setVerified(verified);
		return createUser(user);
	}

	/** A browser signed in with the user's name and password. */
	public static Browser signIn(String username, String password) throws Exception {
		Browser browser = new Browser().login(username, password);
		assertEquals(browser.body, 302, browser.status);
		return browser;
	}

	public static Browser signIn(User user) throws Exception {
		return signIn(user.getUsername(), PASSWORD);
	}

	public static Browser signInAsAdministrator() throws Exception {
		return signIn(ADMIN_USERNAME, ADMIN_PASSWORD);
	}

	/**
	 * An unsaved enabled organisation with a unique alias whose endpoint is of the type at the
	 * hostname, signed in with the back office user.
	 */
	public static Organization newOrganization(String subject, RemoteGoPro.GoPro type, String hostname) {
		Organization org = new Organization();
		org.setSubject(subject);
		org.setAlias("org" + UID.getUID().substring(0, 8).toLowerCase());
		Endpoint endpoint = new Endpoint();
		endpoint.setGoproType(type);
		endpoint.setHostname(hostname);
		endpoint.setUsername(BACK_OFFICE_USERNAME);
		endpoint.setPassword(BACK_OFFICE_PASSWORD);
		org.setEndpoint(endpoint);
		return org;
	}

	/** Saves the organisation as the administrator and reads it back. */
	public static Organization createOrganization(Organization org) throws Exception {
		actAsAdministrator();
		ConfigService.createOrganization(org);
		return ConfigService.getOrganization(org.getId());
	}

	/** A file of the samples in src/test/resources/forms, e.g. "v1/form.xml". */
	public static byte[] sample(String path) throws Exception {
		return Files.readAllBytes(Paths.get("src/test/resources/forms", path));
	}

	/**
	 * An unsaved GoPro form template with the data, read and edit files of the sample version
	 * ("v1" or "v2"), linked to the organisations.
	 */
	public static GoProFormTemplate newFormTemplate(String subject, String category, String version, Organization... organizations)
			throws Exception {
		GoProFormTemplate ft = new GoProFormTemplate();
		ft.setSubject(subject);
		ft.setDescription("About " + subject);
		ft.setCategory(category);
		ft.setSchemaVersion("v2".equals(version) ? 2.0 : 1.2);
		ft.getTemplateFiles().add(new FormTemplateFile(null, "form.xml", FormTemplateFile.Type.XML, FormTemplateFile.Tag.DATA, sample(version + "/form.xml")));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "read.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.READ, sample(version + "/read.xsl")));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "edit.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.EDIT, sample(version + "/edit.xsl")));
		for (Organization org : organizations) {
			ft.getOrganizations().add(org);
		}
		return ft;
	}

	/** The case flow of the template: the given statuses of the case status list, or every one of them. */
	public static void setCaseFlow(FormTemplate ft, String... statusIds) throws Exception {
		if (ft.getExtendedData() == null) {
			ft.setExtendedData(new FormTemplateExtras());
		}
		if (statusIds.length == 0) {
			for (ListItem item : ConfigService.getList(CASE_STATUSES).getListItems()) {
				ft.getExtendedData().getCaseStatusList().add((StatusListItem) item);
			}
		}
		for (String id : statusIds) {
			StatusListItem status = new StatusListItem();
			status.setId(id);
			ft.getExtendedData().getCaseStatusList().add(status);
		}
	}

	/** Saves the template as the administrator and reads it back with its files and link tokens. */
	public static FormTemplate createFormTemplate(FormTemplate ft) throws Exception {
		actAsAdministrator();
		FormService.createFormTemplate(ft);
		return FormService.getFormTemplate(ft.getId(), true);
	}

	/**
	 * An unsaved application of the owner as the form renderer makes it: the case with its
	 * application form (the version 1 sample data) and any further sub-documents, sent or a draft,
	 * each with WRITE for the owner.
	 */
	public static FormCase newApplication(User owner, FormTemplate ft, String organizationId, boolean sent, SubDocument... more)
			throws Exception {
		FormCase fc = new FormCase(ft);
		fc.setOrganizationId(organizationId);
		fc.setCreatedById(owner.getId());
		fc.setModifiedById(owner.getId());
		fc.setSent(sent);
		if (sent) {
			fc.setDateCompleted(System.currentTimeMillis());
			fc.setCompletedById(owner.getId());
		}
		fc.getAccessControlList().add(writeAccess(AccessControl.AccessControlType.USER, owner.getId()));
		ApplicationForm form = new ApplicationForm();
		form.setFormtemplateId(ft.getId());
		form.setSubject(ft.getSubject());
		form.setStream(sample("v1/form.xml"));
		form.setFileName(ft.getSubject(), "xml");
		form.setMimetype("text/xml");
		fc.addSubDocument(form);
		for (SubDocument doc : more) {
			fc.addSubDocument(doc);
		}
		for (SubDocument doc : fc.getSubDocuments()) {
			doc.setCreatedById(owner.getId());
			doc.setSent(sent);
			if (sent) {
				doc.setCompletedById(owner.getId());
			}
			doc.getAccessControlList().add(writeAccess(AccessControl.AccessControlType.USER, owner.getId()));
		}
		return fc;
	}

	/** Saves the application as its owner and reads it back. */
	public static FormCase createApplication(FormCase fc) throws Exception {
		actAs(fc.getCreatedById());
		CaseService.createCase(fc);
		actAsAdministrator();
		return (FormCase) CaseService.getCase(fc.getId());
	}

	public static FormCase createApplication(User owner, FormTemplate ft, String organizationId, boolean sent, SubDocument... more)
			throws Exception {
		return createApplication(newApplication(owner, ft, organizationId, sent, more));
	}

	/** Adds the sub-document to the case as the case's owner does, with the case's access list. */
	public static <T extends SubDocument> T addSubDocument(BaseCase bc, T doc, String subject) throws Exception {
		actAs(bc.getCreatedById());
		doc.setCaseId(bc.getId());
		doc.setParentId(bc.getId());
		doc.setSubject(subject);
		if (doc.getBody() == null) {
			doc.setBody("Body of " + subject);
		}
		doc.setCreatedById(bc.getCreatedById());
		doc.getAccessControlList().addAll(CaseService.getCase(bc.getId()).getAccessControlList());
		CaseService.createSubDocument(doc);
		actAsAdministrator();
		return doc;
	}

	/** An unsaved text attachment of the file name, which is also its subject. */
	public static Attachment textAttachment(String filename, String text) throws Exception {
		Attachment att = new Attachment();
		att.setSubject(filename);
		att.setFilename(filename);
		att.setMimetype("text/plain");
		att.setStream(text.getBytes("UTF-8"));
		att.setFilesize(att.getStream().length);
		return att;
	}

	public static AccessControl writeAccess(AccessControl.AccessControlType type, String entityId) {
		AccessControl acl = new AccessControl();
		acl.setBitmask(AccessControl.Permission.WRITE.getValue());
		acl.setEntityType(type);
		acl.setEntityId(entityId);
		return acl;
	}

	/** The first column of the first row of a parameterised query, or null. */
	public static String queryValue(String sql, Object... parameters) throws Exception {
		Connection con = PortalServer.connect();
		try {
			ResultSet rs = statement(con, sql, parameters).executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	/** Runs a parameterised INSERT, UPDATE or DELETE (e.g. a date the program sets itself, moved into the past); returns the row count. */
	public static int executeUpdate(String sql, Object... parameters) throws Exception {
		Connection con = PortalServer.connect();
		try {
			return statement(con, sql, parameters).executeUpdate();
		} finally {
			con.close();
		}
	}

	private static PreparedStatement statement(Connection con, String sql, Object... parameters) throws Exception {
		PreparedStatement stmt = con.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			stmt.setObject(i + 1, parameters[i]);
		}
		return stmt;
	}

	/** The page's XML data document of the last answer, which must be 200. */
	public static Document xml(Browser browser) throws Exception {
		assertEquals(browser.body, 200, browser.status);
		return DocumentHelper.parseText(browser.body);
	}

	/** The data object of an XML action's JSON answer, which must be 200 (empty when the action answered no object). */
	public static JSONObject json(Browser browser) throws Exception {
		assertEquals(browser.body, 200, browser.status);
		Object data = new JSONObject(browser.body).get("data");
		return data instanceof JSONObject ? (JSONObject) data : new JSONObject();
	}

	/** Subject and text of the latest mail to the address whose subject starts with the given text, or null. */
	public static String mail(String address, String subjectStart) throws Exception {
		MimeMessage[] messages = PortalServer.mail.getReceivedMessages();
		for (int i = messages.length - 1; i >= 0; i--) {
			if (isMailTo(messages[i], address, subjectStart)) {
				return messages[i].getSubject() + "\n" + text(messages[i]);
			}
		}
		return null;
	}

	/** How many mails went to the address with a subject starting with the given text. */
	public static int mailCount(String address, String subjectStart) throws Exception {
		int count = 0;
		for (MimeMessage message : PortalServer.mail.getReceivedMessages()) {
			if (isMailTo(message, address, subjectStart)) {
				count++;
			}
		}
		return count;
	}

	/** Waits for the mail (sent by a thread of the program) and returns it as {@link #mail(String, String)} does. */
	public static String awaitMail(final String address, final String subjectStart) throws Exception {
		await("mail \"" + subjectStart + "\" to " + address, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return mail(address, subjectStart) != null;
			}
		});
		return mail(address, subjectStart);
	}

	private static boolean isMailTo(MimeMessage message, String address, String subjectStart) throws Exception {
		if (message.getSubject() == null || !message.getSubject().startsWith(subjectStart)) {
			return false;
		}
		for (javax.mail.Address recipient : message.getAllRecipients()) {
			if (address.equalsIgnoreCase(((InternetAddress) recipient).getAddress())) {
				return true;
			}
		}
		return false;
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

	/** Polls the condition (the program's threads run every 2 seconds in tests) for up to 60 seconds. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(250);
		}
		fail("Timed out waiting for: " + what);
	}

	/** A black PNG image of the size. */
	public static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
