/*
 * Builds GDF phone number entries from a home number and a mobile number, typing each with a value
 * from the remote "PhoneNumberTypes" list. The result holds zero, one or two entries, with home
 * first, and is never null. A missing list or missing type is logged and that number is dropped.
 */
package net.torterex.selfservice.gdf.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.data.PhoneNumberType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;

public class GDFPhoneNumber {

	private static final Logger logger = Logger.getLogger(GDFPhoneNumber.class);
	
	public static List<PhoneNumberType> createPhoneNumberTypes(DocumentService service, String homeNumber, String mobileNumber) throws GdfServiceException {
		List<PhoneNumberType> list = new ArrayList<PhoneNumberType>();
		// The remote list is fetched only when at least one number is usable, so two blank numbers
		// cost no service call.
		if (StringUtil.isValid(homeNumber) || StringUtil.isValid(mobileNumber)) {
			ListType lt = GDFDataHelper.getList(service, "PhoneNumberTypes");
			if (lt != null && lt.getListEntriesCount() > 0) {
				if (StringUtil.isValid(homeNumber)) {
					// The home type is looked up with the candidate names Private and Home; a null
					// result drops the home number.
					ListValueType homeNumberType = GDFDataHelper.getListValueType(Arrays.asList("Private", "Home"), lt);
					if (homeNumberType != null) {
						PhoneNumberType homePhone = new PhoneNumberType();
						homePhone.setNumber(homeNumber);
						// Each new entry carries GoProNullID and references its type through the
						// ID and name copied from the list value.
						homePhone.setID(GDFDataHelper.GoProNullID);
						ListValueRefType lvr = new ListValueRefType();
						lvr.setID(homeNumberType.getID());
						lvr.setName(homeNumberType.getName());
						homePhone.setType(lvr);
						list.add(homePhone);
					} else {
						logger.warn("GDF: The Home Phone Number type was not found in the PhoneType List.");
					}
				}
				if (StringUtil.isValid(mobileNumber)) {
					ListValueType mobileNumberType = GDFDataHelper.getListValueType("Mobile", lt);
					if (mobileNumberType != null) {
						PhoneNumberType mobilePhone = new PhoneNumberType();
						mobilePhone.setNumber(mobileNumber);
						mobilePhone.setID(GDFDataHelper.GoProNullID);
						ListValueRefType lvr = new ListValueRefType();
						lvr.setID(mobileNumberType.getID());
						lvr.setName(mobileNumberType.getName());
						mobilePhone.setType(lvr);
						list.add(mobilePhone);
					} else {
						logger.warn("GDF: The Mobile Phone Number type was not found in the PhoneType List.");
					}
				}
			} else {
				logger.warn("GDF: Phone Number List Type from GDF is empty.");
			}
		}
		return list;
	}

}
