// Stand-in for the host framework's stored file: one version of a named file in table bird_file.
package is.hugvit.bird;

import is.hugvit.util.UID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.io.IOUtils;

/**
 * Versions of a file share its name; save() on a new file adds the next version, save() on a
 * loaded one updates that version in place.
 */
public class BirdFile {

	private final BirdDatabase db;
	private boolean stored;
	private String id;
	private String name;
	private String filename;
	private String folder;
	private String type;
	private String encoding;
	private boolean hidden;
	private byte[] body;

	BirdFile(BirdDatabase db) {
		this.db = db;
	}

	BirdFile(BirdDatabase db, ResultSet rs) throws SQLException {
		this.db = db;
		this.stored = true;
		this.id = rs.getString("id");
		this.name = rs.getString("name");
		this.filename = rs.getString("filename");
		this.folder = rs.getString("folder");
		this.type = rs.getString("type");
		this.encoding = rs.getString("encoding");
		this.hidden = rs.getObject("isprivate") != null;
		this.body = rs.getBytes("body");
	}

	public String getID() throws BirdException {
		return id;
	}

	public String getName() throws BirdException {
		return name;
	}

	public void setName(String name) throws BirdException {
		this.name = name;
	}

	public String getFilename() throws BirdException {
		return filename;
	}

	public void setFilename(String filename) throws BirdException {
		this.filename = filename;
	}

	public void setType(String type) throws BirdException {
		this.type = type;
	}

	public void setEncoding(String encoding) throws BirdException {
		this.encoding = encoding;
	}

	/**
	 * A private file is left out of the file lists (isprivate set); public files have NULL there.
	 */
	public void setPrivate(boolean hidden) throws BirdException {
		this.hidden = hidden;
	}

	/**
	 * A new stream over the content on each call, or null when there is none.
	 */
	public InputStream getBody() throws BirdException {
		return body == null ? null : new ByteArrayInputStream(body);
	}

	/**
	 * Reads the stream to its end (it is not closed).
	 */
	public void setBody(InputStream in) throws BirdException {
		try {
			body = in == null ? null : IOUtils.toByteArray(in);
		} catch (IOException ex) {
			throw new BirdException(ex);
		}
	}

	public void save() throws BirdException {
		Connection con = db.connect();
		try {
			PreparedStatement stmt;
			if (stored) {
				stmt = con.prepareStatement("UPDATE bird_file SET name = ?, filename = ?, folder = ?, type = ?, encoding = ?, "
						+ "isprivate = ?, body = ? WHERE id = ?");
				setValues(stmt);
				stmt.setString(8, id);
			} else {
				String newId = UID.getUID();
				stmt = con.prepareStatement("INSERT INTO bird_file (name, filename, folder, type, encoding, isprivate, body, id, version) "
						+ "SELECT ?, ?, ?, ?, ?, ?, ?, ?, COALESCE(MAX(version), 0) + 1 FROM bird_file WHERE name = ?");
				setValues(stmt);
				stmt.setString(8, newId);
				stmt.setString(9, name);
				id = newId;
			}
			stmt.executeUpdate();
			stmt.close();
			stored = true;
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			BirdDatabase.close(con);
		}
	}

	private void setValues(PreparedStatement stmt) throws SQLException {
		stmt.setString(1, name);
		stmt.setString(2, filename);
		stmt.setString(3, folder);
		stmt.setString(4, type);
		stmt.setString(5, encoding);
		if (hidden) {
			stmt.setInt(6, 1);
		} else {
			stmt.setNull(6, Types.INTEGER);
		}
		stmt.setBytes(7, body);
	}

	/**
	 * Removes the file, all its versions.
	 */
	public void delete() throws BirdException {
		Connection con = db.connect();
		try {
			PreparedStatement stmt;
			if (name != null) {
				stmt = con.prepareStatement("DELETE FROM bird_file WHERE name = ?");
				stmt.setString(1, name);
			} else {
				stmt = con.prepareStatement("DELETE FROM bird_file WHERE id = ?");
				stmt.setString(1, id);
			}
			stmt.executeUpdate();
			stmt.close();
			stored = false;
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			BirdDatabase.close(con);
		}
	}
}
