package net.torterex.selfservice.routing;

import is.hugvit.log.Log;
import is.hugvit.thread.ThreadContext;
import is.hugvit.thread.ThreadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torterex.selfservice.IFormCaseProcessHookIn;
import net.torterex.selfservice.IGoProDataStore;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.MessageHelper;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.datastore.BrokerDataStore;
import net.torterex.selfservice.datastore.DataStoreFactory;
import net.torterex.selfservice.datastore.GDFDataStore;
import net.torterex.selfservice.datastore.NOPDataStore;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.exceptions.HookInException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.QueueService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.StringUtil;

/**
 * Scheduled job run in four passes: routing queue, status updates, incoming documents and broker
 * confirmations. Each pass has its own handlers, so a failure in one still lets the later passes
 * run.
 */
public class RemoteGoProDataStore implements Runnable
{

	private Log log;
	private final static int DEFAULT_MAX_RETRIES = 5000;
	
	/**
	 * Initialise the object 
	 * @throws SelfServiceException
	 */
	public void init() throws SelfServiceException
	{
		ThreadContext tc = ThreadManager.getContext(this);
		this.log = tc.getLog();
	}

	/**
	 * Main entry point for this class
	 * Runs upon schedule defined on resource.
	 */
	public void run() 
	{
		try
		{
			init();
			
			// If the engine is not active, abort!
			if (!SelfServiceEngine.isInitialized())
			{
				log.info("Skipping schedule: Self Service in not yet initialized.");
				return;
			}
			
			String str = SelfServiceEngine.getConfig("agent.schedules.active");
			// Only the value "false", in any case, disables the agents. A missing setting or any
			// other value keeps them running.
			boolean isDisabled = "false".equalsIgnoreCase(str);
			if (isDisabled)
			{
				log.warn("Agents are disabled in config, aborting.");
				return;
			}
			
			// Impersonation starts after the early returns, but the finally block calls destroy on
			// every exit, including those returns.
			ImpersonationUtil.impersonate();

			/***********************
			 * Review Queue status *
			 */
			try 
			{
				processQueue();
			} 
			catch (SelfServiceException ex) 
			{
				log.error("Error processing Queue: " + ex.getMessage());
				ex.printStackTrace();
			}
			
			/***********************
			 * Get status updates *
			 */
			try 
			{
				processStatusUpdates();
			} 
			catch (SelfServiceException ex) 
			{
				log.error("Self Service error processing Case updates: " + ex.getMessage());
				ex.printStackTrace();
			}
			catch (GoProDataStoreException ex)
			{
				log.error("Datastore error processing Case updates: " + ex.getMessage());
				ex.printStackTrace();
			}
			
			/**************************
			 * Review Incoming Documents *
			 */
			try 
			{
				processIncomingDocuments();
			} 
			catch (SelfServiceException ex) 
			{
				log.error("Self Service error processing incoming documents: " + ex.getMessage());
				ex.printStackTrace();
			}
			catch (GoProDataStoreException ex)
			{
				log.error("Datastore error processing incoming documents: " + ex.getMessage());
				ex.printStackTrace();
			}
			
			/**************************
			 * Check for confirmation on Broker transactions *
			 */
			try 
			{
				// Handle Public Self Service Broker issues
				BrokerRouter.processCaseRelations(log);
				BrokerRouter.processDocumentRelations(log);
			} 
			catch (SelfServiceException ex) 
			{
				log.error("Error getting document confirmation from Broker!", ex);
				ex.printStackTrace();
			}
			catch (GoProDataStoreException ex)
			{
				log.error("Error getting document confirmation from Broker!", ex);
				ex.printStackTrace();
			}

		}
		catch (SelfServiceException ex)
		{
			log.error("Self Service could not initialize properly: " + ex.getMessage());
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			log.error("Fatal exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		finally 
		{
			ImpersonationUtil.destroy();
		}
	}
	
	/**
	 * Check for updates on Cases
	 * Compare the remote status of the case with the
	 * equivalent self service status. If they are different
	 * we will update the local statusId.
	 */
	private void processStatusUpdates() throws SelfServiceException, GoProDataStoreException
	{
		List<Organization> organizationList = ConfigService.getOrganizations();
		// Deleted organisations are dropped before iterating. The enabled flag is checked
		// separately.
		BaseDocumentUtil.removeDeletedDocuments(organizationList);
		if (organizationList != null && organizationList.size() > 0)
		{
			for (Organization org: organizationList)
			{
				if (org.isEnabled())
				{
					// getDataStore is outside the inner try, so a failure here ends the whole
					// status pass for all later organisations. A failed fetch below only skips
					// this one.
					IGoProDataStore gopro = getDataStore(org.getId());					
					
					Map<BaseDocument, String> map = null;
					try
					{
						// A fetch failure is logged and leaves the map null, so this organisation
						// is skipped and the loop moves on.
						map = gopro.getStatusUpdates(org);
					}
					catch (GoProDataStoreException ex)
					{
						log.error("Error fetching Case status updates for organization: " + org.getSubject(), ex);
					}
					if (map != null)
					{
						log.info(org.getSubject() + " : Document Count for update: " + map.size());
						if (map.size() > 0)
							updateDocumentStatus(map);
					}
				}
			}
		}
	}

	/**
	 * Process Incoming documents from GoPro.
	 * For each organization, call gopro.getIncomingDocuments
	 * and create the SubDocuments locally.
	 * @throws GoProDataStoreException 
	 * @throws SelfServiceException 
	 */
	private void processIncomingDocuments() throws SelfServiceException, GoProDataStoreException
	{		
		List<Organization> organizationList = ConfigService.getOrganizations();
		BaseDocumentUtil.removeDeletedDocuments(organizationList);
		if (organizationList != null && organizationList.size() > 0)
		{
			for (Organization org: organizationList)
			{
				if (org.isEnabled())
				{
					IGoProDataStore gopro = getDataStore(org.getId());
					try
					{
						List<? extends SubDocument> docs = gopro.getIncomingDocuments(org);
						// Deferred parent links are collected per organisation and resolved only
						// after the whole batch is created, so a parent arriving in the same batch
						// can be found.
						List<DocumentReferenceMap> unresolvedParentIds = new ArrayList<DocumentReferenceMap>();
						
						if (docs != null && docs.size() > 0)
						{							
							log.info(org.getSubject() + " Incoming response count: " + docs.size());
							
							MetaData metaMemoSync = org.getMetaDataByKey("sync.memo");
							MetaData metaFileSync = org.getMetaDataByKey("sync.attachment");
							for (SubDocument doc : docs)
							{
								try 
								{
									BaseCase parentCase = CaseService.getCase(doc.getCaseId());									
									if (parentCase == null)
									{
										log.warn("Case not found for incoming document: " + doc.getCaseId());
										continue;
									}
									User caseOwner = UserService.getUser(parentCase.getCreatedById());
									
									DocumentReferenceMap refMap = null;

									if (doc.getParentId() != null)
									{
										// Only dirty parent ids are deferred. The link is cleared
										// so the document can be created without it, and the
										// remote parent id is kept to be patched in after the
										// batch.
										if (doc.isParentIdDirty())
										{
											refMap = new DocumentReferenceMap(doc.getParentId(), doc.getDateCreated());
											unresolvedParentIds.add(refMap);
											doc.setParentId(null);
										}
									}
									
									// The parent case's access entries are appended to whatever
									// the document already holds.
									doc.getAccessControlList().addAll(parentCase.getAccessControlList());
									
									if (doc instanceof Memo)
									{
										Memo memo = (Memo)doc;
										// Check if the document already exists,
										// If it does, ignore!
										SubDocument existingDoc = CaseService.getSubDocumentByGoProId(memo.getGoProId());
										// Deduplication is by GoProId. A document fetched again
										// creates nothing and sends no message, and its refMap
										// never receives a local document id.
										if (existingDoc == null)
										{
											try
											{
												CaseService.createSubDocument(memo);
											}
											catch (SelfServiceException ex)
											{
												// For a GDF datastore the sync metadata is touched
												// before rethrowing. The rethrown exception is
												// caught by the per-document handler below, so the
												// remaining documents are still processed.
												if (gopro instanceof GDFDataStore)
												{
													if (metaMemoSync != null)
													{
														// Update meta data: lastupdated
														ConfigService.updateMetaData(metaMemoSync);
													}
												}
												// Rethrow as they are handled by parent caller method.
												throw ex;
											}
											MessageHelper.sendIncomingMemoMessage(caseOwner, memo, parentCase);
											// The local id is recorded only after a successful
											// create, because the resolver needs it to find the
											// child.
											if (refMap != null)
											{
												refMap.setDocumentId(memo.getId());
											}
										}
										else
										{
											log.warn("The incoming memo " + memo.getSubject() + " has already been added!");
										}
									}
									else if (doc instanceof Attachment)
									{
										Attachment attachment = (Attachment)doc;
										// Check if the document already exists,
										// If it does, ignore!
										SubDocument existingDoc = CaseService.getSubDocumentByGoProId(attachment.getGoProId());
										if (existingDoc == null)
										{
											try
											{
												CaseService.createSubDocument(attachment);
											}
											catch (SelfServiceException ex)
											{
												if (gopro instanceof GDFDataStore)
												{
													if (metaFileSync != null)
													{
														// Update meta data: lastupdated
														ConfigService.updateMetaData(metaFileSync);
													}
												}
												// Rethrow as they are handled by parent caller method.
												throw ex;
											}
											MessageHelper.sendIncomingFileMessage(caseOwner, attachment, parentCase);
											if (refMap != null)
											{
												refMap.setDocumentId(attachment.getId());
											}
										}
										else
										{
											log.warn("The incoming attachment " + attachment.getSubject() + " has already been added.");
										}
									}
								}
								catch (SelfServiceException ex)
								{
									log.error("Error processing incoming document: " + doc.getClass().getSimpleName(), ex);
									log.error(ex);
								}
								catch (CaseException ex)
								{
									log.error("Error processing incoming document: " + doc.getClass().getSimpleName(), ex);
									log.error(ex);
								}
							}
							
							// Process unresolved document references
							// For example: when a response comes from Client/Broker/Partner
							// The parent (gopro attribute link_to) will point to GoProId
							// which will at this time not exist in this self service centre.
							// In this case the document was added with parentId=null and 
							// parentIdDirty = true and a record has been stored in a list
							// to be process at later stage.
							Collections.sort(unresolvedParentIds);
							if (unresolvedParentIds.size() > 0)
							{
								log.info("ParentIds to resolve: " + unresolvedParentIds.size());
								// References are handled in ascending dateCreated order, as sorted
								// just above, so older children are linked first.
								for (DocumentReferenceMap ref: unresolvedParentIds)
								{
									SubDocument parent = CaseService.getSubDocumentByGoProId(ref.getGoProId());
									
									// IMPORTANT: If the parent was not found, 
									// Repeate the attempt with the goproId encoded as GUID
									if (parent == null)
									{
										// Only a 32-character id is retried, after conversion with
										// StringUtil.toUUID. Ids of any other length get a single
										// lookup.
										if (ref.getGoProId().length() == 32)
										{
											parent = CaseService.getSubDocumentByGoProId(StringUtil.toUUID(ref.getGoProId()));
										}
									}
									
									
									if (parent != null)
									{
										SubDocument sub = CaseService.getSubDocument(ref.getDocumentId(), true);
										if (sub != null)
										{
											sub.setParentId(parent.getId());
											// A failed update is caught for this reference only.
											// The child keeps a null parent and the remaining
											// references are still processed.
											try
											{
												CaseService.updateSubDocument(sub);
												log.info("Updated parent for: " + sub.getSubject());
											}
											catch(Exception ex)
											{
												log.error("Error updating parentId : " + ex.getMessage());
											}
										}
										else
										{
											log.error("Parent resolver: Subdocument not found: " + ref.getDocumentId());
										}
									}
									else
									{
										log.error("Parent resolver: Parent doc not found: " + ref.getGoProId());
									}
								}
							}
						}
					}
					catch (GoProDataStoreException ex)
					{
						log.error("Error: Incoming documents : " + org.getSubject() + " " + ex.getMessage());
						log.error(ex);
					}
				}
			}
		}
	}
	
	/**
	 * Review the routing queue
	 * @throws SelfServiceException
	 */
	private void processQueue() throws SelfServiceException
	{	
		List<RoutingQueueEntry> queueList = QueueService.getRoutingQueue();
		log.info("Datastore Queue Size: " + queueList.size());
		int maxRetries = getMaximumRetryRounds();
		int itemsReachedMaxRetries = 0;
		
		// Review the queue, oldest first
		Collections.reverse(queueList);
		for (RoutingQueueEntry queueItem: queueList)
		{
			// We will not process items beyond max retries
			if (queueItem.getIterationCount() > maxRetries)
			{
				itemsReachedMaxRetries++;
				continue;
			}
			
			Organization destination = ConfigService.getOrganization(queueItem.getOrganizationId());
			if (destination == null)
			{
				log.warn("Organisation not found: " + queueItem.getOrganizationId());
				// A missing, disabled or deleted organisation is skipped before the count is
				// incremented. Its entries wait indefinitely without using up retries.
				continue;
			}
			
			// Skip any disabled organisations
			if (!destination.isEnabled() || destination.isDeleted())
			{
				log.debug("Skipping disabled organization: " + destination.getSubject());
				continue;
			}
			
			// An entry of any other document type reaches no handler but still has its count
			// incremented below.
			if (RoutingQueueEntry.DocumentType.CASE.equals(queueItem.getDocumentType()))
			{    		
				log.info("[" + destination.getSubject() + "] Working with application ...");
				handleCase(queueItem);
			}
			else if (RoutingQueueEntry.DocumentType.SUBDOCUMENT.equals(queueItem.getDocumentType()))
			{
				log.info("[" + destination.getSubject() + "] Working with a subdocument ...");
				createSubdocument(queueItem);
			}
			else if (RoutingQueueEntry.DocumentType.CONTACT.equals(queueItem.getDocumentType()))
			{
	    		log.info("[" + destination.getSubject() + "] Working with contact which needs updating ...");
	    		updateContact(queueItem);
			}
    		
			// We have iterated over the queue item, increment so we can track count.
    		queueItem.incrementIterationCount();
    		// This runs for every entry that reached a handler, whatever the outcome, so failed
    		// attempts count towards the retry limit. A SelfServiceException thrown by a handler
    		// skips this step, leaves the rest of the queue for the next run and does not count
    		// the failed attempt.
    		QueueService.updateRoutingQueueEntry(queueItem);
		}
		
		if (itemsReachedMaxRetries > 0)
			log.info(itemsReachedMaxRetries + " items skipped: max retries reached (" + maxRetries + ")");
	}
    
    /**
     * Called when changing the profile of an existing client
     * We have to push the update to the gopro system.
     * @param entry
     */
    private void updateContact(RoutingQueueEntry entry) throws SelfServiceException
    {
    	try
    	{
    		User contact = UserService.getUser(entry.getDocumentId());
    		// A contact without client references is left queued and retried until the limit. A
    		// missing contact gets a queue log entry but is also not removed.
    		if (contact != null && contact.getGoproClientReferences().size() > 0)
    		{
	    		List<GoProClientBaseReference> refList = contact.getGoProClientReferences(entry.getOrganizationId());
	    		if (!refList.isEmpty())
	    		{
	    			IGoProDataStore gopro = getDataStore(entry.getOrganizationId());
	    			
	    			List<String> updateIds = new ArrayList<String>();
	    			for (GoProClientBaseReference clientRef: refList)
	    			{
		    			// A null result for any reference leaves the whole entry queued, so
		    			// references that succeeded are sent again next round.
		    			String documentId = gopro.updateContact(contact, clientRef); 
		    			if (documentId != null)
		    			{
		    				// keep the remote gopro id
		    				updateIds.add(documentId);
		    			}
	    			}
	    			
	    			// Currently we mark the queue as processed only if ALL references are updated
	    			// This may need to change and we may have to take different actions on each item
	    			// as we create other transactions in the queue we can simply mark this one 
	    			// as processed (db update timestamp).
	    			if (updateIds.size() == refList.size())
	    			{
	    				// The entry is removed only when every reference returned an id.
	    				QueueService.removeRoutingQueueEntry(entry.getId());
	    				entry.markProcessed();
	    			}
	    		}
    		}
    		else if (contact == null)
    		{
    			QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.WARN, "The user was not found, the user has most likely been deleted."));
    		}
    	}
    	catch (GoProDataStoreException ex)
    	{
    		QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, ex));
    		log.error(ex);
    	}
    }	

    /**
     * Create the subdocument in GoPro
     * The DataStore relating to the organization of the parent case has to be
     * called from here in order to do the necessary processing and return
     * the id generated in the remote gopro system.
     * 
     * On successful transaction, this method will perform a log 
     * reference of the document GoProId in the local 
     * self service system.
     * 
     * If the transaction is unsuccessful, the queue entry will be logged
     * as an error. This will cause the queue to retry the transaction.
     * 
     * @param entry
     */
    private String createSubdocument(RoutingQueueEntry entry) throws SelfServiceException
    {
    	String remoteGoProId = null;
    	IGoProDataStore gopro = null;
    	
    	try
    	{
    		// A missing subdocument is only logged, and the entry remains queued.
    		SubDocument doc = CaseService.getSubDocument(entry.getDocumentId(), true);    	
    		if (doc != null)
    		{
    			BaseCase parentCase = CaseService.getCase(doc.getCaseId());
    			if (parentCase != null)
    			{
    				// Get the datastore for this organization
    				gopro = getDataStore(parentCase.getOrganizationId());
    			}
    				
    			// In NOP mode, mark processed
				if (gopro instanceof NOPDataStore)
				{
					// Marked processed without contacting any remote system. The entry is not
					// removed from the queue here.
					entry.markProcessed();
					return null;
				}
    				
				if (parentCase != null && StringUtil.isValid(parentCase.getGoProId()))
				{
					boolean isParentResponseDocMissing = false;
					
					// Original parent route: not the parent case
					if (doc.getParentId() != null && !doc.getParentId().equals(doc.getCaseId()))
					{
						SubDocument parentDocument = CaseService.getSubDocument(doc.getParentId(), false);
    					// The original parent response document was not found 
    					// or does not have a transaction reference.
    					// We will sit and wait patrentDocument.
    					if (parentDocument == null || !StringUtil.isValid(parentDocument.getGoProId()))
    					{
    						isParentResponseDocMissing = true;
    					}
					}
					if (!isParentResponseDocMissing)
					{
						// All required references present (if applicable)
						// Do a pre process hook if the type of Parent is FormCase
						if (parentCase instanceof FormCase)
						{
							doPreSendFormCase(doc, (FormCase)parentCase, IFormCaseProcessHookIn.RecordAction.CREATE);
						}
			    		remoteGoProId = gopro.createSubDocument(doc, parentCase);
			    		if (remoteGoProId != null)
						{
							// The broker returns a transaction id, not a document id, so the
							// subdocument gets no GoProId here. The relation entry waits for
							// BrokerRouter.processDocumentRelations later in run.
							if (gopro instanceof BrokerDataStore)
							{
								// Transaction is now suspended until confirmation 
								// is received from the broker
								String transactionId = remoteGoProId;
								BrokerRelationEntry brokerRelation = new BrokerRelationEntry(entry, transactionId);
								QueueService.createBrokerRelationEntry(brokerRelation);
							}
							else
							{
								// Log reference in relation entry
								// Update the remote GoPro Id
								doc.setGoProId(remoteGoProId);
								QueueService.createDocumentRelation(entry.getId(), remoteGoProId);
							}
			    			
		    				// Transaction successful, remove processed item from the queue
		    				QueueService.removeRoutingQueueEntry(entry.getId());
							if (parentCase instanceof FormCase)
							{
								doPostSendFormCase(doc, (FormCase)parentCase, IFormCaseProcessHookIn.RecordAction.CREATE);
							}
							entry.markProcessed();
						}
						else
						{
							String warning = "Document created but no ID returned ? ";
							log.warn(warning + "Subdocument: " + entry.getDocumentId());
							QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, warning));
						}
					}
					else
					{
						// The remote parent response document id is missing
						// meaning that there is something wrong with the self service configuration
						String warning = "Parent Response for [" + doc.getSubject() + "] was not found or parent GoProId is missing.";
						log.warn(warning);
						QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, warning));
					}
				}
				else
				{
					// The parent case or its remote document id is missing
					// meaning that there is something wrong with the self service configuration
					String warning = "Parent Case not found or parent GoProId is missing.";
					log.warn(warning);
					QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, warning));
				}
    		}
    		else
    		{
    			log.warn("SubDocument not found: " + entry.getDocumentId());
    		}
    	}
		catch (GoProDataStoreException ex)
		{
    		QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, ex));
    		log.error(ex);
		}
		catch (HookInException ex)
		{
			// Business logic failure in hookIn, do not process, queue entry
			// must be reviewed manually.
    		log.error("Hookin Exception: CaseId: " + entry.getDocumentId(), ex);
		}
		catch (RuntimeException ex)
		{
			// Additional exception handler for run time errors thrown inside hookIn execution
			// which has to be caught and handled before causing the thread execution to exit.
    		log.error("Hookin Exception: CaseId: " + entry.getDocumentId(), ex);
		}
		
    	return remoteGoProId;
    }
	
	/**
	 * Handle the creation or update of a Case 
	 * @param entry
	 * @return
	 */
    private String handleCase(RoutingQueueEntry entry) throws SelfServiceException
    {
    	BaseCase bc = CaseService.getCase(entry.getDocumentId());
    	if (bc != null)
    	{
	    	// A valid GoProId means the case already exists remotely, so an update is sent.
	    	// Otherwise a create is sent.
	    	if (StringUtil.isValid(bc.getGoProId()))
	    	{
	    		// The document has been created in the remote GDF system
	    		// This is an update of the content.
	    		return updateCase(entry, bc);
	    	}
	    	else
	    	{
	    		// The document has not yet been created in the remote GDF system
	    		return createCase(entry, bc);
	    	}
    	}
		else
		{
			// Add warning to log
			log.warn("CaseId not found: " + entry.getDocumentId());
			return null;
		}        	
    }
	
    /**
     * Create an updated version of the case in GoPro
     * The DataStore relating to the organization of the case has to be
     * called from here in order to do the necessary processing.
     * 
     * If the transaction is unsuccessful, the queue entry will be logged
     * as an error. This will cause the queue to retry the transaction.
     * 
     * @param entry
     * @param bc
     */
    private String updateCase(RoutingQueueEntry entry, BaseCase bc) throws SelfServiceException
    {
    	IGoProDataStore gopro = null;
    	String remoteGoProId = null;
    	
    	try
    	{
    		gopro = getDataStore(entry.getOrganizationId());

			if (bc instanceof FormCase)
			{
				// The pre-send hook runs before the NOP check, so NOP organisations still run it
				// but never run the post-send hook.
				doPreSendFormCase(null, (FormCase)bc, IFormCaseProcessHookIn.RecordAction.UPDATE);
			}

			if (gopro instanceof NOPDataStore)
			{
				entry.markProcessed();
				return null;
			}

    		remoteGoProId = gopro.updateCase(bc);
			
			if (remoteGoProId != null)
			{
				// Transaction successful, remove processed item from the queue
				QueueService.removeRoutingQueueEntry(entry.getId());
				
				if (bc instanceof FormCase)
				{
					doPostSendFormCase(null, (FormCase)bc, IFormCaseProcessHookIn.RecordAction.UPDATE);
				}

				entry.markProcessed();
			}
			else
			{
				String warning = "Document updated but no ID returned ?";
				log.warn(warning + ", Case: " + entry.getDocumentId());
				QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, warning));
			}
    	}
		catch (GoProDataStoreException ex)
		{
    		QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, ex));
    		log.error("Error: " + (gopro != null ? gopro.getInfo() : entry.getOrganizationId()) + " CaseId: " + entry.getDocumentId(), ex);
		}
		catch (RuntimeException ex)
		{
			// Exception raised inside client side Hookin, do not repeat. 
			// Do not do any processing, do not remove from the queue!
			// Log a warning and print the exception
			log.error("Hookin Exception: " + (gopro != null ? gopro.getInfo() : entry.getOrganizationId()) + " CaseId: " + entry.getDocumentId(), ex);
		}
		catch (HookInException ex)
		{
			// Business logic failure in hookIn, do not process, queue entry
			// must be reviewed manually.
			log.error("Hookin Exception: " + gopro.getInfo() + " CaseId: " + entry.getDocumentId(), ex);
		}
    	
		return remoteGoProId;
    }
	
    /**
     * Create the case in GoPro
     * The DataStore relating to the organization of the case has to be
     * called from here in order to do the necessary processing and return
     * the case number generated in the remote gopro system.
     * 
     * On successful transaction, this method will perform a log 
     * reference of the case GoProId and Caseumber in the local 
     * self service system.
     * 
     * If the transaction is unsuccessful, the queue entry will be logged
     * as an error. This will cause the queue to retry the transaction.
     * 
     * @param entry
     * @param bc
     */
    private String createCase(RoutingQueueEntry entry, BaseCase bc) throws SelfServiceException
    {
    	String remoteGoProId = null;
    	IGoProDataStore gopro = null;
    	
    	try
    	{
    		gopro = getDataStore(entry.getOrganizationId());

    		// Perform pre send Hook actions if this is a formcase
			if (bc instanceof FormCase)
			{
				// As in updateCase, the pre-send hook runs before the NOP check. A HookInException
				// or RuntimeException here skips the remote create and leaves the entry queued.
				doPreSendFormCase(null, (FormCase)bc, IFormCaseProcessHookIn.RecordAction.CREATE);
			}
			
			// In NOP mode, mark processed
			if (gopro instanceof NOPDataStore)
			{
				entry.markProcessed();
				return null;
			}
    	    
    		remoteGoProId = gopro.createCase(bc);
			if (remoteGoProId != null)
			{
				Organization target = ConfigService.getOrganization(entry.getOrganizationId());
				if (gopro instanceof BrokerDataStore)
				{
					// Transaction is now suspended until confirmation 
					// is received from the broker
					String transactionId = remoteGoProId;
					// As with subdocuments, a broker transaction id is stored in place of a
					// GoProId and case number, which are not set on the case here.
					BrokerRelationEntry brokerRelation = new BrokerRelationEntry(entry, transactionId);
					QueueService.createBrokerRelationEntry(brokerRelation);
				}
				else
				{
					// Fetch the case number of the remote gopro system
					String caseNumber = gopro.getCaseNumber(remoteGoProId, target);
					// A missing case number is only warned about. The GoProId and the relation are
					// still stored, with a null number.
					if (caseNumber == null)
					{
						log.warn("Case Number was not returned: " + bc.getId());
					}
				
					// Log reference in relation entry
					// Update the remote GoPro Id and caseNumber
					bc.setGoProId(remoteGoProId);
					bc.setGoProCaseNumber(caseNumber);
					QueueService.createCaseRelation(entry.getId(), remoteGoProId, caseNumber);
				}

				// Transaction successful, remove processed item from the queue
				QueueService.removeRoutingQueueEntry(entry.getId());
				
				// After send hook of this is a FormCase
				if (bc instanceof FormCase)
				{
					doPostSendFormCase(null, (FormCase)bc, IFormCaseProcessHookIn.RecordAction.CREATE);
				}

				entry.markProcessed();
			}
			else
			{
				String warning = "Document created but no ID returned ?";
				log.warn(warning + ", Case: " + entry.getDocumentId());
				QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, warning));
			}
    	}
		catch (GoProDataStoreException ex)
		{
    		QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, ex));
    		log.error("Error: " + (gopro != null ? gopro.getInfo() : entry.getOrganizationId()) + " CaseId: " + entry.getDocumentId(), ex);
		}
		catch (HookInException ex)
		{
			// Business logic failure in hookIn, do not process, queue entry
			// must be reviewed manually.
			log.error("Hookin Exception: " + gopro.getInfo() + " CaseId: " + entry.getDocumentId(), ex);
		}
		catch (RuntimeException ex)
		{
			// Handle client-side HookIn execution failed during run time.
			// The relevant data has to be manually corrected.
			log.error("Hookin Exception: " + (gopro != null ? gopro.getInfo() : entry.getOrganizationId()) + " CaseId: " + entry.getDocumentId(), ex);
		}
		
		return remoteGoProId;
    }
    
    /**
     * Get the datastore for the relevant remote environment.
     * @param organizationId
     * @return
     * @throws GoProDataStoreException
     */
	private final IGoProDataStore getDataStore(String organizationId) throws GoProDataStoreException
    {
		try
		{
	    	IGoProDataStore gopro = null;
	    	
	    	Organization org = ConfigService.getOrganization(organizationId);
			// An unknown organisation id and any SelfServiceException from configuration or the
			// factory surface as GoProDataStoreException, the only type callers catch for
			// datastore failures.
			if (org == null)
				throw new GoProDataStoreException("Invalid organization Id supplied");
	
			gopro = DataStoreFactory.getDataStore(org.getEndpoint());
			gopro.setLogger(log);
			return gopro;
		}
		catch (SelfServiceException ex)
		{
			throw new GoProDataStoreException(ex);
		}
    }

	/**
	 * Iterate over the list of Case Updates and update the
	 * local statusId
	 * @param map
	 * @throws SelfServiceException 
	 */
    private void updateDocumentStatus(Map<BaseDocument,String> map) throws SelfServiceException
    {
        Iterator<Map.Entry<BaseDocument, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BaseDocument, String> pairs = it.next();
            BaseDocument doc = pairs.getKey();
            String documentStatus = pairs.getValue();
            
            if (doc instanceof BaseCase && StringUtil.isValid(documentStatus))
            {
            	BaseCase bc = (BaseCase)doc;
                List<StatusListItem> caseStatusList = bc.getCaseFlow();
                StatusListItem newStatus = null;
                StatusListItem oldStatus = null;

                // If several items match the remote status, the last match wins.
                for (StatusListItem statusItem : caseStatusList)
                {
                	if (documentStatus.equalsIgnoreCase(statusItem.getSubject()) || documentStatus.equalsIgnoreCase(statusItem.getAlias()))
            		{
                		newStatus = statusItem;
                	}
                	if (statusItem.getId().equals(bc.getStatusId()))
                	{
                		oldStatus = statusItem;
                	}
                } 
                                
                // When the remote status maps to the current status, nothing is written and no
                // message is sent.
                if (newStatus != null && !newStatus.getId().equals(bc.getStatusId()))
                {                                        
                	// Only FormCases that are not reopened are updated. Other case types and
                	// reopened FormCases are just logged.
                	if (bc instanceof FormCase && !((FormCase)bc).isReOpened())
	                {        	        	
	                	// Update the status
	                	bc.setStatusId(newStatus.getId());
	                	CaseService.updateCaseStatus(bc);
		        		if (oldStatus != null)
		        			log.info("Updated Case: " + bc.getReferenceNumber() + " : Old status: " + oldStatus.getSubject() + ", " + "  New status: " + newStatus.getSubject());
		        		else
		        			log.info("Updated Case: " + bc.getReferenceNumber() + " : New status: " + newStatus.getSubject());
		        		
		        		// The owner is notified only after the new status is saved.
		        		User caseOwner = UserService.getUser(bc.getCreatedById());
		        		MessageHelper.sendUpdatedCaseStatusMessage(caseOwner, bc);
	                }
	                else
	                {
	                	log.info(String.format("Status not updated for case: %s, Either not FormCase or has been reopened", bc.getReferenceNumber()));
	                }
                }
            }
            else if(doc instanceof SubDocument && StringUtil.isValid(documentStatus))
            {
            	// Subdocument status management
    			SubDocument sub = (SubDocument)doc;
    			// Each subdocument type reads its status flow from a fixed list id. Other types
    			// get no list and are left unchanged.
    			StatusList statusList = null;
    			
    			// Get the status flow from resource
    			if (sub instanceof Memo)
    				statusList = (StatusList)ConfigService.getList(StatusList.MEMOS);
    			else if (sub instanceof ExternalDocument)
    				statusList = (StatusList)ConfigService.getList(StatusList.ATTACHMENTS);
    			else if (sub instanceof Email)
    				statusList = (StatusList)ConfigService.getList(StatusList.EMAILS);

    			// Iterate over items to find the mapping between flow and local item
    			if (statusList != null)
				{
					for(ListItem item : statusList.getListItems())
					{
						// An item that matches but is already the current status is skipped, and
						// the loop keeps searching. The first differing match is applied, then the
						// loop stops.
						if ((item.getSubject().equalsIgnoreCase(documentStatus) || item.getAlias().equalsIgnoreCase(documentStatus))
								&& !sub.getStatusId().equals(item.getId()))
						{
							sub.setStatusId(item.getId());		
							sub.setStatusText(item.getSubject());
							
							CaseService.updateSubdocumentStatus(sub);
							log.debug("Status updated for document : " + sub.getSubject() + ". New status: " + item.getSubject());
							break;
						}
					}
					
				}
            }

        }
    }

    /**
     * Perform execution of FormCase Pre Send Event
     * @param doc
     * @param fc
     * @param action	the referred action (Create/Update)
     * @throws SelfServiceException
     * @throws HookInException
     * @throws RuntimeException
     */
	private final void doPreSendFormCase(SubDocument doc, FormCase fc, IFormCaseProcessHookIn.RecordAction action) throws SelfServiceException, HookInException, RuntimeException
    {
		FormTemplate ft = FormService.getFormTemplate(fc.getFormtemplateId(), false);
		if (ft != null)
		{
			// The instanceof test also rejects a null hook, so a template without a hook, or a
			// missing template, makes this a no-op.
			if (ft.getFormCaseProcessHookIn() instanceof IFormCaseProcessHookIn)
			{
				// A null document selects the case-only hook overload used for case create and
				// update.
				if (doc != null)
					ft.getFormCaseProcessHookIn().doPreSend(doc, fc, action);
				else
					ft.getFormCaseProcessHookIn().doPreSend(fc, action);
			}
		}
    }
	
	/**
	 * Perform execution of FormCase Post Send Event
	 * @param doc
	 * @param fc
	 * @param action	the referred action (Create/Update)
	 * @throws SelfServiceException
	 * @throws HookInException
	 * @throws RuntimeException
	 */
	private final void doPostSendFormCase(SubDocument doc, FormCase fc, IFormCaseProcessHookIn.RecordAction action) throws SelfServiceException, HookInException, RuntimeException
    {
		FormTemplate ft = FormService.getFormTemplate(fc.getFormtemplateId(), false);
		if (ft != null)
		{
			if (ft.getFormCaseProcessHookIn() instanceof IFormCaseProcessHookIn)
			{
				if (doc != null)
					ft.getFormCaseProcessHookIn().doPostSend(doc, fc, action);
				else
					ft.getFormCaseProcessHookIn().doPostSend(fc, action);
			}
		}
    }
	
	/**
	 * Get the maximum number of iterations before any
	 * queue item is ignored.
	 * @return
	 */
	private final int getMaximumRetryRounds()
	{
		// get the maximum retry settings
		String sRetries = SelfServiceEngine.getConfig("agent.datastore.maxrounds");
		// A missing or non-numeric value falls back to 5000. For example, "10" gives 10 and "abc"
		// gives 5000. A negative value is accepted, so "-1" skips every entry whose count is 0 or
		// more.
		if (sRetries != null)
		{
			try
			{
				return Integer.parseInt(sRetries);
			}
			catch(Exception ex)
			{
				return DEFAULT_MAX_RETRIES;
			}
		}
		else
			return DEFAULT_MAX_RETRIES;
	}
	
	/**
	 * Local inner class used to track references to parent
	 * documents and Cases which could not be resolved at
	 * the time of collection from remote Data store.
	 * 
	 * This approach allows Self Service to emedd response documents 
	 * and other requests inside Incoming communications from Internal
	 * users. The response document are for example: Client -> Broker.
	 *
	 */
	private class DocumentReferenceMap implements Comparable<DocumentReferenceMap>
	{
		/**
		 * Null until the local document has been created. Set through setDocumentId.
		 */
		private String documentId;
		private String goProId;
		private long dateCreated;
		
		public long getDateCreated() {
			return dateCreated;
		}

		/**
		 * Constructor
		 * @param goProId		the id of the parent response document
		 * @param dateCreated	the dateCreated of the child document
		 */
		public DocumentReferenceMap(String goProId, long dateCreated)
		{
			this.goProId = goProId;
			this.dateCreated = dateCreated;
		}
					
		/**
		 * The id of the local document
		 * @param documentId
		 */
		public void setDocumentId(String documentId)
		{
			this.documentId = documentId;
		}
		
		/**
		 * The id of the local document which was created.
		 * @return
		 */
		public String getDocumentId()
		{
			return this.documentId;
		}
		
		/**
		 * The id of the remote document. This is the parent document.
		 * @return
		 */
		public String getGoProId()
		{
			return this.goProId;
		}

		@Override
		public int compareTo(DocumentReferenceMap o) 
		{
			// Orders by dateCreated ascending. Explicit comparisons avoid the overflow that
			// subtracting two longs and casting to int would cause.
			if (o.getDateCreated() < this.getDateCreated())
				return 1;
			else if (o.getDateCreated() > this.getDateCreated())
				return -1;
			else 
				return 0;			
		}
		
	}
}
