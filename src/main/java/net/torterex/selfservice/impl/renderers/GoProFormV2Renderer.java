/*
 * Renders version-2 GoPro forms. computeValues fills bracketed placeholders in input and textarea
 * values using the form template, the user's contact company or the user. transformDocument runs
 * XSLT on the form XML with either a stylesheet from the servlet context or the template's own XSL
 * bytes. transFormToPDF passes the document to FOPTransformer. Both output paths first run
 * setVisibility, which reads gpf:visibility rules and writes no-print attributes onto target
 * fields. The transform and placeholder paths overwrite the FormTemplateFile bytes in place, so
 * callers see the changed XML afterwards.
 */
package net.torterex.selfservice.impl.renderers;

import is.hugvit.bird.WebContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.Principal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.pdf.FOPTransformer;
import net.torterex.selfservice.pdf.PDFProperties;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.SaxReader;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Class responsible for rendering GoPro form V2.
 */
public class GoProFormV2Renderer extends GoProFormRenderer {

    private static Logger logger = Logger.getLogger(GoProFormV2Renderer.class);

    /**
     * Transforms the form XML with the edit or read XSL into its rendered markup.
     * @param context
     * @param xml
     * @param xsl
     * @return the transformation result
     * @throws SelfServiceException 
     */
    @Override
    protected String transformDocument(WebContext context, FormTemplateFile xml, FormTemplateFile xsl) throws SelfServiceException {
        // Holds only the stream opened from the servlet context, so the finally block can close
        // it; the byte-array streams created here need no closing.
        InputStream xslStream = null;
        try {
            
            // Only a read-tagged stylesheet gets visibility applied. The XML is parsed, marked
            // with no-print attributes and written back as UTF-8 bytes into the caller's
            // FormTemplateFile before the transform reads it.
            if (FormTemplateFile.Tag.READ.equals(xsl.getTag())) {
                SAXReader reader = SaxReader.createReader();
                ByteArrayInputStream in = new ByteArrayInputStream(xml.getStream());
                Document doc = reader.read(in);
                setVisibility(doc);
                xml.setStream(doc.asXML().getBytes("UTF-8"));
            }

            // read the file
            ByteArrayInputStream xmlFile = new ByteArrayInputStream(xml.getStream());
            
            Source sXml = new StreamSource(xmlFile);
            Source sXsl = null;
            // When overriding, the EDIT tag selects the goproforms.v2.xsl.edit config path and
            // every other tag selects goproforms.v2.xsl.read; both are resolved under /WEB-INF.
            if (this.overrideXsl()) {
                InputStream in = null;
                String targetLocation = null;
                if (xsl.getTag().equals(FormTemplateFile.Tag.EDIT)) {
                    targetLocation = "/WEB-INF/" + SelfServiceEngine.getConfig("goproforms.v2.xsl.edit");
                } else {
                    targetLocation = "/WEB-INF/" + SelfServiceEngine.getConfig("goproforms.v2.xsl.read");
                }
                in = context.getSession().getServletContext().getResourceAsStream(targetLocation);
                // A missing resource raises an error naming the resolved path; the outer catch
                // then wraps it in another SelfServiceException.
                if (in == null) {
                    throw new SelfServiceException("The XSL template " + targetLocation + " is missing!");
                }
                xslStream = in;
                sXsl = new StreamSource(in);
            } else {
                ByteArrayInputStream xslFile = new ByteArrayInputStream(xsl.getStream());
                sXsl = new StreamSource(xslFile);
            }

            StringWriter strWriter = new StringWriter();

            // Use a SAXON transformer
            TransformerFactory tFactory = null;

            // The xsl_class key in the bird session config names a factory class. Any failure
            // loading or casting it falls back to the platform default factory. Without the key,
            // Saxon is requested by class name.
            if (SelfServiceEngine.getBirdSession().getConfig().containsKey("xsl_class")) {
                try {
                    String className = (String) SelfServiceEngine.getBirdSession().getConfig().get("xsl_class");
                    tFactory = (TransformerFactory) Class.forName(className).newInstance();
                } catch (Exception ex) {
                    tFactory = TransformerFactory.newInstance();
                }
            } else {
                tFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", null);
            }

            // Generate the transformer.
            Transformer transformer = tFactory.newTransformer(sXsl);

            // The real filesystem path of /WEB-INF/selfservice/v2 is turned into a file URI and
            // passed as the stylesheet parameter "path", which the stylesheet can use to resolve
            // files relative to that folder.
            String basePath = this.getFilesSystemPath(context, "/WEB-INF/selfservice/v2");
            logger.debug( "Setting transformation basepath as: " + basePath);
            
            File fileBase = new File(basePath);
            logger.debug( "Setting transformation file basepath as: " + fileBase.toURI().toString());

            transformer.setParameter("path", fileBase.toURI().toString());
            transformer.transform(sXml, new StreamResult(strWriter));

            return strWriter.toString();
        } catch (Exception ex) {
            // Every failure, including a SelfServiceException thrown above, is wrapped, so callers
            // receive a SelfServiceException whose cause is the original error.
            throw new SelfServiceException(ex);
        } finally {
            if (xslStream != null) {
                try {
                    xslStream.close();
                } catch (IOException ex) {
                    logger.warn(ex);
                }
            }
        }
    }

