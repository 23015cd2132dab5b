/*
 * Extends SelfServiceException directly, not WrappedException; its constructors forward a message,
 * a cause, or both to that superclass unchanged.
 */
package net.torterex.selfservice.exceptions;

import net.torterex.selfservice.SelfServiceException;

public class VirusScannerException extends SelfServiceException {

	private static final long serialVersionUID = -268735159439833359L;

	public VirusScannerException(String message, Exception exception) {
		super(message, exception);
	}

	public VirusScannerException(String message) {
		super(message);
	}

	public VirusScannerException(Exception exception) {
		super(exception);
	}
}
