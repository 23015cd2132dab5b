/*
 * Searches the audit log with a filter form and shows the matching entries, optionally also as an
 * Excel download. doSave turns the form fields into an AuditLogFilter and stops with an error when
 * the filter reports itself invalid. Otherwise it writes each entry under a bird_view element,
 * with translated data type and action labels. doXML adds the choices for the form: form
 * templates, data types and actions. getTextValue looks labels up in the admin bundle and falls
 * back to the enum name.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.AuditLogEntry.Action;
import net.torterex.selfservice.data.AuditLogEntry.DataType;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.excel.ExcelData;
import net.torterex.selfservice.excel.ExcelDataRow;
import net.torterex.selfservice.excel.ExcelDataRow.RowType;
import net.torterex.selfservice.excel.ExcelWriter;
import net.torterex.selfservice.filters.AuditLogFilter;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.util.AdminUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.lang.WordUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Event log >> Atbur√∞askra
 *
 */
public class WebEventLog extends WebForm 
{
	/**
	 * Shared bundle for the data type and action labels and the spreadsheet title and headers,
	 * read with keys such as "dt.case".
	 */
	private static final ResourceBundle rb = LocaleUtil.getResourceBundle("admin.admin");
	
	public WebEventLog() {
		add(new Field("filter-user-id"));
		add(new Field("filter-user-info"));
		add(new Field("filter-case-type"));
		add(new Field("filter-document-id"));
		add(new Field("is-excel", 2));
		
		add(new Field("filter-datatype"));
		add(new Field("filter-action"));
		
		add(new Field("startdate"));
		add(new Field("enddate"));
	}

	@Override
	public void doGet(WebContext context) throws BirdException {
		super.doGet(context);

	}
	
	@Override
	public void doPost(WebContext context) throws BirdException {
		super.doPost(context);
		
	}
	
