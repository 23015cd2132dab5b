package net.torterex.selfservice.gdf.helpers;

import is.hugvit.log.Log;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CompanyType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.RestHelper;

/**
 * This class is a utility class used for the creation of CompanyTypes for
 * Contacts
 * 
 * 
 */
public final class RESTCompany
{

    /**
     * Logging class for errors and other messages
     */
    private static final Log logger = SelfServiceEngine.getLogger();

    /**
     * Create Company
     * 
     * @param organization
     *            The organization
     * @param com
     *            The Company to create
     * @return The new GoPro Company ID
     * @throws GoProDataStoreException
     */
    public static final String createCompany(final Organization organization,
            final Company com) throws GoProDataStoreException
    {
        String goproId = null;
        try
        {
            goproId = lookupCompany(organization, com);
            if (goproId != null)
            {
                return goproId;
            }
            CompanyType comType = createCompanyType(organization, com);
            goproId = RestHelper.createCompany(organization, comType);
            if (goproId == null)
            {
                throw new GoProDataStoreException(
                        "Could not create Company, Service returned null");
            }
        }
        catch (GdfServiceException ex)
        {
            throw new GoProDataStoreException(ex);
        }
        return goproId;
    }

    /**
     * Lookup any existing company using a CompanyType filter expression
     * 
     * @param organization
     *            The destination organization
     * @param com
     *            The company itself
     * @return The companyId found or null of no company found
     * @throws GoProDataStoreException
     * @throws GdfServiceException
     */
    private static String lookupCompany(final Organization organization,
            final Company com) throws GoProDataStoreException,
            GdfServiceException
    {
        String companyId = null;

        DocumentFilterType filter = new DocumentFilterType();
        filter.setID(GDFDataHelper.GoProNullID);
        filter.setSubject("");
        filter.setDocumentFormType(1008);
        filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
        filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);

        BinaryFilterExpressionType nameFilter =
                new BinaryFilterExpressionType();
        nameFilter.setPropertyName("_subject");
        nameFilter.setOperator(FilterOperatorType.EQUAL);
        nameFilter.setValue(com.getName());
        filter.setCustomFilter(nameFilter);

        FlexibleDataSetType dataset = RestHelper.query(organization, filter);
        if (dataset != null && dataset.getData().getRowsCount() > 0)
        {
            companyId = dataset.getData().getRow(0).getID();
            logger.info("Found existing Company in the Remote GoPro");
        }
        else
        {
            logger.info("Company does not already exist in the "
                    + "Remote GoPro, needs to be created.");
        }
        return companyId;
    }

    /**
     * Build and return the CompanyType containing all Company information
     * 
     * @param organization
     *            The organization we are creating the document for
     * @return The CompanyType
     * @throws GoProDataStoreException
     */
    private static final CompanyType createCompanyType(
            final Organization organization, final Company com)
            throws GoProDataStoreException, GdfServiceException
    {
        CompanyType type =
            (CompanyType) RestHelper.getDocumentInitiationData(
                organization, 1008, null, null);

        type.setSubject(com.getName());
        AddressType addressType = RESTAddress.createAddressType(organization,
                com.getAddress());
        if (type.getAddressesCount() == 1)
        {
            type.setAddress(0, addressType);
        }
        else
        {
            type.addAddress(addressType);
        }
        return type;
    }
}
