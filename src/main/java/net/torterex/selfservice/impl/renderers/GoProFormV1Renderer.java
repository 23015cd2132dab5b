/*
 * Renders version-one forms: fills bracketed placeholder values in a form file's XML, turns form
 * XML into a string with an XSL stylesheet, and passes PDF output and form processing to an FOP
 * transformer and a V1 processor. computeValues rewrites the form file's bytes in place, so
 * placeholders only show resolved if transformDocument later reads that same file object. The
 * stylesheet comes either from the template's own bytes or from a file under /WEB-INF named by
 * configuration, depending on overrideXsl().
 */
package net.torterex.selfservice.impl.renderers;

import is.hugvit.bird.WebContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;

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
import net.torterex.selfservice.util.FormQueryUtil;
import net.torterex.selfservice.util.SaxReader;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GoProFormV1Renderer extends GoProFormRenderer {

    /**
     * Any failure is rethrown wrapped in a SelfServiceException, so the missing-template exception
     * below reaches callers wrapped a second time. Only the servlet resource stream is kept in a
     * variable for closing.
     */
    @Override
    protected String transformDocument(WebContext context, FormTemplateFile xml, FormTemplateFile xsl) throws SelfServiceException {
        InputStream in = null;
        try {
            //XML stuff
            ByteArrayInputStream xmlFile = new ByteArrayInputStream(xml.getStream());
            Source sXml = new StreamSource(xmlFile);

            //XSLT stuff
            Source sXsl = null;
            if (overrideXsl()) {
                String targetLocation = null;
                // An EDIT tag selects the edit stylesheet key; every other tag falls to the read
                // key.
                if (xsl.getTag().equals(FormTemplateFile.Tag.EDIT)) {
                    targetLocation = "/WEB-INF/" + SelfServiceEngine.getConfig("goproforms.v1.xsl.edit");
                } else {
                    targetLocation = "/WEB-INF/" + SelfServiceEngine.getConfig("goproforms.v1.xsl.read");
                }

                in = context.getSession().getServletContext().getResourceAsStream(targetLocation);
                // getResourceAsStream returns null when no resource exists at that path, so this
                // catches a configured name that points nowhere.
                if (in == null) {
                    throw new SelfServiceException("The XSL template "+targetLocation+" is missing!");
                }
                sXsl = new StreamSource(in);
            } else {
                ByteArrayInputStream xslFile = new ByteArrayInputStream(xsl.getStream());
                sXsl = new StreamSource(xslFile);
            }         

            //Execute stuff
            StringWriter strWriter = new StringWriter();
            TransformerFactory tFactory = null;
            // If the bird session config has "xsl_class", that class is created by reflection, and
            // any failure (missing class, wrong type) falls back to the platform default factory.
            // Without the key, Saxon is requested by class name.
            if (SelfServiceEngine.getBirdSession().getConfig().containsKey("xsl_class")) {
                try {
                    String className = (String)SelfServiceEngine.getBirdSession().getConfig().get("xsl_class");
                    tFactory = (TransformerFactory)Class.forName(className).newInstance();
                } catch (Exception ex) {
                    tFactory = TransformerFactory.newInstance();
                }
            } else {
                tFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", null);
            }           
            Transformer transformer = tFactory.newTransformer(sXsl);
            // Output is collected in memory and returned whole as a string.
            transformer.transform(sXml, new StreamResult(strWriter));
            return strWriter.toString();
        } catch (Exception ex) {
            throw new SelfServiceException(ex);
        } finally {
            // closeQuietly accepts null, which covers the branch where the stylesheet came from
            // the template's bytes.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Delegates to FOPTransformer, fixing the form type to V1.
     */
    @Override
    protected byte[] transFormToPDF(PDFProperties properties, Document doc, FormTemplateExtras.XSLFoType fo) throws SelfServiceException {
        FOPTransformer trans = new FOPTransformer(properties);
        return trans.transFormToPDF(doc, fo, GoProFormTemplate.GoProFormType.GOPRO_FORM_V1);
    }

    /**
     * Each call returns a new processor instance.
     */
    @Override
    protected IGoProFormProcessor getFormProcessor() throws SelfServiceException {
        return new GoProFormV1Processor();
    }

    /**
     * Replaces placeholder text in the form's VALUE elements with computed values and stores the
     * result back into ff. Only the four checked exception types are wrapped; runtime exceptions
     * pass through unchanged.
     */
    @Override
    protected void computeValues(WebContext context, FormTemplate ft, FormTemplateFile ff) throws SelfServiceException {
        try {
            //Get the user principal
            Principal principal = context.getRequest().getUserPrincipal();
            User user = UserService.getUserByUsername(principal.getName());
            // Loaded lazily at most once per call, then reused for every COMPANY placeholder.
            Company com = null;

            SAXReader reader = SaxReader.createReader();
            ByteArrayInputStream formStream = new ByteArrayInputStream(ff.getStream());
            Document doc = reader.read(formStream);
            formStream.close();

            // Matches VALUE elements at any depth below each section's FIELDS.
            String xpathQuery = "//SECTIONS/SECTION/FIELDS//VALUE";
            List<Element> list = FormQueryUtil.selectNodes(doc, xpathQuery, false);
            if (list != null && list.size() > 0) {
                Iterator<Element> it = list.iterator();
                while (it.hasNext()) {
                    Element el = it.next();
                    String val = el.getText();
                    // Only text wrapped in square brackets counts as a placeholder. For example
                    // "[form.title]" is resolved against the template, "[COMPANY.NAME]" against
                    // the company when the user is a contact, and otherwise against the user. The
                    // "[form." test ignores case; the COMPANY test does not.
                    if (val != null && val.startsWith("[") && val.endsWith("]")) {
                        String value = "";
                        if (val.toLowerCase().startsWith("[form.")) {
                            value = GoProFormHelper.getComputedValue(val, ft);
                        } else if (val.contains("COMPANY") && user.isContact()) {
                            if (com== null) {
                                // The user's first contact company id is used.
                                com = UserService.getCompany(user.getContactCompanyIds().get(0));
                            }
                            if (com!=null)
                                value = GoProFormHelper.getComputedValue(val, com, GoProFormTemplate.GoProFormType.GOPRO_FORM_V1);
                        } else {
                            value = GoProFormHelper.getComputedValue(val, user, GoProFormTemplate.GoProFormType.GOPRO_FORM_V1);
                        }
                        // A null result becomes empty text, so an unresolved placeholder is
                        // cleared rather than left in the form.
                        if (value==null)
                            value="";
                        el.setText(value);
                    }
                }
                // The stream is only rewritten when at least one VALUE element matched; it is
                // serialized as UTF-8 bytes.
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
}
