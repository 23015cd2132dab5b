package net.torterex.selfservice.util;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Creates dom4j readers that never load external entities or DTDs.
 */
public final class SaxReader {

	private SaxReader() {
	}

	/**
	 * @return a new, hardened SAXReader
	 * @throws SAXException if the parser does not support one of the features
	 */
	public static SAXReader createReader() throws SAXException {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}
}
