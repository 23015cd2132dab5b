/*
 * Resolves placeholder keys from form templates to values taken from a User, a Company or the
 * FormTemplate itself. Keys shaped like prefix.meta.name are read from the object's metadata;
 * other keys are mapped to a ComputedKey constant by getKey, whose parsing depends on the template
 * version, with getLegacyKey as the fallback for a fixed set of older user keys. The User and
 * Company lookups return an empty string when the key matches nothing, the object is null or the
 * address is missing.
 */
package net.torterex.selfservice.impl.renderers;

import is.hugvit.util.Util;

import java.util.Vector;

import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.User;

public class GoProFormHelper {
    /**
     * Constant names are the targets of ComputedKey.valueOf, so each must equal the uppercased
     * field part of a template key, with COMPANY in front for company fields; renaming one changes
     * which keys resolve.
     */
    private enum ComputedKey {
        USERNAME,
        FIRSTNAME,
        FULLNAME,
        MIDDLENAME,
        LASTNAME,
        INITIALS,
        EMAIL,
        SSN,
        PHONE,
        PHONENUMBER,        
        MOBILE,
        MOBILEPHONENUMBER,
        ADDRESS,
        STREETNAME,
        POSTCODE,
        CITY,
        COUNTRY,
        STATE,
        FAMILYNUMBER,
        LANGUAGE,
        COMPANYNAME,
        COMPANYADDRESS,
        COMPANYSTREETNAME,
        COMPANYCITY,
        COMPANYPOSTCODE,
        COMPANYCOUNTRY
    }

    public static String getComputedValue(String key, User user, GoProFormTemplate.GoProFormType version) {
        // Metadata keys are tested first, so a key such as [user.meta.dept] never reaches the enum
        // lookup; company constants resolved here fall to the default and give an empty string.
        if (isMetaDataKey("user", key)) {
            return getMetaDataValue(key, user);
        }

        ComputedKey ck = getKey(key, version);
        if (ck != null && user != null) {
            Address address = user.getAddress();
            switch (ck) {
                case USERNAME:
                    return user.getUsername();
                case FULLNAME:
                    return user.getFullname();
                case FIRSTNAME:
                    return user.getFirstName();
                case MIDDLENAME:
                    return user.getMiddleName();
                case LASTNAME:
                    return user.getLastName();
                case INITIALS:
                    return user.getInitials();
                case EMAIL:
                    return user.getEmail();
                case SSN:
                    return user.getIdNumber();
                case PHONE:
                case PHONENUMBER:
                    return user.getHomephoneNumber();
                case MOBILE:
                case MOBILEPHONENUMBER:
                    return user.getMobilephoneNumber();
                case LANGUAGE:
                    return user.getLocale();
                case ADDRESS:
                case STREETNAME:
                    // ADDRESS and STREETNAME both give the street name, and a user without an
                    // address gets an empty string.
                    return address != null ? address.getStreetName() : "";
                case CITY:
                    return address != null ? address.getCity() : "";
                case COUNTRY:
                    return address != null ? address.getCountry() : "";
                case POSTCODE:
                    return address != null ? address.getPostcode() : "";
                case STATE:
                    return address != null ? address.getState() : "";
                default:
                    return "";
            }
        }
        return "";
    }

    private static String getMetaDataValue(String key, BaseDocument doc) {
        if (key != null && doc != null) {
            // Brackets are removed and the key lowercased before splitting on dots, e.g.
            // [User.Meta.Dept] becomes user.meta.dept, three parts, so the lookup key is dept; any
            // other part count gives an empty string. The first metadata entry matching
            // case-insensitively wins.
            String metaKey = key.replace("[", "").replace("]", "").toLowerCase();
            Vector v = is.hugvit.util.Util.split(metaKey, ".");
            if (v != null && v.size() == 3) {
                String lookupKey = (String) v.lastElement();
                for (MetaData meta : doc.getMetadata()) {
                    if (meta.getKey().equalsIgnoreCase(lookupKey)) {
                        return meta.getValue();
                    }
                }
            }
        }
        return "";
    }

    public static String getComputedValue(String key, Company com, GoProFormTemplate.GoProFormType version) {
        // Mirrors the user overload with the company prefix, and only company constants return a
        // value here; user constants land in the default branch.
        if (isMetaDataKey("company", key)) {
            return getMetaDataValue(key, com);
        }

        ComputedKey ck = getKey(key, version);
        if (ck != null && com != null) {
            Address address = com.getAddress();
            switch (ck) {
                case COMPANYNAME:
                    return com.getName();
                case COMPANYADDRESS:
                case COMPANYSTREETNAME:
                    return address != null ? address.getStreetName() : "";
                case COMPANYCITY:
                    return address != null ? address.getCity() : "";
                case COMPANYCOUNTRY:
                    return address != null ? address.getCountry() : "";
                case COMPANYPOSTCODE:
                    return address != null ? address.getPostcode() : "";
                default:
                    return "";
            }
        }
        return "";
    }

