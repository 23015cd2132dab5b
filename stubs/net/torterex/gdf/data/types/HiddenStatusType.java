// Stand-in for the back office client library's HiddenStatusType enum.
package net.torterex.gdf.data.types;

/**
 * Hidden status a document filter asks for.
 */
public enum HiddenStatusType {
	NOTHIDDEN
}
