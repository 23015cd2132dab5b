package net.torterex.selfservice.util;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Utility class to help with dom4j processes.
 */
public final class Dom4JUtil
{
    /**
     * Adds a new Element to an Element.
     *
     * @param el
     *            The Element to add to
     * @param key
     *            The Element key
     * @param value
     *            The Element value
     */
    public static final void addElement(Element el, String key, String value)
    {
        if ((el != null) && (key != null) && (value != null) && !"".equals(key) && !"".equals(value))
        {
            Element cel = el.addElement(key);
            cel.setText(value);
        }
    }

    /**
     * Adds a new Element with CDATA content to an Element.
     *
     * @param el
     *            The Element to add to
     * @param key
     *            The Element key
     * @param value
     *            The Element value
     */
    public static final void addCDATAElement(Element el, String key, String value)
    {
        if ((el != null) && (key != null) && (value != null) && !"".equals(key) && !"".equals(value))
        {
            Element cel = el.addElement(key);
            cel.add(DocumentHelper.createCDATA(value));
        }
    }
}
