/*
 * Exposes a SOAP service through which an organization manages its own remote form templates: it
 * can create, update, list and fetch templates, fetch a template's files, and render a PDF preview
 * of form data. Every operation except authenticate reads Basic credentials from the injected
 * wsContext and validates them through FormServiceAuthentication. It then loads the organization
 * with getOrganization, which rejects unknown, deleted or remote-disabled organizations. Template
 * access is limited to templates whose organization ids include the caller's. Each operation
 * rethrows any failure, including failed authentication, as a RuntimeException, so the SOAP
 * runtime reports it as a fault.
 */
package net.torterex.selfservice.webservice;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.jws.soap.SOAPBinding.ParameterStyle;
import javax.jws.soap.SOAPBinding.Style;
import javax.jws.soap.SOAPBinding.Use;
import javax.xml.ws.WebServiceContext;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate.GoProFormType;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.forms.util.FormsUtil.FormType;
import net.torterex.selfservice.pdf.FOPTransformer;
import net.torterex.selfservice.pdf.PDFProperties;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.FormQueryUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.Element;

@WebService(
		serviceName = "FormTemplateService",
		targetNamespace = FormTemplateService.NS)
@SOAPBinding(
		style = SOAPBinding.Style.DOCUMENT,
		use=SOAPBinding.Use.LITERAL,
		parameterStyle=SOAPBinding.ParameterStyle.WRAPPED)
public class FormTemplateService
{
	static final String NS = "http://gopro/selfservice/formtemplateservice/";
	
	/**
	 * Injected web service context
	 */
	@Resource
	protected WebServiceContext wsContext;
	
	
	public FormTemplateService()
	{
		// Sets a JVM-wide system property every time an instance is constructed. By its name, the
		// property stops the JAX-WS fault builder from capturing stack traces in SOAP faults, and
		// it affects every service in the process.
		System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace","true");
	}
	

