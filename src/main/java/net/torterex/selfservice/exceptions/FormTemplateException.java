/*
 * A WrappedException subtype whose three constructors pass a message, a cause, or both to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class FormTemplateException extends WrappedException {

	private static final long serialVersionUID = 8728425140386239680L;

	public FormTemplateException(String message, Exception exception) {
		super(message, exception);
	}

	public FormTemplateException(String message) {
		super(message);
	}

	public FormTemplateException(Exception exception) {
		super(exception);
	}
}
