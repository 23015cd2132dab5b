/*
 * Declares the form template operations: template create, read, update and delete and lookups,
 * guidance entries, per-template files selected by a FormTemplateFile.Tag, translations, and
 * template links. EngineFactory.getFormEngine builds a new instance of whatever class is
 * configured under this interface's fully qualified name on every call.
 */
package net.torterex.selfservice;

import java.util.List;

import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.exceptions.GuidanceException;

/**
 * This interface defines the functionality that is exposed in the Form
 * Engine. This interface can be override to extend functionality. Custom
 * interface classes must inherit this interface class and then be pointed to
 * in the configuration under this interface's fully qualified name.
 * 
 */
public interface IFormEngine
{
	public void createFormTemplate(FormTemplate formTemplate) throws FormTemplateException, SelfServiceException;
	
	public void updateFormTemplate(FormTemplate formTemplate) throws FormTemplateException, SelfServiceException;
	
	public void deleteFormTemplate(String formTemplateId) throws FormTemplateException, SelfServiceException;
	
	/**
	 * The includeObsolete flag, also on getFormTemplateFile, chooses whether obsolete records may
	 * be returned. The getFormTemplates overloads return either all templates or only those of one
	 * category.
	 */
	public FormTemplate getFormTemplate(String formTemplateId, boolean includeObsolete) throws SelfServiceException;
	
	public List<FormTemplate> getFormTemplates() throws SelfServiceException;

	public List<FormTemplate> getFormTemplates(String categoryId) throws SelfServiceException;

	/**
	 * This removes a template's links separately from deleteFormTemplate and declares no
	 * FormTemplateException.
	 */
	public void deleteFormTemplateLinks(String formTemplateId) throws SelfServiceException;

	public void createGuidance(FormGuidance guidance) throws GuidanceException, SelfServiceException;

	public void updateGuidance(FormGuidance guidance) throws GuidanceException, SelfServiceException;

	public void deleteGuidance(String guidanceId) throws GuidanceException, SelfServiceException;

	public FormTemplate getFormTemplateByToken(String token) throws SelfServiceException;

	public FormTemplateFile getFormTemplateFile(String formTemplateId, FormTemplateFile.Tag tag, boolean includeObsolete) throws SelfServiceException;

	public void createTranslation(FormTranslation translation) throws SelfServiceException;

	public void updateTranslation(FormTranslation translation) throws SelfServiceException;

	/**
	 * getTranslations has a per-template overload and an unfiltered one.
	 */
	public List<FormTranslation> getTranslations(String formTemplateId) throws SelfServiceException;

	public FormTranslation getTranslation(String translationId) throws SelfServiceException;

	public List<FormTranslation> getTranslations() throws SelfServiceException;

	public List<FormTemplate> getPrimaryFormTemplates() throws SelfServiceException;
	
	/**
	 * It takes a document key and a contact id and returns a String, unlike the other create
	 * methods here, which return nothing.
	 */
	public String createFormTemplateLink(String documentKey, String contactId) throws SelfServiceException;
}
