package net.torterex.selfservice.pages;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdSession;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.log.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.PageUtil;

import org.dom4j.Element;

/**
 * Base for all web classes.
 * 
 */
public abstract class BasePage {
    /**
     * Shared by every page instance. The session and log come from the first context passed to
     * init and are kept for all later calls.
     */
    protected static BirdSession birdSession = null;
    protected static Log log = null;
    protected Element dataroot;
    protected ResourceBundle resourceBundle;

    /**
     * Initializes the page from the web context.
     * 
     * @param context
     * @param root
     * @param rb
     * @throws BirdException 
     */
    public final synchronized void init(WebContext context, Element root, ResourceBundle rb) throws BirdException {
        if (birdSession == null) {
            birdSession = context.getSession();
        }
        if (log == null) {
            log = birdSession.getLog();
        }
        // The data root and resource bundle belong to each instance and are replaced on every
        // init.
        dataroot = root;
        resourceBundle = rb;
    }

    /**
     * GET request handler.
     * 
     * @param context
     * @throws BirdException 
     */
    public abstract void doGet(WebContext context) throws BirdException;

    /**
     * POST request handler.
     * 
     * @param context
     * @throws BirdException 
     */
    public abstract void doPost(WebContext context) throws BirdException;

    /**
     * Custom action handler for forms.
     * 
     * @param context
     * @param data
     * @throws BirdException 
     */
    public void doAction(WebContext context, Form data) throws BirdException {
    }

    /**
     * Delete handler for custom functionality if needed.
     * 
     * @param context
     * @param data
     * @throws BirdException 
     */
    public void doDelete(WebContext context, Form data) throws BirdException {
    }

    /**
     * Save handler for custom functionality if needed.
     * 
     * @param context
     * @param data
     * @throws BirdException 
     */
    public void doSave(WebContext context, Form data) throws BirdException {
    }

    /**
     * Pre load handler to optionally reject load before executing.
     * 
     * @param context
     * @param data
     * @return
     * @throws BirdException 
     */
    public boolean queryOpen(WebContext context, Form data) throws BirdException {
        // By default every load is accepted; subclasses override this to reject one.
        return true;
    }

    /**
     * Pre save handler to optionally reject save before executing.
     * 
     * @param context
     * @param data
     * @return
     * @throws BirdException 
     */
    public boolean querySave(WebContext context, Form data) throws BirdException {
        // By default every save is accepted.
        return true;
    }

    /**
     * Generator handler for custom data.
     * 
     * @param context
     * @param data
     * @throws BirdException 
     */
    public void doXML(WebContext context, Form data) throws BirdException {
    }

    /**
     * Get the configuration properties.
     * 
     * @return
     */
    protected final Properties getBirdConfig() {
        // Depends on init having run at least once, since birdSession starts as null.
        return birdSession.getParameters();
    }

    /**
     * Get the primary user principal assigned to the web session.
     * 
     * @param context
     * @return
     * @throws BirdException 
     */
    protected final SelfServicePrincipal getPrincipal(WebContext context) throws BirdException {
        return getPrincipal(context.getRequest());
    }

    /**
     * Get the primary user principal assigned to the web session.
     * 
     * @param req
     * @return
     * @throws BirdException 
     */
    protected final SelfServicePrincipal getPrincipal(HttpServletRequest req) throws BirdException {
        // Returns null, without throwing, for an anonymous request and for a principal name with
        // no matching user. Lookup failures are wrapped in BirdException.
        try {
            if (req.getUserPrincipal() == null) {
                return null;
            }
            User user = UserService.getUserByUsername(req.getUserPrincipal().getName());
            if (user == null) {
                return null;
            }
            return user.getPrincipal();
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }

    /**
     * Returns the current logged in user.
     * 
     * @param context
     * @return
     * @throws BirdException 
     */
    protected final User getCurrentUser(WebContext context) throws BirdException {
        return getCurrentUser(context.getRequest());
    }
    
    /**
     * Returns the current logged in user.
     * 
     * @param req
     * @return
     * @throws BirdException 
     */
    protected final User getCurrentUser(HttpServletRequest req) throws BirdException {
        try {
            // Unlike getPrincipal, this requires an authenticated request and throws when no user
            // matches the principal name.
            User user = UserService.getUserByUsername(req.getUserPrincipal().getName());
            if (user == null) {
                throw new BirdException("User " + req.getUserPrincipal().getName() + " was not found!");
            }
            return user;
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
    
    /**
     * List rendering utility method.
     * 
     * @param list
     * @throws BirdException 
     */
    protected void showList(Collection<? extends BaseDocument> list) throws BirdException {
        // A null list adds nothing. Each document's XML is appended to the data root in iteration
        // order.
        if (list != null) {
            Iterator<? extends BaseDocument> it = list.iterator();
            while (it.hasNext()) {
                BaseDocument doc = it.next(); 
                dataroot.add(doc.getXml());
            }
        }
    }

    /**
     * List rendering utility method.
     * 
     * @param list
     * @param maxRecords
     * @throws BirdException 
     */
    protected void showList(Collection<? extends BaseDocument> list, int maxRecords) throws BirdException {
        // Stops after maxRecords documents. For example, 10 documents with maxRecords 3 add the
        // first three, and a zero or negative limit adds none.
        if (list != null) {
            Iterator<? extends BaseDocument> it = list.iterator();
            for (int counter = 0; it.hasNext() && counter < maxRecords; counter++) {
                BaseDocument doc = it.next();
                dataroot.add(doc.getXml());
            }
        }
    }
    
    /**
     * List rendering utility method.
     * 
     * @param el
     * @param list
     * @throws BirdException 
     */
    protected void showList(Element el, Collection<? extends BaseDocument> list) throws BirdException {
        // The target element is mandatory here, while a null list is still accepted and adds
        // nothing.
        if (el == null) {
            throw new BirdException("The element cannot be null");
        }
        if (list != null) {
            Iterator<? extends BaseDocument> it = list.iterator();
            while (it.hasNext()) {
                BaseDocument doc = it.next();
                el.add(doc.getXml());
            }
        }
    }
    
    /**
     * Redirection helper.
     * 
     * @param context
     * @param pageName
     * @throws BirdException 
     */
    protected void redirect(WebContext context, String pageName) throws BirdException {
        // I/O failures from the redirect surface as BirdException.
        try {
            PageUtil.redirect(context, pageName);
        } catch (IOException ex) {
            throw new BirdException(ex);
        }
    }
}
