package net.torterex.selfservice.gdf.helpers;

import is.hugvit.log.Log;

import java.util.Arrays;

import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CompanyRefType;
import net.torterex.gdf.data.ConjunctionListType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.IndividualRefType;
import net.torterex.gdf.data.NameType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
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
import net.torterex.selfservice.gdf.RestHelper;
import net.torterex.selfservice.util.StringUtil;

/**
 * Class used to create a Contact document in GoPro from a SelfService user
 * 
 * 
 */
public final class RESTContact
{
    /**
     * Logging class for errors and other messages
     */
    private static final Log logger = SelfServiceEngine.getLogger();

    /**
     * Create a Contact in the destination organization, linked to an Individual
     * and Company, unless a matching Contact already exists
     * 
     * @param destination The destination organization
     * @param user The user
     * @param com The company that is in the user object
     * @param individualRef GoPro Individual reference
     *        for this contact
     * @param companyRef GoPro company reference
     *            for the company of the user.
     * @return The id of the existing or newly created GoPro contact
     * @throws GoProDataStoreException
     */
    public static String createContact(final Organization destination,
            final User user, final Company com,
            final GoProIndividualReference individualRef,
            final GoProCompanyReference companyRef)
            throws GoProDataStoreException
    {
        String contactId = null;
        try
        {
            String existingGoProContactlId =
                    lookupContact(destination, user, companyRef);
            if (StringUtil.isValid(existingGoProContactlId))
            {
                return existingGoProContactlId;
            }
            ContactType contactType =
                    createContactType(destination, user, com, individualRef,
                            companyRef);

            contactId = RestHelper.createContact(destination, contactType);
            if (contactId == null)
            {
                throw new GoProDataStoreException(
                        "Could not create contact, Service returned null");
            }
        }
        catch (GdfServiceException ex)
        {
            throw new GoProDataStoreException(ex);
        }
        return contactId;
    }

    /**
     * Create the contact for the destination organization
     * 
     * @param organization The destination organization
     * @param user The user
     * @param com The company
     * @param individualRef The Individual GoPro reference
     * @param companyRef The Company GoPro reference
     * @return The newly created contact type
     * @throws GdfServiceException
     * @throws GoProDataStoreException
     */
    private static ContactType createContactType(
            final Organization organization, final User user,
            final Company com, final GoProIndividualReference individualRef,
            final GoProCompanyReference companyRef) throws GdfServiceException,
            GoProDataStoreException
    {
        ContactType contactType =
            (ContactType) RestHelper.getDocumentInitiationData(organization,
                    1010, companyRef.getGoproCompanyId(),
                    null);

        if (contactType == null)
        {
            throw new GoProDataStoreException(
                    "GDF Initiation data for Contact is missing or invalid!");
        }
        contactType.setID(GDFDataHelper.GoProNullID);
        contactType.setSubject(user.getFullname());

        CompanyRefType ref = new CompanyRefType();
        ref.setID(companyRef.getGoproCompanyId());
        ref.setName(com.getName());
        contactType.setCompany(ref);

        NameType name = new NameType();
        name.setFirstName(user.getFirstName());
        name.setLastName(user.getLastName());
        name.setMiddleName(user.getMiddleName());
        name.setInitials(user.getInitials());
        IndividualRefType indRef = new IndividualRefType();
        indRef.setID(individualRef.getGoproId());
        indRef.setName(user.getFullname());
        contactType.setPersonalInformation(indRef);

        contactType.removeAllEmailAddresses();
        for (Contact contact : user.getContactList())
        {
            if (contact.getCompanyId().equals(companyRef.getCompanyId()))
            {
                if (contact.getEmail() != null)
                {
                    contactType.addEmailAddress(contact.getEmail());
                    break;
                }
            }
        }
        contactType.setIDNumber(user.getUsername());
        return contactType;
    }

    /**
     * Look up for existing contact in destination organization
     * 
     * @param destination
     *            The destination organization
     * @param user
     *            The user
     * @param companyRef
     *            Reference to the remote company
     * @return The id of the Contact that is found
     * @throws GoProDataStoreException
     */
    private static final String lookupContact(final Organization destination,
            final User user, final GoProCompanyReference companyRef)
            throws GoProDataStoreException
    {
        String contactId = null;
        ConjunctionListType filterList = new ConjunctionListType();
        DocumentFilterType filter = new DocumentFilterType();
        filter.setID(GDFDataHelper.GoProNullID);
        filter.setSubject("");
        filter.setDocumentFormType(1010);
        filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
        filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);

        if (RemoteGoPro.GoPro.GOPRO_NET.equals(destination.getEndpoint()
                .getGoproType()))
        {
            filter.addFilterParentID(companyRef.getGoproCompanyId());
        }
        else
        {

            BinaryFilterExpressionType companyFilter =
                    new BinaryFilterExpressionType();
            companyFilter.setPropertyName(
                    "_company[CompanyRefType]._ID");
            companyFilter.setOperator(FilterOperatorType.EQUAL);
            companyFilter.setValue(companyRef.getGoproCompanyId());
            filterList.addElement(companyFilter);
        }

        BinaryFilterExpressionType nameFilter =
                new BinaryFilterExpressionType();
        nameFilter.setPropertyName("_subject");
        nameFilter.setOperator(FilterOperatorType.EQUAL);
        nameFilter.setValue(user.getFullname());

        BinaryFilterExpressionType emailFilter =
                new BinaryFilterExpressionType();
        emailFilter.setPropertyName("_emailAddresses");
        emailFilter.setOperator(FilterOperatorType.CONTAINSONE);
        emailFilter.setInValues(Arrays.asList(new String[]
        {
            user.getEmail()
        }));

        filterList.addElement(nameFilter);
        filterList.addElement(emailFilter);
        filter.setCustomFilter(filterList);
        FlexibleDataSetType dataset =
                RestHelper.query(destination, filter);
        if (dataset != null && dataset.getData().getRowsCount() > 0)
        {
            contactId = dataset.getData().getRow(0).getID();
            logger.info("Found existing Contact in the Remote GoPro");
        }
        else
        {
            logger.info("Contact does not already exist in the "
                    + "Remote GoPro, needs to be created.");
        }
        return contactId;
    }
}
