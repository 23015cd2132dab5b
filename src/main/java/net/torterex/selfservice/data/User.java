/*
 * Models a self-service account with its profile fields, roles, target groups, company contacts
 * and GoPro client references, loaded from a database row or filled through setters. Name helpers
 * split the full name into initials and first, middle and last parts. Membership checks and
 * lookups search the in-memory sets, which the row constructor leaves empty for other code to
 * fill. getPrincipal turns the user and its role subjects into a security principal, and getXml
 * writes the user and its non-empty collections as a dom4j element tree.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import is.hugvit.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.GoProContactReference;
import net.torterex.selfservice.data.gopro.GoProIndividualReference;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * Jackson leaves these properties out of JSON; password, triggerGoProUpdate and
 * goproClientReferences are also marked on their fields, and the certificate bytes and derived
 * company ids are excluded here.
 */
@JsonIgnoreProperties(value = { "password", "principal", "certificate", "triggerGoProUpdate", "contactCompanyIds", "goproClientReferences" })
public class User extends BaseDocument {
	protected String username;
	protected String fullname;
	@JsonIgnore
	protected String password;
	protected String email;
	protected String idNumber;
	protected byte[] certificate;
	protected String homephoneNumber;
	protected String mobilephoneNumber;
	protected Address address;
	protected String profileImage;

	protected boolean isVerified;

	public enum Communications {
		NONE, EMAIL, SMS, BANK
	}

	protected boolean isReadOnlyRestricted = false;
	protected boolean isMunicipalityUser = false;
	protected Communications communication = Communications.NONE;
	protected String locale;

	protected Set<UserRole> userRoles = new HashSet<UserRole>();
	protected Set<Contact> contactList = new HashSet<Contact>();
	@JsonIgnore
	protected Set<GoProClientBaseReference> goproClientReferences = new HashSet<GoProClientBaseReference>();
	protected Set<TargetGroup> targetGroups = new HashSet<TargetGroup>();

	@JsonIgnore
	protected boolean triggerGoProUpdate = true;

	public User() {
		super();
	}

