/*
 * Shows a single email belonging to a case, chosen by the id request parameter. The document is
 * loaded and checked to be an Email, and read permission for the current user is validated before
 * anything is added to dataroot. After that the email XML (with an author element when someone
 * else wrote it), the parent case XML and the case's response count are output. Any request that
 * does not get that far is redirected to mycases.html, and a permission failure is also written to
 * the audit log.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.DocumentSecurityException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.DocumentSecurityUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class EmailPage extends BasePage {
	public static final String pageName = "email.html";

	public void doGet(WebContext context) throws BirdException {
		// Set only once all the data is in dataroot; any earlier exit leaves it false and triggers
		// the redirect below.
		boolean isValidRequest = false;
		String emailId = context.getRequest().getParameter("id");
		
		try {			
			if (StringUtil.isValid(emailId)) {				
				SubDocument doc = CaseService.getSubDocument(emailId, false);				
				if (doc != null && doc instanceof Email) {										
					User currentUser = getCurrentUser(context);
					DocumentSecurityUtil.validatePermission(doc, currentUser, AccessControl.Permission.READ);
					
					BaseCase bc = CaseService.getCase(doc.getCaseId());					
					if (bc != null) {																
						// The author name is looked up only when the viewer did not create the
						// email; if the creator is not found, no author element is added.
						if (!currentUser.getId().equals(doc.getCreatedById())) {							
							Element el = doc.getXml();								
							User author = UserService.getUser(doc.getCreatedById()); 
							if (author != null) {
								el.addElement("author").setText(author.getFullname());
							}
							dataroot.add(el);	
						} else {
							dataroot.add(doc.getXml());	
						}	
						
						isValidRequest = true;
						int otherCount = bc.getResponseCount();					
						dataroot.addAttribute("othercount", String.valueOf(otherCount));
						dataroot.add(bc.getXml());
					}
				}
			}
						
			if (!isValidRequest) {
				redirect(context, "mycases.html");
			}				
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (DocumentSecurityException ex) {
			AuditLogEntry entry = new AuditLogEntry(emailId, AuditLogEntry.DataType.EMAIL, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
			try {
				LogService.createLogEntry(entry);
			} catch (SelfServiceException sex) { 
				throw new BirdException(sex); 
			}
			log.warn(ex.getMessage());
			redirect(context, "mycases.html");
		}
	}
	
	public void doPost(WebContext context) throws BirdException {
		
	}
}
