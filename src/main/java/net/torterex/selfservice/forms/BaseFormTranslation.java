/*
 * Converts between form documents and flat translation tables whose keys combine an element key
 * with a text kind. getTranslationBucket walks the pages, sections and fields of a form and
 * collects their texts under keys built by createFieldKey, such as "name-label" or
 * "size-option-2". generateTranslationFile takes the template from the subclass's
 * getTranslationTemplate, stamps the target language, and writes matching bucket values back
 * through parseHtmlEntities. Both walks use the same XPath selections and the same per-field
 * positions for options and headers, so a bucket from one form lines up with a template of the
 * same structure. createTranslationTemplate builds an empty skeleton from the template's DATA
 * file.
 */
package net.torterex.selfservice.forms;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.services.FormService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jsoup.Jsoup;

/**
 * Being abstract, it leaves getTranslationTemplate and translateForm to concrete subclasses and
 * supplies only the shared bucket and file logic.
 */
public abstract class BaseFormTranslation implements IFormTranslation
{
	/**
	 * Template whose DATA file createTranslationTemplate reads for the modification time and the
	 * checksum.
	 */
	protected FormTemplate formTemplate;
	/**
	 * Shared by every instance; SimpleDateFormat is not thread-safe, so each use must lock on this
	 * object.
	 */
	protected static final SimpleDateFormat dfIso = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_FORMAT.getPattern());
	
	/**
	 * Kind of translatable text; its lower-cased name becomes the key suffix in createFieldKey,
	 * e.g. HELPTEXT gives "-helptext".
	 */
	protected enum FieldType
	{
		PAGE,
		SECTION,
		LABEL,
		OPTION,
		HELPTEXT,
		PLACEHOLDER,
		HEADER,
		BUTTON
	}

	protected BaseFormTranslation(FormTemplate ft)
	{
		this.formTemplate = ft;
	}

	@Override
	public Hashtable<String, String> getTranslationBucket(Document doc)
	{
		// Hashtable overwrites on a duplicate key, so two elements sharing a key and kind keep
		// only the later text.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		
		// pages
		List<Node> pageNodes = doc.selectNodes("//pages/page");
		// The i+1 passed for pages, sections, labels, placeholders and helptexts is dropped by
		// createFieldKey, so those keys are unique only through the @key attribute.
		for (int i = 0; i < pageNodes.size(); i++)
		{
			Node node = pageNodes.get(i);
			String pageKey = node.valueOf("@key");
			ht.put(createFieldKey(pageKey, FieldType.PAGE, i+1), node.getText());
		}

		List<Node> sectionNodes = doc.selectNodes("//sections/section");
		for (int i = 0; i < sectionNodes.size(); i++)
		{
			Node node = sectionNodes.get(i);
			String sectionKey = node.valueOf("@key");
			ht.put(createFieldKey(sectionKey, FieldType.SECTION, i+1), node.getText());
			
			String buttonValue = node.valueOf("@repeatable-label");
			// valueOf yields an empty string for a missing attribute, so a button key appears only
			// for sections with a non-empty repeatable-label.
			if (buttonValue != null && !"".equals(buttonValue)) ht.put(createFieldKey(sectionKey, FieldType.BUTTON, i+1), buttonValue);
		}

		List<Node> fieldNodes = doc.selectNodes("//fields/field");
		for (int i = 0; i < fieldNodes.size(); i++)
		{
			Node node = fieldNodes.get(i);
			String fieldKey = node.valueOf("@key");
			String fieldType = node.valueOf("@type");
			
			Node nodeLabel = node.selectSingleNode("label");
			if (nodeLabel != null) ht.put(createFieldKey(fieldKey, FieldType.LABEL, i+1), nodeLabel.getText());
			
			// Only these field types contribute options and headers; other types contribute just
			// label, placeholder and helptext.
			List<String> multiTypes = Arrays.asList("listbox", "checkbox", "radio", "selection", "matrix");
			if (multiTypes.contains(fieldType))
			{
				// Options with type="group" are skipped here and in generateTranslationFile alike,
				// which keeps the positional numbering identical on both sides.
				List<Node> valueNodes = node.selectNodes("option[not(@type='group')]");
				for (int j = 0; j < valueNodes.size(); j++)
				{
					Node valueNode = valueNodes.get(j);
					// Options, group markers aside, are numbered by position within this field,
					// starting at 1, e.g. the second option of "size" becomes "size-option-2".
					// Reordering options shifts which translation lands where.
					ht.put(createFieldKey(fieldKey, FieldType.OPTION, j+1), valueNode.getText());
				}

				// Headers are numbered by position like options, e.g. the first header of "grid"
				// becomes "grid-header-1".
				List<Node> headerNodes = node.selectNodes("header");
				for (int j = 0; j < headerNodes.size(); j++)
				{
					Node headerNode = headerNodes.get(j);
					ht.put(createFieldKey(fieldKey, FieldType.HEADER, j+1), headerNode.getText());
				}
			}

			Node placeholderNode = node.selectSingleNode("placeholder");
			if (placeholderNode != null) ht.put(createFieldKey(fieldKey, FieldType.PLACEHOLDER, i+1), placeholderNode.getText());

			Node helpNode = node.selectSingleNode("helptext");
			if (helpNode != null) ht.put(createFieldKey(fieldKey, FieldType.HELPTEXT, i+1), helpNode.getText());
		}
		return ht;
	}
	
	@Override
	public Document generateTranslationFile(Locale locale, Hashtable<String, String> bucket) throws FormException, SelfServiceException
	{
		// selectSingleNode on the root is relative, so the template needs
		// form/language/translation directly below its root, as createTranslationTemplate builds
		// it; otherwise langNode is null and the next line throws NullPointerException.
		Document doc = this.getTranslationTemplate();
		Element root = doc.getRootElement();
		Element langNode = (Element)root.selectSingleNode("form/language/translation");
		// The display name is rendered in the JVM's default locale, while isocode takes the
		// lower-cased language code, e.g. "de" for Locale.GERMAN.
		langNode.setText(locale.getDisplayLanguage());
		langNode.addAttribute("isocode", locale.getLanguage().toLowerCase());

		// pages
		List<Node> pageNodes = doc.selectNodes("//pages/page");
		for (Node node : pageNodes)
		{
			String pageKey = node.valueOf("@key");
			// These hand-built keys must equal createFieldKey's output for PAGE, SECTION and
			// BUTTON; a missing key leaves the template's text in place.
			if (bucket.containsKey(pageKey+"-page")) node.setText(parseHtmlEntities(bucket.get(pageKey+"-page")));
		}

		List<Node> sectionNodes = doc.selectNodes("//sections/section");
		for (Node node : sectionNodes)
		{
			String sectionKey = node.valueOf("@key");
			if (bucket.containsKey(sectionKey+"-section")) node.setText(parseHtmlEntities(bucket.get(sectionKey+"-section")));
			if (bucket.containsKey(sectionKey+"-button")) ((Element)node).addAttribute("repeatable-label", parseHtmlEntities(bucket.get(sectionKey+"-button")));
		}

		List<Node> fieldNodes = doc.selectNodes("//fields/field");
		for (Node node : fieldNodes)
		{
			String fieldKey = node.valueOf("@key");
			String fieldType = node.valueOf("@type");
			
			Node nodeLabel = node.selectSingleNode("label");
			// Label, placeholder and helptext change only when both the child element and a bucket
			// entry exist.
			if (nodeLabel != null && bucket.containsKey(fieldKey+"-label")) nodeLabel.setText(parseHtmlEntities(bucket.get(fieldKey+"-label")));

			Node placeNode = node.selectSingleNode("placeholder");
			if (placeNode != null && bucket.containsKey(fieldKey+"-placeholder")) placeNode.setText(parseHtmlEntities(bucket.get(fieldKey+"-placeholder")));

			Node helpNode = node.selectSingleNode("helptext");
			if (helpNode != null && bucket.containsKey(fieldKey+"-helptext")) helpNode.setText(parseHtmlEntities(bucket.get(fieldKey+"-helptext")));

			// multi-value types
			List<String> multiTypes = Arrays.asList("listbox", "checkbox", "radio", "selection", "matrix");
			if (multiTypes.contains(fieldType))
			{
				List<Node> valueNodes = node.selectNodes("option[not(@type='group')]");
				// Positions start at 1 as in getTranslationBucket, e.g. the third non-group option
				// looks up "<key>-option-3".
				for (int i = 0; i < valueNodes.size(); i++)
				{
					String optionKey = fieldKey+"-option-"+(i+1);
					if (bucket.containsKey(optionKey)) valueNodes.get(i).setText(parseHtmlEntities(bucket.get(optionKey)));
				}				
				List<Node> headerNodes = node.selectNodes("header");
				for (int i = 0; i < headerNodes.size(); i++)
				{
					String headerKey = fieldKey+"-header-"+(i+1);
					if (bucket.containsKey(headerKey)) headerNodes.get(i).setText(parseHtmlEntities(bucket.get(headerKey)));
				}
			}
		}
		
		return doc;
	}
	
	/**
	 * Jsoup drops tags and decodes one level of entities, then unescapeHtml decodes a second
	 * level, so "&amp;lt;b&amp;gt;" ends as the plain text "<b>".
	 */
	protected String parseHtmlEntities(String in)
	{
		return StringEscapeUtils.unescapeHtml(Jsoup.parse(in).text());
	}
	
	/**
	 * Create an empty translation file.
	 */
	protected Document createTranslationTemplate() throws SelfServiceException
	{
		// The DATA file supplies both the modification time and the bytes that are hashed below.
		FormTemplateFile file = FormService.getFormTemplateFile(formTemplate.getId(), FormTemplateFile.Tag.DATA, true);

		Element root = DocumentHelper.createElement("application");
		Document doc = DocumentHelper.createDocument(root);
		root.addComment(" It is now your job to translate the texts within each element.\n" +
						"Do no alter texts within attributes. ");
		
		Element form = root.addElement("form");
		// Lock on the shared formatter, because concurrent format calls on one SimpleDateFormat
		// can corrupt the output.
		synchronized (dfIso)
		{
			form.addElement("modified").setText(dfIso.format(new Date(file.getDateModified())));
		}
		// md5Hex gives a 32-character lowercase hex digest of the DATA file bytes, so any change
		// to those bytes changes this value.
		form.addElement("checksum").setText(DigestUtils.md5Hex(file.getStream()));		
		Element elLanguage = form.addElement("language");
		
		// The config value is expected as language and country separated by a comma, e.g. "de,CH";
		// with fewer than two parts, langParts[1] throws ArrayIndexOutOfBoundsException.
		String defaultLanguage = SelfServiceEngine.getConfig("web.locale.language");
		String[] langParts = defaultLanguage.split(",");
		
		Element elLangOriginal = elLanguage.addElement("original");
		Element elLangTranslated = elLanguage.addElement("translation");
		Locale loc = new Locale(langParts[0], langParts[1]);
		// isocode takes the lower-cased country, so "de,CH" gives "ch", while the text is the
		// language's display name.
		elLangOriginal.addAttribute("isocode", loc.getCountry().toLowerCase());
		elLangOriginal.setText(loc.getDisplayLanguage());

		elLangTranslated.addAttribute("isocode", "Set ISO code here");
		elLangTranslated.setText("Set language name here");

		Element elTranslation = root.addElement("translation");
		elTranslation.addElement("pages");
		elTranslation.addElement("sections");
		elTranslation.addElement("fields");
		
		return doc;
	}
	
	/**
	 * Translating node-values with unique key.
	 * @param key
	 * @param type
	 * @param node
	 * @param bucket
	 */
	protected void translateNode(String key, FieldType type, Node node, Hashtable<String, String> bucket)
	{
		String uniqueKey = null;
		
		// OPTION and HEADER get counter 0; the -1 for the other kinds is dropped by createFieldKey
		// anyway.
		if (FieldType.OPTION.equals(type) || FieldType.HEADER.equals(type))
		{
			// set counter to a neutral number
			uniqueKey = createFieldKey(key, type, 0);
		}
		else
		{
			// do not use counter with fieldkey
			uniqueKey = createFieldKey(key, type, -1);
		}
		
		// Only the six single-value kinds are applied; for OPTION and HEADER the method builds a
		// key and returns without touching the node.
		if ((FieldType.PAGE.equals(type) || FieldType.SECTION.equals(type) || FieldType.LABEL.equals(type) || FieldType.HELPTEXT.equals(type) || FieldType.PLACEHOLDER.equals(type) || FieldType.BUTTON.equals(type)) && bucket.containsKey(uniqueKey))
		{
			String translation = bucket.get(uniqueKey);
			
			// only apply non-empty translations
			if (translation != null && !"".equals(translation))
			{
				// Placeholder and button texts go into attributes of the node itself, so for those
				// kinds node must be an Element or the cast throws ClassCastException.
				if (FieldType.PLACEHOLDER.equals(type))
				{
					((Element)node).addAttribute("placeholder", translation);
				}
				else if (FieldType.BUTTON.equals(type))
				{
					((Element)node).addAttribute("repeatable-label", translation);
				}
				else
				{
					node.setText(translation);
				}
			}
		}		
	}
	
	/**
	 * Single-value kinds drop the counter, e.g. ("email", LABEL, 4) gives "email-label"; OPTION
	 * and HEADER append it, e.g. ("size", OPTION, 2) gives "size-option-2".
	 */
	protected String createFieldKey(String fieldKey, FieldType type, int counter)
	{
		if (FieldType.LABEL.equals(type) || FieldType.PAGE.equals(type) || FieldType.HELPTEXT.equals(type) || 
			FieldType.PLACEHOLDER.equals(type) || FieldType.BUTTON.equals(type) || FieldType.SECTION.equals(type) )
			return fieldKey + "-" + type.toString().toLowerCase();
		else
			return fieldKey + "-" + type.toString().toLowerCase() + "-" + counter;
	}
	
}
