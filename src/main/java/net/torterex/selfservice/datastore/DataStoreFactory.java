package net.torterex.selfservice.datastore;

import net.torterex.selfservice.IGoProDataStore;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.exceptions.GoProDataStoreException;

/**
 * This acts as a pseudo-Factory method for returning the best datastore implementation for a provided endpoint.
 * 
 * We use the endpoint.goProType to determine the best service to use, but in cases like GoPro.Net/REST we rely on the
 * URL instead.
 */
public final class DataStoreFactory {

    /**
     * Returns an instance of the best datastore object to use for the provided endpoint.
     * 
     * @param endpoint Endpoint configuration to use when creating the instance of the service, based on the goProType.
     * @return Instance of IGoProDataStore ready to be used for communication.
     * @throws GoProDataStoreException Thrown when we are unable to construct an instance of the endpoint.
     * @throws SelfServiceException Thrown when the datastore type is invalid.
     */
    public static final IGoProDataStore getDataStore(Endpoint endpoint) throws GoProDataStoreException, SelfServiceException {

        // A null goProType fails in the switch itself with a NullPointerException and never
        // reaches the default branch.
        switch (endpoint.getGoproType()) {
            case GOPRO_NET: 
            	
            	// The REST store is chosen only for hostnames ending in "/rest/restservices/", in
            	// any letter case. Without the trailing slash the GDF store is returned.
            	if (endpoint.getHostname().toLowerCase().endsWith("/rest/restservices/")) {
            		return new GoProNetRestDataStore();
            	} else {
            		return new GoProNetDataStore();
            	}

            case GOPRO_CASE:
                return new GoProCaseDataStore();
            
            case GOPRO_BROKER:
            	return new BrokerDataStore();
            	
            case GOPRO_PORTAL:
            	return new GoProPortalDataStore();
            	
            case BROKER_PICKUP:
            	return new NOPDataStore();
                        
            // Any type not listed above, including new enum constants, is rejected here.
            default:
            	throw new SelfServiceException("Invalid datastore type");
        }
    }


}
