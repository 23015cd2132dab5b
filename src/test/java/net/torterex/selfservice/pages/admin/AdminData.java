package net.torterex.selfservice.pages.admin;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import is.hugvit.util.UID;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.dalc.UserDalc;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.json.JSONObject;

/**
 * Data the admin tests work on. Users are written through the user table writer, because creating
 * a user through the program stops at the licence check; organisations go through the admin form;
 * form templates and cases, which come from the forms part, through the services as the seeded
 * administrator.
 */
final class AdminData {

	static final String CITIZEN_ROLE = "D82C9C303767DFE8AA6BF50DCF119748";

	/** Version 2 form data: one page, one section with a text field. */
	static final String FORM_V2 = "<gpf:form xmlns:gpf=\"http://rep.torterex.net/gpf/xml/schemas/\" version=\"2.0\">"
			+ "<gpf:page id=\"p1\"><gpf:label>Page one</gpf:label>"
			+ "<gpf:section id=\"s1\"><gpf:label>Applicant</gpf:label>"
			+ "<gpf:input id=\"name\" type=\"text\"><gpf:label>Name</gpf:label></gpf:input>"
			+ "</gpf:section></gpf:page></gpf:form>";

	private AdminData() {
	}

	/** The page's XML data document. */
	static Document xml(Browser b) throws Exception {
		assertEquals(b.body, 200, b.status);
		return DocumentHelper.parseText(b.body);
	}

	/** The data object of an XML action's JSON answer (empty when the action answered nothing). */
	static JSONObject json(Browser b) throws Exception {
		assertEquals(b.body, 200, b.status);
		JSONObject data = new JSONObject(b.body).optJSONObject("data");
		return data == null ? new JSONObject() : data;
	}

	/** Subjects of the mails the SMTP server got for the address. */
	static List<String> mailTo(String address) throws Exception {
		List<String> subjects = new ArrayList<String>();
		for (MimeMessage m : PortalServer.mail.getReceivedMessages()) {
			if (m.getAllRecipients()[0].toString().equals(address)) {
				subjects.add(m.getSubject());
			}
		}
		return subjects;
	}

	/** An Excel download's answer: the workbook's magic bytes under the Excel content type. */
	static void assertExcel(Browser b) {
		assertEquals(200, b.status);
		assertEquals("application/vnd.ms-excel", b.contentType);
		assertEquals((byte) 0xD0, b.bytes[0]);
		assertEquals((byte) 0xCF, b.bytes[1]);
	}

	static Browser admin() throws Exception {
		Browser admin = new Browser();
		admin.login("admin", "Admin123!");
		assertEquals(302, admin.status);
		return admin;
	}

	/** A citizen with the password "secret1", verified or awaiting confirmation. */
	static User user(String username, String fullname, boolean verified) throws Exception {
		ImpersonationUtil.impersonate();
		User user = new User();
		user.setId(UID.getUID());
		user.setUsername(username);
		user.setFullname(fullname);
		user.setEmail(username + "@example.com");
		user.setPassword(PBKDF2PasswordUtil.hashPassword("secret1"));
		user.setCommunication(User.Communications.EMAIL);
		user.setVerified(verified);
		Address address = new Address();
		address.setStreetName("Main Street 1");
		address.setPostcode("101");
		address.setCity("Town");
		address.setCountry("Iceland");
		user.setAddress(address);
		user.getUserRoles().add(UserService.getUserRole(CITIZEN_ROLE));
		new UserDalc().createUser(user);
		return UserService.getUser(user.getId());
	}

	/** An enabled organisation with a back-office endpoint, made through the admin form. */
	static Organization organization(Browser admin, String alias) throws Exception {
		admin.post("/web/ss:organization", "name", "Org " + alias, "alias", alias, "servertype", "GOPRO_NET", "hostname",
				"http://localhost/gopro", "username", "svc", "password", "pw", "is-enabled", "on", "ApplicationConfirmation", "on");
		assertEquals(admin.body, 302, admin.status);
		for (Organization o : ConfigService.getOrganizations()) {
			if (alias.equals(o.getAlias())) {
				return o;
			}
		}
		throw new AssertionError("organisation " + alias + " not stored");
	}

	/** A version 2 form template linked to the organisation. */
	static FormTemplate formTemplate(String subject, Organization org) throws Exception {
		ImpersonationUtil.impersonate();
		GoProFormTemplate ft = new GoProFormTemplate();
		ft.setSubject(subject);
		ft.setDescription("Form " + subject);
		ft.setCategory("Admin");
		ft.setVisible(true);
		ft.setSchemaVersion(2.0);
		ft.getTemplateFiles().add(new FormTemplateFile(null, "form.xml", FormTemplateFile.Type.XML, FormTemplateFile.Tag.DATA,
				FORM_V2.getBytes(StandardCharsets.UTF_8)));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "read.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.READ,
				"<xsl/>".getBytes(StandardCharsets.UTF_8)));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "edit.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.EDIT,
				"<xsl/>".getBytes(StandardCharsets.UTF_8)));
		ft.getOrganizations().add(org);
		FormService.createFormTemplate(ft);
		return FormService.getFormTemplate(ft.getId(), true);
	}

	/** A case of the form template, owned by the user. */
	static FormCase formCase(FormTemplate ft, Organization org, User owner) throws Exception {
		ImpersonationUtil.impersonate();
		FormCase fc = new FormCase(ft);
		fc.setCreatedById(owner.getId());
		fc.setOrganizationId(org.getId());
		AccessControl acl = new AccessControl(null, owner.getId());
		acl.setBitmask(AccessControl.Permission.READ.getValue() | AccessControl.Permission.WRITE.getValue());
		fc.getAccessControlList().add(acl);
		CaseService.createCase(fc);
		return fc;
	}
}
