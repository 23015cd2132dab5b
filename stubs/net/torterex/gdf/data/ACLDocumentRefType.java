// Stand-in for the back office client library's ACLDocumentRefType: a reference to the user or unit responsible for a document.
package net.torterex.gdf.data;

public class ACLDocumentRefType extends DocumentBaseRefType {
}
