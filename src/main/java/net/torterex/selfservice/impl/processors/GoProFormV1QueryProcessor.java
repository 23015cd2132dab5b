package net.torterex.selfservice.impl.processors;

import is.hugvit.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.torterex.selfservice.IFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.util.FormQueryUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class is the query processor for the GoProFormV1 format
 */
public class GoProFormV1QueryProcessor implements IFormQuery {
	
	/**
	 * Gets a list of all attachments associated with the form
	 * 
	 * @param form The application form to query
	 * @return The list of <code>attachment</code>s represents any attachments found in the form.
	 * @throws FormQueryException
	 * 
	 */
        
    @Override
	public List<Attachment> getAttachments(ApplicationForm form) throws FormQueryException {
		// This format always yields an empty attachment list.
		return new ArrayList<Attachment>();
	}

    /**
     * Parses the underlying xml to retrieve key value pairs
     *
     * @param form The application form to query
     * @return The hashtable of <code>String</code>s represents any key/value pairs found in the form.
     * @throws FormQueryException
     */
    @Override
    public Hashtable<String, String> getKeyValuePairs(ApplicationForm form) throws FormQueryException {
        //get list of all key/value pairs from this form instance
        Hashtable<String, String> ht = new Hashtable<String, String>();
        String xpathQuery = "";
        
        try {
			//parse the underlying xml and retrieve an instance of a <code>Document</code> object
            Document doc = FormQueryUtil.getFormAsDom4JDocument(form);
            xpathQuery = "//FIELD/VALUE";
            
            // There is one entry per VALUE element. A multi-select field has several VALUE
            // children, so its key is visited once per child and rewritten with the same joined
            // value.
            List<Element> nodeList = FormQueryUtil.selectNodes(doc, xpathQuery, true);
            boolean isMulti = false;
            Iterator<Element> it = nodeList.iterator();
            
            while (it.hasNext()) {
                // The flag is reset for every element so one field's type cannot carry over to the
                // next.
                isMulti = false;
                Element el = it.next();
                String key = el.getParent().valueOf("@NAME");
                String val = "";
                String xmlType = el.getParent().valueOf("@TYPE");
                if (xmlType != null) 
                {
                    // Type names are compared ignoring case. These three types take all VALUEs
                    // marked SELECTED='YES' instead of this element's text.
                    if (xmlType.equalsIgnoreCase("CHECKBOX") || xmlType.equalsIgnoreCase("LISTBOX") || xmlType.equalsIgnoreCase("RADIO")) 
                    {
                        isMulti = true;
                    }
                }

                if (isMulti) 
                {
                    try 
                    {
                        // Any failure leaves the value empty, so the field is skipped instead of
                        // aborting the parse.
                        val = getXmlMultiValue(el.getParent(), key);
                    } 
                    catch (Exception e) 
                    {
                    }
                } else {
                    val = el.getText();
                }
                
                // Empty keys and values are skipped. A later entry with the same key overwrites an
                // earlier one, and this applies across all three passes.
                if (StringUtil.isValid(key) && StringUtil.isValid(val)) 
                {
                    ht.put(key, val);
                }
            }

            //this block parses the form for key/value pairs within the VALUES/VALUE part
            xpathQuery = "//VALUES/VALUE";
            // This pass runs after FIELD values, so a VALUES/VALUE key replaces a FIELD entry of
            // the same name.
            nodeList = FormQueryUtil.selectNodes(doc, xpathQuery, true);
            it = nodeList.iterator();

            while (it.hasNext()) 
            {
                Element el = it.next();
                String key = el.valueOf("@KEY");
                String val = el.getText();

                if (StringUtil.isValid(key) && StringUtil.isValid(val)) 
                {
                    ht.put(key, val);
                }
            }

            //this block parses the form for key/value pairs within the SET part
            xpathQuery = "//VALUES/SET";
            nodeList = FormQueryUtil.selectNodes(doc, xpathQuery, true);
            it = nodeList.iterator();
            
            while (it.hasNext()) 
            {
                Element elIndex = it.next();
                // The set's INDEX is appended to each key to keep repeated sets apart: key "name"
                // in INDEX "2" becomes "name-2".
                String index = elIndex.valueOf("@INDEX");
                List<Element> valueNodes = elIndex.selectNodes("VALUE");
                Hashtable<String, String> localValues = new Hashtable<String, String>();
                
                Iterator<Element> vit = valueNodes.iterator();
                
                while (vit.hasNext()) 
                {
                    Element elValue = vit.next();
                    String key = elValue.valueOf("@KEY");
                    String val = elValue.getText();

                    if (StringUtil.isValid(key) && StringUtil.isValid(val)) 
                    {
                        key = key + "-" + index;
                        // Repeated keys inside one set are joined: "a" then "b" gives "a, b". Sets
                        // sharing an INDEX overwrite each other instead of joining.
                        if (localValues.containsKey(key)) 
                        {
                            localValues.put(key, localValues.get(key) + ", " + val);
                        } 
                        else 
                        {
                            localValues.put(key, val);
                        }
                    }
                }//while ends

                //add the values of this set to the result
                ht.putAll(localValues);
            }//while ends

        } catch (SelfServiceException ex) {
            throw new FormQueryException(ex);
        }
        
        return ht;
    }

