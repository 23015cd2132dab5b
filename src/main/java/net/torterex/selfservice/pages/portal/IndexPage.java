/*
 * Entry page that only forwards visitors: both GET and POST redirect to the home page, and an
 * IOException from the redirect is rethrown as a BirdException.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.io.IOException;

import net.torterex.selfservice.util.PageUtil;

public class IndexPage extends WebElementBase {

	public void doGet(WebContext context) throws BirdException {
		try {
			PageUtil.redirect(context, HomePage.pageName);
		} catch (IOException ex) { 
			throw new BirdException(ex); 
		}		
	}	
	
	public void doPost(WebContext context) throws BirdException {
		doGet(context);
	}

}
