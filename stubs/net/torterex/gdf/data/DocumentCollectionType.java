// Stand-in for the back office client library's DocumentCollectionType: a batch of documents sent to or returned by the document service.
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

public class DocumentCollectionType {
	private List<DocumentBaseType> _documents = new ArrayList<DocumentBaseType>();

	public void addDocument(DocumentBaseType document) {
		_documents.add(document);
	}

	public void removeDocument(DocumentBaseType document) {
		_documents.remove(document);
	}

	public int getDocumentsCount() {
		return _documents.size();
	}

	public DocumentBaseType getDocument(int index) {
		return _documents.get(index);
	}

	/**
	 * A copy, so documents can be removed while iterating over it.
	 */
	public DocumentBaseType[] getDocuments() {
		return _documents.toArray(new DocumentBaseType[_documents.size()]);
	}

	public String toXMLString() {
		return XmlWriter.toXMLString(this);
	}
}
