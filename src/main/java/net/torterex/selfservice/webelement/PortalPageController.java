/*
 * Serves logged-in portal pages by picking a page handler and feeding it an XML data root that
 * describes the current user. On init it reloads the static page-name-to-handler-class map from
 * the "pages" configuration and re-checks the request principal against the user store. For a
 * known user it writes profile, roles, contacts, target groups, unread-message count, residency
 * and module visibility into the data root, then builds a BasePage handler that receives that data
 * root. Each request method delegates to the handler: doGet, doPost and doXML then also run the
 * superclass, while doDelete, doSave, querySave and queryOpen fall back to the superclass only
 * when no handler exists.
 */
package net.torterex.selfservice.webelement;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdPage;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.IRemoteUserDirectory;
import net.torterex.selfservice.ISelfServiceModule;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Module;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.exceptions.ModuleException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.pages.portal.DefaultPage;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Element responsible for loading the correct handler
 * for a page localized to the end user.
 *
 */
public class PortalPageController extends PublicPageController {

    private static Logger logger = Logger.getLogger(PortalPageController.class);
    /**
     * Page name to fully qualified handler class name. It is static and shared by every instance,
     * and each init re-puts all entries, so a key listed again overwrites the old one and nothing
     * is ever removed.
     */
    private static Map<String, String> pageClasses = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Set once by the static block and read in setUserInfo to decide whether the remote directory
     * lookup runs at all.
     */
    private static boolean isMunicipality = false;
    /**
     * Stores the municipality numbers
     */
    private static List<String> municipalityCodes = new ArrayList<String>();
    /**
     * Per-instance handler. setPageHandlerInstance either assigns a handler or throws, so after a
     * successful init this is non-null.
     */
    private BasePage handler = null;

    static {
        // Runs once when the class loads, and only when "municipality.enabled" is "true" in any
        // case. Codes are trimmed, so "a, b" becomes "a" and "b" for the exact contains check in
        // setUserInfo.
        if ("true".equalsIgnoreCase(SelfServiceEngine.getConfig("municipality.enabled"))) {
            isMunicipality = true;
            String[] mIds = SelfServiceEngine.getConfig("municipality.numbers").split(",");
            for (String mid : mIds) {
                municipalityCodes.add(mid.trim());
            }
        }
    }

    /**
     * Order matters: handler classes load before one is chosen, and user data is written into
     * this.dataroot before the handler's init is handed that same data root. Checked IOException
     * and SelfServiceException are wrapped in BirdException.
     */
    @Override
    public synchronized void init(WebContext context) throws BirdException {
        super.init(context);
        try {
            loadPageHandlers();

            // Checks authentication and setups user object
            User user = this.validateAuthenticatedUser(context);
            // user is null when there is no principal or the name is unknown; the error status has
            // already been sent, but a handler is still created below.
            if (user != null) {
                setUserInfo(user, context.getRequest());
                setParamsContext(context, user);
            }

            setPageHandlerInstance(context);
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (IOException ex) {
            throw new BirdException(ex);
        }
    }

    /**
     * A handler fully replaces the superclass delete; the superclass runs only when no handler was
     * set.
     */
    @Override
    public void doDelete(WebContext context, Form data) throws BirdException {
        if (this.handler != null) {
            this.handler.doDelete(context, data);
        } else {
            super.doDelete(context, data);
        }
    }

    /**
     * There is no superclass fallback, so without a handler this does nothing.
     */
    public void doAction(WebContext context, Form data) throws BirdException {
        if (this.handler != null) {
            this.handler.doAction(context, data);
        }
    }

    /**
     * Localization may forward to a language variant first. The handler's doGet then runs before
     * super.doGet, which adds the page attribute and cookie parameters and calls localizePage
     * again. The "localized" attribute keeps that second call from forwarding twice.
     */
    @Override
    public void doGet(WebContext context) throws BirdException {
        setNoCacheHeaders(context);
        localizePage(context);
        if (this.handler != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("doGet: " + context.getRequest().getRequestURI() + " > Handler: " + this.handler.getClass().getName());
            }
            this.handler.doGet(context);
        }
        super.doGet(context);
    }

