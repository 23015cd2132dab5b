/*
 * Sets up GDFDataStore with relative paths for the document and security services and a label of
 * its own; the inherited code does the actual work.
 */
package net.torterex.selfservice.datastore;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.exceptions.GoProDataStoreException;

public class GoProPortalDataStore extends GDFDataStore {

	private static final String BASE = "services/DocumentService";
	private static final String AUTH="services/SecurityService";
	
	/**
	 * The empty body still runs GDFDataStore's no-argument constructor implicitly.
	 */
	public GoProPortalDataStore()throws GoProDataStoreException,SelfServiceException {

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
		return "GoPro Portal GDF Datastore";
	}

}
