/*
 * A WrappedException subtype whose constructors forward a message, a cause, or both to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class MessageException extends WrappedException {

	private static final long serialVersionUID = -2323760173926605763L;

	public MessageException(String message, Exception exception) {
		super(message, exception);
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(Exception exception) {
		super(exception);
	}
}
