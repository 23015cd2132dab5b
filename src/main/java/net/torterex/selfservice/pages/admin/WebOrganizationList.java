/*
 * Admin list page of organizations. doGet loads the organizations through ConfigService, drops
 * those flagged deleted, and shows the rest. doDelete removes one organization and then its form
 * template links.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.OrganizationException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.BaseDocumentUtil;

public class WebOrganizationList extends WebBaseList {
  
  @Override
  public void doGet(WebContext context) throws BirdException {
    super.doGet(context);
    
    try {
      List<Organization> list = ConfigService.getOrganizations();
      BaseDocumentUtil.removeDeletedDocuments(list);
      showList(list);
      
    } catch(SelfServiceException ex) {
      throw new BirdException(ex);
    }
  }
  
  @Override
  protected void doFilter(WebContext context, String filter, String key) throws BirdException {
  }

  @Override
  protected void doDelete(WebContext context, String documentId) throws BirdException {
    // The organization is deleted before its form template links. If that first call throws, the
    // links are left in place.
    try {
      ConfigService.deleteOrganization(documentId);
      FormService.deleteFormTemplateLinks(documentId);
    } catch(SelfServiceException ex) {
      throw new BirdException(ex);
    } catch(OrganizationException ex) {
      throw new BirdException(ex);
    }
  }

}
