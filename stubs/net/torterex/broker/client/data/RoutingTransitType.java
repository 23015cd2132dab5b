// Stand-in for the broker client library's RoutingTransitType: one hop of a routing (sender, broker, destination).
package net.torterex.broker.client.data;

import java.util.Date;

import net.torterex.broker.client.data.types.RoutingStatusType;

public class RoutingTransitType {
	private String transitName;
	private String transitType;
	private String transitTypeName;
	private Date arrivalDate;
	private Date departureDate;
	private RoutingStatusType status;
	private boolean isOrigin;
	private boolean isDestination;

	public String getTransitName() {
		return transitName;
	}

	public void setTransitName(String transitName) {
		this.transitName = transitName;
	}

	public String getTransitType() {
		return transitType;
	}

	public void setTransitType(String transitType) {
		this.transitType = transitType;
	}

	public String getTransitTypeName() {
		return transitTypeName;
	}

	public void setTransitTypeName(String transitTypeName) {
		this.transitTypeName = transitTypeName;
	}

	public Date getArrivalDate() {
		return arrivalDate;
	}

	public void setArrivalDate(Date arrivalDate) {
		this.arrivalDate = arrivalDate;
	}

	public Date getDepartureDate() {
		return departureDate;
	}

	public void setDepartureDate(Date departureDate) {
		this.departureDate = departureDate;
	}

	public RoutingStatusType getStatus() {
		return status;
	}

	public void setStatus(RoutingStatusType status) {
		this.status = status;
	}

	public boolean isIsOrigin() {
		return isOrigin;
	}

	public void setIsOrigin(boolean isOrigin) {
		this.isOrigin = isOrigin;
	}

	public boolean isIsDestination() {
		return isDestination;
	}

	public void setIsDestination(boolean isDestination) {
		this.isDestination = isDestination;
	}
}
