/*
 * Polls the broker for pending case and sub-document relations and, once a routing transaction
 * reports FINISHED, copies the broker's destination id onto both the relation entry and the stored
 * document. The two public methods follow the same path. They load pending entries from
 * QueueService and organizations from ConfigService, then skip entries whose organization is
 * unknown, disabled or deleted. For the rest they build a BrokerClientService from the
 * organization endpoint, fetch the transaction's routing status and match the returned documents
 * by id. Every entry that gets past the organization check is written back in a finally block,
 * whether or not it completed.
 */
package net.torterex.selfservice.routing;

import is.hugvit.log.Log;

import java.util.List;

import net.torterex.broker.client.BrokerClientService;
import net.torterex.broker.client.data.DocumentType;
import net.torterex.broker.client.data.RoutingStatus;
import net.torterex.broker.client.data.types.RoutingStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.selfservice.IQueueEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.QueueService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

public class BrokerRouter {
		
	private static Log logger;
	/**
	 * Appended directly to the endpoint hostname with no separator inserted, so a hostname "h/"
	 * yields "h/services/BrokerService?wsdl"; the hostname must carry its own trailing slash.
	 */
	private final static String BASE = "services/BrokerService";
		
	/**
	 * Synchronized on the class, so it never overlaps with itself or with
	 * processDocumentRelations.
	 */
	public synchronized static void processCaseRelations(Log log) throws SelfServiceException, GoProDataStoreException {
		logger = log;

		List<BrokerRelationEntry> routingQueue = QueueService.getBrokerRelations(IQueueEngine.BrokerDocumentType.CASE, IQueueEngine.BrokerRelationStatus.PENDING);
						
		// A null or empty queue returns before organizations are loaded, so an idle pass does no
		// configuration lookup.
		if (routingQueue == null || routingQueue.size() <= 0)
			return;
		
		log.info("Cases waiting confirmation from Broker: " + routingQueue.size());

		List<Organization> oList = ConfigService.getOrganizations();
		
		for (BrokerRelationEntry entry : routingQueue) {
			
			// Skipped entries are neither counted nor written back, so they stay pending exactly
			// as they were until their organization is enabled again.
			if (!isOrganizationEnabled(oList, entry.getOrganizationId())) {
				continue;
			}
			
			// The cast cannot fail here because isOrganizationEnabled already confirmed the lookup
			// returned an Organization.
			Organization org = (Organization) BaseDocumentUtil.getDocumentFromList(entry.getOrganizationId(), oList);

			try {
				// Counted before the remote call, so failed or unfinished polls still raise the
				// count; the finally block persists it.
				entry.incrementIterationCount();
				
				String transactionId = entry.getTransactionId();

				String serviceUrl = getServiceUrl(org);
				BrokerClientService service = new BrokerClientService(serviceUrl);

				RoutingStatus status = service.getRoutingStatus(transactionId);
				
				// A null status or any status other than FINISHED leaves the entry pending, and
				// only the new iteration count is saved.
				if (status != null && RoutingStatusType.FINISHED.equals(status.getStatus())) {

					DocumentType caseDoc = null;

					// The entry id is compared with each returned document id, and the first match
					// wins.
					for (DocumentType doc : status.getDocuments().getDocumentTypes()) {
						if (entry.getId().equals(doc.getDocumentId())) {
							caseDoc = doc;
							break;
						}
					}
					
					// Without a match the entry is not completed, so the same transaction is
					// queried again on the next pass.
					if (caseDoc == null) {
						log.error("The Case is marked delivered, but no reference to it was included in the Broker message.");
					} else {
						
						// Case exists in GoPro, update the relation database
						entry.setGoproId(caseDoc.getDestinationId());
						
						// Update the case with the GoPro id and Case number
						BaseCase bc = CaseService.getCase(caseDoc.getDocumentId());
						bc.setGoProId(caseDoc.getDestinationId());
						
						if (StringUtil.isValid(caseDoc.getCaseNumber()))
							bc.setGoProCaseNumber(caseDoc.getCaseNumber());
						
						QueueService.updateDocumentRelation(bc);
						// Marked completed only once the case holds its GoPro id; if loading or
						// updating the case throws, the entry stays pending and is polled again.
						entry.setCompleted(true);
						
					}

				}
					
			} catch(GoProDataStoreException ex) {
				
				// A GoProDataStoreException is rethrown as is, while a GdfServiceException is
				// wrapped; either one ends the loop, so later entries wait for the next pass.
				throw ex;
				
			} catch (GdfServiceException e) {

				throw new GoProDataStoreException(e);
				
			} finally {

				// Runs on every path, including exceptions, so the iteration count and any GoPro
				// id set before a failure are saved.
				QueueService.updateBrokerRelation(entry);

			}
			
		}
	}

