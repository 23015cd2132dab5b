/*
 * Finds or creates the contact document that links a user's individual document to a company
 * document in the remote GDF service, and returns its id. createContact tries lookupContact first;
 * if the lookup fails, the error is only logged and creation goes ahead. When no valid id is
 * found, createContactType fills the initiation data for form type 1010, requested under the
 * company's GoPro id. It adds the user's full name, the company and individual references, at most
 * one email and the username as id number. That single document is sent to createDocuments. Both
 * GoPro ids must already be present in the reference objects passed in.
 */
package net.torterex.selfservice.gdf.helpers;

import is.hugvit.log.Log;

import java.util.Arrays;

import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CompanyRefType;
import net.torterex.gdf.data.ConjunctionListType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.IndividualRefType;
import net.torterex.gdf.data.NameType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProCompanyReference;
import net.torterex.selfservice.data.gopro.GoProIndividualReference;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.util.StringUtil;

public final class GDFContact {

    private static final Log logger = SelfServiceEngine.getLogger();

    /**
     * The inner try swallows a GdfServiceException from the lookup, so a failed search leads to
     * creating a contact. Errors while building or sending the document still reach the outer
     * catch and become GoProDataStoreException.
     */
    public static String createContact(DocumentService service, Organization destination, User user, Company com, GoProIndividualReference individualRef, GoProCompanyReference companyRef) throws GoProDataStoreException {

        String contactId = null;

        try {
            try {
                String existingGoProContactlId = lookupContact(service, destination, user, companyRef);
                // The check uses StringUtil.isValid rather than a null test. Any id that isValid
                // rejects is treated as not found, and a new contact is created.
                if (StringUtil.isValid(existingGoProContactlId)) {
                    return existingGoProContactlId;
                }
            } catch (GdfServiceException ex) {
                logger.warn("Error in Contact lookup: " + ex.getMessage() + ".  Will continue to create contact.");
            }

            ContactType contactType = createContactType(service, user, com, individualRef, companyRef);

            DocumentCollectionType coll = new DocumentCollectionType();
            coll.addDocument(contactType);

            String[] ids = service.createDocuments(coll);

            // Exactly one document was sent, so a null array or any count other than one is
            // treated as a bad response.
            if (ids == null || ids.length != 1) {
                throw new GoProDataStoreException("Invalid response from GDF Service");
            }

            contactId = ids[0];

        } catch (GdfServiceException ex) {
            throw new GoProDataStoreException(ex);
        }

        return contactId;
    }

    private static ContactType createContactType(DocumentService service, User user, Company com, GoProIndividualReference individualRef, GoProCompanyReference companyRef) throws GdfServiceException, GoProDataStoreException {

        ContactType contactType = (ContactType) GDFDataHelper.getDocumentInitiationData(service, 1010, companyRef.getGoproCompanyId(), null);
        // A null template is rejected at this point because every step below writes into it.
        if (contactType == null) {
            throw new GoProDataStoreException("GDF Initiation data for Contact is missing or invalid!");
        }
        // Whatever id the template carried is replaced with GDFDataHelper.GoProNullID, the same
        // value the lookup filters put in their id field.
        contactType.setID(GDFDataHelper.GoProNullID);
        contactType.setSubject(user.getFullname());

        // Add reference to GDF Company
        CompanyRefType ref = new CompanyRefType();
        ref.setID(companyRef.getGoproCompanyId());
        ref.setName(com.getName());
        contactType.setCompany(ref);

        // Build Contact Name
        NameType name = new NameType();
        name.setFirstName(user.getFirstName());
        name.setLastName(user.getLastName());
        name.setMiddleName(user.getMiddleName());
        name.setInitials(user.getInitials());

        // Set reference to GDF Individual
        IndividualRefType indRef = new IndividualRefType();
        indRef.setID(individualRef.getGoproId());
        indRef.setName(user.getFullname());
        contactType.setPersonalInformation(indRef);
        
        // Template addresses are cleared first, so the loop below leaves the contact with either
        // zero addresses or one.
        contactType.removeAllEmailAddresses();
        
        // Only the email of the first contact entry is copied: the first one whose company id
        // equals the reference's local company id and whose email is not null. Entries without an
        // email are skipped, and later matches are ignored because of the break.
        for(Contact contact : user.getContactList()) {
            if(contact.getCompanyId().equals(companyRef.getCompanyId()) && contact.getEmail() != null) {
                contactType.addEmailAddress(contact.getEmail());
                break;
            }
        }

        // Use the username as the contact's ID number
        contactType.setIDNumber(user.getUsername());

        return contactType;
    }

    private static final String lookupContact(DocumentService service, Organization destination, User user, GoProCompanyReference companyRef) throws GdfServiceException {

        // If the datastore.force.contacts setting parses as true, the lookup is skipped and null
        // is returned, so a new contact is always created. Boolean.parseBoolean gives false for a
        // missing value or any text other than "true", which keeps the lookup on.
        if (Boolean.parseBoolean(SelfServiceEngine.getConfig("datastore.force.contacts"))) {
            logger.info("Force new clients enabled, matching client search in GoPro disabled.");
            return null;
        }

        String contactId = null;

        ConjunctionListType filterList = new ConjunctionListType();

        DocumentFilterType filter = new DocumentFilterType();
        filter.setID(GDFDataHelper.GoProNullID);
        filter.setSubject("");
        filter.setDocumentFormType(1010);
        filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
        filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);

        // For a GOPRO_NET endpoint, the company restriction is set as a parent id on the filter.
        // For any other endpoint type, it becomes a condition on the contact's company reference
        // id, placed in the same conjunction list as the name and email conditions.
        if (RemoteGoPro.GoPro.GOPRO_NET.equals(destination.getEndpoint().getGoproType())) {
            filter.addFilterParentID(companyRef.getGoproCompanyId());
        } else {
            // Restrict the search to contacts of the company
            BinaryFilterExpressionType companyFilter = new BinaryFilterExpressionType();
            companyFilter.setPropertyName("_company[CompanyRefType]._ID");
            companyFilter.setOperator(FilterOperatorType.EQUAL);
            companyFilter.setValue(companyRef.getGoproCompanyId());

            filterList.addElement(companyFilter);
        }

        BinaryFilterExpressionType nameFilter = new BinaryFilterExpressionType();
        nameFilter.setPropertyName("_subject");
        nameFilter.setOperator(FilterOperatorType.EQUAL);
        nameFilter.setValue(user.getFullname());

        BinaryFilterExpressionType emailFilter = new BinaryFilterExpressionType();
        emailFilter.setPropertyName("_emailAddresses");
        emailFilter.setOperator(FilterOperatorType.CONTAINSONE);
        // The user's one email is wrapped as a single-element value list for the CONTAINSONE
        // condition on the contact's email addresses.
        emailFilter.setInValues(Arrays.asList(user.getEmail()));

        // The conjunction list holds the name and email conditions (plus the company condition for
        // non-GOPRO_NET endpoints). Together with the form type, delete and hidden settings, a
        // match needs the same full name and email within the company.
        filterList.addElement(nameFilter);
        filterList.addElement(emailFilter);

        filter.setCustomFilter(filterList);

        FlexibleDataSetType dataset = service.getDocumentHeaders(filter);
        // Only the first row's id is returned when several contacts match.
        if (dataset != null && dataset.getData().getRowsCount() > 0) {
            contactId = dataset.getData().getRow(0).getID();
            logger.info("Found existing Contact in the Remote GoPro");
        } else {
            logger.info("Contact does not already exist in the Remote GoPro, needs to be created.");
        }

        return contactId;
    }
}
