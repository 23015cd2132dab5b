/*
 * Static front for form templates and their links to organizations, guidance, template files and
 * translations, each call forwarding to the form engine obtained through BaseService. No method
 * here checks or transforms its arguments, so the engine alone decides the behaviour for unknown
 * ids or null values.
 */
package net.torterex.selfservice.services;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.exceptions.GuidanceException;

/**
 * Holds no state; every method is a static one-line delegation.
 */
public class FormService extends BaseService 
{

	public static void createFormTemplate(FormTemplate ft) throws SelfServiceException, FormTemplateException {
		FormEngine().createFormTemplate(ft);
	}

	public static void updateFormTemplate(FormTemplate ft) throws FormTemplateException, SelfServiceException
	{
		FormEngine().updateFormTemplate(ft);
	}

	/**
	 * The includeStream flag is passed to the engine unchanged, letting callers skip loading
	 * content they do not need.
	 */
	public static FormTemplate getFormTemplate(String formtemplateId, boolean includeStream) throws SelfServiceException
	{
		return FormEngine().getFormTemplate(formtemplateId, includeStream);
	}

	public static List<FormTemplate> getFormTemplates() throws SelfServiceException
	{
		return FormEngine().getFormTemplates();
	}

	
	public static void deleteFormTemplate(String documentId) throws SelfServiceException, FormTemplateException
	{
		FormEngine().deleteFormTemplate(documentId);
	}

	/**
	 * Removes the template links by organization id, the counterpart of createFormTemplateLink.
	 */
	public static void deleteFormTemplateLinks(String organizationId) throws SelfServiceException {
		FormEngine().deleteFormTemplateLinks(organizationId);
	}

	/**
	 * The organization overload returns the templates for one organization, while the overload
	 * with no arguments returns them all.
	 */
	public static List<FormTemplate> getFormTemplates(String organizationId) throws SelfServiceException {
		return FormEngine().getFormTemplates(organizationId);
	}
	
	public static void createGuidance(FormGuidance gd) throws SelfServiceException, GuidanceException {
		FormEngine().createGuidance(gd);
	}

	public static void updateGuidance(FormGuidance gd) throws GuidanceException, SelfServiceException {
		FormEngine().updateGuidance(gd);
	}

	/**
	 * Resolves a template from a token instead of a document id.
	 */
	public static FormTemplate getFormTemplateByToken(String idToken) throws SelfServiceException {
		return FormEngine().getFormTemplateByToken(idToken);
	}
	
	/**
	 * Selects a file of a template by its FormTemplateFile.Tag value; includeStream is forwarded
	 * as in getFormTemplate.
	 */
	public static FormTemplateFile getFormTemplateFile(String templateId, FormTemplateFile.Tag tag, boolean includeStream) throws SelfServiceException {
		return FormEngine().getFormTemplateFile(templateId, tag, includeStream);
	}
	
	public static List<FormTranslation> getTranslations(String templateId) throws SelfServiceException {
		return FormEngine().getTranslations(templateId);
	}
	
	public static FormTranslation getTranslation(String translationId) throws SelfServiceException {
		return FormEngine().getTranslation(translationId);
	}

	public static void createTranslation(FormTranslation trans) throws SelfServiceException {
		FormEngine().createTranslation(trans);
	}

	public static void updateTranslation(FormTranslation trans) throws SelfServiceException {
		FormEngine().updateTranslation(trans);
	}
	
	/**
	 * Without a template id every translation is returned; the other overload narrows them to one
	 * template.
	 */
	public static List<FormTranslation> getTranslations() throws SelfServiceException {
		return FormEngine().getTranslations();
	}

	public static List<FormTemplate> getPrimaryFormTemplates() throws SelfServiceException {
		return FormEngine().getPrimaryFormTemplates();
	}
	
	/**
	 * Returns the String the engine produces for the new link between a template and an
	 * organization.
	 */
	public static String createFormTemplateLink(String templateId, String organizationId) throws SelfServiceException {
		return FormEngine().createFormTemplateLink(templateId, organizationId);
	}
	
	
}
