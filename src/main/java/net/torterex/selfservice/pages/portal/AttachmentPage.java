/*
 * Renders one external document of a case as page XML, loading it by the id request parameter. The
 * current user must have READ on it. The document element gets an edit flag, an author and a
 * signing flag, and is added to dataroot along with the document's tasks and its case. A blank id
 * or an unknown document redirects to mycases.html. A denied read writes an
 * ILLEGAL_DOCUMENT_ACCESS audit entry and then redirects there too.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.List;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.DocumentSecurityException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.DocumentSecurityUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class AttachmentPage extends BasePage  {
    /**
     * Computed once when the class is initialized; any value other than true, ignoring case, turns
     * tasks off, and so does a missing setting.
     */
    private static final boolean isTasksEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("tasks.enabled"));
    public static final String pageName = "attachment.html";

    @Override
    public void doGet(WebContext context) throws BirdException {
        boolean isValidRequest = false;
        String attachmentId = context.getRequest().getParameter("id");
        try {
            if (StringUtil.isValid(attachmentId)) {
                ExternalDocument doc = CaseService.getExternalDocument(attachmentId, false);
                if (doc != null) {
                    User currentUser = getCurrentUser(context);
                    // Runs before anything is added to dataroot, so a user without READ gets no
                    // document data; the thrown DocumentSecurityException is handled by the catch
                    // at the end.
                    DocumentSecurityUtil.validatePermission(doc, currentUser, AccessControl.Permission.READ);
                    BaseCase bc = CaseService.getCase(doc.getCaseId());
                    Element el = doc.getXml();
                    // WRITE is checked on its own and only reported through the edit attribute; a
                    // reader without it still sees the document.
                    boolean isEditable = DocumentSecurityUtil.getDocumentPermission(AccessControl.Permission.WRITE, currentUser, doc);
                    el.addAttribute("edit", String.valueOf(isEditable));
                    // GoPro documents show the localized caseworker label, plus a space and the
                    // organization's subject when the case loads; other documents show the
                    // creator's full name, and nothing when the creator cannot be found.
                    if (doc.isFromGoPro()) {
                        String caseWorkerTitle = LocaleUtil.getResourceBundle("portal.common", context.getRequest()).getString("sub.caseworker");
                        if (bc != null) {
                            Organization org = ConfigService.getOrganization(bc.getOrganizationId());
                            caseWorkerTitle += " " + org.getSubject();
                        }
                        el.addElement("author").setText(caseWorkerTitle);
                    } else {
                        if (!currentUser.getId().equals(doc.getCreatedById())) {
                            User author = UserService.getUser(doc.getCreatedById());
                            if (author != null) {
                                el.addElement("author").setText(author.getFullname());
                            }
                        } else {
                            el.addElement("author").setText(currentUser.getFullname());
                        }
                    }
                    //Check if the Document is signable, and if this user has been requested to sign it on
                    boolean signable = false;
                    // The label lets the metadata loop leave every nested level at once. signable
                    // ends true only for an Attachment with a pending signature whose signer list
                    // holds the current user and that has no Signature.Instance metadata for that
                    // user, so someone who already signed gets false.
                    signableCheck: {
                    if (doc instanceof Attachment) {
                        if(((Attachment) doc).isSignaturePending()){
                            List<User> signersList = ((Attachment) doc).getSignerList();
                            if(BaseDocumentUtil.getDocumentFromList(currentUser.getId(), signersList) != null){
                                signable = true;
                                for (MetaData metaData : doc.getMetadata()) {
                                    if ("Signature.Instance".equals(metaData.getKey()) && currentUser.getId().equals(metaData.getUserId())) {
                                        signable = false;
                                        break signableCheck;
                                    }
                                }
                            }
                        }
                    }
                    }
                    el.addElement("is_signable").setText(Boolean.toString(signable));

                    dataroot.add(el);
                    // From here on the mycases.html fallback below is skipped.
                    isValidRequest = true;

                    // When the case does not load, othercount is 0 and no case element is added.
                    int otherCount = (bc != null) ? bc.getResponseCount() : 0;
                    if (isTasksEnabled) {
                        List<Task> tasks = TaskService.getTasksByParentDocument(doc.getId());
                        // The tasks element is added only when there is at least one task.
                        if (!tasks.isEmpty()) {
                            Element elTasks = dataroot.addElement("tasks");
                            for (Task task : tasks) {
                                elTasks.add(task.getXml());
                            }
                        }
                    }

                    dataroot.addAttribute("othercount", String.valueOf(otherCount));
                    if (bc != null) {
                        dataroot.add(bc.getXml());
                    }
                }
            }
            if (!isValidRequest) {
                redirect(context, "mycases.html");
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (DocumentSecurityException ex) {
            // The denied access is recorded against the requested id before redirecting; if
            // writing the entry fails, the request fails with a BirdException instead.
            AuditLogEntry entry = new AuditLogEntry(attachmentId, AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
            try {
                LogService.createLogEntry(entry);
            } catch (SelfServiceException sex) {
                throw new BirdException(sex);
            }
            log.warn(ex.getMessage());
            redirect(context, "mycases.html");
        }
    }

    @Override
    public void doPost(WebContext context) throws BirdException {

    }
}
