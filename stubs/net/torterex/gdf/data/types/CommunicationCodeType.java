// Stand-in for the back office client library's CommunicationCodeType enum.
package net.torterex.gdf.data.types;

/**
 * Direction of a memo or external document.
 */
public enum CommunicationCodeType {
	INCOMING, OUTGOING
}
