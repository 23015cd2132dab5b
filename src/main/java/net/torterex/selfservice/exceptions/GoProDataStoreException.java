/*
 * A WrappedException subtype with no added state; the datastores here throw it for a missing
 * endpoint, a failed login and each unsupported operation.
 */
package net.torterex.selfservice.exceptions;

/**
 * GoPro Datastore exception ( thrown by implementation of IGoProDataStore)
 *
 */
public class GoProDataStoreException extends WrappedException {

	private static final long serialVersionUID = -3021408315808543566L;

	public GoProDataStoreException(String message, Exception exception) {
		super(message, exception);
	}

	public GoProDataStoreException(String message) {
		super(message);
	}

	public GoProDataStoreException(Exception exception) {
		super(exception);
	}
}
