// Stand-in for the broker client library's PriorityType enum.
package net.torterex.broker.client.data.types;

/**
 * Priority of a routing slip.
 */
public enum PriorityType {
	NORMAL
}
