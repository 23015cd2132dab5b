/*
 * Fills a namespaced form template document with a submitted Form's values, producing the document
 * kept for a case. The public processForm overloads resolve a template file and, when a language
 * is given, first replace its stream with a translated version. The private processForm then sends
 * every child of each gpf:section through processElement. processElement writes value nodes or
 * "selected" attributes by element kind, recurses into groups and rebuilds matrix values.
 * Repeatable sections are then rebuilt from data keys shaped "field:section:row", and uploaded
 * files become Attachment sub documents on the FormCase; processFileAttachments does the same for
 * file inputs in an already processed document. The formData field is set by processForm and read
 * by the group and matrix branches, so processElement needs processForm to have run first on the
 * same instance.
 */
package net.torterex.selfservice.impl.renderers;

import is.hugvit.bird.Form;
import is.hugvit.util.UID;
import is.hugvit.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.forms.FormTranslationFactory;
import net.torterex.selfservice.forms.IFormTranslation;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.SaxReader;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GoProFormV2Processor extends BaseGoProFormProcessor implements
		IGoProFormProcessor {
	/**
	 * Maps the gpf prefix to the form schema namespace; every XPath below is given this map
	 * through setNamespaceURIs, otherwise its "gpf:" prefixes would not resolve.
	 */
	private static final Map uris = new HashMap();
	private static final Logger logger = Logger
			.getLogger(GoProFormV2Processor.class);
	/**
	 * Form of the latest private processForm call; nested group and matrix lookups read their
	 * values from here rather than from a parameter.
	 */
	private Form formData = null;
	
	static {
		uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");
	}

	public GoProFormV2Processor() {

	}

	@Override
	public Document processForm(ApplicationForm form, FormCase fc, Form data)
			throws SelfServiceException {
		// Uses the application form's own template file as is, with no translation step.
		return processForm(form.getAsFormTemplateFile(), fc, data);
	}

	@Override
	public Document processForm(FormTemplate template, FormCase fc, Form data, String languageId)
			throws SelfServiceException {

		try {
			FormTemplateFile templateData = getTemplateDataFile(template);
			if (StringUtil.isValid(languageId)) {
				FormTranslation trans = null;
				// Takes the first translation whose isocode equals languageId exactly and that is
				// enabled; when none matches, the untranslated template is processed.
				Iterator it = template.getTranslations().iterator();
				while (it.hasNext()) {
					FormTranslation translation = (FormTranslation) it.next();
					if (translation.getIsocode().equals(languageId)
							&& translation.isEnabled()) {
						trans = translation;
						break;
					}
				}
				if (trans != null) {
					// Fetches the translation again by the id found in the loop and reads the
					// stream from that fetched object, not from the one found while matching.
					FormTranslation translation = FormService
							.getTranslation(trans.getId());
					Document translationDocument = FormsUtil
							.createDocument(translation.getStream());
					IFormTranslation ift = FormTranslationFactory.getInstance(template);
					Document translatedTemplate = ift.translateForm(
							templateData, translationDocument);
					// Overwrites the template file's stream with the translated XML as UTF-8
					// bytes, so the private processForm parses the translated version.
					templateData.setStream(translatedTemplate.asXML().getBytes(
							"UTF-8"));

				}
			}
			return processForm(templateData, fc, data);
		} catch (FormException ex) {
			// Form and encoding failures are both rethrown wrapped in SelfServiceException.
			throw new SelfServiceException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * File attachments are handled separately from the other form fields.
	 * 
	 */
	@Override
	public int processFileAttachments(Document doc, Form data, FormCase fc,
			ApplicationForm form) throws SelfServiceException, CaseException {
		// Counts only files newly uploaded in this call; fields that only keep an attachment id
		// from the previous version do not add to it.
		int attachmentCount = 0;
		// Selects file inputs anywhere in the document, whatever section they sit in.
		XPath xpath = doc.createXPath("//gpf:input[@type = 'File']");
		xpath.setNamespaceURIs(uris);
		List<Element> uploadNodes = xpath.selectNodes(doc);

		if (uploadNodes != null && uploadNodes.size() > 0) {

			/**
			 * File fields without a new upload may have an existing upload from
			 * the previous form version. This is established by checking the
			 * value node under the field in the previously saved version of the
			 * processed template.
			 */
			Document lastDoc = null;
			// A parse failure is only logged and leaves lastDoc null; new uploads are still
			// stored, but no previous attachment ids can be carried over.
			try {
				SAXReader reader = SaxReader.createReader();
				ByteArrayInputStream formStream = new ByteArrayInputStream(
						form.getStream());
				lastDoc = reader.read(formStream);
				formStream.close();
			} catch (DocumentException ex) {
				ex.printStackTrace();
				logger.error(ex);
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error(ex);
			} catch (SAXException ex) {
				ex.printStackTrace();
				logger.error(ex);
			}

			Iterator<Element> it = uploadNodes.iterator();
			while (it.hasNext()) {
				Element el = it.next();
				// The field id keys both the uploaded stream in the Form and the lookup in the
				// previously saved document.
				String fileId = el.valueOf("@id");
				InputStream in = null;
				try {
					in = data.getInputStream(fileId);
					// An empty stream counts as no upload and falls through to the
					// previous-version branch.
					if (in != null && in.available() > 0) {
						Attachment att = new Attachment();
						att.setCaseId(fc.getId());

						/**
						 Set personal sensitive flag based on file attribute personal-sensitive.
						 If it has a value of 'true', then the personal sensitive flag is set
						 */
						boolean isPersonalSensitive = "true".equals(el.valueOf("@personal-sensitive")) ? true : false;
						// Any attribute value other than exactly "true", including a missing
						// attribute, leaves the flag false.
						att.setPersonalSensitive(isPersonalSensitive);
						
						String filename = data.getFilename(fileId);
						att.setFilename(filename);
						// The size comes from available() before reading; the byte array below is
						// sized from the same call and filled by a single read.
						att.setFilesize(in.available());
						String mimetype = SelfServiceEngine.getContext()
								.getMimeType(att.getFilename());
						// When the context knows no mime type for the filename, the generic binary
						// type is used.
						if (mimetype == null) {
							mimetype = "application/octet-stream";
						}
						att.setMimetype(mimetype);
						byte[] bytes = new byte[in.available()];
						in.read(bytes);
						in.close();
						att.setStream(bytes);
						// The subject is the filename with its extension replaced by an empty one.
						att.setSubject(Util.changeFileExt(att.getFilename(), ""));
						// A fresh id is generated on every upload, so re-processing a form with a
						// new file replaces the id stored in the field.
						String attachmentId = UID.getUID();
						att.setId(attachmentId);
						attachmentCount++;

						/*
						 * Add it to the list of sub documents for this case.
						 */
						fc.addSubDocument(att);

						/*
						 * If this is a repeated processing of an existing form,
						 * then a 'value' node will exist with the attachment id
						 * used previously. If not create a new 'value' node with
						 * the new attachment id
						 */
						boolean isNew = true;
						// The field's value child records which sub document belongs to it; it is
						// created when absent and overwritten otherwise.
						Node attachmentIdNode = el.element("value");
						if (attachmentIdNode == null) {
							attachmentIdNode = el.addElement("value").addText(
									attachmentId);
						} else {
							attachmentIdNode.setText(attachmentId);
							isNew = false;
						}

						if (logger.isTraceEnabled()) {
							logger.trace("## Inline file upload start ##");
							logger.trace("## File ID: " + fileId);
							logger.trace("## SS ID: " + attachmentId);
							logger.trace("## Filename: " + filename);
							logger.trace("## Filesize: " + bytes.length + " k");
							logger.trace("## Value node created: " + isNew);
							logger.trace("##############################");
						}

					} else {

						/*
						 * In this case a NEW attachment for <fileId> was NOT
						 * uploaded. This could mean that previously uploaded
						 * attachments exist. Check previous version in lastDoc.
						 */
						if (lastDoc != null) {
							// Finds the value node saved for this same file field in the previous
							// version.
							String query = "//gpf:input[@type = 'File' and @id='"
									+ fileId + "']/gpf:value";
							xpath = lastDoc.createXPath(query);
							xpath.setNamespaceURIs(uris);
							Node node = xpath.selectSingleNode(lastDoc);
							if (node != null) {
								String attachmentId = node.getText();
								// The old id is copied only when the sub document can still be
								// found; otherwise the field is left unchanged.
								SubDocument aa = CaseService.getSubDocument(
										attachmentId, false);
								if (aa != null) {
									Node attachmentIdNode = el.element("value");
									if (attachmentIdNode == null) {
										attachmentIdNode = el.addElement("value")
												.addText(attachmentId);
									} else {
										attachmentIdNode.setText(attachmentId);
									}
								}
							}
						}
					}

				} catch (IOException ex) {
					// An I/O error ends the whole loop; attachments already added to the case stay
					// there.
					throw new SelfServiceException(ex);
				} finally {
					// Closes the stream also on the error path; on success it was already closed
					// after reading, so this is a second close.
					if (in != null) {
						try {
							in.close();
						} catch (IOException ex) {
							logger.error(ex);
						}
					}
				}
			}
		}

		return attachmentCount;
	}

	private Document processForm(FormTemplateFile template, FormCase fc,
			Form data) throws SelfServiceException {

		// Must be set before the section loop, because group and matrix processing read from this
		// field.
		this.formData = data;
		
		Hashtable map = data.getHashtable();
		// Run on the data hashtable before any field value is looked up in it.
		sanitizeMapValues(map);
		
		/**
		 Get a XML document from the template stream
		 */
		Document doc = getDocumentFromTemplate(template);
		
		// Only direct children of each section are handled here; deeper fields are reached through
		// group recursion, and repeatable sections are handled again afterwards.
		XPath xpath = doc.createXPath("//gpf:section");
		xpath.setNamespaceURIs(uris);

		List<Node> sectionNodes = xpath.selectNodes(doc);
		Iterator<Node> sectionNodeIt = sectionNodes.iterator();
		while (sectionNodeIt.hasNext()) {
			Element sectionNode = (Element) sectionNodeIt.next();
			Iterator it = sectionNode.elementIterator();

			while (it.hasNext()) {

				Element node = (Element) it.next();
				String fieldId = node.valueOf("@id");

				// The value may be a String, a Vector of values, or null when the field was not
				// submitted.
				Object value = map.get(fieldId);

				processElement(node, value);
				
			}

		}
		
		/**
		 Retrieve all repeatable sections and process each individually
		 */
		processRepeatableSections(doc, fc, data);
		
		// The same document instance is returned, now holding values, selections, matrix values
		// and repeatable section items.
		return doc;

	}
	
	/**
	 * Dispatches on the element's local name; input-like fields expect a single String value,
	 * while selections accept a String or a Vector.
	 */
	private void processElement(Element node, Object value) {
		
	    /**
		 In repeatable table sections, Checkbox and multiple selection values
		 arrive as a comma separated list; split them into trimmed values.
		 */
		if ("true".equals(node.getParent().valueOf("@repeatable")) 
				&& ("Table".equals(node.getParent().valueOf("@repeatable-display-mode")) 
				|| "TableWithSum".equals(node.getParent().valueOf("@repeatable-display-mode")))
				&& "selection".equals(node.getName())) {
    	    // Reached only for selections directly inside a repeatable Table or TableWithSum
    	    // section; there a comma-separated String such as "a, b,c" becomes the trimmed values
    	    // a, b and c, cast to a Vector.
    	    String type = node.valueOf("@type");
    	    if (("Checkbox".equals(type) || "true".equals(node.valueOf("@multiple"))) 
    	    		&& value instanceof String
    	    		&& ((String)value).contains(",")) {
    	        value = Util.split(value.toString(), ",");
    	        Vector<String> v = (Vector)value;
    	        for (int i=0; i<v.size(); i++) {
    	        	v.set(i, v.get(i).trim());
    	        }
    	    }
    	}
		
		// These three kinds store their value as the text of a gpf:value child.
		if ("input".equals(node.getName()) || "textarea".equals(node.getName())
				|| "lookup".equals(node.getName())) {

			XPath xpath = node.createXPath("gpf:value");
			xpath.setNamespaceURIs(uris);
			Node valueNode = xpath.selectSingleNode(node);
			
			// File fields are detected case-insensitively by their type attribute.
			boolean isFileNode = "File".equalsIgnoreCase(node.valueOf("@type"));
			
			if (valueNode != null && value != null) {
				valueNode.setText((String) value);
			} else if (valueNode != null && value == null){
				// A missing value clears ordinary fields but leaves a file field's value alone, so
				// the attachment id set by processFileAttachments or kept from before survives.
				if (isFileNode == false) {
					valueNode.setText("");
				}
			} else if (value != null){
				// No value node yet and a value present: one is created.
				node.addElement("value").setText((String) value);
			}

		} else if ("range".equals(node.getName())) {
			// A range field without a submitted value keeps whatever value it already had.
			if (value != null) {
				XPath xpath = node.createXPath("gpf:value");
				xpath.setNamespaceURIs(uris);
				Node valueNode = xpath.selectSingleNode(node);
				if (valueNode != null && value != null) {
					valueNode.setText((String) value);
				} else if (value != null){
					node.addElement("value").setText((String) value);
				}
			}

		} else if ("selection".equals(node.getName())) {

			String type = node.valueOf("@type");

			// A static list stores the selection as a "selected" attribute on the list element
			// instead of marking options.
			if ("Select".equals(type)) {
				boolean isMultiSelect = "true".equals(node.valueOf("@multiple"));
				XPath xpath = node.createXPath("gpf:option");
				xpath.setNamespaceURIs(uris);
				List<Element> optionNodes = xpath.selectNodes(node);
				
				xpath = node.createXPath("gpf:list");
				xpath.setNamespaceURIs(uris);
				Node staticListNode = xpath.selectSingleNode(node);
				if (staticListNode != null) {
					if (isMultiSelect && value instanceof Vector) {
						Vector<String> vValues = (Vector<String>)value;
						// Multiple selected values are joined with a comma separator into one
						// attribute value.
						value = Util.expand(vValues, ",");
					}
					Attribute att = ((Element)staticListNode).attribute("selected");
					if (att == null) {
						((Element)staticListNode).addAttribute("selected", (String)value);
					} else {
						att.setText((String)value);
					}	
				} else {

					// A single String is wrapped into a one-element set; each option is marked
					// selected exactly when its value is in the set, and a null value clears every
					// option.
					if (isMultiSelect) {
						
						
						Vector<String> vecValues = new Vector<String>();
						if (value != null && value instanceof String) {
							vecValues.add((String)value);
						} else if (value != null && value instanceof Vector) {
							vecValues = (Vector)value;
						}
						
						Iterator selectIt = optionNodes.iterator();
						while (selectIt.hasNext()) {
							Element optionNode = (Element)selectIt.next();
							
							if (vecValues.contains(optionNode.valueOf("@value"))) {
								optionNode.addAttribute("selected", "true");
							} else {
								Attribute attr = optionNode.attribute("selected");
								if (attr != null) {
									optionNode.remove(attr);
								}
							}
						}
						
					} else {

						// shall look at the optionGroup/options now
						if (optionNodes.size() == 0) {
							// try to get the correct option/select list from the optionGroup xpath
							xpath = node.createXPath("gpf:optionGroup/gpf:option");
							// A single select with no direct options falls back to options inside
							// option groups.
							xpath.setNamespaceURIs(uris);
							optionNodes = xpath.selectNodes(node);
						}
						
						// A null value leaves the existing single selection untouched, unlike the
						// multi-select branch, which clears it.
						if (value != null) {
							Iterator selectIt = optionNodes.iterator();
							while (selectIt.hasNext()) {
								Element optionNode = (Element)selectIt.next();										
								if (value.equals(optionNode.valueOf("@value"))) {
									optionNode.addAttribute("selected", "true");
								} else {
									Attribute attr = optionNode.attribute("selected");
									if (attr != null) {
										optionNode.remove(attr);
									}
								}
							}
	
						}
					}
				}
			} else if ("Checkbox".equals(type)) {

				// Checkboxes use the same set rule as multi-selects; a null value gives an empty
				// set, which unmarks every option.
				XPath xpath = node.createXPath("gpf:option");
				xpath.setNamespaceURIs(uris);
				List<Element> optionNodes = xpath.selectNodes(node);
				
				xpath = node.createXPath("gpf:list");
				xpath.setNamespaceURIs(uris);
				Node staticListNode = xpath.selectSingleNode(node);

				Vector<String> vecValues = new Vector<String>();
				if (value != null && value instanceof String) {
					vecValues.add((String)value);
				} else if (value != null && value instanceof Vector) {
					vecValues = (Vector)value;
				}
				
				if (staticListNode != null) {
					// The static list gets the set joined with commas; an empty set is joined as
					// well.
					String selValue = Util.expand(vecValues, ",");
					Attribute att = ((Element)staticListNode).attribute("selected");
					if (att == null) {
						((Element)staticListNode).addAttribute("selected", selValue);
					} else {
						att.setText(selValue);
					}
				} else {

					Iterator selectIt = optionNodes.iterator();
					while (selectIt.hasNext()) {
						Element optionNode = (Element)selectIt.next();
						if (vecValues.contains(optionNode.valueOf("@value"))) {
							optionNode.addAttribute("selected", "true");
						} else {
							Attribute attr = optionNode.attribute("selected");
							if (attr != null) {
								optionNode.remove(attr);
							}
						}
					}
				}

			} else if ("Radio".equals(type)) {

				XPath xpath = node.createXPath("gpf:option");
				xpath.setNamespaceURIs(uris);
				List<Element> optionNodes = xpath.selectNodes(node);
				
				xpath = node.createXPath("gpf:list");
				xpath.setNamespaceURIs(uris);
				Node staticListNode = xpath.selectSingleNode(node);

				// Radio buttons store the raw value on a static list, or mark the single matching
				// option.
				if (staticListNode != null) {
					Attribute att = ((Element)staticListNode).attribute("selected");
					if (att == null) {
						((Element)staticListNode).addAttribute("selected", (String)value);
					} else {
						att.setText((String)value);
					}
				} else {

					Iterator selectIt = optionNodes.iterator();
					while (selectIt.hasNext()) {
						Element optionNode = (Element)selectIt.next();
						// Only the option equal to the value stays selected; a null value
						// deselects all.
						if (value != null && value.equals(optionNode.valueOf("@value"))) {
							optionNode.addAttribute("selected", "true");
						} else {
							Attribute attr = optionNode.attribute("selected");
							if (attr != null) {
								optionNode.remove(attr);
							}
						}
					}
				}
			}

		} else if("group".equals(node.getName())) {
			/* Nested fields */
			Iterator it2 = node.elementIterator();
			// Each child's value is looked up by its own id in formData, and the recursion handles
			// groups within groups.
			while (it2.hasNext()) {
				Element fieldNode = (Element)it2.next();
				String fieldId2 = fieldNode.valueOf("@id");
				
				processElement(fieldNode, formData.get(fieldId2));
			}
		} else if("matrix".equals(node.getName())) {
			/* Get the matrix values from the data */
			extractMatrixValues(node, formData);
		} 		
	}

	/**
	 * Rebuilds a matrix's values child from the Form. With a fields layout the data key is label
	 * id plus field id, for example "r1" and "c2" give "r1-c2". With an options layout it is
	 * matrix id plus label id, for example "m1-r1". The matrix must have a fields or options
	 * child, since the root found below is dereferenced.
	 */
	private void extractMatrixValues(Element matrix, Form data) {
		XPath xpath = matrix.createXPath("gpf:headers/gpf:label");
		xpath.setNamespaceURIs(uris);
		List<Element> headerLabelNodes = xpath.selectNodes(matrix);
		
		xpath = matrix.createXPath("gpf:fields|gpf:options");
		xpath.setNamespaceURIs(uris);
		Element root = (Element)xpath.selectSingleNode(matrix);
		
		/*
		 * Ensure the matrix node 'values' child exists
		 * or is empty
		 */
		Element elValues = matrix.element("values");
		// Emptying an existing values node keeps re-processing from duplicating field entries.
		if (elValues == null) {
			elValues = matrix.addElement("values");
		} else if (elValues.nodeCount() > 0){
			elValues.clearContent();
		}
		
		// Each header label is combined with every field element, giving one lookup per label and
		// field pair.
		if ("fields".equals(root.getName())) {
			
			Iterator<Element> it = headerLabelNodes.iterator();
			while (it.hasNext()) {
				Element label = it.next();
				String labelKey = label.valueOf("@id");
				Iterator<Element> it2 = root.elementIterator();
				while ( it2.hasNext()) {
					Element field = it2.next();
					String fieldKey = field.valueOf("@id");
				
					String lookupKey = labelKey + "-" + fieldKey;
					
					Object value = data.get(lookupKey);
					if (value != null) {

						Element elField = elValues.addElement("field");
						elField.addAttribute("id", lookupKey);
						
						// A Vector yields one value element per item, while a String yields one.
						if (value instanceof Vector) {
							Iterator it3 = ((Vector)value).iterator();
							while (it3.hasNext()) {
								elField.addElement("value").setText((String)it3.next());
							}
						} else if (value instanceof String) {
							elField.addElement("value").setText((String)value);
						}
						
					}
					
				}
			}
		} else if ("options".equals(root.getName())) {
			
			// The options layout keys data by the matrix id and only String values are written.
			String matrixId = matrix.valueOf("@id");
			
			Iterator<Element> it = headerLabelNodes.iterator();
			while (it.hasNext()) {
				Element label = it.next();
				String labelKey = label.valueOf("@id");
				String lookupKey = matrixId + "-" + labelKey;
				
				Object value = data.get(lookupKey);
				if (value != null) {
					
					Element elField = elValues.addElement("field");
					elField.addAttribute("id", lookupKey);

					if (value instanceof String) {
						elField.addElement("value").setText((String)value);
					}
				}
			}
		}
		
		/*
		 * If no content is found, then remove the node
		 */
		if (!elValues.hasContent()) {
			// A matrix with no submitted values ends up with no values child at all.
			matrix.remove(elValues);
		}
	}

    /**
     Handles repeatable sections.
     This method looks in the map for all fields that belong
     to a repeatable section
     */
    private final void processRepeatableSections(Document doc, FormCase fc, Form data) throws SelfServiceException {
        
        // Processes each repeatable section by gathering every data key that carries the section
        // id between colons.
        XPath xpath = doc.createXPath("//gpf:section[@repeatable='true']");
        xpath.setNamespaceURIs(uris);
        List<Element> sections = xpath.selectNodes(doc);
        Iterator sectionIt = sections.iterator();
        Hashtable ht = data.getHashtable();
        Hashtable htFiles = data.getHtFiles();
        List<RepeatableSectionItem> itemList = null;
        while (sectionIt.hasNext()) {
            Element sectionNode = (Element)sectionIt.next();
            String sectionId = sectionNode.valueOf("@id");
            // Colons on both sides mean section "s1" matches "amount:s1:2" but not "amount:s10:2".
            String lookupKey = ":"+sectionId+":";
            // lookup all fields in there
            itemList = new ArrayList();
            
            // check regular values
            Iterator valueIterator = ht.keySet().iterator();
            while (valueIterator.hasNext()) {
                String dataKey = (String)valueIterator.next();
                if (dataKey.contains(lookupKey)) {
                    // Returns an item only when the key splits into at least three colon parts.
                    RepeatableSectionItem rsi = getRepeatableFieldValue(sectionId, dataKey, ht, sectionNode);
                    if (rsi != null) {
                        itemList.add(rsi);
                    }
                }
            }
            
            // check file values
            if (htFiles != null) {
                // File keys come from the uploaded file table; each upload becomes a new
                // attachment.
                valueIterator = htFiles.keySet().iterator();
                while (valueIterator.hasNext()) {
                    String dataKey = (String)valueIterator.next();
                    if (dataKey.contains(lookupKey)) {
                        RepeatableSectionItem rsi = getRepeatableFileValue(dataKey, htFiles, fc, data);
                        if (rsi != null) {
                            itemList.add(rsi);
                        } else {
                        	// Without a new upload, a "file_" prefixed entry in the regular data
                        	// is taken as the attachment id to keep for that row.
                        	Object hiddenId = ht.get("file_"+dataKey);
                        	if (hiddenId != null) {
                        		itemList.add(new RepeatableSectionItem(dataKey, hiddenId));
                        	}
                        }
                    }
                }
            }
            
            // The old values node is removed and rebuilt from scratch, so a section with no items
            // ends up with none.
            xpath = doc.createXPath("gpf:values");
            xpath.setNamespaceURIs(uris);
            Node valueNode = xpath.selectSingleNode(sectionNode);
            if (valueNode != null) {
                sectionNode.remove(valueNode);
            }
            if (itemList.size() > 0) {
                
                Element el = sectionNode.addElement("values");
                
                Iterator<RepeatableSectionItem> it = itemList.iterator();
                while (it.hasNext()) {
                    RepeatableSectionItem rsi = it.next();

                    // Items for the same row share one item element keyed by its order attribute;
                    // items appear in hashtable iteration order, so item elements are not
                    // necessarily sorted by row.
                    xpath = doc.createXPath("gpf:item[@order="+rsi.getRowIndex()+"]");
                    xpath.setNamespaceURIs(uris);
                    Node itemNode = xpath.selectSingleNode(el);
                    if (itemNode == null) {
                        itemNode = el.addElement("item")
                            .addAttribute("order", String.valueOf(rsi.getRowIndex()));
                    }
                    rsi.addElement((Element)itemNode);
                }
            }
            /**
             If it is a repeatable TableWithSum section, locate
             all sum fields and store their values in the FormCase's metadata.
             */
            boolean isTableWithSum = ("TableWithSum".equals(sectionNode.valueOf("@repeatable-display-mode")));
            // Sum fields become case metadata only for TableWithSum sections of a sent case; keys
            // must start with the section id and end in "_sum".
            if (isTableWithSum && fc.isSent()) {
            	// this FormCase's metadata will contain the sum fields
                Enumeration keys = ht.keys();
                while (keys.hasMoreElements()) {
                    String fieldKey = (String)keys.nextElement();
                    if (fieldKey.startsWith(sectionId) && fieldKey.endsWith("_sum")) {
                        Object objSumField = ht.get(fieldKey);
                        if (objSumField instanceof String) {
                            String fieldSum = (String)objSumField;
                            if (fieldSum != null && !"".equals(fieldSum)) {
                                fc.getMetadata().add(new MetaData(fieldKey, fieldSum));
                            }
                        } else if (objSumField instanceof Vector) {
                        	// For a Vector value only the first element is stored, and an empty
                        	// Vector or empty string is skipped.
                        	Vector vSums = (Vector)objSumField;
                        	if (vSums.isEmpty() == false) {
                        		String fieldSum = ((Vector)objSumField).get(0).toString();
                                if (fieldSum != null && !"".equals(fieldSum)) {
                                    fc.getMetadata().add(new MetaData(fieldKey, fieldSum));
                                }
                        	}
                        }
                    }
                }
            }
        }
        
    }

    private RepeatableSectionItem getRepeatableFieldValue(String sectionId, String dataKey, Hashtable ht, Element sectionNode) {
        
        // Keys with fewer than three colon-separated parts yield null, so the caller ignores them.
        String[] tokens = dataKey.split(":");
        if (tokens != null && tokens.length >= 3) {
            
            Object fieldValue = ht.get(dataKey);
            RepeatableSectionItem rsi = new RepeatableSectionItem(dataKey, fieldValue);
            
            return rsi;
            
        } else {
            return null;
        }
        
    }

    /**
     * Stores one uploaded repeatable-section file as a case attachment and returns an item whose
     * value is the new attachment id, or null when no non-empty upload exists for the key.
     */
    private RepeatableSectionItem getRepeatableFileValue(String dataKey, Hashtable fileData, FormCase fc, Form data)
    		throws SelfServiceException {

        RepeatableSectionItem rsi = null;
        String fieldValue = null;
        // The filename is derived from the file table entry for the key before the stream is
        // opened.
        String filename = getFilename(fileData.get(dataKey));
        InputStream in = null;
        try {
            in = data.getInputStream(dataKey);
            if (in != null && in.available() > 0) {
                Attachment att = new Attachment();
                att.setCaseId( fc.getId());
                
                att.setFilename(filename);
                att.setFilesize( in.available());
                
                String mimetype = SelfServiceEngine.getContext().getMimeType( att.getFilename());
                if (mimetype == null) {
                    mimetype = "application/octet-stream";
                }
                
                att.setMimetype( mimetype);
                // The whole stream is read in one call into an array sized by available().
                byte[] bytes = new byte[in.available()];
                in.read(bytes);
                in.close();
                
                att.setStream(bytes);
                
                // get filename without extension
                att.setSubject(Util.changeFileExt(att.getFilename(), ""));
                
                String attachmentId = UID.getUID();
                att.setId(attachmentId);
                
                fc.addSubDocument( att);
                
                fieldValue = attachmentId;
                rsi = new RepeatableSectionItem(dataKey, fieldValue);                
            }
            return rsi;
        } catch (IOException ex) {
            // I/O errors are rethrown wrapped; the finally block still closes the stream.
            throw new SelfServiceException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    logger.error(ex);
                }
            }
        }
        
        
    }

    /**
     * One value of a repeatable section row, parsed from a data key shaped "field:section:row"
     * such as "amount:s1:2", which gives key amount, section s1 and row 2.
     */
    private class RepeatableSectionItem {
        
        private int rowIndex;
        private String key;
        private Object value;
        private String sectionId;
        
        public RepeatableSectionItem(String s, Object value) {
            this.value = value;
            populate(s);
        }
        
        private void populate(String s) {
            String[] tokens = s.split(":");
            // Only exactly three parts are parsed; otherwise key and section stay null and the row
            // stays 0. A non-numeric row part makes Integer.valueOf throw NumberFormatException.
            if (tokens != null && tokens.length == 3) {
                key = tokens[0];
                sectionId = tokens[1];
                rowIndex = Integer.valueOf(tokens[2]);
            }
        }
        
        @Override
        public String toString() {
            
            return this.rowIndex+" : "+this.sectionId+" : "+this.key+" : "+this.value;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        /**
         * Writes one field element with the parsed key as id and a single value child.
         */
        public void addElement(Element parent) {
            
            Element el = parent.addElement("field");
            el.addAttribute("id", key);
            if (value instanceof java.util.Vector) {
                Element elVal = el.addElement("value");
                // join the items into a comma separated text
                elVal.setText(Util.expand((Vector)value, ", "));
            } else if (value instanceof String) {
                Element elVal = el.addElement("value");
                elVal.setText((String)value);
            } else {
            	// Any other value, including null, still produces an empty value element.
            	Element elVal = el.addElement("value");
                elVal.setText("");
            }
            
        }
        
    }

}
