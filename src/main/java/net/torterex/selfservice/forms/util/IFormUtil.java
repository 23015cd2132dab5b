package net.torterex.selfservice.forms.util;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.exceptions.FormException;

/**
 * Form XML utility methods go here.  These methods should reflect specific form
 * structures which includes forms defined via IBM Forms and GoPro Forms.
 */

public interface IFormUtil {
	/**
	 * validate the form
	 * 
	 * @param ff - the form to validate
	 * @return - the result
	 * @exception FormException
	 */
	public boolean validateForm(FormTemplateFile ff) throws FormException;


	/**
	 * Perform cleaning tasks to prepare this application form for use as
	 * a basis for cloning.  These may include removing document references.
	 * 
	 * @param form - the form to clean
	 * @throws SelfServiceException
	 */
	public void cleanForCloning(ApplicationForm form) throws SelfServiceException;
}
