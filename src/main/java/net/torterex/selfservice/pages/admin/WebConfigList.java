/*
 * Lists configuration entries, either all of them or one section's, skipping deleted and invisible
 * entries and adding a shortened value to each row. When a section is given, the return page in
 * ref is attached both to the root and to each row, so the page can pass it on. Deleting an entry
 * also removes its key from the engine cache.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.Iterator;
import java.util.Set;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

/**
 * Stillingar listi
 */
public class WebConfigList extends WebBaseList {
	
	@Override
	public void doGet(WebContext context) throws BirdException{
		super.doGet(context);
		try {
			Element root = getRootElement();
			
			String section = context.getRequest().getParameter("section");
			String ref = context.getRequest().getParameter("ref");
			
			Set<ConfigEntry> list = null;
			
			if(section != null && !"".equals(section)){ 
				list = ConfigService.getConfig(section);
				root.addAttribute("section", section);
				// ref is only kept together with a section; without a section it is ignored here
				// and per row.
				if(ref != null && !"".equals(ref)) 
					root.addAttribute("ref", ref);
			}
			else
				list = ConfigService.getConfig();
			

			BaseDocumentUtil.removeDeletedDocuments(list);
			if (list.size() > 0) {
				for (ConfigEntry entry : list) {
					if(entry.isVisible()){
						Element el = entry.getXml();
						
						if(section != null && !"".equals(section) && ref != null && !"".equals(ref))
							el.addElement("ref").setText(ref);
						
						// The value shown in the list is cut by StringUtil.shortenText to a length
						// of 45.
						el.addElement("shortvalue").setText(StringUtil.shortenText(entry.getValue(),45));
						
						root.add(el);
					}
				}
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}
	
	@Override
	protected void doDelete(WebContext context, String documentId) throws BirdException {
		try {
			// The entry is found by scanning all configuration, because only the id is known here
			// and the cache needs the key.
			Iterator iterator = ConfigService.getConfig().iterator();
			while (iterator.hasNext()) {
				ConfigEntry entry = (ConfigEntry) iterator.next();
				if (entry.getId().equals(documentId)) {
					// The cache entry is removed before the stored one is deleted. If no entry has
					// this id, nothing is removed or deleted.
					SelfServiceEngine.removeFromCache(entry.getKey());
					ConfigService.deleteConfig(documentId);
					break;
				}
			}
		} catch (ConfigException ex) {
			throw new BirdException(ex);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	@Override
	protected void doFilter(WebContext context, String filter, String key) throws BirdException { }
	

	
	
}
