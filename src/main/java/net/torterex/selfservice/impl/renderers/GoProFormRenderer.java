/*
 * Renders form templates and saved application forms into a "template" XML element for the page,
 * and saves posted form data as cases. The save path stores the form document, its attachments,
 * metadata and access control, and on sending also generates a PDF. Subclasses supply the XSLT
 * transform, the PDF transform, value computation and the form processor. The two doRender
 * overloads pick a data file and stylesheet, translate if needed, transform, and append template,
 * organization or form XML plus the sections. The two doSave overloads either create a new
 * FormCase with an ApplicationForm or update an existing form and its case; on SEND they add a PDF
 * and then either a signature task or notification messages, and finally set the redirect URL.
 * Session attributes "form.template.id", "form.language.id", "contactId" and "contactType" steer
 * translation and case ownership.
 */
package net.torterex.selfservice.impl.renderers;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdFile;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.IFormTemplateRenderer;
import net.torterex.selfservice.MetaDataKeys;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.MessageHelper;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SignedFormDocument;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.FormDeadlineException;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.forms.FormTranslationFactory;
import net.torterex.selfservice.forms.IFormTranslation;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.pdf.PDFProperties;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BirdUtil;
import net.torterex.selfservice.util.CollaborationHelper;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.SaxReader;
import net.torterex.selfservice.util.SignatureUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This class is the base class for all GoPro Forms renderers.
 * 
 * Supported configuration parameters:
 * <ul>
 * <li><b>goproforms.xsl.override</b> - whether file-based XSLTs should override
 * the ones stored in the database (default is false).
 * <li><b>goproforms.translate.auto</b> - whether the form is translated to the
 * user's locale automatically (default is false).
 * </ul>
 */
public abstract class GoProFormRenderer implements IFormTemplateRenderer {

	/**
	 * Shared logger; the processed XML is only written out when trace level is enabled, since the
	 * documents can be large.
	 */
	private static final Logger logger = Logger.getLogger(GoProFormRenderer.class);

	/**
	 * Transform the XML FORM document to HTML based on the given XSLT
	 * 
	 * @param context
	 * @param dataXml
	 * @param template
	 * @throws SelfServiceException
	 */
	protected abstract String transformDocument(WebContext context,FormTemplateFile dataXml, FormTemplateFile template)
	throws SelfServiceException;

	/**
	 * Transform XML to PDF based on an XSLT-FOP template
	 * 
	 * @param properties
	 * @param doc
	 * @param foType
	 * @throws SelfServiceException
	 */
	protected abstract byte[] transFormToPDF(PDFProperties properties, Document doc, FormTemplateExtras.XSLFoType foType)
	throws SelfServiceException;

	/**
	 * Called by the template doRender after any translation has replaced the data file's stream
	 * and before transformDocument, so computed values are applied to the translated XML.
	 */
	protected abstract void computeValues(WebContext context, FormTemplate ft, FormTemplateFile dataXml)
	throws SelfServiceException;

	/**
	 * Called twice in each doSave: first to build the DOM from the posted form, then to process
	 * file attachments against that same DOM.
	 */
	protected abstract IGoProFormProcessor getFormProcessor() throws SelfServiceException;

	/**
	 * Language handling has to run before computeValues and transformDocument, because translation
	 * rewrites dataXmlFile in place and both later steps read it.
	 */
	@Override
	public boolean doRender(WebContext context, Element root, FormTemplate ft, Organization organization) throws SelfServiceException {

		FormTemplateFile dataXmlFile = ft.getFormTemplateFile(FormTemplateFile.Tag.DATA);
		FormTemplateFile editXslFile = ft.getFormTemplateFile(FormTemplateFile.Tag.EDIT);

		Element el = DocumentHelper.createElement("template");
		// Only "true" (any case) enables auto-translation; a missing setting leaves it off. The
		// flag is consulted only when the session holds no explicit translation request for this
		// template.
		boolean isLocaleAutoDetect = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("goproforms.translate.auto"));

		// An explicit request wins: the session language is tied to this template id and matches
		// an enabled, non-deleted translation.
		if (isTranslationRequest(context,ft)) {
			String language = (String) context.getRequest().getSession().getAttribute("form.language.id");
			// The language attribute is set regardless of the return value, because
			// isTranslationRequest has already found an enabled translation for this language.
			translateFormTemplate(ft, dataXmlFile, language);
			el.addAttribute("language",language);
		} else if (isLocaleAutoDetect) {
			Locale defaultLocale = LocaleUtil.getDefaultLocale();
			String language = (String) context.getRequest().getSession().getAttribute("form.language.id");
			// Auto-detection is skipped when the session language already equals the default
			// locale's language. A null session language never matches, so it falls through to the
			// user's own locale.
			if (!defaultLocale.getLanguage().equalsIgnoreCase(language)) {
				// Requires an authenticated request, since the user is looked up by the
				// principal's name.
				User currentUser = UserService.getUserByUsername(context.getRequest().getUserPrincipal().getName());
				if (currentUser.getLocale() != null && !LocaleUtil.getDefaultLocale().getLanguage().equalsIgnoreCase(currentUser.getLocale())) {
					String requestIso = currentUser.getLocale();
					// Example: a user locale "is_IS" splits into ["is","IS"], so "is" is
					// requested; "en" stays "en"; a value with three parts is passed whole.
					String[] parts = currentUser.getLocale().split("_");
					if (parts.length == 2) {
						requestIso = parts[0];
					}
					// The language attribute is only added when a matching enabled translation was
					// actually applied.
					if (translateFormTemplate(ft,dataXmlFile,requestIso)) {
						el.addAttribute("language",requestIso);
					}
				}
			}
		}

