package net.torterex.selfservice.forms.util;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.exceptions.FormException;

/**
 * Form utility for IBM Forms; it does not validate forms and does not
 * support cloning.
 *
 */
public class IBMFormsUtil implements IFormUtil {

	/*
	 * (non-Javadoc)
	 * @see net.torterex.selfservice.forms.util.IFormUtil#validateForm(net.torterex.selfservice.data.FormTemplateFile)
	 */
	@Override
	public boolean validateForm(FormTemplateFile ff) throws FormException {
		// Always false, without reading the template.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see net.torterex.selfservice.forms.util.IFormUtil#cleanForCloning(net.torterex.selfservice.data.ApplicationForm)
	 */
	@Override
	public void cleanForCloning(ApplicationForm form) throws SelfServiceException {
		// Every call fails, so callers must not offer cloning for IBM Forms.
		throw new SelfServiceException("Form Cloning is not supported for IBM Forms");
	}
}
