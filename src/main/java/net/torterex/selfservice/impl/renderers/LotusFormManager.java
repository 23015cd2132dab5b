package net.torterex.selfservice.impl.renderers;

import com.PureEdge.IFSSingleton;
import com.PureEdge.error.UWIException;
import com.PureEdge.xfdl.FormNodeP;
import com.PureEdge.xfdl.XFDL;
import com.ibm.form.webform.framework.TemplateManager;
import com.ibm.form.webform.framework.TemplateManagerException;

import is.hugvit.log.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.MessageHelper;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.LotusFormTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.FormDeadlineException;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.servlets.LotusFormServlet;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LotusFormManager {

    private static Log logger;
    
    private static String LotusFormServerUrl;

    public static enum FormExportType {
        PDF,
        PDFA,
        ZIP
    }
    
    public static final void setLogger(Log log) {
        logger = log;
    }
    
    public static final void setLotusFormServerUrl(String url) {
        LotusFormServerUrl = url;
    }
    
    /** This is a global function, generic enough to be used by LotusFormServlet. It streams out the form template to the response
     * 
     * @param formTemplateId
     * @param servlet
     * @param req
     * @param res
     * @throws SelfServiceException 
     */
    public static final void renderFormTemplate(String formTemplateId, LotusFormServlet servlet, HttpServletRequest req, HttpServletResponse res) throws SelfServiceException {
        
        try {
            FormTemplate template = FormService.getFormTemplate(formTemplateId, true);
            FormTemplateFile templateFile = null;

            if (template == null || !(template instanceof LotusFormTemplate) || template.isDeleted()) {
                throw new SelfServiceException("Invalid form template was specified");
            }
            templateFile = template.getFormTemplateFile(FormTemplateFile.Tag.DATA);

            if (templateFile == null) {
                throw new SelfServiceException("The Form template does not contain any XFDL data file.");
            }

            addTemplateToManager((LotusFormTemplate) template, servlet.getTemplateManager());

            servlet.setTemplateId(res, template.getId());

            // Get the file name that was associated with the uploaded file.
            String fileName = templateFile.getFilename();
            if (fileName == null) {
                fileName = servlet.getFilename(req);
            }
            if (fileName == null) {
                fileName = "form.xfdl";
            }

            // Set the XFDL content type.
            res.setContentType("application/vnd.xfdl");

            // Set the file name and form name on the response.
            servlet.setFilename(res, fileName); 
            servlet.setFormName(res, template.getSubject());

            // Create the output stream we will use to write to the response.
            OutputStream responseOS = res.getOutputStream();

            // Get the template data.
            byte[] stream = templateFile.getStream();           

            /* This is the LiveApps specific part, where we set the number of attachments */
            int requiredCount = template.getExtendedData().getRequiredAttachmentCount();
            if (requiredCount > 0) {
                FormNodeP theForm = null;
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(stream);
                    XFDL theXFDL = IFSSingleton.getXFDL();
                    theForm = theXFDL.readForm(bis, 142777352);
                    
                    Element elRequired = DocumentHelper.createElement("required");
                    elRequired.setText(String.valueOf(requiredCount));
                    
                    String errorMessage = "The number of required attachments have not been met.";
                    if (StringUtil.isValid(errorMessage)) {
                        Element elMessage = DocumentHelper.createElement("message");
                        elMessage.setText(errorMessage);
                        theForm.updateXFormsInstance(null, "instance('attachments')/message", null, null, elMessage.asXML().getBytes("UTF-8"), 1);
                    }
                    
                    
                    theForm.updateXFormsInstance(null, "instance('attachments')/required", null, null, elRequired.asXML().getBytes(), 1);         
                    theForm.writeForm(responseOS, null, 0);
                    
                    
                } catch (UWIException uex) {
                    logger.error("Error setting attachment requirements: " + uex.getMessage() );
                    throw new SelfServiceException(uex);
                } finally {
                    destroy(theForm);
                }
            } else {
                responseOS.write(stream);
            }

        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Streams out an existing, saved application, in order to populate a form
     * 
     * @param applicationId
     * @param servlet
     * @param req
     * @param res
     * 
     * @throws SelfServiceException 
     */
    public static final void renderApplication(String applicationId, LotusFormServlet servlet, HttpServletRequest req, HttpServletResponse res) throws SelfServiceException {

        try {
            ApplicationForm form = null;
            FormTemplate parentTemplate = null;

            // We must have an applicationId and it has to match a Application Form
            ExternalDocument doc = CaseService.getExternalDocument(applicationId, true);
            if (doc == null || !(doc instanceof ApplicationForm)) {
                throw new SelfServiceException("Invalid application Id");
            }

            form = (ApplicationForm) doc;
            parentTemplate = FormService.getFormTemplate(form.getFormtemplateId(), false); /* Only load the information we need */

            String fileName = form.getFilename();

            // Set the XFDL content type.
            res.setContentType("application/vnd.xfdl");

            // Set the file name and form name on the response.
            servlet.setFilename(res, fileName); 
            servlet.setFormName(res, form.getSubject());

            // Create the output stream we will use to write to the response.
            OutputStream responseOS = res.getOutputStream();

            byte[] stream = form.getStream();
            
            /** This is the LiveApps specific section where we set the number of required attachments */
            int requiredCount = parentTemplate.getExtendedData().getRequiredAttachmentCount();
            if (requiredCount > 0) {
                FormNodeP theForm = null;
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(stream);
                    XFDL theXFDL = IFSSingleton.getXFDL();
                    theForm = theXFDL.readForm(bis, 142777352);
                    
                    Element elRequired = DocumentHelper.createElement("required");
                    elRequired.setText(String.valueOf(requiredCount));
                    
                    String errorMessage = "The number of required attachments have not been met.";
                    if (StringUtil.isValid(errorMessage)) {
                        Element elMessage = DocumentHelper.createElement("message");
                        elMessage.setText(errorMessage);
                        theForm.updateXFormsInstance(null, "instance('attachments')/message", null, null, elMessage.asXML().getBytes("UTF-8"), 1);
                    }
                    
                    
                    theForm.updateXFormsInstance(null, "instance('attachments')/required", null, null, elRequired.asXML().getBytes(), 1);        
                    
                    theForm.writeForm(responseOS, null, 0);
                    
                } catch (UWIException uex) {
                    logger.error("Error setting attachment requirements: " + uex.getMessage() );
                    throw new SelfServiceException(uex);
                } finally {
                    destroy(theForm);
                }
            } else {
                responseOS.write(stream);
            }
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * This is the initialization function that populates the FormTemplate Manager
     * @param manager
     * @throws SelfServiceException 
     */
    public static void initializeFormTemplates(TemplateManager manager) throws SelfServiceException {
        
        List<FormTemplate> list = FormService.getFormTemplates();

        for (FormTemplate template : list) {
            if (template instanceof LotusFormTemplate && !template.isDeleted() && template.isVisible()) {
                // Return the full template object
                FormTemplate fullTemplate = FormService.getFormTemplate(template.getId(), true);
                if (addTemplateToManager((LotusFormTemplate) fullTemplate, manager)) {
                    logger.info("Lotus Form Server: Adding template: " + template.getSubject());
                }
             }
        }
    }

    /**
     * This function adds a single FormTemplate to an existing Manager.
     * @param template
     * @param manager
     * @return true if the template was added, false if it was already installed
     * @throws SelfServiceException 
     */
    public static final boolean addTemplateToManager(LotusFormTemplate template, TemplateManager manager) throws SelfServiceException {

        ByteArrayInputStream in = null;
        
        try {
            String formTemplateId = template.getId();
            
            if (!manager.isFormTemplateInstalled(formTemplateId)) {
                FormTemplateFile file = template.getFormTemplateFile(FormTemplateFile.Tag.DATA);

                if (file == null) {
                    throw new SelfServiceException("The template: " + template.getSubject() + " contains no XFDL file.");
                }

                byte[] formdata = file.getStream();
                in = new ByteArrayInputStream(formdata);
                manager.addFormTemplate(formTemplateId, in);
                
                return true;
            } else {
                return false;
            }
        } catch (TemplateManagerException tme) {
            throw new SelfServiceException(tme);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw new SelfServiceException(ex);
                }
            }
        }
    }

    /**
     * This is where an application form is actually created. It reads in and saves it in the database, sends 
     * it to the Lotus Form Server to get a PDF. It performs validation at each stage and reacts appropriately by
     * throwing relevant exceptions.
     * 
     * @param templateId
     * @param organizationId
     * @param isFinalized
     * @param req
     * @return the resulting ApplicationDocument id string
     * 
     * @throws SelfServiceException
     * @throws FormDeadlineException 
     */
    public static final String createApplication(String templateId, String organizationId, boolean isFinalized, HttpServletRequest req) throws SelfServiceException, FormDeadlineException {
        FormNodeP theForm = null;

        try {
            // Read the XFDL into memory.
            XFDL theXFDL = IFSSingleton.getXFDL();
            theForm = theXFDL.readForm(req.getInputStream(), 142777352);

            // Write the XFDL form out to a byte array.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            theForm.writeForm(outStream, null, 0);
            
            Principal principal = req.getUserPrincipal();           
            User user = UserService.getUserByUsername(principal.getName());  

            FormTemplate ft = FormService.getFormTemplate(templateId, false);
            
            if (! ft.isWithinDateRestriction()) {
                throw new FormDeadlineException("The submission deadline has expired");
            }
            FormTemplateExtras fex = ft.getExtendedData();
            if ((fex != null && StringUtil.isValid(fex.getTargetGroupId()) && !user.isInTargetGroup(fex.getTargetGroupId()))
                    || (FormTemplate.Restriction.CONTACT.equals(ft.getRestriction()) && !user.isContact())) {
                throw new SelfServiceException("This form is not available.");
            }

            FormCase fc = new FormCase(ft);
            fc.setOrganizationId(organizationId);
            fc.setSent(isFinalized);
            fc.setCreatedById(user.getId());
            // The creator gets write access, as on the GoPro form path; without it the case and
            // its documents are hidden from their owner.
            AccessControl userAcl = new AccessControl();
            userAcl.setBitmask(AccessControl.Permission.WRITE.getValue());
            userAcl.setEntityType(AccessControl.AccessControlType.USER);
            userAcl.setEntityId(user.getId());
            fc.getAccessControlList().add(userAcl);
            
            if (ft.getExtendedData() != null && ft.getExtendedData().getCaseStatusList() != null && !ft.getExtendedData().getCaseStatusList().isEmpty()) {
                StatusListItem initialStatus = ft.getExtendedData().getCaseStatusList().getFirst();
                if (initialStatus != null) {
                    fc.setStatusId(initialStatus.getId());
                }
            }
            
            ApplicationForm form = new ApplicationForm();
            form.setFormtemplateId(templateId);
            form.setFileName(ft.getSubject(), "xfdl");
            form.setSubject(ft.getSubject());
            form.setStream(outStream.toByteArray());
            form.setFilesize(outStream.toByteArray().length);
            form.setSent(isFinalized);

            fc.addSubDocument(form);

            if (isFinalized) {
                // The form is finalized but we are not yet done - send it to the Lotus Form Server to get a pdf
                byte[] pdfStream = exportLotusForm(theForm, FormExportType.PDF);
                
                CompletedFormDocument cf = new CompletedFormDocument();
                cf.setFormtemplateId(ft.getId());
                cf.setSubject(ft.getSubject());
                cf.setFileName(ft.getSubject(), "pdf");
                cf.setStream(pdfStream);
                cf.setFilesize(pdfStream.length);
                cf.setMimetype("application/pdf");
                cf.setSent(true);

                fc.addSubDocument(cf);
                fc.setSent(true);
                
                // Next step is to update the case status bar
                setNextCaseStatus(ft, fc);
                
                // And update the Metadata, if the form configuration has the necessary options set
                try {
                    Hashtable<String, String> pairs = ft.getFormQueryProcessor().getKeyValuePairs(form);
                    for (String key : pairs.keySet()) {
                        MetaData md = new MetaData(key, pairs.get(key));
                        form.getMetadata().add(md);
                    }
                } catch (FormQueryException ex) {
                    SelfServiceEngine.getLogger().error("Error generating Metadata: " + ex);
                }
            }

            // They saved the application. Let's persist and return the Id
            CaseService.createCase(fc);

            if (isFinalized) {
                // OK we have a valid successful application. Let's send the application messages
                MessageHelper.sendApplicationSendMessage(user, ft, Arrays.asList(new BaseDocument[]{fc, form}));
            }
            return  form.getId();
        } catch (UWIException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        } catch (CaseException ex) {
            throw new SelfServiceException(ex);
        } finally {
            destroy(theForm);
        }
    }
    
    /**
     * This is where an existing application form is actually updated. It reads in the form and saves 
     * it in the database. If it has been finalized it sends 
     * it to the Lotus Form Server to get a PDF. 
     * 
     * It performs validation at each stage and reacts approriately by
     * throwing relevant exceptions.
     * 
     * @param applicationId
     * @param isFinalized
     * @param req
     * @throws SelfServiceException
     * @throws FormDeadlineException
     * @throws SaveConflictException 
     */
    public static final void updateApplication(String applicationId, boolean isFinalized, HttpServletRequest req) throws SelfServiceException, FormDeadlineException, SaveConflictException {

        FormNodeP theForm = null;

        try {
            // Read the XFDL into memory.
            XFDL theXFDL = IFSSingleton.getXFDL();
            theForm = theXFDL.readForm(req.getInputStream(), 142777352);

            // Write the XFDL form out to a byte array.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            theForm.writeForm(outStream, null, 0);
            
            ExternalDocument exDoc = CaseService.getExternalDocument(applicationId, true);
            if (!(exDoc instanceof ApplicationForm)) {
                throw new SelfServiceException("The application Id specified is invalid, cannot continue.");
            }

            BaseCase bc = CaseService.getCase(exDoc.getCaseId());
            ApplicationForm form = (ApplicationForm) exDoc;
            FormTemplate ft = FormService.getFormTemplate(form.getFormtemplateId(), false);

            if (!ft.isWithinDateRestriction()) {
                // Whoops, its over
                throw new FormDeadlineException("The submission deadline has expired");
            }

            form.setStream(outStream.toByteArray());
            form.setFilesize(outStream.toByteArray().length);
            form.setSent(isFinalized);

            if (isFinalized) {
                // Let's render the pdf!
                byte[] pdfStream = exportLotusForm(theForm, FormExportType.PDF);
                
                CompletedFormDocument cf = new CompletedFormDocument();
                cf.setFormtemplateId(ft.getId());
                cf.setSubject(ft.getSubject());
                cf.setFileName(ft.getSubject(), "pdf");
                cf.setStream(pdfStream);
                cf.setFilesize(pdfStream.length);
                cf.setMimetype("application/pdf");
                cf.setCaseId(bc.getId());
                cf.setSent(true);
                
                bc.addSubDocument(cf);
                bc.setSent(true);    
  
                // Next step is to update the case status bar
                setNextCaseStatus(ft, (FormCase) bc);
                
                // And update the Metadata, if the form configuration has the necessary options set
                try {
                    Hashtable<String, String> pairs = ft.getFormQueryProcessor().getKeyValuePairs(form);
                    for (String key : pairs.keySet()) {
                        MetaData md = new MetaData(key, pairs.get(key));
                        form.getMetadata().add(md);
                    }
                } catch (FormQueryException ex) {
                    SelfServiceEngine.getLogger().error("Error generating Metadata: " + ex);
                }
            }

            CaseService.updateSubDocument(form);
            CaseService.updateCase(bc);

            if (isFinalized) {
                // OK we have a valid successful application. Let's send the application messages
                User user = UserService.getUserByUsername(req.getUserPrincipal().getName());
                MessageHelper.sendApplicationSendMessage(user, ft, Arrays.asList(new BaseDocument[]{bc, form}));
            }
        } catch (UWIException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        } catch (CaseException ex) {
            throw new SelfServiceException(ex);
        } finally {
            destroy(theForm);
        }
    }
    
    /**
     * Stream the XFDL form to the Lotus Form Server to get the exported version,
     * whether it be a PDF or a zip file
     * 
     * @param form
     * @param type the export type
     * @return byte[] The resulting export file (PDF or ZIP)
     * @throws SelfServiceException 
     */
    public static byte[] exportLotusForm(FormNodeP form, FormExportType type) throws SelfServiceException {
        String printUrl = "";
        
        try {
            if (form == null) {
                throw new SelfServiceException("XDFL form instance is missing");
            }

            printUrl = LotusFormServerUrl +"/PrintService?returnType=" + type.toString().toLowerCase();
            URL url = new URL(printUrl);
            HttpURLConnection con = null;
            OutputStream os = null;

            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/vnd.xfdl");

            os = con.getOutputStream();
            // Write the XFDL form to the output stream.
            try {
                form.writeForm(os, null, 0);
            } catch (UWIException e) {
                throw new SelfServiceException(e);
            }
            os.flush();
            os.close();

            int responseCode = con.getResponseCode();

            if (responseCode != HttpServletResponse.SC_OK) {
                throw new SelfServiceException("Error retrieving file from Print Server. Response: " + responseCode);
            }

            BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
            try {
                // The whole answer is returned, however large the PDF or ZIP.
                return IOUtils.toByteArray(bis);
            } finally {
                bis.close();
                con.disconnect();
            }

        } catch (MalformedURLException ex) {
            throw new SelfServiceException("The url for the Printserver is invalid: " + printUrl);
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        }
    }
    
    /**
     * Releases a form read by the forms library, if one was read.
     */
    private static void destroy(FormNodeP form) throws SelfServiceException {
        if (form != null) {
            try {
                form.destroy();
            } catch (UWIException ex) {
                throw new SelfServiceException(ex);
            }
        }
    }

    private static void setNextCaseStatus(FormTemplate ft, FormCase fc) throws SelfServiceException {
        FormTemplateExtras fex = ft.getExtendedData();
        
        if (fex != null) {
            LinkedList<StatusListItem> statusList = fex.getCaseStatusList(); 
            if (statusList != null && statusList.size() > 1) {
                StatusListItem nextStatus = statusList.get(1); // Just set the 2nd position item (first one is the initial position)
                    fc.setStatusId(nextStatus.getId());
                    fc.setStatusText(nextStatus.getSubject());
            }
        }
    }
}
