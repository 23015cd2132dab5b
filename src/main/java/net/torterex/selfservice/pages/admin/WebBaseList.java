package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.util.Collection;
import java.util.Iterator;

import net.torterex.selfservice.data.BaseDocument;

import org.dom4j.Element;

/**
 * Base for admin list pages. doGet builds the view and static elements, then handles either a
 * delete or a filter from the request.
 */
public abstract class WebBaseList extends WebElementBase
{
    /**
     * Set only by setSortKey. A request's "sort" parameter takes its place for that request.
     */
    private String sortKey;
    private Element rootElement;
    private Element staticElement;
    private boolean isFilter = false;

    /* Methods that must be defined */
    protected abstract void doFilter(WebContext context, String filter, String key) throws BirdException;

    protected abstract void doDelete(WebContext context, String documentId) throws BirdException;

    /**
     * Get the main view element
     *
     * @return Main view element or null
     */
    protected Element getRootElement()
    {
        return rootElement;
    }

    /**
     * Get the static element
     *
     * @return Static element or null
     */
    protected Element getStaticElement()
    {
        return staticElement;
    }

    /**
     * Get current sort key
     *
     * @return The sort key set or null
     */
    protected String getSortKey()
    {
        return sortKey;
    }

    /**
     * Set the current sort key
     *
     * @param sortKey Key used by requests without a sort parameter, or null
     */
    protected void setSortKey(String sortKey)
    {
        this.sortKey = sortKey;
    }

    /**
     * Should only be called after doGet method. Tells if a filter was used or not.
     *
     * @return true if a filter was used, false otherwise
     */
    protected boolean isFilter()
    {
        return isFilter;
    }

    /**
     * Get the main view element and add a list to it
     *
     * @param list List of elements to add
     * @throws BirdException
     */
    protected void showList(Collection<? extends BaseDocument> list) throws BirdException
    {
        // rootElement stays null until doGet has run.
        if (rootElement == null)
        {
            throw new BirdException("doGet must call super");
        }
        if (list != null)
        {
            Iterator<? extends BaseDocument> it = list.iterator();
            while (it.hasNext())
            {
                BaseDocument doc = it.next();
                rootElement.add(doc.getXml());
            }
        }
    }

    /**
     * Add the list of elements to a given root element
     * @param el Element to add the list to
     * @param list List to add
     * @throws BirdException
     */
    protected void showList(Element el, Collection<? extends BaseDocument> list) throws BirdException
    {
        if (el == null)
        {
            throw new BirdException("The element cannot be null");
        }
        if (list != null)
        {
            Iterator<? extends BaseDocument> it = list.iterator();
            while (it.hasNext())
            {
                BaseDocument doc = it.next();
                el.add(doc.getXml());
            }
        }
    }

    @Override
    public void doGet(WebContext context) throws BirdException
    {
        super.doGet(context);
        // Reset on every request, so isFilter reflects only this request.
        isFilter = false;
        rootElement = context.getRootElement().addElement("bird_view");
        staticElement = context.getRootElement().addElement("static");
        String sort = context.getRequest().getParameter("sort");
        if (sort == null)
        {
            sort = sortKey;
        }
        // A missing or empty key renders as "subject". The field itself is left as it was.
        if (sort == null || "".equals(sort))
        {
            rootElement.addAttribute("sort", "subject"); // Default value
        }
        else
        {
            rootElement.addAttribute("sort", sort);
        }
        // A delete takes precedence: a request with both delete and filter is never filtered.
        if (context.getRequest().getParameter("delete") != null)
        {
            String documentId = context.getRequest().getParameter("id");
            // A missing or empty id is ignored without error.
            if (isValid(documentId))
            {
                doDelete(context, documentId);
            }
        }
        else if (context.getRequest().getParameter("filter") != null)
        {
            String key = context.getRequest().getParameter("filterkey");
            String value = context.getRequest().getParameter("filtervalue");
            // Both values must be non-empty. Otherwise isFilter stays false and the subclass shows
            // its unfiltered view.
            if (isValid(key) && isValid(value))
            {
                isFilter = true;
                rootElement.addAttribute("filterkey", key);
                rootElement.addAttribute("filtervalue", value);
                // The filterkey parameter arrives as doFilter's second argument and filtervalue as
                // its third.
                doFilter(context, key, value);
            }
        }
    }

    /* Check if a string is valid */
    private boolean isValid(String s)
    {
        // Null and "" are invalid; a string of spaces passes.
        return s != null && !"".equals(s);
    }
}
