// Stand-in for the back office client library's MetaValueType enum.
package net.torterex.gdf.data.types;

/**
 * Value type of a metadata entry.
 */
public enum MetaValueType {
	STRING, INT, FLOAT, BOOLEAN
}
