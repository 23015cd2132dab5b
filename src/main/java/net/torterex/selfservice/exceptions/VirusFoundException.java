/*
 * Extends SelfServiceException directly rather than WrappedException; its three constructors pass
 * a message, a cause, or both to that superclass.
 */
package net.torterex.selfservice.exceptions;

import net.torterex.selfservice.SelfServiceException;

public class VirusFoundException extends SelfServiceException {

	private static final long serialVersionUID = -3519401834560197897L;

	public VirusFoundException(String message, Exception exception) {
		super(message, exception);
	}

	public VirusFoundException(String message) {
		super(message);
	}

	public VirusFoundException(Exception exception) {
		super(exception);
	}
}
