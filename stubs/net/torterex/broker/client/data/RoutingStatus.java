// Stand-in for the broker client library's RoutingStatus: how far a transaction's documents got, hop by hop.
package net.torterex.broker.client.data;

import java.util.ArrayList;
import java.util.List;

import net.torterex.broker.client.data.types.RoutingStatusType;

public class RoutingStatus {
	private RoutingStatusType status;
	private Documents documents = new Documents();
	private Transits transits = new Transits();
	private ErrorType errorType;

	public RoutingStatusType getStatus() {
		return status;
	}

	public void setStatus(RoutingStatusType status) {
		this.status = status;
	}

	/**
	 * The delivered documents.
	 */
	public Documents getDocuments() {
		return documents;
	}

	public Transits getTransits() {
		return transits;
	}

	/**
	 * Set when the status is ERROR.
	 */
	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	public static class Documents {
		private List<DocumentType> documentTypes = new ArrayList<DocumentType>();

		public List<DocumentType> getDocumentTypes() {
			return documentTypes;
		}
	}

	public static class Transits {
		private List<RoutingTransitType> routingTransitTypes = new ArrayList<RoutingTransitType>();

		/**
		 * In routing order, origin first.
		 */
		public List<RoutingTransitType> getRoutingTransitTypes() {
			return routingTransitTypes;
		}
	}
}