    public static String getComputedValue(String val, FormTemplate ft) {
        String value = "";
        // Every occurrence of form. is removed after lowercasing and stripping brackets, so
        // [Form.Subject] becomes subject; a key other than subject, category or description yields
        // an empty string.
        String key = val.toLowerCase().replace("[", "").replace("]", "").replace("form.", "");
        if ("subject".equalsIgnoreCase(key)) {
            value = ft.getSubject();
        } else if ("category".equalsIgnoreCase(key)) {
            value = ft.getCategory();
        } else if ("description".equalsIgnoreCase(key)) {
            value = ft.getDescription();
        }
        return value;
    }

    private static boolean isMetaDataKey(String prefix, String key) {
        if (key != null) {
            String metaKey = key.replace("[", "").replace("]", "").toLowerCase();
            // Only the start is compared, so prefix user matches user.meta.x but not
            // company.meta.x.
            if (metaKey.startsWith(prefix.toLowerCase() + ".meta.")) {
                return true;
            }
        }
        return false;
    }

    private static ComputedKey getKey(String key, GoProFormTemplate.GoProFormType version) {
        ComputedKey ck = null;
        try {
            String lookupKey = key;
            Vector v = is.hugvit.util.Util.split(key.replace("[", "").replace("]", ""), ".");

            // V1 uses the second of exactly two parts, e.g. [User.Email] gives EMAIL; with any
            // other part count the raw key, brackets included, goes to valueOf, which then fails
            // and falls back to the legacy names.
            if (GoProFormTemplate.GoProFormType.GOPRO_FORM_V1.equals(version)) {
                if (v != null && v.size() == 2) {
                    lookupKey = ((String) v.get(1)).toUpperCase();
                }
                ck = ComputedKey.valueOf(lookupKey);
            } else if (GoProFormTemplate.GoProFormType.GOPRO_FORM_V2.equals(version)) {
                // V2 takes the last part of a three-part key or the second of a two-part key;
                // company keys keep their prefix, so [Company.Info.City] gives COMPANYCITY while
                // [User.Info.City] gives CITY.
                if (v != null && v.size() == 3) {
                    String prefix = (String) v.get(0);
                    if ("company".equals(prefix.toLowerCase())) {
                        lookupKey = prefix.toUpperCase() + ((String) v.get(2)).toUpperCase();    
                    } else {
                        lookupKey = ((String) v.get(2)).toUpperCase();
                    }                    
                } else if (v != null && v.size() == 2) {
                    String prefix = (String) v.get(0);
                    if ("company".equals(prefix.toLowerCase())) {
                        lookupKey = prefix.toUpperCase() + ((String) v.get(1)).toUpperCase();
                    } else {
                        lookupKey = ((String) v.get(1)).toUpperCase();
                    }
                }
                // A part that names no constant throws IllegalArgumentException here, which sends
                // the original key to getLegacyKey.
                ck = ComputedKey.valueOf(lookupKey);
            }
        } catch (IllegalArgumentException ex) {
            // no matching enum constant; try the legacy key names
            ck = getLegacyKey(key);
        }
        // For a version other than V1 and V2, ck stays null and no legacy lookup is tried, so the
        // callers return an empty string.
        return ck;
    }

    /**
     * Only an exact, case-sensitive match of the full bracketed key counts, so just these six user
     * fields have a legacy spelling; anything else gives null and so an empty computed value.
     */
    private static ComputedKey getLegacyKey(String key) {
        if (key.equals("[GoPro.DetailedUserData.Users.UserName]"))
            return ComputedKey.USERNAME;
        if (key.equals("[GoPro.DetailedUserData.Users.FirstName]"))
            return ComputedKey.FIRSTNAME;
        if (key.equals("[GoPro.DetailedUserData.Users.MiddleName]"))
            return ComputedKey.MIDDLENAME;
        if (key.equals("[GoPro.DetailedUserData.Users.LastName]"))
            return ComputedKey.LASTNAME;
        if (key.equals("[GoPro.DetailedUserData.Users.Initials]"))
            return ComputedKey.INITIALS;
        if (key.equals("[GoPro.DetailedUserData.Users.Email]"))
            return ComputedKey.EMAIL;

        return null;
    }

}
