package net.torterex.selfservice;

import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;

import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.FormDeadlineException;
import net.torterex.selfservice.exceptions.SaveConflictException;

import org.dom4j.Element;

/**
 * This class can be used in an external or internal form in Go-Pro! web site.
 * 
 */
public interface IFormTemplateRenderer
{
	/**
	 * Names the entry that chooses the language the form is rendered in.
	 */
	public static final String LOCALE_LANGUAGE_KEY = "form.language.id"; // Determines the language the form will be rendered in
	/**
	 * This is kept separate from the language key because several forms normally share one locale.
	 * This id selects which properties file is used.
	 */
	public static final String LOCALE_TEMPLATE_ID = "form.template.id"; // Determines the properties file to be used, normally more then one form exists w/ one locale
																		
	/**
	 * Controls the form rendering. The controller simply has to call this method to render the form.
	 * 
	 * @param context The web context
	 * @param messages html root tag
	 * @param formTemplate An organization template
	 * @param defaultentry Entry to default the parties in the form
	 * @return Determines whether to cut off further execution of the controller/form.
	 * @throws SelfServiceException Thrown whenever an error occurs on the render operation
	 */
	boolean doRender(WebContext context, Element messages, FormTemplate formTemplate, Organization defaultentry) throws SelfServiceException;

	/**
	 * Controls the form rendering. The controller simply has to call this method to render the form.
	 * 
	 * @param context The web context
	 * @param messages html root tag
	 * @param document The application form to render
	 * @return Determines whether to cut off further execution of the controller/form.
	 * @throws SelfServiceException Thrown whenever an error occurs on the render operation
	 */
	boolean doRender(WebContext context, Element messages, ApplicationForm document) throws SelfServiceException;

	/**
	 * Determines what type of operation takes place when saving
	 * 
	 */
	public enum FormStatus
	{
		/**
		 * Passed to both doSave overloads. SEND is the only value that is not a save variant.
		 * Adding or reordering constants changes their ordinal values.
		 */
		SAVE, SAVE_AND_CLOSE, SAVE_AND_CHECKIN, SEND
	}

	/**
	 * Controls the form save operation. The controller simply has to call this method to save the form.
	 * 
	 * @param context The web context
	 * @param input The form object to be saved
	 * @param formTemplate An organization template
	 * @param defaultEntry The default entry should one be needed
	 * @param status A FormStatus value for this saving operation
	 * @throws SelfServiceException Thrown whenever an error occurs on the save operation
	 * @throws CaseException
	 * @throws FormDeadlineException
	 */
	void doSave(WebContext context, Form input, FormTemplate formTemplate, Organization defaultEntry, FormStatus status) throws SelfServiceException,
			FormDeadlineException, CaseException;

	/**
	 * Controls the form save operation. The controller simply has to call this method to save the form.
	 * 
	 * @param context The web context
	 * @param input The form object to be saved
	 * @param appForm The form case object to be saved
	 * @param status A FormStatus value for this saving operation
	 * @throws SaveConflictException Thrown whenever another user has saved the form after this one has made changes to it
	 * @throws SelfServiceException Thrown whenever an error occurs on the save operation
	 * @throws CaseException
	 * @throws FormDeadlineException
	 */
	void doSave(WebContext context, Form input, ApplicationForm appForm, FormStatus status) throws SaveConflictException, SelfServiceException, FormDeadlineException, CaseException;
}
