/*
 * Builds the portal home page for the logged-in user: their cases, messages and, if enabled, tasks
 * are each loaded, stripped of deleted documents and added to dataroot, at most ten of each. Case
 * and message elements gain a subject_short child holding the subject shortened to thirty
 * characters. Form cases tied to a date-restricted form template also get deadline elements. Form
 * templates are fetched once per call and matched to cases by id.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class HomePage extends BasePage {
    /**
     * Read once when the class loads; only a config value equal to true, ignoring case, enables
     * tasks, and a missing value leaves them off because equalsIgnoreCase(null) is false.
     */
    private static final boolean isTasksEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("tasks.enabled")); 
    private static final int MAX_RECORDS = 10;
    private static final int MAX_SUBJECT = 30;
    public static final String pageName = "home.html";

    public void doGet(WebContext context) throws BirdException {
        SelfServicePrincipal p = getPrincipal(context);
        try {
            List<BaseCase> caseList = CaseService.getCases(p.getUserId());
            // Deleted documents are removed before the cap is applied, so the ten shown are the
            // first ten non-deleted ones in the order the service returns them.
            BaseDocumentUtil.removeDeletedDocuments(caseList);        	
            showCaseList(caseList, MAX_RECORDS);
            
            List<Message> messageList = MessageService.getMessages(p.getUserId());        
            BaseDocumentUtil.removeDeletedDocuments(messageList);
            showList(messageList, MAX_RECORDS);

            if (isTasksEnabled) {
                List<Task> taskList = TaskService.getTasksByResponsibleUser(p.getUserId());        
                BaseDocumentUtil.removeDeletedDocuments(taskList);
                showTaskList(taskList, MAX_RECORDS);
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
	
    public void doPost(WebContext context) throws BirdException {
    }

    /**
     * Adds up to maxRecords documents in iteration order; both hasNext and the counter bound the
     * loop, so a list of 4 yields 4 elements and a list of 25 yields 10. Documents that are
     * neither cases nor messages are added without subject_short.
     */
    @Override
    protected void showList(Collection<? extends BaseDocument> list, int maxRecords) throws BirdException {
        Iterator<? extends BaseDocument> it = list.iterator();
        for (int counter = 0; it.hasNext() && counter < maxRecords; counter++) {                        
            BaseDocument doc = it.next();
            Element el = doc.getXml();
            if (doc instanceof BaseCase) {
                Dom4JUtil.addElement(el, "subject_short", StringUtil.shortenText(((BaseCase) doc).getSubject(), MAX_SUBJECT));
            } else if (doc instanceof Message) {
                Dom4JUtil.addElement(el, "subject_short", StringUtil.shortenText(((Message) doc).getSubject(), MAX_SUBJECT));
            }
                        
            dataroot.add(el);
        }
    }

    /**
     * Task elements are added exactly as getXml returns them, with no shortened subject.
     */
    protected void showTaskList(List<Task> list, int maxRecords) throws SelfServiceException {
        Iterator<Task> it = list.iterator();
        for (int counter = 0; it.hasNext() && counter < maxRecords; counter++) {
            Task task = it.next();                                   
            dataroot.add(task.getXml());
        }
    }

    /**
     * Every document is cast to BaseCase for its subject, so the list must hold only cases; the
     * template list is loaded once here and reused for each case.
     */
    protected void showCaseList(Collection<? extends BaseDocument> list, int maxRecords) throws BirdException,
            SelfServiceException {
        List<FormTemplate> formTemplateList = FormService.getFormTemplates();
        Iterator<? extends BaseDocument> it = list.iterator();                
        for (int counter = 0; it.hasNext() && counter < maxRecords; counter++) {            
            BaseDocument doc = it.next();                      
            Element el = getXmlElement(doc, formTemplateList);
            Dom4JUtil.addElement(el, "subject_short", StringUtil.shortenText(((BaseCase) doc).getSubject(), MAX_SUBJECT));
            dataroot.add(el);            
        }
    }

    private Element getXmlElement(BaseDocument doc, List<FormTemplate> templateList) {
        Element el = doc.getXml();
        if (doc instanceof FormCase) {            
            FormTemplate ft = (FormTemplate) BaseDocumentUtil.getDocumentFromList(((FormCase)doc).getFormtemplateId(), templateList);            
            // Deadline elements are added only when the matching template exists and is
            // date-restricted; is_expired is the negation of isWithinDateRestriction, and deadline
            // is the template's valid-to date in the locale time format.
            if (ft != null && ft.isDateRestricted()) {            
                DateFormat df = LocaleUtil.getTimeFormat();
                el.addElement("is_deadline").setText("true");
                el.addElement("is_expired").setText(String.valueOf(!ft.isWithinDateRestriction()));
                el.addElement("deadline").setText(df.format(ft.getDateValidTo()));
            }
        }
        
        return el;
    }    
}
