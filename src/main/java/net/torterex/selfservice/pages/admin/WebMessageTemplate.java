/*
 * Backs the admin form for message templates, which hold a title, description, category, subject
 * and body. queryOpen fills the fields from the stored template on open or edit, and on create it
 * fills subject and body with defaults from the "portal.messages" bundle. doXML lists the
 * non-deleted items of the message template category list. querySave checks the required values,
 * and doSave creates or updates the template through ConfigService and returns to the template
 * list.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.List;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

public class WebMessageTemplate extends WebForm {

    public WebMessageTemplate() {
        add(new Field("title", true));
        add(new Field("description", 0));
        add(new Field("category", 0, true));
        add(new Field("subject", 0, true));
        add(new Field("body", 0, true));
    }

	@Override
    public void doSave(WebContext context, Form data) throws BirdException {
        try {
            MessageTemplate mt = null;

            // Create starts from an empty template and edit loads the stored one by the form's
            // document id.
            if (data.isCreate()) {
                mt = new MessageTemplate();
            } else if (data.isEdit()) {
                mt = ConfigService.getMessageTemplate(data.getID());
            }

            // All five fields are copied, so an edit overwrites every stored value with the posted
            // one.
            if (data.isCreate() || data.isEdit()) {
                mt.setTitle(data.getString("title"));
                mt.setDescription(data.getString("description"));
                mt.setCategoryId(data.getString("category"));
                mt.setSubject(data.getString("subject"));
                mt.setBody(data.getString("body"));
            }

            if (data.isCreate()) {
                ConfigService.createMessageTemplate(mt);
            } else if (data.isEdit()) {
                ConfigService.updateMessageTemplate(mt);
            }
            
            // The redirect to the template list is set whatever the mode.
            context.setRedirectPage("ss:messagetemplatelist");                
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
    
    @Override
    public boolean queryOpen(WebContext context, Form data) throws BirdException {
        super.queryOpen(context, data);
        
        try {
            if (data.isOpen() || data.isEdit()) {
                MessageTemplate mt = ConfigService.getMessageTemplate(data.getID());
                
                // A missing template leaves the fields empty but still opens the page.
                if (mt != null) {
                    data.put("title", mt.getTitle());
                    data.put("description", mt.getDescription());                    
                    data.put("category", mt.getCategoryId());
                    data.put("subject", mt.getSubject());
                    data.put("body", mt.getBody());
                }
            } else if (data.isCreate()) {
                
                // Set default values for subject & body
                ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
                
                // This bundle is fetched without the session locale, unlike the validation
                // messages in querySave; getStringSafe is also given the bundle name.
                data.put("subject", LocaleUtil.getStringSafe(rb, "application.new.subject", "portal.messages"));
                data.put("body", LocaleUtil.getStringSafe(rb, "application.new.body", "portal.messages"));
            }
            
            return true;
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
    
	@Override
    public boolean querySave(WebContext context, Form data) throws BirdException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
        
        // The raw posted category value is stored back unchanged.
        data.put("category", data.get("category"));
        
        // Checks run in the order title, subject, category, body, and the first failure wins; the
        // subject and category messages are fixed English text, while the other two come from the
        // bundle.
        if (data.getString("title").equals("")) {
            data.setError(rb.getString("ann.title"));
            return false;
        }

        if (data.getString("subject").equals("")) {
            data.setError("Subject cannot be empty");
            return false;
        }

        if (data.getString("category").equals("")) {
            data.setError("You must select a category");
            return false;
        }
        
        if (data.getString("body").equals("")) {
            data.setError(rb.getString("ann.body"));
            return false;
        }

        return true;
    }
    
	@Override
    protected void doXML(WebContext context, Form data) throws BirdException {
        super.doXML(context, data);

        try {
            // The category list is rebuilt from ConfigService on every render, so new categories
            // appear without a restart.
            Element el = context.getRootElement().addElement("static");
            
            // Add the items of the category master list
            List categoryList = ConfigService.getList(StatusList.MESSAGE_TEMPLATE_CATEGORIES);

            // Each non-deleted category becomes a "category" element with its subject as text and
            // its id as an attribute.
            for (ListItem item : categoryList.getListItems()) {
                if (!item.isDeleted()) {
                    Element elCategory = el.addElement("category");
                    elCategory.setText(item.getSubject());
                    elCategory.addAttribute("id", item.getId());
                }
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
}
