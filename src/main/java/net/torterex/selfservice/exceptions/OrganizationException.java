/*
 * A WrappedException subtype with no added fields; its three constructors forward a message, a
 * cause, or both.
 */
package net.torterex.selfservice.exceptions;

public class OrganizationException extends WrappedException {

	private static final long serialVersionUID = -2770754507919904167L;

	public OrganizationException(String message, Exception exception) {
		super(message, exception);
	}

	public OrganizationException(String message) {
		super(message);
	}

	public OrganizationException(Exception exception) {
		super(exception);
	}
}
