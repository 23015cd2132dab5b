// Stand-in for the broker client library's RoutingStatusType enum.
package net.torterex.broker.client.data.types;

/**
 * State of a routing, and of each of its transits.
 */
public enum RoutingStatusType {
	FINISHED, ERROR
}
