// Stand-in for the host framework's licence service: there is never a licence; gives the server id.
package is.hugvit.bird.licence;

import is.hugvit.bird.BirdDatabase;
import is.hugvit.bird.BirdException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class LicenceService {

	private static volatile BirdDatabase database;

	private LicenceService() {
	}

	/**
	 * Registers the host database the server id is read from (done by the BirdSession
	 * constructor).
	 */
	public static void setDatabase(BirdDatabase db) {
		database = db;
	}

	/**
	 * Always null: nothing turns a licence on.
	 */
	public static Licence getLicence() throws BirdException {
		return null;
	}

	/**
	 * This installation's server id, bird_info row 'bird:server_id'.
	 */
	public static String getServerId() throws BirdException {
		BirdDatabase db = database;
		if (db == null) {
			throw new BirdException("No host database is registered");
		}
		Connection con = db.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT nvalue FROM bird_info WHERE name = ?");
			stmt.setString(1, "bird:server_id");
			ResultSet rs = stmt.executeQuery();
			String id = rs.next() ? rs.getString(1) : null;
			rs.close();
			stmt.close();
			if (id == null || id.length() == 0) {
				throw new BirdException("This installation has no server id");
			}
			return id;
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			try {
				con.close();
			} catch (SQLException ex) {
				throw new BirdException(ex);
			}
		}
	}
}
