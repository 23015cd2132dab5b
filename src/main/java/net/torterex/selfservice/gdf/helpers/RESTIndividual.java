/*
 * Finds or creates an Individual record (form type 1009) in a remote GoPro organization for a
 * SelfService user and returns its ID. createIndividual first calls lookupIndividual, which tries
 * up to three queries in turn: ID number, then email plus full name, then email alone. It keeps
 * the first row of the first query that matches. Only when no query matches does
 * createIndividualType build a document from the service's initiation data, and
 * RestHelper.createIndividual then submits it. Service failures reach callers as
 * GoProDataStoreException.
 */
package net.torterex.selfservice.gdf.helpers;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdFile;
import is.hugvit.log.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.ConjunctionListType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.NameType;
import net.torterex.gdf.data.PhoneNumberType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.RestHelper;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is a utility class used for the creation of IndividualTypes for
 * users
 * 
 * 
 */
public final class RESTIndividual
{

    /**
     * Logging class for errors and other messages
     */
    private static final Log logger = SelfServiceEngine.getLogger();

    /**
     * Create Individual
     * 
     * @param organization
     *            The organization
     * @param user
     *            The user to create the Individual for
     * @return The new GoPro Individual ID
     * @throws GoProDataStoreException
     */
    public static final String createIndividual(
            final Organization organization, final User user)
            throws GoProDataStoreException
    {
        String goproId = null;
        try
        {
            // The lookup runs before any create, so repeated calls for the same user return the
            // existing Individual instead of making a duplicate. Any non-null ID ends the method
            // early.
            goproId = lookupIndividual(organization, user);
            if (goproId != null)
            {
                return goproId;
            }

            IndividualType ind = createIndividualType(organization, user);
            goproId = RestHelper.createIndividual(organization, ind);
            // A null ID from the create service counts as a failure, so this method never returns
            // null to its callers.
            if (goproId == null)
            {
                throw new GoProDataStoreException(
                        "Could not create Individual, Service returned null");
            }
        }
        catch (GdfServiceException ex)
        {
            // A GdfServiceException from the lookup, the build or the create is wrapped here, so
            // callers only need to handle GoProDataStoreException.
            throw new GoProDataStoreException(ex);
        }
        return goproId;
    }

    /**
     * Build and return the IndividualType containing all Individual information
     * 
     * @param organization
     *            The organization we are creating the document for
     * @param user
     *            The SelfService user
     * @return The IndividualType
     * @throws GoProDataStoreException
     */
    private static final IndividualType createIndividualType(
            final Organization organization, final User user)
            throws GoProDataStoreException, GdfServiceException
    {
        // The initiation data for form 1009, requested with no parent, supplies the defaults. The
        // cast assumes the service returns an IndividualType for this form.
        IndividualType ind =
            (IndividualType) RestHelper.getDocumentInitiationData(
                organization, 1009, null, null);

        // Resetting the ID to the GoPro null ID marks the document as a new one to be created.
        ind.setID(GDFDataHelper.GoProNullID);
        ind.setSubject(user.getFullname());
        NameType name = new NameType();
        name.setFirstName(user.getFirstName());
        name.setLastName(user.getLastName());
        name.setMiddleName(user.getMiddleName());
        name.setInitials(user.getInitials());
        ind.setName(name);
        ind.setVisible(true);
        ind.addEmailAddress(user.getEmail());

        // An explicit ID number wins. Otherwise the username is used only when it is exactly ten
        // digits: "1234567890" becomes the ID number, while "jdoe" or "12345678" leaves it unset.
        if (StringUtil.isValid(user.getIdNumber()))
        {
            ind.setIDNumber(user.getIdNumber());
        } else if (user.getUsername().length() == 10
                && StringUtils.isNumeric(user.getUsername()))
        {
            ind.setIDNumber(user.getUsername());
        }

        // The home and mobile numbers are converted by RESTPhoneNumber, and each resulting entry
        // is appended to the Individual.
        List<PhoneNumberType> numberList =
                RESTPhoneNumber.createPhoneNumberTypes(organization,
                        user.getHomephoneNumber(), user.getMobilephoneNumber());
        for (PhoneNumberType pnt : numberList)
        {
            ind.addPhoneNumber(pnt);
        }

        AddressType addressType = RESTAddress.createAddressType(organization,
                user.getAddress());
        // When the initiation data already holds exactly one address, slot 0 is overwritten so the
        // user's address replaces that default instead of sitting beside it. With zero or several
        // addresses, the new address is appended.
        if (ind.getAddressesCount() == 1)
        {
            ind.setAddress(0, addressType);
        }
        else
        {
            ind.addAddress(addressType);
        }

        // This metadata entry ties the GoPro Individual back to the SelfService user ID.
        MetaDataType meta = new MetaDataType();
        meta.setName("SelfServiceId");
        meta.setValue(user.getId());
        meta.setValueType(MetaValueType.STRING);
        ind.addMetaDataEntry(meta);
        
        try
        {
            // A photo is attached only when the user has a profile image value. The file itself is
            // fetched from the Bird database by "profile-" plus the username. The stored image
            // path only supplies the attachment's file name and extension.
            if (StringUtil.isValid(user.getProfileImage()))
            {
                // Attach the stored profile image as the Individual's photo
                String filename = "profile-"+user.getUsername();
                BirdFile profileFile = SelfServiceEngine.getBirdSession().getDatabase().getFileByName(filename);
                if (profileFile != null)
                {
                    byte[] image = IOUtils.toByteArray(profileFile.getBody());
                    FileAttachmentType ft = new FileAttachmentType();
                    ft.setEncoding("UTF-8");
                    ft.setFileName(FilenameUtils.getName(user.getProfileImage()));
                    ft.setFileSize(image.length);
                    // The MIME type comes from the lower-cased extension, so "me.PNG" gives
                    // "image/png".
                    ft.setMimeType("image/" + FilenameUtils.getExtension(ft.getFileName()).toLowerCase());
                    ft.setStream(image);
                    ind.setPhoto(ft);
                }
            }
        } 
        catch (BirdException ex)
        {
            // Bird and IO errors while reading the image are only logged, so the Individual is
            // still returned, just without a photo.
            logger.error("Could not retrieve profile image: " + ex.getMessage());
        }
        catch (IOException ex)
        {
            logger.error("Could not retrieve profile image: " + ex.getMessage());
        }
        
        return ind;
    }

