/*
 * A WrappedException subtype whose constructors pass a message, a cause, or both unchanged to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class CaseException extends WrappedException {

	private static final long serialVersionUID = 5964959437322854472L;

	public CaseException(String message, Exception exception) {
		super(message, exception);
	}

	public CaseException(String message) {
		super(message);
	}

	public CaseException(Exception exception) {
		super(exception);
	}
}
