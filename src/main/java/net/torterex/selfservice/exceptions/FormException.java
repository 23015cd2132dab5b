/*
 * A WrappedException subtype whose constructors forward a message, a cause, or both to the
 * superclass unchanged.
 */
package net.torterex.selfservice.exceptions;

public class FormException extends WrappedException {

	private static final long serialVersionUID = -5891306318045311921L;

	public FormException(String message, Exception exception) {
		super(message, exception);
	}

	public FormException(String message) {
		super(message);
	}

	public FormException(Exception exception) {
		super(exception);
	}
}
