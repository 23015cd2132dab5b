/*
 * A WrappedException subtype with no fields of its own; it accepts a message, a cause, or both.
 */
package net.torterex.selfservice.exceptions;

public class SaveConflictException extends WrappedException {

	private static final long serialVersionUID = 8426522757069181882L;

	public SaveConflictException(String message, Exception exception) {
		super(message, exception);
	}

	public SaveConflictException(String message) {
		super(message);
	}

	public SaveConflictException(Exception exception) {
		super(exception);
	}

}
