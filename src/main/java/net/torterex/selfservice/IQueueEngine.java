package net.torterex.selfservice;

import java.util.List;

import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.data.routing.PickUpQueueEntry;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.routing.RoutingQueueInformationEntry;
import net.torterex.selfservice.filters.RoutingLogFilter;

/**
 * Storage contract for the routing queue, broker relations, document and case relations, and the
 * queue log. Queue entries are looked up and removed by the same string queueId. getQueueLog
 * instead takes the document id of a broker document.
 */
public interface IQueueEngine {
	
	/**
	 * First filter argument of getBrokerRelations. The constants may be stored or compared by name
	 * or ordinal, so rename none and add new ones only at the end to keep existing ordinals.
	 */
	public enum BrokerDocumentType {
		ALL,
		CASE,
		SUBDOCUMENT
	}
	/**
	 * Second filter argument of getBrokerRelations, passed together with the document type. Every
	 * call must supply both filters. ALL is a value of its own, so callers pass a constant rather
	 * than leaving a filter out.
	 */
	public enum BrokerRelationStatus {
		ALL,
		PENDING,
		FINISHED
	}

	/**
	 * Create a routing queue entry.
	 * 
	 * @param routingQueueEntry
	 * @return
	 * @throws SelfServiceException
	 */
	public boolean createRoutingQueueEntry(RoutingQueueEntry routingQueueEntry) throws SelfServiceException;

	/**
	 * Update a routing queue entry
	 * @param routingQueueEntry
	 * @throws SelfServiceException
	 */
	public void updateRoutingQueueEntry(RoutingQueueEntry routingQueueEntry) throws SelfServiceException;

	/**
	 * Return all entries in the routing queue
	 * @return
	 * @throws SelfServiceException
	 */
	public List<RoutingQueueEntry> getRoutingQueue() throws SelfServiceException;

	/**
	 * Find the routing queue entry with the corresponding id
	 * @param queueId
	 * @return
	 * @throws SelfServiceException
	 */
	public RoutingQueueEntry getRoutingQueueEntry(String queueId) throws SelfServiceException;

	/**
	 * Create a broker relation entry.
	 * @param brokerRelationEntry
	 * @throws SelfServiceException
	 */
	public void createBrokerRelationEntry(BrokerRelationEntry brokerRelationEntry) throws SelfServiceException;

	/**
	 * Find the broker relation entry with the corresponding id
	 * @param queueId
	 * @return
	 * @throws SelfServiceException
	 */
	public BrokerRelationEntry getBrokerRelationEntry(String queueId) throws SelfServiceException;

	/**
	 * Removes an entry from the queue
	 * @param queueId
	 * @return
	 * @throws SelfServiceException
	 */
	public abstract boolean removeRoutingQueueEntry(String queueId) throws SelfServiceException;

	/**
	 * Create a relation between a case and a document where the document is used in a case.
	 * @param documentId
	 * @param caseId
	 * @throws SelfServiceException
	 */
	public void createDocumentRelation(String documentId, String caseId) 
			throws SelfServiceException;

	/**
	 * Create a relation between a case and a new newCaseID where the original case is no longer used (closed).
	 * @param oldCaseId
	 * @param newCaseId
	 * @param relationType
	 * @throws SelfServiceException
	 */
	public void createCaseRelation(String oldCaseId, String newCaseId, String relationType) 
			throws SelfServiceException;

	/**
	 * Return a list of all entries that match the filter in the routing queue.
	 * @param filter
	 * @return
	 * @throws SelfServiceException
	 */
	public List<RoutingQueueInformationEntry> getRoutingQueueStatus(RoutingLogFilter filter) throws SelfServiceException;

	/**
	 * Returns a pickup queue according to the specified filter.
	 * @param filter
	 * @return
	 * @throws SelfServiceException
	 */
	public List<PickUpQueueEntry> getPickUpQueue(RoutingLogFilter filter) throws SelfServiceException;

	/**
	 * Creates a new entry in the log for the specified queue entry.
	 * @param queueLog
	 * @throws SelfServiceException
	 */
	public void createQueueLogEntry(QueueLogEntry queueLog) throws SelfServiceException;

	/**
	 * Returns the corresponding entries in the queue for the specified broker document
	 * @param documentId
	 * @return
	 * @throws SelfServiceException
	 */
	public List<QueueLogEntry> getQueueLog(String documentId) throws SelfServiceException;
	
	/**
	 * Returns a list of broker relation entries that match the specified document type.
	 * @param documentType
	 * @param relationStatus
	 * @return
	 * @throws SelfServiceException
	 */
	public List<BrokerRelationEntry> getBrokerRelations(BrokerDocumentType documentType, BrokerRelationStatus relationStatus) throws SelfServiceException;
	
	/**
	 * Updates a broker relation entry with new values from document.
	 * @param brokerRelationEntry
	 * @throws SelfServiceException
	 */
	public void updateBrokerRelation(BrokerRelationEntry brokerRelationEntry) throws SelfServiceException;
	
	/**
	 * Update the GoProId for a broker document
	 * @param brokerDocument
	 * @throws SelfServiceException
	 */
	public void updateDocumentRelation(BaseDocument brokerDocument) throws SelfServiceException;

	/**
	 * Finds entries that contain the searchquery in their title
	 * @param searchQuery
	 * @return
	 */
	public List<RoutingQueueEntry> findEntries(String searchQuery) throws SelfServiceException;
	
}
