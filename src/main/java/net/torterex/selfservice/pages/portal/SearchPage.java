/*
 * Handles a keyword search on a GET request. It reads the "s" parameter, builds a filter for
 * documents that are not deleted across seven document types, and runs the search. It then writes
 * a "results" element under the inherited dataroot with the keyword, the hit count and the elapsed
 * time, and passes the list to the inherited showList. POST requests do nothing.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.filters.DocumentSearchFilter;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.SearchService;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class SearchPage extends BasePage {

	public final static String pageName = "search.html";
	
	@Override
	public void doGet(WebContext context) throws BirdException {
		try {
			
			String searchKey = context.getRequest().getParameter("s");
			
			// Only a valid keyword of three or more characters triggers a search. A keyword such
			// as "ab" falls through and adds no "results" element at all.
			if (StringUtil.isValid(searchKey) && (searchKey.length() > 2)) {
			
				// The timer starts before the filter is built, so the reported time covers filter
				// setup as well as the search call.
				long start = System.currentTimeMillis();
				
				//TODO: Properly figure out what we want to search			
				DocumentSearchFilter filter = new DocumentSearchFilter();
				filter.setSearchKeyword(searchKey);
				filter.setDeletionStatus(DocumentSearchFilter.DeletionStatus.NOT_DELETED);
				filter.addDocumentType(Memo.class);
				filter.addDocumentType(CompletedFormDocument.class);
				filter.addDocumentType(Attachment.class);
				filter.addDocumentType(Email.class);
				filter.addDocumentType(FormTemplate.class);
				filter.addDocumentType(BaseCase.class);
				filter.addDocumentType(Message.class);
				
				List<BaseDocument> list = SearchService.searchDocuments(filter);
	
				long searchTime = System.currentTimeMillis()- start;
				
				//Add the result list to the main element.
				Element resultEl = dataroot.addElement("results");
				resultEl.addAttribute("keyword", searchKey);
		
				resultEl.addAttribute("count", String.valueOf(list.size()));
				
				String pattern = "#.##"; //Seconds with decimal
				NumberFormat nf = new DecimalFormat (pattern);
				// The elapsed milliseconds are divided by 1000f to give seconds, and "#.##" keeps
				// at most two decimals without padding zeros. For example, 1234 ms becomes "1.23"
				// and 2000 ms becomes "2".
				String sTime = nf.format (Float.valueOf(searchTime / 1000f));
				
				resultEl.addAttribute("time", sTime);
				
				showList(resultEl, list);
			}
			
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}
	
	@Override
	public void doPost(WebContext context) throws BirdException {
		
	}



}
