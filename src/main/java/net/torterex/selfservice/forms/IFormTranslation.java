package net.torterex.selfservice.forms;

import java.util.Hashtable;
import java.util.Locale;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.exceptions.FormException;

import org.dom4j.Document;

/**
 * Contract for moving form texts into and out of translation files.
 */
public interface IFormTranslation
{

	/**
	 * This method creates or retrieves the translation template used for creating a translation file.
	 */
	public Document getTranslationTemplate() throws SelfServiceException, FormException;
	/**
	 * Returns the form document translated with the given translation document.
	 */
	public Document translateForm(FormTemplateFile ffDest, Document doc) throws FormException;
	/**
	 * Collects the translatable texts of a form document into a key-to-text table.
	 */
	public Hashtable<String, String> getTranslationBucket(Document in);
	/**
	 * Builds a translation file for the locale from a table produced by getTranslationBucket.
	 */
	public Document generateTranslationFile(Locale locale, Hashtable<String, String> bucket) throws FormException, SelfServiceException;

}
