// Stand-in for the forms product's API error: a checked exception carrying a message.
package com.PureEdge.error;

public class UWIException extends Exception {

	private static final long serialVersionUID = 1L;

	public UWIException(String message) {
		super(message);
	}

	public UWIException(String message, Throwable cause) {
		super(message, cause);
	}
}
