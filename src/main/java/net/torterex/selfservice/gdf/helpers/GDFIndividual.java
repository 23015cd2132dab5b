/*
 * Finds or creates the individual document for a self-service User in the remote GDF service and
 * returns its id. createIndividual first runs lookupIndividual, which makes up to three header
 * searches on form type 1009 and stops at the first hit: by id number, then by email plus full
 * name, then by email alone. If nothing matches, createIndividualType fills the initiation data
 * with the user's name, email, id number, phone numbers, address, a SelfServiceId metadata entry
 * and, if one is stored, a profile photo. That single document is sent to createDocuments. Service
 * errors are rethrown as GoProDataStoreException.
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
import net.torterex.gdf.data.DocumentCollectionType;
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
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public final class GDFIndividual {

    private static final Log logger = SelfServiceEngine.getLogger();

    /**
     * A found id returns early. Otherwise exactly one id must come back for the single document
     * sent, and a null array or any other count is rejected.
     */
    public static final String createIndividual(DocumentService service, User user) throws GoProDataStoreException {

        String goproId = null;
        try {
            goproId = lookupIndividual(service, user);
            if (goproId != null) {
                return goproId;
            }

            IndividualType ind = createIndividualType(service, user);

            DocumentCollectionType coll = new DocumentCollectionType();
            coll.addDocument(ind);

            String[] ids = service.createDocuments(coll);

            if (ids == null || ids.length != 1) {
                throw new GoProDataStoreException("Invalid response from GDF Service");
            }

            goproId = ids[0];

        } catch (GdfServiceException ex) {
            throw new GoProDataStoreException(ex);
        }

        return goproId;
    }

    private static final IndividualType createIndividualType(DocumentService service, User user) throws GoProDataStoreException, GdfServiceException {

        IndividualType ind = (IndividualType) GDFDataHelper.getDocumentInitiationData(service, 1009, null, null);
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
        // A valid stored id number is used first. Failing that, the username becomes the id number
        // only if it is exactly ten characters and all digits. For example, a ten-digit username
        // is copied, while "jdoe" or a nine-digit username leaves the id number unset.
        if (StringUtil.isValid(user.getIdNumber())) {
            ind.setIDNumber(user.getIdNumber());
        } else if (user.getUsername().length() == 10 && StringUtils.isNumeric(user.getUsername())) {
            ind.setIDNumber(user.getUsername());
        }

        // GDFPhoneNumber builds the list from the home and mobile numbers. Every entry is appended
        // to any numbers the template already holds.
        List<PhoneNumberType> numberList = GDFPhoneNumber.createPhoneNumberTypes(service, user.getHomephoneNumber(), user.getMobilephoneNumber());
        for (PhoneNumberType pnt : numberList) {
            ind.addPhoneNumber(pnt);
        }

        AddressType addressType = GDFAddress.createAddressType(service, user.getAddress());
        // If the template already holds one address, that slot is replaced so the individual does
        // not get two addresses. With zero addresses, or two or more, the new one is appended.
        if (ind.getAddressesCount() == 1) {
            ind.setAddress(0, addressType);
        } else {
            ind.addAddress(addressType);
        }

        // Set metadata
        MetaDataType meta = new MetaDataType();
        meta.setName("SelfServiceId");
        meta.setValue(user.getId());
        meta.setValueType(MetaValueType.STRING);
        ind.addMetaDataEntry(meta);

        // Add Profile Image
        try {
            if (StringUtil.isValid(user.getProfileImage())) {
                // The image bytes are read from the Bird database under "profile-" followed by the
                // username. The profileImage value only supplies the attachment's file name and,
                // through its extension, the MIME type. For example, "a/b/me.PNG" gives the file
                // name me.PNG and the type image/png.
                String filename = "profile-" + user.getUsername();
                BirdFile profileFile = SelfServiceEngine.getBirdSession().getDatabase().getFileByName(filename);
                if (profileFile != null) {
                    byte[] image = IOUtils.toByteArray(profileFile.getBody());
                    FileAttachmentType ft = new FileAttachmentType();
                    ft.setEncoding("UTF-8");
                    ft.setFileName(FilenameUtils.getName(user.getProfileImage()));
                    ft.setFileSize(image.length);
                    ft.setMimeType("image/" + FilenameUtils.getExtension(ft.getFileName()).toLowerCase());
                    ft.setStream(image);
                    ind.setPhoto(ft);
                }
            }
        } catch (BirdException ex) {
            logger.error("Could not retrieve profile image: " + ex.getMessage());
        } catch (IOException ex) {
            logger.error("Could not retrieve profile image: " + ex.getMessage());
        }

        return ind;
    }

    private static String lookupIndividual(DocumentService service, User user) throws GoProDataStoreException, GdfServiceException {

        // If the datastore.force.contacts setting parses as true, all searches are skipped and
        // null is returned, so a new individual is created each time.
        if (Boolean.parseBoolean(SelfServiceEngine.getConfig("datastore.force.contacts"))) {
            logger.info("Force new clients enabled, matching client search in GoPro disabled.");
            return null;
        }

        String individualId = null;

        DocumentFilterType filter = new DocumentFilterType();
        filter.setID(GDFDataHelper.GoProNullID);
        filter.setSubject("");
        filter.setDocumentFormType(1009);
        filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
        filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
        // Only these three columns are requested instead of the default set. The lookup itself
        // reads just each row's id.
        filter.setLoadDefaultColumns(false);
        filter.setLoadColumns(Arrays.asList("_IDNumber", "_subject", "_emailAddresses"));

        FlexibleDataSetType dataset = null;

        // The id-number search runs only when the id number is valid. The same filter object is
        // reused by the later searches, each replacing its custom filter.
        if (StringUtil.isValid(user.getIdNumber())) {
            BinaryFilterExpressionType idNumberFilter = new BinaryFilterExpressionType();
            idNumberFilter.setPropertyName("_IDNumber");
            idNumberFilter.setOperator(FilterOperatorType.EQUAL);
            idNumberFilter.setValue(user.getIdNumber());

            filter.setCustomFilter(idNumberFilter);
            dataset = service.getDocumentHeaders(filter);
            if (dataset != null && dataset.getData() != null && dataset.getData().getRowsCount() > 0) {
                individualId = dataset.getData().getRow(0).getID();
                logger.info("Found existing Individual in GoPro using Id-Number");
            }
        }

        if (individualId == null) {

            // The second search needs both the email and the full name to match.
            ConjunctionListType filterList = new ConjunctionListType();

            BinaryFilterExpressionType emailFilter = new BinaryFilterExpressionType();
            emailFilter.setPropertyName("_emailAddresses");
            emailFilter.setOperator(FilterOperatorType.CONTAINSONE);
            emailFilter.setInValues(Arrays.asList(user.getEmail()));

            BinaryFilterExpressionType fullnameFilter = new BinaryFilterExpressionType();
            fullnameFilter.setPropertyName("_subject");
            fullnameFilter.setOperator(FilterOperatorType.EQUAL);
            fullnameFilter.setValue(user.getFullname());


            filterList.addElement(emailFilter);
            filterList.addElement(fullnameFilter);


            filter.setCustomFilter(filterList);
            dataset = service.getDocumentHeaders(filter);
            if (dataset != null && dataset.getData() != null && dataset.getData().getRowsCount() > 0) {
                individualId = dataset.getData().getRow(0).getID();
                logger.info("Found existing Individual in GoPro using Email and Fullname");
            }

            if (individualId == null) {
                // The last search reuses emailFilter on its own. For example, an existing
                // individual whose subject differs from the user's full name but who has the same
                // email is matched here.
                filter.setCustomFilter(emailFilter);
                dataset = service.getDocumentHeaders(filter);
                if (dataset != null && dataset.getData() != null && dataset.getData().getRowsCount() > 0) {
                    individualId = dataset.getData().getRow(0).getID();
                    logger.info("Found existing Individual in GoPro using Email only");
                }
            }
        }

        if (individualId == null) {
            logger.info("Individual does not already exist in the Remote GoPro, needs to be created.");
        }

        return individualId;
    }
}
