/*
 * Lists companies on an admin page. Every organization that is not deleted is added to the static
 * element, then either all companies or, under a filter, one organization's companies are passed
 * to showList. Deletion goes through UserService, and service errors are rethrown as
 * BirdException.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;

public class WebCompanyList extends WebBaseList {
	@Override
	public void doGet(WebContext context) throws BirdException{
		super.doGet(context);
		try {
			List<Organization> organizationList = ConfigService.getOrganizations();
			// Deleted organizations are removed before output, so only live organizations reach
			// the page.
			BaseDocumentUtil.removeDeletedDocuments(organizationList);
			for (Organization o : organizationList)
				getStaticElement().add(o.getXml());			
			
			// When a filter is active, doFilter supplies the list instead, so the full company
			// list is not loaded here.
			if(!isFilter()){
				List<Company> list = UserService.getCompanies();
				showList(list);
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}
	
	@Override
	protected void doDelete(WebContext context, String documentId) throws BirdException {
		try {
			UserService.deleteCompany(documentId);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (UserException ex) {
			throw new BirdException(ex);
		}
	}

	@Override
	protected void doFilter(WebContext context, String filter, String key) throws BirdException {
		try {
			// The key identifies the organization whose companies are shown.
			List<Company> list = UserService.getCompaniesByOrganization(key);
			showList(list);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

}
