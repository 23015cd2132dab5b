// Stand-in for the broker client library's RoutingSlip: the envelope that tells the broker where and how to route documents.
package net.torterex.broker.client.data;

import net.torterex.broker.client.data.types.PriorityType;
import net.torterex.broker.client.data.types.RoutingActionType;

public class RoutingSlip {
	private RoutingActionType action;
	private String destinationKey;
	private PriorityType priority;
	private SenderType senderType;

	public RoutingActionType getAction() {
		return action;
	}

	public void setAction(RoutingActionType action) {
		this.action = action;
	}

	/**
	 * The key of the destination back office.
	 */
	public String getDestinationKey() {
		return destinationKey;
	}

	public void setDestinationKey(String destinationKey) {
		this.destinationKey = destinationKey;
	}

	public void setPriority(PriorityType priority) {
		this.priority = priority;
	}

	public SenderType getSenderType() {
		return senderType;
	}

	public void setSenderType(SenderType senderType) {
		this.senderType = senderType;
	}
}