	/**
	 * Same flow as processCaseRelations, applied to SUBDOCUMENT entries; only the GoPro id is
	 * copied, with no case number.
	 */
	public synchronized static void processDocumentRelations(Log log) throws SelfServiceException, GoProDataStoreException {
		logger = log;

		List<BrokerRelationEntry> routingQueue = QueueService.getBrokerRelations(IQueueEngine.BrokerDocumentType.SUBDOCUMENT, IQueueEngine.BrokerRelationStatus.PENDING);
						
		if (routingQueue == null || routingQueue.size() <= 0)
			return;
		
		log.info("Documents waiting confirmation from Broker: " + routingQueue.size());

		List<Organization> oList = ConfigService.getOrganizations();
		
		for (BrokerRelationEntry entry : routingQueue) {
			
			if (!isOrganizationEnabled(oList, entry.getOrganizationId())) {
				continue;
			}
			
			Organization org = (Organization) BaseDocumentUtil.getDocumentFromList(entry.getOrganizationId(), oList);

			try {
				
				entry.incrementIterationCount();

				String transactionId = entry.getTransactionId();

				String serviceUrl = getServiceUrl(org);
				BrokerClientService service = new BrokerClientService(serviceUrl);

				RoutingStatus status = service.getRoutingStatus(transactionId);
				
				if (status != null && RoutingStatusType.FINISHED.equals(status.getStatus())) {

					DocumentType subDoc = null;

					for (DocumentType doc : status.getDocuments().getDocumentTypes()) {
						if (entry.getId().equals(doc.getDocumentId())) {
							subDoc = doc;
							break;
						}
					}
					
					if (subDoc == null) {

						log.error("The sub document is marked delivered, but no reference to it was included in the Broker message.");
						
					} else {
						
						// Document exists in GoPro, update the relation database
						entry.setGoproId(subDoc.getDestinationId());
						
						// Update the sub document with the GoPro id
						SubDocument ss = CaseService.getSubDocument(subDoc.getDocumentId(), false);
						ss.setGoProId(subDoc.getDestinationId());
						
						QueueService.updateDocumentRelation(ss);
						// Set only after updateDocumentRelation returns, so a failure while
						// loading or saving the sub document keeps the entry pending.
						entry.setCompleted(true);
						
					}
					
				}
						
			} catch(GoProDataStoreException ex) {
				
				throw ex;
				
			} catch (GdfServiceException e) {

				throw new GoProDataStoreException(e);
				
			} finally {

				QueueService.updateBrokerRelation(entry);

			}
			
		}
	}

	/**
	 * Throws when the organization has no endpoint; that exception propagates out of the
	 * processing loop after the finally block saves the entry.
	 */
	static private final String getServiceUrl(Organization org) throws GoProDataStoreException {
		Endpoint endpoint = org.getEndpoint();

		if (endpoint == null)
			throw new GoProDataStoreException("The Organization Endpoint is missing");					
			
		return endpoint.getHostname() + BASE + "?wsdl"; 
	}


	/**
	 * Returns true only when the id resolves to an Organization that is enabled and not deleted;
	 * an id missing from the list yields false, because instanceof is false for null.
	 */
	static private final boolean isOrganizationEnabled(List<Organization> list, String organizationId) {
		BaseDocument doc = BaseDocumentUtil.getDocumentFromList(organizationId, list);
		if (doc instanceof Organization) {
			Organization org = (Organization)doc;
			
			if (org.isEnabled() && !org.isDeleted())
				return true;
		}
		
		return false;
	}
	
}
