/*
 * A WrappedException subtype with no added state, built from a message, a cause, or both together.
 */
package net.torterex.selfservice.exceptions;

public class CommunicationException extends WrappedException {

	private static final long serialVersionUID = 1849590987664451106L;

	public CommunicationException(String message, Exception exception) {
		super(message, exception);
	}

	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(Exception exception) {
		super(exception);
	}
}
