/*
 * Polls for new messages for the logged-in user. It returns the messages since a client-supplied
 * time, together with the server time of this check, so the client can send that time back as
 * lastcheck on its next poll.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.ThreadContext;

import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusQuery implements IWebFormQuery {
	private WebContext context;
	
	@Override
	public void setContext(WebContext context) {
		this.context = context;
	}

	@Override
	public void doAction(Element el,String action, JSONObject data) throws FormQueryException {
		try {
			User currentUser = UserService.getUser(ThreadContext.getCurrentUser().getUserId());
			long now = new Date().getTime();
			long lastcheck = new Date().getTime();
			
			if (data.has("lastcheck")) {
				// The client's timestamp, in milliseconds since the epoch, used as given.
				lastcheck = data.getLong("lastcheck");
			} else {
				// With no client time, the window reaches back ten seconds: a now of 1,700,000 ms
				// gives a lastcheck of 1,690,000 ms.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(lastcheck);
				cal.add(Calendar.SECOND, -10);
				lastcheck = cal.getTimeInMillis();
			}
			
			Date date = new Date();
			date.setTime(lastcheck);

			boolean isUpdate = false;
			List<Message> messageList = MessageService.getMessages(currentUser.getId(), date);
			if (messageList.size() > 0) {
				Element messageRoot = el.addElement("messages");
				isUpdate = true;
				
				for (Message m: messageList) {
					messageRoot.add(m.getXml());
				}
			}
	
			// update is true only when at least one message was added.
			el.addElement("checktime").setText(String.valueOf(now));
			el.addElement("update").setText(String.valueOf(isUpdate));
			
		} catch (JSONException ex) {
			el.addElement("error").setText(ex.getMessage());
			ex.printStackTrace();
		} catch (SelfServiceException ex) {
			el.addElement("error").setText(ex.getMessage());
			ex.printStackTrace();
		}
	}
}
