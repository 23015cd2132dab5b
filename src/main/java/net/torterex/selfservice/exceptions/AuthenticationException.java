/*
 * A WrappedException subtype whose three constructors pass a message, a cause, or both on to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class AuthenticationException extends WrappedException {

	private static final long serialVersionUID = -6348350161311184920L;

	public AuthenticationException(String message, Exception exception) {
		super(message, exception);
	}

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(Exception exception) {
		super(exception);
	}
}
