/*
 * Shows one memo of a case, chosen by the id parameter, following the same load, read-check and
 * redirect flow as the email page, with an audit log entry on a permission failure. It also marks
 * the memo XML with an edit attribute from the user's write permission. It always tries to name an
 * author: a localized case-worker title with the organization name for isFromGoPro memos, the
 * creator's full name for memos by others, or the viewer's own name.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.DocumentSecurityException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.DocumentSecurityUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class MemoPage extends BasePage {
	public static final String pageName = "memo.html";	
		
	public void doGet(WebContext context) throws BirdException {
		// Becomes true only after the memo and case XML are in dataroot; otherwise the request is
		// sent to mycases.html.
		boolean isValidRequest = false;		
		String memoId = context.getRequest().getParameter("id");
		
		try {						
			if (StringUtil.isValid(memoId)) {				
				SubDocument doc = CaseService.getSubDocument(memoId, false);				
				if (doc != null && doc instanceof Memo) {							
					User currentUser = getCurrentUser(context);
					DocumentSecurityUtil.validatePermission(doc, currentUser, AccessControl.Permission.READ);
										
					BaseCase bc = CaseService.getCase(doc.getCaseId());					
					if (bc != null) {
						
						// Write permission only sets the edit flag for display; read permission
						// was already required above.
						boolean isEditable = DocumentSecurityUtil.getDocumentPermission(AccessControl.Permission.WRITE, currentUser, doc);
						
						Element el = doc.getXml();
						el.addAttribute("edit", String.valueOf(isEditable));
																											
						if (doc.isFromGoPro()) {
							Organization org = ConfigService.getOrganization(bc.getOrganizationId());					
							
							// Builds the title as the sub.caseworker text from the portal.common
							// bundle, looked up with the request, followed by a space and the
							// organization's subject.
							String caseWorkerTitle = LocaleUtil
								.getResourceBundle("portal.common", context.getRequest())
								.getString("sub.caseworker") + " " + org.getSubject();
					
							el.addElement("author").setText(caseWorkerTitle);							
						} else if (!currentUser.getId().equals(doc.getCreatedById())) {							
							User author = UserService.getUser(doc.getCreatedById()); 
							if (author != null) {
								el.addElement("author").setText(author.getFullname());
							}							
						} else {
							// The viewer wrote the memo, so their own name is used without another
							// user lookup.
							el.addElement("author").setText(currentUser.getFullname());
						}
															
						dataroot.add(el);
						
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
			// The audit entry is saved before the warning and redirect; if saving fails, the
			// wrapped error is thrown and no redirect happens.
			AuditLogEntry entry = new AuditLogEntry(memoId, AuditLogEntry.DataType.MEMO, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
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
