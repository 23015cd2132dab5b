/*
 * Defines a form template kind that chooses its query processor and renderer by schema version.
 * Versions from 2 up to but not including 3 use the V2 classes, and every other version uses V1.
 * The three section methods each load the application form through FormsUtil.getApplicationForm
 * and read the section labels. Version 2 forms use namespaced gpf:section/gpf:label elements, and
 * other versions use upper-case SECTIONS/SECTION/SECTIONLABEL elements. Validation accepts only
 * exactly three template files, one of them found under the DATA tag.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.IFormQuery;
import net.torterex.selfservice.IFormTemplateRenderer;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.impl.processors.GoProFormV1QueryProcessor;
import net.torterex.selfservice.impl.processors.GoProFormV2QueryProcessor;
import net.torterex.selfservice.impl.renderers.GoProFormV1Renderer;
import net.torterex.selfservice.impl.renderers.GoProFormV2Renderer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Keeps Jackson away from the two engine getters. Each call to them builds a new processor or
 * renderer object.
 */
@JsonIgnoreProperties({"formQueryProcessor","formRenderEngine"})
public class GoProFormTemplate extends FormTemplate {
	
	public enum GoProFormType {
	    GOPRO_FORM_V1, 
        GOPRO_FORM_V2
	}

	public enum FieldType {
	    TEXT, 
        LISTBOX,
        RADIO,
        CHECKBOX,
        TEXTAREA,
        FILE,
        DATE,
        MATRIX,
        BLOCK,
        BLOCKHEADER,
        DIVIDER
	}

	public GoProFormTemplate() {}

	@Override
	@JsonIgnore
    @JsonbTransient
	public IFormQuery getFormQueryProcessor() {
		// A custom query object, when set, is returned as it is and takes priority over the schema
		// version.
		if (this.getCustomFormQueryClass() != null) {
			return this.getCustomFormQueryClass();
		} else {
		    double v = this.getSchemaVersion();
		    // For example, 2.0 and 2.5 select V2, while 1.0 and 3.0 fall through to V1.
		    if (v >= 2 && v < 3) {
		        return new GoProFormV2QueryProcessor();
		    }
            return new GoProFormV1QueryProcessor();
		}
	}//END: getFormQueryProcessor


	@Override
	@JsonIgnore
    @JsonbTransient
	public IFormTemplateRenderer getFormRenderEngine() throws RuntimeException {
		// Unlike the query processor, the renderer has no custom override. It is created by
		// reflection on each call, and any failure is wrapped in an unchecked RuntimeException.
		try {
		    double v = this.getSchemaVersion();
		    if (v >= 2 && v < 3) {
		        return (IFormTemplateRenderer) Class.forName(GoProFormV2Renderer.class.getName()).newInstance();
		    }
			return (IFormTemplateRenderer) Class.forName(GoProFormV1Renderer.class.getName()).newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}//END: getFormRenderEngine


	@Override
	@JsonIgnore
    @JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("formtemplate");	
		return el;
	}//END: getXml()
	
	@Override
	public boolean validate() throws FormTemplateException {
		super.validateBaseData();
		// The count is checked first, so a template with three files but no DATA file only fails
		// on the next check.
		if (this.templateFiles.size() != 3) throw new FormTemplateException("3 formtemplate files are required with Example Forms");
		FormTemplateFile dataFile = this.getFormTemplateFile(FormTemplateFile.Tag.DATA);
	    if (dataFile == null) throw new FormTemplateException("No form template data file is included");
		
		return true;
	}//END: validate()
	
