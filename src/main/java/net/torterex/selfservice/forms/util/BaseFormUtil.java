package net.torterex.selfservice.forms.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.GoProFormXmlErrorHandler;
import net.torterex.selfservice.util.SaxReader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.xml.sax.SAXException;

/**
 * Common base of the GoPro form utilities: validation against an external schema.
 */
public abstract class BaseFormUtil {
	private static final Logger logger = Logger.getLogger(BaseFormUtil.class);

	/**
	 * Validates a form document against the http(s) schema its root element names in
	 * xsi:noNamespaceSchemaLocation or, for the root's namespace, in xsi:schemaLocation. The schema
	 * is fetched from that address.
	 * 
	 * @param in the form document
	 * @return true when the document is valid
	 * @throws FormException if the document names no external schema
	 * @throws SAXException if the schema cannot be read or the document is not valid
	 * @throws IOException if a stream or the schema address cannot be read
	 * @throws DocumentException if the document is not well-formed
	 */
	protected boolean validateDocument(InputStream in) throws FormException, SAXException, IOException, DocumentException {
		byte[] data = IOUtils.toByteArray(in);
		Document doc = SaxReader.createReader().read(new ByteArrayInputStream(data));

		String location = getSchemaLocation(doc.getRootElement());
		if (location == null || !(location.startsWith("http://") || location.startsWith("https://"))) {
			throw new FormException("The template names no external schema: " + location);
		}
		logger.debug("External schema validation against " + location);

		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = factory.newSchema(new URL(location));
		Validator validator = schema.newValidator();
		validator.setErrorHandler(new GoProFormXmlErrorHandler());
		validator.validate(new StreamSource(new ByteArrayInputStream(data)));
		return true;
	}

	private static String getSchemaLocation(Element root) {
		String location = root.attributeValue(QName.get("noNamespaceSchemaLocation", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI));
		if (location != null) {
			return location.trim();
		}
		String pairs = root.attributeValue(QName.get("schemaLocation", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI));
		if (pairs != null) {
			// Namespace and location alternate, separated by whitespace.
			String[] parts = pairs.trim().split("\\s+");
			for (int i = 0; i + 1 < parts.length; i += 2) {
				if (parts[i].equals(root.getNamespaceURI())) {
					return parts[i + 1];
				}
			}
		}
		return null;
	}
}
