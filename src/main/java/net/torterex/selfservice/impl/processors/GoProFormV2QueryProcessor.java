package net.torterex.selfservice.impl.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.torterex.selfservice.IFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.util.FormQueryUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * This class is the query processor for the GoProGpfFormat retrieval
 */
public class GoProFormV2QueryProcessor  implements IFormQuery
{
	/**
	 * Every XPath in this class uses the gpf prefix and must be given these URIs before selecting,
	 * or the prefix cannot be resolved.
	 */
	private static final Map<String, String> uris;
	
    static 
    {
    	uris = new HashMap<String, String>();    	
    	uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");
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
	public boolean search(ApplicationForm form, String keyword) throws FormQueryException 
	{
		// searching is not done here, so return false always
		return false;
	}

	/**
	 * Gets the key/value pairs in the form
	 * 
	 * @param form The application form to query
	 * @return The hashtable of <code>String</code>s represents any key/value pairs found in the form.
	 * @throws FormQueryException
	 */
	@Override
	public Hashtable<String, String> getKeyValuePairs(ApplicationForm form) throws FormQueryException 
	{
		// Get My list of all key/value pairs from this form instance 
		Hashtable<String, String> ht = new Hashtable<String, String>();
		try 
		{
			//parse the underlying xml and retrieve an instance of a Document object
			Document doc = FormQueryUtil.getFormAsDom4JDocument(form);
			// Build our query for all value elements
			XPath xpath = doc.createXPath("//gpf:value");
			xpath.setNamespaceURIs(uris);
			List<Node> valueNodes = xpath.selectNodes(doc);
						
			for(Node node : valueNodes)
			{
				Element parent = node.getParent();
				// Going by the test, a value whose parent is named "field" is the case given the
				// order suffix below.
				boolean isBaseValue = !parent.getName().equals("field");
								
				// each field always has an id
				String fieldId = parent.valueOf("@id");
				// get the fieldValue
				String fieldValue = node.getText();
				
				// Detect if we are in a group and if so use the order 
				// attribute to create a unique field ID
				if (!isBaseValue) 
				{
					String itemOrder = parent.getParent().valueOf("@order");
					// For example, field id "amount" under an element with order "3" becomes
					// "amount_3". Without an order attribute, the id is unchanged.
					if (itemOrder != null && !"".equals(itemOrder)) {
						fieldId = parent.valueOf("@id") + "_" + itemOrder;
					} else {
						fieldId =  parent.valueOf("@id");
					}
				}
				
				// Empty ids and values are skipped. A later value with the same id overwrites an
				// earlier one.
				if (fieldId != null && !"".equals(fieldId) && fieldValue != null && !"".equals(fieldValue))
				{
					ht.put(fieldId, fieldValue);
				}
			}
			
			// Run a second query for all the "selection"s
			xpath = doc.createXPath("//gpf:selection");
			// Selections are stored after values, so a selection id equal to a value id replaces
			// that entry.
			xpath.setNamespaceURIs(uris);
			valueNodes = xpath.selectNodes(doc);
			
			// Visit each 'option' and concatenate all selected values
			// into one string
			for(Node node : valueNodes)
			{
				String key = node.valueOf("@id");
				String value = getMultiValue(node);
				
				if (key != null && !"".equals(key) && value != null && !"".equals(value))
				{
					ht.put(key, value);
				}
			}			
		} 
		catch (SelfServiceException ex) 
		{
			throw new FormQueryException(ex);
		}
		
		return ht;
	}

	/**
	 * Gets the key/value pairs in the form
	 * 
	 * @param form The application form to query
	 * @return The hashtable of key/values flagged as key fields in the form
	 * @throws FormQueryException
	 */
	@Override
	public Hashtable<String, String> getKeyFields(ApplicationForm form)
			throws FormQueryException 
	{
		try
		{
			// This parses the form once inside getKeyValuePairs and again below for the key-field
			// query.
			Hashtable<String, String> allFields = getKeyValuePairs(form);
			Hashtable<String, String> ht = new Hashtable<String, String>();
			//parse the underlying xml and retrieve an instance of a Document object
			Document doc = FormQueryUtil.getFormAsDom4JDocument(form);
			
			// We look for any elements in a section or a group of a section that have key-field set to true
			XPath xpath = doc.createXPath("//gpf:section/gpf:*[@key-field='true'] | //gpf:section/gpf:group/gpf:*[@key-field='true']");
			xpath.setNamespaceURIs(uris);
			List<Node> valueNodes = xpath.selectNodes(doc);
						
			// Create a list of all the key field ids
			List<String> keyFieldIds = new ArrayList<String>();
			
			for(Node node : valueNodes)
			{
				// each field always has an id
				String fieldId = node.valueOf("@id");
				
				if (fieldId != null && !"".equals(fieldId))
				{
					keyFieldIds.add(fieldId);
				}
			}
			
			// Check all fields and put back the key fields in the hashtable
			for(String fieldKey : keyFieldIds )
			{
				// Only exact id matches are kept. A key field with no stored value, or one stored
				// under a suffixed id, is dropped.
				if (allFields.containsKey(fieldKey))
				{
					ht.put(fieldKey, allFields.get(fieldKey));
				}
			}
			
			return ht;
		}
		catch (Exception ex)
		{
			// Any exception, not only SelfServiceException, is reported as FormQueryException.
			throw new FormQueryException(ex);
		}
	}
		
	private String getMultiValue(Node node)
	{	
		XPath xpath = null;
		
		// Special case for if we are in a 'selection' that is of type
		// 'Select' (which is a single select select combox)
		if ("selection".equals(node.getName()) && "Select".equals(node.valueOf("@type")))
		{
			xpath = node.createXPath("gpf:list");
			xpath.setNamespaceURIs(uris);
			Node listNode = xpath.selectSingleNode(node);
			if (listNode != null)
			{
				return listNode.valueOf("@selected");
			}
		}
		
		// Any 'option' within or without an 'optionGroup' that has 'selected' as 'true'
		xpath = node.createXPath("gpf:option[@selected = 'true'] | gpf:optionGroup/gpf:option[@selected = 'true'] ");
		xpath.setNamespaceURIs(uris);
		List<String> values = new ArrayList<String>();
		
		List<Node> nodeList = xpath.selectNodes(node);
		for(Node optionNode : nodeList)
		{
			String optionValue = optionNode.valueOf("@value");
			// Options without a value are skipped. Selected values are joined with a bare comma
			// ("a,b"), and no selection gives "", which the caller skips.
			if (optionValue != null && !"".equals(optionValue))
			{
				values.add(optionValue);
			}
		}
		
		// Concatenate all found selected values
		return StringUtils.join(values, ",");
	}

	/**
	 * This method retrieves all the attachments found in the form and returns it in a <code>List</code>
	 * 
	 * @param form The application form to query
	 * @return The list of <code>attachment</code>s represents any attachments found in the form.
	 * @throws FormQueryException
	 * 
	 */
	@Override
	public List<Attachment> getAttachments(ApplicationForm form)
			throws FormQueryException 
	{
		// Attachments are never read from this format; the list is always empty.
		return new ArrayList<Attachment>();
	}
}
