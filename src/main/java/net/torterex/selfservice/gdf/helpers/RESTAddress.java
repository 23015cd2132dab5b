/*
 * Converts a self-service address into a GDF AddressType. Postcode, city and state are copied only
 * when usable, and the country is resolved against the organization's remote "Countries" list. A
 * trailing house number is split off the street name, and the result always gets GoProNullID as
 * its ID.
 */
package net.torterex.selfservice.gdf.helpers;

import is.hugvit.util.Util;

import java.util.Vector;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.RestHelper;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;

public final class RESTAddress {

	private static Logger logger = Logger.getLogger(RESTAddress.class);
	
	public static final AddressType createAddressType(Organization org, Address address) {
		AddressType addressType = new AddressType();
		addressType.setID(GDFDataHelper.GoProNullID);		
		if (StringUtil.isValid(address.getPostcode())) addressType.setPostCode(address.getPostcode());
		if (StringUtil.isValid(address.getCity())) addressType.setCity(address.getCity());
		if (StringUtil.isValid(address.getState())) addressType.setState(address.getState());
		setCountry(org, address.getCountry(), addressType);
		// Split a trailing house number off the street name
		Vector<String> v = Util.split(address.getStreetName(), " ");
		// A split needs at least two space-separated parts and a last part that starts with a
		// digit: "Main Street 12b" becomes street "Main Street" and number "12b", while "Main
		// Street" or a single word is kept whole.
		if (v != null && v.size() > 0) {
			if(v.size() > 1) {
				String lastElem = v.lastElement();
				char first = lastElem.charAt(0); 
				try
				{
					// Parsing only the first character tests whether it is a digit; the exception
					// path keeps the full street name unchanged.
					Integer.parseInt(String.valueOf(first));
					v.removeElementAt(v.size()-1); // taka út síðastastakið úr vector-inum
					addressType.setStreetName(Util.expand(v," ").trim());
					if (StringUtil.isValid(lastElem)) addressType.setStreetNumber(lastElem);
				}
				catch(NumberFormatException ex) 
				{
					addressType.setStreetName(address.getStreetName());
				}
			} else {
				addressType.setStreetName(address.getStreetName());
			}
		}
		return addressType;
	}
	
	/**
	 * Uses the first list entry whose name equals the normalized country, ignoring case. No match
	 * leaves the country unset, and any failure, such as in the list fetch, is logged without
	 * failing the address.
	 */
	private static void setCountry(Organization org, String country, AddressType address) {
		try {
			if (StringUtil.isValid(country)) {
				country = checkCountryString(country);
				ListType countriesList = RestHelper.getList(org, "Countries");
				if (countriesList != null && countriesList.getListEntriesCount() > 0) {
					for (ListValueType listValue : countriesList.getListEntries()) {
						if (country.equalsIgnoreCase(listValue.getName())) {
							ListValueRefType ref = new ListValueRefType();
							ref.setID(listValue.getID());
							ref.setName(listValue.getName());
							address.setCountry(ref);
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Error setting country to address.", ex);
		}
	}

	/**
	 * Trims the name and maps a few short or local names to the names the list uses, e.g. " uk"
	 * becomes "United Kingdom"; anything else passes through trimmed.
	 */
	private static String checkCountryString(String country) {
		String ret = country.trim();
		if ("Ísland".equalsIgnoreCase(ret)) ret = "Iceland";
		else if ("USA".equalsIgnoreCase(ret)) ret = "United States";
		else if ("UK".equalsIgnoreCase(ret)) ret = "United Kingdom";
		return ret;
	}
	
}
