/*
 * Backs the admin form for creating and editing a configuration list. queryOpen loads the list by
 * document id into the fields and also sets is_statuslist and is_caselist. doXML appends the
 * list's non-deleted items, every status type, and the two default statuses stored on the case
 * list. querySave requires a name. doSave builds or loads the list, keeps two metadata entries on
 * the StatusList.CASES list, stores the list through ConfigService and picks a redirect from
 * save_action.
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
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class WebList extends WebForm {
        
    public WebList() {
        
        add(new Field("name", true));
        add(new Field("description"));
        add(new Field("default_id"));
        add(new Field("is_statuslist", 2));
        add(new Field("save_action"));
    }
    
    @Override
    public void doSave(WebContext context, Form data) throws BirdException {
        
        try {
            net.torterex.selfservice.data.List list = null;
            
            // Only create and edit produce a list; in any other mode list stays null and nothing
            // is stored.
            if (data.isCreate()) list = new net.torterex.selfservice.data.List();
            else if (data.isEdit()) list = ConfigService.getList(data.getID());

            if ((data.isCreate() || data.isEdit()) && list != null) {
                
                // The case list master keeps its default statuses as metadata
                if (StatusList.CASES.equals(list.getId())) {
                
                    // These two values are not among the fields registered in the constructor and
                    // are read straight from the posted data.
                    String defaultNotSubmitted = data.getString("default_not_submitted_id");
                    String defaultSubmitted = data.getString("default_submitted_id");

                    MetaData metaNotSubmitted = list.getMetaDataByKey("caselist.notsubmitted");
                    MetaData metaSubmitted = list.getMetaDataByKey("caselist.submitted");

                    // A missing entry is created with the list id as its reference and appended to
                    // the list's metadata; an existing one gets the new value and is flagged
                    // dirty.
                    if (metaNotSubmitted == null) {
                        metaNotSubmitted = new MetaData("caselist.notsubmitted", defaultNotSubmitted);
                        metaNotSubmitted.setReferenceId(list.getId());
                        list.getMetadata().add(metaNotSubmitted);
                    } else {
                        metaNotSubmitted.setValue(defaultNotSubmitted);
                        metaNotSubmitted.setDirty(true);
                    }

                    if (metaSubmitted == null) {
                        metaSubmitted = new MetaData("caselist.submitted", defaultSubmitted);
                        metaSubmitted.setReferenceId(list.getId());
                        list.getMetadata().add(metaSubmitted);
                    } else {
                        metaSubmitted.setValue(defaultSubmitted);
                        metaSubmitted.setDirty(true);
                    }
                }                
            
                list.setSubject(data.getString("name"));
                list.setDescription(data.getString("description"));
                // An empty default_id keeps the current default, so this form cannot clear a
                // list's default.
                if (!"".equals(data.getString("default_id"))) {
                    list.setDefaultId(data.getString("default_id"));
                }

                if (data.isCreate()) ConfigService.createList(list);
                else if (data.isEdit()) ConfigService.updateList(list);
            }                
			
            // On create the user goes to the new list's edit page, on edit with "save" back to the
            // same page, and with "save-close" to the lists page; any other action sets no
            // redirect.
            String saveaction = data.getString("save_action");

            if (data.isCreate()) {
                context.setRedirectPage("ss:list", "edit&id=" + list.getId());
            } else if (data.isEdit() && "save".equals(saveaction) && list != null) {
                context.setRedirectPage("ss:list", "edit&id=" + list.getId());
            } else if ("save-close".equals(saveaction)) {
                context.setRedirectPage("ss:lists");
            }
                
		} catch (ConfigException ex) {
            // A ConfigException becomes a form message and skips the redirect, while other service
            // failures are rethrown.
            data.setError(ex.getMessage());
        } catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
    }
    
    @Override
    protected void doXML(WebContext context, Form data) throws BirdException {
        super.doXML(context, data);

        try {
            Element el = context.getRootElement().addElement("static");
            // On create there is usually no stored list, so only the status types are emitted.
            net.torterex.selfservice.data.List list = ConfigService.getList(data.getID());

            if (list != null) {

                // Items flagged deleted are skipped, and each remaining item contributes its own
                // XML.
                for (ListItem item : list.getListItems()) {
                    if (!item.isDeleted()) {
                        el.add(item.getXml());
                    }
                }
            }

            // Display status types
            for (StatusListItem.Status status : StatusListItem.Status.values()) {
                Element el1 = el.addElement("statustype");
                el1.setText(status.toString());
            }

            // The case list master keeps its default statuses as metadata
            if (list != null && StatusList.CASES.equals(list.getId())) {
                MetaData metaNotSubmitted = list.getMetaDataByKey("caselist.notsubmitted");
                MetaData metaSubmitted = list.getMetaDataByKey("caselist.submitted");

                // Each default is emitted only when its metadata exists and StringUtil.isValid
                // accepts its value.
                if (metaNotSubmitted != null && StringUtil.isValid(metaNotSubmitted.getValue())) {
                    el.addElement("default_notsubmitted").setText(metaNotSubmitted.getValue());
                }

                if (metaSubmitted != null && StringUtil.isValid(metaSubmitted.getValue())) {
                    el.addElement("default_submitted").setText(metaSubmitted.getValue());
                }
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
    
    @Override
    public boolean queryOpen(WebContext context, Form data) throws BirdException {
        super.queryOpen(context, data);
        
        try {

            // In create mode nothing is loaded and the page opens with empty fields.
            if (data.isOpen() || data.isEdit()) {
                net.torterex.selfservice.data.List list = ConfigService.getList(data.getID());

                if (list != null) {
                    data.put("name", list.getSubject());
                    data.put("description", list.getDescription());
                    data.put("default_id", list.getDefaultId());
                    data.put("is_statuslist", list instanceof StatusList);
                    // is_caselist is true only for a StatusList whose id equals StatusList.CASES.
                    data.put("is_caselist", list instanceof StatusList && StatusList.CASES.equals(list.getId()));
                } else {
                    // Returning false for an unknown id stops the page from opening.
                    return false;
                }
            }

            return true;
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }       
    }
    
    @Override
    public boolean querySave(WebContext context, Form data) throws BirdException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
        
        // The name is the only check; its message comes from the "portal.exception" bundle in the
        // session locale.
        if (data.getString("name").equals("")) {
            data.setError(rb.getString("list.name"));
            return false;
        }
        
        return true;
    }
}
