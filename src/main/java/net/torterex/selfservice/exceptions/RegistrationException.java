/*
 * A WrappedException subtype that can also carry the name of the field that caused the problem.
 * fieldName stays null unless one of the two constructors that take a field name is used, and
 * UserException copies it when it wraps one of these.
 */
package net.torterex.selfservice.exceptions;

public class RegistrationException extends WrappedException {

	private static final long serialVersionUID = 1075515771596367707L;

	private String fieldName;

	public RegistrationException(String message, Exception exception) {
		super(message, exception);
	}

	public RegistrationException(String message) {
		super(message);
	}

	public RegistrationException(String message, String problemFieldName) {
		super(message);
		this.fieldName = problemFieldName;
	}

	public RegistrationException(Exception exception) {
		super(exception);
	}

	public RegistrationException(Exception exception, String problemFieldName) {
		super(exception);
		this.fieldName = problemFieldName;
	}

	public String getFieldName() {
		return this.fieldName;
	}

}
