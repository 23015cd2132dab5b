/*
 * Backs the admin form for creating and editing a guidance entry that belongs to a form template.
 * queryOpen fills the fields from a stored template and guidance, using the request parameter
 * "template_id" on create and "tid" on edit or open. doXML appends a "static" element with the
 * template's sections, which only GoPro templates have, and an icon list read from a bundled XML
 * resource. querySave checks the posted values and returns false with a localized message on the
 * first failure. doSave loads the parent template, builds or looks up the guidance, copies the
 * fields into it, stores it through FormService and redirects back to the template's guidance
 * anchor.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.GuidanceException;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.SaxReader;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WebGuidance extends WebForm {

    /**
     * Registers the form fields; their names are the keys that every method below reads and writes
     * through data.
     */
    public WebGuidance() {
        add(new Field("template-id"));
        add(new Field("section-id"));
        add(new Field("subject",true));
        add(new Field("description"));
        add(new Field("weblink"));
        add(new Field("image-path"));
        add(new Field("is-expanded", 2));
        add(new Field("is-goproform", 2));
    }
    
    @Override
    public void doSave(WebContext context, Form data) throws BirdException {
        
        try {
            // get formtemplate object identified by formtemplate ID
            String templateId = data.getString("template-id");
            
            FormTemplate ft = FormService.getFormTemplate(templateId, true);
            FormGuidance gd = null;
                    
            // A missing parent template aborts the save with an exception, not a form error, so
            // nothing is created or redirected.
            if (ft == null) { 
                throw new BirdException("The parent form template was not found!");
			}
            
            // get the guidance object
            if (data.isCreate()) {
                gd = new FormGuidance();
                // A new guidance is tied to its parent only through the template id, which is set
                // before createGuidance is called.
                gd.setFormtemplateId(ft.getId());
            }
            else if (data.isEdit()) {
                // On edit the guidance is found inside the template by the form's document id; a
                // null result skips the writes below, but the redirect still happens.
                gd = ft.getGuidance(data.getID());
			}
			
            // Any mode other than create or edit, or an edit whose guidance was not found, falls
            // through to the redirect without storing anything.
            if ((data.isCreate() || data.isEdit()) && gd != null) {
                gd.setSubject(data.getString("subject", null));
                gd.setBody(data.getString("description", null));
                gd.setSectionId(data.getString("section-id", null));
                gd.setExpanded(data.getBoolean("is-expanded"));
                gd.setImage(data.getString("image-path", null));
                gd.setUrlLink(data.getString("weblink", null));

                // The same mode flags that chose new-versus-lookup also choose
                // create-versus-update, so the two always match.
                if (data.isCreate()) FormService.createGuidance(gd); 
                else if (data.isEdit()) FormService.updateGuidance(gd);
			}
            
            // redirect back to FormTemplate
            context.setRedirectPage("ss:formtemplate", "edit&id=" + ft.getId() + "#guidance");
		} 
		catch (SelfServiceException ex) { 
            // Service failures become framework exceptions, while a GuidanceException (next catch)
            // stays on the form as a message; in both cases the redirect line is not reached.
            throw new BirdException(ex); 
		}
		catch (GuidanceException ex) {
                data.setError(ex.getMessage());
		}
    }
    
    @Override
     protected void doXML(WebContext context, Form data) throws BirdException {
        // The base XML is built first, and the "static" element is then appended under the same
        // root.
        super.doXML(context, data);
        
        Element el = context.getRootElement().addElement("static");
        
        try {
            String templateId = null;
            
            // On create the id comes from the query parameter and falls back to the posted
            // template-id field when that parameter is absent.
            if (data.isCreate()) {
                templateId = context.getRequest().getParameter("template_id");                
                if (templateId == null) {
                    templateId = data.getString("template-id");
                }
                
            } else if (data.isEdit() || data.isOpen()) {
                templateId = context.getRequest().getParameter("tid");
            }
            
            if (templateId != null) {
                FormTemplate ft = FormService.getFormTemplate(templateId, true);
                // Both fields are rewritten from the resolved template, so is-goproform reflects
                // the template's actual type.
                data.put("template-id", ft.getId());
                data.put("is-goproform", ft instanceof GoProFormTemplate);

                if (ft instanceof GoProFormTemplate) {

                    // add sections
                    Hashtable<String, String> sectionList = ((GoProFormTemplate) ft).getSections();

                    // Hashtable enumeration order is unspecified, so section elements come out in
                    // no fixed order.
                    Enumeration<String> keys = sectionList.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();

                        // add section list
                        Element elk = el.addElement("section");
                        elk.addAttribute("fulltext", sectionList.get(key));
                        // The full section text goes in the attribute, and the element text is
                        // shortened by StringUtil.shortenText with a limit of 50.
                        elk.setText(StringUtil.shortenText(sectionList.get(key), 50));
                        elk.addAttribute("id", key);
                    }
                }
            }
            
            // Prepare icon list
            InputStream in = WebGuidance.class.getResourceAsStream("/net/torterex/selfservice/files/guidance-icons.xml");
            Document docIcons;
            // The icon file is parsed on every request, and the stream is closed in finally even
            // when parsing throws.
            try {
                SAXReader reader = SaxReader.createReader();
                docIcons = reader.read(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
            java.util.List<Element> iconList = docIcons.getRootElement().selectNodes("icon");
            
            for (Iterator<Element> it = iconList.iterator(); it.hasNext();) { 
                // detach removes the icon from the parsed document; dom4j refuses to add a node
                // that still has a parent.
                Node elIcon = it.next().detach();
                // Title example: a value "icon-arrow-up" loses every "icon" to give "-arrow-up",
                // hyphens become spaces to give " arrow up", and capitalize turns that into "
                // Arrow Up", keeping the leading space.
                String icon = elIcon.valueOf("@value");
                ((Element)elIcon).addAttribute("title", WordUtils.capitalize(icon.replace("icon", "").replace("-", " ")));
                el.add(elIcon);                
            }
            
		} 
		catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} 
		catch (FormException ex) {
			throw new BirdException(ex);        
        }
        catch (DocumentException ex) {
            throw new BirdException(ex);
        } 
        catch (SAXException ex) {
            throw new BirdException(ex);
        }
    }
    
    @Override
    public boolean queryOpen(WebContext context, Form data) throws BirdException {
        // The result of the base call is not used; this method returns true unless an exception is
        // thrown.
        super.queryOpen(context, data);

        try {
            if (data.isCreate()) {
                
                String templateId = context.getRequest().getParameter("template_id");
                
                // Without a template_id parameter the create form opens with its template fields
                // unset.
                if (templateId != null) {
                    FormTemplate ft = FormService.getFormTemplate(templateId, false);

                    // An unknown template id throws instead of setting a form error.
                    if (ft == null) {
                        throw new BirdException("Invalid template Id");
                    }

                    data.put("template-id", ft.getId());
                    data.put("is-goproform", ft instanceof GoProFormTemplate);
                }
            } else if (data.isEdit() || data.isOpen()) {

                String templateId = context.getRequest().getParameter("tid");

                if (templateId != null) {
                    FormTemplate ft = FormService.getFormTemplate(templateId, false);

                    if (ft == null) {
                        throw new BirdException("Invalid template Id");
                    }

                    FormGuidance gd = ft.getGuidance(data.getID());

                    // If the template has no guidance with this id, the fields stay unset and the
                    // page still opens.
                    if (gd != null) {
                        data.put("template-id", ft.getId());
                        data.put("is-goproform", ft instanceof GoProFormTemplate);
                        data.put("subject", gd.getSubject());
                        data.put("section-id", gd.getSectionId());
                        data.put("description", gd.getBody());
                        data.put("weblink", gd.getUrlLink());
                        data.put("image-path", gd.getImage());
                        data.put("is-expanded", gd.isExpanded());
                    }
                }
            }

            return true;
        }
        catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
    
    @Override
    public boolean querySave(WebContext context, Form data) throws BirdException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
        
        // Rewrites the posted value as the boolean that getBoolean derives from it, so later reads
        // see a boolean.
        data.put("is-expanded", data.getBoolean("is-expanded"));
        
        // A posted section-id marks the form as a GoPro form; this method only ever sets that flag
        // to true.
        if (data.contains("section-id")) {
            data.put("is-goproform", true);
        }
        
        // The checks run in order and the first failure wins.
        if (data.getString("template-id").equals("")) {
            data.setError(rb.getString("gd.template"));
            return false;
        }

        if (data.getString("subject").equals("")) {
            data.setError(rb.getString("gd.subject"));
            return false;
        }

        // At least one of description or weblink is required; for example, a subject with both
        // left empty fails with gd.missing.
        if (data.getString("description").equals("") && data.getString("weblink").equals("")) {
            data.setError(rb.getString("gd.missing"));
            return false;
        }

        return true;
    }
}
