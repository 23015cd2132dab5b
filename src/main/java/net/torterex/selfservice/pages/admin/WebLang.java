package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.util.Enumeration;
import java.util.ResourceBundle;

import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

/**
 * Lang page - responds to Get and returns XML version of the admin resource bundle.
 * <pre>
 * &lt;lang>
 *     &lt;key1>key-text-1&lt;/key1>
 *     &lt;key2>key-text-2&lt;/key2>
 *     &lt;key3>key-text-3&lt;/key3>
 * &lt;/lang>
 * </pre>
 *
 */
public class WebLang extends WebElementBase {

    @Override
    public void doGet(WebContext context) throws BirdException {

        Element l = context.getRootElement().addElement("lang");
        ResourceBundle lang = LocaleUtil.getResourceBundle("admin.admin", context.getSession().getLocale());

        Enumeration<String> e = lang.getKeys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            l.addElement(key).addText(lang.getString(key));
        }
    }
}
