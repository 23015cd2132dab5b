/*
 * Handles public pages and serves as the base of the portal controller. Static configuration, read
 * once, decides whether page parameters are enabled, whether they live in session cookies or user
 * metadata, and which keys are allowed. Init marks authenticated users and redirects admin-role
 * users to the admin index, or citizens away from the index and registration pages. On GET it
 * mirrors allowed session attributes into cookies and adds the page name and allowed cookie values
 * to the data root. It adds registration settings for register.html, then may forward to a
 * language variant. The "localized", "basepage" and "parentPage" context attributes carry
 * localization state to the subclass.
 */
package net.torterex.selfservice.webelement;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdPage;
import is.hugvit.bird.WebContext;
import is.hugvit.net.HttpUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ICaptchaProvider;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Public page controller
 *
 */
public class PublicPageController extends BaseElement {

    private static Logger logger = Logger.getLogger(PublicPageController.class);
    /**
     * Keys are matched exactly as written between the commas of "params.list"; the list stays
     * empty when that setting is absent.
     */
    protected static List<String> validParamsKeys = new ArrayList<String>();
    protected static boolean paramsEnabled = false;
    protected static String paramsStorage = "session";

    static {
    	// Boolean.valueOf enables parameters only for "true" in any case; any other value leaves
    	// them off.
    	paramsEnabled = Boolean.valueOf(SelfServiceEngine.getConfig("params.enabled", "false"));
    	paramsStorage = SelfServiceEngine.getConfig("params.storage", "session");
    	if (SelfServiceEngine.getConfig("params.list") != null) {
			validParamsKeys = Arrays.asList(SelfServiceEngine.getConfig("params.list").split(","));
    	}
    }

	/**
	 * Runs the open-section user checks right after the superclass init, which may set a redirect
	 * page.
	 */
	@Override
	public synchronized void init(WebContext context) throws BirdException {
		super.init(context);
		checkUserContext(context);
	}

	/**
	 * Session attributes become response cookies before setParamsContext reads request cookies, so
	 * a value copied now reaches the data root only on the next request. The page attribute drops
	 * "portal/", and localization runs last.
	 */
	@Override
	public void doGet(WebContext context) throws BirdException {
		super.doGet(context);
		this.checkSessionContext(context);
		final String pageName = getPageName(context);
    	this.dataroot.addAttribute("page", pageName.replace("portal/", ""));
		this.setParamsContext(context);
		if ("register.html".equals(pageName)) {
			setRegisterConstants(context);
		}
		localizePage(context);
	}

	/**
	 * Acts only when "web.locale.user.option" is "true" and the context is not yet marked
	 * localized. "localized" and "basepage" are set before forwarding, so a later call on this
	 * context skips forwarding and handler lookup can use the base page name. IO and servlet
	 * errors become BirdException.
	 */
	protected void localizePage(WebContext context) throws BirdException {
		try {
			if ("true".equalsIgnoreCase(SelfServiceEngine.getConfig("web.locale.user.option"))) {
				boolean isAlreadyLocalized = false;
				if (context.getAttribute("localized") != null) {
					isAlreadyLocalized = ((Boolean)context.getAttribute("localized")).booleanValue();
				}
				if (!isAlreadyLocalized) {
					String localizedPageUrl = getLocalizedRedirectUrl(context, false);
					if (localizedPageUrl != null) {
						context.setAttribute("localized", true);
						context.setAttribute("basepage", context.getPageName());
						context.getRequest().getRequestDispatcher(localizedPageUrl).forward(context.getRequest(), context.getResponseExclusive());
					}
				}
			}
		} catch (IOException ex) {
			throw new BirdException(ex);
		} catch (ServletException ex) {
			throw new BirdException(ex);
		}
	}

