package net.torterex.selfservice.data;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.torterex.selfservice.ISelfServiceModule;

/**
 * An installed optional module (ss_modules). The class name names its ISelfServiceModule
 * implementation.
 */
public class Module {

	private String alias;
	private String className;

	public Module(ResultSet rs) throws SQLException {
		alias     = rs.getString("alias");
		className = rs.getString("classname");
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Makes a new instance of the module class on each call. Lookup and construction failures are
	 * rethrown wrapped in RuntimeException, and a class that is no ISelfServiceModule throws
	 * ClassCastException.
	 */
	public ISelfServiceModule getInstance() {
		try {
			return (ISelfServiceModule) Class.forName(className).newInstance();
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		} catch (InstantiationException ex) {
			throw new RuntimeException(ex);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}
}
