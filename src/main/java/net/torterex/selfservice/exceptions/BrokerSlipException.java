/*
 * A WrappedException subtype with no fields of its own; it accepts a message, a cause, or both.
 */
package net.torterex.selfservice.exceptions;

public class BrokerSlipException extends WrappedException {

	private static final long serialVersionUID = 8702425851300281500L;

	public BrokerSlipException(String message, Exception exception) {
		super(message, exception);
	}

	public BrokerSlipException(String message) {
		super(message);
	}

	public BrokerSlipException(Exception exception) {
		super(exception);
	}
}
