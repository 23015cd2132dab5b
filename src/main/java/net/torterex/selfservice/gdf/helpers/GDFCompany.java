/*
 * Finds or creates a company document in the remote GDF service for a self-service Company and
 * returns its GoPro id. createCompany first calls lookupCompany, which searches document headers
 * of form type 1008 that are not deleted and not hidden and whose subject equals the company name.
 * On a hit, the first row's id is returned and nothing is written. Otherwise createCompanyType
 * fills the service's initiation data with the name and main address, and the document is sent
 * alone to createDocuments. Service errors are rethrown as GoProDataStoreException.
 */
package net.torterex.selfservice.gdf.helpers;

import is.hugvit.log.Log;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CompanyType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;

public final class GDFCompany {

    private static final Log logger = SelfServiceEngine.getLogger();

    /**
     * The lookup runs before creation, so repeated calls with the same company name return the
     * same document id instead of adding copies. Exactly one document is sent, so exactly one id
     * must come back. A null array or any other count is rejected, because the code could not tell
     * which id belongs to the company.
     */
    public static final String createCompany(DocumentService service, Company com) throws GoProDataStoreException {

        String goproId = null;
        try {
            goproId = lookupCompany(service, com);
            if (goproId != null) {
                return goproId;
            }

            CompanyType comType = createCompanyType(service, com);

            DocumentCollectionType coll = new DocumentCollectionType();
            coll.addDocument(comType);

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

    private static final CompanyType createCompanyType(DocumentService service, Company com) throws GoProDataStoreException, GdfServiceException {

        // The same form type number is used here and in the lookup filter. Any defaults in the
        // initiation template are kept; only the subject and the address are written over below.
        CompanyType type = (CompanyType) GDFDataHelper.getDocumentInitiationData(service, 1008, null, null);

        // Set Company attributes
        type.setSubject(com.getName());        

        // Set Main address
        AddressType addressType = GDFAddress.createAddressType(service, com.getAddress());
        // If the template already holds one address, that slot is replaced, so the company does
        // not end up with two addresses. With zero addresses, or two or more, the new one is
        // appended.
        if(type.getAddressesCount() == 1) {
            type.setAddress(0, addressType);
        } else {
            type.addAddress(addressType);
        }
        
        return type;
    }
    
    private static String lookupCompany(DocumentService service, Company com) throws GoProDataStoreException, GdfServiceException {
        String companyId = null;

        DocumentFilterType filter = new DocumentFilterType();
        filter.setID(GDFDataHelper.GoProNullID);
        filter.setSubject("");
        filter.setDocumentFormType(1008);
        filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
        filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
        
        BinaryFilterExpressionType nameFilter = new BinaryFilterExpressionType();
        nameFilter.setPropertyName("_subject");
        nameFilter.setOperator(FilterOperatorType.EQUAL);
        nameFilter.setValue(com.getName());
               
        filter.setCustomFilter(nameFilter);
        
        FlexibleDataSetType dataset = service.getDocumentHeaders(filter);
        // Only the first matching row is used. If several active companies share the name, the id
        // returned depends on the row order the service gives back.
        if(dataset != null && dataset.getData().getRowsCount() > 0) {
            companyId = dataset.getData().getRow(0).getID();
            logger.info("Found existing Company in the Remote GoPro");
        } else {
            logger.info("Company does not already exist in the Remote GoPro, needs to be created.");
        }
        
        return companyId;
    }
}
