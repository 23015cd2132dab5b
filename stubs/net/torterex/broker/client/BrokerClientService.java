// Stand-in for the broker client library's BrokerClientService (web service client): calls the in-process Broker opened for the URL's base.
package net.torterex.broker.client;

import net.torterex.broker.client.data.RoutingSlip;
import net.torterex.broker.client.data.RoutingStatus;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.exceptions.GdfServiceException;

public class BrokerClientService {
	private final Broker broker;

	/**
	 * Fails when no broker answers at the URL.
	 */
	public BrokerClientService(String wsdlUrl) throws GdfServiceException {
		broker = Broker.get(wsdlUrl);
		if (broker == null) {
			throw new GdfServiceException("No broker service answers at " + wsdlUrl);
		}
	}

	/**
	 * Routes the documents to the slip's destination and returns the transaction id.
	 */
	public String sendDocuments(RoutingSlip slip, DocumentCollectionType documents) throws GdfServiceException {
		return broker.send(slip, documents);
	}

	/**
	 * The transaction's status, or null for an unknown transaction id.
	 */
	public RoutingStatus getRoutingStatus(String transactionId) throws GdfServiceException {
		return broker.status(transactionId);
	}
}