	/**
	 * Takes credentials as operation parameters rather than from headers. It loads the
	 * organization only so that getOrganization's checks run, returns nothing on success and
	 * throws on failure.
	 */
	@WebMethod(operationName = "authenticate")
	public void authenticate(
			@WebParam(name="username") String username, 
			@WebParam(name="password")String password)
	{
		try
		{
			boolean results = FormServiceAuthentication.validatePassword(username, password);
			if(!results) throw new SelfServiceException("Authentication failed!");
			
			@SuppressWarnings("unused")
			Organization org = getOrganization(username);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}		
	}

	
	@WebMethod(
			operationName = "createFormTemplate",
			action = NS + "createFormTemplate")
	@WebResult(
			name = "createFormTemplateResult", 
			targetNamespace = NS)
	@SOAPBinding(
			style = Style.DOCUMENT, 
			use = Use.LITERAL, 
			parameterStyle = ParameterStyle.WRAPPED)
	public String createFormTemplate(@WebParam(name = "template") FormTemplateReference template)
	{
		try
		{
			// Credentials come from the current request's HTTP headers, so this must run before
			// principal is used. If the header is missing, createCredentials has already set a 401
			// status.
			SelfServicePrincipal principal = FormServiceAuthentication.createCredentials(wsContext.getMessageContext());
			assertCredentials(principal);
			
			Organization org = getOrganization(principal.getName());	
			// The new template starts with the request's subject, category, description and files,
			// and is linked only to the caller's organization.
			GoProFormTemplate form = new GoProFormTemplate();
			form.setSubject(template.getSubject());
			form.setCategory(template.getCategory());
			form.setDescription(template.getDescription());
			form.setTemplateFiles(template.getTemplateFiles());
			form.getOrganizations().add(org);
			
			//
			// Assign the default status list...
			//
			form.setExtendedData(new FormTemplateExtras());
			LinkedList<StatusListItem> list = form.getExtendedData().getCaseStatusList();
			net.torterex.selfservice.data.List statusList = ConfigService.getList(StatusList.CASES);
	
			MetaData metaNotSubmitted = statusList.getMetaDataByKey("caselist.notsubmitted");
			MetaData metaSubmitted = statusList.getMetaDataByKey("caselist.submitted");
			
			// The preferred statuses are the two items named by the caselist.notsubmitted and
			// caselist.submitted metadata keys, added in that order. If either key or either item
			// is missing, neither is added.
			if(metaNotSubmitted != null && metaSubmitted != null)
			{
				ListItem listItemNotSubmitted = statusList.getListItem(metaNotSubmitted.getValue());
				ListItem listItemSubmitted = statusList.getListItem(metaSubmitted.getValue());
	
				if(listItemNotSubmitted != null && listItemSubmitted != null)
				{
					list.add((StatusListItem)listItemNotSubmitted);
					list.add((StatusListItem)listItemSubmitted);
				}
			}
			
			// Fallback when the preferred pair was not added: first the list's default item, then
			// the first item that is neither ACTIVE nor the default. The list therefore ends with
			// at most two entries.
			if(list.isEmpty())
			{
				ListItem defaultStatus = statusList.getDefaultListItem();
				if(defaultStatus != null) list.add((StatusListItem)defaultStatus);
				
				for(ListItem statusItem: statusList.getListItems())
				{
					StatusListItem status = (StatusListItem)statusItem;
					if(!StatusListItem.Status.ACTIVE.equals(status.getStatus()) &&
							!status.equals(defaultStatus))
					{
						list.add(status);
						break;
					}
				}
			}	
			
			// The schema version read from the DATA file chooses the form type of the fallback XSL
			// files below. For example, 1.5 picks GOPRO_FORM_V1 and 2.0 picks GOPRO_FORM_V2.
			form.setSchemaVersion(FormsUtil.getSchemaVersion(form.getFormTemplateFile(FormTemplateFile.Tag.DATA)));
			
			// Each supplied file gets the current time, in epoch milliseconds, as both its
			// creation and modification stamp.
			for(FormTemplateFile ff: template.getTemplateFiles())
			{
				ff.setDateCreated((new Date()).getTime());
				ff.setDateModified(ff.getDateCreated());
			}
			
			FormType formType = (form.getSchemaVersion() < 2.0) ?	FormType.GOPRO_FORM_V1:	FormType.GOPRO_FORM_V2;
			// READ and EDIT views are optional in the request. A missing one is filled with a
			// built-in XSL file for the derived form type.
			if(form.getFormTemplateFile(FormTemplateFile.Tag.READ) == null) form.getTemplateFiles().add(FormsUtil.getInternalXslFile(FormTemplateFile.Tag.READ, formType));
			if(form.getFormTemplateFile(FormTemplateFile.Tag.EDIT) == null) form.getTemplateFiles().add(FormsUtil.getInternalXslFile(FormTemplateFile.Tag.EDIT, formType));
	
			FormService.createFormTemplate(form);
	    				
			// The id is read only after FormService.createFormTemplate has run on form, so any id
			// assigned there is what the caller receives.
			return form.getId();			
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@WebMethod(
			operationName = "getPdfPreview",
			action = NS + "getPdfPreview")
	@WebResult(
			name = "getPdfPreviewResult", 
			targetNamespace = NS)
	@SOAPBinding(
			style = Style.DOCUMENT, 
			use = Use.LITERAL, 
			parameterStyle = ParameterStyle.WRAPPED)
	public byte[] getPdfPreview(@WebParam(name = "data") byte[] data)
	{
		try
		{
			SelfServicePrincipal principal = FormServiceAuthentication.createCredentials(wsContext.getMessageContext());
			assertCredentials(principal);
			
			Organization org = getOrganization(principal.getName());	
			
			// data is the form XML as bytes. A null data yields a null result rather than an
			// error.
			return getPdfVersion(data, org);		
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	
	@WebMethod(operationName = "updateFormTemplate",
			action = NS + "updateFormTemplate")
	@WebResult(
			name = "updateFormTemplateResult", 
			targetNamespace = NS)
	@SOAPBinding(
			style = Style.DOCUMENT, 
			use = Use.LITERAL, 
			parameterStyle = ParameterStyle.WRAPPED)
	public String updateFormTemplate(@WebParam(name = "template") FormTemplateReference template)
	{
		try
		{
			SelfServicePrincipal principal = FormServiceAuthentication.createCredentials(wsContext.getMessageContext());
			assertCredentials(principal);
			
			Organization org = getOrganization(principal.getName());	
			// The stored template is loaded and changed in place. The request only supplies
			// replacement file contents, so its subject, category and description are not applied.
			FormTemplate updateTemplate = FormService.getFormTemplate(template.getId(), true);
	
			if(updateTemplate == null)
			{
				throw new SelfServiceException("Cannot update template, template Id not found in database!");
			}
	
			if(!(updateTemplate instanceof GoProFormTemplate))
			{
				throw new SelfServiceException("The specified formtemplate is not a GoPro Form Template!");
			}
			
			if(!isAssociated(org, updateTemplate))
			{
				throw new SelfServiceException("The template your are trying to update is not associated with your account!");
			}
			
			for(FormTemplateFile file: updateTemplate.getTemplateFiles())
			{
				FormTemplateFile updatedFile = template.getFormTemplateFile(file.getTag());
				
				//
				// Do not use the original file if we have been provided with an update.
				//
				if(updatedFile != null && updatedFile.getStream() != null && updatedFile.getStream().length > 0)
				{
					file.setStream(updatedFile.getStream());
					if(StringUtil.isValid(updatedFile.getFilename())) file.setFilename(updatedFile.getFilename());
					file.setDirty(true);
				}
			}
			
			FormService.updateFormTemplate(updateTemplate);
			
			// The request id is returned, and it is the same id that located the stored template.
			return template.getId();
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	
	@WebMethod(operationName = "getFormTemplates",
			action = NS + "getFormtemplates")
	@WebResult(
			name = "getFormtemplatesResult", 
			targetNamespace = NS)
	@SOAPBinding(
			style = Style.DOCUMENT, 
			use = Use.LITERAL, 
			parameterStyle = ParameterStyle.WRAPPED)
	public List<FormTemplateReference> getFormtemplates()
	{
		try
		{
			SelfServicePrincipal principal = FormServiceAuthentication.createCredentials(wsContext.getMessageContext());
			assertCredentials(principal);
			
			Organization org = getOrganization(principal.getName());	
			List<FormTemplate> templates = FormService.getFormTemplates(org.getId());
			List<GoProFormTemplate> list = new ArrayList<GoProFormTemplate>();
	
			// Templates of other types stored for the organization are dropped, so the result may
			// hold fewer entries than FormService returned.
			for(FormTemplate template: templates)
			{
				if(template instanceof GoProFormTemplate)
				{
					list.add((GoProFormTemplate)template);
				}
			}
	
			List<FormTemplateReference> returnList = new ArrayList<FormTemplateReference>();
			
			for(GoProFormTemplate form: list)
			{
				FormTemplateReference ref = new FormTemplateReference();
				ref.setId(form.getId());
				ref.setSubject(form.getSubject());
				ref.setCategory(form.getCategory());
				ref.setDescription(form.getDescription());
				ref.setVisible(form.isVisible());
				ref.setTemplateFiles(form.getTemplateFiles());
				// Created and modified times are stored as epoch milliseconds and wrapped in Date
				// objects for the response.
				ref.setDateCreated(new Date(form.getDateCreated()));
				ref.setDateModified(new Date(form.getDateModified()));
				
				returnList.add(ref);
			}
			
			return returnList;
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	
	@WebMethod(operationName = "getFormTemplate",
			action = NS + "getFormTemplate")
	@WebResult(
			name = "getFormTemplateResult", 
			targetNamespace = NS)
	@SOAPBinding(
			style = Style.DOCUMENT, 
			use = Use.LITERAL, 
			parameterStyle = ParameterStyle.WRAPPED)
	public FormTemplateReference getFormTemplate(@WebParam(name = "templateId") String templateId)
	{
		try
		{
			SelfServicePrincipal principal = FormServiceAuthentication.createCredentials(wsContext.getMessageContext());
			assertCredentials(principal);
			
			Organization org = getOrganization(principal.getName());	
	
			FormTemplate template = FormService.getFormTemplate(templateId, true);
			if(template == null)
			{
				throw new SelfServiceException("The specified form template was not found!");
			}
	
			// Here the association check runs before the type check, the reverse of
			// updateFormTemplate. A caller asking for another organization's template therefore
			// gets the not-associated error first.
			if(!isAssociated(org, template))
			{
				throw new SelfServiceException("The specified form template is not associated with your account!");
			}
	
			if(!(template instanceof GoProFormTemplate))
			{
				throw new SelfServiceException("The specified template is not a GoPro Form template.");
			}
	
			FormTemplateReference ref = new FormTemplateReference();
			ref.setId(template.getId());
			ref.setSubject(template.getSubject());
			ref.setCategory(template.getCategory());
			ref.setDescription(template.getDescription());
			ref.setVisible(template.isVisible());
			ref.setTemplateFiles(template.getTemplateFiles());
			ref.setDateCreated(new Date(template.getDateCreated()));
			ref.setDateModified(new Date(template.getDateModified()));
			
			return ref;
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	
	@WebMethod(operationName = "getFormTemplateFiles",
			action = NS + "getFormTemplateFiles")
	@WebResult(
			name = "getFormTemplateFilesResult", 
			targetNamespace = NS)
	@SOAPBinding(
			style = Style.DOCUMENT, 
			use = Use.LITERAL, 
			parameterStyle = ParameterStyle.WRAPPED)
	public List<FormTemplateFile> getFormTemplateFiles(@WebParam(name = "templateId") String templateId)
	{
		try
		{
			SelfServicePrincipal principal = FormServiceAuthentication.createCredentials(wsContext.getMessageContext());
			assertCredentials(principal);
	
			Organization org = getOrganization(principal.getName());	
	
			FormTemplate template = FormService.getFormTemplate(templateId, true);
	    			
			if(template == null)
			{
				throw new SelfServiceException("The Form template specified was not found!");
			}
	
			if(!isAssociated(org, template))
			{
				throw new SelfServiceException("The specified form template is not associated with your account!");
			}
	
	
			// No template type check is made here, so files of any template type the organization
			// is linked to are returned.
			return template.getTemplateFiles();
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	
	//
	// Private helper methods
	//
	private final void assertCredentials(SelfServicePrincipal principal) throws SelfServiceException
	{
		// Shared by every operation after createCredentials. It turns a false validation result
		// into a SelfServiceException, which the caller then wraps as a RuntimeException.
		if(!FormServiceAuthentication.validateCredentials(principal))
		{
			throw new SelfServiceException("Authentication failed!");
		}
	}
	
	
	/**
	 * Compares the organization's id against each of the template's organization ids in turn. A
	 * template with no organization ids is associated with no one.
	 */
	private final boolean isAssociated(Organization org, FormTemplate template)
	{
		for(String id: template.getOrganizationIds())
		{
			if(id.equals(org.getId())) return true;
		}
		
		return false;
	}
	
	
	/**
	 * The checks run in order (exists, not deleted, remote templates enabled), and the first one
	 * that fails decides the error message.
	 */
	private Organization getOrganization(String organizationId) throws SelfServiceException
	{
		Organization org = ConfigService.getOrganization(organizationId);
		if(org == null)
		{
			throw new SelfServiceException("The specified organization was not found!");
		}
		if(org.isDeleted())
		{
			throw new SelfServiceException("The specified organization has been deleted!");
		}
	
		if(!org.isRemoteTemplatesEnabled())
		{
			throw new SelfServiceException("Remote access for this organization has been disabled!");
		}
	
		return org;	
	}
	
	
	private byte[] getPdfVersion(byte[] stream, Organization org) throws SelfServiceException
	{
		try
		{
			byte[] results = null;
			
			if(stream != null && org != null)
			{
				Document xmlDoc = FormsUtil.createDocument(stream);
				// Matches every VALUE element at any depth under a FIELDS element of any SECTION.
				// A value wholly inside square brackets, such as "[Name]", is blanked, while
				// "a[1]" is kept because it does not start with a bracket.
				String xpathQuery = "//SECTIONS/SECTION/FIELDS//VALUE";
				List<Element> list = FormQueryUtil.selectNodes(xmlDoc, xpathQuery, false); 
	
				// Clear placeholder values written as "[...]"
				if(list != null && list.size() > 0)
				{
					for(Element el: list)
					{
						String val = el.getText();
						if(val != null && val.startsWith("[") && val.endsWith("]"))
						{
							el.setText("");
						}
					}
				}
	
	
				DateFormat df = LocaleUtil.getTimeFormat();
				// The current time, in LocaleUtil's time format, and the organization subject are
				// added as SUBMITTED and ORGANIZATION attributes on the root element before
				// transformation.
				xmlDoc.getRootElement().addAttribute("SUBMITTED", df.format(new Date()));
				xmlDoc.getRootElement().addAttribute("ORGANIZATION", org.getSubject());
	
				PDFProperties props = new PDFProperties();
				FOPTransformer fop = new FOPTransformer(props);
				// The preview always renders with the SINGLE XSL-FO type and the V1 form type,
				// whatever schema version the data has.
				results = fop.transFormToPDF(xmlDoc, FormTemplateExtras.XSLFoType.SINGLE, GoProFormType.GOPRO_FORM_V1);
			}
			
			return results;
		}
		catch(FormException ex)
		{
			// Only FormException is rewrapped as SelfServiceException. Other exceptions pass
			// through unchanged to getPdfPreview, which wraps them as RuntimeException.
			throw new SelfServiceException(ex);
		}
	}
}
