/*
 * Holds one person's directory record (identity, address, birth data, gender, marital status,
 * organization), optional links to a spouse and children, and a free-form map of extra values.
 * getXml turns the record into a detached dom4j element, calling itself on the spouse and on each
 * child so that a whole family comes out as one tree. compareTo orders users by the first key that
 * both sides have set, checking in turn the ssn, the full name, the birth date, the self-service
 * id and the spouse's ssn.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DirectoryUser implements Comparable<DirectoryUser> {
	public enum Gender { Male, Female }
	public enum MaritialStatus { Married, Single, Divorced, Widowed }
	
	protected String selfServiceUserId;
	protected String ssn;
	protected String ssnSpouse;
	protected String fullName;
	protected String email;
	protected String streetName;
	protected String streetNumber;
	protected String postcode;
	protected String city;
	protected String familyNumber;
	protected String countryCode;
	protected String municipalityCode;
	protected String organization;
	protected Date dateOfBirth;
	
	protected Gender gender;
	protected MaritialStatus maritialStatus;
	
	/**
	 * Set only through setSpouse and unrelated to ssnSpouse. getXml renders it under the family
	 * element with type="spouse".
	 */
	protected DirectoryUser spouse;
	/**
	 * Returned as-is by getChildren, so callers add children by changing this list. Each child is
	 * rendered under the family element with type="child".
	 */
	protected List<DirectoryUser> children = new ArrayList<DirectoryUser>();
	
	/**
	 * Returned as-is by getExtradata, so callers fill it directly. getXml passes each entry to
	 * Dom4JUtil.addElement under an extras element, with the key as the element name.
	 */
	protected Map<String, String> extradata = new HashMap<String, String>();
	
	public String getSelfServiceUserId() {
		return selfServiceUserId;
	}
	
	public void setSelfServiceUserId(String selfServiceUserId) {
		this.selfServiceUserId = selfServiceUserId;
	}
	
	public String getSsn() {
		return ssn;
	}
	
	public void setSsn(String ssn) {
		this.ssn = ssn;
	}
	
	public String getSsnSpouse() {
		return ssnSpouse;
	}
	
	public void setSpouse(DirectoryUser spouse) {
		this.spouse = spouse;
	}
	
	public void setSsnSpouse(String ssnSpouse) {
		this.ssnSpouse = ssnSpouse;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	public String getStreetName() {
		return streetName;
	}
	
	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}
	
	public String getStreetNumber() {
		return streetNumber;
	}
	
	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	
	public String getPostcode() {
		return postcode;
	}
	
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}

	public String getFamilyNumber() {
		return familyNumber;
	}

	public void setFamilyNumber(String familyNumber) {
		this.familyNumber = familyNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getMunicipalityCode() {
		return municipalityCode;
	}

	public void setMunicipalityCode(String municipalityCode) {
		this.municipalityCode = municipalityCode;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public MaritialStatus getMaritialStatus() {
		return maritialStatus;
	}

	public void setMaritialStatus(MaritialStatus maritialStatus) {
		this.maritialStatus = maritialStatus;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public DirectoryUser getSpouse() {
		return spouse;
	}
	
	public List<DirectoryUser> getChildren() {
		return children;
	}
	
	public Map<String, String> getExtradata() {
		return extradata;
	}
	
	/**
	 * Builds a new "directoryuser" element. Birthdate and yearborn are added only when dateOfBirth
	 * is set, and gender and maritialstatus only when they are non-null. The other fields go
	 * straight to Dom4JUtil. The JSON annotations keep this derived view out of JSON output.
	 */
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = DocumentHelper.createElement("directoryuser");
		Dom4JUtil.addElement(el, "fullname", fullName);
		Dom4JUtil.addElement(el, "city", city);
		Dom4JUtil.addElement(el, "countrycode", countryCode);
		if (dateOfBirth != null) {
			// The Calendar uses the JVM's default time zone, so yearborn is the year in that zone.
			// A Date at midnight UTC on January 1 gives the previous year in a zone west of UTC.
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateOfBirth);
			Dom4JUtil.addCDATAElement(el, "birthdate", LocaleUtil.formatDateShort(cal.getTimeInMillis()));
			Dom4JUtil.addElement(el, "yearborn", String.valueOf(cal.get(Calendar.YEAR)));
		}
		Dom4JUtil.addElement(el, "email", email);
		Dom4JUtil.addCDATAElement(el, "familynumber", familyNumber);
		if (gender != null) {
			Dom4JUtil.addElement(el, "gender", gender.toString());
		}
		if (maritialStatus != null) {
			Dom4JUtil.addElement(el, "maritialstatus", maritialStatus.toString());
		}
		Dom4JUtil.addElement(el, "municipality", municipalityCode);
		Dom4JUtil.addElement(el, "organization", organization);
		Dom4JUtil.addElement(el, "postcode", postcode);
		Dom4JUtil.addCDATAElement(el, "ssn", ssn);
		Dom4JUtil.addCDATAElement(el, "ssnspouse", ssnSpouse);
		Dom4JUtil.addElement(el, "streetname", streetName);
		Dom4JUtil.addElement(el, "streetnumber", streetNumber);
		// The family element is always added, so consumers can rely on it even when it is empty,
		// as it is with no spouse and no children.
		Element elFamily = el.addElement("family");
		if (spouse != null) {
			Element elSpouse = spouse.getXml();
			// Spouse and children share the root name "directoryuser", so only this attribute
			// tells them apart.
			elSpouse.addAttribute("type", "spouse");
			elFamily.add(elSpouse);
		}
		if (children != null && children.size() > 0) {
			for (DirectoryUser child : children) {
				Element elChild = child.getXml();
				elChild.addAttribute("type", "child");
				elFamily.add(elChild);
			}
		}
		// now the extra data
		if (extradata.size() > 0) {
			Element els = el.addElement("extras");
			// HashMap iteration order is unspecified, so the order of the children under extras
			// can differ between runs.
			Set<String> keys = extradata.keySet();
			for (String key : keys) {
				String value = extradata.get(key);
				Dom4JUtil.addElement(els, key, value);
			}
		}
		return el;
	}

	/**
	 * Each key is used only when it is non-null on both sides; a null on either side skips to the
	 * next key. A pair of ssns decides on its own, even when equal. Names and birth dates pass
	 * control on only when they are equal. Example: both ssns null, names "Ann" and "Bob" gives a
	 * negative result.
	 */
	@Override
	public int compareTo(DirectoryUser other) {
		final int BEFORE = -1;
	    final int EQUAL = 0;
	    final int AFTER = 1;

	    if (this.ssn != null && other.getSsn() != null) {
	    	return this.ssn.compareTo(other.getSsn());
	    }
	    if (this.fullName != null && other.getFullName() != null) {
	    	int comparison = this.fullName.compareTo(other.getFullName());
	    	if (comparison != 0) {
	    		return comparison;
	    	}
	    }
	    if (this.dateOfBirth != null && other.dateOfBirth != null) {
	    	int comparison = this.dateOfBirth.compareTo(other.getDateOfBirth());
	    	if (comparison != 0) {
	    		return comparison;
	    	}
	    }
	    // The self-service id is the last key that decides outright, even when the two ids are
	    // equal.
	    if (this.selfServiceUserId != null && other.getSelfServiceUserId() != null) {
	    	return this.selfServiceUserId.compareTo(other.getSelfServiceUserId());
	    }
	    // Reached only when no earlier key decided. A user with a spouse ssn sorts after one
	    // without; if neither has one, the result is 0.
	    if (this.ssnSpouse != null) {
	    	if (other.getSsnSpouse() == null) {
	    		return AFTER;
	    	}
	    	return this.ssnSpouse.compareTo(other.getSsnSpouse());
	    }
	    if (other.getSsnSpouse() != null) {
	    	return BEFORE;
	    }
	 	return EQUAL;
	}
}
