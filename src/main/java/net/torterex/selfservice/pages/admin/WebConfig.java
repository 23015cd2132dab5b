/*
 * Edits one configuration entry. doGet and queryOpen carry the section and return page through,
 * queryOpen loads the stored entry by form id, and querySave rejects an empty key or value. doSave
 * then creates or updates the entry, puts the new value in the engine cache and redirects. The ref
 * field holds the page to return to across the round trip. doSave falls back to the config list
 * when ref is empty or does not pass isLocalPage.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.LocaleUtil;

/**
 * Stillingar
 */
public class WebConfig  extends WebForm{
	public WebConfig(){
		super();
		add(new Field("key"));
		add(new Field("value"));
		add(new Field("section"));
		add(new Field("ref")); //The page to return to
	}
	
	@Override
	public void doGet(WebContext context) throws BirdException{
		super.doGet(context);
		
		//Store the ref & section on the root element
		
		String section = context.getRequest().getParameter("section");
		String ref = context.getRequest().getParameter("ref");
		// Empty parameters are skipped, so the root only gets attributes that carry a value.
		if(section != null && !"".equals(section))
			context.getRootElement().addAttribute("section", section);
		if(ref != null && !"".equals(ref))
			context.getRootElement().addAttribute("ref", ref);
	}
	
	@Override
	public boolean queryOpen(WebContext context, Form data) throws BirdException {
		try {
			// Only open and edit modes load stored values; for a new entry the fields stay empty.
			if (data.isOpen() || data.isEdit()) {
				ConfigEntry entry = ConfigService.getConfigByKey(data.getID());
				if (entry != null) {
					data.put("key", entry.getKey());
					data.put("value", entry.getValue());
					data.put("section", entry.getSection());
					
					String ref = context.getRequest().getParameter("ref");
					if(ref != null && !"".equals(ref))
						data.put("ref", ref);
					
				}				
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} 
		return true;
	}
	
	@Override
	public void doSave(WebContext context, Form data) throws BirdException {

		try {
			
			ConfigEntry entry = null;
			if (data.isCreate())
				entry = new ConfigEntry();
			else if (data.isEdit())
				entry = ConfigService.getConfigByKey(data.getID());

			
			if (data.isCreate() || data.isEdit()) {
				
				// On edit, an id with no stored entry leaves entry null, so nothing is saved, but
				// the redirect below still runs.
				if (entry != null) {
					// Spaces in the key become dots, e.g. "mail server" is stored as
					// "mail.server".
					String key = data.getString("key").replace(" ", ".");
					String value = data.getString("value");

					// The key is written only on create, so editing an entry cannot rename it.
					if (data.isCreate())
						entry.setKey(key);
					entry.setValue(value);
					entry.setSection(data.getString("section"));
					
					if (data.isCreate())
						ConfigService.createConfig(entry);
					else if (data.isEdit())
						ConfigService.updateConfig(entry);
					
					// The cache gets the new value under the entry's stored key, so reads through
					// the engine see the change.
					SelfServiceEngine.addToCache(entry.getKey(), value);
				}
			}
			
			String ref = data.getString("ref");
			// A ref is followed only when isLocalPage accepts it; otherwise the user goes to the
			// config list.
			if(ref != null && !"".equals(ref) && isLocalPage(ref))
				context.setRedirectPage(ref);
			else
				context.setRedirectPage("ss:configlist");
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (ConfigException ex) {
			// A ConfigException is shown as a form error rather than failing the page; if it comes
			// from create or update, the redirect is not reached.
			data.setError(ex.getMessage());
		}
	}
	
	@Override
	public boolean querySave(WebContext context, Form data) throws BirdException {
		
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
		
		for (String field : new String[] { "key", "value" }) {
			// Fields are checked in order, so only the first empty one is reported, using the
			// bundle key "config.key" or "config.value".
			if (data.getString(field).equals("")) {
				String rbKey = "config." + field;
				data.setError(rb.getString(rbKey));
				return false;
			}
		}
		return true;
	}
	
	
	@Override
	protected void doXML(WebContext context, Form data) throws BirdException {
		super.doXML(context, data);
	}
	
	private static boolean isLocalPage(String ref) {
		try {
			URI uri = new URI(ref.trim());
			return uri.getRawAuthority() == null && uri.getHost() == null;
		} catch (URISyntaxException ex) {
			// Text that cannot be parsed as a URI is treated as not local.
			return false;
		}
	}
}
