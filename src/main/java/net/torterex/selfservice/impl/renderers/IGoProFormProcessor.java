package net.torterex.selfservice.impl.renderers;

import is.hugvit.bird.Form;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.exceptions.CaseException;

import org.dom4j.Document;

/**
 * Interface representing objects that handle incoming form submissions.
 */
public interface IGoProFormProcessor {

     /**
     * Process edited application form and update the case data model as needed
     * @param ft
     * @param cs
     * @param form
     * @return 
     * @throws SelfServiceException 
     */
    public Document processForm(ApplicationForm ft, FormCase cs, Form form) throws SelfServiceException;
    
    /**
     * Process edited external form and update the case data model as needed
     * @param ft
     * @param cs
     * @param form
     * @param contextData
     * @return 
     * @throws SelfServiceException 
     */
    public Document processForm(FormTemplate ft, FormCase cs, Form form, String contextData) throws SelfServiceException;
    
    /**
     * Process file attachments and update data model for case.
     * @param doc
     * @param form
     * @param cse
     * @param af
     * @return
     * @throws SelfServiceException
     * @throws CaseException 
     */
    public int processFileAttachments(Document doc, Form form, FormCase cse, ApplicationForm af) throws SelfServiceException, CaseException;
    
}
