package net.torterex.selfservice.services;

import java.util.List;

import net.torterex.selfservice.IQueueEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.data.routing.PickUpQueueEntry;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.routing.RoutingQueueInformationEntry;
import net.torterex.selfservice.filters.RoutingLogFilter;

/**
 * Static facade over the queue engine from BaseService. Nothing is checked or cached in this
 * class, so every call reflects the engine's current state.
 */
public class QueueService extends BaseService {

  public static final List<RoutingQueueEntry> getRoutingQueue() throws SelfServiceException {
    return QueueEngine().getRoutingQueue();
  }

  /**
   * Creates a new routing queue entry in the Routing Service. Returns TRUE if
   * another entry to that document queue already exists, otherwise returns
   * FALSE.
   * 
   * @param routingQueueEntry
   *          The queue entry to create
   * @return TRUE if another entry to that document queue already exists,
   *         otherwise FALSE
   * @throws SelfServiceException
   */
  public static boolean createRoutingQueueEntry(RoutingQueueEntry routingQueueEntry) throws SelfServiceException {
    // The boolean is the engine's result, returned as is. A true result does not stop the create
    // here, so handling a duplicate is left to the engine and the caller.
    return QueueEngine().createRoutingQueueEntry(routingQueueEntry);
  }

  /**
   * Retrieves the information about a routing queue entry based on a queue id
   * 
   * @param queueId
   *          - The queue id to look up
   * @return The queue entry if it is found, otherwise NULL
   * @throws SelfServiceException
   */
  public final static RoutingQueueEntry getRoutingQueueEntry(String queueId) throws SelfServiceException {
    return QueueEngine().getRoutingQueueEntry(queueId);
  }

  /**
   * Retrieves the information about a broker relation entry based on a queue id
   * 
   * @param queueId
   *          The queue id to look up
   * @return The broker relation entry if it is found
   * @throws SelfServiceException
   */
  public final static BrokerRelationEntry getBrokerRelationEntry(String queueId) throws SelfServiceException {
    return QueueEngine().getBrokerRelationEntry(queueId);
  }


  /**
   * The argument order is queue id, then document id. Both are Strings, so the compiler will not
   * catch a swap.
   */
  public final static void createDocumentRelation(String queueId, String dmsDocumentId) throws SelfServiceException {
    QueueEngine().createDocumentRelation(queueId, dmsDocumentId);
  }

  /**
   * Same leading pair as createDocumentRelation, followed by the case id. All three are Strings,
   * so the order is not checked at compile time.
   */
  public final static void createCaseRelation(String queueId, String dmsDocumentId, String dmsCaseId) throws SelfServiceException {
    QueueEngine().createCaseRelation(queueId, dmsDocumentId, dmsCaseId);
  }

  /**
   * Removes a routing queue entry.
   * 
   * @param queueId
   *          The queue id of the routing queue entry to remove
   * @throws SelfServiceException
   */
  public final static void removeRoutingQueueEntry(String queueId) throws SelfServiceException {
    QueueEngine().removeRoutingQueueEntry(queueId);
  }

  /**
   * Updates a routing queue entry.
   * 
   * @param routingQueueEntry
   *          The updated queue entry
   * @throws SelfServiceException
   */
  public static void updateRoutingQueueEntry(RoutingQueueEntry routingQueueEntry) throws SelfServiceException {
    QueueEngine().updateRoutingQueueEntry(routingQueueEntry);

  }

  /**
   * Returns the amount of queue entries in the queue for each ORDER.
   * 
   * @param routingLogFilter
   *          The filter to use when reading from the queue
   * @return A list with the routing queue statuses
   * @throws SelfServiceException
   */
  public static List<RoutingQueueInformationEntry> getRoutingQueueStatus(RoutingLogFilter routingLogFilter) throws SelfServiceException {
    // The filter is forwarded unchanged, and getPickUpQueue takes the same filter type. The engine
    // decides how unset filter fields are treated.
    return QueueEngine().getRoutingQueueStatus(routingLogFilter);
  }

  /**
   * Creates a new queue log entry in the Routing Service.
   * 
   * @param queueLogEntry
   *          The queue log entry to create.
   * @throws SelfServiceException
   */
  public static void createQueueLogEntry(QueueLogEntry queueLogEntry) throws SelfServiceException {
    QueueEngine().createQueueLogEntry(queueLogEntry);
  }

  /**
   * Returns the queue log information entry for the specified queue id.
   * 
   * @param queueId
   *          The queue id to use when looking up queue log entrie
   * @return A list with queue log entries for the specified queue id
   * @throws SelfServiceException
   */
  public static List<QueueLogEntry> getQueueLog(String queueId) throws SelfServiceException {
    return QueueEngine().getQueueLog(queueId);
  }

  /**
   * Creates a new broker relation entry in the Routing Service.
   * 
   * @param brokerRelationEntry
   *          The broker relation entry to create.
   * @throws SelfServiceException
   */
  public static void createBrokerRelationEntry(BrokerRelationEntry brokerRelationEntry)
      throws SelfServiceException {
    QueueEngine().createBrokerRelationEntry(brokerRelationEntry);
  }

  /**
   * Returns a list of broker relation entries that has the specified
   * BrokerDocumentType and BrokerRelationStatus
   * 
   * @param brokerDocumentType
   *          The broker document type of the query
   * @param brokerRelationStatus
   *          The status the broker relations should have
   * @return A list of broker relations
   * @throws SelfServiceException
   */
  public static List<BrokerRelationEntry> getBrokerRelations(IQueueEngine.BrokerDocumentType brokerDocumentType,
      IQueueEngine.BrokerRelationStatus brokerRelationStatus) throws SelfServiceException {
    return QueueEngine().getBrokerRelations(brokerDocumentType, brokerRelationStatus);
  }

  public static void updateBrokerRelation(BrokerRelationEntry brokerRelationEntry) throws SelfServiceException {
    QueueEngine().updateBrokerRelation(brokerRelationEntry);
  }

  /**
   * Takes the whole document rather than a queue id.
   */
  public static void updateDocumentRelation(BaseDocument doc) throws SelfServiceException {
    QueueEngine().updateDocumentRelation(doc);
  }

  public static List<PickUpQueueEntry> getPickUpQueue(RoutingLogFilter routingLogFilter)
      throws SelfServiceException {
    return QueueEngine().getPickUpQueue(routingLogFilter);
  }
  
  /**
   * Keyed by document id rather than queue id. A List is returned, so callers must handle zero or
   * several matches.
   */
  public static List<RoutingQueueEntry> findEntries(String documentId) throws SelfServiceException {
    return QueueEngine().findEntries(documentId);
  }

}
