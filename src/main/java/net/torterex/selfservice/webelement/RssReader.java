/*
 * Fetches an RSS feed named by request parameters, trims and annotates its items, and appends the
 * feed's channel to a shared rss-feeds element in the page XML. doGet stores the parameters in
 * instance fields, and createRssElement then reads those fields, so doGet must run first for each
 * request. Parsed feeds are kept in a class-wide cache keyed by the MD5 hex digest of the URL.
 * Documents are cloned going into the cache and coming out, so the edits made for each request
 * never reach the cached copy.
 */
package net.torterex.selfservice.webelement;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;
import is.hugvit.log.Log;
import is.hugvit.util.Cache;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.util.SaxReader;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RssReader extends WebElementBase {
    private static int RSS_CACHE_TIME = 4 * 60;
    private static final String defaultInputDateFormat = "E, dd MMM yyyy HH:mm:ss z";
    /**
     * Output pattern for the added ssDate elements, read from configuration once when the class
     * loads.
     */
    private static final String defaultOutputDateFormat = SelfServiceEngine.getConfig("web.locale.dateformat");
    private String dateFormat;
    private static final Log log = SelfServiceEngine.getLogger();
    private String id;
    private String url;
    private int maxItems = -1;
    private boolean stripHtml = false;

    private static Cache cache = new Cache(5, RSS_CACHE_TIME);

    @Override
    public void doGet(final WebContext context) throws BirdException {
        this.id = context.getParameter("id");
        this.url = context.getParameter("url");
        // The dateformat parameter is the pattern used to parse each item's pubDate, not the
        // output pattern.
        this.dateFormat = context.getParameter("dateformat", defaultInputDateFormat);
        // With no max parameter at most 100 items are kept; a max of 0 or less removes every item,
        // since the counter starts at 1.
        this.maxItems = context.getParameterInt("max", 100);
        this.stripHtml = context.getParameter("striphtml", "false").equalsIgnoreCase("true");

        if (!StringUtil.isValid(id) || !StringUtil.isValid(url)) {
            log.error("Cannot add the RSS feed, either the \"id\" or the \"url\" parameter is missing.");
            return;
        }
        Element el = null;
        // An rss-feeds element found anywhere in the page is reused, so several feeds on one page
        // end up as siblings under one element.
        Node node = context.getRootElement().selectSingleNode("//rss-feeds");
        if (node != null) {
            el = (Element) node;
        } else {
            el = context.getRootElement().addElement("rss-feeds");
        }
        createRssElement(el);
    }

    private final void createRssElement(final Element root) {
        String m5dSum = DigestUtils.md5Hex(this.url);
        Document doc = null;
        Object o = null;
        if (RssReader.cache != null) {
            o = RssReader.cache.get(m5dSum);
        }
        if (o == null) {
            try {
                URL rssUrl = new URL(url);
                SAXReader reader = SaxReader.createReader();

                doc = reader.read(rssUrl);
                // A clone is cached because the returned document is detached and edited below.
                cache.put(m5dSum, (Document) doc.clone());
            } catch (final MalformedURLException ex) {
                log.warn("Error fetching rss: " + ex.getMessage());
            } catch (final DocumentException ex) {
                log.warn("Error loading rss: " + ex.getMessage());
            } catch (SAXException ex) {
                log.warn("Could not create saxreader: " + ex.getMessage());
            }
        } else {
            Document cacheDoc = (Document) o;
            if (cacheDoc != null) {
                doc = (Document) cacheDoc.clone();
            }
        }

        if (doc != null) {
            Node node = doc.selectSingleNode("//rss/channel");
            if (node != null) {
                // English is set so English day and month names in feed dates parse whatever the
                // server's default locale is.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                SimpleDateFormat outFormat = new SimpleDateFormat(defaultOutputDateFormat);
                // Detaching moves the channel out of its document so it can be added under the new
                // feed element below.
                node = node.detach();
                ((Element) node).addAttribute("id", id);
                List itemList = node.selectNodes("item");
                Iterator it = itemList.iterator();
                int itemCounter = 1;
                while (it.hasNext()) {
                    Node current = (Node) it.next();

                    // Example: with max 2 and five items, items 1 and 2 are kept and items 3 to 5
                    // are removed; the counter is not advanced for removed items.
                    if (itemCounter > this.maxItems) {
                        current.detach(); /* Remove extra nodes */
                        continue;
                    }
                    try {
                        Node dateNode = current.selectSingleNode("pubDate");
                        if (dateNode != null) {
                            String pubDate = dateNode.getText();
                            Date outDate = sdf.parse(pubDate);
                            // The formatted date goes into a new ssDate element on the item
                            // itself, next to pubDate; a date that fails to parse is only logged
                            // and the item stays.
                            dateNode.getParent().addElement("ssDate").setText(outFormat.format(outDate));
                        }
                    } catch (Exception ex) {
                        log.warn("Error parsing date, check the dateformat settings for this feed. " + ex.getMessage());
                    }
                    if (this.stripHtml) {
                        Node descNode = current.selectSingleNode("description");
                        if (descNode != null) {
                            descNode.setText(StringUtil.stripHTML(descNode.getText()));
                        }
                    }
                    itemCounter++;
                }
                root.addElement("feed").add(node);
            }
        }
    }
}
