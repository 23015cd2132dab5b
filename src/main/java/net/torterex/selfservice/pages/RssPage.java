/*
 * Serves an RSS 2.0 feed built with dom4j. Without a matching "organization" parameter, the
 * channel lists each enabled organization that has form templates, and each item links back to
 * this feed filtered by that organization's alias; with a matching alias, it lists that
 * organization's public forms instead. Absolute links rest on the static serverUrl, which init
 * derives from the request, and the resource bundle, output format and date formatter are likewise
 * static and shared by all requests. doGet assembles the channel header, picks one of the two item
 * builders via getOrganization, and streams the document as UTF-8 XML.
 */
package net.torterex.selfservice.pages;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;
import is.hugvit.net.HttpUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.PrintfFormat;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * RSS formatter converter
 *
 */
public class RssPage extends WebElementBase {
 
    /**
     * RSS Specific generator string.
     */
    private static final String GENERATOR = "GoPro Self Service";
    /**
     * Namespace bound to the "dc" prefix.
     */
    private static final String NAMESPACE = "http://purl.org/dc/elements/1.1/";

    /**
     * Date format for the publication dates.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * XML output formatter
     */
    private static final OutputFormat outFormat = OutputFormat.createPrettyPrint();
    /**
     * Locale based key labels.
     */
    private static ResourceBundle rb;
    
    /**
     *  Server url for the link construction.
     */
    private static String serverUrl;

    static {
        // Output is UTF-8 and keeps the XML declaration but drops its encoding attribute; the same
        // charset is announced in the content type set in doGet.
        outFormat.setEncoding("UTF-8");
        outFormat.setSuppressDeclaration(false);
        outFormat.setOmitEncoding(true);
        // The "portal.rss" bundle is loaded once when the class loads and is reused for every
        // request and every instance.
        rb = LocaleUtil.getResourceBundle("portal.rss");
    }

    /**
     * Base url initialization.
     * 
     * @param context
     * @throws BirdException 
     */
    @Override
    public void init(WebContext context) throws BirdException {
        // serverUrl is static, so every instance builds its links from the request seen by the
        // most recent init call.
        serverUrl = getBasetUrl(context.getRequest());
    }

    /**
     * Generates the xml output.
     * 
     * @param context
     * @throws BirdException 
     */
    @Override
    public void doGet(WebContext context) throws BirdException {
        try {
            // Build XML
            final DocumentFactory dfact = new DocumentFactory();
            final Element root = dfact.createElement("rss");
            // Binds the "dc" prefix to the Dublin Core element namespace on the root element.
            root.addNamespace("dc", NAMESPACE);
            root.addAttribute("version", "2.0");
            Document doc = dfact.createDocument(root);
            Element channel = root.addElement("channel");

            Element element = channel.addElement("title");
            element.addText(SelfServiceEngine.getConfig("web.title"));

            element = channel.addElement("link");
            element.addText(SelfServiceEngine.getConfig("web.domain"));

            element = channel.addElement("webMaster");
            element.addText(SelfServiceEngine.getConfig("web.webmaster"));

            Dom4JUtil.addCDATAElement(channel, "description", rb.getString("channel.desc"));

            element = channel.addElement("pubDate");
            element.addText(formatDate(new Date()));

            element = channel.addElement("generator");
            element.addText(GENERATOR);
            
            // Check for organization
            Organization organization = getOrganization(context);
            // An alias that is missing, blank or matches no live organization falls back to the
            // organization list rather than an empty feed.
            if (organization != null) {
                setOrganizationApplications(organization, channel);
            } else {
                setOrganizationsList(channel);
            }
            // The document is written straight to the servlet response; the writer and the
            // buffered stream are both closed once it is written.
            final HttpServletResponse res = context.getResponseExclusive();
            res.setContentType("application/xml; charset=UTF-8");
            final BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());
            XMLWriter writer = new XMLWriter(out, outFormat);
            writer.write(doc);
            writer.close();
            out.close();
        } catch (IOException ex) {
            throw new BirdException(ex);
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }

