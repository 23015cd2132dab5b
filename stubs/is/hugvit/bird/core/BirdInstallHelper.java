// Stand-in for the host framework's component installer: runs the SQL scripts an install.xml names.
package is.hugvit.bird.core;

import is.hugvit.bird.BirdComponentBase;
import is.hugvit.bird.BirdDatabase;
import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Reads an install document of this form:
 *
 * <pre>
 * &lt;install name="selfservice"&gt;
 *   &lt;script&gt;sql/schema.sql&lt;/script&gt;
 *   &lt;script&gt;sql/seed.sql&lt;/script&gt;
 * &lt;/install&gt;
 * </pre>
 *
 * Script paths are class resources relative to the owner's class, run in document order, UTF-8.
 * A script is split into statements at a ';' that ends a line; lines starting with "--" are
 * skipped. The component counts as installed while bird_info has the row "component:&lt;name&gt;"
 * (nvalue = the owner's info "version"). Log lines use the bundle keys "install.full",
 * "install.partial" and "uninstall" ({0} = name) when the bundle has them.
 */
public class BirdInstallHelper {

	public enum Procedure {
		Full, Partial, None
	}

	private final String name;
	private final List<String> scripts = new ArrayList<String>();
	private final ResourceBundle lang;
	private final BirdComponentBase owner;
	private Procedure procedure = Procedure.None;

	public BirdInstallHelper(Document installXml, ResourceBundle lang, BirdComponentBase owner) throws BirdException {
		Element root = installXml.getRootElement();
		this.name = root.attributeValue("name");
		if (name == null || name.length() == 0) {
			throw new BirdException("The install document has no name");
		}
		for (Iterator<?> it = root.elementIterator("script"); it.hasNext();) {
			scripts.add(((Element) it.next()).getTextTrim());
		}
		this.lang = lang;
		this.owner = owner;
	}

	/**
	 * Full: the scripts ran and the component row was recorded. Partial: the component was
	 * already installed and nothing ran. None: not run yet.
	 */
	public Procedure getProcedure() throws BirdException {
		return procedure;
	}

	public void Install(BirdSession session, BirdDatabase db) throws BirdException {
		Connection con = db.connect();
		try {
			if (isInstalled(con)) {
				procedure = Procedure.Partial;
				session.getLog().info(message("install.partial", "Component {0} is installed, partial install"));
				return;
			}
			session.getLog().info(message("install.full", "Installing component {0}"));
			for (String script : scripts) {
				runScript(con, script);
			}
			Properties info = owner.getInfo();
			PreparedStatement stmt = con.prepareStatement("INSERT INTO bird_info (name, nvalue) VALUES (?, ?)");
			stmt.setString(1, "component:" + name);
			stmt.setString(2, info == null ? null : info.getProperty("version"));
			stmt.executeUpdate();
			stmt.close();
			procedure = Procedure.Full;
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			close(con);
		}
	}

	/**
	 * Removes the component row, so the next Install is a full one. The component's own tables
	 * and data are left in place whatever removeData says.
	 */
	public void Uninstall(BirdSession session, BirdDatabase db, boolean removeData) throws BirdException {
		Connection con = db.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("DELETE FROM bird_info WHERE name = ?");
			stmt.setString(1, "component:" + name);
			stmt.executeUpdate();
			stmt.close();
			procedure = Procedure.None;
			session.getLog().info(message("uninstall", "Component {0} uninstalled"));
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			close(con);
		}
	}

	private boolean isInstalled(Connection con) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("SELECT 1 FROM bird_info WHERE name = ?");
		stmt.setString(1, "component:" + name);
		ResultSet rs = stmt.executeQuery();
		boolean found = rs.next();
		rs.close();
		stmt.close();
		return found;
	}

	private void runScript(Connection con, String path) throws BirdException, SQLException {
		InputStream in = owner.getClass().getResourceAsStream(path);
		if (in == null) {
			throw new BirdException("Install script not found: " + path);
		}
		List<String> statements = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.startsWith("--")) {
					continue;
				}
				if (trimmed.endsWith(";")) {
					sb.append(line.substring(0, line.lastIndexOf(';')));
					statements.add(sb.toString());
					sb.setLength(0);
				} else {
					sb.append(line).append('\n');
				}
			}
			statements.add(sb.toString());
			reader.close();
		} catch (IOException ex) {
			throw new BirdException(ex);
		}
		Statement stmt = con.createStatement();
		try {
			for (String sql : statements) {
				if (sql.trim().length() > 0) {
					stmt.execute(sql);
				}
			}
		} catch (SQLException ex) {
			throw new BirdException("Install script " + path + " failed", ex);
		} finally {
			stmt.close();
		}
	}

	private String message(String key, String fallback) {
		String pattern = (lang != null && lang.containsKey(key)) ? lang.getString(key) : fallback;
		return MessageFormat.format(pattern, name);
	}

	private static void close(Connection con) throws BirdException {
		try {
			con.close();
		} catch (SQLException ex) {
			throw new BirdException(ex);
		}
	}
}
