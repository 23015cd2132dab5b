// Stand-in for the forms product's XFDL engine: reads a form as plain XML into a dom4j document.
package com.PureEdge.xfdl;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import com.PureEdge.error.UWIException;

public class XFDL {

	/**
	 * Parses an uncompressed XFDL form. External entities and DTDs are not loaded.
	 *
	 * @param in the form
	 * @param flags read options of the product; not used here
	 */
	public FormNodeP readForm(InputStream in, int flags) throws UWIException {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(in);
			return new FormNodeP(doc);
		} catch (SAXException ex) {
			throw new UWIException("Could not set up the form reader: " + ex.getMessage(), ex);
		} catch (DocumentException ex) {
			throw new UWIException("Could not read the form: " + ex.getMessage(), ex);
		}
	}
}
