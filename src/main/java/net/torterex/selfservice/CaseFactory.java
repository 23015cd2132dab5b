package net.torterex.selfservice;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.torterex.selfservice.data.BaseCase;

/**
 * Creates the case subclass named in the classname column of a case row and loads it from that
 * row.
 */
public final class CaseFactory {

	private CaseFactory() {
	}

	/**
	 * @param className the full class name of the case, as CaseDalc stores it
	 * @param rs the result set, positioned on the case row
	 * @return the loaded case
	 * @throws SQLException if the class cannot be instantiated as a BaseCase or the row cannot be read
	 */
	public static BaseCase getInstance(String className, ResultSet rs) throws SQLException {
		BaseCase bc = null;
		try {
			bc = Class.forName(className).asSubclass(BaseCase.class).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException ex) {
			throw new SQLException("Cannot create a case of class " + className, ex);
		}
		bc.loadInstance(rs);
		return bc;
	}
}
