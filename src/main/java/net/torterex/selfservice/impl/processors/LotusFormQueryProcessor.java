package net.torterex.selfservice.impl.processors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.IFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.LotusFormTemplate;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.FormQueryUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.AbstractElement;

/**
 * This class is the query processor for Lotus forms
 */
public class LotusFormQueryProcessor implements IFormQuery {
    /**
     * Gets a list of all attachments associated with the form
     * @param form The application form to query
     * @return The list of <code>attachment</code>s represents any attachments found in the form.
     * @throws FormQueryException
     */

    @Override
    public List<Attachment> getAttachments(ApplicationForm form) throws FormQueryException {
        // This always returns an empty list.
        return new ArrayList<Attachment>();
    }

    /**
     * Parses the underlying xml to retrieve key value pairs
     * @param form The application form to query
     * @return The hashtable of <code>String</code>s represents any key/value pairs found in the form.
     * @throws FormQueryException
     */
    @Override
    public Hashtable<String, String> getKeyValuePairs(ApplicationForm form) throws FormQueryException {
        //returns list of all fields to be indexed from lotus form
        Hashtable<String, String> list = new Hashtable<String, String>();
        try {
            //this query is to find the key/value pairs from the lotus form
            String xpathQuery = "//instance[@id='Generated']/data//*";
            String xpathQuery2 = "//page[*]/field[*]/value";
            Document doc = FormQueryUtil.getFormAsDom4JDocument(form);
            // This runs before any selectNodes call so the unprefixed queries below see the
            // adjusted root.
            FormQueryUtil.setDefaultNamespace((AbstractElement) doc.getRootElement(), null);
            List<Element> nodeList = FormQueryUtil.selectNodes(doc, xpathQuery, true);
            HashSet<String> dict = new HashSet<String>();
            // Only a LotusFormTemplate produces entries; any other template leaves the table
            // empty.
            FormTemplate ft = FormService.getFormTemplate(form.getFormtemplateId(), false);

            if (ft instanceof LotusFormTemplate) {
                //this block handles the nodes within the Generated node of the
                // xml document
                Iterator<Element> it = nodeList.iterator();
                while (it.hasNext()) {
                    Element el = it.next();
                    String val = el.getText();
                    //the key is represented by the parent and child element node name
                    String key = el.getParent().getName() + "_" + el.getName();

                    // dict holds every key used so far across both passes. A taken key gets the
                    // first free numeric suffix: if "addr_city" and "addr_city_1" are taken, the
                    // new key is "addr_city_2".
                    if (dict.contains(key)) {
                        //this is needed because some forms contain the same named elements 
                        //within several different parent nodes.
                        String origKey = key;
                        int counter = 1;
                        while (dict.contains(key)) {
                            key = origKey + "_" + counter;
                            counter++;
                        }
                    }
                    // Empty values and values of 65536 characters or more are dropped.
                    if (!key.equals("") && StringUtil.isValid(val) && val.length() < 65536) {
                        list.put(key, val);
                        dict.add(key);
                    }
                }


                //handles any value elements not defined within the generated node which uses the
                //field sid attribute to define the field name.
                nodeList = FormQueryUtil.selectNodes(doc, xpathQuery2, true);
                // This pass shares dict with the first, so a sid equal to a generated key is
                // suffixed rather than overwriting it.
                Iterator<Element> it1 = nodeList.iterator();
                while (it1.hasNext()) {
                    Element el = it1.next();
                    String val = el.getText();
                    //in this block we use the field sid to get the key
                    String key = el.getParent().valueOf("@sid");

                    //make the key unique if it is already in use
                    if (key != null && dict.contains(key)) {
                        String origKey = key;
                        int counter = 1;
                        while (dict.contains(key)) {
                            key = origKey + "_" + counter;
                            counter++;
                        }
                    }
                    //add entries with a non empty key and a non empty value shorter than 65536 characters to the list.
                    if (!key.equals("") && StringUtil.isValid(val) && val.length() < 65536) {
                        list.put(key, val);
                        dict.add(key);
                    }
                }
            }
        } catch (SelfServiceException ex) {
            throw new FormQueryException(ex);
        }

        return list;
    }

	@Override
	public Hashtable<String, String> getKeyFields(ApplicationForm form)
			throws FormQueryException 
	{
		// Not yet implemented
		return new Hashtable<String, String>();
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
        boolean results = false;
        try {

            //returns true or false as the result of seaching xml for a keyword
            String xpathQuery = "//page/field/value[contains(text()," + toXPathLiteral(String.valueOf(keyword)) + ")]";
            // The keyword is quoted with toXPathLiteral. XPath contains() is case-sensitive and
            // tests only the first text node of each value.
            Document doc = FormQueryUtil.getFormAsDom4JDocument(form);
            List<Element> list = FormQueryUtil.selectNodes(doc, xpathQuery, true);

            if (list != null && list.size() > 0) {
                results = true;
            }
        } catch (SelfServiceException ex) {
            throw new FormQueryException(ex);
        }

        return results;
    }

    /**
     * Quotes a value as an XPath string literal, using concat() when it
     * contains both kinds of quotes.
     */
    private static String toXPathLiteral(String value) {
        // Quoting follows the same rules as in the V1 processor: single quotes, then double
        // quotes, otherwise concat() around split apostrophes, e.g. a' becomes concat('a', "'",
        // '').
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
