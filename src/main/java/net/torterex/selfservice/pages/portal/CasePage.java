/*
 * Builds the portal case page data for the case named by the id request parameter. A form case
 * whose application was never sent is sent to its application.html editor instead. Otherwise the
 * user's READ permission is checked, and the case is added to dataroot with its related data:
 * organization, company, history, parent, template, form template and signing certificate.
 * Secondary applications and child cases, tasks and subdocuments follow. A READ audit entry is
 * written only once all of this succeeds. Blank ids, unknown cases and denied reads redirect to
 * mycases.html; service and user errors become BirdException.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.data.SignedFormDocument;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.DocumentSecurityException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.DocumentSecurityUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.ModuleHelper;
import net.torterex.selfservice.util.StringUtil;
import net.torterex.selfservice.util.URLBuilder;

import org.apache.commons.lang.WordUtils;
import org.dom4j.Element;

public class CasePage extends BasePage {
    public static final String pageName = "case.html";
    /**
     * Admin bundle that getTextValue uses to label audit data types and actions; loaded once for
     * the class.
     */
    protected static final ResourceBundle rb = LocaleUtil.getResourceBundle("admin.admin");
    protected static final boolean isTasksEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("tasks.enabled"));
    /**
     * Both flags are fixed at class initialization. Sharing needs goproforms.sharing set to true
     * and a valid Collaboration Module license. Both flags are reported as page attributes at the
     * end of doGet.
     */
    protected static final boolean isSharingEnabled = ("true".equalsIgnoreCase(SelfServiceEngine.getConfig("goproforms.sharing")) && ModuleHelper.isValidLicense("Collaboration Module"));

    @Override
    public void doGet(WebContext context) throws BirdException {
        boolean isValidRequest = false;
        try {
            String caseId = context.getRequest().getParameter("id");
            if (StringUtil.isValid(caseId)) {
                BaseCase bc = CaseService.getCase(caseId);
                if (bc != null) {
                    // Set as soon as the case exists, so the redirect to an unsent application
                    // below is not replaced by the mycases.html fallback.
                    isValidRequest = true;
                    boolean showCasePage = true;

                    // If the case is a FormCase that is not yet sent
                    if (bc instanceof FormCase) {
                        ApplicationForm form = ((FormCase) bc).getApplicationForm();
                        // The unsent application is shown in its editor instead; e.g. form id 42
                        // with do=edit gives application.html?id=42&do=edit, and the do part is
                        // added only when getExtraParameter returns a value.
                        if (form != null && !form.isSent()) {

                            showCasePage = false;
                            String url = "application.html?id=" + form.getId();
                            String doParam = getExtraParameter(context);
                            if (doParam != null) {
                                url += "&do=" + doParam;
                            }
                            String redirectUrl = URLBuilder.buildUrl(context, url);
                            context.setRedirectURL(redirectUrl);
                        }
                    }

                    if (showCasePage) {
                        User currentUser = getCurrentUser(context);
                        // A denied read is audited against the case id and rethrown, so the outer
                        // catch logs a warning and redirects; if writing the audit entry itself
                        // fails, the page fails through the SelfServiceException catch instead.
                        try {
                            DocumentSecurityUtil.validatePermission(bc, currentUser, AccessControl.Permission.READ);
                        } catch (DocumentSecurityException ex) {
                            AuditLogEntry entry = new AuditLogEntry(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
                            LogService.createLogEntry(entry);
                            throw ex;
                        }

                        // Add the organization and company
                        Organization organization = ConfigService.getOrganization(bc.getOrganizationId());
                        Element caseElement = bc.getXml();
                        caseElement.addElement("organization").setText(organization.getSubject());
                        // The company name is added only for company cases whose company still
                        // loads.
                        if (bc.isCompanyCase()) {
                            Company company = UserService.getCompany(bc.getCompanyId());
                            if (company != null) {
                                caseElement.addElement("company").setText(company.getName());
                            }
                        }

                        // If the case is a shared case, make audit-log available.
                        if (bc.isCompanyCase() || (bc instanceof FormCase && ((FormCase)bc).isShared())) {
                            // History is shown for company cases and shared form cases.
                            // createHistoryElement adds it to dataroot directly, so it comes
                            // before the case element in the output.
                            AuditLog caseHistory = LogService.getCaseHistory(bc.getId());
                            createHistoryElement(caseHistory);
                            caseHistory.getEntries();
                        }

                        // If the case is a secondary case, add the title and reference number of the parent case.
                        if (bc instanceof FormCase && ((FormCase)bc).getParentId() != null) {
                            // A parent id that no longer resolves to a case adds no parent
                            // elements.
                            BaseCase parentCase = CaseService.getCase(((FormCase)bc).getParentId());
                            if (parentCase != null) {
                                caseElement.addElement("parent-title").setText(parentCase.getSubject());
                                caseElement.addElement("parent-ref").setText(parentCase.getReferenceNumber());
                            }
                        }

                        // Add the case xml and find the case template and get all regular subdocuments and tasks in clear text

                        dataroot.add(caseElement);
                        CaseTemplate caseTemplate = CaseService.getCaseTemplate(bc.getCaseTemplateId());
                        // A missing case template fails the whole page with a BirdException
                        // instead of rendering without it.
                        if (caseTemplate != null) {
                            dataroot.add(caseTemplate.getXml());
                        } else {
                            throw new SelfServiceException("Case template for Case was not found!");
                        }
                        List<SubDocument> subDocuments = CaseService.getCaseDocuments(bc.getId(), false);

                        // Deleted subdocuments are dropped before rendering.
                        BaseDocumentUtil.removeDeletedDocuments(subDocuments);
                        // Created now but filled at the end, so subdocuments appear before
                        // secondaries and tasks in dataroot.
                        Element elSub = dataroot.addElement("subdocuments");


                        // New documents may be created when the user has WRITE on the case;
                        // reported later as the createdocuments attribute.
                        boolean isNewDocsEnabled = isDocumentCreationEnabled(bc, currentUser);



                        if (bc instanceof FormCase) {

                            FormTemplate ft = FormService.getFormTemplate(((FormCase)bc).getFormtemplateId(), false);
                            // A missing form template only drops the template XML and the
                            // secondaries, and leaves the case not clonable.
                            if (ft != null) {
                                dataroot.add(ft.getXml());
                            }



                            // For signed cases the signed document is reloaded by its id and its
                            // certificate data added. A CertificateException is only logged, so
                            // the page still renders without the certificate.
                            if (bc.isSigned()) {
                                SignedFormDocument signedDoc = ((FormCase)bc).getSignedFormDocument();
                                if ( signedDoc != null ) {
                                    signedDoc = (SignedFormDocument) CaseService.getExternalDocument(signedDoc.getId(), true);
                                    try {
                                        Element cert = signedDoc.getCertificateDataAsXml();
                                        dataroot.add(cert);
                                    } catch (CertificateException ex) {
                                        log.error(ex);
                                    }
                                }
                            }

                            // If the form has secondary form references. build a flat list
                            if (ft != null && ft.isSecondaryEnabled()) {
                                Element elSecondaries = dataroot.addElement("secondaries");
                                Element elApplications = elSecondaries.addElement("applications");
                                Element elCases = elSecondaries.addElement("cases");
                                List<BaseCase> childCases = CaseService.getCasesByParentId(bc.getId());
                                List<String> caseIdsBucket = new ArrayList<String>();
                                // The section counts as available when the case already has child
                                // cases, or when at least one referenced template turns out
                                // available for this user.
                                boolean isSecondaryAvailable = !childCases.isEmpty();
                                for (SecondaryForm secondary : ft.getSecondaryReferences()) {
                                    // Add the applications that may create a secondary form

                                    String linkToken = secondary.getLinkToken(bc.getOrganizationId());
                                    // Only if a link token exists for the referenced template
                                    if (linkToken != null) {
                                        Element els = elApplications.addElement("application");
                                        els.addAttribute("id", secondary.getTemplateId());
                                        els.addAttribute("token", linkToken);
                                        // An application is available only while the case has the
                                        // status the reference names and, when the reference sets
                                        // a target group, the current user is in it.
                                        boolean isAvailable = bc.getStatusId().equals(secondary.getStatusId());

                                        boolean isTargetAccessible = true;
                                        if ( StringUtil.isValid(secondary.getTargetgroupId()) ){
                                            if ( !currentUser.isInTargetGroup(secondary.getTargetgroupId())){
                                                isTargetAccessible = false;
                                            }
                                        }


                                        isSecondaryAvailable = isSecondaryAvailable || (isAvailable && isTargetAccessible);
                                        els.addAttribute("available", String.valueOf(isAvailable && isTargetAccessible));
                                        els.addAttribute("limit", String.valueOf(secondary.getTimelimit()));
                                        boolean isExpired = false;
                                        int deadlineDays = secondary.getTimelimit();
                                        // The deadline is midnight ending the completion day, plus
                                        // the time limit in days; setting HOUR_OF_DAY to 24 rolls
                                        // the lenient Calendar to 00:00 of the next day. E.g.
                                        // completed at 15:30 on the 10th with a limit of 3 gives
                                        // 00:00 on the 14th, and expired turns true once that
                                        // moment has passed. A limit of 0 or less sets no deadline
                                        // and expired stays false.
                                        if (deadlineDays > 0) {
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTimeInMillis(bc.getDateCompleted());
                                            cal.set(Calendar.HOUR_OF_DAY, 24);
                                            cal.set(Calendar.MINUTE, 0);
                                            cal.set(Calendar.SECOND, 0);
                                            cal.add(Calendar.DATE, deadlineDays);
                                            els.addAttribute("deadline", String.valueOf(cal.getTimeInMillis()));
                                            isExpired = cal.getTime().before(new Date());
                                        }
                                        els.addAttribute("expired", String.valueOf(isExpired));

                                        els.addAttribute("type", "template");
                                        els.addElement("title").setText(secondary.getTemplateName());

                                        // Add matching secondaries
                                        List<FormCase> secList = getSecondaryApplications(childCases, secondary.getTemplateId());
                                        if (!secList.isEmpty()) {
                                            for (FormCase secondaryApplication : secList) {
                                                // caseIdsBucket keeps a child case from being listed
                                                // twice when more than one reference names the same
                                                // template.
                                                if (!caseIdsBucket.contains(secondaryApplication.getId())) {
                                                    Element elCase = elCases.addElement("case");
                                                    elCase.addAttribute("id", secondaryApplication.getId());
                                                    elCase.addElement("title").setText(secondaryApplication.getSubject());
                                                    elCase.addElement("created").setText(LocaleUtil.formatDate(secondaryApplication.getDateCreated()));
                                                    if (secondaryApplication.getDateCompleted() > 0) {
                                                        elCase.addElement("completed").setText(LocaleUtil.formatDate(secondaryApplication.getDateCompleted()));
                                                    }
                                                    elCase.addElement("status").setText(secondaryApplication.getStatus().getSubject());
                                                    caseIdsBucket.add(secondaryApplication.getId());
                                                }
                                            }
                                        }
                                    }
                                }
                                elSecondaries.addAttribute("available", String.valueOf(isSecondaryAvailable));
                            }

                            // Is the form clonable
                            boolean isClonable = false;
                            if (ft != null) {
                                // Cloning requires a sent, non-company case and a template that is
                                // not deleted, is visible and is within its date restriction. The
                                // template's DATA file must exist, not be deleted and have been
                                // last modified before the case was created, so a template change
                                // after creation blocks cloning.
                                if (bc.isSent() && !bc.isCompanyCase() && !ft.isDeleted() && ft.isVisible() && ft.isWithinDateRestriction()) {

                                    FormTemplateFile templateFile = FormService.getFormTemplateFile(ft.getId(), FormTemplateFile.Tag.DATA, false);
                                    if (templateFile != null) {
                                        if (!templateFile.isDeleted()) {
                                            if (bc.getDateCreated() > templateFile.getDateModified()) {
                                                isClonable = true;
                                            }
                                        }
                                    }
                                }
                            }
                            dataroot.addAttribute("clonable", String.valueOf(isClonable));

                        } else if (bc instanceof Case && caseTemplate.isSecondaryEnabled()) {
                            Element elSecondaries = dataroot.addElement("secondaries");
                            Element elApplications = elSecondaries.addElement("applications");
                            Element elCases = elSecondaries.addElement("cases");
                            List<BaseCase> childCases = CaseService.getCasesByParentId(bc.getId());
                            List<String> caseIdsBucket = new ArrayList<String>();
                            boolean isSecondaryAvailable = !childCases.isEmpty();
                            for (SecondaryForm secondary : caseTemplate.getSecondaryReferences()) {
                                // Add the applications that may create a secondary form

                                String linkToken = secondary.getLinkToken(bc.getOrganizationId());

                                // If no link token exists it gets created
                                if ( linkToken == null ){
                                    // A missing link token is created for the case's organization
                                    // here; the reference is skipped only when that also yields
                                    // null.
                                    linkToken = FormService.createFormTemplateLink(secondary.getTemplateId(), bc.getOrganizationId());
                                }

                                if (linkToken != null) {
                                    Element els = elApplications.addElement("application");
                                    els.addAttribute("id", secondary.getTemplateId());
                                    els.addAttribute("token", linkToken);
                                    // Availability in this branch depends only on the case status;
                                    // no target group is checked.
                                    boolean isAvailable = bc.getStatusId().equals(secondary.getStatusId());
                                    els.addAttribute("available", String.valueOf(isAvailable));
                                    els.addAttribute("limit", String.valueOf(secondary.getTimelimit()));
                                    isSecondaryAvailable = isSecondaryAvailable || isAvailable;
                                    boolean isExpired = false;
                                    int deadlineDays = secondary.getTimelimit();
                                    if (deadlineDays > 0) {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(bc.getDateCreated());
                                        cal.set(Calendar.HOUR_OF_DAY, 24);
                                        cal.set(Calendar.MINUTE, 0);
                                        cal.set(Calendar.SECOND, 0);
                                        cal.add(Calendar.DATE, deadlineDays);
                                        els.addAttribute("deadline", String.valueOf(cal.getTimeInMillis()));
                                        isExpired = cal.getTime().before(new Date());
                                    }
                                    els.addAttribute("expired", String.valueOf(isExpired));

                                    els.addAttribute("type", "template");
                                    els.addElement("title").setText(secondary.getTemplateName());

                                    // Add matching secondaries
                                    List<FormCase> secList = getSecondaryApplications(childCases, secondary.getTemplateId());
                                    if (!secList.isEmpty()) {
                                        for (FormCase secondaryApplication : secList) {
                                            if (!caseIdsBucket.contains(secondaryApplication.getId())) {
                                                Element elCase = elCases.addElement("case");
                                                elCase.addAttribute("id", secondaryApplication.getId());
                                                elCase.addElement("title").setText(secondaryApplication.getSubject());
                                                elCase.addElement("created").setText(LocaleUtil.formatDate(secondaryApplication.getDateCreated()));
                                                if (secondaryApplication.getDateCompleted() > 0) {
                                                    elCase.addElement("completed").setText(LocaleUtil.formatDate(secondaryApplication.getDateCompleted()));
                                                }
                                                elCase.addElement("status").setText(secondaryApplication.getStatus().getSubject());
                                                caseIdsBucket.add(secondaryApplication.getId());
                                            }
                                        }
                                    }
                                }
                                // The available attribute is written on every pass, so the value
                                // after the last reference is the one that remains.
                                elSecondaries.addAttribute("available", String.valueOf(isSecondaryAvailable));
                            }
                        }


                        // The tasks element is added whenever tasks are enabled, even if the list
                        // is empty.
                        if (isTasksEnabled) {
                            Element elTasks = dataroot.addElement("tasks");
                            List<Task> tasks = TaskService.getTasksByParentDocument(caseId);
                            super.showList(elTasks, tasks);
                        }

                        // Filled last but placed earlier, as noted where the element was created.
                        for (SubDocument subDoc : subDocuments) {
                            elSub.add(subDoc.getXml());
                        }
                        dataroot.addAttribute("createdocuments", String.valueOf(isNewDocsEnabled));

                        // Written only after the whole page is built, so a request that fails
                        // earlier leaves no READ record.
                        AuditLogEntry entry = new AuditLogEntry(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.READ);
                        LogService.createLogEntry(entry);

                        dataroot.addAttribute("tasks-enabled", String.valueOf(isTasksEnabled));
                        dataroot.addAttribute("sharing-enabled", String.valueOf(isSharingEnabled));
                    }
                }
            }
            if (!isValidRequest) {
                redirect(context, "mycases.html");
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (DocumentSecurityException ex) {
            log.warn(ex.getMessage());
            redirect(context, "mycases.html");
        } catch (UserException ex) {
            throw new BirdException(ex);
        }
    }


    /**
     * Keeps only non-deleted form cases created from the given template, in list order; plain
     * cases are skipped and an empty list comes back when nothing matches.
     */
    protected List<FormCase> getSecondaryApplications(List<BaseCase> list, String formTemplateId) {
        List<FormCase> caseList = new ArrayList<FormCase>();
        for (BaseCase fc : list) {
            if (fc instanceof FormCase) {
                if (!fc.isDeleted() && ((FormCase)fc).getFormtemplateId().equals(formTemplateId)) {
                    caseList.add((FormCase)fc);
                }
            }
        }
        return caseList;
    }


    /**
     * Users are numbered in order of first appearance; e.g. entries by A, B, A, C give classes
     * user-1, user-2, user-1, user-3. With more than five distinct users every entry gets user-1.
     * Entries without a fullname, and those whose fullname is Agent Manager, are shown under the
     * inb.system label.
     */
    protected void createHistoryElement(AuditLog caseHistory) {
        Element elHistory = dataroot.addElement("history");
        List<AuditLogEntry> list = caseHistory.getEntries();
        HashMap<String, Integer> bucket = new HashMap<String, Integer>();
        for (AuditLogEntry entry : list) {
            if (!bucket.containsKey(entry.getUserId())) {
                // Taking size + 1 before the put yields 1-based numbers in first-seen order.
                bucket.put(entry.getUserId(), bucket.size() + 1);
            }
        }
        elHistory.addAttribute("users", String.valueOf(bucket.size()));
        boolean isUniqueImage = (bucket.size() <= 5);
        for (AuditLogEntry entry : list) {
            // getElement localizes the type and action texts before the class and fullname
            // elements are set.
            Element el = getElement(entry);
            if (isUniqueImage) {
                el.addElement("class").setText("user-" + bucket.get(entry.getUserId()));
            } else {
                el.addElement("class").setText("user-1");
            }
            if (el.selectSingleNode("fullname") == null) {
                // If there is no user-attribute on the audit-log-entry, it was done by the system
                el.addElement("fullname").setText(resourceBundle.getString("inb.system"));
            } else {
                // Or its a user with the title "Agent Manager", which also is the system 
                if ("Agent Manager".equals(el.selectSingleNode("fullname").getText())) {
                    el.selectSingleNode("fullname").setText(resourceBundle.getString("inb.system"));
                }
            }
            elHistory.add(el);
        }
    }



    /**
     * POST requests do nothing on this page.
     */
    @Override
    public void doPost(WebContext context) throws BirdException {

    }

    /**
     * Returns the do parameter only when StringUtil accepts it; otherwise null, so no do part is
     * added to the redirect URL.
     */
    protected String getExtraParameter(WebContext context) {
        String doParam = context.getRequest().getParameter("do");
        if (StringUtil.isValid(doParam)) {
            return doParam;
        }
        return null;
    }

    protected boolean isDocumentCreationEnabled(BaseCase bc, User user) {
        return DocumentSecurityUtil.getDocumentPermission(AccessControl.Permission.WRITE, user, bc);
    }


    /**
     * Replaces the type and action texts of the entry XML with localized labels and keeps the raw
     * enum names in key attributes.
     */
    protected Element getElement(AuditLogEntry entry) {
        Element el = entry.getXml();
        Element elType = (Element) el.selectSingleNode("type");
        elType.setText(getTextValue("dt", entry.getDataType().toString()));
        elType.addAttribute("key", entry.getDataType().toString());

        Element elAction = (Element) el.selectSingleNode("action");
        elAction.setText(getTextValue("ac", entry.getAction().toString()));
        elAction.addAttribute("key", entry.getAction().toString());

        return el;
    }

    /**
     * Looks up prefix, a dot and the value, all lowercased, in the admin bundle; e.g. prefix ac
     * and value X give ac.x. Any failure falls back to capitalizing the first letter of each word,
     * so a value already in upper case comes back unchanged.
     */
    protected String getTextValue(String prefix, String enumType) {
        try {
            String key = prefix + "." + enumType;
            return rb.getString(key.toLowerCase());
        } catch (Exception ex) {
            return WordUtils.capitalize(enumType);
        }
    }
}
