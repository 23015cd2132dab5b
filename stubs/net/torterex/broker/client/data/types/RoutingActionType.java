// Stand-in for the broker client library's RoutingActionType enum.
package net.torterex.broker.client.data.types;

/**
 * What the broker does with the documents of a routing slip.
 */
public enum RoutingActionType {
	CREATE_DOCUMENTS
}
