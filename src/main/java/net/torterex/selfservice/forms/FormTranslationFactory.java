/*
 * Picks the translation implementation for a form template: a null or non-GoPro template raises
 * SelfServiceException, a schema version below 2.0 gets the v1 FormTranslationImpl, and every
 * version from 2.0 upward gets the v2 one.
 */
package net.torterex.selfservice.forms;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.forms.v1.impl.FormTranslationImpl;

public class FormTranslationFactory
{
	public static final IFormTranslation getInstance(FormTemplate ft) throws SelfServiceException
	{
		if (ft == null)	
			throw new SelfServiceException("The form template is null!");
		else if (!(ft instanceof GoProFormTemplate))
			throw new SelfServiceException("The form template is not a GoPro Form template!");
		else if (ft.getSchemaVersion() < 2.0)
			return new FormTranslationImpl(ft);
		else
			return new net.torterex.selfservice.forms.v2.impl.FormTranslationImpl(ft);
	}

}
