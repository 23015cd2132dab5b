/*
 * Logs the current user out: an audit entry with the user's id and remote address is saved, then
 * the session is ended. On servers reporting themselves as WebSphere the session is not
 * invalidated; the page instead outputs a websphere flag and a redirect path for the view.
 * Elsewhere the session is invalidated and the request is redirected to index.html.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.LogService;

public class LogoutPage extends BasePage {
	public static final String pageName = "logout.html";

	public void doGet(WebContext context) throws BirdException {
		try {
			User user = getCurrentUser(context);
			
			AuditLogEntry logoutEntry = new AuditLogEntry();
			logoutEntry.setAction(AuditLogEntry.Action.LOGOUT);
			logoutEntry.setDataType(AuditLogEntry.DataType.USER);
			logoutEntry.setDocumentId(user.getId());
			logoutEntry.setIp(context.getRequest().getRemoteAddr());
			
			// Saved before the session is touched, so a logging failure throws before any logout
			// step runs.
			LogService.createLogEntry(logoutEntry);									
			
			boolean isWebSphere = isWebSphere(context.getSession().getServletContext());						
			if (isWebSphere) {
				String redirectPage = context.getRequest().getContextPath() + "/web/index.html";
				dataroot.addElement("websphere").setText("true");			
				dataroot.addElement("redirect").setText(redirectPage);
			} else {
				HttpSession session = context.getRequest().getSession();
				session.invalidate();
				
				context.setRedirectURL("index.html");				
			}
		} catch (SelfServiceException ex) { 
			throw new BirdException(ex); 
		}
	}
				
	public void doPost(WebContext context) throws BirdException {
		doGet(context);
	}
	
	/**
	 * Matches websphere anywhere in the server info, ignoring case; null info counts as not
	 * WebSphere.
	 */
	private final boolean isWebSphere(ServletContext context) {		
		String serverInfo = context.getServerInfo();
		if (serverInfo != null) {
			return (serverInfo.toLowerCase().contains("websphere"));
		}
		
		return false;				
	}
}
