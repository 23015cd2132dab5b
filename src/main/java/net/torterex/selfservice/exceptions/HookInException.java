/*
 * A WrappedException subtype with no fields of its own, built from a message, a cause, or both.
 */
package net.torterex.selfservice.exceptions;

public class HookInException extends WrappedException {

	private static final long serialVersionUID = -3140942026572827798L;

	public HookInException(String message, Exception exception) {
		super(message, exception);
	}

	public HookInException(String message) {
		super(message);
	}

	public HookInException(Exception exception) {
		super(exception);
	}
}
