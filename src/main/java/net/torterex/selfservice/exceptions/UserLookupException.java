/*
 * A WrappedException subtype whose three constructors forward a message, a cause, or both to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class UserLookupException extends WrappedException {

	private static final long serialVersionUID = -7406078731253136778L;

	public UserLookupException(String message, Exception exception) {
		super(message, exception);
	}

	public UserLookupException(String message) {
		super(message);
	}

	public UserLookupException(Exception exception) {
		super(exception);
	}
}
