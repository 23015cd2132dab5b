/*
 * Admin page that lists message templates. doGet loads every template, removes the deleted ones
 * through BaseDocumentUtil and passes the rest to the inherited showList. doDelete deletes one
 * template by id and wraps a SelfServiceException in a BirdException. doFilter has an empty body.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.BaseDocumentUtil;

public class WebMessageTemplateList extends WebBaseList {

    @Override
    public void doGet(WebContext context) throws BirdException {
        // The base page runs its GET handling before the templates are shown.
        super.doGet(context);

        try {
            List<MessageTemplate> list = ConfigService.getMessageTemplates();            
            BaseDocumentUtil.removeDeletedDocuments(list);
            showList(list);
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }

    @Override
    protected void doDelete(WebContext context, String documentId) throws BirdException {
        try {
            ConfigService.deleteMessageTemplate(documentId);                
        } catch (SelfServiceException ex) { 
            throw new BirdException(ex); 
        }
    }

    @Override
    protected void doFilter(WebContext context, String filter, String key) throws BirdException {}
}
