/*
 * A WrappedException subtype with no added state, built from a message, a cause, or both together.
 */
package net.torterex.selfservice.exceptions;

public class TargetGroupException extends WrappedException {

	private static final long serialVersionUID = 1383507617636542013L;

	public TargetGroupException(String message, Exception exception) {
		super(message, exception);
	}

	public TargetGroupException(String message) {
		super(message);
	}

	public TargetGroupException(Exception exception) {
		super(exception);
	}
}