	// Maps each section id to its label text. The table is empty when the form document is null or
	// has no labels. Because this is a Hashtable, a repeated id keeps only the last label seen.
	public Hashtable<String, String> getSections() throws FormException {
	    Hashtable<String, String> ht = new Hashtable<String, String>();
        Document doc = FormsUtil.getApplicationForm(this);
        if (doc != null) {
            double v = this.getSchemaVersion();
            if (v >= 2 && v < 3) {
                Map uris = new HashMap();
                // Binds the gpf prefix to the schema URI so the XPath can match namespaced
                // elements. The prefix used in the expression must equal this key.
                uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");
                String xpath = "//gpf:section/gpf:label";
                XPath busNodeSelector = doc.createXPath(xpath);
                busNodeSelector.setNamespaceURIs(uris);

                java.util.List<Element> list = busNodeSelector.selectNodes(doc);
                for (Iterator<Element> it = list.iterator(); it.hasNext();) {
                    Element node = it.next();
                    // Version 2 reads the lower-case id attribute of the label's parent, while the
                    // legacy branch below reads ID. A missing attribute gives the empty string as
                    // the key.
                    ht.put(node.getParent().valueOf("@id"), node.getText());
                }
            } else {
                String xpath  = "//sections/section/sectionlabel";
                // The path is upper-cased to //SECTIONS/SECTION/SECTIONLABEL, so it matches only
                // upper-case element names.
                java.util.List nodeList = doc.selectNodes(xpath.toUpperCase());
                if (nodeList != null && nodeList.size() > 0) {
                    for (Iterator it = nodeList.iterator(); it.hasNext();) {
                        Node node        = (Node) it.next();
                        String label     = node.getText();
                        String id        = node.getParent().valueOf("@ID");
                        ht.put(id, label);
                    }
                }
            }
        }
	    return ht;
	}
	
	// Returns the labels alone, in document order. Unlike getSections, this keeps duplicates and
	// loses the ids.
	public java.util.List<String> getOrderedSections() throws FormException {
	    java.util.List<String> sections = new ArrayList<String>();
	    Document doc = FormsUtil.getApplicationForm(this);
	    if (doc != null) {
            double v = this.getSchemaVersion();
            if (v >= 2 && v < 3) {
                Map uris = new HashMap();
                uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");
                String xpath = "//gpf:section/gpf:label";
                XPath busNodeSelector = doc.createXPath(xpath);
                busNodeSelector.setNamespaceURIs(uris);

                java.util.List<Element> list = busNodeSelector.selectNodes(doc);
                for (Iterator<Element> it = list.iterator(); it.hasNext();) {
                    Element el = it.next();
                    sections.add(el.getText());
                }
            } else {
                String xpath  = "//sections/section/sectionlabel";
                java.util.List nodeList = doc.selectNodes(xpath.toUpperCase());
                if (nodeList != null && nodeList.size() > 0) {
                    for (Iterator it = nodeList.iterator(); it.hasNext();) {
                        Node el    = (Node) it.next();
                        sections.add(el.getText());
                    }
                }
            }
	    }
	    return sections;
	}
	
	@JsonbTransient
    @JsonIgnore
	public Element getSectionsAsElement() throws FormException {
        Element els = DocumentHelper.createElement("sections");
        
        Document doc = FormsUtil.getApplicationForm(this);
        if (doc != null) {
            int loopCounter = 1;
            double v = this.getSchemaVersion();
            if (v >= 2 && v < 3) {
                Map uris = new HashMap();
                uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");
                String xpath = "//gpf:section/gpf:label";
                XPath busNodeSelector = doc.createXPath(xpath);
                busNodeSelector.setNamespaceURIs(uris);

                java.util.List<Element> list = busNodeSelector.selectNodes(doc);
                for (Iterator<Element> it = list.iterator(); it.hasNext();) {
                    Element fel = it.next();
                    Element el = els.addElement("section");
                    el.addAttribute("id", "section-" + loopCounter);
                    // The attribute is "false" only when the parent's visible attribute is exactly
                    // "false"; a missing or any other value gives "true". The legacy branch writes
                    // no visible attribute at all.
                    el.addAttribute("visible", (fel.getParent().valueOf("@visible").equals("false")) ? "false":"true");
                    el.setText(fel.getText());
                    loopCounter++;
                }
            } else {
                String xpath  = "//sections/section/sectionlabel";
                java.util.List nodeList = doc.selectNodes(xpath.toUpperCase());
                if (nodeList != null && nodeList.size() > 0) {
                    for (Iterator it = nodeList.iterator(); it.hasNext();) {
                        Node node        = (Node) it.next();
                        Element el = els.addElement("section");
                        el.addAttribute("id", "section-" + loopCounter);
                        el.setText(node.getText());
                        loopCounter++;
                    }
                }
            }
            
        }
        
        return els;
	}

	
}//END:class
