/*
 * Gathers criteria for looking up directory users: a birth date range, family number, name text,
 * marital status, gender, four lists of address-related values and a free map of custom data. List
 * criteria are appended one value at a time. Each is*Filter method reports whether its list holds
 * at least one value, so callers can skip empty criteria.
 */
package net.torterex.selfservice.filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torterex.selfservice.data.DirectoryUser;

public class RemoteUserFilter {
	
	/**
	 * Both birth dates start null, and the getters return null when no bound was set.
	 */
	private Date dateBornFrom = null;
	private Date dateBornTo = null;
	private String familynumber;
	private String fullnamefilter;
	
	/**
	 * ArrayLists, so the same value added twice is kept twice. There is no remove method, but the
	 * getters return these lists themselves.
	 */
	private List<String> streetnameList = new ArrayList<>();
	private List<String> postcodeList = new ArrayList<>();
	private List<String> addresscodeList = new ArrayList<>();
	private List<String> municipalityNumberList = new ArrayList<>();
	
	private DirectoryUser.MaritialStatus maritialStatus;
	
	private DirectoryUser.Gender gender;
	
	private Map<String,Object> customData = new HashMap<>();
	
	public RemoteUserFilter() {
		super();

	}

	public Date getDateBornFrom() {
		return dateBornFrom;
	}

	public void setDateBornFrom(Date date) {
		this.dateBornFrom = date;
	}

	public Date getDateBornTo() {
		return dateBornTo;
	}

	public void setDateBornTo(Date dateBornTo) {
		this.dateBornTo = dateBornTo;
	}
	
	public String getFamilynumber() {
		return familynumber;
	}

	public void setFamilynumber(String familynumber) {
		this.familynumber = familynumber;
	}

	public DirectoryUser.MaritialStatus getMaritialStatus() {
		return maritialStatus;
	}

	public void setMaritialStatus(DirectoryUser.MaritialStatus maritialStatus) {
		this.maritialStatus = maritialStatus;
	}

	public DirectoryUser.Gender getGender() {
		return gender;
	}

	public void setGender(DirectoryUser.Gender gender) {
		this.gender = gender;
	}

	public List<String> getStreetnameList() {
		return streetnameList;
	}

	public void addStreetnameFilter(String streetname) {
		streetnameList.add(streetname);
	}
	
	/**
	 * True once addStreetnameFilter has been called at least once, even with a null argument,
	 * since null is still stored as an element.
	 */
	public boolean isStreetnameFilter() {
		return streetnameList.size() > 0;
	}

	public List<String> getPostcodeList() {
		return postcodeList;
	}

	public void addPostCodeFilter(String postcode) {
		postcodeList.add(postcode);
	}
	
	public boolean isPostcodeFilter() {
		return postcodeList.size() > 0;
	}
	
	public List<String> getAddresscodeList() {
		return addresscodeList;
	}

	public void addAddressCodeFilter(String code) {
		addresscodeList.add(code);
	}
	
	public boolean isAddressCodeFilter() {
		return addresscodeList.size() > 0;
	}

	public List<String> getMunicipalityNumberList() {
		return municipalityNumberList;
	}
	
	public void addMunicipalityFilter(String number) {
		municipalityNumberList.add(number);
	}
	
	public boolean isMunicipalityFilter() {
		return municipalityNumberList.size() > 0;
	}

	public String getFullnamefilter() {
		return fullnamefilter;
	}

	public void setFullnamefilter(String fullnamefilter) {
		this.fullnamefilter = fullnamefilter;
	}
	
	/**
	 * Returns the live map; there is no put method on the filter, so entries are added through
	 * this reference.
	 */
	public Map<String,Object> getCustomData(){
	    return customData;
	}

}
