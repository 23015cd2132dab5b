package net.torterex.selfservice.forms.v2.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.forms.BaseFormTranslation;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.FormService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Builds translation templates for, and applies translations to, v2 forms whose elements live in
 * the namespace bound to "gpf" below.
 */
public class FormTranslationImpl extends BaseFormTranslation {
	private final static Logger logger = Logger
			.getLogger(FormTranslationImpl.class);

	// Store the required namespace URIs
	private static Map<String, String> uris = new HashMap<String, String>();
	static {
		// Every XPath here uses the gpf prefix. Unprefixed names would match only elements without
		// a namespace, so each XPath object must get these URIs before it selects anything.
		uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");
	}

	public FormTranslationImpl(FormTemplate template) {
		super(template);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Document getTranslationTemplate() throws SelfServiceException,
			FormException {
		FormTemplateFile templateFile = FormService.getFormTemplateFile(
				formTemplate.getId(), FormTemplateFile.Tag.DATA, true);
		if (templateFile == null) {
			throw new SelfServiceException(
					"Invalid form template Id, No form template was found.");
		}

		// get the form template
		Document doc = FormsUtil.createDocument(templateFile.getStream());

		// create the temp doc
		Document transDoc = createTranslationTemplate();
		Element translationEl = (Element) transDoc.getRootElement()
				.selectSingleNode("translation");

		// get the page nodes
		XPath xpath = doc.createXPath("//gpf:page");
		xpath.setNamespaceURIs(uris);
		List<Node> pageNodes = xpath.selectNodes(doc);
		for (Node pageNode : pageNodes) {
			// create the page element
			final Element el = ((Element) translationEl
					.selectSingleNode("pages")).addElement("page");
			el.addAttribute("key", pageNode.valueOf("@id"));

			// get the page label
			xpath = pageNode.createXPath("gpf:label");
			xpath.setNamespaceURIs(uris);
			final Node labelNode = xpath.selectSingleNode(pageNode);
			if (labelNode != null) {
				el.addAttribute("original", labelNode.getText());
				el.setText(labelNode.getText());
			}
		}

		// get the section nodes
		xpath = doc.createXPath("//gpf:section");
		xpath.setNamespaceURIs(uris);
		List<Node> sectionNodes = xpath.selectNodes(doc);
		for (Node node : sectionNodes) {
			// create the section element
			final Element el = ((Element) translationEl
					.selectSingleNode("sections")).addElement("section");
			el.addAttribute("key", node.valueOf("@id"));

			// get the section label
			xpath = node.createXPath("gpf:label");
			xpath.setNamespaceURIs(uris);
			final Node labelNode = xpath.selectSingleNode(node);
			if (labelNode != null) {
				el.addAttribute("original", labelNode.getText());
				el.setText(labelNode.getText());
			}

			// is it repeatable?
			if ("true".equalsIgnoreCase(node.valueOf("@repeatable"))) {
				el.addAttribute("repeatable-label",
						node.valueOf("@repeatable-label"));
			}
		}

		// get the field nodes
		xpath = doc.createXPath("//gpf:section/gpf:*");
		xpath.setNamespaceURIs(uris);
		List<Node> fieldNodes = xpath.selectNodes(doc);
		List<String> skipList = Arrays.asList(new String[] { "divider", "label" });
		List<String> multiTypes = Arrays.asList(new String[] { "selection" });
		for (Node node : fieldNodes) {
			if (skipList.contains(node.getName())) {
				continue;
			}

			String nodeKey = node.valueOf("@id");
			String fieldType = node.getName();

			// create the field element and set attributes
			final Element el = ((Element) translationEl
					.selectSingleNode("fields")).addElement("field");
			// valueOf gives "" for a missing @id, so fields without an id get no key attribute.
			if (nodeKey != null && !nodeKey.equals("")) {
				el.addAttribute("key", nodeKey);
			}

			el.addAttribute("type", fieldType.toLowerCase());

			// get the field label
			Element elLabel = el.addElement("label");

			// is it a TEXT MESSAGE
			if ("message".equals(node.getName())) {
				// A message's whole text goes in as CDATA instead of a gpf:label.
				elLabel.addCDATA(node.getText());
				if (node.valueOf("@type") != null) {
					// valueOf returns "" rather than null when the attribute is absent, so the
					// type attribute is always added, possibly empty.
					elLabel.addAttribute("type", node.valueOf("@type"));
				}
			} else {
				xpath = node.createXPath("gpf:label");
				xpath.setNamespaceURIs(uris);
				Node nodeLabel = xpath.selectSingleNode(node);

				if (nodeLabel != null) {
					elLabel.addAttribute("original", nodeLabel.getText());
					elLabel.setText(nodeLabel.getText());
				}
				
				String placeHolder = node.valueOf("@placeholder");
				if (!StringUtils.isEmpty(placeHolder)) {
					el.addElement("placeholder").setText(placeHolder);
				}

				xpath = node.createXPath("gpf:helptext");
				xpath.setNamespaceURIs(uris);
				Node helpNode = xpath.selectSingleNode(node);
				if (helpNode != null) {
					Element elHelp = el.addElement("helptext");
					elHelp.addCDATA(helpNode.getText());
				}
			}
			// Output in document order, as translateForm numbers the options: each group marker
			// (type="group", no key) followed by that group's options, and the ungrouped options.
			if (multiTypes.contains(fieldType)) {
				List<Node> optionGroupNodes = selectNodeList("gpf:optionGroup|gpf:option",
						node);
				for (Node optionGroupNode : optionGroupNodes) {
					Element elValue = el.addElement("option");
					if ("option".equals(optionGroupNode.getName())) {
						elValue.addAttribute("key", optionGroupNode.valueOf("@value"));
						elValue.setText(optionGroupNode.getText());
						continue;
					}
					elValue.setText(optionGroupNode.valueOf("@label"));
					elValue.addAttribute("type", "group");

					// process the options in the group if they exist
					List<Node> optionNodes = selectNodeList("gpf:option",
							optionGroupNode);
					for (Node optionNode : optionNodes) {
						Element elOption = el.addElement("option");
						elOption.addAttribute("key", optionNode.valueOf("@value"));
						elOption.setText(optionNode.getText());
					}
				}
			}

			// if the field is a matrix type field, we need labels/headers
			// for the
			// columns and also the rows (options)
			if ("matrix".equals(node.getName())) {
				// The union is returned in document order. Header labels become "header" entries
				// and row options become "option" entries, none with a key.
				xpath = node
						.createXPath("gpf:headers/gpf:label|gpf:options/gpf:option");
				xpath.setNamespaceURIs(uris);

				List<Node> matrixNodes = xpath.selectNodes(node);
				for (Node matrixNode : matrixNodes) {
					Element elx = el.addElement(matrixNode.getName().equals(
							"label") ? "header" : "option");
					elx.setText(matrixNode.getText());
				}
			}
		}

		return transDoc;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Document translateForm(FormTemplateFile dataXmlFile,
			Document translationDoc) throws FormException {

		// get the document and bucket
		Document doc = FormsUtil.createDocument(dataXmlFile.getStream());
		Hashtable<String, String> bucket = getTranslationBucket(translationDoc);

		if (logger.isTraceEnabled()) {
			Set<String> ks = bucket.keySet();
			for (String s : ks) {
				logger.trace("key: " + s + " => " + bucket.get(s));
			}
		}

		// first update the root node
		Element root = doc.getRootElement();
		// The isocode becomes a language-COUNTRY tag: "en" gives "en-GB", "fr" gives "fr-FR", and
		// an empty isocode gives "-".
		String transLang = translationDoc
				.valueOf("//form/language/translation/@isocode");
		// convert to a language-COUNTRY string
		if ("en".equalsIgnoreCase(transLang)) {
			transLang = transLang + "-GB";
		} else {
			transLang = transLang + "-" + transLang.toUpperCase();
		}

		root.addAttribute("lang", transLang);

		// skip these fields
		List<String> ignoreList = Arrays.asList(new String[] { "label", "divider" });

		// get the page nodes
		List<Node> pageNodes = selectNodeList("//gpf:page", root);
		for (Node pageNode : pageNodes) {
			// add the page label value
			translateNode(pageNode.valueOf("@id"), FieldType.PAGE,
					selectSingleNode("gpf:label", pageNode), bucket);

			// get the section nodes
			List<Node> sectionNodes = selectNodeList("gpf:section", pageNode);
			for (Node sectionNode : sectionNodes) {
				// add the label value
				translateNode(sectionNode.valueOf("@id"), FieldType.SECTION,
						selectSingleNode("gpf:label", sectionNode), bucket);
				
				// if the section is repeatable, then the button is translatable
				if ("true".equalsIgnoreCase(sectionNode
						.valueOf("@repeatable"))) {
					translateNode(sectionNode.valueOf("@id"),
							FieldType.BUTTON, sectionNode, bucket);
				}

				// get the field nodes
				List<Node> fieldNodes = selectNodeList("gpf:*", sectionNode);
				for (Node fieldNode : fieldNodes) {

					// skip if we are ignoring this field
					if (ignoreList.contains(fieldNode.getName())) {
						continue;
					}

					// add the label value
					translateNode(fieldNode.valueOf("@id"), FieldType.LABEL,
							selectSingleNode("gpf:label", fieldNode), bucket);

					// if the field is a selection, we need to translate the
					// options as well
					String fieldType = fieldNode.getName();
					List<String> multiTypes = Arrays
							.asList(new String[] { "selection" });
					if (multiTypes.contains(fieldType)) {
						List<Node> valueNodes = selectNodeList(
								"gpf:option|gpf:optionGroup/gpf:option",
								fieldNode);
						// Grouped and ungrouped options share one 1-based sequence in document
						// order. For example, the second option of field q1 is looked up as
						// "q1-option-2".
						for (int i = 0; i < valueNodes.size(); i++) {

							// get the key and look it up
							final String optionKey = fieldNode.valueOf("@id")
									+ "-option-" + (i + 1);
							if (bucket.containsKey(optionKey)) {
								valueNodes.get(i).setText(bucket.get(optionKey));
							}
						}
					}

					// if the fieldType is a matrix type, get the headers and
					// the options
					if ("matrix".equalsIgnoreCase(fieldType)) {
						List<Node> headerNodes = selectNodeList(
								"gpf:headers/gpf:label", fieldNode);
						for (int i = 0; i < headerNodes.size(); i++) {

							// get the key and look it up
							final String headerKey = fieldNode
									.valueOf("@id") + "-header-" + (i+1);
							if (bucket.containsKey(headerKey)) {
								headerNodes.get(i).setText(bucket.get(headerKey));
							}
						}

						List<Node> optionNodes = selectNodeList(
								"gpf:options/gpf:option", fieldNode);
						for (int i = 0; i < optionNodes.size(); i++) {

							// get the key and look it up
							final String optionKey = fieldNode
									.valueOf("@id")
									+ "-option-" + (i+1);
							if (bucket.containsKey(optionKey)) {
								optionNodes.get(i).setText(bucket.get(optionKey));
							}
						}
					}

					// add the placeholder value (if it exists)
					final String placeHolder = fieldNode
							.valueOf("@placeholder");
					// Only non-empty placeholders are translated, matching the template, which
					// lists only non-empty ones.
					if (!StringUtils.isEmpty(placeHolder)) {
						translateNode(fieldNode.valueOf("@id"),
								FieldType.PLACEHOLDER, fieldNode, bucket);
					}

					// if there is help text, add the value
					Node helpNode = selectSingleNode("gpf:helptext", fieldNode);
					if (helpNode != null) {
						translateNode(fieldNode.valueOf("@id"),
								FieldType.HELPTEXT, helpNode, bucket);
					}
				}
			}
		}
		return doc;
	}

	/**
	 * Helper method to select a single node from the parent using the proper
	 * namespace
	 */
	private Node selectSingleNode(String xpath, Node parent) {
		// create the xpath and return the node
		XPath xp = parent.createXPath(xpath);
		xp.setNamespaceURIs(uris);
		return xp.selectSingleNode(parent);
	}

	/**
	 * Helper method to select a node list from the parent using the proper
	 * namespace
	 */
	@SuppressWarnings("unchecked")
	private List<Node> selectNodeList(String xpath, Node parent) {
		// create the xpath and return the node list
		XPath xp = parent.createXPath(xpath);
		xp.setNamespaceURIs(uris);
		return xp.selectNodes(parent);
	}
}
