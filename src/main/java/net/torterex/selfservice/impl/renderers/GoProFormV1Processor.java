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
import java.util.Set;
import java.util.Vector;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.GoProFormTemplate;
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

import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GoProFormV1Processor extends BaseGoProFormProcessor implements IGoProFormProcessor {

    /**
     * Form of type 1
     *
     * @param form
     * @param fc
     * @param data
     * @return
     * @throws net.torterex.selfservice.SelfServiceException
     */
    @Override
    public Document processForm(ApplicationForm form, FormCase fc, Form data) throws SelfServiceException {
        // Uses the form's own template file, with no translation step.
        return processForm(form.getAsFormTemplateFile(), fc, data);
    }

    /**
     * Returns a document containing the filled in values required from this
     * form
     *
     * @param template The template for this form
     * @param fc The case associated with this form
     * @param data The data for this form
     * @return
     * @throws SelfServiceException
     */
    @Override
    public Document processForm(FormTemplate template, FormCase fc, Form data, String languageId) throws SelfServiceException {

        try {
            FormTemplateFile templateData = getTemplateDataFile(template);

            // If we didn't get a language ID - process as normal
            if (StringUtil.isValid(languageId)) {
                // For every translateable form
                FormTranslation trans = null;
                // Takes the first translation that has the requested language code and is enabled.
                // Matching but disabled translations are skipped.
                for (FormTranslation translation : template.getTranslations()) {
                    // If it has the correct language
                    if (translation.getIsocode().equals(languageId)) {
                        // And is enabled, it's done
                        if (translation.isEnabled()) {
                            trans = translation;
                            break;
                        }
                    }
                }

                // There was a translation - do it
                if (trans != null) {
                    // The translation is loaded again by ID, and its stream is used for the
                    // translation document.
                    FormTranslation translation = FormService.getTranslation(trans.getId());
                    Document translationDocument = FormsUtil.createDocument(translation.getStream());
                    IFormTranslation ift = FormTranslationFactory.getInstance(template);
                    Document translatedTemplate = ift.translateForm(templateData, translationDocument);
                    // The translated XML is stored back as UTF-8 bytes. It is processed the same
                    // way as an untranslated template.
                    templateData.setStream(translatedTemplate.asXML().getBytes("UTF-8"));
                }
            }
            // An empty or invalid languageId, or no enabled match, leaves the template
            // untranslated.
            return processForm(templateData, fc, data);

        } catch (FormException ex) {
            throw new SelfServiceException(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Entry for file attachment processing
     *
     * @param doc
     * @param data
     * @param fc
     * @return
     * @throws SelfServiceException
     * @throws CaseException
     *
     */
    @Override
    public int processFileAttachments(Document doc, Form data, FormCase fc, ApplicationForm form) throws SelfServiceException, CaseException {
        int attachmentCount = 0;

        // all file upload field nodes
        List uploadNodes = doc.selectNodes("//SECTIONS/SECTION/FIELDS/FIELD[@TYPE='FILE']", ".");

        Document lastDoc = null;

        // The stored form XML is read only when the template has upload fields. It is the only
        // source for attachment IDs of files not posted again.
        if (uploadNodes != null && uploadNodes.size() > 0) {
            /*
             Check if the application form is for an existing case document.
             The master copy of form field data stored in the DB. Form field
             data not posted become empty, thus we need this additional member
             variable: lastDoc
             */

            try {
                SAXReader reader = SaxReader.createReader();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(form.getStream());
                lastDoc = reader.read(byteStream);
                byteStream.close();
            } catch (DocumentException ex) {
                throw new SelfServiceException(ex);
            } catch (IOException ex) {
                throw new SelfServiceException(ex);
            } catch (SAXException ex) {
                throw new SelfServiceException(ex);
            }

            Iterator<Element> it = uploadNodes.iterator();
            while (it.hasNext()) {
                Element el = it.next();
                String fileId = el.valueOf("@ID");
                InputStream in = null;
                try {
                    in = data.getInputStream(fileId);

                    // A missing or empty stream means no new file for this field. In that case the
                    // earlier attachment ID is reused below if one is still stored.
                    if (in != null && in.available() > 0) {
                        Attachment att = new Attachment();
                        att.setCaseId(fc.getId());

                        String filename = data.getFilename(fileId);
                        att.setFilename(filename);

                        // The size, and the buffer below, both rely on available() giving the
                        // length of the whole upload.
                        att.setFilesize(in.available());

                        // When the platform knows no MIME type for the filename, the generic
                        // binary type is used.
                        String mimetype = SelfServiceEngine.getContext().getMimeType(att.getFilename());
                        if (mimetype == null) {
                            mimetype = "application/octet-stream";
                        }

                        att.setMimetype(mimetype);

                        byte bytes[] = new byte[in.available()];
                        in.read(bytes);
                        in.close();
                        att.setStream(bytes);
                        // The subject is the filename without its extension.
                        att.setSubject(Util.changeFileExt(att.getFilename(), ""));

                        // Each new upload gets a fresh ID. That ID replaces any earlier one in
                        // VALUE, so the field now points at the new attachment.
                        String attachmentId = UID.getUID();
                        att.setId(attachmentId);

                        attachmentCount++;

                        fc.addSubDocument(att);


                        /*
                         * Update or create attachment node
                         * Update the existing VALUE node
                         */
                        Node attachmentIdNode = el.selectSingleNode("VALUE");

                        // If node doesn't exist create it
                        if (attachmentIdNode == null) {
                            attachmentIdNode = el.addElement("VALUE").addText(attachmentId);
                        } else {
                            attachmentIdNode.setText(attachmentId);
                        }
                    } else {
                        /*
                         Check if the application form is for an existing case document.
                         The master copy of form field data stored in the DB. Form field
                         data not posted become empty, thus the need for this additional
                         member variable: lastDoc. If we have form data stored on the DB
                         and the form posted is for an existing case, use the attachment
                         ID from form field data stored on the DB to update the form field
                         data being submitted to the DB.
                         */
                        if (lastDoc != null) {
                            // Looks up the VALUE of the same file field in the stored form. The
                            // field ID is quoted with xpathLiteral.
                            String xQuery = "//SECTIONS/SECTION/FIELDS/FIELD[@TYPE='FILE' and @ID=" + xpathLiteral(fileId) + "]/VALUE";
                            Node node = lastDoc.selectSingleNode(xQuery);
                            // This needs to be a file with an existing attachment
                            if (node != null) {
                                // The stored ID is reused only if CaseService still returns a sub
                                // document for it. If not, VALUE keeps whatever the template held.
                                String attachmentId = node.getText();

                                // Retrieve the document using attachment ID
                                SubDocument aa = CaseService.getSubDocument(attachmentId, false);

                                // This needs to be an attachment with valid attachment ID
                                if (aa != null) {
                                    // so if node doesn't exist create it
                                    Node attachmentIdNode = el.selectSingleNode("VALUE");
                                    if (attachmentIdNode == null) {
                                        attachmentIdNode = el.addElement("VALUE").addText(attachmentId);
                                    } else {
                                        attachmentIdNode.setText(attachmentId);
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    throw new SelfServiceException(ex);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        }
        // Counts only newly stored uploads, not reused attachment IDs.
        return attachmentCount;
    }

    /**
     * Returns a document containing the filled in values required from this
     * form
     *
     * @param template The template for this form
     * @param fc The case associated with this form
     * @param data The data for this form
     * @return
     * @throws SelfServiceException
     */
    private Document processForm(FormTemplateFile template, FormCase fc, Form data) throws SelfServiceException {
        Document doc = getDocumentFromTemplate(template);

        // get a nodelist of all the fields as they appear in the template
        List formNodes = doc.selectNodes("//SECTIONS/SECTION/FIELDS/FIELD", ".");
        Iterator nodeIt = formNodes.iterator();

        // get the untranslated data out of the webform data object (key/value pairs)
        Hashtable map = data.getHashtable();

        // Map values are sanitised before any of them are copied into the document.
        sanitizeMapValues(map);


        Node fieldNode;
        String fieldId;
        String fieldName;
        String fieldType;
        Object value;

        // for each field defined in the templatre
        while (nodeIt.hasNext()) {
            fieldNode = (Node) nodeIt.next();
            fieldId = fieldNode.valueOf("@ID");
            fieldName = fieldNode.valueOf("@NAME");
            fieldType = fieldNode.valueOf("@TYPE");

            // The field ID is tried first, and the field NAME is used only when the ID gives no
            // value.
            value = map.get(fieldId);
            if (value == null) {
                value = map.get(fieldName);
            }


            // special processing will be required for some types (Checkbox, Matrix)
            // this needs to go in own methods...

            // checkbox *** seems wrong, look into it..
            if (fieldType.equals(GoProFormTemplate.FieldType.CHECKBOX.toString())) {
                // A checkbox gets every posted value whose key starts with the field name, leaving
                // out repeater keys. The order follows Hashtable enumeration.
                Enumeration keyEnum = map.keys();
                Vector<String> v = new Vector<String>();
                while (keyEnum.hasMoreElements()) {
                    String key = keyEnum.nextElement().toString();
                    if (isCheckboxKey(key, fieldName)) {
                        v.add((String) map.get(key));
                    }
                }
                value = v;
            }

            if (fieldType.equals(GoProFormTemplate.FieldType.MATRIX.toString())) {
                // A matrix value is a map built from the posted cells, not a value from the map.
                value = processMatrixNode(fieldNode, data);
            }

            if (fieldType.equals(GoProFormTemplate.FieldType.BLOCK.toString())) {
                List blockFields = fieldNode.selectNodes("BLOCKFIELDS/FIELD", ".");
                Iterator blockIterator = blockFields.iterator();
                Node blockNode;
                while (blockIterator.hasNext()) {
                    blockNode = (Node) blockIterator.next();
                    String blockId = blockNode.valueOf("@ID");
                    String blockName = blockNode.valueOf("@NAME");
                    String blockType = blockNode.valueOf("@TYPE");

                    Object blockValue = map.get(blockId);
                    if (blockValue == null) {
                        blockValue = map.get(blockName);
                    }

                    // checkbox *** seems wrong, look into it..
                    if (blockType.equals(GoProFormTemplate.FieldType.CHECKBOX.toString())) {
                        Enumeration keyEnum = map.keys();
                        Vector<String> v = new Vector<String>();
                        while (keyEnum.hasMoreElements()) {
                            String key = keyEnum.nextElement().toString();
                            if (isCheckboxKey(key, blockName)) {
                                v.add((String) map.get(key));
                            }
                        }
                        blockValue = v;
                    }

                    processNode(blockNode, blockValue, blockType);
                }
            }



            // add values to the field
            processNode(fieldNode, value, fieldType);
        }

        // Repeatable sections are filled after all plain fields, in the same document.
        processRepeatableSections(doc, fc, data);


        return doc;
    }

    /**
     * Adds a value to a field (creates a new VALUE node if required) also able
     * to choose the field as selected
     *
     * @param node
     * @param textValue
     * @param selected
     */
    private void addTextValue(Node node, String textValue, boolean selected) {
        // Only the first VALUE child is written. Its text is replaced, or a VALUE is created when
        // there is none.
        Node valueNode = node.selectSingleNode("VALUE");
        if (valueNode == null) {
            valueNode = ((Element) node).addElement("VALUE").addText(textValue);
        } else {
            valueNode.setText(textValue);
        }

        // SELECTED is only added here, never removed.
        if (selected) {
            ((Element) valueNode).addAttribute("SELECTED", "YES");
        }
    }

    /**
     * Adds a value to the node if required
     *
     * @param node The node that represents the field in the template
     * @param value The value to be inserted in the node
     * @param type The type of data that is required
     */
    private final void processNode(Node node, Object value, String type) {

        // A null value leaves the node unchanged. An unknown TYPE is logged and the node is
        // skipped.
        if (value != null) {
            GoProFormTemplate.FieldType fieldType;
            try {
                fieldType = GoProFormTemplate.FieldType.valueOf(type);
            } catch (IllegalArgumentException ex) {
                logger.error("Unsupported FieldType: " + type);
                return;
            }

            String textValue = "";
            // A String is used as it is. A Vector is joined with ", ". A HashMap is only used by
            // MATRIX.
            if (value instanceof String) {
                textValue = (String) value;
            } else if (value instanceof Vector) {
                textValue = Util.expand((Vector) value, ", ");
            } else if (value instanceof HashMap) {
                // noop;
            } else {
                value = value.toString();
            }


            switch (fieldType) {
                case TEXT:
                case TEXTAREA:
                case DATE:
                    addTextValue(node, textValue, false);
                    break;
                case LISTBOX:
                case BLOCKHEADER:
                case RADIO:
                    // This is set, if we (successfully) mark a value node as 'selected'
                    boolean found = false;

                    // If we should look for a user selected answer based on the value
                    if (value != "") {
                        // Remove the previous user selection (if any) by finding and selecting nodes /
                        // data with 'SELECTED' property.
                        List<Element> values = node.selectNodes("VALUE");
                        // Clears every earlier selection, so at most one VALUE ends up selected.
                        for (Element el : values) {
                            Attribute att = (Attribute) el.selectSingleNode("@SELECTED");

                            // if a previous answer exists set it to null.
                            if (att != null) {
                                el.remove(att);
                            }
                        }

                        // Look for a value node which has an ALIAS attribute
                        // with the same value as the value (given as input)
                        Iterator it = values.iterator();
                        search:
                        while (it.hasNext()) {
                            Element el = (Element) it.next();
                            Iterator iter = el.attributeIterator();
                            while (iter.hasNext()) {
                                Attribute att = (Attribute) iter.next();
                                // The attribute name ALIAS is matched without regard to case, but
                                // its value must match exactly.
                                if (att.getName().toLowerCase().equals("ALIAS".toLowerCase())) {
                                    if (att.getText().equals(value)) {
                                        found = true;
                                        el.addAttribute("SELECTED", "YES");
                                        break search;
                                    }
                                }
                            }
                        }

                    }

                    // If the answer wasn't already found, just add the value
                    if (!found) {
                        // With no matching ALIAS, the value is written into the first VALUE and
                        // that node is marked selected.
                        addTextValue(node, textValue, true);
                    }
                    break;
                case CHECKBOX:
                    // Delete all the selected attributes as they're all superseeded by the value param
                    List values = node.selectNodes("VALUE");
                    // All earlier checkbox selections are cleared, so an empty Vector leaves
                    // nothing selected.
                    Iterator it = values.iterator();
                    while (it.hasNext()) {
                        Element el = (Element) it.next();
                        Attribute at = el.attribute("SELECTED");
                        if (at != null) {
                            el.remove(at);
                        }
                    }

                    // would be a vector here..
                    if (value instanceof Vector) {
                        if (((Vector) value).size() > 0) {
                            Vector v = (Vector) value;
                            // Go through all the selected values
                            // and check them against the checkbox fields
                            it = values.iterator();
                            while (it.hasNext()) {
                                Element el = (Element) it.next();
                                // mark the ones we have as SELECTED
                                if (v.contains(el.getText())) {
                                    el.addAttribute("SELECTED", "YES");
                                }
                            }
                        }
                    }
                    break;
                case MATRIX:
                    if (value instanceof HashMap) {
                        HashMap map = (HashMap) value;
                        Set<String> set = map.keySet();
                        List list = node.selectNodes("VALUES/VALUE");
                        Element root;
                        // On first fill, one VALUE per cell is created under a new VALUES element.
                        if ((list == null) || (list.size() == 0)) {
                            // add VALUES (root node for Matrix values)
                            root = ((Element) node).addElement("VALUES");

                            // scan over the keyset and add all matrix fields
                            for (String key : set) {
                                Element el = root.addElement("VALUE");
                                el.addAttribute("KEY", key);
                                el.addText((String) map.get(key));
                            }
                        } else {
                            // Later fills update cells by KEY and add missing ones. Keys that were
                            // not posted keep their stored text.
                            root = (Element) node.selectSingleNode("VALUES");

                            String key;
                            Node target;
                            // iterate over the keyset
                            for (Iterator<String> i = set.iterator(); i.hasNext();) {
                                key = i.next();
                                target = root.selectSingleNode("VALUE" + "[@KEY=" + xpathLiteral(key) + "]");
                                // if a node with that key exists, update it
                                if (target != null) {
                                    // Re-setting the same value on existng cases
                                    // as their values wont be overridden.
                                    target.setText((String) map.get(key));
                                } else {
                                    // since no node exists with the current key value, we create it.
                                    root.addElement("VALUE")
                                            .addAttribute("KEY", key)
                                            .addText((String) map.get(key));
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Processes all repeatable sections in form
     *
     * @param doc
     * @param fc
     * @param data
     * @return
     * @throws SelfServiceException
     */
    private final int processRepeatableSections(Document doc, FormCase fc, Form data) throws SelfServiceException {

        int attachmentCount = 0;

        // get list of all repeatable sections
        List sections = doc.selectNodes("//SECTIONS/SECTION[@REPEATABLE = 'yes']");
        Iterator sectionIt = sections.iterator();
        Hashtable ht = data.getHashtable();
        Hashtable htFiles = data.getHtFiles();
        RepeatableSectionItem rsi = null;
        List<RepeatableSectionItem> itemList = null;

        while (sectionIt.hasNext()) {
            Node sectionNode = (Node) sectionIt.next();
            String sectionId = sectionNode.valueOf("@ID");

            // build lookup key
            String lookupKey = ":" + "repeater" + ":" + sectionId + ":";

            itemList = new ArrayList<RepeatableSectionItem>();

            // get relevant keys from first hashtable
            for (Object key : ht.keySet()) {
                String dataKey = (String) key;

                // The lookup key is :repeater:<sectionId>:. It matches keys shaped as
                // name:repeater:<sectionId>:row.
                if (dataKey.contains(lookupKey)) {
                    rsi = getRepeatableFieldValue(sectionId, dataKey, ht, doc);
                    if (rsi != null) {
                        itemList.add(rsi);
                    }
                }
            }

            // get relevant keys from second hashtable
            if (htFiles != null) {
                // File keys come from a separate table. That table may be null, and then only
                // plain values are collected.
                for (Object key : htFiles.keySet()) {
                    String dataKey = (String) key;

                    if (dataKey.contains(lookupKey)) {
                        rsi = getRepeatableFileValue(sectionId, dataKey, htFiles, doc, fc, data);
                        if (rsi != null) {
                            itemList.add(rsi);
                            attachmentCount++;
                        }
                    }
                }
            }

            // Any earlier VALUES element is removed before rebuilding. A repeatable section
            // therefore holds only what was posted in this request, and rows that are not posted
            // are gone.
            Node setNode = sectionNode.selectSingleNode("VALUES");
            if (setNode != null) {
                setNode.detach();
            }

            if (itemList.size() > 0) {
                Element el = ((Element) sectionNode).addElement("VALUES");
                for (RepeatableSectionItem ri : itemList) {

                    // Items are grouped by row index, and a SET is created the first time an index
                    // is seen. Order inside a SET follows Hashtable iteration, which is unordered.
                    Node node = el.selectSingleNode("SET[@INDEX='" + ri.getRowIndex() + "']");

                    if (node == null) {
                        node = el.addElement("SET").addAttribute("INDEX", String.valueOf(ri.getRowIndex()));
                    }

                    ((Element) node).add(ri.getXml());
                }
            }
        }

        return attachmentCount;
    }

    /**
     * Collects the values of a matrix field, keyed by column alias and header
     * alias; checkbox cells are joined with commas.
     *
     * @param node
     * @param data
     * @return
     */
    private final HashMap<String, String> processMatrixNode(Node node, Form data) {
        HashMap<String, String> map = new HashMap<String, String>();
        ArrayList<String> fieldlist = new ArrayList<String>();
        Element el = (Element) node;
        List headers = el.selectNodes("HEADERS/HEADER");
        List columns = el.selectNodes("COLUMNS/COLUMN");

        String fieldname;
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            Node header = (Node) it.next();
            String headerAlias = header.valueOf("@ALIAS");
            Iterator cit = columns.iterator();
            while (cit.hasNext()) {
                Node column = (Node) cit.next();
                // A cell name is the column alias, an underscore, then the header alias. For
                // example column c1 and header h2 give c1_h2.
                fieldname = column.valueOf("@ALIAS") + "_" + headerAlias;

                Node cbNode = column.selectSingleNode("FIELD[@TYPE='CHECKBOX']");
                if (cbNode != null) {
                    int cbValueCount = cbNode.selectNodes("VALUE").size();

                    Vector<String> cbData = new Vector<String>();
                    // Checkbox cells are posted as c1_h2_1 up to c1_h2_n, where n is the number of
                    // VALUE options. Empty entries are skipped and the rest are joined with ",".
                    for (int i = 1; i <= cbValueCount; i++) {
                        String cbHtmlName = fieldname + "_" + i;
                        String tmp = data.getString(cbHtmlName);
                        if (tmp != null && !"".equals(tmp)) {
                            cbData.add(tmp);
                        }
                    }
                    map.put(fieldname, Util.expand(cbData, ","));
                } else {
                    fieldlist.add(fieldname);
                }

            }
        }

        String value;
        Iterator<String> fields = fieldlist.iterator();
        while (fields.hasNext()) {
            fieldname = fields.next();
            // A plain cell that was not posted is stored with a null value.
            value = data.getString(fieldname);
            map.put(fieldname, value);
        }

        return map;
    }

    /**
     * Get repeatable data key
     *
     * @param sectionId
     * @param dataKey
     * @param data
     * @param doc
     * @return
     */
    private RepeatableSectionItem getRepeatableFieldValue(String sectionId, String dataKey, Hashtable data, Document doc) {

        RepeatableSectionItem rsi = null;

        Vector<String> vTokens = Util.split(dataKey, ":");

        Node itemNode = null;

        // check if uploaded field
        if ("UPLOADED".equals(vTokens.get(0))) {
            // An UPLOADED: prefix is dropped, and the rest is taken as the item path. For example
            // UPLOADED:doc:repeater:S1:0 becomes doc:repeater:S1:0. No field definition is looked
            // up for it.
            vTokens.remove(0); // filter token is removed

            // create new path and keep the token containing the record id
            String vDataKey = dataKey.substring(dataKey.indexOf(":") + 1);  // new dataKey without filter token
            Object fieldValue = data.get(dataKey);  // filename
            rsi = new RepeatableSectionItem(vDataKey, fieldValue);
        } else {
            // build xpath for lookup of field definition node
            String xPath = "//SECTION[@ID=" + xpathLiteral(sectionId) + "]/FIELDS/FIELD[@NAME=" + xpathLiteral(vTokens.get(0)) + "]";
            itemNode = doc.selectSingleNode(xPath);

            GoProFormTemplate.FieldType fieldType = null;

            if (itemNode != null) {
                // Only a missing field node leaves fieldType null. An unknown TYPE value throws
                // IllegalArgumentException here instead.
                fieldType = GoProFormTemplate.FieldType.valueOf(itemNode.valueOf("@TYPE"));
            }

            if (fieldType != null) {
                Object fieldValue = data.get(dataKey);
                if (GoProFormTemplate.FieldType.CHECKBOX.equals(fieldType)) {
                    // need to build new key, as it would contain index for each value
                    String checkKey = dataKey.substring(0, dataKey.lastIndexOf("_"));
                    // A checkbox key carries the option index after the last underscore, as in
                    // opts:repeater:S1:2_3. Cutting it gives opts:repeater:S1:2, so every checked
                    // option maps to the same row. The key must contain an underscore, or
                    // substring is called with -1 and throws.
                    rsi = new RepeatableSectionItem(checkKey, fieldValue);
                } else {
                    rsi = new RepeatableSectionItem(dataKey, fieldValue);
                }
            } else {
                logger.warn("Repeatable section: NULL fieldtype: " + xPath);
            }
        }

        return rsi;

    }

    /**
     * Get repeatable data key
     *
     * @param sectionId
     * @param dataKey
     * @param data
     * @param doc
     * @return
     */
    private RepeatableSectionItem getRepeatableFileValue(String sectionId, String dataKey, Hashtable fileData, Document doc, FormCase fc, Form data) throws SelfServiceException {

        RepeatableSectionItem rsi = null;
        Vector<String> vTokens = Util.split(dataKey, ":");
        String xPath = "//SECTION[@ID=" + xpathLiteral(sectionId) + "]/FIELDS/FIELD[@NAME=" + xpathLiteral(vTokens.get(0)) + "]";
        Node itemNode = doc.selectSingleNode(xPath);

        GoProFormTemplate.FieldType fieldType = null;

        if (itemNode != null) {
            fieldType = GoProFormTemplate.FieldType.valueOf(itemNode.valueOf("@TYPE"));
        }

        if (fieldType != null) {

            String fieldValue = null;
            // The whole data key, including the repeater parts, is the key for the upload stream.
            String fileId = dataKey;
            String filename = getFilename(fileData.get(fileId));

            InputStream in = null;
            try {
                in = data.getInputStream(fileId);

                if (in != null && in.available() > 0) {
                    Attachment att = new Attachment();
                    att.setCaseId(fc.getId());
                    att.setFilename(filename);
                    att.setFilesize(in.available());

                    String mimetype = SelfServiceEngine.getContext().getMimeType(att.getFilename());
                    if (mimetype == null) {
                        mimetype = "application/octet-stream";
                    }
                    att.setMimetype(mimetype);

                    byte bytes[] = new byte[in.available()];
                    in.read(bytes);
                    in.close();
                    att.setStream(bytes);
                    att.setSubject(Util.changeFileExt(att.getFilename(), ""));

                    String attachmentId = UID.getUID();
                    att.setId(attachmentId);

                    fc.addSubDocument(att);

                    fieldValue = attachmentId;
                }

            } catch (IOException ex) {
                throw new SelfServiceException(ex);
            } finally {
                IOUtils.closeQuietly(in);
            }

            // When no content was uploaded, the item carries a null value. Because VALUES is
            // rebuilt, an earlier attachment ID for this row is not carried over.
            rsi = new RepeatableSectionItem(dataKey, fieldValue);

        } else {
            logger.warn("Repeatable section: NULL fieldtype: " + xPath);
        }

        return rsi;

    }

    /**
     * Tells whether a posted key is the checkbox field itself or one of its
     * numbered options (name_N).
     *
     * @param key
     * @param fieldName
     * @return
     */
    private static boolean isCheckboxKey(String key, String fieldName) {
        if (key.equals(fieldName)) {
            return true;
        }
        int start = fieldName.length() + 1;
        if (!key.startsWith(fieldName + "_") || key.length() == start) {
            return false;
        }
        for (int i = start; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Quotes a value as an XPath string literal.
     *
     * @param value
     * @return
     */
    private static String xpathLiteral(String value) {
        if (value == null) {
            value = "";
        }
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        // The value has a single quote but no double quote, so it can be wrapped in double quotes.
        // For example O'Brien becomes "O'Brien".
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // The value holds both quote kinds, so it is split on single quotes and rebuilt with
        // concat(). For example a'b"c becomes concat('a', "'", 'b"c').
        StringBuilder sb = new StringBuilder("concat(");
        // The -1 limit keeps trailing empty parts, so a trailing quote survives. For example a'
        // becomes concat('a', "'", '').
        String[] parts = value.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", \"'\", ");
            }
            sb.append('\'').append(parts[i]).append('\'');
        }
        return sb.append(')').toString();
    }

    /**
     * One posted value of a repeatable section, with the row and key taken from its data key.
     */
    private class RepeatableSectionItem {

        private int rowIndex;
        private String key;
        private String value;
        private String sectionId;

        public RepeatableSectionItem(String path, Object value) {
            // The value must be a String or null. Any other type fails this cast with
            // ClassCastException.
            this.value = (String) value;

            populate(path);
        }

        // populate object data
        private void populate(String path) {

            // The path is expected as name:repeater:sectionId:row, for example opts:repeater:S1:2.
            // That gives key opts, section S1 and row 2.
            Vector<String> v = Util.split(path, ":");

            // Any other number of parts leaves key and sectionId null and rowIndex 0. Such an item
            // then lands in SET INDEX 0 with no real key.
            if (v.size() == 4) {
                key = v.get(0);
                sectionId = v.get(2);
                // The fourth part must be a decimal integer, or this throws NumberFormatException.
                rowIndex = Integer.valueOf(v.get(3));
            }
        }

        @Override
        public String toString() {
            return rowIndex + " : " + sectionId + " : " + key + " : " + value;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        /**
         * Returns xml data
         *
         * @return
         */
        public Element getXml() {
            Element el = DocumentHelper.createElement("VALUE");
            el.addAttribute("KEY", key);
            String v = value;
            // A missing value is written as an empty VALUE element, not left out. An empty
            // repeated upload therefore still produces a VALUE.
            if (v == null) {
                v = "";
            }
            el.setText(v);
            return el;
        }
    }
}
