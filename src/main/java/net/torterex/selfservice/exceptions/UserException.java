/*
 * A WrappedException subtype with an optional field name. When the cause-only constructor wraps a
 * RegistrationException, it copies that exception's field name, so the problem field survives the
 * rewrap.
 */
package net.torterex.selfservice.exceptions;

public class UserException extends WrappedException {

	private static final long serialVersionUID = -4231661348224936032L;

	private String fieldName;

	public UserException(String message, Exception exception) {
		super(message, exception);
	}

	public UserException(String message) {
		super(message);
	}

	public UserException(String message, String problemFieldName) {
		super(message);
		this.fieldName = problemFieldName;
	}

	public UserException(Exception exception) {
		super(exception);
		// instanceof is false for a null cause, and any cause that is not a RegistrationException
		// also leaves fieldName null.
		if (exception instanceof RegistrationException) {
			this.fieldName = ((RegistrationException) exception).getFieldName();
		}
	}

	public String getFieldName() {
		return this.fieldName;
	}

}
