package net.torterex.selfservice.util;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.net.HttpUtil;
import is.hugvit.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.torterex.selfservice.SelfServiceEngine;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.json.JSONException;

/**
 * Utility class to deal with loading of localisation bundle keys and values.
 */
public final class LocaleUtil
{
    private static final Logger logger = Logger.getLogger(LocaleUtil.class);
    private static final String LocaleFilePath = SelfServiceEngine.getConfig("web.locale.filepath");

    public static final String ADMIN_BUNDLE = "admin.admin";
    public static final String REPORT_BUNDLE = "admin.reports";
    public static final String COMPUTED_BUNDLE = "admin.computed";

    public static final String COMMON_BUNDLE = "portal.common";
    public static final String SCRIPT_BUNDLE = "portal.jscripts";
    public static final String MESSAGE_BUNDLE = "portal.messages";
    public static final String RSS_BUNDLE = "portal.rss";
    public static final String CAPTCHA_BUNDLE = "portal.captcha";
    public static final String EXCEPTION_BUNDLE = "portal.exception";

    private static SimpleDateFormat sdf = null;
    private static SimpleDateFormat sdfshort = null;
    private static SimpleDateFormat sortFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Format the 'millis' into a String that contains a date (and/or time
     * portion) if possible (as previously conducted). Will try to format the
     * date based on the format defined in 'web.locale.dateformat'. If this not
     * defined it will then call the LocaleUtil.getTimeFormat() to format the
     * output.
     *
     * @param millis
     *            The milliseconds since epoch (1 Jan 1970)
     * @return A String representing the date with time if necessary
     */
    public static synchronized String formatDate(long millis)
    {
        String format = SelfServiceEngine.getConfig("web.locale.dateformat");
        if(format != null && !format.equals("")) {
            if (sdf == null) {
                sdf = new SimpleDateFormat(format);
            }
            return sdf.format(new Date(millis));
        } else {
            return getTimeFormat().format(new Date(millis));
        }

    }

    /**
     * Format the 'millis' into a String representing an easily sortable numeric
     * date in the format 'yyyyMMddHHmmss'.
     *
     * @param millis
     *            The milliseconds since epoch (1 Jan 1970)
     * @return A String representing the date in an easily sortable numeric
     *         format
     */
    public static synchronized String formatDateAsSortable(long millis)
    {
        return sortFormat.format(new Date(millis));
    }

    /**
     * Works like LocaleUtil.formatDate(long) but using the short date format.
     *
     * @param millis
     *            The milliseconds since epoch (1 Jan 1970)
     * @return A String representing the date (and probably time)
     */
    public static synchronized String formatDateShort(long millis)
    {
        String format = SelfServiceEngine.getConfig("web.locale.shortdateformat");
        if(format != null && !format.equals("")) {

            if (sdfshort == null)
            {
                sdfshort = new SimpleDateFormat(format);
            }

            return sdfshort.format(new Date(millis));
        } else {
            return getDateFormat().format(new Date(millis));
        }

    }

    /**
     * Get the currently set locale for the UI.
     *
     * @return The locale
     */
    public static final Locale getLocale() {

        Locale locale = getDefaultLocale();
        BirdUserPrincipal principal = ThreadContext.getCurrentUser();

        if(principal != null && principal.getLocale() != null) {
        	if(isAvailableLocale(principal.getLocale())) {
	            String[] parts = principal.getLocale().split("_");
	            if(parts.length == 2) {
	            	locale = new Locale(parts[0], parts[1].toUpperCase());
	            }
        	}
        }
        else {
        	locale = getDefaultLocale();
        }
        return locale;
    }
    
    /**
     * The default locale to be used if the user or the request evaluate to null or invalid
     * @return The default locale
     */
    public static Locale getDefaultLocale() {
    	String sLocale = SelfServiceEngine.getConfig("web.locale.language");
    	if((sLocale != null) && (!"".equals(sLocale))) {
    		 Vector<String> v = Util.split(sLocale, ",");
             if(v != null && v.size() == 2) {
             	return new Locale(v.get(0), v.get(1));
             }
    	}

    	return new Locale("en", "EN");
    }