    /**
     * Transforms the given DOM4J Document and transforms it into an FO document before converting it to a PDF
     * @param properties
     * @param doc
     * @param fo
     * @return
     * @throws SelfServiceException 
     */
    @Override
    protected byte[] transFormToPDF(PDFProperties properties, Document doc, FormTemplateExtras.XSLFoType fo) throws SelfServiceException {
        
        // Mutates doc so the FO stylesheet sees the no-print flags on hidden fields.
        setVisibility(doc);
        
        FOPTransformer trans = new FOPTransformer(properties);
        return trans.transFormToPDF(doc, fo, GoProFormTemplate.GoProFormType.GOPRO_FORM_V2);

    }

    /**
     * Creates a instance of the processor responsible for consuming submitted form data.
     * @return
     * @throws SelfServiceException 
     */
    @Override
    protected IGoProFormProcessor getFormProcessor() throws SelfServiceException {
        // A new processor instance is returned on each call; nothing is cached.
        return new GoProFormV2Processor();
    }

    /**
     * This method walks through the XML and computes the values of text input or textarea fields.
     * @param context
     * @param ft
     * @param ff
     * @throws SelfServiceException 
     */
    @Override
    protected void computeValues(WebContext context, FormTemplate ft, FormTemplateFile ff) throws SelfServiceException {
        try {
            // The user is looked up by the authenticated principal's name.
            Principal principal = context.getRequest().getUserPrincipal();
            User user = UserService.getUserByUsername(principal.getName());
            Company com = null;

            SAXReader reader = SaxReader.createReader();
            ByteArrayInputStream docStream = new ByteArrayInputStream(ff.getStream());
            Document doc = reader.read(docStream);
            docStream.close();

            Map uris = new HashMap();
            uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");

            // Matches the gpf:value children of every input and textarea element anywhere in the
            // document, using the gpf prefix bound above.
            XPath xpath = doc.createXPath("//gpf:input/gpf:value|//gpf:textarea/gpf:value");
            xpath.setNamespaceURIs(uris);

            List<Element> list = xpath.selectNodes(doc);

            // With no matching value nodes, the stream is left untouched and no user or company
            // lookup is made.
            if (list != null && list.size() > 0) {
                Iterator<Element> it = list.iterator();

                // A contact's company is loaded once from the first company id in the list and
                // reused for every company placeholder.
                if (user.isContact()) {
                    com = UserService.getCompany(user.getContactCompanyIds().get(0));
                }
                while (it.hasNext()) {
                    Element el = it.next();
                    String val = el.getText();
                    // Only bracketed text counts as a placeholder. A case-insensitive "[form."
                    // prefix resolves against the template. Text containing "company" resolves
                    // against the company, and only for contacts. Anything else, including company
                    // placeholders for non-contacts, resolves against the user.
                    if (val != null && val.startsWith("[") && val.endsWith("]")) {
                        String value = "";

                        if (val.toLowerCase().startsWith("[form.")) {
                            value = GoProFormHelper.getComputedValue(val, ft);
                        } else if (val.toLowerCase().contains("company") && user.isContact()) {
                            if (com == null) {
                                com = UserService.getCompany(user.getContactCompanyIds().get(0));
                            }
                            if (com != null) {
                                value = GoProFormHelper.getComputedValue(val, com, GoProFormTemplate.GoProFormType.GOPRO_FORM_V2);
                            }
                        } else {
                            value = GoProFormHelper.getComputedValue(val, user, GoProFormTemplate.GoProFormType.GOPRO_FORM_V2);
                        }
                        // An unresolved placeholder becomes empty text, so the bracketed token
                        // never reaches the rendered form.
                        if (value == null) {
                            value = "";
                        }
                        el.setText(value);
                    }
                }
                // The document is re-serialised whenever value nodes exist, even if none held a
                // placeholder.
                ff.setStream(doc.asXML().getBytes("UTF-8"));
            }
        } catch (DocumentException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        } catch (UserException ex) {
            throw new SelfServiceException(ex);
        } catch (SAXException ex) {
            throw new SelfServiceException(ex);
        }
    }
    