	@Override
	public void doSave(WebContext context, Form data) throws BirdException {
		try {
			
			String userId = data.getString("filter-user-id");
			String start = data.getString("startdate");
			String end = data.getString("enddate");
			String documentId = data.getString("filter-document-id");
			
			String action = data.getString("filter-action");
			String datatype = data.getString("filter-datatype");
			String casetype = data.getString("filter-case-type");


			// Both dates are parsed with the session locale; either one may come back null and is
			// passed on as such.
			Date dateFrom = AdminUtil.parseDateString(start, context.getSession().getLocale());
			Date dateTo = AdminUtil.parseDateString(end, context.getSession().getLocale());
			
			AuditLogFilter filter = new AuditLogFilter();			
			filter.setDetailedResults(true);
			
			//DocumentId filter => makes all other filters to be ignored...
			if(StringUtil.isValid(documentId)){
				filter.setDocumentId(documentId);
			}else{
				
				if(StringUtil.isValid(userId))
					filter.addUserId(userId);
				
				if(StringUtil.isValid(action))
					filter.addAction(AuditLogEntry.Action.valueOf(action));
				
				if(StringUtil.isValid(datatype))
					filter.addDataType(AuditLogEntry.DataType.valueOf(datatype));
				
				// A case type narrows the search to one form template and forces the data type to
				// CASE. Writing CASE back into the form keeps the shown data type filter in step
				// with the search.
				if(StringUtil.isValid(casetype)){
					filter.setFormTemplateId(casetype);
					filter.addDataType(AuditLogEntry.DataType.CASE);
					data.put("filter-datatype", AuditLogEntry.DataType.CASE.toString());
				}
				
				//We want to include the whole end date => set time 23:59:59.999
				if(dateTo!=null){
					Calendar calTo = Calendar.getInstance();
					calTo.setTime(dateTo);
					calTo.set(Calendar.HOUR_OF_DAY, 23);
					calTo.set(Calendar.MINUTE, 59);
					calTo.set(Calendar.SECOND, 59);
					calTo.set(Calendar.MILLISECOND, 999);
					dateTo = calTo.getTime();
				}
				
				filter.setDateFilter(dateFrom, dateTo);
				
			}
			
			// What counts as valid is decided by AuditLogFilter. On failure, the message comes
			// from the portal.exception bundle in the session locale and no entries are listed.
			if (!filter.isValid()) { // Not a valid filter request
				ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception",context.getSession().getLocale());
				data.setError(rb.getString("filter.invalid"));
				return;
			}
			
			AuditLog auditLog = LogService.getAuditLog(filter);
			
			Element elView = context.getRootElement().addElement("bird_view");
			// The count attribute holds the number of entries returned.
			elView.addAttribute("count", String.valueOf(auditLog.getEntries().size()));
			
			for(AuditLogEntry entry : auditLog.getEntries()){
				elView.add(getElement(entry));
			}
			
			boolean isExcel = data.getBoolean("is-excel");
			// The spreadsheet is built from the same XML just written to the view, so it has the
			// same rows as the page.
			if(isExcel){
			
				ExcelData excel = new ExcelData(rb.getString("evlog.title"));			
				List<ExcelDataRow> rl = new ArrayList<ExcelDataRow>();
				
				// Each ExcelDataRow ties a child element of an entry to a column header. typex and
				// actionx are the labels added by getElement, so the spreadsheet shows translated
				// text rather than enum names.
				rl.add(new ExcelDataRow("title", rb.getString("evlog.subject"), 300));
				rl.add(new ExcelDataRow("typex", rb.getString("evlog.datatype")));				
				rl.add(new ExcelDataRow("actionx", rb.getString("evlog.action")));
				rl.add(new ExcelDataRow("fullname", rb.getString("evlog.user")));
				rl.add(new ExcelDataRow("timestamp", rb.getString("evlog.stamp"), RowType.DATE));
				
				List excelList = elView.selectNodes("//entry",".");
				excel.loadFromXml(rl, excelList);
				
				ExcelWriter.write(context, excel);
			}
			
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
		
	}
	
	@Override
	public boolean querySave(WebContext context, Form data) throws BirdException {
		return true;
	}
	
	
	@Override
	protected void doXML(WebContext context, Form data) throws BirdException {
		super.doXML(context, data);
		try {

			Element elStatic = context.getRootElement().addElement("static");
			
			
			List<FormTemplate> templateList = FormService.getFormTemplates();
			for (FormTemplate template : templateList) {
				Element el = DocumentHelper.createElement("formtemplate");
				el.addAttribute("id", template.getId());
				// Deleted templates are kept in the choices, marked by the deleted attribute.
				el.addAttribute("deleted", String.valueOf(template.isDeleted()));
				el.setText(template.getSubject());
				elStatic.add(el);
			}
			
			// Every data type and every action is offered, each with its id and its label from
			// getTextValue.
			for(DataType dt : DataType.values()){
				Element el = elStatic.addElement("datatype");
				el.addAttribute("id", dt.toString());
				el.setText(getTextValue("dt", dt.toString()));
			}
			
			for(Action ac : Action.values()){
				Element el = elStatic.addElement("action");
				el.addAttribute("id", ac.toString());
				el.setText(getTextValue("ac", ac.toString()));
			}
			
			
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}
	

	private Element getElement(AuditLogEntry entry){
		
		Element el = entry.getXml();
		// typex and actionx sit next to the entry's own fields, so the view and the spreadsheet
		// can use the labels directly.
		Dom4JUtil.addElement(el,"typex", getTextValue("dt",entry.getDataType().toString()));
		Dom4JUtil.addElement(el,"actionx", getTextValue("ac",entry.getAction().toString()));
		
		return el;
	}
	
	private String getTextValue(String prefix, String enumType){
		// Any failed lookup falls back to WordUtils.capitalize, which only uppercases the first
		// character, so "CASE" stays "CASE" and "case" becomes "Case".
		try{
			String key = prefix+"."+enumType;
			
			// The key is lowercased, e.g. prefix "dt" with CASE is looked up as "dt.case".
			return rb.getString(key.toLowerCase());
		}
		catch(Exception ex){
			//Not found, return enum itself titleized ^.^
			return WordUtils.capitalize(enumType);
		}
	}
}
