// Stand-in for the forms product's template cache error: a checked exception.
package com.ibm.form.webform.framework;

public class TemplateManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TemplateManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
