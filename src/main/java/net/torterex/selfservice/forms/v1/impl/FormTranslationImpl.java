package net.torterex.selfservice.forms.v1.impl;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.forms.BaseFormTranslation;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.FormService;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Builds a translation template from a v1 form (upper-case, un-namespaced element names) and
 * writes translated text back into a v1 data document.
 */
public class FormTranslationImpl extends BaseFormTranslation {

	public FormTranslationImpl(FormTemplate template) {
		super(template);
	}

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
		// The pages, sections and fields containers are looked up under this element. If one is
		// missing, the cast yields null and the addElement call throws a NullPointerException.
		Element translationEl = (Element) transDoc.getRootElement()
				.selectSingleNode("translation");

		// get the page nodes
		@SuppressWarnings("unchecked")
		List<Node> pageNodes = doc.selectNodes("//PAGES/PAGE");
		for (Node node : pageNodes) {
			// create the page element
			final Element el = ((Element) translationEl
					.selectSingleNode("pages")).addElement("page");
			// A page without a PAGELABEL still gets an entry, but with only its key and no
			// original or text.
			el.addAttribute("key", node.valueOf("@ID"));

			// get the page label
			final Node labelNode = node.selectSingleNode("PAGELABEL");
			if (labelNode != null) {
				el.addAttribute("original", labelNode.getText());
				el.setText(labelNode.getText());
			}
		}

		// get the section nodes
		@SuppressWarnings("unchecked")
		List<Node> sectionNodes = doc.selectNodes("//SECTIONS/SECTION");
		for (Node node : sectionNodes) {
			// create the section element
			final Element el = ((Element) translationEl
					.selectSingleNode("sections")).addElement("section");
			el.addAttribute("key", node.valueOf("@ID"));

			// get the section label
			final Node labelNode = node.selectSingleNode("SECTIONLABEL");
			if (labelNode != null) {
				el.addAttribute("original", labelNode.getText());
				el.setText(labelNode.getText());
			}
		}

		// get the field nodes
		@SuppressWarnings("unchecked")
		List<Node> fieldNodes = doc.selectNodes("//FIELD");
		// "//FIELD" matches fields at any depth, in document order. translateForm only reaches
		// fields under PAGES/PAGE/SECTIONS/SECTION/FIELDS.
		for (Node node : fieldNodes) {
			String nodeKey = node.valueOf("@ID");
			String fieldType = node.valueOf("@TYPE");

			// create the field element and set attributes
			final Element el = ((Element) translationEl
					.selectSingleNode("fields")).addElement("field");
			el.addAttribute("key", nodeKey);
			// The type is written lower-cased, but the check below uses the raw @TYPE and is
			// case-sensitive. A field typed "listbox" therefore gets no option entries.
			el.addAttribute("type", fieldType.toLowerCase());

			// get the field label
			Element elLabel = el.addElement("label");
			final Node nodeLabel = node.selectSingleNode("FIELDLABEL");
			if (nodeLabel != null) {
				elLabel.addAttribute("original", nodeLabel.getText());
				elLabel.setText(nodeLabel.getText());
			}

			// if the field is a selector, it has values we need to edit
			List<String> multiTypes = Arrays.asList(new String[] { "LISTBOX",
					"CHECKBOX", "RADIO" });
			if (multiTypes.contains(fieldType)) {
				@SuppressWarnings("unchecked")
				List<Node> valueNodes = node.selectNodes("VALUE");
				for (Node valueNode : valueNodes) {
					Element elValue = el.addElement("option");
					// The key here is the option text. translateForm instead finds options by
					// position: the third VALUE of field F1 is looked up as "F1-option-3".
					elValue.addAttribute("key", valueNode.getText());
					elValue.setText(valueNode.getText());
				}
			}
		}

		return transDoc;
	}

	@Override
	public Document translateForm(FormTemplateFile dataXmlFile,
			Document translationDoc) throws FormException {

		// get the document and bucket
		Document doc = FormsUtil.createDocument(dataXmlFile.getStream());
		// Any page, section, field or option whose key is absent from the bucket keeps its
		// original text.
		Hashtable<String, String> bucket = getTranslationBucket(translationDoc);

		// get the page nodes
		@SuppressWarnings("unchecked")
		List<Node> pageNodes = doc.getRootElement().selectNodes("PAGES/PAGE");

		for (Node pageNode : pageNodes) {

			// add the page label value
			translateNode(pageNode.valueOf("@ID"), FieldType.PAGE,
					pageNode.selectSingleNode("PAGELABEL"), bucket);

			// get the section nodes
			@SuppressWarnings("unchecked")
			List<Node> sectionNodes = pageNode
					.selectNodes("SECTIONS/SECTION");
			for (Node sectionNode : sectionNodes) {
				// add the label value
				translateNode(sectionNode.valueOf("@ID"), FieldType.SECTION,
						sectionNode.selectSingleNode("SECTIONLABEL"), bucket);

				// get the field nodes
				@SuppressWarnings("unchecked")
				List<Node> fieldNodes = sectionNode
						.selectNodes("FIELDS/FIELD");
				for (Node fieldNode : fieldNodes) {
					// add the label value
					translateNode(fieldNode.valueOf("@ID"), FieldType.LABEL,
							fieldNode.selectSingleNode("FIELDLABEL"), bucket);

					// if the field type is listbox, radio or checkbox, we need
					// to translate the options as well
					String fieldType = fieldNode.valueOf("@TYPE");
					List<String> multiTypes = Arrays.asList(new String[] {
							"LISTBOX", "CHECKBOX", "RADIO" });
					if (multiTypes.contains(fieldType)) {
						@SuppressWarnings("unchecked")
						List<Node> valueNodes = fieldNode.selectNodes("VALUE");
						// Option numbering is 1-based and follows the order of the VALUE children,
						// so reordering VALUEs in the data file changes which translation each one
						// receives.
						for (int i = 0; i < valueNodes.size(); i++) {

							// get the key and look it up
							final String optionKey = fieldNode.valueOf("@ID")
									+ "-option-" + (i + 1);
							if (bucket.containsKey(optionKey)) {
								valueNodes.get(i).setText(bucket.get(optionKey));
							}
						}
					}
				}
			}
		}
		// The parsed copy of the data file is returned with its text replaced in place. Nothing is
		// written back to dataXmlFile.
		return doc;
	}

}
