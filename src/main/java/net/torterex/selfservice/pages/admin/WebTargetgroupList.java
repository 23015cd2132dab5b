/*
 * Admin page that lists target groups. On a GET it loads every group, drops the deleted ones and
 * those generated from contacts, and passes the rest to the inherited list display. Delete
 * requests go straight to the target group service. The "userview" filter adds one group's XML,
 * plus a "users" element holding each member's XML, to the static element. Service exceptions are
 * wrapped in BirdException.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.util.BaseDocumentUtil;

import org.dom4j.Element;

public class WebTargetgroupList extends WebBaseList{
	
	@Override
	public void doGet(WebContext context) throws BirdException {
		super.doGet(context);
		try {
			List<TargetGroup> list = TargetgroupService.getTargetGroups();
			// The list is pruned in place, so the loop below only sees what this call leaves
			// behind.
			BaseDocumentUtil.removeDeletedDocuments(list);
			// Hide targetgroups that have been generated from contacts
			for (Iterator<TargetGroup> it = list.iterator(); it.hasNext();) {
				TargetGroup group = it.next();
				if (TargetGroup.Generator.CONTACTS.equals(group.getGenerator())) {
					// Removing through the iterator, not the list, avoids a
					// ConcurrentModificationException from the running iteration.
					it.remove();
				}
			}
			showList(list);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (TargetGroupException ex) {
			throw new BirdException(ex);
		}
	}
	
	@Override
	protected void doDelete(WebContext context,String documentId) throws BirdException {
		try {
			TargetgroupService.deleteTargetGroup(documentId);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (TargetGroupException ex) {
			throw new BirdException(ex);
		}
	}
	
	@Override
	protected void doFilter(WebContext context, String filter, String key) throws BirdException {
        try {
        	// Only "userview" is handled. Any other filter value, or a key that yields a null
        	// group, adds nothing to the page.
        	if("userview".equals(filter)){
        		TargetGroup group = TargetgroupService.getTargetGroup(key, true);
        		if(group!=null){
        			getStaticElement().add(group.getXml());
        			Element el = getStaticElement().addElement("users");
        			for(TargetGroupUser user :group.getGroupUsers()){
        				el.add(user.getXml());
        			}
        		}
        	}
		} catch (TargetGroupException ex) {
			throw new BirdException(ex);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}
	
}