	/**
	 * Resolves the locale from the user's profile, the request attribute
	 * or the cookie "locale", in that order.
	 * 
	 * @return The locale for the request
	 */
	private static Locale getLocale(HttpServletRequest req) {
		String cookieLocale = HttpUtil.getCookieValue(req, "locale");

		String reqLocaleValue = (String) req.getAttribute("locale");
		BirdUserPrincipal currentUser = ThreadContext.getCurrentUser();
		if ((currentUser != null) && isAvailableLocale(currentUser.getLocale())) {
			logger.debug("User:" + currentUser.getFullName()
					+ ", setting locale from profile: " + currentUser.getLocale());
			String[] langCode = (currentUser.getLocale()).split("_");
			return langCode.length == 2 ? new Locale(langCode[0], langCode[1].toUpperCase()) : new Locale(langCode[0]);
		} else if (isAvailableLocale(reqLocaleValue)) {
			logger.debug("Setting locale from request: " + reqLocaleValue);
			String[] langCode = reqLocaleValue.split("_");
			if (langCode.length == 2) {
				return new Locale(langCode[0], langCode[1]);
			}
		} else if (isAvailableLocale(cookieLocale) && cookieLocale.contains("_")) {
			logger.debug("Setting locale from cookie: " + cookieLocale);
			String[] langCode = cookieLocale.split("_");
			if (langCode.length == 2) {
				return new Locale(langCode[0], langCode[1]);
			}
		}

		// the default locale
		return getLocale();
	}
    
    /**
     * Get the currently set locale for the UI.
     *
     * @return The TimeFormat for the locale
     */
    public static final DateFormat getTimeFormat()
    {
        Locale locale = getLocale();
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
    }

    /**
     * Get the currently set locale for the UI.
     *
     * @return The DateFormat for the locale
     */
    public static final DateFormat getDateFormat()
    {
        Locale locale = getLocale();
        return DateFormat.getDateInstance(DateFormat.LONG, locale);
    }

    /**
     * Get the DateFormat for the specified Locale.
     *
     * @param locale
     *            The Locale
     * @return The DateFormat.
     */
    public static final DateFormat getDateFormat(Locale locale)
    {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    }
    
    /**
     * Return a ResourceBundle UTF8 compliant for request '.properties' file.
     *
     * @param resource
     *            The resource in the format <(go.)folder.file> such as
     *            <login.Login>
     * @return A ResourceBundle UTF8 compliant for the specified resource
     */
    public static final ResourceBundle getResourceBundle(String resource)
    {
        return ResourceBundle.getBundle(resource, LocaleUtil.getLocale(), getLocaleClassLoader(), new LocaleUtil().new UTF8Control());
    }
    
	/**
	 * Return a ResourceBundle UTF8 compliant for request '.properties' file.
	 * 
	 * @param resource
	 *            The resource in the format <(go.)folder.file> such as
	 *            <login.Login>
	 * @param userLocale
	 *            The locale for which a resource bundle has to be obtained
	 * @return A ResourceBundle UTF8 compliant for the specified resource
	 */
	public static ResourceBundle getResourceBundle(String resource,
			String userLocale) {

		Locale locale;
		if ("true".equalsIgnoreCase(SelfServiceEngine
				.getConfig("web.locale.user.option"))
				&& isAvailableLocale(userLocale)) {
			String[] loc = userLocale.split("_");
			locale = loc.length == 2 ? new Locale(loc[0], loc[1]) : new Locale(loc[0]);
			return ResourceBundle.getBundle(resource, locale, LocaleUtil.getLocaleClassLoader(), new LocaleUtil().new UTF8Control());
 
		} else {
			return getResourceBundle(resource);
		}
	}
    
    
    public static ResourceBundle getResourceBundle(String resource, Locale locale)
    {
        return ResourceBundle.getBundle(resource, locale, getLocaleClassLoader(), new LocaleUtil().new UTF8Control());
    }
    
	public static final ResourceBundle getResourceBundle(String resource, HttpServletRequest req) {
		
		if ("true".equalsIgnoreCase(SelfServiceEngine.getConfig("web.locale.user.option"))) {
			// If web.locale.user.option is true
			// then try to get the locale from the request
			ResourceBundle rb = null;
			Locale locale = getLocale(req);
			
			try {
				rb = ResourceBundle.getBundle(resource, locale, getLocaleClassLoader(), new LocaleUtil().new UTF8Control());
			}
			catch (MissingResourceException ex) {
				logger.warn("Resource bundle for resource: " + resource + " is not available for locale: " + locale.getDisplayName());
				rb = getResourceBundle(resource);
			}
			
			return rb;
		} else {
			return getResourceBundle(resource);
		}
	}

    /**
     * Get all the computed keys.
     *
     * @return The computed keys in a Hashtable grouped by section name
     */
    public static final Hashtable<String, Properties> getComputedKeys() throws JSONException
    {
        ResourceBundle rb = getResourceBundle(LocaleUtil.COMPUTED_BUNDLE);
        Set<String> keys = rb.keySet();
        Hashtable<String, Properties> bucket = new Hashtable<String, Properties>();
        for (String key : keys)
        {
            String value = rb.getString(key);

            // Split the bundle into sections
            String section = key.substring(0, key.lastIndexOf("."));
            if (!bucket.containsKey(section))
            {
                bucket.put(section, new Properties());
            }

            bucket.get(section).put(key, value);
        }

        return bucket;
    }

