/*
 * Admin form for creating and editing case templates. queryOpen copies a stored template into the
 * form fields, querySave normalises the boolean fields and validates the title, time limit and
 * secondary-application settings, and doSave writes the fields back and creates or updates the
 * template through CaseService. doXML supplies the choices the page needs: categories, selectable
 * form templates, case statuses and, when editing, the template's current secondary references.
 * Secondary references travel as a JSON array in the secondary-payload field, and
 * getSecondaryApplications parses them for both validation and saving.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.ModuleHelper;

import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCaseTemplate extends WebForm {
	public WebCaseTemplate() {
		add(new Field("title", true));
		add(new Field("description"));
		add(new Field("category"));
		add(new Field("timelimit", 1));
		add(new Field("is-system", 2));
		add(new Field("is-visible", 2));
		add(new Field("is-indefaultview", 2));
		add(new Field("customclass", 0));
		add(new Field("is-secondary-enabled", 2));
		add(new Field("secondary-handling", 1));
		add(new Field("secondary-payload", 0));
	}

	public void doSave(WebContext context, Form data) throws BirdException {
		try {
			// In any mode other than create or edit, template stays null and nothing is written,
			// but the redirect still happens.
			CaseTemplate template = null;
			if (data.isCreate()) {
				template = new CaseTemplate();
			} else if (data.isEdit()) {
				template = CaseService.getCaseTemplate(data.getID());
			}

			if (((data.isCreate()) || (data.isEdit())) && (template != null)) {
				template.setSubject(data.getString("title"));
				template.setDescription(data.getString("description"));
				template.setTimeLimitInDays(data.getInt("timelimit"));

				template.setVisibleInDefaultView(data
						.getBoolean("is-indefaultview"));
				// A new template starts as a visible non-system template. An edited template keeps
				// its stored is-system and is-visible flags.
				if (data.isCreate()) {
					template.setSystemTemplate(false);
					template.setVisible(true);
				}

				template.setCustomClass(data.getString("customclass"));

				String category = data.getString("category");
				// An empty category string is stored as no category rather than as an empty id.
				if ("".equals(category))
					template.setCategoryId(null);
				else {
					template.setCategoryId(category);
				}

				template.setSecondaryEnabled(data
						.getBoolean("is-secondary-enabled"));
				// The stored handling is the enum value matching the submitted integer code;
				// queryOpen writes the same code back through getCode.
				template.setSecondaryHandling(FormTemplate.SecondaryCaseHandling
						.of(data.getInt("secondary-handling")));
				// The secondary references are replaced wholesale by those in the payload; when
				// secondary use is disabled the parsed list is empty, so saving clears every
				// reference.
				template.getSecondaryReferences().clear();
				template.getSecondaryReferences().addAll(
						getSecondaryApplications(data));
				if (data.isCreate())
					CaseService.createCaseTemplate(template);
				else if (data.isEdit()) {
					CaseService.updateCaseTemplate(template);
				}

			}

			context.setRedirectPage("ss:casetemplatelist");
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (CaseException ex) {
			throw new BirdException(ex);
		}
	}

	public boolean queryOpen(WebContext context, Form data)
			throws BirdException {
		try {
			// In open or edit mode, returns false when no template with the form's id exists;
			// create mode starts with empty fields and returns true. secondary-payload is not
			// filled here; the current references reach the page through doXML instead.
			if ((data.isOpen()) || (data.isEdit())) {
				CaseTemplate template = CaseService.getCaseTemplate(data
						.getID());
				if (template != null) {
					data.put("title", template.getSubject());
					data.put("description", template.getDescription());
					data.put("category", template.getCategoryId());
					data.put("timelimit", Integer.valueOf(template
							.getTimeLimitInDays()));
					data.put("is-system",
							Boolean.valueOf(template.isSystemTemplate()));
					data.put("is-visible",
							Boolean.valueOf(template.isVisible()));
					data.put("is-indefaultview",
							Boolean.valueOf(template
									.isVisibleInDefaultView()));

					data.put("customclass",
							template.getCustomClass());

					data.put("is-secondary-enabled",
							Boolean.valueOf(template.isSecondaryEnabled()));
					data.put("secondary-handling",
							Integer.valueOf(template.getSecondaryHandling()
									.getCode()));
				} else {
					return false;
				}
			}
			return true;
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	public boolean querySave(WebContext context, Form data)
			throws BirdException {
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception",
				context.getSession().getLocale());

		// Both boolean fields are rewritten as explicit Boolean values before any check, so later
		// getBoolean calls and doSave see true or false.
		for (String key : new String[] { "is-indefaultview",
				"is-secondary-enabled" }) {
			data.put(key, Boolean.valueOf(data.getBoolean(key)));
		}

		if (data.getString("title").equals("")) {
			data.setError(rb.getString("casetemplate.title"));
			return false;
		}

		// A non-numeric time limit makes getInt throw and is reported with the timelimit message,
		// while a number below zero gets the invalidtime message; for example -3 is rejected and 0
		// is accepted.
		try {
			int timelimit = data.getInt("timelimit");
			if (timelimit < 0) {
				data.setError(rb.getString("casetemplate.invalidtime"));
				return false;
			}
		} catch (Exception ex) {
			data.setError(rb.getString("casetemplate.timelimit"));
			return false;
		}

		// Secondary settings are checked only when the option is on. The module licence must be
		// valid, the payload must parse, and it must name at least one form, so an empty array
		// "[]" fails the last check.
		if (data.getBoolean("is-secondary-enabled")) {
			if (!ModuleHelper.isValidLicense("Secondary Applications Module")) {
				data
						.setError("You cannot use the secondary forms functionality.  No license for that module was found or the license is no longer valid!");
				return false;
			}
			List<SecondaryForm> secList;
			try {
				secList = getSecondaryApplications(data);
			} catch (JSONException ex) {
				data.setError("The secondary application data is not valid.");
				return false;
			}
			if (secList.isEmpty()) {
				data
						.setError("You must select at least 1 secondary application, when the secondary option is enabled.");
				return false;
			}

		}

		return true;
	}

	protected void doXML(WebContext context, Form data) throws BirdException {
		super.doXML(context, data);
		Element el = context.getRootElement().addElement("static");
		try {
			net.torterex.selfservice.data.List categoryList = ConfigService
					.getList(StatusList.CATEGORIES);
			if (categoryList != null) {
				for (ListItem item : categoryList.getListItems()) {
					Element cel = el.addElement("category");
					cel.addAttribute("id", item.getId());
					cel.setText(item.getSubject());
				}

			}

			List<FormTemplate> formTemplates = FormService.getFormTemplates();
			BaseDocumentUtil.removeDeletedDocuments(formTemplates);
			// The secondaries list is offered only when more than one non-deleted form template
			// exists.
			if (formTemplates.size() > 1) {
				Element elSec = el.addElement("secondaries");
				for (FormTemplate ft : formTemplates) {
					Element els = elSec.addElement("form");
					els.addAttribute("id", ft.getId());
					els.setText(ft.getSubject());
				}
			}

			net.torterex.selfservice.data.List caseStatusList = ConfigService
					.getList(StatusList.CASES);
			// Deleted case statuses are left out of the page.
			for (ListItem item : caseStatusList.getListItems()) {
				if (item.isDeleted()) {
					continue;
				}
				el.add(item.getXml());
			}

			// For an edited template, each stored secondary reference gets a display name before
			// it is serialised. The name is looked up first from the form templates and then from
			// the case status list; when the status id matches a list item, that item's subject is
			// the name that remains.
			if (data.isEdit()) {
				CaseTemplate ct = CaseService.getCaseTemplate(data
						.getID());
				if (ct != null) {
					List<SecondaryForm> secondaryReferences = ct
							.getSecondaryReferences();
					for (SecondaryForm sf : secondaryReferences) {
						BaseDocument bd = BaseDocumentUtil
								.getDocumentFromList(sf.getTemplateId(),
										formTemplates);
						if (bd != null) {
							sf.setStatusName(((FormTemplate) bd).getSubject());
						}
						ListItem listItem = caseStatusList.getListItem(sf
								.getStatusId());
						if (listItem != null) {
							sf.setStatusName(listItem.getSubject());
						}
						el.add(sf.getXml());
					}
				}
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	/**
	 * Parses secondary-payload only when secondary use is enabled and the field is present;
	 * otherwise returns an empty list. Each array entry must carry id, sid and limit, so
	 * [{"id":"f1","sid":"s2","limit":3}] yields one SecondaryForm built from "f1", "s2" and 3. A
	 * malformed payload throws JSONException, which querySave turns into a form error.
	 */
	private List<SecondaryForm> getSecondaryApplications(Form data) {
		List<SecondaryForm> list = new ArrayList();
		if ((data.getBoolean("is-secondary-enabled") == true)
				&& (data.contains("secondary-payload"))) {
			String secondaryRefJson = data.getString("secondary-payload");

			JSONArray arr = new JSONArray(secondaryRefJson);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jo = arr.getJSONObject(i);
				list.add(new SecondaryForm(jo.getString("id"), jo
						.getString("sid"), jo.getInt("limit")));
			}
		}
		return list;
	}
}
