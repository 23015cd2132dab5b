/*
 * Abstract base for portal web forms that fills the response XML with the data every page needs.
 * On first use, init caches the session parameters and log in static fields. It then adds an "ss"
 * element for page data and loads the portal.common bundle for the request's locale. Finally it
 * writes two blocks: "loc", with every bundle string plus language and text direction, and
 * "server", with base URLs, encoding, date patterns, session settings and locale choices. The
 * bundle has to be loaded before both blocks are written, since each reads its locale.
 */
package net.torterex.selfservice.webelement;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdSession;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;
import is.hugvit.log.Log;
import is.hugvit.net.HttpUtil;
import is.hugvit.util.Util;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class BaseElement extends WebForm {

    /**
     * Matches a leading RTL language code such as "ar" or "he", or a script subtag such as Arab or
     * Hebr after '-' or '_', unless a Latn or Cyrl subtag follows; the final group lets "ar" match
     * but not "art".
     */
    private static final Pattern RtlLocales = Pattern.compile(
            "^(ar|dv|he|iw|fa|nqo|ps|sd|ug|ur|yi|.*[-_](Arab|Hebr|Thaa|Nkoo|Tfng))(?!.*[-_](Latn|Cyrl)($|-|_))($|-|_)");

    /**
     * Static and filled only while null, so the values from the first init call serve every
     * instance afterwards.
     */
    protected static Properties birdconfig;
    protected static Log log;
    protected ResourceBundle resourceBundle;
    protected Element dataroot;

    @Override
    public synchronized void init(WebContext context) throws BirdException {
        super.init(context);
        if (birdconfig == null) {
            birdconfig = context.getSession().getParameters();
        }
        if (log == null)
            log = context.getSession().getLog();

        // dataroot gives subclasses an "ss" element under the root; each init call adds a new one.
        dataroot = context.getRootElement().addElement("ss");

        resourceBundle = LocaleUtil.getResourceBundle("portal.common", context.getRequest());
        setCommonResourceStrings(context);
        setServerInfo(context);
    }
    private void setServerInfo(WebContext context) {
        BirdSession session = context.getSession();
        HttpServletRequest req = context.getRequest();
        Element root = context.getRootElement();

        /* server base URL */
        String baseurl = HttpUtil.getServletURL(req);

        Element item = root.addElement("server");
        item.addElement("baseurl").addText(baseurl);
        item.addElement("portal").addText(baseurl + "/portal");


        /* encoding */
        String encoding = (String) session.getConfig().get("encoding");
        item.addElement("encoding").addText(encoding);

        /* date format */
        item.addElement("dateformat").addText(Util.getShortDatePattern());
        // The session locale's short date pattern is converted for dhtmlx here, while "dateformat"
        // above uses Util's default short pattern.
        String format = Util.getDatePattern(DateFormat.SHORT, context.getSession().getLocale());
        String dhtmlx = Util.convertToDhtmlxDateFormat(format);

        item.addElement("dateformatdhtmlx").addText(dhtmlx);
        /* secure session */
        item.addElement("secure").addText(String.valueOf(context.getRequest().isSecure()));
        // Number of seconds of inactivity before the servlet session expires.
        item.addElement("timeout").setText(String.valueOf(context.getRequest().getSession().getMaxInactiveInterval()));
        Element elLocale = item.addElement("locale");
        /* available locales */
        List<String> localeList =  LocaleUtil.getAvailableLocales();
        // Written as the raw config string, so the chooser's visibility depends on whatever
        // web.locale.user.option holds.
        elLocale.addAttribute("visible", SelfServiceEngine.getConfig("web.locale.user.option"));
        Locale defaultLocale = LocaleUtil.getDefaultLocale();
        elLocale.addAttribute("default", defaultLocale.getLanguage());
        elLocale.addAttribute("defaultname", defaultLocale.getDisplayLanguage());
        String selectedLocale = getSelectedLocaleString(localeList);
        if (selectedLocale != null)
           elLocale.addAttribute("selected", selectedLocale);

         if (localeList.size() > 0) {
            Dom4JUtil.addElement(elLocale, "list", StringUtils.join(localeList,","));
            for(String locale : localeList) {
                Element el = elLocale.addElement("locale");
                el.setText(locale);
                try {
                    String[] loc = locale.split("_");
                    // "en_GB" gives Locale("en","GB") and the name "English", and "de" gives
                    // Locale("de") and "Deutsch", each named in its own language; any exception
                    // just leaves out the name attribute.
                    Locale current = loc.length == 2 ? new Locale(loc[0], loc[1]) : new Locale(loc[0]);
                    el.addAttribute("name", StringUtils.capitalize(current.getDisplayLanguage(current)));
                } catch (Exception ex) {}
            }

        }

    }

    private boolean isRtlLanguage(String languageString) {
        return languageString != null && RtlLocales.matcher(languageString).find();
    }

    private String getSelectedLocaleString(List<String> localeList) {
        String iso = resourceBundle.getLocale().getLanguage();
        for(String locale : localeList) {
            // With bundle language "en", the first entry starting with "en_", such as "en_GB", is
            // selected; an entry written just "en" never matches, and no match means no selected
            // attribute.
            if (locale.startsWith(iso + "_")) return locale;
        }
        return null;
    }

    /* add common resource strings */
    private void setCommonResourceStrings(WebContext context) {
        if (resourceBundle != null) {
            Element elLocale = context.getRootElement().addElement("loc");
            elLocale.addAttribute("lang", resourceBundle.getLocale().getDisplayName());
            elLocale.addAttribute("iso", resourceBundle.getLocale().getLanguage());
            // ltr is "false" only when the language code matches RtlLocales, so "ar" gives "false"
            // and "en" gives "true".
            elLocale.addAttribute("ltr", isRtlLanguage(resourceBundle.getLocale().getLanguage()) ? "false" : "true");
            Enumeration<String> e = resourceBundle.getKeys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                // getKeys also returns keys from parent bundles, so the output carries the full
                // fallback set of strings.
                elLocale.addElement(key).addText(resourceBundle.getString(key));
            }
        }
    }


}
