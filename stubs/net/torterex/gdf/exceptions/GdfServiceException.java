// Stand-in for the back office client library's service exception: a checked failure of a document, security or broker call.
package net.torterex.gdf.exceptions;

public class GdfServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public GdfServiceException(String message) {
		super(message);
	}

	public GdfServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
