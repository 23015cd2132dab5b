/*
 * Implements the form template renderer interface for these templates. Each doRender overload
 * builds a new template element and appends it to root, holding either a template with an
 * organization or a saved application with its template, and returns true. Neither doSave overload
 * writes any data. They only reject a send whose template has a date restriction that no longer
 * holds, using a localized message from the portal.messages bundle.
 */
package net.torterex.selfservice.impl.renderers;

import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;

import java.util.ResourceBundle;

import net.torterex.selfservice.IFormTemplateRenderer;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.FormDeadlineException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LotusFormRenderer implements IFormTemplateRenderer {

    @Override
    public boolean doRender(WebContext context, Element root, FormTemplate formTemplate, Organization organization) throws SelfServiceException {
        // Each call adds exactly one template element to root, with the template XML first and the
        // organization XML second.
        Element el = DocumentHelper.createElement("template");
        el.add(formTemplate.getXml());
        el.add(organization.getXml());
        
        root.add(el);
        
        return true;
    }

    @Override
    public boolean doRender(WebContext context, Element root, ApplicationForm form) throws SelfServiceException {
        FormTemplate formTemplate = FormService.getFormTemplate(form.getFormtemplateId(), false); 
        Element el = DocumentHelper.createElement("template");
        // The application XML comes before its template XML here, which is the reverse of the
        // order in the other overload.
        el.add(form.getXml());
        el.add(formTemplate.getXml());
        
        root.add(el);
        
        return true;
    }

    @Override
    /** Check for date restrictions on a form save by the user
     * 
     * @param context
     * @param data
     * @param formTemplate
     * @param organization
     * @param status
     * @throws SelfServiceException
     * @throws FormDeadlineException 
     */
    public void doSave(WebContext context, Form data, FormTemplate formTemplate, Organization organization , FormStatus status) throws SelfServiceException, FormDeadlineException {
        // Only a SEND status counts as finalizing, so any other status passes with no checks.
        boolean isFinalized = FormStatus.SEND.equals(status);
        
        // Both conditions must hold, so a template without a date restriction is accepted however
        // its date range check would turn out.
        if (isFinalized && (formTemplate.isDateRestricted() && ! formTemplate.isWithinDateRestriction())) {
            // The message text comes from the form.expired key, resolved against the current
            // request.
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
            throw new FormDeadlineException(rb.getString("form.expired"));
        }
    }

    @Override
    /** Check for date restrictions when saving an application document
     * 
     * @param context
     * @param data
     * @param form
     * @param status
     * @throws SaveConflictException
     * @throws SelfServiceException
     * @throws FormDeadlineException 
     */
    public void doSave(WebContext context, Form data, ApplicationForm form, FormStatus status) throws SaveConflictException, SelfServiceException, FormDeadlineException {
        boolean isFinalized = FormStatus.SEND.equals(status);
        
        FormTemplate formTemplate = FormService.getFormTemplate(form.getFormtemplateId(), false); 
        
        // Applies the same deadline check as the template overload, using the application's own
        // template.
        if (isFinalized && (formTemplate.isDateRestricted() && ! formTemplate.isWithinDateRestriction())) {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
            throw new FormDeadlineException(rb.getString("form.expired"));
        }   
    }
}
