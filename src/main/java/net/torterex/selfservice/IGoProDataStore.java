package net.torterex.selfservice;

import is.hugvit.log.Log;

import java.util.List;
import java.util.Map;

import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.exceptions.GoProDataStoreException;

/**
 * The interface for GoPro data store.
 *
 */
public interface IGoProDataStore {
	
	/**
	 * Sets the logger and sets the configuration parameters. This must be set before using the 
	 * data store, otherwise it will throw a GoProDataStoreException. 
	 * @param log A ICM Extranet-compatible Log object 
	 * @throws GoProDataStoreException
	 */
	public void setLogger(Log log) throws GoProDataStoreException;
	
	/**
	 * A string indicating the implementing class given using the name and version tags.
	 * @return A string indicating the implementing class
	 */
	public String getInfo();

	/**
	 * Tests if there is a connection to the GoPro solution (mainly for testing environments using the setup page) using the supplied Organization object
	 * @param org
	 * @return Needs to return true if successful otherwise it needs to throw a GoProDataStoreException
	 * @throws GoProDataStoreException
	 */
	public boolean testConnection(Organization org) throws GoProDataStoreException;

	/**
	 * Create a new GoPro case using the supplied BaseCase object and returns the caseDocument id
	 * @param baseCase A object instantiated from the BaseCase class
	 * @return An unique identifier used for the caseDocument, needs to be 32 characters long
	 * @throws GoProDataStoreException
	 */
	public String createCase(BaseCase baseCase)
			throws GoProDataStoreException;

	/**
	 * Updates an existing GoPro case using the supplied BaseCase object and returns the Extranet caseDocument id if successful.
	 * @param baseCase A object instantiated from the BaseCase class
	 * @return An unique identifier used for the caseDocument, must be 32 characters long
	 * @throws GoProDataStoreException
	 */
	public String updateCase(BaseCase baseCase)
			throws GoProDataStoreException;

	/**
	 * Creates a subdocument with the document id of the GoPro system and the parent caseDocument id if successful. 
	 * Upon failure it throws a GoProDataStoreException.
	 * @param baseDocument
	 * @param parentDocument
	 * @return An unique identifier used for the subdocument, must be 32 characters long
	 * @throws GoProDataStoreException
	 */
	public String createSubDocument(SubDocument baseDocument,
			BaseCase parentDocument) throws GoProDataStoreException;

	/**
	 * Returns a list of existing subdocuments from the GoPro system for a given organization. The undelying implementation must return filled instances of SubDocument 
	 * otherwise it throws a GoProDataStoreException.
	 * @param org
	 * @return List of subdocuments from the given organization
	 * @throws GoProDataStoreException
	 */
	public List<? extends SubDocument> getIncomingDocuments(Organization org)
			throws GoProDataStoreException;

	/**
	 * Returns a map of statuses for the documents of the given organization
	 * @param org
	 * @return
	 */
	public Map<BaseDocument, String> getStatusUpdates(Organization org)
			throws GoProDataStoreException;

	/**
	 * Returns the corresponding GoPro case number for the supplied caseDocument id
	 * @param documentId
	 * @return
	 * @throws GoProDataStoreException
	 */
	public String getCaseNumber(String documentId, Organization org) throws GoProDataStoreException;

	/**
	 * Handles contact 
	 * @param contact A object instantiated from the User class
	 * @throws GoProDataStoreException
	 */
	public String updateContact(User contact, GoProClientBaseReference referenceData) throws GoProDataStoreException;


}
