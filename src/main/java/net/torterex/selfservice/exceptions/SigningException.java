/*
 * A WrappedException subtype whose constructors pass a message, a cause, or both on to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class SigningException extends WrappedException {

	private static final long serialVersionUID = -6756063218008880773L;

	public SigningException(String message, Exception exception) {
		super(message, exception);
	}

	public SigningException(String message) {
		super(message);
	}

	public SigningException(Exception exception) {
		super(exception);
	}
}
