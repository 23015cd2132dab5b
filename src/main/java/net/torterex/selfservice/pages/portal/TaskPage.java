/*
 * Serves the current user's task list, or, when asked to forward to a task's parent, sends the
 * browser to the case or subdocument that owns that task. In the list path the user's tasks are
 * loaded and deleted ones dropped, and that result is kept in allTasks. A working copy is then
 * narrowed by the "view" category and the numeric "status" parameter, cut to one page and passed
 * to showList. doXML builds its per-status counts from allTasks, so the counts reflect what doGet
 * last stored on this instance and ignore both filters.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TaskPage extends BasePage {
	public static final String pageName = "task.html";
	private static final int FALLBACK_RECORDS_PER_PAGE = 15;
	/**
	 * Holds the user's non-deleted tasks before any category or status filtering, so the status
	 * counters in doXML see the whole set rather than only the current page.
	 */
	private List<Task> allTasks = new ArrayList<>();

	public void doGet(WebContext context) throws BirdException
	{
		String taskId = context.getRequest().getParameter("id");
		String resolve = context.getRequest().getParameter("forward");
		String view = context.getRequest().getParameter("view");
		final String status = context.getRequest().getParameter("status");
		
		try {
			User currentUser = getCurrentUser(context);
			
			//find correct document by task to re-forward
			if ("parent".equals(resolve) && StringUtil.isValid(resolve)) {
				Task task = TaskService.getTask(taskId);
				if (task != null) {
					String parentId = task.getParentId();
					if (parentId != null) {
						//check if task is started or if its notstarted
						if (currentUser.getId().equals(task.getResponsibleId()) && 
								Task.TaskStatus.NotStarted.equals(task.getStatus()))
						{
							//mark task as 'In progress'
							task.setStatus(Task.TaskStatus.InProgress);
							// The task is moved to InProgress only when the viewer is its
							// responsible user and it has not been started yet. Revisiting a task
							// already in progress changes nothing.
							task.setStartedById(currentUser.getId());
							TaskService.updateTask(task);
						}
						// The parent id is tried as a case first and as a subdocument only when no
						// case matches.
						BaseCase parentCase = CaseService.getCase(parentId);
						if (parentCase != null) {
							//redirect to case if found
							redirect(context, "case.html?id=" + parentCase.getId());
							return;
						}
						// Subdocument types other than the four checked below fall through to the
						// task list instead of redirecting.
						SubDocument sub = CaseService.getSubDocument(parentId, false);
						if (sub != null) {
							if (sub instanceof ApplicationForm) {
								//redirect to form if found
								redirect(context, "application.html?id=" + sub.getId());
								return;
							} else if (sub instanceof ExternalDocument) {
								redirect(context, "attachment.html?id=" + sub.getId());
								return;
							} else if (sub instanceof Memo) {
								redirect(context, "memo.html?id=" + sub.getId());
								return;
							} else if (sub instanceof Email) {
								redirect(context, "email.html?id=" + sub.getId());
								return;
							}
						}
					}							
				}
			}

			List<Task> tasks = TaskService.getTasksByResponsibleUser(currentUser.getId());
			BaseDocumentUtil.removeDeletedDocuments(tasks);
			// The copy keeps the iterator removals and subList paging below from changing the
			// unfiltered list that doXML counts.
			allTasks = new ArrayList<>(tasks);
			
			//filter out tasks not in the requested category
			if (view != null && StringUtil.isValid(view)) {
				ListItem filteredCategory = null;
				net.torterex.selfservice.data.List taskCategoryList = ConfigService.getList(StatusList.TASK_CATEGORIES);
				if (taskCategoryList != null) {
					for (ListItem listItem : taskCategoryList.getListItems()) {
						// A view matches a category alias case-insensitively or a category id
						// exactly, and the first match wins.
						if (listItem.getAlias().equalsIgnoreCase(view) || listItem.getId().equals(view))
						{
							filteredCategory = listItem;
							break;
						}
					}
				}
				// An unknown view leaves the list unfiltered.
				if (filteredCategory != null) {
					Iterator<Task> it = tasks.iterator();
					while (it.hasNext()) {
						Task task = it.next();
						if (!filteredCategory.getId().equals(task.getCategoryId())) {
							it.remove();
						}
					}
				}
			}

			// isNumber also accepts values parseInt rejects. For example, status=2.5 makes
			// parseInt throw, the empty catch swallows it, and the list stays unfiltered. A code
			// that TaskStatus.of maps to null also leaves the list as is.
			if (status != null && NumberUtils.isNumber(status)) {
				try {
					Task.TaskStatus filteredStatus = Task.TaskStatus.of(Integer.parseInt(status));
					if (filteredStatus != null) {
						Iterator<Task> it = tasks.iterator();
						while (it.hasNext()) {
							Task task = it.next();
							if (!task.getStatus().equals(filteredStatus)) {
								it.remove();
							}
						}
					}
				}catch (Exception ex) {}
			}
			
			//create paging if necessary
			int recordsPerPage = getRecordCountPerPage();
			// Paging only starts when the list is longer than one page. With 15 per page and 40
			// tasks, pagerSize is 3.
			if (tasks.size() > 0 && tasks.size() > recordsPerPage)
			{
				int totalRecords = tasks.size();
				int currentPage = getPageNumber(context);
				int pagerSize = getPagerSize(totalRecords, recordsPerPage);
				
				// A page past the end falls back to the first page, so page=5 with 3 pages shows
				// tasks 1 to 15.
				if (currentPage > pagerSize) {
					currentPage = 1;
				}
				tasks = getPagedList(tasks, currentPage, recordsPerPage);
				createPager(totalRecords, currentPage, recordsPerPage, pagerSize, tasks.size());
			}
			showList(tasks);
		}catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	public void doPost(WebContext context) throws BirdException
	{
	}

	public void doXML(WebContext context, Form data) throws BirdException
	{
        // Emits one status element per TaskStatus value, whatever filters are active.
        String filterStatus = context.getRequest().getParameter("status");
        Element elStatusList = dataroot.addElement("statuslist");
        
        for (Task.TaskStatus status : Task.TaskStatus.values()) 
        {
            String translated = status.toString();
            // The label falls back to the enum name when there is no "task.status.<lower-case
            // name>" key.
            if (resourceBundle.containsKey("task.status." + status.toString().toLowerCase())) {
                translated = resourceBundle.getString("task.status." + status.toString().toLowerCase());
            }
            Element el = DocumentHelper.createElement("status");
            el.addAttribute("id", String.valueOf(status.getCode()));
            el.addAttribute("name", status.toString());
            el.addAttribute("counter", String.valueOf(getTaskCount(status, allTasks)));
            
            // This is a plain string comparison, so status=02 filters to code 2 in doGet but marks
            // no entry as selected.
            if (String.valueOf(status.getCode()).equals(filterStatus)) {
            	el.addAttribute("selected", "true");
            }
            el.setText(translated);        
            elStatusList.add(el);                                                           
        }
	}

	private int getTaskCount(Task.TaskStatus status, List<Task> taskList)
	{
		// A null status or an empty list counts as zero without looping.
		if (status == null || taskList.isEmpty()) {
			return 0;
		}

		int counter = 0;
		for (Task task : taskList) {
			if (status.equals(task.getStatus())) {
				counter++;
			}
		}
		return counter;
	}
	
	private List<Task> getPagedList(List<Task> list, int page, int recordsPerPage)
	{
		// Pages are 1-based. With page 3, 15 per page and 40 tasks, startPos is 30 and endPos is
		// min(45, 40) = 40. subList returns a view backed by the passed list.
		int startPos = (page - 1) * recordsPerPage;		
		if (startPos > list.size()) {
			startPos = 0;
		}
		
		int endPos = startPos + recordsPerPage;
		if (endPos > list.size()) {
			endPos = list.size();
		}
		return list.subList(startPos, endPos);
	}

	protected void createPager(int totalRecords, int currentPage, int recordsPerPage, int pagerSize, 
			int currentRecordCount)
	{
        Element el = dataroot.addElement("pager");
        el.addAttribute("page", String.valueOf(currentPage));
        el.addAttribute("total", String.valueOf(totalRecords));
        el.addAttribute("perpage", String.valueOf(recordsPerPage));
        el.addAttribute("size", String.valueOf(pagerSize));
		
		// This repeats getPagedList's offset rule so the displayed range matches the slice. For
		// page 3 above, start is 31 and end is 30 + 10 = 40.
		int startPos = (currentPage - 1)  * recordsPerPage;
		if (startPos > totalRecords) {
			startPos = 0;
		}
		int endPos = startPos + currentRecordCount;
		
		el.addAttribute("start", String.valueOf(startPos + 1));
		el.addAttribute("end", String.valueOf(endPos));
		
		// Adds one child page element for each page number from 1 to pagerSize.
		for (int i = 1; i <= pagerSize; i++) {
			el.addElement("page").setText(String.valueOf(i));
		}
	}

    protected final int getPagerSize(int totalRecords, int recordsPerPage)
    {
        // Ceiling division: 40 / 15 = 2 with a remainder of 10, giving 3 pages.
        int pages = totalRecords / recordsPerPage;
        if (totalRecords % recordsPerPage != 0) {
        	pages++;
        }

        return pages;
    }
	
    protected final int getPageNumber(WebContext context)
    {
        // A missing, non-numeric or below-1 page parameter yields page 1.
        String s = context.getRequest().getParameter("page");
        int pageNumber = 1;
        if (StringUtil.isValid(s)) 
        {
            try {
                pageNumber = Integer.parseInt(s);
                if (pageNumber < 1) {
                	pageNumber = 1;
                }
            }catch (NumberFormatException ex) {
            }
        }
        return pageNumber;
    }
    
    protected final int getRecordCountPerPage()
    {
		int pagerSize = FALLBACK_RECORDS_PER_PAGE;
		String sCount = SelfServiceEngine.getConfig("web.viewcount.tasks");
		// A missing or unparseable config value keeps the fallback of 15.
		if (StringUtil.isValid(sCount)) {
			try {
				pagerSize = Integer.parseInt(sCount);
			}catch (NumberFormatException ex) {
			}
		}
    	return pagerSize;
    }
}
