package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Postal address of a user or company (ss_addresses, keyed by the owner's id). The owner id is
 * not kept here; the data layer passes it when writing.
 */
public class Address {

	private String streetName;
	private String city;
	private String postcode;
	private String state;
	private String country;

	public Address() {}

	/**
	 * Reads the address columns from the owner's row. The address is LEFT JOINed, so any of them
	 * may be null.
	 */
	public Address(ResultSet rs) throws SQLException {
		streetName = rs.getString("streetname");
		city       = rs.getString("city");
		postcode   = rs.getString("postcode");
		state      = rs.getString("state");
		country    = rs.getString("country");
	}

	public String getStreetName() {
		return streetName;
	}
	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}

	public String getPostcode() {
		return postcode;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}

	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = DocumentHelper.createElement("address");
		Dom4JUtil.addElement(el, "streetname", streetName);
		Dom4JUtil.addElement(el, "city", city);
		Dom4JUtil.addElement(el, "postcode", postcode);
		Dom4JUtil.addElement(el, "state", state);
		Dom4JUtil.addElement(el, "country", country);
		return el;
	}
}