	@Override
	public Hashtable<String, String> getKeyFields(ApplicationForm form)
			throws FormQueryException 
	{
		// not yet implemented
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// This always returns an empty table.
		return ht;
	}
	
    /**
     * Specifies whether the underlying document
     * contains the keyword that the user is searching for.
     *
     * @param form The application form to query
     * @param keyword The keyword to search for.
     * @return True if the keyword is found in the underlying form, false otherwise.
     * @throws FormQueryException
     */
   @Override
    public boolean search(ApplicationForm form, String keyword) throws FormQueryException {
        //returns true or false as the result of seaching xml for a keyword
        Hashtable<String, String> h = getKeyValuePairs(form);
        // Only values are searched, not keys. The match is a case-insensitive substring test, so
        // an empty keyword matches whenever any value exists.
        Enumeration<String> en = h.elements();
        String value;
        
        while (en.hasMoreElements()) {
            value = en.nextElement();
            if (value.toLowerCase().contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }   
    

    /**
     * Given a field name <rootName> return the value of that element. This
     * method is used for select based elements (such as list boxes, check
     * boxes, and radio buttons)
     *
     * @param rootName The id of the field whose value is to be returned.
     * @return The value or values of an id.
     */
    private String getXmlMultiValue(Element el, String rootName) {
        //This is called only only in the context of Multi select items
        //Once at a time we only seek elements with in the current id
        String xpath = "//FIELD[@NAME=" + toXPathLiteral(String.valueOf(rootName)) + "]/VALUE[@SELECTED=\'YES\']";
        // The query starts with "//", so it searches the whole document rather than only under el.
        // Every FIELD with this NAME contributes its selected values.
        List nodes = el.selectNodes(xpath);
        Iterator it = nodes.iterator();
        Vector<String> items = new Vector<String>();
        
        while (it.hasNext()) {
            Node node = (Node) it.next();
            items.add(node.getText());
        }

        // No selected value gives an empty string, which the caller skips.
        if (items.size() == 0) {
            return "";
        }
        
        return Util.expand(items, ",");
    }

    /**
     * Quotes a value as an XPath string literal, using concat() when it
     * contains both kinds of quotes.
     */
    private static String toXPathLiteral(String value) {
        // An XPath 1.0 literal has no escape character. With no apostrophe the value is
        // single-quoted; with no double quote it is double-quoted; otherwise it is split on
        // apostrophes and rebuilt with concat(). For example, it's "x" becomes concat('it', "'",
        // 's "x"'). The -1 limit keeps a trailing empty part, so a' becomes concat('a', "'", '').
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        StringBuilder sb = new StringBuilder("concat(");
        String[] parts = value.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", \"'\", ");
            }
            sb.append("'").append(parts[i]).append("'");
        }
        sb.append(")");
        return sb.toString();
    }


}