    /**
     * Get the root system file path for the given path
     */
    private String getFilesSystemPath (WebContext context, String innerPath) {

        // Maps a web-app-relative path to its location on disk through the servlet context.
        return context.getRequest().getServletContext().getRealPath(innerPath);

    }
    
    /**
     * Sets the visibility of the different fields dependent on the selected values of previous fields.
     * @param doc
     */
    private void setVisibility(Document doc) {

        // Field values are parsed in the default locale; the condition is parsed with
        // getNumberInstance, also default-locale. Where the comma is the decimal separator, "3,5"
        // parses to 3.5.
        NumberFormat nf = NumberFormat.getInstance();
        // Collects target ids that a matching value in a multi-value field made visible, so a
        // later non-matching value of that field does not hide them again. The list spans all
        // rules in the document.
        List<String> markedVisible = new ArrayList();

        Map uris = new HashMap();
        uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");

        // Retrieve the visible element from XML
        XPath xpath = doc.createXPath("//gpf:visibility");
        xpath.setNamespaceURIs(uris);
        // Each gpf:visibility element is one rule. Its comparison attribute picks the test, its
        // field attribute names the target id, its visibleIf or hiddenIf child holds the condition
        // text, and its parent element is the source field.
        List visibilityNodes = xpath.selectNodes(doc);
        if (visibilityNodes != null && visibilityNodes.size() > 0) {
            for (Iterator it = visibilityNodes.iterator(); it.hasNext();) {
                Node node = (Node) it.next();

                String comparison = node.valueOf("@comparison");
                String fieldId = node.valueOf("@field");
                List<Node> valueNodes;
                
                // Determine if the visibility condition is based on "visibleIf" or "hiddenIf"
                xpath = node.createXPath("gpf:visibleIf | gpf:hiddenIf");
                xpath.setNamespaceURIs(uris);
                
                // Only the first visibleIf or hiddenIf child is used; a rule with neither is
                // skipped.
                Node conditionNode = xpath.selectSingleNode(node);
                
                if (conditionNode != null) {
                    // Get the value nodes. The xpath is based whether or not the source field is a select, or input / date field.
                    xpath = node.createXPath(
                            "gpf:option[@selected='true'] | gpf:optionGroup/gpf:option[@selected='true'] | gpf:value");
                    xpath.setNamespaceURIs(uris);
                    valueNodes = new ArrayList();
                    // A selection of type Checkbox, or a Select with multiple="true", contributes
                    // every selected option. Any other parent contributes the single first match,
                    // which may be null. That null still makes the list size one, so only
                    // multi-value sources can yield an empty list.
                    if ("selection".equals(node.getParent().getName()) && ("Checkbox".equals(node.getParent().valueOf("@type")) 
                            || ("Select".equals(node.getParent().valueOf("@type")) && "true".equalsIgnoreCase(node.getParent().valueOf("@multiple"))))) {
                        valueNodes = xpath.selectNodes(node.getParent());
                    } else {
                        valueNodes.add(xpath.selectSingleNode(node.getParent()));
                    }
                    
                    // True only when more than one value node was collected.
                    boolean isMultiCondition = valueNodes.size()>1;
                    
                    // Reached only for a multi-value source with nothing selected. The target is
                    // then flagged no-print only if its own visible attribute is "false".
                    if (valueNodes.isEmpty()) {
                        String xpathQuery = String.format("//gpf:*[@id='%s']", fieldId);
                        xpath = conditionNode.createXPath(xpathQuery);
                        xpath.setNamespaceURIs(uris);
                        Node targetNode = xpath.selectSingleNode(conditionNode);
                        if (targetNode != null) {
                            logger.debug(String.format("Check if field %s should be hidden by default.", fieldId));
                            if ("false".equalsIgnoreCase(targetNode.valueOf("@visible"))) {
                                ((Element) targetNode).addAttribute("no-print", "true");
                                logger.debug(String.format("Field %s flagged as hidden.", fieldId));
                            }
                        }
                    } else {    
                        for (Iterator<Node> itValueNode = valueNodes.iterator();itValueNode.hasNext();) {
                            Node valueNode = itValueNode.next();
                            if (valueNode != null && valueNode.getText() != null && conditionNode.getText() != null) {
                                String nodeValue = valueNode.getText();
                                // A non-empty value attribute wins over the text. For an option
                                // with value="2" and text "Two", the comparison uses "2".
                                if (valueNode.valueOf("@value") != null && !valueNode.valueOf("@value").isEmpty()) {
                                    nodeValue = valueNode.valueOf("@value");
                                }
                                String conditionValue = conditionNode.getText();

                                // Retrieve the target field for visibility comparison
                                String xpathQuery = String.format("//gpf:*[@id='%s']", fieldId);
                                xpath = conditionNode.createXPath(xpathQuery);
                                xpath.setNamespaceURIs(uris);
                                Node targetNode = xpath.selectSingleNode(conditionNode);
                                // A rule pointing at an unknown id logs a warning and skips this
                                // value node.
                                if (targetNode == null) {
                                    logger.warn("Target Node for visibility is invalid.  Ignoring visibility element.");
                                    continue;
                                }
                                // Comparison is case-insensitive. A match under hiddenIf hides the
                                // target. A match under visibleIf only marks it visible when the
                                // source has several values. A mismatch under visibleIf hides the
                                // target unless a multi-value source already marked it. For
                                // example, with checkboxes A and B selected and the rule visibleIf
                                // A, value A marks the target and B leaves it shown. If B comes
                                // first, it sets no-print true, then A resets it to false.
                                if ("Equals".equalsIgnoreCase(comparison)) {
                                    if (conditionValue.equalsIgnoreCase(nodeValue)) {
                                        // Set the visibility as false if the selected node has at least one item that satisfies the hidden field condition
                                        if ("hiddenIf".equalsIgnoreCase(conditionNode.getName())) {
                                            ((Element) targetNode).addAttribute("no-print", "true");
                                        } else if (isMultiCondition) {
                                            markedVisible.add(targetNode.valueOf("@id"));
                                            ((Element) targetNode).addAttribute("no-print", "false");
                                        }
                                    } else if ("visibleIf".equalsIgnoreCase(conditionNode.getName())) {
                                        // Hide unless another selected value already made the field visible
                                        if (!isMultiCondition || !markedVisible.contains(targetNode.valueOf("@id"))) {
                                            ((Element) targetNode).addAttribute("no-print", "true");
                                        }
                                    }
                                } else if ("NotEquals".equalsIgnoreCase(comparison)) {
                                    // With visibleIf, equal values hide the target; with hiddenIf,
                                    // differing values hide it.
                                    if (conditionValue.equalsIgnoreCase(nodeValue)) {
                                        if ("visibleIf".equalsIgnoreCase(conditionNode.getName())) {
                                            ((Element) targetNode).addAttribute("no-print", "true");
                                        }
                                    } else if ("hiddenIf".equalsIgnoreCase(conditionNode.getName())) {
                                        ((Element) targetNode).addAttribute("no-print", "true");
                                    }
                                } else if ("Greater".equalsIgnoreCase(comparison)) {
                                    // Both values are compared as floats. With value "10" and
                                    // condition "5", the test passes, so hiddenIf hides and
                                    // visibleIf leaves the target alone. Equal numbers count as
                                    // not greater, so visibleIf hides.
                                    try {
                                        Number valueNumber = nf.parse(nodeValue);
                                        Number conditionNumber = NumberFormat.getNumberInstance().parse(conditionValue);
                                        if (valueNumber.floatValue() > conditionNumber.floatValue()) {
                                            if ("hiddenIf".equalsIgnoreCase(conditionNode.getName())) {
                                                ((Element) targetNode).addAttribute("no-print", "true");
                                            }
                                        } else if ("visibleIf".equalsIgnoreCase(conditionNode.getName())) {
                                            ((Element) targetNode).addAttribute("no-print", "true");
                                        }
                                    } catch (Exception ex) {
                                        // A parse failure is only logged, and the target's flags
                                        // stay unchanged.
                                        logger.warn(ex);
                                    }
                                } else if ("Less".equalsIgnoreCase(comparison)) {
                                    // Mirrors Greater with a strict less-than. A comparison name
                                    // other than the four handled here leaves the target
                                    // unchanged.
                                    try {
                                        Number valueNumber = nf.parse(nodeValue);
                                        Number conditionNumber = NumberFormat.getNumberInstance().parse(conditionValue);
                                        if (valueNumber.floatValue() < conditionNumber.floatValue()) {
                                            if ("hiddenIf".equalsIgnoreCase(conditionNode.getName())) {
                                                ((Element) targetNode).addAttribute("no-print", "true");
                                            }
                                        } else if ("visibleIf".equalsIgnoreCase(conditionNode.getName())) {
                                            ((Element) targetNode).addAttribute("no-print", "true");
                                        }
                                    } catch (Exception ex) {
                                        logger.warn(ex);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

}
