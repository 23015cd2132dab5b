/*
 * Declares building a URL string from a web context and ssdoc.
 */
package net.torterex.selfservice;

import is.hugvit.bird.WebContext;

public interface IURLBuilder {

	public String buildURL(WebContext context, String ssdoc);
}
