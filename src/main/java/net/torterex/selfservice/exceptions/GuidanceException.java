/*
 * A WrappedException subtype whose constructors pass a message, a cause, or both on to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class GuidanceException extends WrappedException {

	private static final long serialVersionUID = -2752349886506232925L;

	public GuidanceException(String message, Exception exception) {
		super(message, exception);
	}

	public GuidanceException(String message) {
		super(message);
	}

	public GuidanceException(Exception exception) {
		super(exception);
	}
}
