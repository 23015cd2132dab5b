/*
 * A WrappedException subtype with no added fields, built from a message, a cause, or both
 * together.
 */
package net.torterex.selfservice.exceptions;

public class FormQueryException extends WrappedException {

	private static final long serialVersionUID = -7519325470127106638L;

	public FormQueryException(String message, Exception exception) {
		super(message, exception);
	}

	public FormQueryException(String message) {
		super(message);
	}

	public FormQueryException(Exception exception) {
		super(exception);
	}
}