    /**
     * Unlike doGet, no localization step runs here; the handler runs first and then the
     * superclass.
     */
    @Override
    public void doPost(WebContext context) throws BirdException {
        setNoCacheHeaders(context);
        if (this.handler != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("doPost: " + context.getRequest().getRequestURI() + " > Handler: " + this.handler.getClass().getName());
            }
            this.handler.doPost(context);
        }
        super.doPost(context);
    }

    /**
     * The handler replaces the superclass save; the superclass runs only when no handler exists.
     */
    @Override
    public void doSave(WebContext context, Form data) throws BirdException {
        if (this.handler != null) {
            this.handler.doSave(context, data);
        } else {
            super.doSave(context, data);
        }
    }

    /**
     * The handler's answer is returned as is, with no superclass check combined with it.
     */
    @Override
    public boolean querySave(WebContext context, Form data) throws BirdException {
        if (this.handler != null) {
            return this.handler.querySave(context, data);
        }
        return super.querySave(context, data);
    }

    @Override
    public boolean queryOpen(WebContext context, Form data) throws BirdException {
        if (this.handler != null) {
            return this.handler.queryOpen(context, data);
        }
        return super.queryOpen(context, data);
    }

    /**
     * Both the handler and the superclass produce XML, handler first.
     */
    @Override
    protected void doXML(WebContext context, Form data) throws BirdException {
        if (this.handler != null) {
            this.handler.doXML(context, data);
        }
        super.doXML(context, data);
    }

    /**
     * Each ConfigEntry key is a page name and its value a class name. When two entries share a
     * key, the one iterated last wins.
     */
    private void loadPageHandlers() throws SelfServiceException {
        Set<ConfigEntry> handlers = ConfigService.getConfig("pages");
        for (ConfigEntry entry : handlers) {
            PortalPageController.pageClasses.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * For a forwarded, localized request the "basepage" attribute holds the page name from before
     * forwarding, so the base page's handler is used. Every "portal/" is removed, and a remaining
     * path keeps only its last segment: "portal/account/profile.html" becomes
     * "account/profile.html" and then "profile.html". An unmapped name gets DefaultPage.
     */
    private void setPageHandlerInstance(WebContext context) throws BirdException {
        // localizePage stores this attribute as an autoboxed Boolean, which this cast expects.
        boolean isLocalized = (context.getAttribute("localized") != null && ((Boolean) context.getAttribute("localized")).booleanValue());

        String pageName = (isLocalized) ? (String) context.getAttribute("basepage") : context.getPageName();
        pageName = pageName.replace("portal/", "");

        if (pageName.contains("/")) {
            String[] tokens = pageName.split("/");
            // fix for files locale with extension
            pageName = tokens[tokens.length - 1].replaceAll("(_)([a-z]+){2}{3}", "");
        }

        logger.debug("Find page handler: " + pageName + " Localized: " + isLocalized);

        String handlerClass = PortalPageController.pageClasses.get(pageName);
        if (handlerClass != null) {
            // The class needs a public no-argument constructor and must be a BasePage. Any failure
            // to load, cast or init is logged and replaced by DefaultPage; a BirdException is
            // thrown only if DefaultPage also fails.
            try {
                this.handler = (BasePage) Class.forName(handlerClass).newInstance();
                this.handler.init(context, this.dataroot, this.resourceBundle);
            } catch (Exception ex) {
                logger.error("Self Service Portal Page handler " + handlerClass + " could not be loaded or was not in classpath. Details: " + ex.getMessage());
                try {
                    this.handler = (BasePage) Class.forName(DefaultPage.class.getName()).newInstance();
                    this.handler.init(context, this.dataroot, this.resourceBundle);
                } catch (Exception fex) {
                    throw new BirdException(fex);
                }
            }
        } else {
            try {
                this.handler = (BasePage) Class.forName(DefaultPage.class.getName()).newInstance();
                this.handler.init(context, this.dataroot, this.resourceBundle);
            } catch (Exception ex) {
                logger.error("Could not create Default Page instance");
                throw new BirdException("Could not create Default Page instance." + ex);
            }
        }
    }

	/**
	 * Counterpart of the superclass cookie variant, used when "params.storage" is "metadata". Each
	 * allowed key is read from the user's metadata. Characters other than letters, digits,
	 * underscore and whitespace are removed, and the value is kept only if it stays valid and is
	 * at most 255 characters: "ab-c!" becomes "abc".
	 */
	protected void setParamsContext(WebContext context, User user) {

        if (paramsEnabled && "metadata".equalsIgnoreCase(paramsStorage)) {
            for (String paramKey : validParamsKeys) {
				MetaData meta = user.getMetaDataByKey(paramKey);
				if (meta == null || !StringUtil.isValid(meta.getValue())) {
					continue;
				}
                String value = meta.getValue().replaceAll("[^a-zA-Z0-9_\\s]", "");
                if (StringUtil.isValid(value) && value.length() <= 255) {
	                dataroot.addAttribute(meta.getKey(), value);
                }
			}
        }
	}
    /**
     * Sets the user object as part of the XML
     * data that is passed into XSL transformations
     * @param user
     */
    private void setUserInfo(User user, HttpServletRequest request) throws SelfServiceException {
        // user_id is set with setText directly, while the other fields go through
        // Dom4JUtil.addElement.
        Element el = this.dataroot.addElement("user");
        el.addElement("user_id").setText(user.getId());
        Dom4JUtil.addElement(el, "username", user.getUsername());
        Dom4JUtil.addElement(el, "fullname", user.getFullname());
        Dom4JUtil.addElement(el, "email", user.getEmail());
        Dom4JUtil.addElement(el, "initials", user.getInitials());
        Dom4JUtil.addElement(el, "picture", user.getProfileImage());
        Dom4JUtil.addElement(el, "readonly-access", String.valueOf(user.isReadOnlyRestricted()));
        // With no user locale, only the language part of the default locale is written, such as
        // "en" rather than "en_GB".
        if (user.getLocale() != null) {
            Dom4JUtil.addElement(el, "locale", user.getLocale());
        } else {
            Dom4JUtil.addElement(el, "locale", LocaleUtil.getDefaultLocale().getLanguage());
        }

        // Show X.509 Certificate Logic Element
        Principal principal = request.getUserPrincipal();
        // "true" only when the principal is a BirdUserPrincipal that reports certificate
        // authentication; any other principal gives "false".
        if (principal instanceof BirdUserPrincipal) {
            Dom4JUtil.addElement(el, "x509-login", String.valueOf(((BirdUserPrincipal)principal).isCertificateAuthentication()));
        } else {
            Dom4JUtil.addElement(el, "x509-login", "false");
        }

        // Pass in user roles to determine access
        for (UserRole role : user.getUserRoles()) {
            Dom4JUtil.addElement(el, "role", role.getSubject());
        }

        // If user is contact, pass in contact manager flag
        if (user.isContact()) {
            // The contact-manager flag and contact list appear only for contact users.
            Dom4JUtil.addElement(el, "is-contact-manager", String.valueOf(user.isContactManager()));
            Element cel = el.addElement("contacts");
            for (Contact contact : user.getContactList()) {
                Element celx = cel.addElement("contact");
                celx.addAttribute("id", contact.getId());
                celx.addAttribute("company_id", contact.getCompanyId());
                Dom4JUtil.addElement(celx, "company", contact.getCompanyName());
                Dom4JUtil.addElement(celx, "email", contact.getEmail());
            }
        }
        // User may be part of target groups
        if (user.getTargetGroups().size() > 0) {
            Element tel = el.addElement("targetgroups");
            for (TargetGroup tg : user.getTargetGroups()) {
                Element telx = tel.addElement("group");
                telx.addAttribute("id", tg.getId());
                Dom4JUtil.addElement(telx, "subject", tg.getSubject());
            }
        }

        // INBOX count
        Element elStatus = el.addElement("status");
        Dom4JUtil.addElement(elStatus, "messages", String.valueOf(MessageService.getUnreadMessageCount(user.getId())));

        // Add remote user source
        try {
            // Runs only when municipality mode is on and a directory class is configured under the
            // interface's canonical name. is-resident is true when the directory user's code is in
            // municipalityCodes. Any exception is logged and swallowed, so page rendering
            // continues without these elements.
            if (isMunicipality && StringUtil.isValid(SelfServiceEngine.getConfig(IRemoteUserDirectory.class.getCanonicalName()))) {
                IRemoteUserDirectory directory = EngineFactory.getCustomEngine(IRemoteUserDirectory.class);
                DirectoryUser directoryUser = directory.getDirectoryUser(user);
                if (directoryUser != null) {
                    boolean isResident = municipalityCodes.contains(directoryUser.getMunicipalityCode());
                    Dom4JUtil.addElement(el, "is-resident", String.valueOf(isResident));
                    el.add(directoryUser.getXml());
                }
            }
        } catch (Exception ex) {
            log.error("Error using Remote user directory: " + ex.getMessage());
            ex.printStackTrace();
        }

        // Add modules
        try {
            // One child element per distinct alias, named by the alias itself. The first module
            // with a given alias decides its "visible" value and later ones are skipped. A failure
            // is logged and stops the loop, but elements already added stay.
            List<Module> modules = ConfigService.getModules();
            if (modules.size() > 0) {
                Element mel = el.addElement("modules");
                List<String> aliasList = new ArrayList<String>();
                for (Module module : modules) {
                    if (!aliasList.contains(module.getAlias())) {
                        Element elcm = mel.addElement(module.getAlias());
                        ISelfServiceModule instance = module.getInstance();
                        if (instance.isEnabled(user.getId(), user.getUsername())) {
                            elcm.addAttribute("visible", "true");
                        } else {
                            elcm.addAttribute("visible", "false");
                        }
                        aliasList.add(module.getAlias());
                    }
                }
            }
        } catch (RuntimeException ex) {
            log.error("Error creating module instance: " + ex.getMessage());
        } catch (SelfServiceException ex) {
            log.error("Error in module check: " + ex.getMessage());
        } catch (ModuleException ex) {
            log.error("Error in module check: " + ex.getMessage());
        }
    }

    /**
     * Re-validates the authenticated user against the user database.
     */
    private User validateAuthenticatedUser(WebContext context) throws IOException, SelfServiceException {
        // No principal sends 403 and a principal missing from the user store sends 401. Both
        // return null without throwing, so the caller carries on.
        User user = null;
        Principal principal = context.getRequest().getUserPrincipal();

        if (principal != null) {
            // Revalidate principal by looking it up in user db
            user = UserService.getUserByUsername(principal.getName());
            if (user == null) {
            	//Principal not a database user so claim unauthorized
                context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } else {
            // Not logged in any more! Claim forbidden
            context.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
        }

        return user;
    }

    /**
     * Unlike the superclass version, the locale comes from the logged-in user rather than a
     * cookie, and the default language is not skipped. For example, "/ctx/web/portal/home.html"
     * with "en_GB" gives key "home.en.html", looked up as "portal/home.en.html". If found, it
     * returns "home.en.html", or "/ctx/web/home.en.html" when fullpath is set.
     */
    @Override
    protected String getLocalizedRedirectUrl(WebContext context, boolean fullpath) throws BirdException {
        String localizedPageKey = null;
        Principal principal = context.getRequest().getUserPrincipal();
        String requestUrl = context.getRequest().getRequestURI();
        if (requestUrl.endsWith(".html")) {

            String requestLocale = null;
            // A BirdUserPrincipal carries its own locale; any other principal's locale is read
            // from the stored user by name.
            if (principal instanceof BirdUserPrincipal) {
                requestLocale = ((BirdUserPrincipal)principal).getLocale();
            } else {
                try {
                    User currentUser = UserService.getUserByUsername(principal.getName());
                    requestLocale = currentUser.getLocale();
                } catch (SelfServiceException ex) {
                    throw new BirdException(ex);
                }
            }

            // A missing or unsupported locale, or a URL not ending in ".html", falls through to
            // return null, meaning no redirect.
            if (requestLocale != null) {
                boolean isSupportedLocale = LocaleUtil.isAvailableLocale(requestLocale);
                if (isSupportedLocale) {
                    String[] urlparts = requestUrl.split("/");
                    if (urlparts.length > 1) {
                        // Only the language part is used: "en_GB" yields "en".
                        String langKey = requestLocale.split("_")[0];
                        String pageKey = urlparts[urlparts.length - 1];
                        localizedPageKey = pageKey.replace(".html", ("."+langKey+".html"));
                        String lookupPageKey = localizedPageKey;

                        // Add portal/ prefix if logged-in session and request contains portal/
                        if (principal != null && requestUrl.contains("/portal/")) {
                            lookupPageKey = "portal/" + localizedPageKey;
                        }

                        logger.debug("Check for localized page for: " + requestUrl + " in lang: " + requestLocale);
                        logger.debug("Looking for pageKey: " + lookupPageKey + " in lang: " + requestLocale);
                        BirdPage birdPage = SelfServiceEngine.getBirdSession().getDatabase().getPageByName(lookupPageKey);
                        // Context attributes and the "language" header are set only when the
                        // localized page exists in the page database.
                        if (birdPage != null) {
                            context.setAttribute("locale", requestLocale);
                            context.setAttribute("parentPage", context.getPageName());
                            context.getResponse().setHeader("language", requestLocale);
                            logger.debug("Found localized page for pagekey: " + localizedPageKey);
                            if (fullpath) {
                                return context.getRequest().getContextPath() + "/web/" + localizedPageKey;
                            }
                            return localizedPageKey;
                        }
                    }
                }
            }
        }
        return null;
    }

    protected void setNoCacheHeaders(WebContext context) {
        HttpServletResponse response = context.getResponse();
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }
}
