/*
 * Backs the admin page that creates, edits and downloads form templates on the bird WebForm life
 * cycle. queryOpen copies a stored FormTemplate and its FormTemplateExtras into the page fields,
 * or preselects default statuses on create. doXML adds the lookup lists the page renders under a
 * "static" element, and querySave checks the submitted fields. doSave turns the fields back into a
 * template, attaches uploaded files, checks the DATA file's schema and creates or updates the
 * template through FormService. The field keys are the contract shared by these methods, and doGet
 * adds a stored-file download and a PDF rendered from the DATA file.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdFile;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.FormTemplateFactory;
import net.torterex.selfservice.IPDFSigningProvider;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.LotusFormTemplate;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.pdf.FOPTransformer;
import net.torterex.selfservice.pdf.PDFProperties;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.util.AdminUtil;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.BirdUtil;
import net.torterex.selfservice.util.FormQueryUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.ModuleHelper;
import net.torterex.selfservice.util.SignatureUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebFormTemplate extends WebForm
{
	/**
	 * Registers the request fields the page reads back by key. The per-slot keys filetype1..3 and
	 * filetag1..3 are not registered here; setFormTemplateFiles reads them straight from the raw
	 * hashtable.
	 */
	public WebFormTemplate()
	{
		// name and formtype are the only fields passed the true flag; querySave separately rejects
		// an empty name and category.
		add(new Field("name", true));
		add(new Field("description"));
		add(new Field("category"));
		add(new Field("formtype", true));
		add(new Field("is-visible", 2));
		add(new Field("is-internal-xsl", 2));
		add(new Field("is-memo-allowed", 2));
		add(new Field("is-file-allowed", 2));
		add(new Field("is-date-restricted", 2));
		add(new Field("is-viewfilter", 2));
		add(new Field("is-subject-preserved", 2));
		add(new Field("is-resend", 2));
		add(new Field("is-signature-required", 2));
		add(new Field("is-personal-sensitive", 2));
		add(new Field("from-date", 4));
		add(new Field("from-hour", 1));
		add(new Field("from-minute", 1));
		add(new Field("to-date", 4));
		add(new Field("to-hour", 1));
		add(new Field("to-minute", 1));
		add(new Field("from-date-string", 0));
		add(new Field("to-date-string", 0));
		add(new Field("resend-status", 0));
		// organizations and statuses are read back as vectors of ids in doSave and querySave;
		// querySave needs at least one organization and at least two statuses.
		add(new Field("organizations", 5));
		add(new Field("statuses", 5));
		add(new Field("min-attachments", 1));
		add(new Field("custom-class"));
		add(new Field("restriction", 1));
		// The three upload slots match the i = 1..3 loops in querySave and setFormTemplateFiles,
		// so adding a slot means changing both loop bounds as well.
		add(new Field("file1", 6));
		add(new Field("file2", 6));
		add(new Field("file3", 6));
		add(new Field("message-id"));
		add(new Field("gopro-alias"));
		add(new Field("gopro-agent"));
		add(new Field("jsfile"));
		add(new Field("targetgroup"));
		// Holds the lower-case name of an XSLFoType constant: queryOpen lowercases it on load and
		// doSave uppercases it before valueOf.
		add(new Field("pdf-version", 0));
		add(new Field("is-payment-required", 2));
		add(new Field("payment-currency", 0));
		add(new Field("payment-amount", 1));
		add(new Field("is-secondary-enabled", 2));
		add(new Field("secondary-handling", 1));
		// Carries a JSON array of secondary references that getSecondaryApplications parses.
		add(new Field("secondary-payload", 0));
		// Picks the redirect in doSave: "save" goes back to the edit page of the template, any
		// other value goes to the template list.
		add(new Field("saveaction"));
	}

	@Override
	public void doGet(WebContext context) throws BirdException
	{
		// The normal page handling runs first; downloads are only added on top of it.
		super.doGet(context);
		// Any value of "download" turns the request into a download, and tid names the template in
		// both branches.
		String param = context.getRequest().getParameter("download");
		if (param != null)
		{
			String templateId = context.getRequest().getParameter("tid");
			String typeParam = context.getRequest().getParameter("type");
			// type=pdf renders a PDF from the template's DATA file for organization oid; any other
			// or absent type streams the stored file fid. When a needed id is missing nothing is
			// streamed and the request ends as a plain page.
			if ((typeParam != null) && ("pdf".equals(typeParam)))
			{
				String orgId = context.getRequest().getParameter("oid");
				if (templateId != null && orgId != null)
				{
					try
					{
						doPdfDownload(context, templateId, orgId);
					}
					catch (Exception ex)
					{
						// Checked exceptions from the download helpers are wrapped because doGet
						// may only throw BirdException.
						throw new BirdException(ex);
					}
				}
			}
			else
			{
				String fileId = context.getRequest().getParameter("fid");
				if (templateId != null && fileId != null)
				{
					try
					{
						doDownload(context, templateId, fileId);
					}
					catch (Exception ex)
					{
						throw new BirdException(ex);
					}
				}
			}
		}
	}

	@Override
	public void doSave(WebContext context, Form data) throws BirdException
	{
		// Loaded before any work so the schema checks below can report localized messages.
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());

		try
		{
			FormTemplate ft = null;
			FormTemplateExtras fex = null;
			// A create builds an empty template of the class named by formtype through the
			// factory; an edit loads the stored template and reuses its extras, or starts new
			// extras when it has none.
			if (data.isCreate())
			{
				ft = FormTemplateFactory.getInstance(data.getString("formtype"));
				fex = new FormTemplateExtras();
			}
			else if (data.isEdit())
			{
				ft = FormService.getFormTemplate(data.getID(), true);
				if (ft.getExtendedData() == null)
					fex = new FormTemplateExtras();
				else
					fex = ft.getExtendedData();
			}
			if ((data.isCreate() || data.isEdit()) && ft != null)
			{
				// fetch these values
				boolean isDateRestricted = data.getBoolean("is-date-restricted");
				boolean isInternalXsl = data.getBoolean("is-internal-xsl");
				ft.setSubject(data.getString("name"));
				ft.setCategory(data.getString("category"));
				ft.setDescription(data.getString("description", null));
				ft.setAttachmentVisible(data.getBoolean("is-file-allowed"));
				ft.setMemoVisible(data.getBoolean("is-memo-allowed"));
				ft.setVisible(data.getBoolean("is-visible"));
				ft.setPostSendUsingViewFilter(data.getBoolean("is-viewfilter"));
				ft.setResendEnabled(data.getBoolean("is-resend"));
				ft.setResendStatusId(data.getString("resend-status", null));
				ft.setSignatureRequired(data.getBoolean("is-signature-required"));
				ft.setPersonalSensitive(data.getBoolean("is-personal-sensitive"));
				ft.setRestriction(FormTemplate.Restriction.of(data.getInt("restriction")));
				ft.setSecondaryEnabled(data.getBoolean("is-secondary-enabled"));
				ft.setSecondaryHandling(FormTemplate.SecondaryCaseHandling.of(data.getInt("secondary-handling")));
				ft.setMessageTemplateId(data.getString("message-id"));
				// Secondary references and organizations are cleared and refilled, so the
				// submission replaces the stored lists instead of merging into them. Each
				// organization id is resolved through ConfigService and added as returned.
				ft.getSecondaryReferences().clear();
				ft.getSecondaryReferences().addAll(getSecondaryApplications(data));
				Vector<String> vOrganizations = data.getVector("organizations");
				ft.getOrganizations().clear();
				for (String organizationId : vOrganizations)
				{
					Organization org = ConfigService.getOrganization(organizationId);
					ft.getOrganizations().add(org);
				}

				// Extras are filled from the fields; keys read with a null default are stored as
				// null when absent.
				fex.setGoproAgent(data.getString("gopro-agent", null));
				fex.setGoproAlias(data.getString("gopro-alias", null));
				fex.setRequiredAttachmentCount(data.getInt("min-attachments"));
				fex.setCustomClass(data.getString("custom-class", null));
				fex.setJavascriptFilePath(data.getString("jsfile", null));
				fex.setTargetGroupId(data.getString("targetgroup", null));
				// The upper-cased value must match an XSLFoType constant name; an unknown name
				// makes valueOf throw IllegalArgumentException, which none of the catch blocks
				// below handles.
				fex.setPdfFoType(FormTemplateExtras.XSLFoType.valueOf(data.getString("pdf-version").toUpperCase()));
				fex.setGoproSubject(data.getBoolean("is-subject-preserved"));
				boolean isPayment = data.getBoolean("is-payment-required");
				// The fee is kept only when payment is required, otherwise it is 0. For example, a
				// checked box with amount 250 stores 250.0 and an unchecked box stores 0.0;
				// queryOpen later derives is-payment-required from amount > 0.
				fex.setFormFeeAmount(isPayment == true ? data.getInt("payment-amount") : 0d);
				fex.setFormFeeCurrency(data.getString("payment-currency"));
				// status list must be set
				Vector<String> vStatuses = data.getVector("statuses");
				fex.getCaseStatusList().clear();
				if (vStatuses != null && vStatuses.size() > 0)
				{
					StatusList statusList = (StatusList) ConfigService.getList(StatusList.CASES);
					for (String statusId : vStatuses)
					{
						ListItem item = statusList.getListItem(statusId);
						if (item != null)
							fex.getCaseStatusList().add((StatusListItem) item);
					}
				}

				// Both dates are parsed with the session locale and then the submitted hour and
				// minute replace the time of day. For example, a from-date parsing to some day
				// with from-hour 8 and from-minute 30 gives 08:30 local time on that day. If
				// either date fails to parse, the stored range and metadata are left untouched.
				if (isDateRestricted)
				{
					String start = data.getString("from-date");
					String end = data.getString("to-date");
					Date dateFrom = parseDate(context, start);
					Date dateTo = parseDate(context, end);
					if (dateFrom != null && dateTo != null)
					{
						Calendar calFrom = Calendar.getInstance();
						Calendar calTo = Calendar.getInstance();
						calFrom.setTime(dateFrom);
						calFrom.set(Calendar.HOUR_OF_DAY, data.getInt("from-hour"));
						calFrom.set(Calendar.MINUTE, data.getInt("from-minute"));
						calTo.setTime(dateTo);
						calTo.set(Calendar.HOUR_OF_DAY, data.getInt("to-hour"));
						calTo.set(Calendar.MINUTE, data.getInt("to-minute"));
						ft.setDateValidFrom(calFrom.getTimeInMillis());
						ft.setDateValidTo(calTo.getTimeInMillis());
						// The raw date strings are kept as start-date and end-date metadata so
						// queryOpen can show exactly what was typed; existing entries are updated
						// and marked dirty, missing ones are added.
						MetaData m = ft.getMetaDataByKey("start-date");
						if (m != null)
						{
							m.setValue(start);
							m.setDirty(true);
						}
						else
							ft.getMetadata().add(new MetaData("start-date", start));
						m = ft.getMetaDataByKey("end-date");
						if (m != null)
						{
							m.setValue(end);
							m.setDirty(true);
						}
						else
							ft.getMetadata().add(new MetaData("end-date", end));
					}
				}
				else
				{
					// Without a date restriction both ends of the range are stored as 0.
					ft.setDateValidFrom(0);
					ft.setDateValidTo(0);
				}
				// Uploads are applied before the DATA file is looked up, so a newly uploaded DATA
				// file is the one whose schema version is read.
				setFormTemplateFiles(ft, context, data);

				FormTemplateFile file = ft.getFormTemplateFile(FormTemplateFile.Tag.DATA);
				if (file != null)
				{
					try
					{
						// On a schema error the message is shown and the method returns before
						// anything is persisted.
						double schemaVersion = FormsUtil.getSchemaVersion(file);
						ft.setSchemaVersion(schemaVersion);
					}
					catch (FormException ex)
					{
						ex.printStackTrace();
						String errorMessage = rb.getString("form.validate");
						data.setError(errorMessage + "<br/>" + ex.getMessage());
						return;
					}
				}

				// Only a new GoPro template with internal XSL gets the built-in read and edit XSL
				// files. The form type follows the schema version read just above: 1.5 gives
				// GOPRO_FORM_V1, and 2.0 or higher gives GOPRO_FORM_V2.
				if (data.isCreate() && ft instanceof GoProFormTemplate && isInternalXsl)
				{
					FormsUtil.FormType formType = ft.getSchemaVersion() < 2.0 ? FormsUtil.FormType.GOPRO_FORM_V1
							: FormsUtil.FormType.GOPRO_FORM_V2;
					// add the master read xsl
					ft.getTemplateFiles().add(FormsUtil.getInternalXslFile(FormTemplateFile.Tag.READ, formType));
					// add the master edit xsl
					ft.getTemplateFiles().add(FormsUtil.getInternalXslFile(FormTemplateFile.Tag.EDIT, formType));
				}

				ft.setExtendedData(fex);
				// For a GoPro template with a DATA file, the file is validated and its schema
				// metadata merged: keys already on the template are overwritten and marked dirty,
				// new keys are appended. A failure returns with an error before the template is
				// created or updated.
				if (ft instanceof GoProFormTemplate && file != null)
				{

					try
					{
						FormsUtil.getInstance(ft).validateForm(file);
						List<MetaData> schemaMetaData = FormsUtil.getSchemaMetadata(file);
						for (MetaData m : schemaMetaData)
						{
							MetaData curr = ft.getMetaDataByKey(m.getKey());
							if (curr != null)
							{
								curr.setValue(m.getValue());
								curr.setDirty(true);
							}
							else
							{
								ft.getMetadata().add(m);
							}
						}
					}
					catch (FormException ex)
					{
						ex.printStackTrace();
						String errorMessage = rb.getString("form.validate");
						data.setError(errorMessage + "<br/>" + ex.getMessage());
						return;
					}
				}
				// Persistence happens only after every check above has passed.
				if (data.isCreate())
					FormService.createFormTemplate(ft);
				else if (data.isEdit())
					FormService.updateFormTemplate(ft);
			}
			// Only reached after a create or edit that went through without an early return.
			if ("save".equals(data.getString("saveaction")))
				context.setRedirectPage("ss:formtemplate", "edit&id=" + ft.getId() + "&reload=true");
			else
				context.setRedirectPage("ss:formtemplatelist");
		}
		catch (SelfServiceException ex)
		{
			throw new BirdException(ex);
		}
		catch (FormTemplateException ex)
		{
			data.setError(ex.getMessage());
		}
		catch (IOException ex)
		{
			data.setError(ex.getMessage());
		}
	}

	@Override
	protected void doXML(WebContext context, Form data) throws BirdException
	{
		// All lookup data goes under one "static" element of the page's root.
		super.doXML(context, data);
		Element el = context.getRootElement().addElement("static");
		try
		{
			// Translations need the exact text "true", while payments compare without case, so
			// "TRUE" turns on payments but not translations.
			String isLocalization = SelfServiceEngine.getConfig("goproforms.translations");
			if (isLocalization != null && "true".equals(isLocalization))
			{
				el.addElement("translations-enabled").setText("true");
			}
			else
			{
				el.addElement("translations-enabled").setText("false");
			}
			// payments enabled
			String isPayment = SelfServiceEngine.getConfig("goproforms.payments");
			el.addElement("payments-enabled").setText(
					isPayment != null && "true".equalsIgnoreCase(isPayment) ? "true" : "false");

			// list the organizations
			List<Organization> organizationList = ConfigService.getOrganizations();
			// Deleted organizations are not offered for selection.
			BaseDocumentUtil.removeDeletedDocuments(organizationList);
			for (Organization o : organizationList)
			{
				el.add(o.getXml());
			}
			// list of currencies
			net.torterex.selfservice.data.List currencyList = ConfigService
					.getList(StatusList.CURRENCY_LIST);
			Element elCurrencyList = el.addElement("currencies");
			// Each non-deleted currency gets a "default" child that is true when its id equals the
			// list's default id, compared without case.
			for (ListItem item : currencyList.getListItems())
			{
				if (!item.isDeleted())
				{
					Element elCurr = item.getXml();
					// add indication if this currency is default
					elCurr.addElement("default").setText(
							item.getId().equalsIgnoreCase(currencyList.getDefaultId()) ? "true" : "false");
					elCurrencyList.add(elCurr);
				}
			}
			// list all statuses
			net.torterex.selfservice.data.List caseStatusList = ConfigService
					.getList(StatusList.CASES);
			// Non-deleted case statuses go directly under "static", beside the organizations.
			for (ListItem item : caseStatusList.getListItems())
			{
				if (!item.isDeleted())
					el.add(item.getXml());
			}

			// add the form templates types
			Element fel = el.addElement("templatetypes");
			// The template type choices are fixed to these two classes, with the full class name
			// as id and the simple name as text.
			Class[] classTypes = new Class[]
			{ GoProFormTemplate.class, LotusFormTemplate.class };
			for (Class clazz : classTypes)
			{
				Element cel = fel.addElement("type");
				cel.setText(clazz.getSimpleName());
				cel.addAttribute("id", clazz.getName());
			}
			// list the javascript files from the files directory
			List<String> jsfiles = BirdUtil.getCustomFiles(context, "js");
			if (jsfiles.size() > 0)
			{
				Element elJs = el.addElement("birdfiles");
				for (String jsfile : jsfiles)
					elJs.addElement("file").setText("files/" + jsfile);
			}
			// add the list of form templates already present, for linking of secondary forms
			List<FormTemplate> formTemplates = FormService.getFormTemplates();
			BaseDocumentUtil.removeDeletedDocuments(formTemplates);
			if (formTemplates.size() > 1)
			{
				Element elSec = el.addElement("secondaries");
				for (FormTemplate ft : formTemplates)
				{
					Element els = elSec.addElement("form");
					els.addAttribute("id", ft.getId());
					els.setText(ft.getSubject());
				}
			}
			// list the target groups
			List<TargetGroup> targetGroups = TargetgroupService.getTargetGroups();
			// On create all deleted target groups are dropped. On edit a deleted group is kept
			// when it is the template's current selection, so the stored choice still appears.
			if (data.isCreate())
				BaseDocumentUtil.removeDeletedDocuments(targetGroups);
			else
			{
				FormTemplate ft = FormService.getFormTemplate(data.getID(), false);
				if (ft.getExtendedData() != null && StringUtil.isValid(ft.getExtendedData().getTargetGroupId()))
				{
					// remove the target groups that are deleted and not selected
					for (Iterator<TargetGroup> it = targetGroups.iterator(); it.hasNext();)
					{
						TargetGroup tg = it.next();
						if (tg.isDeleted() && !tg.getId().equals(ft.getExtendedData().getTargetGroupId()))
							it.remove();
					}
				}
				else
				{
					// remove all target groups that are deleted
					BaseDocumentUtil.removeDeletedDocuments(targetGroups);
				}
			}
			if (targetGroups.size() > 0)
			{
				for (TargetGroup tg : targetGroups)
				{
					el.add(tg.getXml());
				}
			}
			// list the messagetemplates
			List<MessageTemplate> messageTemplates = ConfigService.getMessageTemplates();
			BaseDocumentUtil.removeDeletedDocuments(messageTemplates);
			if (messageTemplates.size() > 0)
			{
				// split out the categories in a hashtable
				Hashtable<String, List<MessageTemplate>> htmt = new Hashtable<String, List<MessageTemplate>>();
				for (MessageTemplate mt : messageTemplates)
				{
					if (htmt.containsKey(mt.getCategoryName()))
						htmt.get(mt.getCategoryName()).add(mt);
					else
					{
						ArrayList<MessageTemplate> list = new ArrayList<MessageTemplate>();
						list.add(mt);
						htmt.put(mt.getCategoryName(), list);
					}
				}
				// traverse the categories
				Enumeration<String> messageCategoryKeys = htmt.keys();
				Element elMTemplates = el.addElement("messagetemplates");
				while (messageCategoryKeys.hasMoreElements())
				{
					String category = messageCategoryKeys.nextElement();
					Element elmc = elMTemplates.addElement("category");
					elmc.addAttribute("title", category);
					List<MessageTemplate> mcList = htmt.get(category);
					for (MessageTemplate mt : mcList)
					{
						Element elmm = elmc.addElement("item");
						elmm.addAttribute("id", mt.getId());
						elmm.setText(mt.getTitle());
					}
				}
			}
			if (data.isEdit())
			{
				// On edit the stored files, guidances and case statuses are listed. Statuses get
				// an "order" attribute from 1 upward, so three statuses become 1, 2 and 3.
				FormTemplate ft = FormService.getFormTemplate(data.getID(), true);
				for (FormTemplateFile ftf : ft.getTemplateFiles())
					el.add(ftf.getXml());
				for (FormGuidance fg : ft.getGuidances())
					el.add(fg.getXml());
				// add the order
				int order = 1;
				Element statusEl = el.addElement("case-status");
				List<StatusListItem> statusList = ft.getExtendedData().getCaseStatusList();
				for (StatusListItem item : statusList)
				{
					Element sel = item.getXml();
					sel.addAttribute("order", "" + (order++));
					statusEl.add(sel);
				}
				// secondary forms
				List<SecondaryForm> secondaryReferences = ft.getSecondaryReferences();
				// The status name is first set to the linked template's subject and then
				// overwritten by the status subject when that status exists, so when both are
				// found the status subject is what appears.
				for (SecondaryForm sf : secondaryReferences)
				{
					// correct the name of the secondary if it is not existent anymore
					BaseDocument bd = BaseDocumentUtil.getDocumentFromList(sf.getTemplateId(), formTemplates);
					if (bd != null)
						sf.setStatusName(((FormTemplate) bd).getSubject());
					ListItem listItem = caseStatusList.getListItem(sf.getStatusId());
					if (listItem != null)
						sf.setStatusName(listItem.getSubject());
					el.add(sf.getXml());
				}
			}

			// Signing is reported as available when the class configured under the
			// IPDFSigningProvider name can be loaded.
			boolean isSigning = ModuleHelper.isClassAvailable(SelfServiceEngine.getConfig(IPDFSigningProvider.class
					.getName()));
			el.addElement("signing").setText(Boolean.toString(isSigning));
		}
		catch (SelfServiceException ex)
		{
			throw new BirdException(ex);
		}
		catch (TargetGroupException ex)
		{
			throw new BirdException(ex);
		}
	}

	@Override
	public boolean queryOpen(WebContext context, Form data) throws BirdException
	{
		// The framework's own open handling runs before the fields are filled.
		super.queryOpen(context, data);

		try
		{
			// Open and edit both load the stored template; a missing template makes the method
			// return false.
			if (data.isOpen() || data.isEdit())
			{
				// retrieve the form template
				FormTemplate ft = FormService.getFormTemplate(data.getID(), true);
				if (ft == null)
				{
					return false;
				}
				data.put("name", ft.getSubject());
				data.put("category", ft.getCategory());
				data.put("description", ft.getDescription());
				data.put("formtype", ft.getClass().getSimpleName());
				// is-internal-xsl is always shown checked on load, whatever was chosen at
				// creation.
				data.put("is-internal-xsl", true);
				data.put("is-visible", ft.isVisible());
				data.put("is-personal-sensitive", ft.isPersonalSensitive());
				data.put("is-memo-allowed", ft.isMemoVisible());
				data.put("is-file-allowed", ft.isAttachmentVisible());
				data.put("is-date-restricted", ft.isDateRestricted());
				data.put("is-viewfilter", ft.isPostSendUsingViewFilter());
				data.put("is-resend", ft.isResendEnabled());
				data.put("resend-status", ft.getResendStatusId());
				// Restriction and secondary handling travel as codes, which doSave maps back with
				// of().
				data.put("restriction", ft.getRestriction().getCode());
				data.put("is-signature-required", ft.isSignatureRequired());
				data.put("message-id", ft.getMessageTemplateId());
				data.put("is-secondary-enabled", ft.isSecondaryEnabled());
				data.put("secondary-handling", ft.getSecondaryHandling().getCode());
				data.put("organizations", BaseDocumentUtil.getCollectionIds(ft.getOrganizations()));
				// Hour and minute come from the stored millis in the default time zone. The date
				// strings prefer the raw start-date and end-date metadata and fall back to
				// formatting the millis with LocaleUtil's date format.
				if (ft.isDateRestricted())
				{
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(ft.getDateValidFrom());
					data.put("from-hour", cal.get(Calendar.HOUR_OF_DAY));
					data.put("from-minute", cal.get(Calendar.MINUTE));
					cal.setTimeInMillis(ft.getDateValidTo());
					data.put("to-hour", cal.get(Calendar.HOUR_OF_DAY));
					data.put("to-minute", cal.get(Calendar.MINUTE));
					MetaData mStart = ft.getMetaDataByKey("start-date");
					MetaData mEnd = ft.getMetaDataByKey("end-date");
					if (mStart != null && mEnd != null)
					{
						data.put("from-date-string", mStart.getValue());
						data.put("to-date-string", mEnd.getValue());
					}
					else
					{
						DateFormat df = LocaleUtil.getDateFormat();
						data.put("from-date-string", df.format(new Date(ft.getDateValidFrom())));
						data.put("to-date-string", df.format(new Date(ft.getDateValidTo())));
					}
				}
				FormTemplateExtras fex = ft.getExtendedData();
				if (fex != null)
				{
					data.put("gopro-alias", fex.getGoproAlias());
					data.put("gopro-agent", fex.getGoproAgent());
					data.put("min-attachments", fex.getRequiredAttachmentCount());
					data.put("custom-class", fex.getCustomClass());
					data.put("jsfile", fex.getJavascriptFilePath());
					data.put("targetgroup", fex.getTargetGroupId());
					// The fee is cut to an int for display, so 12.75 shows as 12, and the payment
					// box is checked only when the amount is above 0.
					data.put("pdf-version", fex.getPdfFoType().toString().toLowerCase());
					data.put("is-subject-preserved", fex.isGoproSubject());
					data.put("payment-currency", fex.getFormFeeCurrency());
					data.put("payment-amount", Double.valueOf(fex.getFormFeeAmount()).intValue());
					data.put("is-payment-required", fex.getFormFeeAmount() > 0d ? true : false);
					data.put("statuses", BaseDocumentUtil.getCollectionIds(fex.getCaseStatusList()));
				}
			}
			else if (data.isCreate())
			{
				// load the default not submitted and submitted statuses
				net.torterex.selfservice.data.List caseStatusList = ConfigService
						.getList(StatusList.CASES);
				MetaData metaNotSubmitted = caseStatusList.getMetaDataByKey("caselist.notsubmitted");
				MetaData metaSubmitted = caseStatusList.getMetaDataByKey("caselist.submitted");
				if (metaNotSubmitted != null && metaSubmitted != null)
				{
					ListItem listItemNotSubmitted = caseStatusList.getListItem(metaNotSubmitted
							.getValue());
					ListItem listItemSubmitted = caseStatusList
							.getListItem(metaSubmitted.getValue());
					if (listItemNotSubmitted != null && listItemSubmitted != null)
					{
						Vector<String> defaultCaseStatuses = new Vector<String>(Arrays.asList(listItemNotSubmitted
								.getId(), listItemSubmitted.getId()));
						data.put("statuses", defaultCaseStatuses);
					}
				}
			}
			// check if there are organizations available
			List<Organization> organizationList = ConfigService.getOrganizations();
			BaseDocumentUtil.removeDeletedDocuments(organizationList);
			if (organizationList == null || organizationList.size() == 0)
			{
				// restrict creating a form templates if there are no organization
				ResourceBundle rb = LocaleUtil
						.getResourceBundle("portal.exception", context.getSession().getLocale());
				data.setError(rb.getString("form.orgs"));
			}

		}
		catch (SelfServiceException ex)
		{
			throw new BirdException(ex);
		}
		return true;
	}

	@Override
	public boolean querySave(WebContext context, Form data) throws BirdException
	{
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
		// Raw request dates are parsed and reformatted into the display strings; a date that fails
		// to parse leaves its string as it was.
		if (data.getBoolean("is-date-restricted"))
		{
			DateFormat df = LocaleUtil.getDateFormat();
			Date ddf = parseDate(context, context.getRequest().getParameter("from-date"));
			Date ddt = parseDate(context, context.getRequest().getParameter("to-date"));
			if (ddf != null)
			{
				String formattedFrom = df.format(ddf);
				data.put("from-date-string", formattedFrom);
			}
			if (ddt != null)
			{
				String formattedTo = df.format(ddt);
				data.put("to-date-string", formattedTo);
			}
		}
		// data must also be set here because we need it on input for redirection choice
		data.put("message-id", data.getString("message-id"));
		// Statuses are written back so a failed save redisplays the selection.
		data.put("statuses", data.getVector("statuses"));

		// Each listed checkbox is written back as an explicit boolean, so unchecked boxes become
		// false. is-date-restricted, is-viewfilter and is-signature-required are not in the list.
		String[] booleanKeys = new String[]
		{ "is-internal-xsl", "is-memo-allowed", "is-file-allowed", "is-secondary-enabled", "is-visible",
				"is-subject-preserved", "is-resend", "is-payment-required", "is-personal-sensitive" };
		for (String key : booleanKeys)
		{
			data.put(key, data.getBoolean(key));
		}
		// do validations on secondary forms
		if (data.getBoolean("is-secondary-enabled") == true)
		{
			// check if module is loaded
			if (!ModuleHelper.isValidLicense("Secondary Applications Module"))
			{
				data.setError("You cannot use the secondary forms functionality."
						+ "  No license for that module was found or the license is no longer valid!");
				return false;
			}
			else
			{
				List<SecondaryForm> secList = getSecondaryApplications(data);
				if (secList.isEmpty())
				{
					data.setError("You must select at least 1 secondary application, when the secondary option is enabled.");
					return false;
				}
			}
		}
		try
		{
			// The amount is parsed before the payment flag is checked, so a NumberFormatException
			// from the parse ends in the error even when payment is off.
			int amount = data.getInt("payment-amount");
			if (data.getBoolean("is-payment-required") == true && amount <= 0)
			{
				data.setError("Payment amount must be greater than 0 " + data.getString("payment-currency"));
				return false;
			}
		}
		catch (NumberFormatException ex)
		{
			// no number present
			data.setError("Payment amount must only contain numbers");
			return false;
		}

		// Name and category must not be empty; the messages come from the localized bundle.
		if (data.getString("name").equals(""))
		{
			data.setError(rb.getString("form.name"));
			return false;
		}
		if (data.getString("category").equals(""))
		{
			data.setError(rb.getString("form.category"));
			return false;
		}
		Vector<String> v = data.getVector("organizations");
		if (v == null || v.size() == 0)
		{
			data.setError(rb.getString("form.organization"));
			return false;
		}
		// Fewer than two statuses is rejected, which is why queryOpen preselects two on create.
		Vector<String> s = data.getVector("statuses");
		if (s == null || s.size() < 2)
		{
			data.setError(rb.getString("form.statuses"));
			return false;
		}
		// must upload one version of the file
		if (data.isCreate())
		{
			int fileCount = 0;
			for (int i = 1; i <= 3; i++)
			{
				String filename = "file" + i;
				InputStream is1 = null;
				try
				{
					is1 = data.getInputStream(filename);
					if (is1 != null)
					{
						fileCount++;
					}
				}
				catch (IOException ex)
				{
					// an unreadable upload is not counted
				}
			}
			if (fileCount == 0)
			{
				data.setError(rb.getString("form.filecount"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns an empty list unless secondaries are enabled and a payload is present. Each array
	 * entry becomes a SecondaryForm from its id, sid and limit, so
	 * [{"id":"t1","sid":"s2","limit":3}] gives one reference. A missing key makes org.json throw
	 * JSONException.
	 */
	private List<SecondaryForm> getSecondaryApplications(Form data)
	{
		List<SecondaryForm> list = new ArrayList<SecondaryForm>();
		if (data.getBoolean("is-secondary-enabled") == Boolean.TRUE && data.contains("secondary-payload"))
		{
			// secondary data received as a payload
			String secondaryRefJson = data.getString("secondary-payload");
			JSONArray arr = new JSONArray(secondaryRefJson);
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject jo = arr.getJSONObject(i);
				list.add(new SecondaryForm(jo.getString("id"), jo.getString("sid"), jo.getInt("limit")));
			}
		}
		return list;
	}

	/**
	 * Sets up all attachments and set them to this formtemplate.
	 * 
	 * @param ft
	 *            The intermediate FormTemplate
	 * @param context
	 *            The context of this request
	 * @param data
	 *            The data object holding the parameters
	 * @throws IOException
	 *             Thrown when there is an issue with the inputstream.
	 */
	private void setFormTemplateFiles(FormTemplate ft, WebContext context, Form data) throws IOException
	{
		// Only slots with a stream are processed, and their tag and type come from filetagN and
		// filetypeN; a missing or unknown value makes valueOf throw.
		for (int i = 1; i <= 3; i++)
		{
			String filename = "file" + i;
			String filetype = "filetype" + i;
			String filetag = "filetag" + i;

			InputStream is1 = data.getInputStream(filename);
			if (is1 != null)
			{
				Hashtable h = data.getHashtable();
				// get the type of attachment necessary
				FormTemplateFile ff = null;
				FormTemplateFile.Tag tag = FormTemplateFile.Tag.valueOf((String) h.get(filetag));
				FormTemplateFile.Type type = FormTemplateFile.Type.valueOf((String) h.get(filetype));

				// On create a new file object is built and appended to the template. On edit the
				// stored file with the same tag is overwritten and marked dirty, and the submitted
				// type is read but not applied.
				if (data.isCreate())
				{
					ff = new FormTemplateFile();
					ff.setTag(tag);
					ff.setType(type);
				}
				else
				{
					ff = ft.getFormTemplateFile(tag);
					if (ff == null)
					{
						// an edit only replaces stored files, as updateFormTemplate inserts none
						throw new IOException("The form template has no " + tag + " file to replace.");
					}
					ff.setDirty(true);
				}
				ff.setFilename(data.getFilename(filename));
				// The whole upload is read into memory and kept as the file's bytes.
				byte[] stream = IOUtils.toByteArray(is1);
				ff.setStream(stream);
				if (data.isCreate())
				{
					ft.getTemplateFiles().add(ff);
				}
			}
		}
	}

	/**
	 * Parses with the session locale; callers treat a null result as a date that did not parse.
	 */
	private Date parseDate(WebContext context, String s)
	{
		return AdminUtil.parseDateString(s, context.getSession().getLocale());
	}

	/**
	 * Looks up the stored file by fid and streams its bytes as an attachment named after the
	 * stored filename; if the template or file is not found, nothing is written. SocketException
	 * is ignored, and other failures become ServletException.
	 */
	private final void doDownload(WebContext context, String templateId, String fileId) throws ServletException
	{
		try
		{
			FormTemplateFile file = null;
			FormTemplate ft = FormService.getFormTemplate(templateId, true);
			if (ft != null)
			{
				file = ft.getFormTemplateFile(fileId);
			}
			if (file != null)
			{
				// send result back to client
				HttpServletResponse response = context.getResponseExclusive();
				// The length is taken from the byte array that is written next, so header and body
				// match.
				response.setContentLength(file.getStream().length);
				response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getFilename() + "\"");
				response.setHeader("Pragma", "public");
				response.setHeader("Cache-Control", "private, max-age=15");
				// Send file to browser
				response.getOutputStream().write(file.getStream());
				response.getOutputStream().flush();
				response.getOutputStream().close();
			}
		}
		catch (SocketException ex)
		{
			// ignore this exception since it is thrown when the client stops reading
		}
		catch (SelfServiceException ex)
		{
			throw new ServletException(ex);
		}
		catch (IOException ex)
		{
			throw new ServletException(ex);
		}
	}

	/**
	 * Downloads the pdf for this form template.
	 * 
	 * @param context
	 * @param templateId
	 * @param organizationId
	 * @throws ServletException
	 */
	private void doPdfDownload(WebContext context, String templateId, String organizationId) throws ServletException,
			BirdException
	{
		try
		{
			FormTemplateFile file = null;
			Organization org = ConfigService.getOrganization(organizationId);
			FormTemplate ft = FormService.getFormTemplate(templateId, true);
			if (ft != null)
				file = ft.getFormTemplateFile(FormTemplateFile.Tag.DATA);
			if (file != null && org != null)
			{
				// get the datafile
				Document xmlDoc = FormsUtil.createDocument(file.getStream());
				MetaData md = org.getMetaDataByKey("image.id");
				if (md != null)
				{
					// add the image logo if there is an available one
					BirdFile bf = BirdUtil.getFile(context, md.getValue());
					if (bf != null)
					{
						HttpServletRequest req = context.getRequest();
						// The logo is referenced by an absolute URL built from the request's
						// scheme, host, port and context path, so the PDF renderer can fetch it.
						String base = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
						String imagePath = (base + context.getRequest().getContextPath() + "/web/files/" + bf.getName()
								+ "/" + bf.getFilename());
						xmlDoc.getRootElement().addAttribute("IMAGE-LOGO", imagePath);
					}
				}
				// set all empty values to empty string (like [signature]) etc.
				String xpathQuery = "//SECTIONS/SECTION/FIELDS//VALUE";
				List<Element> list = FormQueryUtil.selectNodes(xmlDoc, xpathQuery, false);
				if (list != null && list.size() > 0)
				{
					Iterator<Element> it = list.iterator();
					while (it.hasNext())
					{
						Element el = it.next();
						String val = el.getText();
						if (val != null && val.startsWith("[") && val.endsWith("]"))
						{
							el.setText("");
						}
					}
				}
				// add the current timestamp
				DateFormat df = LocaleUtil.getTimeFormat();
				// SUBMITTED is the download time in LocaleUtil's time format, not a stored date.
				xmlDoc.getRootElement().addAttribute("SUBMITTED", df.format(new Date()));
				// add the organization subject
				xmlDoc.getRootElement().addAttribute("ORGANIZATION", org.getSubject());

				// add the template id
				xmlDoc.getRootElement().addAttribute("TEMPLATE-ID", ft.getId());
				// Same version split as doSave: a schema below 2.0 renders as V1, and anything
				// else as V2.
				GoProFormTemplate.GoProFormType formType = ft.getSchemaVersion() < 2.0 ? GoProFormTemplate.GoProFormType.GOPRO_FORM_V1
						: GoProFormTemplate.GoProFormType.GOPRO_FORM_V2;
				PDFProperties props = new PDFProperties();
				props.setSubject(ft.getSubject());
				props.setTitle(ft.getSubject());
				FOPTransformer trans = new FOPTransformer(props);
				byte[] pdfStream = trans.transFormToPDF(xmlDoc, ft.getExtendedData().getPdfFoType(), formType);

				// sign the stream, if applicable
				if (org.isSigning())
				{
					try
					{
						pdfStream = SignatureUtil.signDocument(pdfStream, org);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				// send result back to client
				HttpServletResponse response = context.getResponseExclusive();
				response.setContentLength(pdfStream.length);
				// The download name is the template subject with ".pdf" appended.
				String filename = ft.getSubject() + ".pdf";
				response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				response.setHeader("Pragma", "public");
				response.setHeader("Cache-Control", "private, max-age=15");
				// Send file to browser
				response.getOutputStream().write(pdfStream);
				response.getOutputStream().flush();
				response.getOutputStream().close();
			}
		}
		catch (SocketException ex)
		{
			// ignore this exception since it is thrown when the client stops reading
		}
		catch (SelfServiceException ex)
		{
			throw new ServletException(ex);
		}
		catch (IOException ex)
		{
			throw new ServletException(ex);
		}
		catch (FormException ex)
		{
			throw new ServletException(ex);
		}
	}
}
