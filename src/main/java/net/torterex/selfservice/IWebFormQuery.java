package net.torterex.selfservice;

import is.hugvit.bird.WebContext;

import net.torterex.selfservice.exceptions.FormQueryException;

import org.dom4j.Element;
import org.json.JSONObject;

/**
 * 
 * Class to implement how we want to handle methods from forms
 */
public interface IWebFormQuery {

	/**
	 * doAction has no context parameter, so the web context reaches the implementation only
	 * through this setter.
	 */
	public void setContext(WebContext context);
	
	/**
	 * Does work for web forms
	 * @throws FormQueryException
	 */
	public void doAction(Element tag, String method,  JSONObject params) throws FormQueryException;
	
	
}