	// Expects the row to carry the user columns and the address columns that Address(ResultSet)
	// reads. Roles, contacts, target groups and references are not read here and stay empty.
	public User(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("user_id");
		this.username = rs.getString("username");
		this.fullname = rs.getString("fullname");
		this.password = rs.getString("password");
		this.email = rs.getString("email");
		this.idNumber = rs.getString("idnumber");
		this.certificate = rs.getBytes("certificate");
		this.homephoneNumber = rs.getString("homephone");
		this.mobilephoneNumber = rs.getString("mobilephone");
		// Only the value 1 counts as true; 0 or any other number gives false.
		this.isVerified = rs.getInt("is_verified") == 1 ? true : false;
		this.isReadOnlyRestricted = rs.getInt("is_readonly") == 1 ? true : false;
		// valueOf needs the exact constant name, such as "EMAIL"; an unknown name throws
		// IllegalArgumentException and a null column throws NullPointerException.
		this.communication = Communications.valueOf(rs.getString("communication"));
		this.profileImage = rs.getString("profileimage");
		this.locale = rs.getString("lang");
		this.address = new Address(rs);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	// Lowercases on read as well, because the row constructor stores the column value without
	// going through setEmail.
	public String getEmail() {
		if (email != null) {
			return email.toLowerCase();
		}

		return this.email;
	}

	public void setEmail(String email) {
		// A null argument is ignored, so the previous address stays in place rather than being
		// cleared.
		if (email != null) {
			this.email = email.toLowerCase().trim();
		}
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	@JsonIgnore
	@JsonbTransient
	public X509Certificate getX509Certificate() throws CertificateException {
		X509Certificate cert = null;
		if (certificate != null && certificate.length > 0) {
			InputStream in = new ByteArrayInputStream(certificate);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) cf.generateCertificate(in);
		}

		return cert;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public String getHomephoneNumber() {
		return homephoneNumber;
	}

	public void setHomephoneNumber(String homephone) {
		this.homephoneNumber = homephone;
	}

	public String getMobilephoneNumber() {
		return mobilephoneNumber;
	}

	public void setMobilephoneNumber(String mobilephone) {
		this.mobilephoneNumber = mobilephone;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	public boolean isMunicipalityUser() {
		return this.isMunicipalityUser;
	}

	public void setMunicipalityUser(boolean isMunicipalityUser) {
		this.isMunicipalityUser = isMunicipalityUser;
	}

	public boolean isReadOnlyRestricted() {
		return isReadOnlyRestricted;
	}

	public void setReadOnlyRestricted(boolean isReadOnlyRestricted) {
		this.isReadOnlyRestricted = isReadOnlyRestricted;
	}

	public Communications getCommunication() {
		return communication;
	}

	public void setCommunication(Communications communication) {
		this.communication = communication;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	// Takes the first character of each whitespace-separated token and adds a dot, so "Ada Lee
	// Ray" gives "A.L.R."; an all-blank name gives "".
	public final String getInitials() {
		String initials = "";
		StringTokenizer st = new StringTokenizer(fullname);
		while (st.hasMoreTokens()) {
			initials = initials + st.nextToken().substring(0, 1) + ".";
		}
		return initials;
	}

	public final String getFirstName() {
		StringTokenizer st = new StringTokenizer(fullname);
		if (st.countTokens() > 0) {
			return st.nextToken();
		}
		else {
			return "";
		}
	}

	// Keeps every piece except the first and last, joined with single spaces. If the split yields
	// [Ada, Lee, Kim, Ray], the result is "Lee Kim"; with two or fewer pieces the result is "".
	public final String getMiddleName() {
		String middlename = "";
		Vector v = Util.split(fullname, " ");
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				if (i > 0 && i < v.size() - 1) {
					middlename += v.get(i) + " ";
				}
			}
		}

		return middlename.trim();
	}

	public final String getLastName() {
		Vector v = Util.split(fullname, " ");
		// The last piece of the split is the last name, so a one-word name is returned as both
		// first and last name.
		if (v != null && v.size() > 0) {
			return (String) v.get(v.size() - 1);
		}
		else {
			return "";
		}
	}

	public Set<UserRole> getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(Set<UserRole> userRoles) {
		this.userRoles = userRoles;
	}

	public Set<TargetGroup> getTargetGroups() {
		return targetGroups;
	}

	public Set<Contact> getContactList() {
		return contactList;
	}

	public boolean isTriggerGoProUpdate() {
		return triggerGoProUpdate;
	}

	public void setTriggerGoProUpdate(boolean triggerGoProUpdate) {
		this.triggerGoProUpdate = triggerGoProUpdate;
	}

	// True if any contact is confirmed. Deleted contacts still count here, unlike in
	// getContactCompanyIds and the company lookups below.
	public boolean isContact() {
		if (this.contactList.size() == 0) {
			return false;
		}

		for (Contact contact : contactList) {
			if (contact.isConfirmed()) {
				return true;
			}
		}

		return false;
	}

	// Needs a single contact that is both confirmed and a manager; a confirmed non-manager plus an
	// unconfirmed manager gives false.
	public boolean isContactManager() {
		if (this.contactList.size() == 0) {
			return false;
		}

		for (Contact contact : contactList) {
			if (contact.isConfirmed() && contact.isManager()) {
				return true;
			}
		}

		return false;
	}

	@JsonbTransient
	public java.util.List<String> getContactCompanyIds() {
		java.util.List<String> list = new ArrayList<String>();
		for (Contact contact : contactList) {
			if (contact.isConfirmed() && !contact.isDeleted()) {
				list.add(contact.getCompanyId());
			}
		}

		return list;
	}

	// Skips deleted contacts but does not require confirmation. If several match, HashSet order
	// decides which one is returned.
	public Contact getContactByCompanyId(String companyId) {
		for (Contact contact : contactList) {
			if (contact.getCompanyId().equals(companyId) && !contact.isDeleted()) {
				return contact;
			}
		}

		return null;
	}

	// Same match as getContactByCompanyId, reduced to a yes or no.
	public boolean isContactForCompany(String companyId) {
		for (Contact con : contactList) {
			if (con.getCompanyId().equals(companyId)) {
				if (!con.isDeleted()) {
					return true;
				}
			}
		}

		return false;
	}

	public Set<GoProClientBaseReference> getGoproClientReferences() {
		return this.goproClientReferences;
	}

	// Collects every reference for the organization, of any reference subtype.
	public java.util.List<GoProClientBaseReference> getGoProClientReferences(String organizationId) {
		java.util.List<GoProClientBaseReference> refList = new ArrayList<GoProClientBaseReference>();
		for (GoProClientBaseReference ref : goproClientReferences) {
			if (ref.getOrganizationId().equals(organizationId)) {
				refList.add(ref);
			}
		}

		return refList;
	}

	// Returns the first individual-type reference for the organization, or null; contact-type
	// references for the same organization are passed over.
	public GoProIndividualReference getGoProIndividualReference(String organizationId) {
		for (GoProClientBaseReference ref : goproClientReferences) {
			if (ref.getOrganizationId().equals(organizationId) && ref instanceof GoProIndividualReference) {
				return (GoProIndividualReference) ref;
			}
		}

		return null;
	}

	// Both the organization and the contact id must match, and only contact-type references are
	// considered.
	public GoProContactReference getGoProContactReference(String organizationId, String contactId) {
		for (GoProClientBaseReference ref : goproClientReferences) {
			if (ref.getOrganizationId().equals(organizationId) && ref instanceof GoProContactReference && ((GoProContactReference) ref).getContactId().equals(contactId)) {
				return (GoProContactReference) ref;
			}
		}

		return null;
	}

	// Compares against role document ids such as the UserRole constants, not role names.
	public final boolean isInRole(String roleId) {
		for (UserRole role : userRoles) {
			if (role.getId().equals(roleId)) {
				return true;
			}
		}

		return false;
	}

	public final boolean isInTargetGroup(String targetgroupId) {
		for (TargetGroup tg : targetGroups) {
			if (tg.getId().equals(targetgroupId)) {
				return true;
			}
		}
		return false;
	}

	public String getProfileImage() {
		return profileImage;
	}

	public void setProfileImage(String profileImage) {
		this.profileImage = profileImage;
	}

	@JsonIgnore
	@JsonbTransient
	public SelfServicePrincipal getPrincipal() {
		ArrayList<String> roles = new ArrayList<String>();
		for (UserRole role : userRoles) {
			roles.add(role.getSubject());
		}

		SelfServicePrincipal principal = new SelfServicePrincipal(this.username, this.password, roles);
		principal.setUserId(this.documentId);
		principal.setEmail(email);
		principal.setFullname(fullname);
		principal.setImage(false);
		principal.setLocale(this.locale);

		return principal;
	}

	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("user");
		// Uses the runtime class name, so a subclass instance reports its own type.
		el.addAttribute("type", getClass().getSimpleName());
		Dom4JUtil.addElement(el, "username", this.username);
		Dom4JUtil.addElement(el, "fullname", this.fullname);
		Dom4JUtil.addElement(el, "email", this.email);
		Dom4JUtil.addElement(el, "homephone", this.homephoneNumber);
		Dom4JUtil.addElement(el, "mobilephone", this.mobilephoneNumber);
		// communication must not be null at this point, since toString is called on it directly.
		Dom4JUtil.addElement(el, "communication", this.communication.toString());
		Dom4JUtil.addElement(el, "is_verified", String.valueOf(this.isVerified));
		Dom4JUtil.addElement(el, "is_readonlyrestricted", String.valueOf(this.isReadOnlyRestricted));
		// Computed through isContact, so a user whose only confirmed contacts are deleted still
		// shows true.
		Dom4JUtil.addElement(el, "is_contact", String.valueOf(this.isContact()));
		Dom4JUtil.addElement(el, "image", this.profileImage);
		Dom4JUtil.addElement(el, "idnumber", this.idNumber);
		Dom4JUtil.addElement(el, "locale", this.locale);

		if (address != null) {
			el.add(this.address.getXml());
		}

		// Each collection wrapper element is added only when it has entries, so an empty set
		// leaves no empty wrapper.
		if (userRoles.size() > 0) {
			Element rel = el.addElement("userroles");
			for (UserRole role : userRoles) {
				rel.add(role.getXml());
			}
		}

		if (contactList.size() > 0) {
			Element rel = el.addElement("contacts");
			for (Contact contact : contactList) {
				rel.add(contact.getXml());
			}
		}

		if (goproClientReferences.size() > 0) {
			Element elRef = el.addElement("reference");
			for (GoProClientBaseReference ref : goproClientReferences) {
				elRef.add(ref.getXml());
			}
		}

		return el;
	}
}
