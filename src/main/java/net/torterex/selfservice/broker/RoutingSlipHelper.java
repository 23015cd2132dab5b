package net.torterex.selfservice.broker;

import net.torterex.broker.client.data.RoutingSlip;
import net.torterex.broker.client.data.SenderType;
import net.torterex.broker.client.data.types.PriorityType;
import net.torterex.broker.client.data.types.RoutingActionType;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.Endpoint;

/**
 * This class is meant to hide some of the details on how 
 * to handle with Gopro broker endpoint. 
 */
public class RoutingSlipHelper {
	

    /**
     * org must have an endpoint, or this throws. Action and priority are always CREATE_DOCUMENTS
     * and NORMAL.
     */
    public static RoutingSlip generateRoutingSlip(Organization org) {
    	
    	Endpoint ep = org.getEndpoint();
    	RoutingSlip slip = new RoutingSlip();
    	slip.setAction(RoutingActionType.CREATE_DOCUMENTS);
    	slip.setDestinationKey(ep.getBrokerDestinationId());
    	slip.setPriority(PriorityType.NORMAL);
    	// This is our sender endpoint key!
    	SenderType sender = new SenderType();
    	// The sender values are read from config on every call.
    	sender.setEmail(SelfServiceEngine.getConfig("web.webmaster"));
    	sender.setEndpointKey(SelfServiceEngine.getConfig("broker.selfservice.id"));
    	slip.setSenderType(sender);
    	return slip;
    }

	
}
