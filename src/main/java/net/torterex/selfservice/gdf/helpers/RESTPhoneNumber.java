/*
 * Builds phone number entries for the GDF data model from a home number and a mobile number
 * string. The one method loads the organization's PhoneNumberTypes list once and looks up the
 * matching list value for each given number. It then wraps the number together with a reference to
 * that type's ID and name. A number whose type is not found in the list is skipped with a warning,
 * so callers get back zero, one or two entries.
 */
package net.torterex.selfservice.gdf.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.data.PhoneNumberType;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.RestHelper;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;

public class RESTPhoneNumber {
    private static final Logger logger = Logger.getLogger(RESTPhoneNumber.class);

    /**
     * Returns an empty list, never null, when neither number passes StringUtil.isValid, when the
     * type list is null or empty, or when no type matches. For example, a valid home number with
     * an invalid mobile number yields at most one entry, of the home type.
     */
    public static List<PhoneNumberType> createPhoneNumberTypes(Organization org, String homeNumber, String mobileNumber) throws GoProDataStoreException {
        List<PhoneNumberType> list = new ArrayList<PhoneNumberType>();

        if (StringUtil.isValid(homeNumber) || StringUtil.isValid(mobileNumber)) {
            // Load the list containing the phone number types
            ListType lt = RestHelper.getList(org, "PhoneNumberTypes");
            if (lt != null && lt.getListEntriesCount() > 0) {

                // Creating the home phone number
                if (StringUtil.isValid(homeNumber)) {
                    // The home type is looked up with two candidate names, Private and Home, while
                    // the mobile type below is looked up with the single name Mobile.
                    ListValueType homeNumberType = GDFDataHelper.getListValueType(Arrays.asList("Private","Home"),lt);
                    if (homeNumberType != null) {
                        PhoneNumberType homePhone = new PhoneNumberType();
                        homePhone.setNumber(homeNumber);
                        homePhone.setID(GDFDataHelper.GoProNullID);

                        // Setting the list value ref for the phonen number type
                        ListValueRefType lvr = new ListValueRefType();
                        // Only the ID and name of the found list value are copied into a new
                        // reference, so the entry does not hold the list value object itself.
                        lvr.setID(homeNumberType.getID());
                        lvr.setName(homeNumberType.getName());
                        homePhone.setType(lvr);
                        list.add(homePhone);
                    } else {
                        logger.warn("GDF: The Home Phone Number type was not found in the PhoneType List.");
                    }
                }

                // Creating the mobile phone number
                if (StringUtil.isValid(mobileNumber)) {
                    ListValueType mobileNumberType = GDFDataHelper.getListValueType("Mobile",lt);
                    if (mobileNumberType != null) {
                        PhoneNumberType mobilePhone = new PhoneNumberType();
                        mobilePhone.setNumber(mobileNumber);
                        mobilePhone.setID(GDFDataHelper.GoProNullID);

                        // Setting the list value ref for the phonen number type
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
                // Reached both when the list is null and when it has no entries; both numbers are
                // then dropped and an empty list is returned.
                logger.warn("GDF: Phone Number List Type from GDF is empty.");
            }
        }
        return list;
    }
}
