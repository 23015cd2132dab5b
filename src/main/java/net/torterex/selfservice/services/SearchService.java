/*
 * Offers document searches as static calls, each handing its filter or user id straight to the
 * engine from the inherited SearchEngine() and returning that engine's list without filtering it
 * further.
 */
package net.torterex.selfservice.services;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.filters.DocumentFilter;
import net.torterex.selfservice.filters.DocumentSearchFilter;
import net.torterex.selfservice.filters.MetaDataSearchFilter;

public class SearchService extends BaseService {
	
	public static List<BaseDocument> searchDocuments(DocumentSearchFilter filter) throws SelfServiceException {
		return SearchEngine().searchDocuments(filter);
	}

	/**
	 * Kept apart from searchDocuments because it takes a MetaDataSearchFilter; both return
	 * BaseDocument lists.
	 */
	public static List<BaseDocument> searchDocumentsByMetadata(MetaDataSearchFilter filter) throws SelfServiceException {
	  return SearchEngine().searchDocumentsByMetadata(filter);
	}
	
	public static List<BaseDocument> getDocuments(DocumentFilter filter) throws SelfServiceException {
		return SearchEngine().getDocuments(filter);	
	}

  /**
   * Unlike the other methods, results are typed as ExternalDocument and selected by a user id
   * rather than a filter.
   */
  public static List<ExternalDocument> getUserDocuments(String userId) throws SelfServiceException {
    return SearchEngine().getUserDocuments(userId);
  }

}
