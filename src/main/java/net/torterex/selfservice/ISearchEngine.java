package net.torterex.selfservice;

import java.util.List;

import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.filters.DocumentFilter;
import net.torterex.selfservice.filters.DocumentSearchFilter;
import net.torterex.selfservice.filters.MetaDataSearchFilter;

/**
 * The interface for the search function in Self Service.
 *
 */
public interface ISearchEngine {
	 /**
	  * Return all types of documents for user in Self Service that match the filter
	  * See documentation for restrictions
	 * @param filter
	 * @return List of documents that match the filter
	 * @throws SelfServiceException
	  */
	public List<BaseDocument> searchDocuments(DocumentSearchFilter filter) throws SelfServiceException;

	/**
	 * Returns all types of documents for user in Self Service using filter without taking in account any searchstring or metadata filters
	 * See documentation for restrictions
	 * @param filter
	 * @return
	 * @throws SelfServiceException
	 */
	public List<BaseDocument> getDocuments(DocumentFilter filter) throws SelfServiceException;
	

	/**
	 * Return all types of documents for user in Self Service that match the filter taking into account both
	 * the metadata to search for but also the authentication attributes if relations are used (and project restriction)
	 * See documentation for restrictions
	 * @param filter
	 * @return
	 * @throws SelfServiceException
	 */
	public List<BaseDocument> searchDocumentsByMetadata(MetaDataSearchFilter filter)
			throws SelfServiceException;

	/**
	 * Returns all external documents (documents that are added to external system and not known to Self Service) for user in Self Service. 
	 * 
	 * @param userId
	 * @return
	 */
	public List<ExternalDocument> getUserDocuments(String userId) throws SelfServiceException;

}
