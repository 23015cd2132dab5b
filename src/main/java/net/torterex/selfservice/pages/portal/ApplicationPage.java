/*
 * Serves the page where a user fills in, opens and saves an application form. The form is either a
 * new one reached through a six-character link token or an existing application document. doGet
 * picks the path from the id parameter, renders through the template's IFormTemplateRenderer and
 * writes feature and state flags as attributes on dataroot for the view. Before a save, querySave
 * blocks sends that lack payment or fall outside the template's date range, and blocks saves by
 * users without write permission or a usable checkout. doSave then repeats the access checks and
 * hands the data to the renderer, turning most failures into an error on the Form rather than an
 * exception.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;

import java.security.cert.CertificateException;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.IFormTemplateRenderer;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.CheckoutTicket;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SignedFormDocument;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.DocumentSecurityException;
import net.torterex.selfservice.exceptions.FormDeadlineException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.exceptions.VirusScannerException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.CollaborationHelper;
import net.torterex.selfservice.util.DocumentSecurityUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.ModuleHelper;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;
import org.dom4j.Node;

public class ApplicationPage extends BasePage
{
    public static final String pageName = "application.html";
    /**
     * Read once when the class loads, so a config change only takes effect after a reload. Any
     * value other than "true" (case ignored), including a missing one, turns the feature off.
     */
    private static final boolean isSigningEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("goproforms.x509.signing"));
    private static final boolean isPaymentEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("goproforms.payments"));
    private static final boolean isTasksEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("tasks.enabled"));
    /**
     * Sharing needs both the config switch and a valid license for the collaboration module; if
     * either is missing, sharing stays off.
     */
    private static final boolean isSharingEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("goproforms.sharing")) && ModuleHelper.isValidLicense("Collaboration Module");
    
    @Override
    public void doGet(WebContext context) throws BirdException
    {
        try
        {
            String documentId = context.getRequest().getParameter("id");
            if(StringUtil.isValid(documentId))
            {
            	// Six character ids are form template link tokens
            	boolean isNewFormTemplate = (documentId.length() == 6);
                if(isNewFormTemplate)
                {
                	renderFormTemplate(context, documentId);
                }
                else
                {
                	renderApplication(context, documentId);
                }
                // These flags are added on both paths, after rendering, so the view sees them for
                // a new template as well as for an existing application.
                dataroot.addAttribute("client-signature", String.valueOf(isSigningEnabled));
                dataroot.addAttribute("sharing-enabled", String.valueOf(isSharingEnabled));
                dataroot.addAttribute("tasks-enabled", String.valueOf(isTasksEnabled));
            }
            else
            {
            	// With no id there is nothing to show, so the user is sent to the list of
            	// available forms.
            	redirect(context, ApplicationsPage.pageName);
            }
        }
        catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
        catch (DocumentSecurityException ex)
        {
        	// Access denials, including those already written to the audit log in
        	// renderApplication, are only logged as warnings here, and the user is sent to the
        	// case list instead of an error page.
        	log.warn(ex.getMessage());
        	redirect(context, "mycases.html");
        }
    }
    
    @Override
    public void doPost(WebContext context) throws BirdException
    {
    }

    /**
     * Performs the save after querySave has accepted it, with the status taken from the
     * form_action field. Virus scan, save conflict, deadline and case rule failures are put on the
     * Form as an error message so the page can show them. Any other SelfServiceException is
     * wrapped in a BirdException.
     */
    @Override
    public void doSave(WebContext context, Form data) throws BirdException
    {
        try
        {
            String formId = data.getID();
            IFormTemplateRenderer.FormStatus status = getFormStatus(data);
            if(StringUtil.isValid(formId) && formId.length() == 6)
            {
                FormTemplate ft = FormService.getFormTemplateByToken(formId);
                if(ft != null)
                {
                	User currentUser = getCurrentUser(context);
                	FormTemplateExtras fex = ft.getExtendedData();
                	// Repeats the audience checks of renderFormTemplate, so a user who could not
                	// see the form cannot save it by posting directly. A target group on the
                	// template requires membership, and a CONTACT restriction requires a contact
                	// person.
                	if((fex != null && StringUtil.isValid(fex.getTargetGroupId()) && !currentUser.isInTargetGroup(fex.getTargetGroupId()))
                			|| (FormTemplate.Restriction.CONTACT.equals(ft.getRestriction()) && !currentUser.isContact()))
                	{
                		throw new CaseException("This form is not available.");
                	}
                	// The token identifies both the template and the organization it was published
                	// for; if no organization matches, nothing is saved and no error is set.
                	Organization org = ft.getOrganizationByLinkToken(formId);
                	if(org != null)
                	{
                        IFormTemplateRenderer renderer = ft.getFormRenderEngine();
                        renderer.doSave(context, data, ft, org, status);
                	}
                }
            }
            else if(StringUtil.isValid(formId))
            {
                // Saves of existing documents through this page object run one at a time, so the
                // sent check, the permission check and the renderer's save for one request do not
                // interleave with another's on the same instance.
                synchronized(this)
                {
                    ExternalDocument doc = CaseService.getExternalDocument(formId, true);
                    if(doc != null && doc instanceof ApplicationForm)
                    {
                    	// A sent application can no longer change; the CaseException thrown here
                    	// ends up as the error message on the form.
                    	if(doc.isSent())
                    	{
                    		throw new CaseException("Case cannot be updated, it has already been sent.");
                    	}
                    	User currentUser = getCurrentUser(context);
                    	if(!DocumentSecurityUtil.getDocumentPermission(AccessControl.Permission.WRITE, currentUser, (ApplicationForm)doc))
                    	{
                    		throw new CaseException("You do not have permission to update this application.");
                    	}
                        // For an existing document the renderer comes from the application's own
                        // template, loaded by id rather than by link token.
                        FormTemplate ft = FormService.getFormTemplate(((ApplicationForm)doc).getFormtemplateId(), false);
                        IFormTemplateRenderer renderer = ft.getFormRenderEngine();
                        renderer.doSave(context, data, (ApplicationForm)doc, status);
                    }
                }
            }    
        }
        catch (VirusScannerException ex)
        {
            ex.printStackTrace();
            data.setError(ex.getMessage());
        }
        catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
        catch (SaveConflictException ex)
        {
        	ex.printStackTrace();
        	data.setError(ex.getMessage());
        }
        catch (FormDeadlineException ex)
        {
        	data.setError(ex.getMessage());
        }
        catch (CaseException ex)
        {
        	data.setError(ex.getMessage());
        	ex.printStackTrace();
        }
    }

    /**
     * When a pid parameter is present it must name an existing case, and it is then kept in the
     * form data as parent_id. An unknown pid sends the user to the case list and refuses to open
     * the form.
     */
    @Override
    public boolean queryOpen(WebContext context, Form data) throws BirdException
    {
    	try
    	{
	        String parentId = context.getRequest().getParameter("pid");
	        if(parentId != null)
	        {
	        	BaseCase bc = CaseService.getCase(parentId);
	        	if(bc == null)
	        	{
	        		redirect(context, "mycases.html");
	        		return false;
	        	}    
	        	data.put("parent_id", parentId);
	        }
	        return super.queryOpen(context, data);
    	}
    	catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
    }

	/**
	 * Validates a save request before doSave runs, returning false with an error set on the Form
	 * to stop it. For example, when user B saves an existing application whose ticket is checked
	 * out by user A, the save is rejected. With no ticket at all, the save is rejected only when
	 * the case requires checkout. A ticket that exists but is not checked out passes both checks.
	 */
	@Override
	public boolean querySave(WebContext context, Form data) throws BirdException
	{
		String formId = data.getID();
		IFormTemplateRenderer.FormStatus status = getFormStatus(data);
		FormTemplate ft = null;
		try
		{
			if(StringUtil.isValid(formId) && formId.length() == 6)
			{
				ft = FormService.getFormTemplateByToken(formId);
				// A new application from a link token can never be sent directly when the template
				// charges a fee above zero. The user is told to save it first, and the saved
				// document's payment stamp is checked on later sends.
				if(ft != null && IFormTemplateRenderer.FormStatus.SEND.equals(status) && ft.getExtendedData() != null &&
						ft.getExtendedData().getFormFeeAmount() > 0)
				{
					// Cannot submit without payment
					data.setError("This application requires payment before it is submitted.  Save the application to continue.");
					return false;
				}
			}
			else if(StringUtil.isValid(formId))
			{
				ExternalDocument doc = CaseService.getExternalDocument(formId, true);
				if(doc != null && doc instanceof ApplicationForm)
				{
					ft = FormService.getFormTemplate(((ApplicationForm)doc).getFormtemplateId(), false);
					
					if(!DocumentSecurityUtil.getDocumentPermission(AccessControl.Permission.WRITE, getCurrentUser(context), (ApplicationForm)doc))
					{
						data.setError("You do not have permission to update this application.");
						return false;
					}
					
					CheckoutTicket ticket = doc.getCheckoutTicket();
					if(ticket != null && ticket.isCheckedOut())
					{
						User currentUser = getCurrentUser(context);
						if(!ticket.getUserId().equals(currentUser.getId()))
						{
							// Not the owner of the ticket
			                data.setError("You cannot save an application which is checked out by another user.");
			                return false;
						}
					}
					
					BaseCase bc = CaseService.getCase(doc.getCaseId());
					if(ticket == null && bc.isCheckOutRequired())
					{
						// Application is not checked out and the rule is to require checkout
		                data.setError("You cannot save an application which has not been checked out!");
		                return false;
					}
					
					if(ft != null && IFormTemplateRenderer.FormStatus.SEND.equals(status) && ft.getExtendedData() != null &&
							ft.getExtendedData().getFormFeeAmount() > 0)
					{
						// Cannot submit without payment
						MetaData metaPaymentStamp = doc.getMetaDataByKey("payment.stamp");
						// Payment counts as done only when the document carries a payment.stamp
						// metadata entry; the entry's value is not inspected.
						if(metaPaymentStamp == null)
						{
							data.setError("This application requires payment.  Please finish payment before you try to submit the application.");
							return false;
						}
					}
				}
			}
			
			// Check that application is valid for this date if it is being submitted
			if(ft != null && IFormTemplateRenderer.FormStatus.SEND.equals(status) && !ft.isWithinDateRestriction())
			{
				ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
				data.setError(rb.getString("form.expired"));
				return false;
			}
			
			// Reaching this point means every applicable check passed. A null ft, from an unknown
			// token or document, skips the fee and date checks altogether.
			return true;
		}
		catch (SelfServiceException ex)
		{
			throw new BirdException(ex);
		}
	}
	    
	/**
	 * Render the form template so the user can enter an application.
	 * @param context
	 * @param idToken
	 * @throws SelfServiceException
	 * @throws BirdException
	 */
	private void renderFormTemplate(WebContext context, String idToken) throws SelfServiceException, BirdException
    {
    	 // ft is null for an unknown token; the flags below then keep their defaults and the user
    	 // is redirected.
    	 FormTemplate ft = FormService.getFormTemplateByToken(idToken);
         User currentUser = getCurrentUser(context);
         
         boolean isTargetGroupRestricted = false;
         boolean isInAudienceGroup = true;
         if(ft != null)
         {
        	FormTemplateExtras fex = ft.getExtendedData();
        	if(fex != null && StringUtil.isValid(fex.getTargetGroupId()) && !currentUser.isInTargetGroup(fex.getTargetGroupId()))
        	{
             	 isTargetGroupRestricted = true;
        	}
        	if(fex != null)
        	{
        		// Any fee above zero marks payment as required, and querySave will then refuse a
        		// direct send of this new form.
        		dataroot.addAttribute("payment-required", (fex.getFormFeeAmount() > 0 ? "true" : "false"));
        	}
        	
        	// Check if it is only allowed to certain users
        	FormTemplate.Restriction restriction = ft.getRestriction();
        	if(restriction != null && FormTemplate.Restriction.CONTACT.equals(restriction) && !currentUser.isContact())
        	{
        		isInAudienceGroup = false;
        	}
        	
        	// Check if signature is required
        	dataroot.addAttribute("is-signature-required", String.valueOf(ft.isSignatureRequired()));
         }
         
         // Submitting is always offered for a new form; for an existing application,
         // renderApplication works this out from the case's sharing metadata.
         dataroot.addAttribute("is-submit-enabled", String.valueOf(Boolean.TRUE));
         
         // The form is rendered only when all four conditions hold; otherwise the user is
         // redirected back to the form list. A matching template whose token names no organization
         // renders nothing and does not redirect.
         if(ft != null && ft.isWithinDateRestriction() && !isTargetGroupRestricted && isInAudienceGroup)
         {
             Organization organization = ft.getOrganizationByLinkToken(idToken);
             if(organization != null)
             {
	             IFormTemplateRenderer renderer = ft.getFormRenderEngine();
	             renderer.doRender(context, dataroot, ft, organization);
             }
	     }
	     else
	     {
	    	 // Form template is not within date restriction or not available to this user
	    	 context.setRedirectURL(ApplicationsPage.pageName);
	     }    		 
    }

	/**
	 * Maps the form_action field to a FormStatus: "send", "save", "saveclose" and "savecheckin"
	 * map to their statuses. A missing field or any other value falls back to SAVE, so an unknown
	 * action is never treated as a send.
	 */
	private IFormTemplateRenderer.FormStatus getFormStatus(Form data) {
		// Get the status of the form
		IFormTemplateRenderer.FormStatus status = IFormTemplateRenderer.FormStatus.SAVE;
    	if(data.contains("form_action"))
		{
			String action = data.getString("form_action");
			if("send".equals(action))
			{
				status = IFormTemplateRenderer.FormStatus.SEND;
			}
			else if("save".equals(action))
			{
				status = IFormTemplateRenderer.FormStatus.SAVE;
			}
			else if("saveclose".equals(action))
			{
				status = IFormTemplateRenderer.FormStatus.SAVE_AND_CLOSE;
			}
			else if("savecheckin".equals(action))
			{
				status = IFormTemplateRenderer.FormStatus.SAVE_AND_CHECKIN;
			}
		}
		return status;
	}

	/**
	 * Builds the view data for an existing application. It adds the case XML, the renderer's
	 * output with the owning organization, the case's other documents, tasks and signing
	 * certificate data, plus the edit, checkout, payment, submit and signature flags. A missing,
	 * deleted or non-application document sends the user to the case list.
	 */
	private void renderApplication(WebContext context, String documentId) throws SelfServiceException, DocumentSecurityException, BirdException
	{
	    SubDocument doc = CaseService.getSubDocument(documentId, true); 
	    if(doc != null && !doc.isDeleted() && doc instanceof ApplicationForm)
	    {
	        User currentUser = getCurrentUser(context);
	        
	        ApplicationForm form = (ApplicationForm)doc;
	        BaseCase bc = CaseService.getCase(form.getCaseId());
	        
	        try
	        {
		        // Validate that the user has access to the document
		        DocumentSecurityUtil.validatePermission(bc, currentUser, AccessControl.Permission.READ);
		    }
	        catch(DocumentSecurityException ex)
	        {
	        	// A denied read is recorded in the audit log against the case before the exception
	        	// is rethrown, so doGet's redirect still happens.
	        	AuditLogEntry entry = new AuditLogEntry(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
	        	LogService.createLogEntry(entry);
	        	
	        	throw ex;
	        }
            
	        dataroot.add(bc.getXml());
	        
	        FormTemplate ft = FormService.getFormTemplate(form.getFormtemplateId(), false);
	        IFormTemplateRenderer renderer = ft.getFormRenderEngine();
	        renderer.doRender(context, dataroot, form);
	        
	        // The organization is attached only when a template element exists on dataroot after
	        // rendering, so this step must come after doRender.
	        Node templateNode = dataroot.selectSingleNode("template");
	        if(templateNode != null)
	        {
	            Organization org = ConfigService.getOrganization(bc.getOrganizationId()); 
	            ((Element)templateNode).add(org.getXml());
	        }
	        
	        // Add attachments as xml data
	        List<SubDocument> subDocuments = CaseService.getCaseDocuments(form.getCaseId(), false);
	        // Deleted documents are dropped first and application forms are skipped in the loop,
	        // so subdocuments holds only the case's other live documents.
	        BaseDocumentUtil.removeDeletedDocuments(subDocuments);
	        Element elSub = dataroot.addElement("subdocuments");
	        for(SubDocument subDoc : subDocuments)
	        {
	        	if(!(subDoc instanceof ApplicationForm))
                    elSub.add(subDoc.getXml());
	        }
			
	        if(isTasksEnabled)
	        {
		        // Add tasks as xml data
	        	Element elTasks = dataroot.addElement("tasks");
	        	// Tasks are looked up using the case id as their parent document.
	        	List<Task> tasks = TaskService.getTasksByParentDocument(form.getCaseId());
		        super.showList(elTasks, tasks);
	        }
	        
	        // Add signing certificate data as xml data
	        if(bc instanceof FormCase && bc.isSent() && bc.isSigned())
	        {
	        	SignedFormDocument signedDoc = ((FormCase)bc).getSignedFormDocument();
	        	if(signedDoc != null)
	        	{
	        		// The signed document is loaded again by its id before its certificate is
	        		// read. A certificate that cannot be parsed is only logged, and the page still
	        		// renders without that data.
	        		signedDoc = (SignedFormDocument)CaseService.getExternalDocument(signedDoc.getId(), true);
	        		try 
	        		{
						dataroot.add(signedDoc.getCertificateDataAsXml());
					}
	        		catch (CertificateException ex) 
					{
						SelfServiceEngine.getLogger().error(ex);
					} 
	        	}
	        }
	        
	        // This cast and the later one at the submit flag require the application's case to be
	        // a FormCase.
	        boolean isEditable = isEditEnabled((FormCase)bc, form, currentUser);
	        dataroot.addAttribute("edit", String.valueOf(isEditable));
	          
	        CheckoutTicket ticket = form.getCheckoutTicket();
	        if(ticket != null)
	        {
	        	// is-checkedout is true whenever a ticket exists, even one not marked as checked
	        	// out. checkout-required is false only for the user who holds an active ticket,
	        	// and checkout-by names the holder for everyone else.
	        	if(ticket.isCheckedOut() && currentUser.getId().equals(ticket.getUserId()))
	        	{
	        		dataroot.addAttribute("is-checkedout", String.valueOf(Boolean.TRUE));
	        		dataroot.addAttribute("checkout-required", String.valueOf(Boolean.FALSE));
	        	}
	        	else
	        	{
	        		dataroot.addAttribute("is-checkedout", String.valueOf(Boolean.TRUE));
	        		dataroot.addAttribute("checkout-required", String.valueOf(Boolean.TRUE));
	        		if(ticket.getCheckedOutByUser() != null)
	        		{
	        			dataroot.addAttribute("checkout-by",  ticket.getCheckedOutByUser());
	        		}
	        	}
	        }
	        else
	        {
        		dataroot.addAttribute("is-checkedout", String.valueOf(Boolean.FALSE));
        		// With no ticket, the case's own rule decides, matching the check in querySave.
        		dataroot.addAttribute("checkout-required", String.valueOf(bc.isCheckOutRequired()));
	        }

	        // Check the payment restriction
	        if(isPaymentEnabled && ft.getExtendedData() != null)
	        {
	        	// Payment flags are sent only when payments are enabled in config.
	        	// payment-completed is added when a payment.stamp entry exists and is left out
	        	// otherwise.
	        	dataroot.addAttribute("payment-required", (ft.getExtendedData().getFormFeeAmount() > 0 ? "true" : "false"));
	        	MetaData metaPayment = form.getMetaDataByKey("payment.stamp");
	        	if(metaPayment != null)
	        	{
	        		dataroot.addAttribute("payment-completed", "true");
	        	}
	        }

	        dataroot.addAttribute("is-submit-enabled", String.valueOf(isSubmitEnabled((FormCase)bc, currentUser)));
	        dataroot.addAttribute("is-signature-required", String.valueOf(ft.isSignatureRequired()));
	    }
	    else
	    {
	    	redirect(context, "mycases.html");
	    }
    }
	
	/**
	 * Works out the edit flag in order: without write permission the result is false. After that,
	 * administrators, company cases and the form's creator get true. For example, a user with
	 * write permission who is neither administrator nor creator, on a non-shared private case,
	 * gets false.
	 */
	protected boolean isEditEnabled(FormCase fc, ApplicationForm form, User currentUser)
	{
		// Check if the case permission is write permission
		if(!DocumentSecurityUtil.getDocumentPermission(AccessControl.Permission.WRITE, currentUser, form))
		{
			return false;
		}
		
		// Users in this role can always edit
        if(currentUser.isInRole(UserRole.ADMINISTRATOR))
        {
        	return true;
        }
        
        // Always allow edit for company cases
        if(fc.isCompanyCase())
        {
        	return true;
        }
        
        // Allow the case owner to edit case
        boolean isOwnerUser = form.getCreatedById().equals(currentUser.getId());
        if(isOwnerUser)
        {
        	return true;
        }
        
        // Otherwise only collaboration users of a shared case may edit
        boolean isSharedCaseUser = false;
        // The user is not the owner at this point, so this branch runs only for a shared case. It
        // yields true only when CollaborationHelper lists the user as a collaboration user, and a
        // non-shared case ends with false.
        if(fc.isShared() || isOwnerUser)
        {
	        CollaborationHelper helper = new CollaborationHelper(fc);
	        if(fc.isShared() && !helper.isCollaborationUser(currentUser.getId()))
	        {
	        	return false;
	        }
	        isSharedCaseUser = true;
        }
        
        return isSharedCaseUser;
	}
	   
	/**
	 * Anyone may submit a case that is not shared, and so may the case creator. Any other user of
	 * a shared case needs a non-deleted collaboration.submit metadata entry with their user id.
	 * The first such entry decides, and Boolean.valueOf makes only "true" (case ignored) count,
	 * while no entry gives false.
	 */
	protected boolean isSubmitEnabled(FormCase fc, User currentUser)
	{
		if(fc.isShared() && !fc.getCreatedById().equals(currentUser.getId()))
        {
        	List<MetaData> metalist = fc.getMetadata();
        	for(MetaData meta : metalist)
        	{
        		if(!meta.isDeleted() && "collaboration.submit".equals(meta.getKey()))
        		{
	        		if(currentUser.getId().equals(meta.getUserId()))
	        		{
	        			return Boolean.valueOf(meta.getValue());
	        		}
        		}
        	}
        }
        else
        {
        	return true;
        }
        return false;
	}
}
