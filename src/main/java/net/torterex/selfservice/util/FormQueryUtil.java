package net.torterex.selfservice.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Namespace;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.AbstractElement;
import org.xml.sax.SAXException;

public final class FormQueryUtil
{
    /**
     * Evaluates all of the XPath expressions inside this Node with the current
     * context.
     * 
     * @param doc
     *            The Document to query
     * @param xpathQuery
     *            The XPath query to execute
     * @param removeNamespace
     *            TRUE to remove all xmlns references. If your XPath query
     *            contains xmlns references then set this to `false`.
     * @return Returns all of the selected nodes as a List.
     */
    public static final List<Element> selectNodes(Document doc, String xpathQuery, boolean removeNamespace)
    {
        List<Element> list = new ArrayList<Element>();
        if(removeNamespace) {
            removeNamespaces(doc);
        }

        try
        {
            XPath xpathSelector = DocumentHelper.createXPath(xpathQuery);
            list = xpathSelector.selectNodes(doc);
        }
        catch(InvalidXPathException ixpe) {}
        return list;
    }

    /**
     * Removes the namespaces in an XML document.
     * 
     * @param doc
     *            The XML document to apply this to
     */
    public static final void removeNamespaces(Document doc)
    {
        setDefaultNamespace((AbstractElement) doc.getRootElement(), null);
    }

    /**
     * Recursively sets the default namespace to the supplied namespace.
     * 
     * @param element
     *            The element to set the default namespace to
     * @param namespace
     *            The namespace to set
     */
    public static final void setDefaultNamespace(AbstractElement element, String namespace)
    {
        List elements = element.elements();
        for (int i = 0; i < elements.size(); i++)
        {
            setDefaultNamespace((AbstractElement) elements.get(i), namespace);
        }

        if ((namespace != null) && (namespace.trim().length() != 0))
        {
            element.setNamespace(Namespace.get(namespace));
        }
        else
        {
            element.setNamespace(null);
        }
    }

    /**
     * Create a dom4j document for this form.
     *
     * @return The XML document for this form.
     */
    public static Document getFormAsDom4JDocument(ApplicationForm form) throws SelfServiceException
    {
        try
        {
            SAXReader reader = SaxReader.createReader();
            ByteArrayInputStream is = new ByteArrayInputStream(form.getStream());
            Document doc = reader.read(is);
            is.close();
            return doc;
        }
        catch (DocumentException ex)
        {
            throw new SelfServiceException(ex);
        }
        catch (IOException ex)
        {
            throw new SelfServiceException(ex);
        }
        catch (SAXException ex)
        {
            throw new SelfServiceException(ex);
        }
    }
}
