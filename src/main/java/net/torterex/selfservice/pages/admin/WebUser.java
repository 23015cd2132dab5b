/*
 * Admin page for creating and editing one user, built on the bird WebForm steps. queryOpen copies
 * a stored User into the form fields. doXML adds read-only context under a "static" element: a
 * proposed password, GoPro references, contacts, cases, all roles and companies. querySave checks
 * a submission and doSave writes it back through UserService. The field keys registered in the
 * constructor are the names these methods read and write, so renaming one means renaming it
 * everywhere. Requests can also reset a user's password while opening it (do=reset) or download
 * one case as a zip.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;
import is.hugvit.util.UID;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.CaseExportUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.PasswordUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class WebUser extends WebForm {

	/**
	 * Registers each form field under the key that queryOpen fills and that querySave and doSave
	 * read back.
	 */
	public WebUser() {
		super();

		add(new Field("username"));
		add(new Field("fullname"));
		add(new Field("email"));
		add(new Field("phonenumber"));
		add(new Field("mobilenumber"));
		add(new Field("password"));

		add(new Field("address"));
		add(new Field("city"));
		add(new Field("postcode"));
		add(new Field("state"));
		add(new Field("country"));

		add(new Field("is-contact", 2));
		add(new Field("is-readonly-user", 2));
		add(new Field("is-send-notification", 2));
		add(new Field("is-gopro-relation", 2));
		add(new Field("companies", 5));
		add(new Field("contacts", 5));
		add(new Field("roles", 5));

		add(new Field("saveaction"));
	}

	@Override
	public void doGet(WebContext context) throws BirdException {

		super.doGet(context);

		// Any value of download starts the export, but it runs only when type is exactly zip and
		// an id is given, after super.doGet has run.
		String param = context.getRequest().getParameter("download");
		if (param != null) {
			String downloadType = context.getRequest().getParameter("type");
			String caseId = context.getRequest().getParameter("id");
			if (downloadType != null && caseId != null) {
				if ("zip".equals(downloadType)) {
					getCaseAsZip(context, caseId);
				}
			}
		}
	}

	@Override
	public void doSave(WebContext context, Form data) throws BirdException {

		try {
			User user = null;

			// Create starts from a blank User and edit loads the stored one; if that lookup
			// returns null, nothing is written and the request falls through to the user list
			// redirect.
			if (data.isCreate()) {
				user = new User();
				user.setPassword(data.getString("password"));
			} else if (data.isEdit()) {
				user = UserService.getUser(data.getID());
			}

			if ((data.isCreate() || data.isEdit()) && user != null) {
				user.setFullname(data.getString("fullname"));
				user.setEmail(data.getString("email"));
				user.setHomephoneNumber(data.getString("phonenumber", null));
				user.setMobilephoneNumber(data.getString("mobilenumber", null));
				user.setReadOnlyRestricted(data.getBoolean("is-readonly-user"));

				Address address = null;
				// A new user gets a fresh Address attached, while an edited user's existing
				// Address is updated in place.
				if (data.isCreate()) {
					address = new Address();
					user.setAddress(address);
				} else {
					address = user.getAddress();
				}
				address.setStreetName(data.getString("address", null));
				address.setCity(data.getString("city", null));
				address.setPostcode(data.getString("postcode", null));
				address.setState(data.getString("state", null));
				address.setCountry(data.getString("country", null));

				// Roles are replaced, not merged: the list is cleared, then each submitted role id
				// is looked up in the full role list and only matching ids are added, so unknown
				// ids are dropped.
				user.getUserRoles().clear();
				List<UserRole> roleList = UserService.getUserRoles();
				Vector<String> roles = data.getVector("roles");
				for (String role : roles) {
					BaseDocument bs = BaseDocumentUtil.getDocumentFromList(role, roleList);
					if (bs != null) {
						user.getUserRoles().add((UserRole) bs);
					}
				}

				// The username is taken only on create; on edit the stored username is kept even
				// if the form holds another.
				if (data.isCreate()) {
					user.setUsername(data.getString("username"));
					user.setVerified(true);
					UserService.createUser(user);

					// The password is set from the form again after createUser, so the
					// notification below sends the value the administrator entered, whatever
					// createUser left in the field.
					user.setPassword(data.getString("password"));
					if (data.getBoolean("is-send-notification")) {
						sendRegistrationEmail(user, user.getPassword());
					}
				} else if (data.isEdit()) {
					UserService.updateUser(user);
				}
			}

			// A saveaction of "save" returns to this user's edit page with reload=true, using the
			// id the user carries after create or update; any other value goes back to the list.
			if ("save".equals(data.getString("saveaction")) && user != null) {
				context.setRedirectPage("ss:user", "edit&id=" + user.getId() + "&reload=true");
			} else {
				context.setRedirectPage("ss:userlist");
			}
		} catch (SelfServiceException ex) {
			data.setError(ex.getMessage());
			ex.printStackTrace();

		} catch (UserException ex) {
			data.setError(ex.getMessage());
		} catch (CommunicationException ex) {
			data.setError(ex.getMessage());
		} catch (MessageException ex) {
			data.setError(ex.getMessage());
		}
	}

	@Override
	protected void doXML(WebContext context, Form data) throws BirdException {

		super.doXML(context, data);
		Element el = context.getRootElement().addElement("static");

		// On create the form shows a proposed password: the submitted one, or, when that is empty,
		// the first 8 characters of a new UID.
		if (data.isCreate()) {
			String genPass = data.getString("password");
			if ("".equals(genPass)) {
				genPass = UID.getUID().substring(0, 8);
			}
			el.addElement("generated-password").setText(genPass);
		}

		if (data.isEdit()) {
			try {

				User user = UserService.getUser(data.getID());
				// Each GoPro reference is emitted with its organization's XML nested inside it;
				// references whose organization is not found are left out.
				if (user != null && user.getGoproClientReferences().size() > 0) {
					Element elRef = el.addElement("references");
					Organization org;
					for (GoProClientBaseReference ref : user.getGoproClientReferences()) {
						org = ConfigService.getOrganization(ref.getOrganizationId());
						if (org != null) {
							Element xml = ref.getXml();
							xml.add(org.getXml());
							elRef.add(xml);
						}
					}
				}

				if (user != null && user.isContact()) {
					Element elContacts = el.addElement("contacts");
					for (Contact contact : user.getContactList()) {
						elContacts.add(contact.getXml());
					}
				}

				// Cases are listed only for non-administrators; deleted cases are removed first
				// and only FormCase entries are emitted.
				if (user != null && !user.isInRole(UserRole.ADMINISTRATOR)) {
					List<BaseCase> caselist = CaseService.getCases(data.getID());
					BaseDocumentUtil.removeDeletedDocuments(caselist);
					if (caselist != null && caselist.size() > 0) {
						Element elCases = el.addElement("cases");
						for (BaseCase bc : caselist) {
							if (bc instanceof FormCase) {
								StatusListItem status = bc.getStatus();
								Element caseEl = bc.getXml();
								// A case is marked inactive only when it has a status other than
								// ACTIVE; a missing status counts as active.
								if (status != null && !status.getStatus().equals(StatusListItem.Status.ACTIVE)) {
									caseEl.addAttribute("active", String.valueOf(false));
								} else {
									caseEl.addAttribute("active", String.valueOf(true));
								}
								elCases.add(caseEl);
							}
						}
					}
				}
			} catch (SelfServiceException ex) {
				throw new BirdException(ex);
			}
		}

		// All roles and the non-deleted companies are added in every mode, create and edit alike.
		try {

			List<UserRole> userRoles = UserService.getUserRoles();
			for (UserRole role : userRoles) {
				el.add(role.getXml());
			}

			List<Company> companies = UserService.getCompanies();
			BaseDocumentUtil.removeDeletedDocuments(companies);
			for (Company com : companies) {
				el.add(com.getXml());
			}

		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	@Override
	public boolean queryOpen(WebContext context, Form data) throws BirdException {

		try {
			// Only open and edit load a user; other modes return true with the form untouched, and
			// so does an id with no stored user.
			if (data.isOpen() || data.isEdit()) {

				User user = UserService.getUser(data.getID());
				if (user == null) {
					return true;
				}
				data.put("username", user.getUsername());
				data.put("fullname", user.getFullname());
				data.put("email", user.getEmail());
				data.put("phonenumber", user.getHomephoneNumber());
				data.put("mobilenumber", user.getMobilephoneNumber());
				data.put("is-readonly-user", user.isReadOnlyRestricted());
				// The GoPro flag is derived: it is true when the user has at least one reference,
				// just as is-contact is true for a non-empty contact list.
				data.put("is-gopro-relation", user.getGoproClientReferences().size() > 0);

				Vector<String> vRoles = new Vector<String>();
				for (UserRole role : user.getUserRoles()) {
					vRoles.add(role.getId());
				}
				data.put("roles", vRoles);

				// Address fields are filled only when the user has an address; otherwise they are
				// not set here.
				if (user.getAddress() != null) {
					data.put("address", user.getAddress().getStreetName());
					data.put("city", user.getAddress().getCity());
					data.put("postcode", user.getAddress().getPostcode());
					data.put("state", user.getAddress().getState());
					data.put("country", user.getAddress().getCountry());
				}
				data.put("is-contact", !user.getContactList().isEmpty());

				Vector<String> vContacts = new Vector<String>();
				for (Contact contact : user.getContactList()) {
					vContacts.add(contact.getId());
				}

				// check if a password reset has been called
				try {
					// A reset replaces the password before the page renders, and the new plain
					// value is shown through a localized message attribute on the root element.
					String newpass = checkPasswordReset(context, user);
					if (newpass != null) {
						ResourceBundle rb = LocaleUtil.getResourceBundle("admin.admin", context.getSession().getLocale());
						context.getRootElement().addAttribute("message", rb.getString("user.passreset") + ": " + newpass);
					}
				} catch (UserException ex) {
					data.setError(ex.getMessage());
					return false;
				}
				return true;
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}

		return true;
	}

	@Override
	public boolean querySave(WebContext context, Form data) throws BirdException {

		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());

		// Required fields are checked in this order and only the first empty one is reported,
		// using the message key user.<field>; for example, an empty city gives user.city.
		String[] fields = { "username", "fullname", "email", "address", "city", "country" };
		for (String field : fields) {
			if (data.getString(field).equals("")) {
				String rbKey = "user." + field;
				data.setError(rb.getString(rbKey));
				return false;
			}
		}

		try {

			if (data.isEdit()) {
				User user = UserService.getUser(data.getID());
				// For an existing contact user, the form is flagged is-company-user before the
				// remaining checks run.
				if (user != null && user.isContact()) {
					data.put("is-company-user", true);
				}
			}

		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}

		// Email format and at least one role are checked only after every required field is
		// present.
		if (!StringUtil.isValidEmail(data.getString("email"))) {
			data.setError(rb.getString("user.email"));
			return false;
		}

		Vector roles = data.getVector("roles");
		if (roles == null || roles.size() == 0) {
			data.setError(rb.getString("user.roles"));
			return false;
		}

		return true;
	}

	private String checkPasswordReset(WebContext context, User user) throws UserException, SelfServiceException {
		String action = context.getRequest().getParameter("do");
		String letter = context.getRequest().getParameter("letter");
		// A reset needs do=reset: it makes an 8-character password from a new UID, stores it
		// through PasswordUtil.encryptPassword and returns the plain value to queryOpen.
		if (action != null && "reset".equals(action)) {
			String password = UID.getUID().substring(0, 8);
			user.setPassword(PasswordUtil.encryptPassword(password));
			user.setTriggerGoProUpdate(false); // Do not update in GoPro
			UserService.updateUser(user);
			// With letter=true, the plain password and a letter action are also put on the root
			// element.
			if (letter != null && "true".equals(letter)) {
				context.getRootElement().addAttribute("useraction", "letter");
				context.getRootElement().addAttribute("password", password);
			}
			return password;
		}
		return null;
	}

	private final void sendRegistrationEmail(User user, String password) throws CommunicationException, MessageException,
			SelfServiceException {

		// Subject and body (the body plus the mail footer) are translated for the user first, and
		// the [user.password] placeholder is replaced afterwards, so the password never passes
		// through the translator.
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
		String subject = Translator.translate(user, rb.getString("register.subject"));
		String message = rb.getString("register.body") + rb.getString("mail.footer");
		message = Translator.translate(user, message);
		message = message.replace("[user.password]", password);
		Messenger.sendMessage(user, new SimpleMessage(subject, message), User.Communications.EMAIL, false);
	}

	private void getCaseAsZip(WebContext context, String caseId) throws BirdException {
		ServletOutputStream stream = null;
		BufferedInputStream buf = null;
		File zipFile = null;
		boolean deleteSuccess = false;
		try {
			// The response is taken through getResponseExclusive before the export; if
			// getCaseFiles returns null, no headers or bytes are written.
			HttpServletResponse response = context.getResponseExclusive();
			zipFile = CaseExportUtil.getCaseFiles(caseId, true);

			if (zipFile != null) {
				response.setContentType("application/zip");
				// The length header is the file size cast to int, which keeps the exact value only
				// up to Integer.MAX_VALUE bytes.
				response.setContentLength((int) zipFile.length());

				String filename = zipFile.getName();
				response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				response.setHeader("Pragma", "public"); // HTTP 1.0 backwards compatibility
				response.setHeader("Cache-Control", "private, max-age=15");
				FileInputStream input = new FileInputStream(zipFile);
				buf = new BufferedInputStream(input);
				int readBytes = 0;

				// read from the file; write to the ServletOutputStream
				stream = response.getOutputStream();
				// Bytes are copied one at a time; the BufferedInputStream keeps each read from
				// going to the file directly.
				while ((readBytes = buf.read()) != -1)
					stream.write(readBytes);
			}
		} catch (SocketException e) {
			// Ignore exception thrown if user interrupts download - closes connection.
		} catch (IOException ex) {
			throw new BirdException(ex);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} finally {
			// Cleanup runs on every outcome: the export file is deleted first, then both streams
			// are closed. A close failure is rethrown only if the delete succeeded; otherwise it
			// is logged.
			try {
				if (zipFile != null) {
					deleteSuccess = zipFile.delete();
				}
				if (buf != null) {
					buf.close();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {
				if (deleteSuccess) {
					throw new BirdException(ex);
				}
				context.getSession().getLog().error("Could not clean up and delete file. "+ex.getMessage());
			}
		}
	}
}
