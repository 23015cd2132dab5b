/*
 * Implements the form engine by validating form templates, guidances and translations, storing
 * them through a FormDalc, and writing an audit entry with logAction for each template and
 * guidance change. Reading a template adds its metadata and, when the translations setting is on,
 * its translations; list reads attach organization links from the link mapping. Creating or
 * updating a template with secondary forms enabled also links each secondary template to every
 * organization of the primary that it lacks. Deletes are soft: the record is flagged deleted,
 * stamped with a modification time and updated. Database and stream errors are rethrown as
 * SelfServiceException.
 */
package net.torterex.selfservice.impl;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.IConfigEngine;
import net.torterex.selfservice.IFormEngine;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.FormDalc;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.exceptions.GuidanceException;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

public class FormImpl extends BaseImpl implements IFormEngine {
	
	/**
	 * Data access object created in initialize and used for all template, guidance, link and
	 * translation storage in this class.
	 */
	protected FormDalc dalc;
	/**
	 * Used only by getFormTemplates() to resolve organization ids into Organization objects.
	 */
	protected IConfigEngine configEngine;
	
	public FormImpl() throws SelfServiceException {
		
		// initialize is overridable, so a subclass override runs here during construction.
		initialize();
	}

	@Override
	protected void initialize() throws SelfServiceException {
		
		// The base setup runs first, before the data access object and config engine are created.
		super.initialize();
		dalc = new FormDalc();
		configEngine = EngineFactory.getConfigEngine();
	}

	@Override
	public void createFormTemplate(FormTemplate ft) throws FormTemplateException, SelfServiceException {
		
		// This check sits outside the try, so whatever it throws reaches the caller unwrapped
		// rather than as FormTemplateException.
		throwIfNull(ft, "Form template is null");
		
		try {
			
			throwIfNotValid(ft.getSubject(), "Form Template name is missing");
			assertStringLength(ft.getSubject(), 255);
			assertStringLength(ft.getCategory(), 255);

			// The custom class length is checked only when extended data is present; a template
			// without extended data skips this limit.
			if (ft.getExtendedData() != null)
			{
				assertStringLength(ft.getExtendedData().getCustomClass(), 255);
			}

			ft.validate();
			// Runs before the insert because the audit entry, the metadata and each guidance's
			// template reference below all read ft.getId().
			checkDocumentId(ft);
			dalc.createFormTemplate(ft);
			logAction(ft.getId(), AuditLogEntry.DataType.FORMTEMPLATE, AuditLogEntry.Action.CREATE);
			createMetaData(ft, dalc);
			
			for (FormGuidance fg: ft.getGuidances()) {
				
				// createGuidance rejects a guidance without a template id, so the new template's
				// id is stamped on each one first. A GuidanceException here arrives after the
				// template is already stored and is rethrown as FormTemplateException.
				fg.setFormtemplateId(ft.getId());
				createGuidance(fg);
			}

			if (ft.isSecondaryEnabled())
			{
				// For each secondary template, each organization of the primary that the secondary
				// is not yet linked to gets a new link. Example: primary in organizations A and B,
				// secondary in B only, so one link is created for A.
				for (SecondaryForm sf: ft.getSecondaryReferences())
				{
					FormTemplate secondaryForm = getFormTemplate(sf.getTemplateId(), false);
					Set<String> organizationIds = secondaryForm.getOrganizationIds();
					
					for (String primaryOrganizationId: ft.getOrganizationIds())
					{
						// only add missing links
						if (!organizationIds.contains(primaryOrganizationId))
						{
							// Goes to the data layer directly; the contains check above takes the
							// place of the existing-link lookup that createFormTemplateLink
							// performs.
							dalc.createFormTemplateLink(sf.getTemplateId(), primaryOrganizationId);
						}
					}
				}
				
			}
		} catch (IllegalArgumentException ex) {
			
			// IllegalArgumentException raised inside the try becomes FormTemplateException, while
			// database errors stay SelfServiceException.
			throw new FormTemplateException(ex);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		} catch (GuidanceException ex) {
			
			throw new FormTemplateException("Error adding guidance entry.", ex);
		}
	}
	
