// Stand-in for the back office client library's DocumentStateType enum.
package net.torterex.gdf.data.types;

/**
 * State argument of the document read and update calls.
 */
public enum DocumentStateType {
	UNCHANGED
}
