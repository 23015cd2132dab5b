// Stand-in for the broker client library's DocumentType: one routed document, by its sender id and its id at the destination.
package net.torterex.broker.client.data;

public class DocumentType {
	private String documentId;
	private String destinationId;
	private String caseNumber;
	private String type;

	/**
	 * The document's id as the sender gave it.
	 */
	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	/**
	 * The id the destination gave the document.
	 */
	public String getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	/**
	 * The destination's case number, for a case.
	 */
	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.caseNumber = caseNumber;
	}

	/**
	 * The simple class name of the document, e.g. "CaseType".
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
