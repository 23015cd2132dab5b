/*
 * Shows form cases on the admin page, grouped by organization and form template. Without a filter,
 * doGet writes only the organization and template menu into the static element. A filter request
 * reaches doFilter with a value of the form templateId-organizationId. It writes the same menu
 * with that template marked and adds that organization's cases with their creator's full name and
 * a title. When an excel parameter is present it also writes them out as a spreadsheet. Delete
 * requests are accepted but do nothing.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.excel.ExcelData;
import net.torterex.selfservice.excel.ExcelDataRow;
import net.torterex.selfservice.excel.ExcelWriter;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class WebCaseList extends WebBaseList
{
    public WebCaseList()
    {
    }

    @Override
    public void doGet(WebContext context) throws BirdException
    {
        super.doGet(context);
        try
        {
            // When a filter was applied, doFilter has already built the menu with the selected
            // template marked, so building it here as well would repeat every organization
            // element.
            if (!isFilter())
            {
                createSortedOrganizationList(null);
            }
        }
        catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
    }

    @Override
    protected void doFilter(WebContext context, String filter, String key) throws BirdException
    {
        // The value is split on '-': 'T1-O2' gives template T1 and organization O2, while a value
        // such as 'T1' or 'T1-O2-X' is ignored and the page gets no menu.
        String[] keydata = key.split("-");
        if (keydata.length == 2)
        {
            String templateId = keydata[0];
            String organizationId = keydata[1];
            getStaticElement().addAttribute("tid", templateId);
            getStaticElement().addAttribute("oid", organizationId);
            try
            {
                createSortedOrganizationList(templateId);
                // Cases are fetched by template across all organizations and narrowed to the
                // chosen organization in the loop.
                List<FormCase> caseList = CaseService.getCasesByFormTemplate(templateId);
                BaseDocumentUtil.removeDeletedDocuments(caseList);
                for (FormCase fc : caseList)
                {
                    if (fc.getOrganizationId().equals(organizationId))
                    {
                        Element el = fc.getXml();
                        // Add the creator's full name to the case element
                        User user = UserService.getUser(fc.getCreatedById());
                        // When getUser returns null the case is added without a fullname element.
                        if (user != null)
                        {
                            el.addElement("fullname").setText(user.getFullname());
                        }
                        getRootElement().add(el);
                    }
                }
                // The base doGet has already written this response's sort attribute. This only
                // changes getSortKey and the sort of later requests without a sort parameter.
                setSortKey("refnumber");
                // Title for the top menu, also passed to the Excel export
                String organizationName = "";
                // Each name stays empty when its lookup returns null, so the title can read ' /
                // Leave' or 'Sales / '.
                String casetypeName = "";
                Organization o = ConfigService.getOrganization(organizationId);
                FormTemplate f = FormService.getFormTemplate(templateId, false);
                if (o != null)
                {
                    organizationName = o.getSubject();
                }
                if (f != null)
                {
                    casetypeName = f.getSubject();
                }
                String title = organizationName + " / " + casetypeName;
                getStaticElement().addElement("title").setText(title);
                // Only the presence of the excel parameter matters, not its value.
                boolean isExcel = context.getRequest().getParameter("excel") != null;
                if (isExcel)
                {
                    ResourceBundle rb = LocaleUtil.getResourceBundle("admin.admin", context.getSession().getLocale());
                    ExcelData excel = new ExcelData(title);
                    // ExcelData gets the full title, while the sheet name is only the case type.
                    excel.setSheetName(casetypeName); // Set sheet name to case type
                    List<ExcelDataRow> rl = new ArrayList<ExcelDataRow>();
                    // Each row pairs an element name inside a case with a localized column header;
                    // created and modified are marked as dates.
                    rl.add(new ExcelDataRow("refnumber", rb.getString("list.casenumber")));
                    rl.add(new ExcelDataRow("casenumber", "GoPro " + rb.getString("list.casenumber")));
                    rl.add(new ExcelDataRow("fullname", rb.getString("list.owner")));
                    rl.add(new ExcelDataRow("subject", rb.getString("list.name")));
                    rl.add(new ExcelDataRow("created", rb.getString("list.created"), ExcelDataRow.RowType.DATE));
                    rl.add(new ExcelDataRow("modified", rb.getString("list.modified"), ExcelDataRow.RowType.DATE));
                    rl.add(new ExcelDataRow("status", rb.getString("list.status")));
                    // Because the expression starts with //, it matches case elements anywhere in
                    // the document, not only under the view, and sorts them by refnumber.
                    List excelList = getRootElement().selectNodes("//case", "refnumber");
                    excel.loadFromXml(rl, excelList);
                    ExcelWriter.write(context, excel);
                }
            }
            catch (SelfServiceException ex)
            {
                throw new BirdException(ex);
            }
        }
    }

    @Override
    protected void doDelete(WebContext context, String documentId) throws BirdException
    {
        // Operation not supported
    }

    /**
     * Adds one organization element for each organization with at least one form template, listing
     * all of its templates, deleted and hidden ones included, each tagged with a status. A null
     * templateId marks none as selected.
     */
    private void createSortedOrganizationList(String templateId) throws SelfServiceException
    {
        List<Organization> orgList = ConfigService.getOrganizations();
        if (orgList != null && orgList.size() > 0)
        {
            for (Organization org : orgList)
            {
                List<FormTemplate> templateList = FormService.getFormTemplates(org.getId());
                if (templateList != null && templateList.size() > 0)
                {
                    Element el = getStaticElement().addElement("organization");
                    el.addElement("name").setText(org.getSubject());
                    el.addElement("id").setText(org.getId());
                    Element templateEl = el.addElement("templates");
                    for (FormTemplate ft : templateList)
                    {
                        Element fel = ft.getXml();
                        // Deleted takes priority: a template that is both deleted and not visible
                        // gets status deleted.
                        if (ft.isDeleted())
                        {
                            fel.addAttribute("status", "deleted");
                        }
                        else if (!ft.isVisible())
                        {
                            fel.addAttribute("status", "hidden");
                        }
                        else
                        {
                            fel.addAttribute("status", "visible");
                        }
                        // The short title is the subject passed through shortenText with a limit
                        // of 40.
                        fel.addElement("shorttitle").setText(StringUtil.shortenText(ft.getSubject(), 40));
                        if (templateId != null && ft.getId().equals(templateId))
                        {
                            fel.addAttribute("selected", "true");
                        }
                        templateEl.add(fel);
                    }
                }
            }
        }
    }
}
