/*
 * A WrappedException subtype that adds no state and passes a message, a cause, or both upward.
 */
package net.torterex.selfservice.exceptions;

public class ModuleException extends WrappedException {

	private static final long serialVersionUID = -8621801204810886804L;

	public ModuleException(String message, Exception exception) {
		super(message, exception);
	}

	public ModuleException(String message) {
		super(message);
	}

	public ModuleException(Exception exception) {
		super(exception);
	}
}
