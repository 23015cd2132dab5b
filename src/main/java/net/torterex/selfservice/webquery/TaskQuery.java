/*
 * Changes tasks on behalf of the requesting user. The "status" action sets a new status, and the
 * "delete" action flags a task as deleted; both record the user as modifier and save through
 * TaskService. The user comes from the request principal, so setContext must be called before
 * doAction.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import java.security.Principal;
import java.util.Date;

import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Element;
import org.json.JSONObject;

public class TaskQuery implements IWebFormQuery {
	private WebContext context;
	
	@Override
	public void setContext(WebContext context) {
		this.context = context;
	}
	
	@Override
	public void doAction(final Element el,final String action, final JSONObject data) throws FormQueryException {		
		try {
			Principal principal = context.getRequest().getUserPrincipal();
			User currentUser = UserService.getUserByUsername(principal.getName());

			if (action != null && "status".equals(action)) {
				String taskId = data.has("id") ? data.getString("id") : null;
				if (taskId == null) {
					throw new FormQueryException("Task id is missing");
				}
				
				if (!data.has("status")) {
					throw new FormQueryException("Task status is missing");
				}
				
				int statusId = data.getInt("status");
				Task task = TaskService.getTask(taskId);
				if (task == null) {
					throw new FormQueryException("Invalid task Id");
				}

				// Converts the numeric status id from the request into a status value.
				Task.TaskStatus newStatus = Task.TaskStatus.of(statusId);
				task.setStatus(newStatus);
				task.setModifiedById(currentUser.getId());
				
				// Only the completed status records who completed the task and when, in
				// milliseconds since the epoch.
				if (Task.TaskStatus.Completed.equals(newStatus)) {
					task.setCompletedById(currentUser.getId());
					task.setCompletedDate(new Date().getTime());
				}
				
				TaskService.updateTask(task);
				el.addElement("status").setText("success");
			} else  if (action != null && "delete".equals(action)) {
				String taskId = data.has("id") ? data.getString("id") : null;
				if (taskId == null) {
					throw new FormQueryException("Task id is missing");
				}
				
				Task task = TaskService.getTask(taskId);
				if (task == null) {
					throw new FormQueryException("Invalid task Id");
				}
				
				// The task is kept and only flagged as deleted, then saved the same way as a
				// status change.
				task.setDeleted(true);
				task.setModifiedById(currentUser.getId());
				TaskService.updateTask(task);
				el.addElement("status").setText("success");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new FormQueryException(ex);
		}
	}
}
