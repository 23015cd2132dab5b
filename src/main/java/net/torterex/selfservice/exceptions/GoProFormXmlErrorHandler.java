/*
 * Handles SAX parser problems: it logs every warning, error and fatal error at warn level and
 * rethrows each as a SAXException, so any of them stops the parse. It also remembers whether an
 * error message reported a failed schema read, which callers can check afterwards with
 * isSchemaConnectionFailure.
 */
package net.torterex.selfservice.exceptions;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GoProFormXmlErrorHandler implements ErrorHandler {

	private static final Logger logger = Logger.getLogger(GoProFormXmlErrorHandler.class);

	/**
	 * This flag is only ever set and never cleared, so an instance reused across several parses
	 * keeps reporting true.
	 */
	private boolean isSchemaConnectionFailure = false;

	@Override
	public void warning(SAXParseException ex) throws SAXException {
		logger.warn("GoPro forms warning: " + ex.getMessage());
		// Warnings are rethrown too, so a warning ends the parse just as an error does.
		throw new SAXException(ex);
	}

	@Override
	public void error(SAXParseException ex) throws SAXException {
		logger.warn("GoPro forms error: " + ex.getMessage());

		if (ex.getMessage() != null && ex.getMessage().contains("Failed to read schema document")) {
			isSchemaConnectionFailure = true;

		}

		throw new SAXException(ex);
	}

	@Override
	public void fatalError(SAXParseException ex) throws SAXException {
		logger.warn("GoPro forms fatal error: " + ex.getMessage());
		throw new SAXException(ex);
	}

	public boolean isSchemaConnectionFailure() {
		return isSchemaConnectionFailure;
	}
}
