/*
 * Portal page whose GET and POST handlers are both empty, adding nothing to the page data for
 * either request method.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import net.torterex.selfservice.pages.BasePage;

public class DefaultPage  extends BasePage {

	public void doGet(WebContext context) throws BirdException {		
	}
	
	public void doPost(WebContext context) throws BirdException {
		
	}
}
