/*
 * Builds the XML data for the portal page that lists the current user's cases. doGet takes cases
 * from one of three sources: a form or case template filter (type), a company filter (oid) when
 * the user is a contact for that company, or the user's own cases. It then narrows them by view or
 * status, drops hidden case-template cases, lets subclasses filter, sorts, pages, flags primary
 * cases and appends each case to dataroot. Filter choices go to a "filter" element under the
 * context root, and menus, counts and the pager go to dataroot. The view codes 0 all, 1 unsent, 2
 * submitted and 3 shared drive both the filtering and the menu items, and doPost does nothing.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.DocumentComparator;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MyCasesPage extends BasePage {

	public static final String pageName = "mycases.html";
	
	/**
	 * Used when the "web.viewcount.mycases" config value is missing or is not an integer.
	 */
	private static final int FALLBACK_RECORDS_PER_PAGE = 15;
	
	/**
	 * The sort parameter must match one of these names exactly, case included, because it goes
	 * through valueOf; any other value leaves the list unsorted.
	 */
	private enum SortOption { Title, Reference, DocumentCount, Status, Created, Modified };
	
	@Override
	public void doGet(WebContext context) throws BirdException {
		try {
			// Created before branching so that every branch can record the filter it applied as
			// attributes.
			final Element elFilter = context.getRootElement().addElement("filter");

			String all = LocaleUtil.getStringSafe(resourceBundle,
					"mymenu.all", "portal.common");
			String unsent = LocaleUtil.getStringSafe(resourceBundle,
					"mymenu.unsent", "portal.common");
			String submitted = LocaleUtil.getStringSafe(resourceBundle,
					"mymenu.submitted", "portal.common");
			String shared = LocaleUtil.getStringSafe(resourceBundle,
					"mymenu.shared", "portal.common");
			
			// Stays empty unless the company or view branch sets it, and an empty value means no
			// title attribute is written at the end.
			String viewTitle = ""; // Used for dynamic title when viewing cases

			User currentUser = getCurrentUser(context);

			List<BaseCase> caseList = new ArrayList<BaseCase>();
			
			String templateIdFilter = context.getRequest().getParameter("type");
			String statusIdFilter = context.getRequest().getParameter("status");
			String companyFilter = context.getRequest().getParameter("oid");
			String sortFilter = context.getRequest().getParameter("sort");
			// Any dir value other than "desc", including a missing one, sorts ascending.
			boolean sortAscending = !"desc".equals(context.getRequest().getParameter("dir"));
			
			boolean isCompanyFilter = false;
			
			int submittedFilter = 0;
			
			// A missing or non-numeric view leaves the filter at 0, which means all cases.
			try {
				if (context.getRequest().getParameter("view") != null)
					submittedFilter = Integer.parseInt(context.getRequest().getParameter("view"));
			}
			catch (Exception e) {}
			
			// The template filter takes precedence over the company filter. A form template is
			// tried first, and the case template lookup runs only when no form template has that
			// ID.
			if (StringUtil.isValid(templateIdFilter)) {
				FormTemplate ft = FormService.getFormTemplate(templateIdFilter, false);
				
				if (ft != null) {
					List<StatusListItem> statusList = ft.getExtendedData().getCaseStatusList();
					
					List<FormCase> listByTemplate = getCasesByTemplateFilterId(currentUser, templateIdFilter);
					
					// Counts come from the full template list, before the status filter below, so
					// every status keeps its real count even when one is selected.
					showCaseStatusList(statusList, statusIdFilter, listByTemplate);
					
					// Add current document list with cases for this template
					caseList.addAll(listByTemplate);
					
					elFilter.addAttribute("template_id", ft.getId());
					elFilter.addAttribute("template", ft.getSubject());
					
					// The status filter is applied only when the ID is found in this template's
					// status list; an unknown ID leaves the list whole and adds no status
					// attributes.
					if (StringUtil.isValid(statusIdFilter)) {
						StatusListItem currentStatus = null;
						BaseDocument statusDoc = BaseDocumentUtil.getDocumentFromList(statusIdFilter, statusList);
						
						if (statusDoc != null) {
							currentStatus = (StatusListItem)statusDoc;
							
							for (Iterator <BaseCase> it = caseList.iterator(); it.hasNext();) {
								BaseCase bc = it.next();
								
								if (!statusIdFilter.equals(bc.getStatusId())) {
									it.remove();
								}
							}
							
							elFilter.addAttribute("status", currentStatus.getSubject());
							elFilter.addAttribute("status_id", currentStatus.getId());
						}
					}
				}
				else {
					CaseTemplate caseTemplate = CaseService.getCaseTemplate(templateIdFilter);
					
					if (caseTemplate != null) {
						// This replaces the list outright, with no status, view or visibility
						// filtering on this path.
						caseList = CaseService.getCasesByCaseTemplate(templateIdFilter, currentUser.getId());
						
						elFilter.addAttribute("template_id", caseTemplate.getId());
						elFilter.addAttribute("template", caseTemplate.getSubject());
					}
				}
			}
			else if (StringUtil.isValid(companyFilter) && currentUser.isContactForCompany(companyFilter)) {
				Company company = UserService.getCompany(companyFilter);
				
				if (company != null) {
					caseList = CaseService.getCasesByCompany(companyFilter);
					
					// The view label is "unsent" for 1 and "submitted" for 2; any other code,
					// including 3, is labelled "all", even though code 3 still filters the list to
					// shared cases.
					filterBySubmittedStatus(caseList, submittedFilter);

					String viewFilter = all;
					if (submittedFilter == 1) {
						viewFilter = unsent;
					}
					else if (submittedFilter == 2) {
						viewFilter = submitted;
					}

					// Gives a title such as "<my.title> / <company name> / <view label>".
					viewTitle = createViewTitle(new String [] {company.getName(), viewFilter});

					// Filter cases which aren't visible...
					setCaseVisibility(caseList);
					
					elFilter.addAttribute("company_id", company.getId());
					elFilter.addAttribute("company", company.getName());
					elFilter.addAttribute("view", String.valueOf(submittedFilter));

					isCompanyFilter = true;
				}
			}
			else {
				// Deleted documents are removed only on this default path.
				caseList = CaseService.getCases(currentUser.getId());
				
				BaseDocumentUtil.removeDeletedDocuments(caseList);
				
				// Codes above 3 pass through filterBySubmittedStatus unchanged and show the raw
				// number in the title. A negative code counts as the default view and removes
				// secondary cases.
				if (submittedFilter > 0) {
					filterBySubmittedStatus(caseList, submittedFilter);
					
					if (submittedFilter == 1) {
						viewTitle = createViewTitle(new String [] {unsent});
					}
					else if (submittedFilter == 2) {
						viewTitle = createViewTitle(new String [] {submitted});
					}
					else if (submittedFilter == 3) {
						viewTitle = createViewTitle(new String [] {shared});
					}
					else {
						viewTitle = createViewTitle(new String [] {String.valueOf(submittedFilter)});
					}
					
					elFilter.addAttribute("view", String.valueOf(submittedFilter));
				}
				else {
					// Remove secondary cases only when displaying default view...
					
					removeSecondaryCases(caseList);
				}

				// Checked before visibility filtering, so a list that only becomes empty there
				// does not get the "nocases" status.
				if (submittedFilter == 0 && caseList.size() == 0) {
					elFilter.addAttribute("status", "nocases");
				}
				
				// Filter cases which aren't visible...
				setCaseVisibility(caseList);
			}
			
			// The case type menu is omitted in company view.
			if (!isCompanyFilter) {
				showCaseTypeList(currentUser.getId());
			}
			
			setCaseFilterSelection(currentUser, dataroot);

			// Give inheriting classes an opportunity to filter the case list themselves...
			filterCases(context, caseList);
			
			// Sort case list, if required...
			if (sortFilter != null) {
				// Sorting happens before paging, so each page is a slice of the sorted order.
				sortCaseList(caseList, sortFilter, sortAscending);
			}
			
			// With more cases than fit on one page, the list is cut to the requested page below
			// and a pager is emitted; otherwise the whole list is shown.
			int recordsPerPage = getRecordCountPerPage();
			
			// Enable functionality for paging list...
			if (caseList.size() > 0 && caseList.size() > recordsPerPage) {
				int totalRecords = caseList.size();
				
				int currentPage = getPageNumber(context);
				int pagerSize = getPagerSize(totalRecords, recordsPerPage);

				// A page past the end resets to 1. For example, 40 cases at 15 per page give 3
				// pages, so page=5 shows page 1.
				if (currentPage > pagerSize) {
					currentPage = 1;
				}
				
				// From here on caseList is only the current page, so the primary flags below and
				// the displayed items cover that page alone.
				caseList = getPagedList(caseList, currentPage, recordsPerPage);
				
				createPager(totalRecords, currentPage, recordsPerPage, pagerSize, caseList.size());
			}
		
			/*
			 * Generate a list of primary (Form) templates which is then used to
			 * indicate primary cases, i.e. cases that have secondary applications
			 * that should be created. Also add cases templates...
			 */
			List <FormTemplate> primaryFormTemplates = FormService.getPrimaryFormTemplates();
			List <CaseTemplate> primaryCaseTemplates = CaseService.getPrimaryCaseTemplates();
			
			// Maps a template ID to the status IDs at which the template has secondary
			// applications.
			Hashtable <String, List <String>> primariesTable = generatePrimariesHashtable(primaryFormTemplates, primaryCaseTemplates);
			
			for (BaseCase bc : caseList) {
				// FormCases are matched on their form template ID and Cases on their case template
				// ID, both in the same table.
				if (bc instanceof FormCase && primariesTable.containsKey(((FormCase)bc).getFormtemplateId())) {
					List <String> statusIdList = primariesTable.get(((FormCase)bc).getFormtemplateId());
					
					if (statusIdList.contains(bc.getStatusId())) {
						((FormCase)bc).setPrimaryApplication(true);
					}
				}
				else if (bc instanceof Case && primariesTable.containsKey(bc.getCaseTemplateId())) {
					List <String> statusIdList = primariesTable.get(bc.getCaseTemplateId());
					
					if (statusIdList.contains(bc.getStatusId())) {
						((Case)bc).setHasChildApplications(true);
					}
				}
			}
			
			// Display line items for cases...
			showCaseList(caseList);
			
			if (!"".equals(viewTitle)) {
				dataroot.addAttribute("title", viewTitle);
			}
		}
		catch (SelfServiceException ex) {
			// Both checked service exceptions are wrapped so that the framework sees a
			// BirdException.
			throw new BirdException(ex);
		} catch (UserException ex) {
			throw new BirdException(ex);
		}
	}
	
	@Override
	public void doPost(WebContext context) throws BirdException {
	}
	
	/**
	 * An opportunity for groups of inheriting classes to filter the list of cases,
	 * if needed. Override where necessary.
	 * 
	 * @param context
	 * @param caseList
	 */
	protected void filterCases(WebContext context, List <BaseCase> caseList) { /* override me */ }
	
	
	/**
	 * A protected hook, so subclasses can change which cases the form template filter shows.
	 */
	protected List <FormCase> getCasesByTemplateFilterId( User currentUser, String templateId ) throws SelfServiceException {
		List<FormCase> listByTemplate = CaseService.getCasesByFormTemplate(currentUser.getId(), templateId);
		return listByTemplate;
	}
	
	/**
	 * Display all cases in a list
	 * 
	 * @param list
	 * @throws SelfServiceException
	 */
	protected void showCaseList( List<BaseCase> list ) throws SelfServiceException {
		
		// retrieve a list of available templates in order to retrieve deadline dates...
		List <FormTemplate> formTemplateList = FormService.getFormTemplates();
		
		// A null list adds nothing, though the templates have already been fetched.
		if( list != null ) {
			for( Iterator<? extends BaseDocument> it = list.iterator(); it.hasNext(); ) {
				BaseDocument doc = it.next();
				
				dataroot.add( getXmlElement(doc, formTemplateList) );
			}
		}
	}
	
	/**
	 * Deadline children are added only for a FormCase whose template is found in the list and is
	 * date restricted. is_expired is the inverse of isWithinDateRestriction, and the deadline uses
	 * the time format from LocaleUtil.
	 */
	private Element getXmlElement(BaseDocument doc, List <FormTemplate> templateList) {
		Element el = doc.getXml();
		
		if( doc instanceof FormCase ) {
			// Retrieve template, if available...
			FormTemplate ft = (FormTemplate)BaseDocumentUtil.getDocumentFromList(((FormCase)doc).getFormtemplateId(), templateList);
			
			if( ft != null && ft.isDateRestricted() ) {
				DateFormat df = LocaleUtil.getTimeFormat();
				
				el.addElement("is_deadline").setText("true");
				el.addElement("is_expired").setText(String.valueOf(!ft.isWithinDateRestriction()));
				el.addElement("deadline").setText(df.format(ft.getDateValidTo()));
			}
		}
		
		return el;
	}

	/**
	 * For example, 40 items at 15 per page: page 2 gives positions 15 to 30 and page 3 gives 30 to
	 * 40, with the end clamped to the size. A start past the size falls back to 0, and a start
	 * equal to the size yields an empty sublist.
	 */
	private List <BaseCase> getPagedList(List<BaseCase> list, int page, int recordsPerPage) {
		int startPos = (page - 1) * recordsPerPage; // startPos is zero-based
		
		if (startPos > list.size())
			startPos = 0; // fallback...
		
		int endPos = startPos + recordsPerPage;
		
		if (endPos > list.size()) {
			endPos = list.size();
		}
		
		return list.subList(startPos, endPos);
	}
	
	/**
	 * start and end are 1-based and inclusive for display. For page 3 of 40 items at 15 per page,
	 * start is 31, and end is 30 plus the 10 items actually on the page, which is 40.
	 */
	private void createPager(int totalRecords, int currentPage, int recordsPerPage, int pagerSize, int currentRecordCount) {
		Element el = dataroot.addElement("pager");
		
		el.addAttribute("page", String.valueOf(currentPage));
		el.addAttribute("total", String.valueOf(totalRecords));
		el.addAttribute("perpage", String.valueOf(recordsPerPage));
		el.addAttribute("size", String.valueOf(pagerSize));

		int startPos = (currentPage - 1) * recordsPerPage; // startPos is zero-based
		
		if (startPos > totalRecords)
			startPos = 0; // fallback...
		
		int endPos = startPos + currentRecordCount;
		
		el.addAttribute("start", String.valueOf(startPos + 1));
		el.addAttribute("end", String.valueOf(endPos));
		
		for (int i = 1; i <= pagerSize; i++)
			el.addElement("page").setText(String.valueOf(i));
	}
	
	/**
	 * Ceiling division: 40 / 15 gives 2 with a remainder of 10, so 3 pages.
	 */
	private final int getPagerSize(int totalRecords, int recordsPerPage) {
		int pages = totalRecords / recordsPerPage;
		
		if (totalRecords % recordsPerPage != 0) {
			pages++;
		}
		
		return pages;
	}
	
	/**
	 * A missing, non-numeric or below-1 value gives page 1; the upper bound is checked by doGet
	 * against the pager size.
	 */
	private final int getPageNumber(WebContext context) {
		String s = context.getRequest().getParameter("page");
		
		int pageNumber = 1;
		
		if (StringUtil.isValid(s)) {
			try {
				pageNumber = Integer.parseInt(s);
				
				if (pageNumber < 1)
					pageNumber = 1;
			}
			catch (NumberFormatException e) {
				// fall back on page number 1...
			}
		}
		
		return pageNumber;
	}
	
	/**
	 * The config value is parsed as is, and an unparsable value keeps the fallback of 15.
	 */
	private final int getRecordCountPerPage() {
		int pagerSize = FALLBACK_RECORDS_PER_PAGE;
		
		String sCount = SelfServiceEngine.getConfig("web.viewcount.mycases");
		
		if (StringUtil.isValid(sCount)) {
			try {
				pagerSize = Integer.parseInt(sCount);
			}
			catch (NumberFormatException e) {
				// do nothing, fallback...
			}
		}
		
		return pagerSize;
	}
	
	/**
	 * The casetypes element is emitted only when the user has more than one distinct type.
	 * Hashtable key order is unspecified, so the order of the types is not stable.
	 */
	protected void showCaseTypeList( String userId ) throws SelfServiceException {
		Hashtable <String, String> ht = CaseService.getCaseTypesInUse(userId);	
		
		// Only show list if there is more than one distinct type...
		if (ht.size() > 1) {
			Element el = dataroot.addElement("casetypes");
			
			for (Enumeration <String> templateIds = ht.keys(); templateIds.hasMoreElements();) {
				String templateId = templateIds.nextElement();
				
				Element tel = el.addElement("type");
				
				tel.addAttribute("id", templateId);
				tel.setText(ht.get(templateId));
			}
		}
	}
	
	/**
	 * Code 1 keeps only unsent FormCases, code 2 keeps only sent FormCases, and code 3 keeps only
	 * Case instances; any other code leaves the list unchanged. The list is changed in place, so
	 * it must support removal.
	 */
	protected void filterBySubmittedStatus(List <BaseCase> list, int filter) {
		if (filter == 1) {
			// Filter out sent
			for (Iterator <BaseCase> it = list.iterator(); it.hasNext();) {
				BaseCase bc = it.next();
				
				if (bc instanceof FormCase && !bc.isSent()) {
					continue;
				}
				else {
					it.remove();
				}
			}
		}
		else if (filter == 2) {
			// Filter out unsent
			for (Iterator <BaseCase> it = list.iterator(); it.hasNext();) {
				BaseCase bc = it.next();
				
				if (bc instanceof FormCase && bc.isSent()) {
					continue;
				}
				else {
					it.remove();
				}
			}
		}
		// Shared cases...
		else if (filter == 3) {
			for (Iterator <BaseCase> it = list.iterator(); it.hasNext();) {
				BaseCase bc = it.next();
				
				// everything but shared cases is excluded
				if (!(bc instanceof Case)) {
					it.remove();
				}
			}
		}
	}
	
	/**
	 * A FormCase is dropped when its parent ID is among the collection IDs of the same list, so a
	 * secondary application stays visible only when its parent is not listed.
	 */
	private void removeSecondaryCases(List <BaseCase> caseList) {
		// get list of all cases
		Vector <String> collectionIds = BaseDocumentUtil.getCollectionIds(caseList);
		
		for (Iterator <BaseCase> it = caseList.iterator(); it.hasNext();) {
			BaseCase bc = it.next();
			
			// if secondary case, then (according to a set semantics) delete it
			if (bc instanceof FormCase && ((FormCase)bc).getParentId() != null && collectionIds.contains(((FormCase)bc).getParentId())) {
				it.remove();
			}
		}
	}
	
	/**
	 * Removes non-FormCase cases whose case template is not deleted and is not visible in the
	 * default view; FormCases are never removed. The template fetch is skipped when every case is
	 * a FormCase.
	 */
	private void setCaseVisibility(List <BaseCase> caseList) throws SelfServiceException {
		// not really required, unless there are cases which are not instances of FormCase...
		boolean isLookupRequired = false;
		
		for (BaseCase bc : caseList) {
			if (!(bc instanceof FormCase)) {
				isLookupRequired = true;
				break;
			}
		}
		
		if (isLookupRequired) {
			// retrieve case templates...
			List <CaseTemplate> templates = CaseService.getCaseTemplates();
			List <String> notVisibleIds = new ArrayList <String> ();
			
			// generate list of case template ID's that should not be displayed in default view...
			for (CaseTemplate ct : templates) {
				if (!ct.isDeleted() && !ct.isVisibleInDefaultView()) {
					notVisibleIds.add(ct.getId());
				}
			}
			
			if (notVisibleIds.size() > 0) {
				// delete cases which should not be visible...
				for (Iterator <BaseCase> it = caseList.iterator(); it.hasNext();) {
					BaseCase bc = it.next();
					
					if (!(bc instanceof FormCase) && notVisibleIds.contains(bc.getCaseTemplateId())) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Show cases by status
	 * 
	 * @param list
	 */
	private final void showCaseStatusList(List <StatusListItem> list, String selectedId, List <FormCase> caseList) {
		// Counts cases per status ID. For example, 3 cases in status A and 2 in status B give a
		// statusCounter of 2, so the list is emitted with counts of 3, 2 and 0 for any other
		// status in the template.
		Hashtable <String, Integer> statusCount = new Hashtable <String, Integer>();
		
		for (FormCase fc : caseList) {
			if (statusCount.containsKey(fc.getStatusId())) {
				int counter = statusCount.get(fc.getStatusId());
				statusCount.put(fc.getStatusId(), counter + 1);
			}
			else {
				statusCount.put(fc.getStatusId(), 1);				
			}
		}
		
		int statusCounter = 0;
		
		for (Integer count : statusCount.values())
			if (count > 0)
				statusCounter++;

		// The status list appears only when the cases span more than one status and the template
		// defines any statuses.
		if (statusCounter > 1 && list != null && list.size() > 0) {
			Element el = dataroot.addElement("casestatuses");
			
			for (StatusListItem item : list) {
				Element sel = el.addElement("status");
				
				int counter = 0;
				
				if (statusCount.containsKey(item.getId())) {
					counter = statusCount.get(item.getId());
				}
				
				sel.setText(item.getSubject());
				sel.addAttribute("id", item.getId());
				sel.addAttribute("count", String.valueOf(counter));
				
				if (item.getId().equals(selectedId)) {
					sel.addAttribute("selected", "true");
				}
			}
		}
	}
	
	/**
	 * The individual item carries all four view codes, while each company contact item carries
	 * only codes 0 to 2, with no shared view. These codes are the view values that doGet reads
	 * back.
	 */
	private Element setCaseFilterSelection(User user, Element root) {
		Element el = root.addElement("casemenu");

		String all = LocaleUtil.getStringSafe(resourceBundle,
				"mymenu.all", "portal.common");
		String unsent = LocaleUtil.getStringSafe(resourceBundle,
				"mymenu.unsent", "portal.common");
		String submitted = LocaleUtil.getStringSafe(resourceBundle,
				"mymenu.submitted", "portal.common");
		String shared = LocaleUtil.getStringSafe(resourceBundle,
				"mymenu.shared", "portal.common");
		
		// User's own cases
		Element elInd = el.addElement("item");
		elInd.addAttribute("type", "individual");
		
		elInd.add(createCaseFilterMenuItem(all, 0));
		elInd.add(createCaseFilterMenuItem(unsent, 1));
		elInd.add(createCaseFilterMenuItem(submitted, 2));
		elInd.add(createCaseFilterMenuItem(shared, 3));
	
		for (Contact con : user.getContactList()) {
			Element elCon = el.addElement("item");
			elCon.addAttribute("type", "contact");
			elCon.addAttribute("company", con.getCompanyName());
			elCon.addAttribute("id", con.getCompanyId());
			
			elCon.add(createCaseFilterMenuItem(all, 0));
			elCon.add(createCaseFilterMenuItem(unsent, 1));
			elCon.add(createCaseFilterMenuItem(submitted, 2));
		}
		
		return el;
	}
	
	/**
	 * The element is created detached so that callers can attach it under any menu item.
	 */
	private Element createCaseFilterMenuItem(String title, int type) {
		Element el = DocumentHelper.createElement("sub");
		
		el.setText(title);
		el.addAttribute("type", String.valueOf(type));
		
		return el;
	}
	
	/**
	 * For example, a single unsent label gives "<my.title> / <label>". Unlike the menu labels, the
	 * base title is read with ResourceBundle.getString directly.
	 */
	protected String createViewTitle(String [] data) {
		String title = resourceBundle.getString("my.title");
		
		if (data != null) {
			for (String entry : data) {
				title += " / " + entry;
			}
		}
		
		return title;
	}

	/**
	 * Form and case template IDs share one table. A status ID is appended for each secondary
	 * reference, with duplicates kept, and templates without secondary references get no entry.
	 */
	private Hashtable <String, List <String>> generatePrimariesHashtable(List <FormTemplate> formPrimaries, List <CaseTemplate> casePrimaries) {
		Hashtable <String, List <String>> ht = new Hashtable <String, List <String>>();
		
		for (FormTemplate ft : formPrimaries) {
			for (SecondaryForm sf : ft.getSecondaryReferences()) {
				if (ht.containsKey(ft.getId())) {
					ht.get(ft.getId()).add(sf.getStatusId());
				}
				else {
					List <String> list = new ArrayList <String> ();
					list.add(sf.getStatusId());
					
					ht.put(ft.getId(), list);
				}
			}
		}
		
		for (CaseTemplate ct : casePrimaries) {
			for (SecondaryForm sf : ct.getSecondaryReferences()) {
				if (ht.containsKey(ct.getId())) {
					ht.get(ct.getId()).add(sf.getStatusId());
				}
				else {
					List <String> list = new ArrayList <String> ();
					list.add(sf.getStatusId());
					
					ht.put(ct.getId(), list);
				}
			}
		}
		
		return ht;
	}
	
	/**
	 * Sorts in place and then reverses the result for descending order. An unknown key makes
	 * valueOf throw, which is caught so the list is left as it was.
	 */
	private void sortCaseList(List <BaseCase> list, String sortkey, boolean ascending) {
		try {
			SortOption option = SortOption.valueOf(sortkey);
			
			switch (option) {
				case Title:
					// The comparators are inner classes, so each one needs an enclosing
					// DocumentComparator instance.
					Collections.sort(list, new DocumentComparator().new CaseTitleComparator());
					break;
					
				case Status:
					Collections.sort(list, new DocumentComparator().new CaseStatusComparator());
					break;
					
				case Created:
					Collections.sort(list, new DocumentComparator().new DocumentCreationDateComparator());
					break;
				
				case Modified:
					Collections.sort(list, new DocumentComparator().new DocumentModifiedDateComparator());
					break;

				case DocumentCount:
					Collections.sort(list, new DocumentComparator().new CaseResponseCountComparator());
					break;
					
				case Reference:
					Collections.sort(list, new DocumentComparator().new ReferenceNumberComparator());
					break;
					
				default:
					break;
			}

			if (!ascending) {
				Collections.reverse(list);
			}
		}
		catch (Exception ex) {
			// ignore exceptions; cases will be unsorted...
			ex.printStackTrace();
		}
	}
}