	/**
	 * The locale comes from the "lang" request attribute, or else the "locale" cookie. It is
	 * skipped when it shares the default language: with default "en", "en_US" matches "en_" and
	 * yields null. With "de_DE", "/web/index.html" maps to "index.de.html", and Content-Language
	 * is set to "de-DE" when that page exists.
	 */
	protected String getLocalizedRedirectUrl(WebContext context, boolean fullpath) throws BirdException {
		String localizedPageKey = null;
		Locale defaultLocale = LocaleUtil.getLocale();
		String requestUrl = context.getRequest().getRequestURI();
		if (requestUrl.endsWith(".html")) {
			String requestLocale = (String)context.getRequest().getAttribute("lang");
			if (requestLocale == null) {
				requestLocale = HttpUtil.getCookieValue(context.getRequest(), "locale");
			}
			if (requestLocale != null) {
				boolean isSupportedLocale = LocaleUtil.isAvailableLocale(requestLocale);
				boolean isMatch = requestLocale.startsWith(defaultLocale.getLanguage()+"_");
				if (isSupportedLocale && !isMatch) {
					String[] urlparts = requestUrl.split("/");
					if (urlparts.length > 1) {
						String langKey = requestLocale.split("_")[0];
						String pageKey = urlparts[urlparts.length - 1];
						localizedPageKey = pageKey.replace(".html", ("."+langKey+".html"));
						String lookupPageKey = localizedPageKey;
						logger.debug("Check for localized page for: " + requestUrl + " in lang: " + requestLocale);
						logger.debug("Looking for pageKey: " + lookupPageKey + " in lang: " + requestLocale);
						BirdPage birdPage = SelfServiceEngine.getBirdSession().getDatabase().getPageByName(lookupPageKey);
						if (birdPage != null) {
							context.setAttribute("locale", requestLocale);
							context.setAttribute("parentPage", context.getPageName());
							context.getResponse().setHeader("Content-Language", requestLocale.replace("_","-"));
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

    /**
     * Applies only to "session" storage. A cookie counts only if its name is an allowed key.
     * Characters other than letters, digits, underscore and whitespace are removed, and values
     * over 10 characters are dropped: "abc-123" becomes "abc123" and is kept.
     */
    protected void setParamsContext(WebContext context) {

        if (paramsEnabled && paramsStorage.equalsIgnoreCase("session")) {
            Cookie[] cookies = context.getRequest().getCookies();
            if (cookies != null && cookies.length > 0) {
            	for (Cookie cookie : cookies) {
                    if (validParamsKeys.contains(cookie.getName()) && StringUtil.isValid(cookie.getValue())) {
                        String value = cookie.getValue().replaceAll("[^a-zA-Z0-9_\\s]", "");
                        if (StringUtil.isValid(value) && value.length() <= 10) {
                            dataroot.addAttribute(cookie.getName(), value);
                        }
                    }
            	}
            }
        }
    }

    /**
     * getSession(false) avoids creating a session. Only allowed keys with valid values are copied,
     * and each must hold a String.
     */
    private void checkSessionContext(WebContext context) {
		HttpSession session = context.getRequest().getSession(false);
		if (session != null) {
			Enumeration<String> en = session.getAttributeNames();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				if (validParamsKeys.contains(key)) {
					String value = (String) session.getAttribute(key);
                    if (StringUtil.isValid(value)) {
                        updateCookie(context, key, value);
					}
				}
			}
		}
	}

    /**
     * An existing cookie with the same value is left alone. One with a different value is updated
     * and resent, and otherwise a new cookie is created. 2592000 seconds is 30 days. The cookie is
     * marked secure when the request is, and it covers path "/" on "." plus the server name.
     */
    private void updateCookie(WebContext context, String key, String value) {
		Cookie[] cookies = context.getRequest().getCookies();
		if (cookies != null && cookies.length > 0) {
			for (Cookie c : cookies) {
				if (key.equals(c.getName())) {
					if (value.equals(c.getValue())) {
						return;
					} else {
						c.setValue(value);
						c.setSecure(context.getRequest().isSecure());
						c.setMaxAge(2592000); // One-month
						c.setPath("/");
						c.setDomain("." + context.getRequest().getServerName());
						context.getResponse().addCookie(c);
						return;
					}
				}
			}
		}

		// Create brand-new cookie
		Cookie c = new Cookie(key, value);
		c.setSecure(context.getRequest().isSecure());
		c.setMaxAge(2592000); // One-month
		c.setPath("/");
		c.setDomain("." + context.getRequest().getServerName());
		context.getResponse().addCookie(c);
	}

    private void setRegisterConstants(WebContext context) throws BirdException {
        // Global user registration settings
        dataroot.addAttribute("enabled", SelfServiceEngine.getConfig("registration.enabled", "true"));
        dataroot.addAttribute("companies", SelfServiceEngine.getConfig("registration.enable.companies", "true"));
        dataroot.addAttribute("strict", SelfServiceEngine.getConfig("registration.sendpasswordtobank", "false"));
        dataroot.addAttribute("address", SelfServiceEngine.getConfig("registration.require.address", "true"));

        // Captcha provider, if one is configured
        ICaptchaProvider captcha = getCaptchaProvider();
        // The "captcha" attribute is "true" exactly when a provider is configured; a provider
        // failure aborts the page with BirdException.
        if (captcha != null) {
            try {
                Element el = dataroot.addElement("captcha");
                captcha.setContext(context);
                captcha.setRequest(el);
            } catch (SelfServiceException ex) {
                throw new BirdException(ex);
            }
        }

        dataroot.addAttribute("captcha", String.valueOf(captcha != null));
    }

    /**
     * Only pages whose name lacks "portal" are checked. A user holding an admin, editor or
     * designer role but not citizen goes to the admin index, unless the session's
     * "twofactor.pending" is Boolean.TRUE. A citizen is sent from index.html or register.html to
     * portal/home.html. Here getSession() creates a session if none exists.
     */
    private void checkUserContext(WebContext context) {
        // Let's check if the authenticated user should be redirected to their dashboard?
        boolean isOpenSection = (!context.getPageName().contains("portal"));
        if (isOpenSection) {
            final Principal principal = context.getRequest().getUserPrincipal();
            if (principal != null) {
                final boolean isCitizen = context.isUserInRole("citizen");
                final boolean isAdminPrivileged = (context.isUserInRole("administrator") || context.isUserInRole("editor") || context.isUserInRole("designer"));
                // Generic flag
                dataroot.addAttribute("authenticated", "true");

                // This user is a Content Manager or the like, not a traditional cms user citizen
                if (isAdminPrivileged && !isCitizen) {
                    // Skip the admin redirect while a second factor is still pending
                    HttpSession session = context.getRequest().getSession();
                    Object attribute = session.getAttribute("twofactor.pending");
                    if (attribute != null && Boolean.TRUE.equals(attribute)) {
                        logger.debug("twofactor.pending found in session for admin, redirect cancelled.");
                    } else {
                        logger.debug("Redirect admin user to admin panel!");
                        context.setRedirectPage("admin/bird_index.html");
                    }
                }
                // A citizen
                else if (isCitizen) {
                    // Redirect these pages to user portal home page
                    List<String> pagelist = Arrays.asList("index.html","register.html");
                    if (pagelist.contains(context.getPageName())) {
                        context.setRedirectPage("portal/home.html");
                    }
                }
            }
        }
    }

    /**
     * Loads the custom Captcha interface
     * defined in configuration
     */
    private final ICaptchaProvider getCaptchaProvider() throws BirdException {
        try {
            // An invalid class name means no captcha, returning null; otherwise EngineFactory
            // builds the configured provider.
            String className = SelfServiceEngine.getConfig(ICaptchaProvider.class.getName());
            if (!StringUtil.isValid(className)) {
                return null;
            }
            return EngineFactory.getCustomEngine(ICaptchaProvider.class);
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }

    /**
     * Gets the base page name. If page
     * was localized, returns the parent page name.
     */
    protected final String getPageName(WebContext context) {
		// Both attributes must be present; "parentPage" is set only when a localized page was
		// found.
		if (context.getAttribute("localized") != null && context.getAttribute("parentPage") != null) {
			return (String)context.getAttribute("parentPage");
		}
		return context.getPageName();
	}
}
