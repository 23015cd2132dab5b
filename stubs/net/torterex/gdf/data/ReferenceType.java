// Stand-in for the back office client library's ReferenceType: a link (form type 1004) from its parent document to another document.
package net.torterex.gdf.data;

public class ReferenceType extends DocumentBaseType {
	private DocumentBaseRefType _internalDocument;

	public void setInternalDocument(DocumentBaseRefType internalDocument) {
		_internalDocument = internalDocument;
	}
}
