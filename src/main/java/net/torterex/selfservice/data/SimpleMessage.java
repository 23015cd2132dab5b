package net.torterex.selfservice.data;

/**
 * A message about to be sent: subject and body, plus the ids of the document and document status
 * it concerns. It is passed to message hook-ins and stored only if the sender turns it into a Message.
 */
public class SimpleMessage {

	private final String subject;
	private final String message;
	private String documentId;
	private String documentStatusId;

	public SimpleMessage(String subject, String message) {
		this.subject = subject;
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public void setDocumentStatusId(String documentStatusId) {
		this.documentStatusId = documentStatusId;
	}
}
