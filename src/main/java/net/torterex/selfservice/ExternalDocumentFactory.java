package net.torterex.selfservice;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.torterex.selfservice.data.ExternalDocument;

/**
 * Creates the external document subclass named in the classname column of a document row and
 * loads it from that row.
 */
public final class ExternalDocumentFactory {

	private ExternalDocumentFactory() {
	}

	/**
	 * @param className the full class name of the document, as CaseDalc stores it
	 * @param rs the result set, positioned on the document row
	 * @return the loaded document
	 * @throws SQLException if the class cannot be instantiated as an ExternalDocument or the row
	 *         cannot be read
	 */
	public static ExternalDocument getInstance(String className, ResultSet rs) throws SQLException {
		ExternalDocument doc = null;
		try {
			doc = Class.forName(className).asSubclass(ExternalDocument.class).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException ex) {
			throw new SQLException("Cannot create a document of class " + className, ex);
		}
		doc.loadInstance(rs);
		return doc;
	}
}
