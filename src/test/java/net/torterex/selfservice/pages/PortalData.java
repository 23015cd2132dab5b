package net.torterex.selfservice.pages;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.util.UID;

import java.sql.Connection;
import java.sql.PreparedStatement;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.dalc.UserDalc;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.AccessControl.AccessControlType;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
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
import net.torterex.selfservice.util.ThreadContext;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;

/** Data the portal actions need, made through the services facades in the test JVM. */
final class PortalData {

	static final String FORM = "<FORM><PAGES><PAGE ID=\"p1\"><SECTIONS><SECTION ID=\"s1\"><FIELDS>"
			+ "<FIELD ID=\"f1\" NAME=\"fullname\" TYPE=\"TEXT\"><FIELDLABEL>Name</FIELDLABEL><VALUE>Jon Doe</VALUE></FIELD>"
			+ "</FIELDS></SECTION></SECTIONS></PAGE></PAGES></FORM>";
	private static Organization organization;
	private static FormTemplate template;

	private PortalData() {
	}

	/** Services record the acting user from the thread, as TrackFilter sets it for a request. */
	static void actAs(User user) {
		BirdUserPrincipal principal = new BirdUserPrincipal();
		principal.setUserId(user.getId());
		principal.setName(user.getUsername());
		ThreadContext.setCurrentUser(principal);
	}

	static User admin() throws Exception {
		PortalServer.start();
		return UserService.getUser(PortalServer.ADMIN_ID);
	}

	/**
	 * A verified citizen with the password Citizen123!. UserService.createUser stops at the licence
	 * check (no licence, so no user beyond the seeded one), so the row is written by the user dalc.
	 */
	static User citizen(String username) throws Exception {
		User user = new User();
		user.setId(UID.getUID());
		user.setUsername(username);
		user.setFullname(username + " Citizen");
		user.setEmail(username + "@example.com");
		user.setPassword(PBKDF2PasswordUtil.hashPassword("Citizen123!"));
		user.setVerified(true);
		user.setAddress(new Address());
		user.setCommunication(User.Communications.EMAIL);
		user.getUserRoles().add(UserService.getUserRole("D82C9C303767DFE8AA6BF50DCF119748"));
		new UserDalc().createUser(user);
		return UserService.getUser(user.getId());
	}

	static synchronized Organization organization() throws Exception {
		if (organization == null) {
			actAs(admin());
			Organization org = new Organization();
			org.setSubject("Town office");
			org.setAlias("town");
			Endpoint endpoint = new Endpoint();
			endpoint.setGoproType(RemoteGoPro.GoPro.BROKER_PICKUP);
			org.setEndpoint(endpoint);
			ConfigService.createOrganization(org);
			organization = org;
		}
		return organization;
	}

	/** A GoPro form template linked to the organization (the link token opens a new form). */
	static synchronized FormTemplate template() throws Exception {
		if (template == null) {
			Organization org = organization();
			GoProFormTemplate ft = new GoProFormTemplate();
			ft.setSubject("Building permit");
			ft.setCategory("Housing");
			ft.setSchemaVersion(1.2);
			ft.getTemplateFiles().add(new FormTemplateFile(null, "form.xml", FormTemplateFile.Type.XML, FormTemplateFile.Tag.DATA, FORM.getBytes("UTF-8")));
			ft.getTemplateFiles().add(new FormTemplateFile(null, "read.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.READ, "<x/>".getBytes("UTF-8")));
			ft.getTemplateFiles().add(new FormTemplateFile(null, "edit.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.EDIT, "<x/>".getBytes("UTF-8")));
			ft.getOrganizations().add(org);
			FormService.createFormTemplate(ft);
			template = FormService.getFormTemplate(ft.getId(), false);
		}
		return template;
	}

	/** A form case of the owner holding its application form, both with WRITE for the owner. */
	static FormCase formCase(User owner, boolean sent) throws Exception {
		FormTemplate ft = template();
		actAs(owner);
		FormCase fc = new FormCase(ft);
		fc.setOrganizationId(organization().getId());
		fc.setCreatedById(owner.getId());
		fc.setSent(sent);
		ApplicationForm form = new ApplicationForm();
		form.setFormtemplateId(ft.getId());
		form.setSubject(ft.getSubject());
		form.setStream(FORM.getBytes("UTF-8"));
		form.setFileName(ft.getSubject(), "xml");
		form.setMimetype("text/xml");
		form.setSent(sent);
		fc.addSubDocument(form);
		fc.getAccessControlList().add(write(owner));
		form.getAccessControlList().add(write(owner));
		CaseService.createCase(fc);
		return (FormCase) CaseService.getCase(fc.getId());
	}

	/** An attachment of the case with the given bytes, WRITE for the case owner. */
	static Attachment attachment(FormCase fc, String filename, byte[] bytes) throws Exception {
		Attachment att = new Attachment();
		att.setCaseId(fc.getId());
		att.setSubject(filename);
		att.setFilename(filename);
		att.setMimetype("text/plain");
		att.setStream(bytes);
		att.setFilesize(bytes.length);
		att.setCreatedById(fc.getCreatedById());
		att.getAccessControlList().addAll(fc.getAccessControlList());
		CaseService.createSubDocument(att);
		return att;
	}

	static AccessControl write(User user) {
		AccessControl acl = new AccessControl();
		acl.setEntityId(user.getId());
		acl.setEntityType(AccessControlType.USER);
		acl.setBitmask(AccessControl.Permission.WRITE.getValue());
		return acl;
	}

	static SubDocument reload(String id) throws Exception {
		return CaseService.getSubDocument(id, false);
	}

	/** Runs one statement against the test database. */
	static void sql(String sql, Object... params) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.execute();
		} finally {
			con.close();
		}
	}
}