    /**
     * Lookup any existing individual using a IndividualType filter expression
     * 
     * @param organization
     *            The destination organization
     * @param user
     *            The SelfService user
     * @return The individualId found or null of no Individual found
     * @throws GoProDataStoreException
     * @throws GdfServiceException
     */
    private static String lookupIndividual(final Organization organization,
            final User user) throws GoProDataStoreException,
            GdfServiceException
    {
        // Stays null unless one of the queries below returns at least one row.
        String individualId = null;

        DocumentFilterType filter = new DocumentFilterType();
        filter.setID(GDFDataHelper.GoProNullID);
        filter.setSubject("");
        filter.setDocumentFormType(1009);
        filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
        filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
        // Only the three columns the filters use are loaded, and only the row ID is read from the
        // result.
        filter.setLoadDefaultColumns(false);
        filter.setLoadColumns(Arrays.asList(new String[]
        {
            "_IDNumber", "_subject", "_emailAddresses"
        }));

        FlexibleDataSetType dataset = null;

        // First, perform a lookup in using the Id-Number is it is given
        if (StringUtil.isValid(user.getIdNumber()))
        {
            BinaryFilterExpressionType idNumberFilter =
                    new BinaryFilterExpressionType();
            idNumberFilter.setPropertyName("_IDNumber");
            idNumberFilter.setOperator(FilterOperatorType.EQUAL);
            idNumberFilter.setValue(user.getIdNumber());
            filter.setCustomFilter(idNumberFilter);
            // The first query matches the ID number exactly and runs only when the user has one.
            dataset = RestHelper.query(organization, filter);
            // Both the dataset and its data are checked before counting rows. If several rows
            // match, the first one is taken.
            if (dataset != null && dataset.getData() != null
                    && dataset.getData().getRowsCount() > 0)
            {
                individualId = dataset.getData().getRow(0).getID();
                logger.info("Found existing Individual in GoPro using Id-Number");
            }
        }

        // If we have not found the individual, lookup using email and fullname
        if (individualId == null)
        {
            // The second query requires both conditions: the email address list contains the
            // user's email, and the subject equals the full name.
            ConjunctionListType filterList = new ConjunctionListType();

            BinaryFilterExpressionType emailFilter =
                    new BinaryFilterExpressionType();
            emailFilter.setPropertyName("_emailAddresses");
            emailFilter.setOperator(FilterOperatorType.CONTAINSONE);
            emailFilter.setInValues(Arrays.asList(new String[]
            {
                user.getEmail()
            }));

            BinaryFilterExpressionType fullnameFilter =
                    new BinaryFilterExpressionType();
            fullnameFilter.setPropertyName("_subject");
            fullnameFilter.setOperator(FilterOperatorType.EQUAL);
            fullnameFilter.setValue(user.getFullname());

            filterList.addElement(emailFilter);
            filterList.addElement(fullnameFilter);
            // The same filter object is reused. Setting the custom filter replaces the ID number
            // expression and keeps the form type, status and column settings.
            filter.setCustomFilter(filterList);
            dataset = RestHelper.query(organization, filter);
            if (dataset != null && dataset.getData() != null
                    && dataset.getData().getRowsCount() > 0)
            {
                individualId = dataset.getData().getRow(0).getID();
                logger.info("Found existing Individual in GoPro using Email and Fullname");
            }

            // If still not found individual, lookup using email only
            if (individualId == null)
            {
                // The last query reuses the email expression on its own, so an Individual whose
                // name differs but whose email matches is still found.
                filter.setCustomFilter(emailFilter);
                dataset = RestHelper.query(organization, filter);
                if (dataset != null && dataset.getData() != null
                        && dataset.getData().getRowsCount() > 0)
                {
                    individualId = dataset.getData().getRow(0).getID();
                    logger.info("Found existing Individual in GoPro using Email only");
                }
            }
        }

        // Logged only when all attempted queries found nothing, and null is then returned.
        if (individualId == null)
        {
            logger.info("Individual does not already exist in the "
                    + "Remote GoPro, needs to be created.");
        }
        return individualId;
    }
}
