/*
 * Answers the list action by turning an id into a list of cases, dropping deleted ones and writing
 * each case's XML under a list element. The JSON type field picks the search: form cases by form
 * template (the default), cases by case template, or all, which joins both. The id is taken as a
 * template id when it is exactly 32 characters long and otherwise matched case-insensitively
 * against template subjects; the all search only matches subjects. An access value of write limits
 * the output to cases the current user may write.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.DocumentSecurityUtil;
import net.torterex.selfservice.util.ThreadContext;

import org.dom4j.Element;
import org.json.JSONObject;

public class CaseListQuery implements IWebFormQuery {

    private enum CaseType {
        FormCase, Case, All
    };
    /**
     * doAction assigns these only when the request gives type case or all, or access write, and
     * never sets them back, so a value from an earlier call on the same instance stays.
     */
    private CaseType caseType = CaseType.FormCase;
    private WebContext context;
    private boolean isWriteAccessRequired = false;

    public void setContext(WebContext context) {
        this.context = context;
    }

    public void doAction(final Element el, final String action, final JSONObject data) throws FormQueryException {
        try {
            // Any action other than list returns without adding anything.
            if (action != null && "list".equals(action)) {
                // A missing id raises SelfServiceException, which the catch below wraps in
                // FormQueryException.
                if (!data.has("id")) {
                    throw new SelfServiceException("No Id was provided.");
                }
                
                if (data.has("type") && "case".equals(data.getString("type"))) {
                    this.caseType = CaseType.Case;
                } else if(data.has("type") && "all".equals(data.getString("type"))){
                    this.caseType = CaseType.All;
                }

                if(data.has("access") && "write".equalsIgnoreCase(data.getString("access"))) {
                    this.isWriteAccessRequired = true;
                }

                List<BaseCase> caseList = new ArrayList<BaseCase>();
                String id = data.getString("id");
                // Only the first template of each kind with a matching subject is used; case
                // template results, fetched for the current user, come first and form template
                // cases are appended after them.
                if(CaseType.All.equals(this.caseType)) {
                    List<CaseTemplate> caseTemplates = CaseService.getCaseTemplates();
                    for(CaseTemplate caseTemplate : caseTemplates) {
                        if(caseTemplate.getSubject().equalsIgnoreCase(id)) {
                            caseList = CaseService.getCasesByCaseTemplate(caseTemplate.getId(), ThreadContext.getCurrentUser().getUserId());
                            break;
                        }
                    }

                    List<FormTemplate> formTemplates = FormService.getFormTemplates();
                    for(FormTemplate formTemplate : formTemplates) {
                        if(formTemplate.getSubject().equalsIgnoreCase(id)) {
                            caseList.addAll(CaseService.getCasesByFormTemplate(formTemplate.getId()));
                            break;
                        }
                    }

                } else if (CaseType.FormCase.equals(this.caseType)) {
                    // Example: a 32-character id is passed straight to getCasesByFormTemplate as a
                    // template id, while any other length, such as a title, is compared with each
                    // form template's subject.
                    if (id.length() != 32) {
                        List<FormTemplate> formTemplates = FormService.getFormTemplates();
                        for (FormTemplate formTemplate : formTemplates) {
                            if (formTemplate.getSubject().equalsIgnoreCase(id)) {
                                for (FormCase fc : CaseService.getCasesByFormTemplate(formTemplate.getId())) {
                                    caseList.add(fc);
                                }
                                break;
                            }
                        }
                    } else {
                        for (FormCase fc : CaseService.getCasesByFormTemplate(id)) {
                            caseList.add(fc);
                        }
                    }
                } else {
                    // Case templates work the same way, but the lookup also passes the current
                    // user's id.
                    if (id.length() != 32) {
                        List<CaseTemplate> caseTemplates = CaseService.getCaseTemplates();
                        for (CaseTemplate caseTemplate : caseTemplates) {
                            if(caseTemplate.getSubject().equalsIgnoreCase(id)) {
                                caseList = CaseService.getCasesByCaseTemplate(caseTemplate.getId(), ThreadContext.getCurrentUser().getUserId());
                                break;
                            }
                        }
                    } else {
                        caseList = CaseService.getCasesByCaseTemplate(id, ThreadContext.getCurrentUser().getUserId());
                    }
                }

                //Remove all documents flagged as "to be deleted".
                BaseDocumentUtil.removeDeletedDocuments(caseList);

                el.addElement("status").setText("success");
                Element elCases = el.addElement("list");
                User currentUser = UserService.getUser(ThreadContext.getCurrentUser().getUserId());
                for (BaseCase bc : caseList) {
                    // For write access each case is reloaded by id and its XML is added only if
                    // DocumentSecurityUtil grants WRITE to the current user; other cases are left
                    // out with no message.
                    if(isWriteAccessRequired) {
                        BaseCase bcx = CaseService.getCase(bc.getId());
                        if(DocumentSecurityUtil.getDocumentPermission(AccessControl.Permission.WRITE, currentUser, bcx)) {
                            elCases.add(bcx.getXml());
                        }
                    } else {
                        elCases.add(bc.getXml());
                    }
                }
                return;
            }
        } catch (SelfServiceException ex) {
            throw new FormQueryException(ex);
        }
    }
}