    /**
     * Appends a list of organizations with associations.
     * 
     * @param channel
     * @throws SelfServiceException 
     */
    private void setOrganizationsList(Element channel) throws SelfServiceException {
        List<Organization> list = ConfigService.getOrganizations();
        // Deleted organizations are removed from the returned list first; after that, only enabled
        // organizations with at least one form template become items.
        BaseDocumentUtil.removeDeletedDocuments(list);
        for (Organization org : list) {
            if (org.isEnabled() && org.getFormTemplateCount() > 0) {
                Element item = channel.addElement("item");
                Element subject = item.addElement("title");
                subject.setText(org.getSubject());
                // The link feeds the alias back as the organization parameter, which
                // getOrganization matches exactly to serve that organization's forms; the same URL
                // doubles as the item guid.
                String url = serverUrl + "web/rss.xml?organization=" + org.getAlias();
                Element link = item.addElement("link");
                link.setText(url);
                // The "list.desc" bundle text is a printf-style pattern whose single argument is
                // the organization subject.
                String desc = new PrintfFormat(rb.getString("list.desc")).sprintf(org.getSubject());
                Dom4JUtil.addCDATAElement(item, "description", desc);
                Element pubDate = item.addElement("pubDate");
                pubDate.setText(formatDate(org.getDateCreated()));
                Element guid = item.addElement("guid");
                guid.setText(url);
            }
        }
    }

    /**
     * Appends the list of enabled forms to the output.
     * 
     * @param organization
     * @param channel
     * @throws SelfServiceException 
     */
    private void setOrganizationApplications(Organization organization, Element channel) throws SelfServiceException {
        if (organization != null) {
            List<FormTemplate> list = FormService.getFormTemplates(organization.getId());
            for (FormTemplate template : list) {
                // A template is open for all when it has no extended data, or when its target
                // group id is null or empty; any target group keeps it out of the public feed.
                boolean isOpenForAll = true;
                if (template.getExtendedData() != null) {
                    isOpenForAll = template.getExtendedData().getTargetGroupId() == null ||
                            "".equals(template.getExtendedData().getTargetGroupId());
                }
                // Only templates that are not deleted, open for all, visible and within their date
                // restriction are listed.
                if (! template.isDeleted() && isOpenForAll && template.isVisible() && template.isWithinDateRestriction()) {
                    Element item = channel.addElement("item");
                    Element subject = item.addElement("title");
                    subject.setText(template.getSubject());
                    // The link token is computed for this organization's id and placed in the
                    // application page URL, which also serves as the guid.
                    String linkToken = template.getLinkToken(organization.getId());
                    String url = serverUrl + "web/portal/application.html?id=" + linkToken;
                    Element link = item.addElement("link");
                    link.setText(url);
                    Element guid = item.addElement("guid");
                    guid.setText(url);
                    Dom4JUtil.addCDATAElement(item, "description", template.getDescription());
                    Element pubDate = item.addElement("pubDate");
                    pubDate.setText(formatDate(template.getDateCreated()));
                }
            }
        }
    }

    /**
     * Convenience method for retrieving the organization from the web context.
     * Returns null if the alias parameter is missing or no matching organization
     * is found.
     * 
     * @param context
     * @return
     * @throws SelfServiceException 
     */
    private Organization getOrganization(WebContext context) throws SelfServiceException {
        String alias = context.getRequest().getParameter("organization");
        if (StringUtil.isValid(alias)) {
            List<Organization> list = ConfigService.getOrganizations();
            for (Organization o : list) {
                // Returns the first non-deleted organization whose alias equals the parameter
                // exactly, so the match is case-sensitive.
                if (! o.isDeleted() && alias.equals(o.getAlias())) {
                    return o;
                }
            }
        }
        return null;
    }

    /**
     * Gets the server context base url.
     * 
     * @param req
     * @return
     */
    private String getBasetUrl(HttpServletRequest req) {
        String url = HttpUtil.getServerURL(req);
        String context = req.getContextPath();
        // Example: a server URL S with no trailing slash and context path "/app" give S + "/app/",
        // while the root context "" gives just S + "/"; either way, relative paths such as
        // "web/rss.xml" can be appended directly.
        if (! url.endsWith("/")) {
            url += "/";
        }
        if (!"".equals(context)) {
            if (context.startsWith("/")) {
                context = context.substring(1, context.length());
            }
            url += context + "/";
        }
        return url;
    }

    /**
     * Formats a publication date with the shared formatter.
     * 
     * @param date
     * @return
     */
    private static String formatDate(Object date) {
        // SimpleDateFormat is not thread-safe and this instance is shared by all requests, so
        // formatting is serialized on it; DateFormat.format accepts a Date or a Number and rejects
        // any other object.
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }
}
