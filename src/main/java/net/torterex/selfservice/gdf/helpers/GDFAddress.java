package net.torterex.selfservice.gdf.helpers;

import is.hugvit.util.Util;

import java.util.Vector;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.GDFLists;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Builds a GDF AddressType from a self-service Address.
 */
public final class GDFAddress {
	private static Logger logger = Logger.getLogger(GDFAddress.class);
	
	/**
	 * Fields that fail StringUtil.isValid are left unset. A failure while setting the country is
	 * only logged, and the address is still returned.
	 */
	public final static AddressType createAddressType(DocumentService docService, Address address) {

		AddressType addressType = new AddressType();

		// Set the null ID.
		addressType.setID(GDFDataHelper.GoProNullID);
		
		// Postcode
		if (StringUtil.isValid(address.getPostcode()))
			addressType.setPostCode(address.getPostcode());

		// City
		if (StringUtil.isValid(address.getCity()))
			addressType.setCity(address.getCity());
		
		// State
		if (StringUtil.isValid(address.getState()))
			addressType.setState(address.getState());

		// Country.
		setCountry(docService, address.getCountry(), addressType);

		// Split the street name into the street name and the house number.
		Vector<String> v = Util.split(address.getStreetName(), " ");
		if ((v != null) && (v.size() > 0)) {
			if (v.size() > 1) {
				// Check out if the last element is a number or a string. A number represents
				// the house number, while a string represents that the street number has been omitted.
				String lastElem = v.lastElement();
				// Only the first character of the last token is tested, so "Main Street 12b" gives
				// street "Main Street" and number "12b". "Main Street b12" stays whole.
				char first = lastElem.charAt(0);
				try {
					// Check if the string is a number.
					Integer.parseInt(String.valueOf(first));

					// Remove last element.
					v.removeElementAt(v.size() - 1);

					// Create the common street name (without house number).
					addressType.setStreetName(Util.expand(v, " ").trim());

					// Set the house number.
					if (StringUtil.isValid(lastElem))
						addressType.setStreetNumber(lastElem);
				} catch (NumberFormatException ex) {
					// The last token does not start with a digit, so the whole original street
					// string is kept untrimmed.
					addressType.setStreetName( address.getStreetName());
				}
			} else {
				// Only set the street name (proper street name).
				addressType.setStreetName( address.getStreetName());
			}
		}
		return addressType;
	}
	
	/**
	 * Fetches the Countries list on every call. If no entry matches, or any exception occurs, the
	 * country stays unset.
	 */
	private final static void setCountry(DocumentService docService, String country, AddressType address) {
		try {
			if (StringUtil.isValid(country)) {
				// Check the country string.
				country = checkCountryString(country);
	
				// Get the List value items from GoPro.
				ListType countriesList = GDFDataHelper.getList(docService, GDFLists.COUNTRY_LIST);
				if (countriesList != null && countriesList.getListEntriesCount() > 0) {
	
					// Loop the List value items.
					for (ListValueType listValue : countriesList.getListEntries()) {
						// Check if this is the same country as the address has.
						if (country.equalsIgnoreCase(listValue.getName())) {
							// Create the list item reference.
							ListValueRefType ref = new ListValueRefType();
							ref.setID(listValue.getID());
							ref.setName(listValue.getName());
							address.setCountry(ref);
	
							// No need to continue.
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Error setting country to address.", ex);
		}
	}
	
	/**
	 * Maps a few local or short forms to the names used in the Countries list, ignoring case.
	 * Any other input is returned trimmed.
	 */
	private final static String checkCountryString(String country) {
		String ret = country.trim();

		if ("\u00cdsland".equalsIgnoreCase(ret)) {
			ret = "Iceland";
		} else if ("USA".equalsIgnoreCase(ret)) {
			ret = "United States";
		} else if ("UK".equalsIgnoreCase(ret)) {
			ret = "United Kingdom";
		}
		return ret;
	}
}
