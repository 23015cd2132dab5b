/*
 * Supplies the relative .asmx paths for the document and security web services through the two
 * overridden getters. It also has its own info string, and leaves all other behaviour to the
 * GDFDataStore base class.
 */
package net.torterex.selfservice.datastore;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.exceptions.GoProDataStoreException;

/**
 * Datastore for the GoPro.Net GDF web services.
 */
public class GoProNetDataStore extends GDFDataStore {

    private static final String BASE = "WebServices/Gdf/BaseDocumentWebService.asmx";
    private static final String AUTH = "WebServices/Gdf/SecurityWebService.asmx";

    public GoProNetDataStore() throws GoProDataStoreException, SelfServiceException {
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
        return "GoPro.NET GDF Datastore";
    }    
}
