// Stand-in for the host framework's database: JDBC connections, the host's bird_* tables, files, pages and data import.
package is.hugvit.bird;

import is.hugvit.util.UID;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The host database (MariaDB). {@link #importXMLData} reads this format, one table per document:
 *
 * <pre>
 * &lt;data table="bird_page"&gt;
 *   &lt;row&gt;&lt;col name="id"&gt;index.html&lt;/col&gt;&lt;col name="title"&gt;Home&lt;/col&gt;&lt;/row&gt;
 * &lt;/data&gt;
 * </pre>
 *
 * The table is one of the bird_* tables below and each col names one of its columns. A row whose
 * primary key (name for bird_info, id for the others) already exists is skipped. A left-out column
 * keeps its default and an empty col is NULL. A row without id gets a new UID, except in bird_page
 * and bird_info where the key is required. A col with encoding="base64" is decoded to bytes; other
 * text for bird_file.body is stored as UTF-8 bytes. bird_element.params holds java.util.Properties
 * text. bird_page.roles is a comma list of the roles that may open the page (empty: anyone).
 */
public class BirdDatabase {

	private static final String[] TABLES = {
		"CREATE TABLE IF NOT EXISTS bird_info (name VARCHAR(255) NOT NULL PRIMARY KEY, nvalue TEXT) DEFAULT CHARSET=utf8mb4",
		"CREATE TABLE IF NOT EXISTS bird_file (id VARCHAR(32) NOT NULL PRIMARY KEY, name VARCHAR(255), filename VARCHAR(255), "
			+ "folder VARCHAR(255), type VARCHAR(64), encoding VARCHAR(64), isprivate INT NULL, version INT NOT NULL DEFAULT 1, "
			+ "body LONGBLOB, created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, KEY bird_file_name (name)) DEFAULT CHARSET=utf8mb4",
		"CREATE TABLE IF NOT EXISTS bird_pagetype (id VARCHAR(64) NOT NULL PRIMARY KEY, name VARCHAR(255)) DEFAULT CHARSET=utf8mb4",
		"CREATE TABLE IF NOT EXISTS bird_page (id VARCHAR(255) NOT NULL PRIMARY KEY, title VARCHAR(255), pagetype_id VARCHAR(64), "
			+ "template VARCHAR(64), roles VARCHAR(255)) DEFAULT CHARSET=utf8mb4",
		"CREATE TABLE IF NOT EXISTS bird_element (id VARCHAR(64) NOT NULL PRIMARY KEY, page_id VARCHAR(255) NOT NULL, "
			+ "position INT NOT NULL DEFAULT 0, classname VARCHAR(255), params TEXT, KEY bird_element_page (page_id)) DEFAULT CHARSET=utf8mb4",
		"CREATE TABLE IF NOT EXISTS bird_template (id VARCHAR(64) NOT NULL PRIMARY KEY, name VARCHAR(255), body LONGTEXT) DEFAULT CHARSET=utf8mb4",
		"CREATE TABLE IF NOT EXISTS bird_thread (id VARCHAR(64) NOT NULL PRIMARY KEY, name VARCHAR(255), classname VARCHAR(255), "
			+ "enabled INT NOT NULL DEFAULT 1, lastrun TIMESTAMP NULL DEFAULT NULL) DEFAULT CHARSET=utf8mb4"
	};

	/** Columns per table, also the whitelist for importXMLData. */
	private static final Map<String, Set<String>> COLUMNS = new HashMap<String, Set<String>>();
	static {
		COLUMNS.put("bird_info", columns("name", "nvalue"));
		COLUMNS.put("bird_file", columns("id", "name", "filename", "folder", "type", "encoding", "isprivate", "version", "body", "created"));
		COLUMNS.put("bird_pagetype", columns("id", "name"));
		COLUMNS.put("bird_page", columns("id", "title", "pagetype_id", "template", "roles"));
		COLUMNS.put("bird_element", columns("id", "page_id", "position", "classname", "params"));
		COLUMNS.put("bird_template", columns("id", "name", "body"));
		COLUMNS.put("bird_thread", columns("id", "name", "classname", "enabled", "lastrun"));
	}

	static final String FILE_COLUMNS = "id,name,filename,folder,type,encoding,isprivate,body";

	private final String url;
	private final String user;
	private final String password;

	public BirdDatabase(String jdbcUrl, String user, String password) {
		this.url = jdbcUrl;
		this.user = user;
		this.password = password;
	}

	private static Set<String> columns(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	/**
	 * A new connection on each call; the caller closes it.
	 */
	public Connection connect() throws BirdException {
		try {
			return DriverManager.getConnection(url, user, password);
		} catch (SQLException ex) {
			throw new BirdException(ex);
		}
	}

	/**
	 * Creates the host's tables when missing and gives the installation a server id
	 * (bird_info 'bird:server_id') when it has none.
	 */
	public void createTables() throws BirdException {
		Connection con = connect();
		try {
			Statement stmt = con.createStatement();
			for (String sql : TABLES) {
				stmt.executeUpdate(sql);
			}
			stmt.close();
			PreparedStatement ps = con.prepareStatement("INSERT IGNORE INTO bird_info (name, nvalue) VALUES (?, ?)");
			ps.setString(1, "bird:server_id");
			ps.setString(2, UID.getUID());
			ps.executeUpdate();
			ps.close();
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			close(con);
		}
	}

	/**
	 * A new file record, stored by BirdFile.save().
	 */
	public BirdFile createFile() throws BirdException {
		return new BirdFile(this);
	}

	/**
	 * That version of a file, or null.
	 */
	public BirdFile getFileByID(String id) throws BirdException {
		return queryFile("SELECT " + FILE_COLUMNS + " FROM bird_file WHERE id = ?", id);
	}

	/**
	 * The latest version of the file with that name, or null.
	 */
	public BirdFile getFileByName(String name) throws BirdException {
		return queryFile("SELECT " + FILE_COLUMNS + " FROM bird_file WHERE name = ? ORDER BY version DESC, created DESC LIMIT 1", name);
	}

	private BirdFile queryFile(String sql, String key) throws BirdException {
		Connection con = connect();
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			stmt.setString(1, key);
			ResultSet rs = stmt.executeQuery();
			BirdFile file = null;
			if (rs.next()) {
				file = new BirdFile(this, rs);
			}
			rs.close();
			stmt.close();
			return file;
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			close(con);
		}
	}

	/**
	 * The page with that name (its id, e.g. "portal/home.html" or "ss:userlist"), or null.
	 */
	public BirdPage getPageByName(String name) throws BirdException {
		Connection con = connect();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT id FROM bird_page WHERE id = ?");
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			BirdPage page = null;
			if (rs.next()) {
				page = new BirdPage(this, rs.getString("id"));
			}
			rs.close();
			stmt.close();
			return page;
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			close(con);
		}
	}

	/**
	 * Imports rows in the format of the class comment. A null stream is ignored. When hide is
	 * true, imported bird_file rows are stored as private.
	 */
	public void importXMLData(InputStream in, boolean hide) throws BirdException {
		if (in == null) {
			return;
		}
		Document doc;
		try {
			doc = new SAXReader().read(in);
		} catch (DocumentException ex) {
			throw new BirdException(ex);
		}
		Element root = doc.getRootElement();
		String table = root.attributeValue("table");
		Set<String> allowed = COLUMNS.get(table);
		if (!"data".equals(root.getName()) || allowed == null) {
			throw new BirdException("Not a host data document for a known table: " + table);
		}
		String key = "bird_info".equals(table) ? "name" : "id";

		Connection con = connect();
		try {
			PreparedStatement exists = con.prepareStatement("SELECT 1 FROM " + table + " WHERE " + key + " = ?");
			for (Iterator<?> rows = root.elementIterator("row"); rows.hasNext();) {
				Element row = (Element) rows.next();
				Map<String, Object> values = new LinkedHashMap<String, Object>();
				for (Iterator<?> cols = row.elementIterator("col"); cols.hasNext();) {
					Element col = (Element) cols.next();
					String name = col.attributeValue("name");
					if (!allowed.contains(name)) {
						throw new BirdException("Unknown column " + name + " in table " + table);
					}
					String text = col.getText();
					Object value = null;
					if ("base64".equals(col.attributeValue("encoding"))) {
						value = Base64.getMimeDecoder().decode(text.trim());
					} else if (text.length() > 0) {
						value = ("bird_file".equals(table) && "body".equals(name)) ? text.getBytes(StandardCharsets.UTF_8) : text;
					}
					values.put(name, value);
				}
				if (values.get(key) == null) {
					if (!"id".equals(key) || "bird_page".equals(table)) {
						throw new BirdException("A row of " + table + " has no " + key);
					}
					values.put(key, UID.getUID());
				}
				if (hide && "bird_file".equals(table)) {
					values.put("isprivate", "1");
				}

				exists.setString(1, (String) values.get(key));
				ResultSet rs = exists.executeQuery();
				boolean found = rs.next();
				rs.close();
				if (found) {
					continue;
				}

				StringBuilder names = new StringBuilder();
				StringBuilder marks = new StringBuilder();
				for (String name : values.keySet()) {
					names.append(names.length() > 0 ? "," : "").append(name);
					marks.append(marks.length() > 0 ? ",?" : "?");
				}
				PreparedStatement insert = con.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
				int i = 1;
				for (Object value : values.values()) {
					if (value == null) {
						insert.setNull(i++, Types.VARCHAR);
					} else if (value instanceof byte[]) {
						insert.setBytes(i++, (byte[]) value);
					} else {
						insert.setString(i++, (String) value);
					}
				}
				insert.executeUpdate();
				insert.close();
			}
			exists.close();
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			close(con);
		}
	}

	static void close(Connection con) throws BirdException {
		try {
			con.close();
		} catch (SQLException ex) {
			throw new BirdException(ex);
		}
	}
}
