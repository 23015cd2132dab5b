/*
 * A WrappedException subtype with no fields of its own; its three constructors pass a message, a
 * cause, or both upward.
 */
package net.torterex.selfservice.exceptions;

public class DocumentSecurityException extends WrappedException {

	private static final long serialVersionUID = 7634483197899288604L;

	public DocumentSecurityException(String message, Exception exception) {
		super(message, exception);
	}

	public DocumentSecurityException(String message) {
		super(message);
	}

	public DocumentSecurityException(Exception exception) {
		super(exception);
	}
}
