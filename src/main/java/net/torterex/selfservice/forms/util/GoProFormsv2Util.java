/*
 * Validates GoPro 2.0 form templates against the XML schema named in each template's
 * xsi:schemaLocation attribute, and leaves application forms unchanged when they are prepared for
 * cloning. validateForm first reads the template with dom4j to find the schema reference. A
 * relative schema file is loaded from the web application's /WEB-INF/selfservice/ folder and the
 * template is parsed again against it. An http or https schema is handed to the inherited
 * validateDocument. Parser and I/O failures come back wrapped in FormException.
 */
package net.torterex.selfservice.forms.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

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
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GoProFormsv2Util extends BaseFormUtil implements IFormUtil {
	private static final Logger logger = Logger.getLogger(GoProFormsv2Util.class);



	/**
	 * Returns true without checking anything unless the config key goproforms.xml.validate is
	 * exactly "true", so a missing key also turns validation off.
	 */
	@Override
	public boolean validateForm(FormTemplateFile ff) throws FormException {
		/** skip validation unless it is turned on in the config */
		if (!"true".equals(SelfServiceEngine.getConfig("goproforms.xml.validate"))) {
			logger.warn("GoPro Forms validation is turned OFF!");
			return true;
		}

		// Two separate streams are made over the same bytes: the dom4j read below consumes its own
		// stream, so this one stays unread for the validating parse or for validateDocument.
		InputStream in = new ByteArrayInputStream(ff.getStream());
		InputStream xsdIn = null;
		try {
			SAXReader reader = SaxReader.createReader();
			ByteArrayInputStream is = new ByteArrayInputStream(ff.getStream());
			Document doc = reader.read(is);
			is.close();

			/** the template must be namespaced; the schema file comes from the schema location attribute */
			Element root = doc.getRootElement();
			String namespaceURI = root.getNamespaceURI();
			// A root element in no namespace, or in the empty namespace, is rejected before the
			// schema location is looked at.
			if (namespaceURI == null || "".equals(namespaceURI)) {
				throw new FormException("Template is not a GoPro 2.0 form template!");
			}
			Node schemaLocationNode = root.selectSingleNode("@xsi:schemaLocation");
			String schemaLocation = null;
			String schemaFile = null;
			if (schemaLocationNode != null) {
				schemaLocation = schemaLocationNode.getText();
				// The attribute must hold exactly one namespace and location pair split by a
				// single space, e.g. "urn:forms forms/v2.xsd" gives schemaFile "forms/v2.xsd". A
				// double space or a second pair makes the length differ from 2 and the template is
				// rejected.
				String[] parts = schemaLocation.split(" ");
				if (parts.length != 2) {
					throw new FormException("Invalid schema location for template: " + schemaLocation);
				}
				schemaFile = parts[1];
			}
			// Reached with a null schemaFile only when the attribute is absent, so the message
			// then shows "null".
			if (schemaFile == null) {
				throw new FormException("Invalid schema location for template: " + schemaLocation);
			}

			/** is this an internal schema? */
			if (!schemaFile.startsWith("http://") && !schemaFile.startsWith("https://")) {
				if (!isRelativeWithinBase(schemaFile)) {
					throw new FormException("Invalid schema location for template: " + schemaLocation);
				}
				// For example, "forms/v2.xsd" resolves to "/WEB-INF/selfservice/forms/v2.xsd" in
				// the servlet context.
				String internalSchema = "/WEB-INF/selfservice/" + schemaFile;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setValidating(false);
				dbf.setNamespaceAware(true);
				// Don't resolve external entities or DTDs in the uploaded form.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				// Create a SchemaFactory capable of understanding WXS schemas.
				SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

				xsdIn = SelfServiceEngine.getContext().getResourceAsStream(internalSchema);
				if (xsdIn == null) {
					throw new FormException("The schema file " + internalSchema + " was not found!");
				}
				// Load a WXS schema, represented by a Schema instance.
				Source schemaDocument = new StreamSource(xsdIn);
				Schema schema = factory.newSchema(schemaDocument);

				// Set it on the DocumentBuilderFactory.
				dbf.setSchema(schema);

				/** parse and trap warnings/errors on the way if any */
				DocumentBuilder builder = dbf.newDocumentBuilder();
				builder.setErrorHandler(new GoProFormXmlErrorHandler());
				// The parsed DOM is discarded. Validation problems are reported to
				// GoProFormXmlErrorHandler, and true is returned only when parsing ends without an
				// exception.
				builder.parse(in);
				return true;
			}
			return validateDocument(in);
		}

		catch (MalformedURLException ex) {
			throw new FormException(ex);
		}
		catch (SAXException ex) {
			throw new FormException(ex);
		}
		catch (IOException ex) {
			throw new FormException(ex);
		}
		catch (DocumentException ex) {
			throw new FormException(ex);
		}
		catch (ParserConfigurationException ex) {
			throw new FormException(ex);
		}
		finally {
			// xsdIn is set only on the internal-schema path, so it is still null when
			// validateDocument was used or an exception was thrown earlier.
			try {
				if (xsdIn != null)
					xsdIn.close();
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
		/** nothing to clean for this form type */
	}

	/**
	 * Checks that a schema file name does not step out of the schema folder.
	 */
	private static boolean isRelativeWithinBase(String name) {
		// Splits on both forward and back slashes, so "a/../b.xsd" and "a\..\b.xsd" both yield a
		// ".." segment and are refused.
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

}
