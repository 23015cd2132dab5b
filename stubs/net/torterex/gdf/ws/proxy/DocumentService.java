// Stand-in for the back office's document web service proxy: each call goes to the in-process BackOffice opened for the URL's base.
package net.torterex.gdf.ws.proxy;

import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.exceptions.GdfServiceException;

/**
 * Every call signs in with the user name and password given here; a URL with no back office behind
 * it or a bad password fails the call with GdfServiceException. Results are never null.
 */
public class DocumentService {
	private final String url;
	private final String username;
	private final String password;

	/**
	 * @param debugSoap no SOAP messages are exchanged in process, so there is nothing to trace
	 */
	public DocumentService(String url, String username, String password, boolean debugSoap) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/**
	 * A new document of the form type (id = the null id) under the parent, one in the collection;
	 * for a case the template id names the case template it starts from.
	 */
	public DocumentCollectionType getDocumentInitiationData(String parentId, int formType, String templateId) throws GdfServiceException {
		return backOffice().initiate(parentId, formType, templateId);
	}

	public DocumentCollectionType getDocuments(DocumentFilterType filter, DocumentStateType state) throws GdfServiceException {
		return backOffice().getDocuments(filter);
	}

	public FlexibleDataSetType getDocumentHeaders(DocumentFilterType filter) throws GdfServiceException {
		return backOffice().getDocumentHeaders(filter);
	}

	/**
	 * @return the new ids, in the order of the documents
	 */
	public String[] createDocuments(DocumentCollectionType documents) throws GdfServiceException {
		return backOffice().create(documents);
	}

	/**
	 * @param pushAclToSubRecords copy the access rights to the documents below; the stand-in keeps
	 *            no access rights, so it has no effect
	 * @return the ids of the updated documents
	 */
	public String[] updateDocuments(DocumentCollectionType documents, boolean pushAclToSubRecords, DocumentStateType state) throws GdfServiceException {
		return backOffice().update(documents);
	}

	private BackOffice backOffice() throws GdfServiceException {
		BackOffice bo = BackOffice.get(url);
		if (bo == null) {
			throw new GdfServiceException("No document service answers at " + url);
		}
		bo.authenticate(username, password);
		return bo;
	}
}
