/*
 * A WrappedException subtype that adds no state and forwards a message, a cause, or both to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class FormDeadlineException extends WrappedException {

	private static final long serialVersionUID = 8422263917894782035L;

	public FormDeadlineException(String message, Exception exception) {
		super(message, exception);
	}

	public FormDeadlineException(String message) {
		super(message);
	}

	public FormDeadlineException(Exception exception) {
		super(exception);
	}
}
