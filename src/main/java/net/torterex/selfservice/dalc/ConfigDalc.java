/*
 * Reads and writes the application's configuration tables through JDBC: lists and their items,
 * organizations with their endpoint rows, configuration entries including the case serial counter,
 * metadata entries, modules and message templates. Each public method gets its own connection from
 * BaseDalc and closes its statement and connection in a finally block. Insert and update methods
 * bind parameters in the same order as the column array they pass to createInsertSQL or
 * createUpdateSQL. Reads map each result row by passing the ResultSet to the matching data class
 * constructor. createOrganization, updateOrganization and getRefNumber run inside a transaction
 * opened with startTransaction and closed with commitTransaction; the other writes are single
 * statements.
 */
package net.torterex.selfservice.dalc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.List;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Module;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.util.ReferenceNumberGenerator;

import org.apache.commons.io.IOUtils;

/**
 * A Data Access Layer Component for data related to the configuration of the
 * web application.
 * 
 */
public class ConfigDalc extends BaseDalc {

	/**
	 * Table names that are referenced through constants; the other tables appear as string
	 * literals inside the SQL.
	 */
	private static final String TBL_CONFIG = "ss_config";
	private static final String TBL_MODULES = "ss_modules";

	public ConfigDalc() {
		super();
	}

	/**
	 * Inserts one ss_lists row. Each column name in cols pairs by position with the value bound at
	 * the same parameter index, so both must change together. Boolean flags are stored as 1 or 0,
	 * and both timestamps come from the list's millisecond values; none are generated here.
	 */
	public void createList(List list) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "list_id", "default_id", "subject",
				"description", "is_system", "is_deleted", "created", "modified" };
		String sql = createInsertSQL("ss_lists", cols);

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, list.getId());
			stmt.setString(2, list.getDefaultId());
			stmt.setString(3, list.getSubject());
			stmt.setString(4, list.getDescription());
			stmt.setInt(5, list.isSystemList() ? 1 : 0);
			stmt.setInt(6, list.isDeleted() ? 1 : 0);
			stmt.setTimestamp(7, new Timestamp(list.getDateCreated()));
			stmt.setTimestamp(8, new Timestamp(list.getDateModified()));

			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	public void createListItem(ListItem item) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "item_id", "list_id", "subject", "alias",
				"status", "is_deleted", "created", "modified" };
		String sql = createInsertSQL("ss_listitems", cols);

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);

			String status = null;
			// Only a StatusListItem carries a status. For a plain ListItem the status column is
			// written as SQL NULL, which getListItem(String) later uses to tell the two kinds
			// apart.
			if (item instanceof StatusListItem)
				status = ((StatusListItem) item).getStatus().toString();

			stmt.setString(1, item.getId());
			stmt.setString(2, item.getListId());
			stmt.setString(3, item.getSubject());
			stmt.setString(4, item.getAlias());
			stmt.setString(5, status);
			stmt.setInt(6, item.isDeleted() ? 1 : 0);
			stmt.setTimestamp(7, new Timestamp(item.getDateCreated()));
			stmt.setTimestamp(8, new Timestamp(item.getDateModified()));

			stmt.executeUpdate();

		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Soft delete: the row stays and only is_deleted and modified change. modified takes the
	 * item's own timestamp, so the caller sets getDateModified before calling. item_id is last in
	 * cols and is bound at index 3 as the row selector.
	 */
	public void deleteListItem(ListItem item) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "is_deleted", "modified", "item_id" };
		String sql = createUpdateSQL("ss_listitems", cols);

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			// The constant 1 marks the row deleted, so getList and getListItem(String, boolean)
			// skip it from then on.
			stmt.setInt(1, 1);

			stmt.setTimestamp(2, new Timestamp(item.getDateModified()));
			stmt.setString(3, item.getId());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Loads one non-deleted list, then its non-deleted items ordered by subject, using two queries
	 * on the same connection. The caller's isStatusList alone decides whether the header and items
	 * are built as StatusList/StatusListItem or as plain List/ListItem. Returns null when no row
	 * matches or the list is marked deleted; in that case the item query is skipped.
	 */
	public List getList(String listId, boolean isStatusList) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List list = null;
		String sql = "SELECT list_id, default_id, subject, description, is_system,"
				+ "is_deleted, created, modified FROM "
				+ "ss_lists"
				+ " WHERE list_id = ? AND is_deleted = 0";

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, listId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (isStatusList)
					list = new StatusList(rs);
				else
					list = new List(rs);
			}
			// The first statement is closed here because stmt is reassigned for the item query,
			// and the finally block only closes whichever statement the variable last holds.
			rs.close();
			stmt.close();

			// add its elements
			if (list != null) {
				sql = "SELECT item_id, list_id, subject, alias, status,"
						+ " is_deleted, created, modified"
						+ " FROM "
						+ "ss_listitems"
						+ " WHERE list_id = ? AND is_deleted = 0 ORDER BY subject";

				stmt = con.prepareStatement(sql);
				stmt.setString(1, list.getId());
				rs = stmt.executeQuery();

				while (rs.next()) {
					if (isStatusList)
						list.getListItems().add(new StatusListItem(rs));
					else
						list.getListItems().add(new ListItem(rs));
				}
				rs.close();
			}

			return list;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Rewrites the editable columns of the ss_lists row selected by list_id, which is last in cols
	 * and bound at index 6. is_system and created are not in the column list, so they keep their
	 * stored values.
	 */
	public void updateList(List list) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "default_id", "subject", "description",
				"is_deleted", "modified", "list_id" };
		String sql = createUpdateSQL("ss_lists", cols);
		try {

			con = getConnection();
			stmt = con.prepareStatement(sql);

			stmt.setString(1, list.getDefaultId());
			stmt.setString(2, list.getSubject());
			stmt.setString(3, list.getDescription());
			stmt.setInt(4, list.isDeleted() ? 1 : 0);
			stmt.setTimestamp(5, new Timestamp(list.getDateModified()));
			stmt.setString(6, list.getId());

			stmt.executeUpdate();

		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Returns the non-deleted item with the given id, or null if it is unknown or marked deleted.
	 * As in getList, the isStatusList argument, not the row, decides which class is built.
	 */
	public ListItem getListItem(String listItemId, boolean isStatusList)
			throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ListItem listItem = null;
		String sql = "SELECT item_id, list_id, subject, alias, status, modified"
				+ " FROM "
				+ "ss_listitems"
				+ " WHERE item_id = ? AND is_deleted = 0 ORDER BY subject";

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, listItemId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (isStatusList)
					listItem = new StatusListItem(rs);
				else
					listItem = new ListItem(rs);
			}
			rs.close();
			return listItem;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Updates subject, alias, modified and status of the row chosen by item_id. list_id and
	 * is_deleted are not written, so this cannot move an item to another list or undo
	 * deleteListItem. A plain ListItem writes NULL to status, as createListItem does.
	 */
	public void updateListItem(ListItem listItem) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "subject", "alias", "modified", "status",
				"item_id" };
		String sql = createUpdateSQL("ss_listitems", cols);
		String status = null;
		if (listItem instanceof StatusListItem)
			status = ((StatusListItem) listItem).getStatus().toString();
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);

			stmt.setString(1, listItem.getSubject());
			stmt.setString(2, listItem.getAlias());
			stmt.setTimestamp(3, new Timestamp(listItem.getDateModified()));
			stmt.setString(4, status);
			stmt.setString(5, listItem.getId());

			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Returns every ss_lists row ordered by subject, deleted lists included, since the query has
	 * no is_deleted filter. Items are not loaded. Each header's class is chosen from its id
	 * through StatusList.isStatusList, unlike getList, where the caller chooses.
	 */
	public java.util.List<List> getLists() throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		java.util.List<List> lists = new ArrayList<List>();
		String sql = "SELECT list_id, default_id, subject, description, is_system,"
				+ "is_deleted, created, modified FROM "
				+ "ss_lists"
				+ " ORDER BY subject";

		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String listId = rs.getString("list_id");

				if (StatusList.isStatusList(listId))
					lists.add(new StatusList(rs));
				else
					lists.add(new List(rs));
			}
			rs.close();

			return lists;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Inserts an organization row and its ss_endpoints row in one transaction. Either both rows
	 * exist afterwards or, on SQLException, the connection is rolled back and the exception
	 * rethrown. The organization must carry a non-null endpoint because the endpoint's fields are
	 * read unconditionally.
	 */
	public void createOrganization(Organization org) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "organization_id", "subject", "alias",
				"cssfile", "footer", "is_signature", "certificate", "certkey",
				"is_enabled", "is_remote", "is_deleted", "created", "modified",
				"is_service", "serviceemail", "mailoptions", "customclass" };
		String sql = createInsertSQL("ss_organizations", cols);

		try {
			con = startTransaction();
			stmt = con.prepareStatement(sql);

			stmt.setString(1, org.getId());
			stmt.setString(2, org.getSubject());
			stmt.setString(3, org.getAlias());
			stmt.setString(4, org.getCssFile());
			stmt.setString(5, org.getFooter());
			stmt.setInt(6, org.isSigning() ? 1 : 0);
			// A null or zero-length certificate is stored as SQL NULL rather than an empty BLOB.
			// getOrganization also ignores empty streams, so an empty array read back yields no
			// certificate.
			if (org.getCertificate() != null && org.getCertificate().length > 0) {
				stmt.setBinaryStream(7, new ByteArrayInputStream(org.getCertificate()),
						org.getCertificate().length);
			} else {
				stmt.setNull(7, Types.BLOB);
			}
			stmt.setString(8, org.getCertificateKey());
			stmt.setInt(9, org.isEnabled() ? 1 : 0);
			stmt.setInt(10, org.isRemoteTemplatesEnabled() ? 1 : 0);
			stmt.setInt(11, org.isDeleted() ? 1 : 0);
			stmt.setTimestamp(12, new Timestamp(org.getDateCreated()));
			stmt.setTimestamp(13, new Timestamp(org.getDateModified()));
			stmt.setInt(14, org.isServiceAccountEnabled() ? 1 : 0);
			stmt.setString(15, org.getServiceAccountEmail());
			stmt.setInt(16, org.getMailOptions());
			stmt.setString(17, org.getCustomClass());

			stmt.executeUpdate();
			// Closed before stmt is reassigned; the finally block only sees the endpoint
			// statement.
			stmt.close();

			// create endpoint
			Endpoint ep = org.getEndpoint();
			String[] cols2 = new String[] { "organization_id", "type", "hostname",
					"username", "password", "brokerdestination" };
			sql = createInsertSQL("ss_endpoints", cols2);
			stmt = con.prepareStatement(sql);
			stmt.setString(1, org.getId());
			stmt.setString(2, ep.getGoproType().toString());
			stmt.setString(3, ep.getHostname());
			stmt.setString(4, ep.getUsername());
			stmt.setString(5, ep.getPassword());
			stmt.setString(6, ep.getBrokerDestinationId());
			stmt.executeUpdate();

			// Reached only after both inserts succeed. An exception from either executeUpdate
			// skips the commit and reaches the rollback below.
			commitTransaction();
		}
		catch (SQLException ex) {
			if (con != null)
				con.rollback();

			throw ex;
		}
		finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Loads one organization with its endpoint through an inner join, so an organization lacking
	 * an ss_endpoints row returns null, the same as an unknown id. Deleted organizations are
	 * returned too, since there is no is_deleted filter. The certificate BLOB is read fully into
	 * memory.
	 */
	public Organization getOrganization(String organizationId) throws SQLException,
			IOException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Organization org = null;

		String sql = "SELECT o.organization_id, o.subject, o.alias, o.cssfile, o.footer,"
				+ "o.is_enabled, o.is_remote, o.is_service, o.serviceemail, o.mailoptions, o.customclass,"
				+ "o.is_deleted, o.created, o.modified, o.is_signature, o.certificate, o.certkey,"
				+ " e.type, e.hostname, e.username, e.password, e.brokerdestination"
				+ " FROM "
				+ "ss_organizations"
				+ " o"
				+ " INNER JOIN "
				+ "ss_endpoints"
				+ " e ON e.organization_id = o.organization_id WHERE o.organization_id = ?";

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, organizationId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				org = new Organization(rs);
				Endpoint endpoint = new Endpoint(rs);
				org.setEndpoint(endpoint);

				InputStream is = rs.getBinaryStream("certificate");

				// The certificate and its key are attached only when the BLOB is non-null and has
				// at least one byte; otherwise setCertificate and setCertificateKey are not
				// called.
				if (is != null) {
					byte[] bytes = IOUtils.toByteArray(is);
					is.close();
					if (bytes.length > 0) {
						org.setCertificate(bytes);
						org.setCertificateKey(rs.getString("certkey"));
					}
				}
			}

			rs.close();

			return org;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Updates the organization row and then its endpoint row, both keyed by organization_id, in
	 * one transaction with rollback and rethrow on SQLException. created is not in the column list
	 * and keeps its value. The endpoint statement is an UPDATE, so it affects zero rows when no
	 * endpoint row exists for the id.
	 */
	public void updateOrganization(Organization org) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;

		String[] cols = new String[] { "subject", "alias", "cssfile", "footer",
				"is_signature", "certificate", "certkey", "is_enabled", "is_remote",
				"is_service", "serviceemail", "mailoptions", "customclass", "is_deleted",
				"modified", "organization_id" };
		String sql = createUpdateSQL("ss_organizations", cols);

		try {
			con = startTransaction();
			stmt = con.prepareStatement(sql);

			stmt.setString(1, org.getSubject());
			stmt.setString(2, org.getAlias());
			stmt.setString(3, org.getCssFile());
			stmt.setString(4, org.getFooter());
			stmt.setInt(5, org.isSigning() ? 1 : 0);
			// Same null-or-empty rule as createOrganization. Because the certificate column is
			// always written, passing an organization without certificate bytes clears any stored
			// certificate; callers must pass the existing bytes to keep them.
			if (org.getCertificate() != null && org.getCertificate().length > 0) {
				stmt.setBinaryStream(6, new ByteArrayInputStream(org.getCertificate()),
						org.getCertificate().length);
			} else {
				stmt.setNull(6, Types.BLOB);
			}
			stmt.setString(7, org.getCertificateKey());
			stmt.setInt(8, org.isEnabled() ? 1 : 0);
			stmt.setInt(9, org.isRemoteTemplatesEnabled() ? 1 : 0);
			stmt.setInt(10, org.isServiceAccountEnabled() ? 1 : 0);
			stmt.setString(11, org.getServiceAccountEmail());
			stmt.setInt(12, org.getMailOptions());
			stmt.setString(13, org.getCustomClass());
			stmt.setInt(14, org.isDeleted() ? 1 : 0);
			stmt.setTimestamp(15, new Timestamp(org.getDateModified()));
			stmt.setString(16, org.getId());
			stmt.executeUpdate();
			stmt.close();

			Endpoint end = org.getEndpoint();

			String[] cols2 = new String[] { "type", "hostname", "username", "password",
					"brokerdestination", "organization_id" };
			sql = createUpdateSQL("ss_endpoints", cols2);
			stmt = con.prepareStatement(sql);
			stmt.setString(1, end.getGoproType().toString());
			stmt.setString(2, end.getHostname());
			stmt.setString(3, end.getUsername());
			stmt.setString(4, end.getPassword());
			stmt.setString(5, end.getBrokerDestinationId());
			stmt.setString(6, org.getId());

			stmt.executeUpdate();

			commitTransaction();
		}
		catch (SQLException ex) {
			if (con != null)
				con.rollback();
			throw ex;
		}
		finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Returns all organizations with their endpoints, ordered by subject, deleted ones included.
	 * certificate and certkey are not selected, so these objects carry no certificate data.
	 * Organizations without an endpoint row are dropped by the inner join.
	 */
	public java.util.List<Organization> getOrganizations() throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		java.util.List<Organization> list = new ArrayList<Organization>();

		// formcount is a correlated subquery run for each organization. It counts the non-deleted
		// form templates linked to that organization through ss_formlinks. For example, three
		// links to three templates, one with is_deleted = 1, give 2.
		String sql = "SELECT o.organization_id, o.subject, o.alias, o.cssfile, o.footer, o.is_signature,"
				+ " o.is_enabled, o.is_remote, o.is_service, o.serviceemail, o.mailoptions, o.customclass,"
				+ " o.is_deleted, o.created, o.modified, e.type, e.hostname, e.username, e.password, e.brokerdestination"
				+ ",  (SELECT COUNT(f.template_id) FROM "
				+ "ss_formtemplates"
				+ " f"
				+ " INNER JOIN "
				+ "ss_formlinks"
				+ " l ON l.template_id = f.template_id WHERE l.organization_id = o.organization_id AND f.is_deleted = 0) AS formcount"
				+ " FROM " + "ss_organizations" + " o"
				+ " INNER JOIN " + "ss_endpoints"
				+ " e ON e.organization_id = o.organization_id"
				+ " ORDER BY o.subject ASC";

		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				Organization org = new Organization(rs);
				org.setFormTemplateCount(rs.getInt("formcount"));

				Endpoint endpoint = new Endpoint(rs);
				org.setEndpoint(endpoint);

				list.add(org);
			}

			rs.close();

			return list;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Hands out the next case serial number from the ss_config row keyed case.serial.number and
	 * advances the stored counter in the same serializable transaction. This way the read and the
	 * write are not interleaved with another caller's read-modify-write. The returned entry holds
	 * the number to use; the row afterwards holds the next one.
	 */
	public ConfigEntry getRefNumber() throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		String SerialNumberKey = "case.serial.number";

		boolean isRecurring = ReferenceNumberGenerator.isRecurring();
		String sql = "SELECT config_id, configkey, configvalue, section, is_visible, created,"
				+ " modified, is_deleted FROM " + TBL_CONFIG
				+ " WHERE configkey = ?";

		String[] cols = new String[] { "configvalue", "modified", "configkey" };
		String sqlUpdate = createUpdateSQL(TBL_CONFIG, cols);

		try {
			con = startTransaction();
			// Set right after startTransaction and before the first query, so the isolation level
			// covers the SELECT as well as the UPDATE.
			con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

			stmt = con.prepareStatement(sql);
			stmt.setString(1, SerialNumberKey);

			rs = stmt.executeQuery();
			rs.next();

			ConfigEntry ce = new ConfigEntry(rs);
			rs.close();

			// check for recurring; if we need to reset
			int counter = Integer.valueOf(ce.getValue());

			Calendar now = Calendar.getInstance();
			Calendar modified = Calendar.getInstance();
			modified.setTimeInMillis(ce.getDateModified());

			// When numbering recurs, a change of calendar month or year since the row was last
			// modified restarts the sequence: the caller gets 1 and 2 is stored. Otherwise, with a
			// stored value of 41, the caller gets 41 and 42 is stored. Comparing YEAR as well
			// keeps March of two different years from counting as the same month.
			if (isRecurring
					&& (now.get(Calendar.YEAR) != modified.get(Calendar.YEAR) || now
							.get(Calendar.MONTH) != modified.get(Calendar.MONTH))) {

				counter = 1;
				ce.setValue(String.valueOf(counter));
				counter++;
			} else {
				counter++;
			}

			// update counter
			stmtUpdate = con.prepareStatement(sqlUpdate);
			// modified is set to now; the next call compares its month and year against this
			// value.
			stmtUpdate.setString(1, String.valueOf(counter));
			stmtUpdate.setTimestamp(2, new Timestamp(new Date().getTime()));
			stmtUpdate.setString(3, SerialNumberKey);
			stmtUpdate.executeUpdate();

			commitTransaction();

			return ce;
		} finally {
			closeStatement(stmt);
			closeStatement(stmtUpdate);
			closeConnection(con);
		}
	}

	/**
	 * Returns the entries in a HashSet, so iteration order is unspecified and entries that are
	 * equal under ConfigEntry's equality collapse into one. With includeDeleted false only rows
	 * with is_deleted = 0 are read; with true, every row is read.
	 */
	public Set<ConfigEntry> getConfig(boolean includeDeleted) throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		Set<ConfigEntry> set = new HashSet<ConfigEntry>();
		String sql = "SELECT config_id, configkey, configvalue, section, is_visible, created,"
				+ " modified, is_deleted FROM " + TBL_CONFIG;

		if (!includeDeleted) {
			sql += " WHERE is_deleted = 0";
		}

		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				ConfigEntry ce = new ConfigEntry(rs);
				set.add(ce);
			}

			rs.close();

			return set;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Inserts one configuration row; the id, key, flags and both timestamps all come from the
	 * entry as given.
	 */
	public void createConfig(ConfigEntry entry) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "config_id", "configkey", "configvalue",
				"section", "is_visible", "is_deleted", "created", "modified" };
		String sql = createInsertSQL(TBL_CONFIG, cols);

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, entry.getId());
			stmt.setString(2, entry.getKey());
			stmt.setString(3, entry.getValue());
			stmt.setString(4, entry.getSection());
			stmt.setInt(5, entry.isVisible() ? 1 : 0);
			stmt.setInt(6, entry.isDeleted() ? 1 : 0);
			stmt.setTimestamp(7, new Timestamp(entry.getDateCreated()));
			stmt.setTimestamp(8, new Timestamp(entry.getDateModified()));
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Updates the row selected by config_id. configkey and created are not in the column list, so
	 * this method cannot rename a key. Setting isDeleted true is how an entry is excluded from
	 * getConfig(false).
	 */
	public void updateConfig(ConfigEntry entry) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "configvalue", "section", "is_visible",
				"modified", "is_deleted", "config_id" };
		String sql = createUpdateSQL(TBL_CONFIG, cols);

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);

			stmt.setString(1, entry.getValue());
			stmt.setString(2, entry.getSection());
			stmt.setInt(3, entry.isVisible() ? 1 : 0);
			stmt.setTimestamp(4, new Timestamp(entry.getDateModified()));
			stmt.setInt(5, entry.isDeleted() ? 1 : 0);
			stmt.setString(6, entry.getId());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Unlike the two-argument overload, this reads the item even when it is marked deleted and
	 * infers its class from the data. A non-null status yields a StatusListItem and NULL yields a
	 * plain ListItem, matching how createListItem writes status. Returns null for an unknown id.
	 */
	public ListItem getListItem(String listItemId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ListItem item = null;
		String sql = "SELECT i.item_id, i.list_id, i.subject, i.alias, i.status, i.is_deleted,"
				+ " i.created, i.modified FROM " + "ss_listitems" + " i"
				+ " WHERE i.item_id = ?";

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, listItemId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				// check status
				if (rs.getString("status") != null) {
					item = new StatusListItem(rs);
				} else {
					item = new ListItem(rs);
				}
			}

			rs.close();

			return item;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * The entry's reference id is written to document_id, the column findMetaDataEntry searches
	 * by.
	 */
	public void createMetaDataEntry(MetaData meta) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;

		String[] cols = new String[] { "metadata_id", "document_id", "user_id",
				"datakey", "datavalue", "is_deleted", "created", "modified" };
		String sql = createInsertSQL("ss_metadata", cols);

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, meta.getId());
			stmt.setString(2, meta.getReferenceId());
			stmt.setString(3, meta.getUserId());
			stmt.setString(4, meta.getKey());
			stmt.setString(5, meta.getValue());
			stmt.setInt(6, meta.isDeleted() ? 1 : 0);
			stmt.setTimestamp(7, new Timestamp(meta.getDateCreated()));
			stmt.setTimestamp(8, new Timestamp(meta.getDateModified()));
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * The row is selected by metadata_id, bound last at index 6. document_id and created are not
	 * in the column list, so they keep their stored values.
	 */
	public void updateMetadataEntry(MetaData meta) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		// update only the values; not the entities!
		String[] cols = new String[] { "user_id", "datakey", "datavalue",
				"is_deleted", "modified", "metadata_id" };
		String sql = createUpdateSQL("ss_metadata", cols);

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);

			stmt.setString(1, meta.getUserId());
			stmt.setString(2, meta.getKey());
			stmt.setString(3, meta.getValue());
			stmt.setInt(4, meta.isDeleted() ? 1 : 0);
			stmt.setTimestamp(5, new Timestamp(meta.getDateModified()));
			stmt.setString(6, meta.getId());

			stmt.executeUpdate();

		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Reads every ss_modules row in whatever order the database returns, with no filter or
	 * sorting. An empty table gives an empty list, never null.
	 */
	public java.util.List<Module> getModules() throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		java.util.List<Module> list = new ArrayList<Module>();
		String sql = "SELECT module_id, name, alias, classname FROM " + TBL_MODULES;

		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				list.add(new Module(rs));
			}
			rs.close();
			return list;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Looks up the non-deleted entry for a reference id and key, or returns null if none exists.
	 * If several non-deleted rows share that pair, only the first row returned is used, and
	 * without ORDER BY which row that is is unspecified.
	 */
	public MetaData findMetaDataEntry(String referenceId, String key)
			throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		MetaData m = null;

		String sql = "SELECT m.metadata_id, m.document_id, m.user_id, m.datakey,"
				+ " m.datavalue, m.created, m.modified, m.is_deleted"
				+ " FROM "
				+ "ss_metadata"
				+ " m WHERE"
				+ " m.is_deleted = 0 AND m.document_id = ? AND m.datakey = ?";

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, referenceId);
			stmt.setString(2, key);
			rs = stmt.executeQuery();

			if (rs.next()) {
				m = new MetaData(rs);
			}

			rs.close();
			return m;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Inserts one template row. category_id should name an existing ss_listitems item_id, because
	 * both readers below use an inner join on it and drop templates whose category item is
	 * missing.
	 */
	public void createMessageTemplate(MessageTemplate mt) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] { "template_id", "title", "description", "subject",
				"body", "category_id", "is_deleted", "created", "modified" };
		String sql = createInsertSQL("ss_messagetemplates", cols);

		try {

			con = getConnection();
			stmt = con.prepareStatement(sql);

			stmt.setString(1, mt.getId());
			stmt.setString(2, mt.getTitle());
			stmt.setString(3, mt.getDescription());
			stmt.setString(4, mt.getSubject());
			stmt.setString(5, mt.getBody());
			stmt.setString(6, mt.getCategoryId());
			stmt.setInt(7, mt.isDeleted() ? 1 : 0);
			stmt.setTimestamp(8, new Timestamp(mt.getDateCreated()));
			stmt.setTimestamp(9, new Timestamp(mt.getDateModified()));

			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Updates every editable column of the row chosen by template_id; created is not changed.
	 * Setting isDeleted true hides the template from getMessageTemplate but not from
	 * getMessageTemplates.
	 */
	public void updateMessageTemplate(MessageTemplate mt) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;

		String[] cols = new String[] { "title", "description", "subject", "body",
				"category_id", "is_deleted", "modified", "template_id" };
		String sql = createUpdateSQL("ss_messagetemplates", cols);

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);

			stmt.setString(1, mt.getTitle());
			stmt.setString(2, mt.getDescription());
			stmt.setString(3, mt.getSubject());
			stmt.setString(4, mt.getBody());
			stmt.setString(5, mt.getCategoryId());
			stmt.setInt(6, mt.isDeleted() ? 1 : 0);
			stmt.setTimestamp(7, new Timestamp(mt.getDateModified()));
			stmt.setString(8, mt.getId());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Returns one non-deleted template with its body, plus the subject of its category list item
	 * as categoryName. Returns null if the id is unknown, the template is deleted, or its category
	 * item no longer exists.
	 */
	public MessageTemplate getMessageTemplate(String templateId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		MessageTemplate mt = null;
		String sql = "SELECT m.template_id, m.title, m.description, m.subject, m.body,"
				+ " m.category_id, l.subject AS categoryName, m.is_deleted,"
				+ "m.created, m.modified FROM "
				+ "ss_messagetemplates"
				+ " m"
				+ " INNER JOIN "
				+ "ss_listitems"
				+ " l ON l.item_id = m.category_id"
				+ " WHERE m.template_id = ? AND m.is_deleted = 0"
				+ " ORDER BY m.subject";

		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, templateId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				mt = new MessageTemplate(rs);
				// The body is read from the row here; the list query in getMessageTemplates does
				// not select body at all.
				mt.setBody(rs.getString("body"));
				mt.setCategoryName(rs.getString("categoryName"));
			}

			rs.close();
			return mt;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Lists all templates, deleted ones included, ordered by subject. Each carries its category
	 * name and a usageCount of the form templates whose message_id points at it. Body text is not
	 * loaded.
	 */
	public java.util.List<MessageTemplate> getMessageTemplates() throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;

		java.util.List<MessageTemplate> templates = new ArrayList<MessageTemplate>();

		// The LEFT JOIN keeps templates that no form uses. COUNT(t.template_id) ignores the NULLs
		// that join produces, so an unused template gets 0 rather than 1, and one used by two
		// forms gets 2. The GROUP BY lists every non-aggregated selected column, as strict SQL
		// dialects require.
		String sql = "SELECT m.template_id, m.title, m.description, m.subject,"
				+ " m.category_id, l.subject AS categoryName, m.is_deleted,"
				+ "m.created, m.modified, COUNT(t.template_id) AS usageCount FROM "
				+ "ss_messagetemplates"
				+ " m"
				+ " INNER JOIN "
				+ "ss_listitems"
				+ " l ON l.item_id = m.category_id"
				+ " LEFT JOIN "
				+ "ss_formtemplates"
				+ " t ON m.template_id = t.message_id"
				+ " GROUP BY m.template_id, m.title, m.description, m.subject,"
				+ " m.category_id, l.subject, m.is_deleted,"
				+ " m.created, m.modified ORDER BY m.subject";

		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				MessageTemplate mt = new MessageTemplate(rs);
				mt.setCategoryName(rs.getString("categoryName"));
				mt.setUsageCount(rs.getInt("usageCount"));
				templates.add(mt);
			}

			rs.close();
			return templates;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}
}
