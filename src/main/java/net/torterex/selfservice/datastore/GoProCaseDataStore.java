/*
 * Datastore for GoPro Case GDF services that hands its two relative service paths to GDFDataStore
 * through the overridden getters. getCaseNumber first asks the superclass, and when that gives
 * null it queries the document service for the case by its GoPro id.
 */
package net.torterex.selfservice.datastore;

import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.UserPrincipal;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;

/**
 * Datastore for the GoPro Case GDF services.
 */
public class GoProCaseDataStore extends GDFDataStore {
    private static final String BASE = "services/DocumentService";
    private static final String AUTH = "services/SecurityService";
    
    public GoProCaseDataStore() throws GoProDataStoreException, SelfServiceException {
	}
    
    @Override
	protected String getBasedocumentServiceUrl() {
        return BASE;
    }
    
    @Override
    protected String getSecurityServiceUrl() {
        return AUTH;
    }
	
	@Override
	public String getInfo() {
		return "GoPro Case Datastore";
	}
	
	@Override
	public String getCaseNumber(String goproCaseId, Organization org) throws GoProDataStoreException {

		try {
			// A non-null number from the inherited lookup is returned without any remote query.
			String goproCaseNumber = super.getCaseNumber(goproCaseId, org);
			if (goproCaseNumber != null) {
				return goproCaseNumber;
			}
			
			DocumentService service = getService(org);		
			UserPrincipal up = getGoProUser(org);
	
			// Fails when the configured service user can't be resolved or has no profile.
			if (up == null || up.getUserProfile() == null) {
					throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");
			}		
			
			DocumentFilterType filter = new DocumentFilterType();

			// Asks only for case documents that are neither deleted nor hidden, narrowed to the
			// one GoPro id through the document ID list.
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");  
			filter.setDocumentFormType(1005); // case
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
			filter.addFilterDocumentID(goproCaseId);

			DocumentCollectionType coll = service.getDocuments(filter, DocumentStateType.UNCHANGED);			
		
			// Reads the number only from an exact single match. Zero or several results leave it
			// null.
			if (coll != null && coll.getDocumentsCount() == 1) {		
	 			CaseType caseType = (CaseType)coll.getDocument(0);			
	 			goproCaseNumber = caseType.getCaseNumber();
			} 

			return goproCaseNumber;
			
	    } catch (GdfServiceException  ex) {
	    	throw new GoProDataStoreException(ex);
		}	 	
	}	
}
