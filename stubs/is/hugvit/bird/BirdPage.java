// Stand-in for the host framework's page record (table bird_page, its elements in bird_element).
package is.hugvit.bird;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BirdPage {

	private final BirdDatabase db;
	private final String id;

	BirdPage(BirdDatabase db, String id) {
		this.db = db;
		this.id = id;
	}

	/**
	 * Deletes the page and its elements.
	 */
	public void delete() throws BirdException {
		Connection con = db.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("DELETE FROM bird_element WHERE page_id = ?");
			stmt.setString(1, id);
			stmt.executeUpdate();
			stmt.close();
			stmt = con.prepareStatement("DELETE FROM bird_page WHERE id = ?");
			stmt.setString(1, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			BirdDatabase.close(con);
		}
	}
}
