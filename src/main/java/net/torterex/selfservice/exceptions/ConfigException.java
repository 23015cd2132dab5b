/*
 * A WrappedException subtype whose constructors forward a message, a cause, or both to the
 * superclass.
 */
package net.torterex.selfservice.exceptions;

public class ConfigException extends WrappedException {

	private static final long serialVersionUID = 943570066059332974L;

	public ConfigException(String message, Exception exception) {
		super(message, exception);
	}

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(Exception exception) {
		super(exception);
	}
}
