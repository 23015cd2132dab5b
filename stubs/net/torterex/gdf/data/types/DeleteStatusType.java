// Stand-in for the back office client library's DeleteStatusType enum.
package net.torterex.gdf.data.types;

/**
 * Delete status a document filter asks for.
 */
public enum DeleteStatusType {
	NOTDELETED
}
