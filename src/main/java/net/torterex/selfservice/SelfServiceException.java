/*
 * Checked exception used to wrap SelfService failures; it can carry a message, a cause, or both.
 */
package net.torterex.selfservice;

public class SelfServiceException extends Exception
{
	private static final long serialVersionUID = -3241067005108158980L;

	public SelfServiceException(final String message, final Exception exception)
	{
		super(message, exception);
	}
	
	public SelfServiceException(final String message)
	{
		super(message);
	}
	
	public SelfServiceException(final Exception exception)
	{
		super(exception);
	}
}
