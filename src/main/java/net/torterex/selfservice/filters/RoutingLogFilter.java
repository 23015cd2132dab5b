package net.torterex.selfservice.filters;

import java.util.Date;

/**
 * Criteria for routing queue and pick-up queue queries.
 */
public final class RoutingLogFilter {

	public static enum DeliveryStatus {
		ALL,
		NOTSENT,
		SENT
	}

	private final Date startDate;

	private final Date endDate;

	private String organizationId = null;

	/**
	 * Null when no status was chosen.
	 */
	private DeliveryStatus status = null;

	private boolean brokerFilter = false;

	public RoutingLogFilter(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public DeliveryStatus getStatus() {
		return status;
	}

	public void setStatus(DeliveryStatus status) {
		this.status = status;
	}

	/**
	 * Sets the status from its request value ("all", "sent" or "notsent", in any case). A null or
	 * unknown value clears the status.
	 */
	public void setStatus(String status) {
		this.status = null;
		for (DeliveryStatus ds : DeliveryStatus.values()) {
			if (ds.name().equalsIgnoreCase(status)) {
				this.status = ds;
			}
		}
	}

	public boolean isBrokerFilter() {
		return brokerFilter;
	}

	public void setBrokerFilter(boolean brokerFilter) {
		this.brokerFilter = brokerFilter;
	}
}