		computeValues(context, ft, dataXmlFile);

		String transformation = transformDocument(context, dataXmlFile, editXslFile);

		// Children are added in this order: template XML, organization XML, the transformed HTML
		// inside a "formdata" CDATA section, and then the sections.
		el.add(ft.getXml());
		el.add(organization.getXml());
		el.addElement("formdata").addCDATA(transformation);
		root.add(el);

		// The cast means every template rendered here must be a GoProFormTemplate, otherwise a
		// ClassCastException is thrown. A FormException raised while building the sections is
		// wrapped in SelfServiceException.
		try {

			// Add the sections to the data XML.
			setXmlSections((GoProFormTemplate) ft, el);

			return true;

		} catch (FormException ex) {
			throw new SelfServiceException(ex);
		}

	}

	/**
	 * Translate the form to the given language
	 * 
	 * @param ft
	 * @param dataXmlFile
	 * @param language
	 * @return true if successful translation
	 * @throws SelfServiceException
	 */
	private boolean translateFormTemplate(FormTemplate ft,FormTemplateFile dataXmlFile,String language) throws SelfServiceException {
		// Picks the first translation whose iso code matches case-insensitively and reloads it by
		// id. If the reloaded copy is enabled and not deleted, the data file is translated and the
		// template's language is set. Returns false when there is no match or the translation is
		// unusable.
		try {
			FormTranslation trans = null;
			for (FormTranslation translation : ft.getTranslations()) {
				if (translation.getIsocode().equalsIgnoreCase(language)) {
					trans = translation;
					break;
				}
			}
			if (trans != null) {
				// The entry from the template's list only supplies the id; the reloaded copy
				// supplies the stream and the enabled and deleted flags that are checked next.
				trans = FormService.getTranslation(trans.getId());
				if (trans != null && trans.isEnabled() && !trans.isDeleted()) {
					Document translationDoc = FormsUtil.createDocument(trans.getStream());
					IFormTranslation ift = FormTranslationFactory.getInstance(ft);
					Document translatedForm = ift.translateForm(dataXmlFile, translationDoc);
					// The data file is changed in place, so callers that keep using dataXmlFile
					// work on the translated XML from here on.
					dataXmlFile.setStream(translatedForm.asXML().getBytes("UTF-8"));
					ft.setLanguage(trans.getIsocode());
					return true;
				}
			}
		} catch (FormException ex) {
			throw new SelfServiceException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new SelfServiceException(ex);
		}
		return false;
	}

	/**
	 * Sent forms use the READ stylesheet. Drafts use EDIT and also get the current page and
	 * language attributes from metadata that doSave stored.
	 */
	@Override
	public boolean doRender(WebContext context, Element root, ApplicationForm doc) throws SelfServiceException {

		// First, verify that the document has no invalid attachments:
		validateInternalFileAttachments(doc);

		// This is read after validateInternalFileAttachments, which may have rewritten the form's
		// stream to drop missing attachment references.
		FormTemplateFile dataXmlFile = doc.getAsFormTemplateFile();
		FormTemplate ft = FormService.getFormTemplate(doc.getFormtemplateId(),true);

		FormTemplateFile xsl = null;
		// The isSent flag drives both the choice of stylesheet and the "readonly" attribute below,
		// so the two always agree.
		if (doc.isSent()) {
			xsl = ft.getFormTemplateFile(FormTemplateFile.Tag.READ);
		} else {
			xsl = ft.getFormTemplateFile(FormTemplateFile.Tag.EDIT);
		}

		String transformation = transformDocument(context, dataXmlFile, xsl);
		Element el = DocumentHelper.createElement("template");

		el.add(doc.getXml());
		el.add(ft.getXml());
		el.addElement("formdata").addCDATA(transformation);

		if (doc.isSent()) {
			el.addAttribute("readonly","true");
		} else {
			el.addAttribute("readonly","false");

			// Current page:
			MetaData mPage = doc.getMetaDataByKey("current.page");
			// The metadata keys "current.page" and "form.language.id" are written by the template
			// doSave from the posted fields "current-page" and "current-lng".
			if (mPage != null && StringUtil.isValid(mPage.getValue())) {
				el.addAttribute("current-page",mPage.getValue());
			}

			MetaData mLng = doc.getMetaDataByKey("form.language.id");
			if (mLng != null && StringUtil.isValid(mLng.getValue())) {
				el.addAttribute("language",mLng.getValue());
			}

		}

		root.add(el);

		try {

			// Same cast and wrapping as in the template overload; the sections element becomes the
			// last child of "template".
			setXmlSections((GoProFormTemplate) ft, el);

			return true;
		} catch (FormException ex) {
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * Builds and persists a new FormCase holding a new ApplicationForm. Expired SEND requests are
	 * rejected before anything is saved. On SEND it also creates the PDF and then either a
	 * signature task or notification messages; on SAVE it may check the form out. Finally it sets
	 * the redirect URL.
	 */
	@Override
	public void doSave(WebContext context, Form data, final FormTemplate formTemplate, final Organization organization,
			FormStatus status)
	throws SelfServiceException, FormDeadlineException, CaseException {

		try {

			HttpSession session = context.getRequest().getSession();
			User user = UserService.getUserByUsername(context.getRequest().getUserPrincipal().getName());


			// Only SEND finalizes. SAVE and any other status leave both the case and the form
			// unsent.
			boolean isFinalized = FormStatus.SEND.equals(status);

			// The saving user always gets WRITE access. When the session says "contact", the
			// contact's company also gets WRITE. This list is applied to the case, the form, every
			// sub-document and, later, the PDF.
			List<AccessControl> acl = new ArrayList<AccessControl>();
			AccessControl userAcl = new AccessControl();
			userAcl.setBitmask(AccessControl.Permission.WRITE.getValue());
			userAcl.setEntityType(AccessControl.AccessControlType.USER);
			userAcl.setEntityId(user.getId());
			acl.add(userAcl);

			FormCase fc = new FormCase(formTemplate);
			fc.setOrganizationId(organization.getId());
			fc.setCreatedById(user.getId());
			fc.setModifiedById(user.getId());
			fc.setPersonalSensitive(formTemplate.isPersonalSensitive());

			String contactId = (String) session.getAttribute("contactId");
			String contactType = (String) session.getAttribute("contactType");
			
			// Only the contact type "contact" links a company. If the contact is not found, an
			// error is logged and the case is saved without contact or company.
			if ("contact".equals(contactType)) {
				Contact contact = UserService.getContact(contactId);
				if (contact != null) {
					fc.setContactId(contact.getId());
					fc.setCompanyId(contact.getCompanyId());
					
					AccessControl companyAcl = new AccessControl();
					companyAcl.setBitmask(AccessControl.Permission.WRITE.getValue());
					companyAcl.setEntityType(AccessControl.AccessControlType.COMPANY);
					companyAcl.setEntityId(contact.getCompanyId());
					acl.add(companyAcl);					
				} else {
					logger.error("The contact was not found! " + contactId);
				}
			}

			// Completion (or status) and date
			fc.setSent(isFinalized);
			if (isFinalized) {
				fc.setDateCompleted(new Date().getTime());
				fc.setCompletedById(user.getId());
			}

			String parentId = data.getString("parent_id");
			// A parent id is accepted only when it is exactly 32 characters long; any other value
			// is silently ignored.
			if (parentId != null && parentId.length() == 32) {
				fc.setParentId(parentId);
			}
			
			// Get the translations, if any:
			String translationLanguage = data.getString("current-lng");			

			// First, process the data input into a DOM document:
			Document doc = getFormProcessor().processForm(formTemplate,fc, data,translationLanguage);

			// Reject sending the form outside its date restriction
			if (isFinalized && !formTemplate.isWithinDateRestriction()) {
				// This check runs after processForm but before anything is persisted, so an
				// expired send throws FormDeadlineException without creating a case.
				ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
				throw new FormDeadlineException(rb.getString("form.expired"));
			}

			// The first entry of the status list is the initial status. setNextCaseStatus moves
			// the case to the second entry when the form is sent.
			if (formTemplate.getExtendedData() != null && formTemplate.getExtendedData().getCaseStatusList() != null) {
				LinkedList<StatusListItem> statusList = formTemplate.getExtendedData().getCaseStatusList();
				if (statusList.size() > 0) {
					StatusListItem initialStatus = statusList.getFirst();
					if (initialStatus != null) {
						fc.setStatusId(initialStatus.getId());
					}
				}
			}

			// Now create the Form file(!)
			ApplicationForm form = new ApplicationForm();
			form.setFormtemplateId(formTemplate.getId());
			form.setSubject(formTemplate.getSubject());
			// Serialized here from the processed DOM. It is serialized again after attachment
			// processing, because that step may change the DOM.
			form.setStream(doc.asXML().getBytes("UTF-8"));
			form.setFileName(formTemplate.getSubject(),"xml");
			form.setMimetype("text/xml");
			form.setSent(isFinalized);
			form.setPersonalSensitive(fc.isPersonalSensitive());

			// The page position is stored only for drafts, while the language is stored for drafts
			// and sent forms alike.
			if (!isFinalized && data.contains("current-page") && StringUtil.isValid(data.getString("current-page"))) {
				MetaData m = new MetaData();
				m.setKey("current.page");
				m.setValue(data.getString("current-page"));
				m.setUserId(user.getId());
				form.getMetadata().add(m);
			}

			if (data.contains("current-lng") && StringUtil.isValid(data.getString("current-lng"))) {
				MetaData m = new MetaData();
				m.setKey("form.language.id");
				m.setValue(data.getString("current-lng"));
				m.setUserId(user.getId());
				form.getMetadata().add(m);
			}

			// Process attachments:
			int newAttachments = getFormProcessor().processFileAttachments(doc,data, fc, form);
			// Re-serialize only when attachments were added; with zero, the stream set above
			// already matches the DOM.
			if (newAttachments > 0) {
				form.setStream(doc.asXML().getBytes("UTF-8"));
			}

			if (logger.isTraceEnabled()) {
				logger.trace("----------------");
				logger.trace("Attachment count: " + newAttachments);
				if (newAttachments > 0) {
					logger.trace(doc.asXML());
				}
				logger.trace("----------------");
			}

			// Guards against an empty stream before the form is attached to the case and
			// persisted.
			if (null == form.getStream()) {
				throw new SelfServiceException("The processed document is empty.");
			}

			// The form is added as a sub-document before the access list is spread, so the loop
			// below covers it too.
			fc.addSubDocument(form);
			
			// Make sure the acl-list is applied to all the documents
			// of the Case, and to the Case itself.
			fc.getAccessControlList().addAll(acl);
			form.getAccessControlList().addAll(acl);
			for(SubDocument sub : fc.getSubDocuments()) {
				sub.getAccessControlList().addAll(acl);
			}

			// Update the Case's metadata with key fields
			try {
				// Each key field either updates the case metadata entry with the same key (marked
				// dirty, with the current user) or is added as a new entry. A FormQueryException
				// is only logged, and the save continues without key fields.
				Hashtable<String, String> keyFields = formTemplate.getFormQueryProcessor().getKeyFields(form);
				if (keyFields != null && keyFields.size() > 0) {
					Enumeration<String> keys = keyFields.keys();
					while (keys.hasMoreElements()) {
						String keyFieldId = keys.nextElement();
						String keyFieldValue = keyFields.get(keyFieldId);

						MetaData meta = fc.getMetaDataByKey(keyFieldId);
						if (meta != null) {
							meta.setValue(keyFieldValue);
							meta.setUserId(user.getId());
							meta.setDirty(true);
						} else {
							fc.getMetadata().add(new MetaData(keyFieldId, keyFieldValue, user.getId()));
						}


					}
				}
			} catch (FormQueryException ex) {
				logger.error("Error retrieving key fields",ex);
			}

			// The sub-documents' sent flag follows the case's signature-pending state, with the
			// completing user recorded on each.
			if (isFinalized) {

				for(SubDocument subDoc : fc.getSubDocuments()) {
					subDoc.setSent(!fc.isSignaturePending());
					subDoc.setCompletedById(user.getId());
				}

				setNextCaseStatus(formTemplate, fc);

				// Update the metadata for the FORM itself:
				try {
					// On send, the form's own metadata gets the query processor's key-value pairs
					// followed by copies of every case metadata entry, including the key fields
					// added above.
					Hashtable<String, String> pairs = formTemplate.getFormQueryProcessor().getKeyValuePairs(form);
					for (String key : pairs.keySet()) {
						MetaData md = new MetaData(key, pairs.get(key));
						form.getMetadata().add(md);
					}

					for (MetaData meta : fc.getMetadata()) {
						form.getMetadata().add(new MetaData(meta.getKey(),meta.getValue(),meta.getUserId()));
					}

				} catch (FormQueryException ex) {
					logger.error("Error generating Metadata",ex);
				}
				// Digital signature is pending?
				if (formTemplate.isSignatureRequired()) {
					fc.setSignaturePending(true);
				}
			}

			// Save the Case [with underlying Form]
			CaseService.createCase(fc);


			// Runs after the case is saved; the PDF and the task refer to fc.getId(). The saved
			// form stream is parsed again so the PDF is built from exactly what was stored.
			if (isFinalized) {				
				// Create the PDF from the saved form
				Document xmlDoc = FormsUtil.createDocument(form.getStream());
				CompletedFormDocument pdf = createCompletedFormDocument(context,fc, xmlDoc, user);
				pdf.setSent(!fc.isSignaturePending());
				pdf.getAccessControlList().addAll(acl);
				CaseService.createSubDocument(pdf);

				if (fc.isSignaturePending()) {

					// The signature task is assigned to the sending user and filed under the
					// signature category, and its description takes the case subject.
					ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());

					// Create the task
					Task task = new Task();
					task.setCreatedById(user.getId());
					task.setParentId(fc.getId());
					task.setResponsibleId(user.getId());
					task.setDateCreated(new Date().getTime());
					task.setStatus(Task.TaskStatus.NotStarted);

					task.setSubject(rb.getString("case.task.sign.title"));
					task.setDescription(String.format(rb.getString("case.task.sign.body"), fc.getSubject()));
					task.setCategoryId(MetaDataKeys.TASK_SIGNATURE_CATEGORY);
					Calendar deadline = Calendar.getInstance();
					// 168 hours gives the task a deadline seven days from now.
					deadline.add(Calendar.HOUR, 168);
					task.setDeadline(deadline.getTimeInMillis());

					TaskService.createTask(task);

				} else {
					// Send notification to the user and any interested parties...
					MessageHelper.sendApplicationSendMessage(user, formTemplate, Arrays.asList(new BaseDocument[]{fc,form}));
					// Collaborators other than the sender get the same message. Deleted or missing
					// users are skipped, and a failed lookup is logged without stopping the loop.
					List<CollaborationHelper.Collaborator> collaborationUserList = new CollaborationHelper(fc).getUserList();
					for (CollaborationHelper.Collaborator collaborator: collaborationUserList) {
						if (!collaborator.getUserId().equals(user.getId())) {
							try {
								User cuser = UserService.getUser(collaborator.getUserId());
								if (cuser != null && !cuser.isDeleted()) {
									MessageHelper.sendApplicationSendMessage(cuser, formTemplate, Arrays.asList(new BaseDocument[]{fc,form}));
								}
							} catch (SelfServiceException ex) {
								logger.error("Could not find collaborator with id: " + collaborator.getUserId());
							}
						}
					}

				}

			} else if (FormStatus.SAVE.equals(status)) {
				// Is the document a Case document?
				if (fc.isCheckOutRequired()) {

					// Check the document out?
					if (!form.isAutoCheckOutDisabled()) {
						// A checkout happens only when the case requires it and the form has not
						// disabled automatic checkout.
						CaseService.checkOutDocument(form.getId(), user.getId());
					}
				}
			}

			// Templates using a view filter pass their id so the list redirect can be filtered by
			// type; otherwise the plain list is used.
			if (formTemplate.isPostSendUsingViewFilter()) {
				setRedirectUrl(context, status, form.getId(), formTemplate.getId(),fc.isSignaturePending(), fc.getId());
			} else {
				setRedirectUrl(context, status, form.getId(), null,fc.isSignaturePending(), fc.getId());
			}

		} catch (UnsupportedEncodingException ex) {
			throw new SelfServiceException(ex);
		} catch (FormException ex) {
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * Updates an existing ApplicationForm and its parent FormCase. The template must exist, an
	 * expired SEND is rejected before any change, and the parent case must be a FormCase. The form
	 * and case are then saved; on SEND the form is checked in, a PDF is created, and then either a
	 * signature task or messages follow. The redirect is set last.
	 */
	@Override
	public void doSave(WebContext context, Form data, final ApplicationForm form, FormStatus status)
	throws SelfServiceException, SaveConflictException,FormDeadlineException, CaseException {
		try {

			User user = UserService.getUserByUsername(context.getRequest().getUserPrincipal().getName());

			FormTemplate ft = FormService.getFormTemplate(form.getFormtemplateId(),false);
			if (ft == null) {
				throw new SelfServiceException("The form template for the application was not found!");
			}

			boolean isFinalized = FormStatus.SEND.equals(status);

			// Reject sending the form outside its date restriction
			if (isFinalized && !ft.isWithinDateRestriction()) {
				ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
				throw new FormDeadlineException(rb.getString("form.expired"));
			}

			// Both a missing case and a case of another type give the same error, so only FormCase
			// parents can be updated here.
			BaseCase bc = CaseService.getCase(form.getCaseId());
			if (bc == null || !(bc instanceof FormCase)) {
				throw new SelfServiceException("The parent Case could not found.");
			}

			FormCase fc = (FormCase) bc;
			fc.setModifiedById(user.getId());
			fc.setSent(isFinalized);

			// Now, process the XML:
			Document doc = getFormProcessor().processForm(form, fc, data);

			// Assign XML to the form
			form.setSent(isFinalized);
			// Serialized from the processed DOM, then serialized again if attachment processing
			// added files.
			form.setStream(doc.asXML().getBytes("UTF-8"));
			form.setModifiedById(user.getId());

			// Process attachments:
			int newAttachments = getFormProcessor().processFileAttachments(doc,data, fc, form);
			if (newAttachments > 0) {
				form.setStream(doc.asXML().getBytes("UTF-8"));
			}
			// The file size is taken from the final stream, after any re-serialization.
			form.setFilesize(form.getStream().length);

			if (logger.isTraceEnabled()) {
				logger.trace("----------------");
				logger.trace("Attachment count: " + newAttachments);
				if (newAttachments > 0) {
					logger.trace(doc.asXML());
				}
				logger.trace("----------------");
			}

			// Update the Case's metadata with key fields
			try {
				Hashtable<String, String> keyFields = ft.getFormQueryProcessor().getKeyFields(form);
				if (keyFields != null && keyFields.size() > 0) {
					Enumeration<String> keys = keyFields.keys();
					while (keys.hasMoreElements()) {
						String keyFieldId = keys.nextElement();
						String keyFieldValue = keyFields.get(keyFieldId);

						// bc and fc refer to the same object, so key-field changes made here are
						// saved by updateCase below.
						MetaData meta = bc.getMetaDataByKey(keyFieldId);
						if (meta != null) {
							meta.setValue(keyFieldValue);
							meta.setUserId(user.getId());
							meta.setDirty(true);
						} else {
							bc.getMetadata().add(new MetaData(keyFieldId, keyFieldValue,user.getId()));
						}
					}
				}
			} catch (FormQueryException ex) {
				logger.error("Error retrieving key fields",ex);
			}

			// Unlike a new form, the page position is only updated when a "current.page" entry
			// already exists; none is created here.
			if (!isFinalized && data.contains("current-page") && StringUtil.isValid(data.getString("current-page"))) {
				MetaData m = form.getMetaDataByKey("current.page");
				if (m != null) {
					m.setValue(data.getString("current-page"));
					m.setDirty(true);
				}
			}

			if (isFinalized) {
				// The signature-pending flag is set before the status is advanced and before the
				// PDF is built, so the PDF's sent flag and the task-or-message choice below both
				// see it.
				if (ft.isSignatureRequired()) {
					fc.setSignaturePending(true);
				}
				setNextCaseStatus(ft,fc);
				form.setDateCompleted(new Date().getTime());
				form.setCompletedById(user.getId());
				fc.setSent(true);
				fc.setDateCompleted(new Date().getTime());
				fc.setCompletedById(user.getId());

				// Update the metadata for the FORM itself:
				try {
					Hashtable<String, String> pairs = ft.getFormQueryProcessor().getKeyValuePairs(form);
					for (String key : pairs.keySet()) {
						MetaData md = new MetaData(key, pairs.get(key));
						form.getMetadata().add(md);
					}

					for (MetaData meta : fc.getMetadata()) {
						form.getMetadata().add(new MetaData(meta.getKey(),meta.getValue(),meta.getUserId()));
					}

				} catch (FormQueryException ex) {
					logger.error("Error generating Metadata",ex);
				}
			}

			// Re-save the Form and Case
			CaseService.updateSubDocument(form);

			// The updated form is attached to the case before updateCase so the case is saved with
			// the current form.
			fc.setApplicationForm(form);
			CaseService.updateCase(fc);

			// Check-in happens after both saves, and only on SEND or SAVE_AND_CHECKIN when the
			// form is actually checked out.
			if ((isFinalized || FormStatus.SAVE_AND_CHECKIN.equals(status)) && form.isCheckedOut()) {
				CaseService.checkInDocument(form.getId());
			}

			if (isFinalized) {

				// Create the PDF from the XML file
				Document xmlDoc = FormsUtil.createDocument(form.getStream());

				// Save the PDF as a CompletedFormDocument of the Case
				CompletedFormDocument pdf = createCompletedFormDocument(context, fc, xmlDoc, user);
				pdf.setSent(!fc.isSignaturePending());
				// The PDF takes the case's existing access list, since no new list is built on
				// this path.
				pdf.getAccessControlList().addAll(fc.getAccessControlList());
				CaseService.createSubDocument(pdf);

				if (fc.isSignaturePending()) {

					ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());

					// Create the task
					Task task = new Task();
					task.setCreatedById(user.getId());
					task.setResponsibleId(user.getId());
					task.setDateCreated(new Date().getTime());
					task.setStatus(Task.TaskStatus.NotStarted);
					task.setSubject(rb.getString("case.task.sign.title"));
					task.setParentId(fc.getId());
					task.setDescription(String.format(rb.getString("case.task.sign.body"), fc.getSubject()));
					task.setCategoryId(MetaDataKeys.TASK_SIGNATURE_CATEGORY);
					Calendar deadline = Calendar.getInstance();
					deadline.add(Calendar.HOUR, 168);
					task.setDeadline(deadline.getTimeInMillis());
					TaskService.createTask(task);
				} else {
					// Send the notification e-message
					MessageHelper.sendApplicationSendMessage(user,ft, Arrays.asList(new BaseDocument[]{fc,form}));

					// Send the notification to the creator if the person performing the
					// send is not the same as the one who created the document
					if (!user.getId().equals(fc.getCreatedById())) {
						// Unlike the collaborator loop, an exception from this lookup is not
						// caught here and propagates to the caller.
						User createdByUser = UserService.getUser(fc.getCreatedById());
						if (createdByUser != null && !createdByUser.isDeleted()) {
							MessageHelper.sendApplicationSendMessage(createdByUser,ft, Arrays.asList(new BaseDocument[]{fc,form}));
						}
					}

					// Notifies every collaborator other than the sender. Deleted or missing users
					// are skipped, and lookup failures are logged per collaborator.
					List<CollaborationHelper.Collaborator> collaborationUserList = new CollaborationHelper(fc).getUserList();
					for (CollaborationHelper.Collaborator collaborator: collaborationUserList) {
						if (!collaborator.getUserId().equals(user.getId())) {
							try {
								User cuser = UserService.getUser(collaborator.getUserId());
								if (cuser != null && !cuser.isDeleted()) {
									MessageHelper.sendApplicationSendMessage(cuser,ft, Arrays.asList(new BaseDocument[]{fc,form}));
								}
							} catch (SelfServiceException ex) {
								logger.error("Could not find collaborator with id: " + collaborator.getUserId());
							}
						}
					}

				}

			}

			if (ft.isPostSendUsingViewFilter()) {
				// The form id for the redirect comes from the posted data's ID rather than from
				// the form object.
				setRedirectUrl(context, status, data.getID(), ft.getId(),fc.isSignaturePending(),fc.getId());
			} else {
				setRedirectUrl(context, status, data.getID(), null,fc.isSignaturePending(),fc.getId());
			}

		} catch (UnsupportedEncodingException ex) {
			throw new SelfServiceException(ex);
		} catch (FormException ex) {
			throw new SelfServiceException(ex);
		}
	}


	/**
	 * Chooses the redirect target. SEND with a pending signature goes to the case page
	 * ("case.html?id=" plus the case id). SEND without one goes to the case list, filtered by
	 * template id when given. SAVE returns to "application.html?id=" plus the form id. Any other
	 * status, such as SAVE_AND_CHECKIN, goes to the same list as SEND.
	 */
	private void setRedirectUrl(WebContext context, FormStatus status, String formId, String formtemplateId, boolean isPendingSignature, final String caseId) {
		if (FormStatus.SEND.equals(status) && isPendingSignature) {
			context.setRedirectURL("case.html?id=" + caseId);
		} else if ( FormStatus.SEND.equals(status) ) {
			if (formtemplateId != null) {
				// Redirect to the correct list
				context.setRedirectURL("mycases.html?type="+formtemplateId);
			} else {
				context.setRedirectURL("mycases.html");
			}
		} else if (FormStatus.SAVE.equals(status)) {
			// Redirect to the form from which is was saved
			context.setRedirectURL("application.html?id=" + formId);
		} else {
			if (formtemplateId != null) {
				// Redirect to the correct list
				context.setRedirectURL("mycases.html?type="+formtemplateId);
			} else {
				context.setRedirectURL("mycases.html");
			}
		}
	}

	/**
	 * Gives subclasses the "goproforms.xsl.override" setting; only "true" in any case returns
	 * true, and a missing value returns false.
	 */
	protected final boolean overrideXsl() {
		return "true".equalsIgnoreCase(SelfServiceEngine.getConfig("goproforms.xsl.override"));
	}

	/**
	 * Advances the case to the second entry (index 1) of the template's status list and copies its
	 * subject as the status text. Example: for [Received, In review, Done] the case becomes "In
	 * review". Lists with zero or one entry, or no extended data, leave the status unchanged.
	 */
	private void setNextCaseStatus(FormTemplate ft, FormCase fc) throws SelfServiceException {
		// Set next status (now that the form has been sent)
		FormTemplateExtras fex = ft.getExtendedData();

		if (fex != null) {
			LinkedList<StatusListItem> statusList = fex.getCaseStatusList();
			if (statusList != null && statusList.size() > 1) {
				StatusListItem nextStatus = statusList.get(1);
				fc.setStatusId(nextStatus.getId());
				fc.setStatusText(nextStatus.getSubject());
			}
		}
	}

	/**
	 * Appends the template's sections element as the last child of the given element.
	 */
	private void setXmlSections(GoProFormTemplate ft, Element dataroot)	throws FormException {
		// Now lets set the form sections in the markup:
		dataroot.add(ft.getSectionsAsElement());
	}


	/**
	 * Create a PDF attachment object from the given form document.
	 *
	 * @param context
	 * @param fc
	 * @param doc
	 * @param user
	 * @throws SelfServiceException
	 */
	private final CompletedFormDocument createCompletedFormDocument(WebContext context, FormCase fc, Document doc, User user) throws SelfServiceException {

		// Adds FILES, logo and case attributes to the given document, transforms it to PDF with
		// the template's FO type, and signs it when the organization signs documents. Returns an
		// unsaved CompletedFormDocument; the callers set its sent flag and access list and persist
		// it.
		try {
			Organization organization = ConfigService.getOrganization(fc.getOrganizationId());

			// Add a reference to the fact that attachments exist
			Element files = doc.getRootElement().addElement("FILES");
			// Lists every Attachment sub-document as a FILE with an id attribute and the filename
			// as text. FILES is left empty when there are none.
			for(SubDocument subdoc : fc.getSubDocuments()) {
				if (subdoc instanceof Attachment) {
					Attachment att = (Attachment)subdoc;
					Element elFile = files.addElement("FILE");
					elFile.addAttribute("id", att.getId());
					elFile.setText(att.getFilename());
				}
			}

			MetaData md = organization.getMetaDataByKey("image.id");
			if (md != null) {

				BirdFile bf = BirdUtil.getFile(context,md.getValue());
				if (bf != null) {
					// Set the Logo image path
					HttpServletRequest req = context.getRequest();
					String base = req.getScheme() + "://" + req.getServerName() + ":"	+ req.getServerPort();
					String imagePath = base + context.getRequest().getContextPath()	+ "/web/files/" + bf.getName() + "/" + bf.getFilename();

					doc.getRootElement().addAttribute("IMAGE-LOGO", imagePath);
				}

			}

			// Add the submission date and case attributes
			DateFormat df = LocaleUtil.getTimeFormat();
			// The submission time is the moment the PDF is created, formatted with LocaleUtil's
			// time format.
			doc.getRootElement().addAttribute("SUBMITTED", df.format(new Date()));
			doc.getRootElement().addAttribute("ORGANIZATION",organization.getSubject());
			doc.getRootElement().addAttribute("TEMPLATE-ID",fc.getFormtemplateId());
			doc.getRootElement().addAttribute("CASENUMBER", fc.getReferenceNumber());

			FormTemplate ft = FormService.getFormTemplate(fc.getFormtemplateId(), false);
			if (ft.getExtendedData() != null && ft.getExtendedData().getGoproAlias() != null) {
				doc.getRootElement().addAttribute("GOPRO-CASETYPE", ft.getExtendedData().getGoproAlias());
			}

			// Create the PDF
			PDFProperties properties = PDFProperties.getInstance(user, fc);
			byte[] pdfStream = transFormToPDF(properties, doc, ft.getExtendedData().getPdfFoType());
			// A signing failure is only logged, and the unsigned PDF is kept.
			if (organization.isSigning()) {
				try {
					pdfStream = SignatureUtil.signDocument(pdfStream,organization);
				} catch (Exception ex) {
					logger.error("Error signing PDF document",ex);
				}
			}

			CompletedFormDocument cf = new CompletedFormDocument();
			cf.setStream(pdfStream);
			cf.setFilesize(pdfStream.length);
			cf.setMimetype("application/pdf");
			cf.setFileName(fc.getSubject(), "pdf");
			cf.setCreatedById(user.getId());
			cf.setAuthorName(user.getFullname());
			// Sent is set to true here, but both callers overwrite it with the inverse of the
			// case's signature-pending flag.
			cf.setFromGoPro(false);
			cf.setCaseId(fc.getId());
			cf.setParentId(fc.getId());
			cf.setFormtemplateId(fc.getFormtemplateId());
			cf.setSubject(fc.getSubject());
			cf.setSent(true);
			cf.setDateCompleted(new Date().getTime());

			return cf;

		} catch (BirdException ex) {
			throw new SelfServiceException(ex);
		}

	}

	/**
	 * Reads the posted "user-digital-signature" field, URL-decodes it, Base64-decodes the result
	 * and wraps the bytes in a SignedFormDocument named after the case subject with a p7s
	 * extension. Returns null when the field is absent.
	 */
	private ExternalDocument extractDigitalSignature(FormCase fc, Form data) throws SelfServiceException {
		try {
			ExternalDocument doc = null;
			String signatureField = "user-digital-signature";
			if (data.contains(signatureField)) {
				String signature = data.getString(signatureField);
				String signatureUrlDecoded = URLDecoder.decode(signature,"UTF-8");
				byte[] signatureBytes = Base64.decodeBase64(signatureUrlDecoded);
				doc = new SignedFormDocument();
				doc.setFileName(fc.getSubject(),"p7s");
				doc.setMimetype("application/pkcs7-signed-data");
				doc.setStream(signatureBytes);
				doc.setSubject(fc.getSubject() + " - signed" );
				doc.setFilesize(doc.getStream().length);
			}
			return doc;
		} catch (UnsupportedEncodingException ex) {
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * Removes the VALUE of every FILE field whose attachment id refers to a missing or deleted
	 * external document. The stream is rewritten only if something was removed. A parse failure is
	 * only logged, so rendering continues with the original stream.
	 */
	private final void validateInternalFileAttachments(ApplicationForm form) throws SelfServiceException {
		try {
			// Validate the incoming FORM document
			SAXReader reader = SaxReader.createReader();

			ByteArrayInputStream is = new ByteArrayInputStream(form.getStream());
			Document doc = reader.read(is);
			is.close();

			boolean isDirty = false;

			// Matches only FILE fields at SECTIONS/SECTION/FIELDS/FIELD; file fields nested
			// elsewhere are not checked.
			List nodes = doc.selectNodes("//SECTIONS/SECTION/FIELDS/FIELD[@TYPE='FILE']", ".");
			if (nodes != null && nodes.size() > 0) {
				Iterator<Element> it = nodes.iterator();
				while (it.hasNext()) {
					Element el = it.next();
					Node node = el.selectSingleNode("VALUE");
					if (node != null) {
						// Does the attachment still exist?
						String attachmentId = node.getText();
						// An empty VALUE is left in place, since there is no id to look up.
						if (StringUtil.isValid(attachmentId)) {
							ExternalDocument exDoc = CaseService.getExternalDocument(attachmentId, false);
							if (exDoc == null || exDoc.isDeleted()) {
								// Not valid, remove the element from the
								// document!
								node.detach();
								isDirty = true;
							}
						}

					}

				}
			}

			if (isDirty) {
				form.setStream(doc.asXML().getBytes("UTF-8"));
			}

		} catch (DocumentException ex) {
			logger.warn("Cannot read internal attachment data, probably unvalidated formtemplate.");
		} catch (UnsupportedEncodingException ex) {
			logger.warn("Could not read XML data .. Unsupported encoding.");
		} catch (IOException ex) {
			throw new SelfServiceException(ex);
		} catch (SAXException ex) {
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * True only when the session's template id equals this template's id and the session language
	 * matches, case-insensitively, a translation that is enabled and not deleted. A missing
	 * attribute in either case gives false.
	 */
	private boolean isTranslationRequest(WebContext context,FormTemplate ft) {
		HttpSession session = context.getRequest().getSession();
		String templateId = (String) session.getAttribute("form.template.id");
		String languageId = (String) session.getAttribute("form.language.id");

		if (templateId != null && languageId != null && ft.getId().equals(templateId)) {
			for (FormTranslation trans : ft.getTranslations()) {
				if (trans.getIsocode().toLowerCase().equals(languageId.toLowerCase())) {
					if (trans.isEnabled() && !trans.isDeleted()) {
						return true;
					}
				}
			}
		}

		return false;
	}

}