	@Override
	public String createFormTemplateLink(String templateId, String organizationId) throws SelfServiceException {
		
		try {
			
			throwIfNull(templateId, "Form template Id cannot be null");
			throwIfNotValid(organizationId, "Organization Id cannot be null");

			// The map holds template id to link id for this organization; an existing link id is
			// returned as is, so repeated calls for the same pair create only one link.
			Hashtable<String, String> map = dalc.getFormTemplateMapping(organizationId);
			
			if (map.containsKey(templateId)) {
				
				return map.get(templateId);
			} else {
				
				return dalc.createFormTemplateLink(templateId, organizationId);
			}
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public void deleteFormTemplate(String formtemplateId) throws FormTemplateException, SelfServiceException {
		
		// Looked up before the try, so a lookup failure already arrives as SelfServiceException,
		// and a missing template is reported as an invalid id.
		FormTemplate ft = getFormTemplate(formtemplateId, false);
		
		try {

			if (ft == null) {
				throw new SelfServiceException("Invalid formtemplate Id");
			}
			
			// Soft delete: the row is kept, marked deleted with the current time in milliseconds,
			// and written back through the update path.
			ft.setDateModified((new Date()).getTime());
			ft.setDeleted(true);
			dalc.updateFormTemplate(ft);
			logAction(ft.getId(), AuditLogEntry.DataType.FORMTEMPLATE, AuditLogEntry.Action.DELETE);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public FormTemplate getFormTemplate(String formtemplateId, boolean includeStream) throws SelfServiceException {
		
		try {
			
			// A null result skips translations and metadata and is returned to the caller as null.
			FormTemplate formTemplate = dalc.getFormTemplate(formtemplateId, includeStream);

			// get translations only if the feature is enabled
			if ((formTemplate != null) && isFormTranslationEnabled()) {
				
				List<FormTranslation> translations = getTranslations(formTemplate.getId());
				formTemplate.getTranslations().addAll(translations);
			}
			
			if (formTemplate != null)
			{
				setMetaData(formTemplate, dalc);
			}
			
			return formTemplate;
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		} catch (IOException ex) {
			
			// An IOException from the data layer is reported as a stream processing error.
			throw new SelfServiceException("Error processing formtemplate stream", ex);
		}
	}

	@Override
	public List<FormTemplate> getFormTemplates() throws SelfServiceException {
		
		try {
			
			// All templates, all organizations and the full link mapping are loaded in three calls
			// and then joined in memory rather than queried per template.
			List<FormTemplate> templateList = dalc.getFormTemplates();
			List<Organization> organizationList = configEngine.getOrganizations();
			Hashtable<String, Hashtable<String, String>> mapping = dalc.getFormTemplateMapping();
			
			for (FormTemplate template: templateList) {
				
				// mapping is keyed by template id, then organization id, with the link id as
				// value; a template with no entry gets no organizations or links added.
				Hashtable<String, String> map = mapping.get(template.getId());
				
				if (map != null) {
					
					for (String organizationId: map.keySet()) {
						
						// Each linked organization id is resolved against the loaded list.
						// Example: template T linked to organizations A and B gets two
						// organizations and a link map of A to its link id and B to its link id.
						Organization o = (Organization)BaseDocumentUtil.getDocumentFromList(organizationId, organizationList);
						template.getOrganizations().add(o);
						template.getLinkMap().put(organizationId, map.get(organizationId));
					}
				}
			}
				
			return templateList;
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<FormTemplate> getPrimaryFormTemplates() throws SelfServiceException
	{
		try {
			
			// Returns the data layer's list as is, with no organizations or link maps attached.
			List<FormTemplate> templateList = dalc.getPrimaryFormTemplates();
			return templateList;
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<FormTemplate> getFormTemplates(String organizationId) throws SelfServiceException {
		
		try {
			
			// Only the link for this one organization goes into each template's link map; the
			// organizations list is not filled here.
			List<FormTemplate> templateList = dalc.getFormTemplates(organizationId);
			Hashtable<String, String> mapping = dalc.getFormTemplateMapping(organizationId);
			
			for (FormTemplate template: templateList) {
				
				// Templates without a mapping entry for the organization are returned with no link
				// added.
				if (mapping.containsKey(template.getId())) {
					
					template.getLinkMap().put(organizationId, mapping.get(template.getId()));
				}
			}				
				
			return templateList;
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void updateFormTemplate(FormTemplate ft) throws SelfServiceException, FormTemplateException {
		
		throwIfNull(ft, "Form template is null");
		
		try {
			
			throwIfNotValid(ft.getSubject(), "Form Template name is missing");
			assertStringLength(ft.getSubject(), 255);
			assertStringLength(ft.getCategory(), 255);

			if (ft.getExtendedData() != null)
			{
				assertStringLength(ft.getExtendedData().getCustomClass(), 255);
			}

			ft.validate();
			// Unlike create, update stamps the modification time before writing and uses the
			// existing id with no checkDocumentId.
			ft.setDateModified((new Date()).getTime());
			dalc.updateFormTemplate(ft);
			logAction(ft.getId(), AuditLogEntry.DataType.FORMTEMPLATE, AuditLogEntry.Action.UPDATE);
			
			// Each template file flagged dirty gets its own UPDATE audit entry after the
			// template's entry; clean files are not logged.
			for (FormTemplateFile file: ft.getTemplateFiles()) {
				
				if (file.isDirty()) {
					
					logAction(file.getId(), AuditLogEntry.DataType.FORMTEMPLATE_FILE, AuditLogEntry.Action.UPDATE);
				}
			}

			if (ft.isSecondaryEnabled())
			{
				// Same secondary-link pass as in createFormTemplate, run on each update so
				// organizations added to the primary also reach its secondary templates.
				for (SecondaryForm sf: ft.getSecondaryReferences())
				{
					FormTemplate secondaryForm = getFormTemplate(sf.getTemplateId(), false);
					Set<String> organizationIds = secondaryForm.getOrganizationIds();
					
					for (String primaryOrganizationId: ft.getOrganizationIds())
					{
						// only add missing links
						if (!organizationIds.contains(primaryOrganizationId))
						{
							dalc.createFormTemplateLink(sf.getTemplateId(), primaryOrganizationId);
						}
					}
				}
				
			}
			
			// Metadata is updated last, after the template row and any new links are written.
			updateMetaData(ft, dalc);
		} catch (IllegalArgumentException ex) {
			
			throw new FormTemplateException(ex);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void createGuidance(FormGuidance fg) throws GuidanceException, SelfServiceException {
		
		throwIfNull(fg, "Guidance is null");
		
		try {
			
			throwIfNotValid(fg.getSubject(), "Guidance subject is missing");
			throwIfNotValid(fg.getBody(), "Guidance body is missing");
			throwIfNotValid(fg.getFormtemplateId(), "Form template Id is missing");
			
			// Length limits differ per field: subject 128, URL link 256, image 255, checked only
			// after the three required fields pass.
			assertStringLength(fg.getSubject(), 128);
			assertStringLength(fg.getUrlLink(), 256);
			assertStringLength(fg.getImage(), 255);
			
			// Runs before the insert so the audit entry can reference the guidance id.
			checkDocumentId(fg);
			dalc.createGuidance(fg);
			logAction(fg.getId(), AuditLogEntry.DataType.GUIDANCE, AuditLogEntry.Action.CREATE);
		} catch (IllegalArgumentException ex) {
			
			throw new GuidanceException(ex);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void deleteGuidance(String guidanceId) throws GuidanceException, SelfServiceException {
		
		try {
			
			FormGuidance fg = dalc.getGuidance(guidanceId);

			if (fg == null) {
				// A missing guidance is reported as GuidanceException rather than
				// SelfServiceException.
				throw new GuidanceException("Invalid guidance Id");
			}
			
			fg.setDateModified((new Date()).getTime());
			fg.setDeleted(true);
			// The soft delete goes through updateGuidance, so all guidance validation runs again
			// and an UPDATE audit entry is written before the DELETE entry.
			updateGuidance(fg);
			logAction(fg.getId(), AuditLogEntry.DataType.GUIDANCE, AuditLogEntry.Action.DELETE);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}	

	@Override
	public void updateGuidance(FormGuidance fg) throws GuidanceException, SelfServiceException {
		
		throwIfNull(fg, "Guidance is null");
		
		try {
			
			throwIfNotValid(fg.getSubject(), "Guidance subject is missing");
			throwIfNotValid(fg.getBody(), "Guidance body is missing");
			throwIfNotValid(fg.getFormtemplateId(), "Form template Id is missing");
			
			assertStringLength(fg.getSubject(), 128);
			assertStringLength(fg.getUrlLink(), 256);
			assertStringLength(fg.getImage(), 255);
			
			// No modification time is set here; deleteGuidance sets it before calling in.
			dalc.updateGuidance(fg);
			logAction(fg.getId(), AuditLogEntry.DataType.GUIDANCE, AuditLogEntry.Action.UPDATE);
		} catch (IllegalArgumentException ex) {
			
			throw new GuidanceException(ex);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public FormTemplate getFormTemplateByToken(String idToken) throws SelfServiceException {
		
		try {
			
			// An invalid token, or a token that resolves to no valid template id, yields null
			// rather than an exception; a found template is loaded with its stream.
			if (!isValid(idToken)) {
				
				return null;
			}
			
			String templateId = dalc.getFormTemplateIdByToken(idToken);
			
			if (!isValid(templateId)) {
				
				return null;
			}
			
			return getFormTemplate(templateId,true);
			
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void deleteFormTemplateLinks(String organizationId)
			throws SelfServiceException {
		
		try {
			
			// An invalid organization id is ignored without error and nothing is deleted.
			if (StringUtil.isValid(organizationId)) {
				
				dalc.deleteFormTemplateLinks(organizationId);
			}
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public FormTemplateFile getFormTemplateFile(String templateId, FormTemplateFile.Tag tag, boolean includeStream)
			throws SelfServiceException {
		
		try {
			
			// An IllegalArgumentException from these checks or the data layer is rethrown as plain
			// SelfServiceException.
			throwIfNull(tag, "The template Tag is not defined");
			throwIfNotValid(templateId, "The formtemplate Id is invalid");
			
			return dalc.getFormTemplateFile(templateId, tag, includeStream);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		} catch (IllegalArgumentException ex) {
			
			throw new SelfServiceException(ex);
		} catch (IOException ex) {
			
			throw new SelfServiceException("Error reading the template stream: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void createTranslation(FormTranslation trans) throws SelfServiceException {
		
		throwIfNull(trans, "The translation cannot be null");
		
		try {
			
			throwIfNotValid(trans.getTemplateId(), "The parent template Id is missing");
			throwIfNotValid(trans.getLanguage(), "The language name has to be specified");
			throwIfNotValid(trans.getIsocode(), "The ISO code is not specified");
			
			assertStringLength(trans.getLanguage(), 150);
			assertStringLength(trans.getIsocode(), 16);
			
			// check the translation stream
			if ((trans.getStream() == null) || (trans.getStream().length == 0)) {
				
				throw new SelfServiceException("The translation stream is null");
			}
			
			// ISO codes are unique for each template
			List<FormTranslation> translations = getTranslations(trans.getTemplateId());
			
			for (FormTranslation ft: translations) {
				
				// The ISO code comparison ignores case, so en and EN count as the same language
				// for a template.
				if (ft.getIsocode().equalsIgnoreCase(trans.getIsocode())) {
					
					throw new SelfServiceException("The language " + trans.getLanguage() + " has already been created for this form template.");						
				}
			}
			
			// Runs before the insert so the translation is stored with its id settled.
			checkDocumentId(trans);
			dalc.createTranslation(trans);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		} catch (IllegalArgumentException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void updateTranslation(FormTranslation trans) throws SelfServiceException {
		
		throwIfNull(trans, "The translation cannot be null");
		
		try {
			
			throwIfNotValid(trans.getTemplateId(), "The parent template Id is missing");
			throwIfNotValid(trans.getLanguage(), "The language name has to be specified");
			throwIfNotValid(trans.getIsocode(), "The ISO code is not specified");
			
			assertStringLength(trans.getLanguage(), 150);
			assertStringLength(trans.getIsocode(), 16);
			
			// check the translation stream
			if ((trans.getStream() == null) || (trans.getStream().length == 0)) {
				
				throw new SelfServiceException("The translation stream is null");
			}
			
			// ISO codes are unique for each template
			List<FormTranslation> translations = getTranslations(trans.getTemplateId());
			
			for (FormTranslation ft: translations) {
				
				// The translation being updated is skipped by id, so it may keep its own ISO code
				// but cannot take another translation's code.
				if (!ft.getId().equals(trans.getId()) && ft.getIsocode().equalsIgnoreCase(trans.getIsocode())) {
					
					throw new SelfServiceException("The language " + trans.getLanguage() + " has already been created for this form template.");						
				}
			}
			
			// The modification time is stamped only after all checks pass.
			trans.setDateModified((new Date()).getTime());
			dalc.updateTranslation(trans);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		} catch (IllegalArgumentException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<FormTranslation> getTranslations(String templateId) throws SelfServiceException {
		
		try {
			
			// An invalid template id is reported as SelfServiceException before any database call.
			throwIfNotValid(templateId, "The formtemplate Id is invalid");
			return dalc.getTranslations(templateId);
		} catch (IllegalArgumentException ex) {
			
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public FormTranslation getTranslation(String translationId) throws SelfServiceException {
		
		try {
			
			throwIfNotValid(translationId, "The translation Id is invalid");
			return dalc.getTranslation(translationId);
		} catch (IllegalArgumentException ex) {
			
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		} catch (IOException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<FormTranslation> getTranslations() throws SelfServiceException {
		
		try {
			
			// Returns translations for all templates, with no id check.
			return dalc.getTranslations();
		} catch (SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * Reads the setting on each call; only the value true, in any letter case, enables
	 * translations, and a missing setting means disabled.
	 */
	protected final boolean isFormTranslationEnabled()
	{
		String value = SelfServiceEngine.getConfig("goproforms.translations", null);
		
		if ((value != null) && "true".equalsIgnoreCase(value))
		{
			return true;
		}
		
		return false;
	}

}
