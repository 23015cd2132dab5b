// Stand-in for the back office client library's FilterOperatorType enum.
package net.torterex.gdf.data.types;

/**
 * Operator of a binary filter expression.
 */
public enum FilterOperatorType {
	EQUAL, CONTAINSONE, GREATER, LIKE
}
