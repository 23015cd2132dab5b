/*
 * Lists the user's non-deleted messages in a messages element, paged unless the view parameter is
 * all, then marks the user's messages read. Paging happens only when there are more messages than
 * fit on one page. The page parameter picks the slice, and a page beyond the last falls back to
 * page 1. A pager element records the page number, totals, the shown range and one page child per
 * page.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.List;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class InboxPage extends BasePage {
	public static final String pageName = "inbox.html";
	/**
	 * Used when web.viewcount.messages is missing or not an integer.
	 */
	private static final int FALLBACK_RECORDS_PER_PAGE = 15;
	
	public void doGet(WebContext context) throws BirdException {
	    try {	        
	        String userId = getPrincipal(context).getUserId();
	        List<Message> list = MessageService.getMessages(userId);
            BaseDocumentUtil.removeDeletedDocuments(list);
            boolean showAll = "all".equalsIgnoreCase(context.getRequest().getParameter("view"));
            
            if (!showAll) {
                int recordsPerPage = getRecordCountPerPage();
                if (list.size() > 0 && list.size() > recordsPerPage) {
                    int totalRecords = list.size();
                    int currentPage = getPageNumber(context);            
                    int pagerSize = getPagerSize(totalRecords, recordsPerPage);                    
                    if (currentPage > pagerSize) {
                        currentPage = 1;
                    }

                    // Example with 40 messages and 15 per page: pagerSize is 3, and page 3 yields
                    // the sublist from index 30 to 40.
                    list = getPagedList(list, currentPage, recordsPerPage);
                    createPager(totalRecords, currentPage, recordsPerPage, pagerSize, list.size());
                }
            }

            Element el = dataroot.addElement("messages");
            showList(el, list);            
            // Runs after the list is rendered and covers every message of the user, not only the
            // page shown.
            MessageService.markAllMessagesRead(userId);            
	    } catch (SelfServiceException ex) {
	        throw new BirdException(ex);
	    }
	}
	
	public void doPost(WebContext context) throws BirdException {
	
	}
	
	/**
	 * Returns a view of the list starting at (page - 1) * recordsPerPage with the end clamped to
	 * the size; a start past the size restarts at 0.
	 */
	protected List<Message> getPagedList(List<Message> list, int page, int recordsPerPage) {                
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
	
    protected void createPager(int totalRecords, int currentPage, 
            int recordsPerPage, int pagerSize, int currentRecordCount) {
                
        Element el = dataroot.addElement("pager");
        el.addAttribute("page", String.valueOf(currentPage));
        el.addAttribute("total", String.valueOf((totalRecords)));
        el.addAttribute("perpage", String.valueOf((recordsPerPage)));
        el.addAttribute("size", String.valueOf(pagerSize));
        
        // Recomputed the same way as in getPagedList so start and end describe the slice shown;
        // for page 3 of 40 at 15 per page, start is 31 and end is 30 + 10 = 40.
        int startPos = (currentPage - 1) * recordsPerPage;         
        if (startPos > totalRecords) {
            startPos = 0;
        }
        
        int endPos = startPos + currentRecordCount;

        el.addAttribute("start", String.valueOf((startPos + 1)));        
        el.addAttribute("end", String.valueOf(endPos));
        
        for (int i = 1; i <= pagerSize; i++) {
            el.addElement("page").setText(String.valueOf(i));
        }
    }

    /**
     * Ceiling division: 40 records at 15 per page gives 2 full pages plus a partial one, so 3.
     */
    protected final int getPagerSize(int totalRecords, int recordsPerPage) {
        int pages = totalRecords / recordsPerPage;
        if (totalRecords % recordsPerPage != 0) {
            pages++;
        }
        return pages;
    }
    
    /**
     * Defaults to 1 when the page parameter is absent or not a number, and raises values below 1
     * to 1; no upper bound is applied here.
     */
    protected final int getPageNumber(WebContext context) {
        String s = context.getRequest().getParameter("page");                
        int pageNumber = 1;
        
        if (StringUtil.isValid(s)) {
            try {
                pageNumber = Integer.parseInt(s);
                if (pageNumber < 1)
                    pageNumber = 1;
            } catch (NumberFormatException e) { }
        }
        
        return pageNumber;
    }
    
    protected final int getRecordCountPerPage() {
        int pagerSize = InboxPage.FALLBACK_RECORDS_PER_PAGE;
        String sCount = SelfServiceEngine.getConfig("web.viewcount.messages");

        if (StringUtil.isValid(sCount)) {          
            try {
                pagerSize = Integer.parseInt(sCount);
            } catch (NumberFormatException e) { }
        }

        return pagerSize;
    }
}
