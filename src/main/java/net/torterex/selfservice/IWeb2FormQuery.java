package net.torterex.selfservice;

import javax.ws.rs.core.Response;

import net.torterex.selfservice.data.WebFormQueryRequest;
import net.torterex.selfservice.exceptions.FormQueryException;

/**
 * Request-based form of IWebFormQuery that returns a JAX-RS Response.
 */
public interface IWeb2FormQuery {

	/**
	 * Does work for web forms
	 * @throws FormQueryException
	 */
	public Response doAction(WebFormQueryRequest request) throws FormQueryException;
	
	
}
