package net.torterex.selfservice.forms.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.GoProFormXmlErrorHandler;
import net.torterex.selfservice.util.SaxReader;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Utility for GoPro Forms 1.x templates. A template without xsi:noNamespaceSchemaLocation is
 * checked against the internal schema named in the config, and the stored bytes are rewritten. A
 * template with that attribute is passed to validateDocument.
 */
public class GoProFormsV1Util extends BaseFormUtil implements IFormUtil {
	private static final Logger logger = Logger.getLogger(GoProFormsV1Util.class);
	public static final String GOPRO_FORM_SCHEMA = "http://torterex.net/_schemas/ecommunity/gopro-forms-1.2.xsd";

	/**
	 * validate the form
	 * 
	 * @param ff
	 *        - the form to validate
	 * @return - the result
	 * @exception FormException
	 */
	@Override
	public boolean validateForm(FormTemplateFile ff) throws FormException {
		/** skip validation unless it is turned on in the config */
		if (!"true".equals(SelfServiceEngine.getConfig("goproforms.xml.validate"))) {
			// Any value other than exactly "true", including a missing key, lets every form pass
			// unchecked.
			logger.warn("GoPro Forms validation is turned OFF!");
			return true;
		}

		// This stream is kept unread for the second parse or for validateDocument. The dom4j read
		// below uses its own stream because reading consumes it.
		InputStream in = new ByteArrayInputStream(ff.getStream());
		try {
			SAXReader reader = SaxReader.createReader();
			ByteArrayInputStream is = new ByteArrayInputStream(ff.getStream());
			Document doc = reader.read(is);
			is.close();
			
			Element root = doc.getRootElement();
			// The presence of this attribute alone decides between the internal and the external
			// path.
			Node schemaLocation = root.attribute("noNamespaceSchemaLocation");
			if (schemaLocation == null) {
				/** Internal schema validation */
				logger.debug("Internal schema validation");
				String externalSchema = SelfServiceEngine.getConfig("goproforms.v1.schema.external");
				String internalSchema = SelfServiceEngine.getConfig("goproforms.v1.schema.internal");
				// Both keys are required here. The internal one picks the schema file, and the
				// external one is written into forms that have no xsi namespace.
				if (externalSchema == null || internalSchema == null) {
					throw new FormException("GoPro form schema config keys are missing!");
				}
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// This only turns off DTD validation. Schema validation still happens through
				// setSchema below.
				dbf.setValidating(false);
				dbf.setNamespaceAware(true);
				// Don't resolve external entities or DTDs in the uploaded form.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				// Create a SchemaFactory capable of understanding WXS schemas.
				SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

				// Load a WXS schema, represented by a Schema instance.
				String xsd = "/WEB-INF/" + internalSchema;
				InputStream xsdIn = SelfServiceEngine.getContext().getResourceAsStream(xsd);
				if (xsdIn == null) {
					throw new FormException("The schema file " + xsd + " was not found!");
				}
				Source schemaFile = new StreamSource(xsdIn);
				Schema schema;
				try {
					schema = factory.newSchema(schemaFile);
				} finally {
					// The schema is compiled or refused at this point, so its stream is no longer needed.
					xsdIn.close();
				}

				// Set it on the DocumentBuilderFactory.
				dbf.setSchema(schema);
				
				/** parse and trap warnings/errors on the way if any */
				DocumentBuilder builder = dbf.newDocumentBuilder();
				// Warnings and errors during the parse go to this handler. A SAXException thrown
				// by the parse becomes a FormException.
				builder.setErrorHandler(new GoProFormXmlErrorHandler());
				org.w3c.dom.Document wDoc = builder.parse(in);
				
				DOMReader xmlReader = new DOMReader();
				Document nDoc = xmlReader.read(wDoc);
				
				/** update "schema location" to external xsd if necessary */
				root = nDoc.getRootElement();
				Namespace ns = root.getNamespaceForURI("http://www.w3.org/2001/XMLSchema-instance");
				// The location attribute is added only when the xsi namespace is not yet declared.
				// A form that declares xsi without the attribute is stored without it.
				if (ns == null) {
					root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
					root.addAttribute("xsi:noNamespaceSchemaLocation", externalSchema);
				}
				// Validation has a side effect: the form's bytes are replaced by the re-serialized
				// document in UTF-8.
				ff.setStream(nDoc.asXML().getBytes("UTF-8"));
				return true;
			}
			else {
				/** external validation */
				return validateDocument(in);
			}
			
		}
		catch (IOException ex) {
			throw new FormException(ex);
		}
		catch (ParserConfigurationException ex) {
			throw new FormException(ex);
		}
		catch (SAXException ex) {
			throw new FormException(ex);
		}
		catch (DocumentException ex) {
			throw new FormException(ex);
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Exception ex) {
				throw new FormException(ex);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see net.torterex.selfservice.forms.util.IFormUtil#cleanForCloning(net.torterex.selfservice.data.ApplicationForm)
	 */
	@Override
	public void cleanForCloning(ApplicationForm form) throws SelfServiceException {
		/** remove inline upload references */
		removeInlineUploadReferences(form);
	}

	/**
	 * Removes the values of file fields from the application form.
	 * 
	 * @param form
	 *        the application for to process
	 * @throws SelfServiceException
	 */
	private void removeInlineUploadReferences(ApplicationForm form) throws SelfServiceException {
		ByteArrayInputStream is = null;
		try {
			SAXReader reader = SaxReader.createReader();
			is = new ByteArrayInputStream(form.getStream());
			Document doc = reader.read(is);

			/** get all file fields */
			List nodes = doc.selectNodes("//SECTIONS/SECTION/FIELDS/FIELD[@TYPE='FILE']", ".");
			if (nodes != null && nodes.size() > 0) {
				Iterator<Element> it = nodes.iterator();
				while (it.hasNext()) {
					Element el = it.next();
					// Only the first VALUE child of each field is detached.
					Node node = el.selectSingleNode("VALUE");
					if (node != null) {
						node.detach();
					}
				}
				// The stream is rewritten whenever at least one FILE field exists, even if none
				// had a VALUE. With no FILE fields, the bytes stay untouched.
				form.setStream(doc.asXML().getBytes("UTF-8"));
			}
		}
		catch (DocumentException ex) {
			throw new SelfServiceException(ex);
		}
		catch (UnsupportedEncodingException ex) {
			throw new SelfServiceException(ex);
		}
		catch (SAXException ex) {
			throw new SelfServiceException(ex);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException ex) {
					throw new SelfServiceException(ex);
				}
			}
		}
	}
}
