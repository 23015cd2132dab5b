package net.torterex.selfservice.pages;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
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
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.dalc.UserDalc;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;
import net.torterex.selfservice.util.ThreadContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Data the pages show, made through the service facades in the test's JVM. Users are written by
 * UserDalc.createUser, since UserService.createUser stops at the licence check.
 */
final class PageData {

	static final String CITIZEN_ROLE = "D82C9C303767DFE8AA6BF50DCF119748";
	static final String PASSWORD = "secret1";

	private static Organization organization;

	private PageData() {
	}

	/** A citizen with the password {@link #PASSWORD} and the e-mail username@example.com. */
	static User citizen(String username, boolean verified) throws Exception {
		PortalServer.start();
		User user = new User();
		user.setId(UID.getUID());
		user.setUsername(username);
		user.setFullname("Full " + username);
		user.setEmail(username + "@example.com");
		user.setPassword(PBKDF2PasswordUtil.hashPassword(PASSWORD));
		user.setCommunication(User.Communications.EMAIL);
		user.setLocale("en_GB");
		user.setVerified(verified);
		Address address = new Address();
		address.setStreetName("Main Street 1");
		address.setCity("Town");
		address.setPostcode("101");
		address.setCountry("Iceland");
		user.setAddress(address);
		user.getUserRoles().add(UserService.getUserRole(CITIZEN_ROLE));
		new UserDalc().createUser(user);
		return UserService.getUser(user.getId());
	}

	/** The current user of the test thread, as TrackFilter sets it for a request. */
	static void as(User user) {
		BirdUserPrincipal principal = new BirdUserPrincipal();
		principal.setUserId(user.getId());
		principal.setName(user.getUsername());
		ThreadContext.setCurrentUser(principal);
	}

	/** Starts the program and acts as the seeded administrator. */
	static void asAdmin() throws Exception {
		PortalServer.start();
		as(UserService.getUser(PortalServer.ADMIN_ID));
	}

	/** One enabled organisation whose documents are picked up by hand (no routing). */
	static synchronized Organization organization() throws Exception {
		if (organization == null) {
			asAdmin();
			Organization org = new Organization();
			org.setSubject("Page Town");
			org.setAlias("pagetown");
			org.setEnabled(true);
			Endpoint endpoint = new Endpoint();
			endpoint.setGoproType(RemoteGoPro.GoPro.BROKER_PICKUP);
			org.setEndpoint(endpoint);
			ConfigService.createOrganization(org);
			organization = ConfigService.getOrganization(org.getId());
		}
		return organization;
	}

	/** An unsaved GoPro V1 form template of the organisation, with the sample form files. */
	static GoProFormTemplate build(String subject, String category) throws Exception {
		GoProFormTemplate ft = new GoProFormTemplate();
		ft.setSubject(subject);
		ft.setDescription("About " + subject);
		ft.setCategory(category);
		ft.setSchemaVersion(1.2);
		ft.getTemplateFiles().add(new FormTemplateFile(null, "form.xml", FormTemplateFile.Type.XML, FormTemplateFile.Tag.DATA, file("form.xml")));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "read.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.READ, file("read.xsl")));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "edit.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.EDIT, file("edit.xsl")));
		ft.getOrganizations().add(organization());
		return ft;
	}

	/** Saves the template and reads it back with its link tokens. */
	static FormTemplate create(FormTemplate ft) throws Exception {
		asAdmin();
		FormService.createFormTemplate(ft);
		return FormService.getFormTemplate(ft.getId(), false);
	}

	static FormTemplate template(String subject, String category, long validFrom, long validTo) throws Exception {
		GoProFormTemplate ft = build(subject, category);
		ft.setDateValidFrom(validFrom);
		ft.setDateValidTo(validTo);
		return create(ft);
	}

	static FormTemplate template(String subject, String category) throws Exception {
		return template(subject, category, 0, 0);
	}

	/** An application of the owner as the form renderer saves it: the owner has WRITE. */
	static FormCase application(User owner, FormTemplate ft, boolean sent) throws Exception {
		as(owner);
		FormCase fc = new FormCase(ft);
		fc.setOrganizationId(organization().getId());
		fc.setCreatedById(owner.getId());
		fc.setSent(sent);
		if (sent) {
			fc.setDateCompleted(System.currentTimeMillis());
			fc.setCompletedById(owner.getId());
		}
		ApplicationForm form = new ApplicationForm();
		form.setFormtemplateId(ft.getId());
		form.setSubject(ft.getSubject());
		form.setStream(file("form.xml"));
		form.setFileName(ft.getSubject(), "xml");
		form.setMimetype("text/xml");
		form.setSent(sent);
		fc.addSubDocument(form);
		fc.getAccessControlList().add(write(owner));
		form.getAccessControlList().add(write(owner));
		CaseService.createCase(fc);
		return (FormCase) CaseService.getCase(fc.getId());
	}

	/** A sub-document of the case, created by the owner with the case's access list. */
	static <T extends SubDocument> T subDocument(User owner, String caseId, T doc, String subject) throws Exception {
		as(owner);
		doc.setCaseId(caseId);
		doc.setParentId(caseId);
		doc.setSubject(subject);
		doc.setBody("Body of " + subject);
		doc.setCreatedById(owner.getId());
		doc.getAccessControlList().addAll(CaseService.getCase(caseId).getAccessControlList());
		CaseService.createSubDocument(doc);
		return doc;
	}

	/** An inbox message to the user (also mailed, as the user communicates by e-mail). */
	static void message(User user, String subject) throws Exception {
		Messenger.sendMessage(user, subject, "Text of " + subject, true);
	}

	/** A task of the responsible user on a case or document. */
	static Task task(User responsible, String parentId, String subject) throws Exception {
		as(responsible);
		Task task = new Task();
		task.setSubject(subject);
		task.setDescription("Do " + subject);
		task.setCreatedById(PortalServer.ADMIN_ID);
		task.setResponsibleId(responsible.getId());
		task.setParentId(parentId);
		task.setStatus(Task.TaskStatus.NotStarted);
		TaskService.createTask(task);
		return TaskService.getTask(task.getId());
	}

	/** Entries the audit log holds for a document and action. */
	static int audits(String documentId, String action) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) FROM ss_history WHERE document_id = ? AND action = ?");
			stmt.setString(1, documentId);
			stmt.setString(2, action);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			con.close();
		}
	}

	static AccessControl write(User user) {
		AccessControl acl = new AccessControl();
		acl.setBitmask(AccessControl.Permission.WRITE.getValue());
		acl.setEntityType(AccessControl.AccessControlType.USER);
		acl.setEntityId(user.getId());
		return acl;
	}

	/** The page XML data document of the last answer. */
	static Document xml(Browser browser) throws Exception {
		return DocumentHelper.parseText(browser.body);
	}

	/** Subject and text of the latest mail to the address whose subject contains the given text, or null. */
	static String mail(String address, String subject) throws Exception {
		MimeMessage[] messages = PortalServer.mail.getReceivedMessages();
		for (int i = messages.length - 1; i >= 0; i--) {
			MimeMessage message = messages[i];
			if (Arrays.asList(message.getAllRecipients()).toString().contains(address) && message.getSubject().contains(subject)) {
				return message.getSubject() + "\n" + text(message);
			}
		}
		return null;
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