    /**
     * Initializes a UIForm objects locale bundle.
     *
     * @param root
     *            The root element to add the <locale> XML branch to
     * @param resource
     *            The resource to load as DataBundle resource such as
     *            <login.LoginForm>
     * @throws BirdException
     *             If there were any problems initialising the locale
     */
    public static final void initResourceBundle(Element root, String resource) throws BirdException
    {
        Locale locale = getLocale();
        ResourceBundle lang;
        try {
            lang = ResourceBundle.getBundle(resource, locale, getLocaleClassLoader(), new LocaleUtil().new UTF8Control());
        } catch (MissingResourceException ex) {
            lang = null;
        }
        if (lang != null)
        {
            Element elLocale = root.addElement("locale");
            Enumeration<String> e = lang.getKeys();
            while (e.hasMoreElements())
            {
                String key = e.nextElement();
                elLocale.addElement(key).addText(lang.getString(key));
            }
        }
        else
        {
            throw new BirdException("The bundle " + resource + " was not found for locale: " + locale.getDisplayName());
        }
    }

    /**
     * A list of currently deployed locales available in this Bird
     *
     * @return The locales are a list as a Strings(locale)
     */
    public static final List<String> getAvailableLocales() {
        List<String> list = new ArrayList<String>();
        
        String[] localeList = SelfServiceEngine.getConfig("web.locale.list").split(",");
        if(localeList.length > 0) {
        	for(String locale : localeList) {
        		list.add(locale.trim());
        	}
        }

        return list;
    }

    public static boolean isAvailableLocale(String locale) {
    	if(StringUtil.isValid(locale)) {
    		for(String s : getAvailableLocales()) {
    			if(s.equalsIgnoreCase(locale)) {
    				return true;
    			}
    		}    		
    	}
    	return false;
    }

	public static String getStringSafe(ResourceBundle bundle, String key, String bundleBaseName) {
		if(bundle.containsKey(key)) {
			return bundle.getString(key);
		}

		if(Locale.UK.equals(bundle.getLocale()) || Locale.US.equals(bundle.getLocale())) {
			
			return String.format("Translation key \"%s\" not found", key);
		}
		else {
			ResourceBundle rb = ResourceBundle.getBundle(bundleBaseName, new Locale("en", "EN"), LocaleUtil.getLocaleClassLoader(), new LocaleUtil().new UTF8Control());
			if (!rb.containsKey(key)) {
				return String.format("Translation key \"%s\" not found", key);
			}
			return rb.getString(key); 
		}
	}

	/**
	 * Returns a ClassLoader to use for loading localization properties
	 * files.
	 *
	 * @return A ClassLoader instance
	 */
    private static final ClassLoader getLocaleClassLoader() {
        ClassLoader loader;
        try {
            String filepath = LocaleFilePath;
            if(!StringUtil.isValid(filepath)) {
            	throw new RuntimeException("The configuration property \"web.locale.filepath\" is not set!");
            }
            
            loader = null;
            if(filepath.contains("${context}")) {
            	filepath = filepath.replace("${context}", "");
            	String realpath = SelfServiceEngine.getContext().getRealPath(filepath);
            	
            	if(!realpath.endsWith("/")) {
            		realpath += "/";
            	}
            	
            	logger.trace("Using filepath: " + filepath + " (" + realpath + ") for translations.");

            	File file = new File(realpath);
            	URL[] urls = { file.toURI().toURL() };
                loader = new URLClassLoader(urls);
            }
            else {
                File file = new File(filepath);
                URL[] urls = { file.toURI().toURL() };
                loader = new URLClassLoader(urls);
            }
            
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
        return loader;
    }    
    
	/**
	 * Support class for reading UTF-8 encoded properties
	 * 
	 */
    protected final class UTF8Control extends ResourceBundle.Control {

    	@Override
    	public ResourceBundle newBundle
    	(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) 
    			throws IllegalAccessException, InstantiationException, IOException {
    		String bundleName = toBundleName(baseName, locale);
    		String resourceName = toResourceName(bundleName, "properties");
    		ResourceBundle bundle = null;
    		InputStream stream = null;
    		
    		// On reload, caching is turned off
    		if (reload) {
    			URL url = loader.getResource(resourceName);
    			if (url != null) {
    				URLConnection connection = url.openConnection();
    				if (connection != null) {
    					connection.setUseCaches(false);
    					stream = connection.getInputStream();
    				}
    			}
    		}
    		else {
    			stream = loader.getResourceAsStream(resourceName);
    		}
    		
    		if (stream != null) {
    			try {
    				bundle = new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
    			}
    			finally {
    				stream.close();
    			}
    		}
    		return bundle;
    	}
    }    
}
