package net.torterex.selfservice.dalc;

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
import java.util.List;

import net.torterex.selfservice.IQueueEngine;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.data.routing.IncomingInformationEntry;
import net.torterex.selfservice.data.routing.PickUpQueueEntry;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.routing.RoutingQueueInformationEntry;
import net.torterex.selfservice.filters.RoutingLogFilter;
import net.torterex.selfservice.util.StringUtil;

/**
 * Data access for the routing queue (ss_queue), its log, the broker relations queue and the GoPro
 * ID columns of cases, memos, documents and emails. Each method opens its own connection and
 * closes it in a finally block, so no connection or statement is kept between calls.
 */
public class QueueDalc extends BaseDalc {
	
	/** Stores name of routing log table */
	private static final String TBL_QUEUELOG = "ss_queuelog";
	
	/** Stores name of broker relations queue table */
	private static final String TBL_BROKER_RELATION = "ss_brokerrelations";
	
	
	/**
	 * Inserts a new routing queue row. Flags are stored as 1 or 0 and the document type as its
	 * toString() value, which the queries below compare against and order by.
	 */
	public void createRoutingQueueEntry(RoutingQueueEntry entry) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		// Parameter positions below follow this column order, so adding or reordering a column
		// means renumbering every setter.
		String[] cols = { "queue_id", "document_id", "organization_id", "doctype", "iteration", "is_processed", "is_deleted", "created", "modified" };
		String sql = createInsertSQL("ss_queue", cols);
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, entry.getId());
			stmt.setString(2, entry.getDocumentId());
			stmt.setString(3, entry.getOrganizationId());
			stmt.setString(4, entry.getDocumentType().toString());
			stmt.setInt(5, entry.getIterationCount());
			stmt.setInt(6, (entry.isProcessed() ? 1 : 0));
			stmt.setInt(7, (entry.isDeleted() ? 1 : 0));
			stmt.setTimestamp(8, new Timestamp(entry.getDateCreated()));
			stmt.setTimestamp(9, new Timestamp(entry.getDateModified()));
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}
	
	/**
	 * Returns true only when exactly one queue row exists for the document. No row, and also two
	 * or more rows, yield false. Processed and deleted rows are counted too.
	 */
	public boolean isDocumentInQueue(String documentId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean inQueue = false;

		String sql = "SELECT COUNT(document_id) AS counter FROM ss_queue WHERE document_id = ?";
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, documentId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				inQueue = (rs.getInt("counter") == 1);
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return inQueue;
	}

	/**
	 * Removes the defined entry from queue
	 * @param queueId The ID of entry
	 * @return
	 * 			True, if entry was removed or deleted, otherwise false.
	 * @throws SQLException
	 * 			Thrown if errors occur during database access
	 */
	public boolean removeRoutingQueueEntry(String queueId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		boolean isRemoved = false;
		
		// The row is not deleted. It is marked as processed and its modified time is set to now.
		// The last column is the key and is bound to the queue ID as parameter 3.
		String[] cols = { "modified", "is_processed", "queue_id"  };	
		String sql = createUpdateSQL("ss_queue", cols);
		try {
			con = startTransaction();
			stmt = con.prepareStatement(sql);
			stmt.setTimestamp(1, new Timestamp((new Date()).getTime()));
			stmt.setInt(2, 1);
			stmt.setString(3, queueId);
			
			// True only if a row with this queue ID existed. An unknown ID leaves the table
			// unchanged and returns false.
			isRemoved = (stmt.executeUpdate() > 0);
			commitTransaction();
		} catch (SQLException ex) {
			if (con != null) {
				con.rollback();
			}
			throw ex;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return isRemoved;
	}
	
	/**
	 * Loads a list of all unprocessed entries of routing queue
	 * @return
	 * 			A List of all unprocessed entries of routing queues
	 * @throws SQLException
	 * 			Thrown if errors occur during database access
	 */
	public List<RoutingQueueEntry> getRoutingQueue() throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<RoutingQueueEntry> list = new ArrayList<RoutingQueueEntry>();
		
		// Only entries that are neither processed nor deleted are returned, newest first. Entries
		// created at the same time are ordered by document type.
		String sql = "SELECT q.queue_id, q.document_id, q.organization_id, q.doctype, q.iteration, q.is_processed, q.is_deleted, q.created, q.modified FROM ss_queue q WHERE q.is_processed = 0 AND q.is_deleted = 0 ORDER BY q.created DESC, q.doctype";
		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				list.add(new RoutingQueueEntry(rs));
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Loads the defined entry from routing queue
	 * @param queueId The ID of entry to return
	 * @return 
	 * 			A single object of RoutingQueueEntry that matches for given ID,
	 * 			otherwise null.
	 * @throws SQLException
	 * 			Thrown if errors occur during database access
	 */
	public RoutingQueueEntry getRoutingQueueEntry(String queueId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RoutingQueueEntry entry = null;
		
		// Deleted entries are treated as missing and yield null, while processed ones are still
		// returned.
		String sql = "SELECT q.queue_id, q.document_id, q.organization_id, q.doctype, q.iteration, q.is_processed, q.is_deleted, q.created, q.modified FROM ss_queue q WHERE q.is_deleted = 0 AND q.queue_id = ?";
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, queueId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				entry = new RoutingQueueEntry(rs);
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return entry;	
	}
	
	/**
	 * Loads the entries from routing queue for given document ID
	 * @param documentId The ID of document to find
	 * @return
	 * 			A list of queue entries for given document ID, if any.
	 * @throws SQLException
	 * 			Thrown if errors occur during database access
	 */
	public List<RoutingQueueEntry> findEntries(String documentId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RoutingQueueEntry> list = new ArrayList<RoutingQueueEntry>();
		
		// Unlike the other queue reads, this one has no flag condition, so processed and deleted
		// entries are included. An unknown ID gives an empty list.
		String sql = "SELECT q.queue_id, q.document_id, q.organization_id, q.doctype, q.iteration, q.is_processed, q.is_deleted, q.created, q.modified FROM ss_queue q WHERE q.document_id = ?";
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, documentId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new RoutingQueueEntry(rs));
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return list;	
	}
	
	/**
	 * Saves the GoPro document ID for an existing case
	 * @param documentId The local ID of document
	 * @param goproDocumentId The GoPro ID of document
	 * @param goproCaseId The GoPro Case ID of document
	 * @return
	 * 			True, if entry was updated, otherwise false.
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public boolean createCaseRelation(String documentId, String goproDocumentId, String goproCaseId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		boolean isUpdated = false;
		
		// case_id is the key and comes last. The local document ID is bound to it.
		String[] cols = { "gopro_id", "gopro_casenumber", "case_id" };
		String sql = createUpdateSQL("ss_cases", cols);
		try {
			con = startTransaction();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, goproDocumentId);
			// A missing case number is written as SQL NULL, clearing any earlier value.
			if (goproCaseId != null) {
				stmt.setString(2, goproCaseId);
			} else {
				stmt.setNull(2, Types.VARCHAR);
			}
			stmt.setString(3, documentId);
			isUpdated = (stmt.executeUpdate() > 0);
			commitTransaction();
		} catch (SQLException ex) {
			if (con != null) {
				con.rollback();
			}
			throw ex;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return isUpdated;
	}
	
	/**
	 * Saves the GoPro ID for an existing document, memo or email
	 * @param queueId The ID of the routing queue entry
	 * @param documentId The local ID of document
	 * @param remoteGoProId The GoPro ID of document
	 * @return
	 * 			True, if entry was updated, otherwise false.
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public boolean createSubDocumentRelation(String queueId, String documentId, String remoteGoProId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		boolean isUpdated = false;
		
		// The type is looked up before the update because it decides which table and key column to
		// write. A null type means the queue ID is unknown or its document is in none of
		// ss_documents, ss_memos and ss_emails. In that case this throws IllegalArgumentException
		// before a connection is opened for the update.
		String documentType = getSubdocumentType(queueId);
		if (documentType == null) {
			throw new IllegalArgumentException("Could not find subdocument for queue: " + queueId);
		}
		// 'Attachment' and any other type fall through to ss_documents. Table and column names
		// come only from these literals, never from input, before they become part of the SQL.
		String tableName = "ss_documents";
		String columnName = "document_id";
		if ("Memo".equals(documentType)) {
			tableName = "ss_memos";
			columnName = "memo_id";
		} else if ("Email".equals(documentType)) {
			tableName = "ss_emails";
			columnName = "email_id";
		}
		
		String[] cols = { "gopro_id", columnName };
		String sql = createUpdateSQL(tableName, cols);
		try {
			con = startTransaction();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, remoteGoProId);
			stmt.setString(2, documentId);
			isUpdated = (stmt.executeUpdate() > 0);
			commitTransaction();
		} catch (SQLException ex) {
			if (con != null) {
				con.rollback();
			}
			throw ex;
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return isUpdated;
	}
	
	/**
	 * Updates existing entry of routing queue
	 * @param entry The entry to update
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public void updateRoutingQueueEntry(RoutingQueueEntry entry) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		// Unlike removeRoutingQueueEntry, this runs without an explicit transaction and returns
		// nothing. An unknown queue ID updates no row and raises no error.
		String[] cols = {  "iteration", "modified", "is_processed", "is_deleted", "queue_id" };	
		String sql = createUpdateSQL("ss_queue", cols);
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, entry.getIterationCount());
			stmt.setTimestamp(2, new Timestamp(entry.getDateModified()));
			stmt.setInt(3, (entry.isProcessed() ? 1 : 0));
			stmt.setInt(4, (entry.isDeleted() ? 1 : 0));
			stmt.setString(5, entry.getId());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}
	
	/**
	 * Loads a list of routing queues
	 * @param filter Filter to match requested routing queue entries
	 * @return
	 * 			A list of routing queue entries
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public List<RoutingQueueInformationEntry> getRoutingQueueStatus(RoutingLogFilter filter) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RoutingQueueInformationEntry> list = new ArrayList<RoutingQueueInformationEntry>();
		
		List<FilterParam> paramList = new ArrayList<FilterParam>();
		// Each queue entry is joined to its document through ENTRIES by document ID. Entries are
		// left out when their document is in none of the four tables (emails, for example), or
		// when their user or organization is missing. The outer join on ss_endpoints gives one row
		// per endpoint, so an organization with several endpoints repeats the entry.
		String sql = "SELECT q.queue_id, q.document_id, q.organization_id, q.doctype, q.iteration, q.is_processed, q.is_deleted, " +
				"q.created, q.modified, dtype, docname, uid, u.fullname, o.subject AS organizationName, e.type AS gopro " +
				" FROM ss_queue q " +
				"INNER JOIN (" + 
					"SELECT 'CASE' AS dtype, subject AS docname, createdby_id AS uid, case_id AS local_id FROM ss_cases " + 
					"UNION " +
					"SELECT 'CONTACT' AS dtype, fullname AS docname, user_id AS uid, user_id AS local_id FROM ss_users " +
					"UNION " +
					"SELECT 'DOCUMENT' AS dtype, subject AS docname, createdby_id AS uid, document_id AS local_id FROM ss_documents " +
					"UNION " +
					"SELECT 'MEMO' AS dtype, subject AS docname, createdby_id AS uid, memo_id AS local_id FROM ss_memos " +
				") AS ENTRIES ON ENTRIES.local_id = q.document_id " +
				" INNER JOIN ss_users u ON u.user_id = uid " +
				"INNER JOIN ss_organizations o ON o.organization_id = q.organization_id " +
				"LEFT OUTER JOIN ss_endpoints e ON e.organization_id = o.organization_id " +
				"WHERE q.is_deleted = 0 AND q.created > ? AND q.created < ? ";
		
		// Parameters are collected in the order of their placeholders in the SQL, since they are
		// bound by position below. Both date bounds are exclusive.
		Calendar cal = Calendar.getInstance();
		cal.setTime(filter.getStartDate());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp tsFrom = new Timestamp(cal.getTime().getTime());
		paramList.add(new FilterParam(Types.TIMESTAMP, tsFrom));
		cal.setTime(filter.getEndDate());
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp tsTo = new Timestamp(cal.getTime().getTime());
		paramList.add(new FilterParam(Types.TIMESTAMP, tsTo));
		
		// The organization condition is only added for a valid ID. Otherwise entries of all
		// organizations are returned.
		if (StringUtil.isValid(filter.getOrganizationId())) {
			sql += "AND q.organization_id = ? ";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getOrganizationId()));		
		}
		
		// The broker search returns only entries of organizations with a GOPRO_BROKER endpoint.
		if (filter.isBrokerFilter()) {
			sql += "AND e.type = ? ";
			paramList.add(new FilterParam(Types.VARCHAR, RemoteGoPro.GoPro.GOPRO_BROKER.toString()));
		}
		
		// ALL adds no condition. SENT matches processed entries (1), and any other status matches
		// unprocessed ones (0).
		if (!RoutingLogFilter.DeliveryStatus.ALL.equals(filter.getStatus())) {
			sql += " AND q.is_processed = ? ";
			int iStatus = 0;
			if (RoutingLogFilter.DeliveryStatus.SENT.equals(filter.getStatus())) {
				iStatus = 1;
			}
			paramList.add(new FilterParam(Types.INTEGER, Integer.valueOf(iStatus)));
		}
		sql += " ORDER BY q.created DESC";
		
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			int paramCounter = 1;
			// JDBC parameter positions start at 1, in the same order as paramList.
			for (FilterParam param : paramList) {
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new RoutingQueueInformationEntry(rs));
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Loads a list of incoming routing items
	 * @param filter Filter to find incoming routing items
	 * @return
	 * 			A list of incoming items
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public List<RoutingQueueInformationEntry> getIncomingRoutingStatus(RoutingLogFilter filter) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RoutingQueueInformationEntry> list = new ArrayList<RoutingQueueInformationEntry>();
		
		List<FilterParam> paramList = new ArrayList<FilterParam>();
		// Each of the three selects has its own pair of date placeholders, so the bounds are bound
		// three times. UNION drops identical rows, and the ORDER BY sorts the combined result.
		// Only items with is_fromgopro = 1 are listed.
		String sql = "SELECT 'CASE' as doctype, c.case_id AS local_id, c.createdby_id AS uid, c.subject AS title, c.created, o.organization_id, o.subject AS oname, u.fullname AS owner, e.type AS gopro " +
				"FROM ss_cases c " +
				"INNER JOIN ss_organizations o ON c.organization_id = o.organization_id " +
				"LEFT OUTER JOIN ss_users u ON u.user_id = c.createdby_id " +
				"LEFT OUTER JOIN ss_endpoints e ON e.organization_id = o.organization_id " +
				"WHERE c.is_fromgopro = 1 AND c.created > ? AND c.created < ? " +
				"UNION " +
				"SELECT 'MEMO' as doctype, m.memo_id AS local_id, m.createdby_id AS uid, m.subject AS title, m.created, o.organization_id, o.subject AS oname, u.fullname AS owner, e.type AS gopro " +
				"FROM ss_memos m " +
				" INNER JOIN ss_cases c ON c.case_id = m.case_id " +
				"INNER JOIN ss_organizations o ON o.organization_id = c.organization_id " +
				"LEFT OUTER JOIN ss_users u ON u.user_id = m.createdby_id " +
				"LEFT OUTER JOIN ss_endpoints e ON e.organization_id = o.organization_id " +
				"WHERE m.is_fromgopro = 1 AND m.created > ? AND m.created < ? " +
				"UNION " +
				"SELECT 'DOCUMENT' as doctype, d.document_id AS local_id, d.createdby_id AS uid, d.subject AS title, d.created, o.organization_id, o.subject AS oname, u.fullname AS owner, e.type AS gopro " +
				"FROM ss_documents d " +
				"INNER JOIN ss_cases c ON c.case_id = d.case_id " +
				"INNER JOIN ss_organizations o ON c.organization_id = o.organization_id " +
				"LEFT OUTER JOIN ss_users u ON u.user_id = d.createdby_id " +
				"LEFT OUTER JOIN ss_endpoints e ON e.organization_id = o.organization_id " +
				"WHERE d.is_fromgopro = 1 AND d.created > ? AND d.created < ? " +
				"ORDER BY created DESC";
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(filter.getStartDate());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp tsFrom = new Timestamp(cal.getTime().getTime());
		cal.setTime(filter.getEndDate());
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp tsTo = new Timestamp(cal.getTime().getTime());
		// Pairs are added in placeholder order: cases, then memos, then documents, each as from
		// followed by to.
		paramList.add(new FilterParam(Types.TIMESTAMP, tsFrom));
		paramList.add(new FilterParam(Types.TIMESTAMP, tsTo));
		paramList.add(new FilterParam(Types.TIMESTAMP, tsFrom));
		paramList.add(new FilterParam(Types.TIMESTAMP, tsTo));
		paramList.add(new FilterParam(Types.TIMESTAMP, tsFrom));
		paramList.add(new FilterParam(Types.TIMESTAMP, tsTo));
		
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			int paramCounter = 1;
			for (FilterParam param : paramList) {
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}
			rs = stmt.executeQuery();
			// The organization is filtered here in Java rather than in the SQL. Rows of all
			// organizations are read, and those of other organizations are dropped.
			boolean oFilter = StringUtil.isValid(filter.getOrganizationId());
			while (rs.next()) {
				IncomingInformationEntry entry = new IncomingInformationEntry();
				entry.setDocumentType(rs.getString("doctype"));
				entry.setDocumentId(rs.getString("local_id"));
				entry.setUserId(rs.getString("uid"));
				entry.setSubject(rs.getString("title"));
				entry.setDateCreated(rs.getTimestamp("created").getTime());
				entry.setOrganizationId(rs.getString("organization_id"));
				entry.setOrganizationName(rs.getString("oname"));
				entry.setUserFullname(rs.getString("owner"));
				entry.setGoProType(rs.getString("gopro"));
				
				if (oFilter) {
					if (filter.getOrganizationId().equals(entry.getOrganizationId())) {
						list.add(entry);
					}
				} else {
					list.add(entry);
				}
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Saves a log message for a queue operation
	 * @param entry The entry to store
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public void createQueueLogEntry(QueueLogEntry entry) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		String[] cols = {  "queue_id", "level", "stamp", "message", "stacktrace" };
		String sql = createInsertSQL(TBL_QUEUELOG, cols);
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, entry.getQueueId());
			stmt.setInt(2, entry.getLogLevel().getLevel());
			stmt.setTimestamp(3, new Timestamp(entry.getTimestamp()));
			stmt.setString(4, entry.getMessage());
			// A missing stack trace is stored as SQL NULL.
			if (entry.getStacktrace() != null) {
				stmt.setString(5, entry.getStacktrace());
			} else {
				stmt.setNull(5, Types.VARCHAR);
			}
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}
	
	/**
	 * Loads all log entries of a queue
	 * @param queueId The queue ID to look for
	 * @return
	 * 			A list of log entries from routing queue
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public List<QueueLogEntry> getQueueLog(String queueId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<QueueLogEntry> list = new ArrayList<QueueLogEntry>();
		
		// Log entries are returned newest first.
		String sql = "SELECT l.queue_id, l.level, l.stamp, l.message, l.stacktrace " +
				"FROM ss_queuelog l WHERE l.queue_id = ? ORDER BY stamp DESC";
		
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, queueId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new QueueLogEntry(rs));
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Checks whether the defined document exists in broker relations queue
	 * @param documentId The local ID of document to look for
	 * @return
	 * 			True if document exists in broker relations queue, otherwise false
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public boolean isDocumentInBrokerRelation(String documentId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean inQueue = false;

		// This follows the same rule as isDocumentInQueue: only a count of exactly one yields
		// true.
		String sql = "SELECT COUNT(document_id) AS counter FROM " + TBL_BROKER_RELATION + " WHERE document_id = ?";
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, documentId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				inQueue = (rs.getInt("counter") == 1);
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return inQueue;
	}
	
	/**
	 * Stores a new entry into broker relations queue
	 * @param entry The entry to save
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public void createBrokerRelationEntry(BrokerRelationEntry entry) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		// Parameter positions follow this column order. The entry's ID is stored as document_id.
		String[] cols = { "document_id", "queue_id", "gopro_id", "transaction_id", "organization_id", "iteration", "is_completed", "is_deleted", "created", "modified" };
		String sql = createInsertSQL(TBL_BROKER_RELATION, cols);
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, entry.getId());
			stmt.setString(2, entry.getQueueId());
			stmt.setString(3, entry.getGoproId());
			stmt.setString(4, entry.getTransactionId());
			stmt.setString(5, entry.getOrganizationId());
			stmt.setInt(6, entry.getIterationCount());
			stmt.setInt(7, (entry.isCompleted() ? 1 : 0));
			stmt.setInt(8, (entry.isDeleted() ? 1 : 0));
			stmt.setTimestamp(9, new Timestamp(entry.getDateCreated()));
			stmt.setTimestamp(10, new Timestamp(entry.getDateModified()));
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}		
	}
	
	/**
	 * Loads an entry from broker relations queue for defined queue ID
	 * @param queueId The ID of queue entry to load
	 * @return
	 *			A BrokerRelationEntry for the defined queue ID
	 * @throws SQLException
	 * 			Thrown, if errors occurs during database access
	 */
	public BrokerRelationEntry getBrokerRelationEntry(String queueId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BrokerRelationEntry entry = null;
		
		// Looks up by queue ID, not document ID. If several rows share the queue ID, only the
		// first one read is returned. If there is none, the result is null.
		String sql = "SELECT q.document_id, q.queue_id, q.gopro_id, q.transaction_id, q.organization_id, q.iteration, q.iteration, q.is_completed, q.is_deleted, q.created, q.modified FROM ss_brokerrelations q WHERE q.queue_id = ?";
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, queueId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				entry = new BrokerRelationEntry(rs);
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return entry;
	}
	
	/**
	 * Updates an existing entry of broker relations queue
	 * @param entry The entry to update
	 * @throws SQLException
	 * 			Thrown, if errors occurs during database access
	 */
	public void updateBrokerRelationEntry(BrokerRelationEntry entry) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		// The row is matched by queue_id, the last column. document_id and transaction_id are
		// never changed here.
		String[] cols = { /*0 */ "gopro_id",  /*1*/ "iteration",  /*2*/ "is_completed",  /* 3*/ "is_deleted",  /*4*/ "modified",  /* 5 */ "queue_id"  };
		String sql = createUpdateSQL(TBL_BROKER_RELATION, cols);
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, entry.getGoproId());
			stmt.setInt(2, entry.getIterationCount());
			stmt.setInt(3, (entry.isCompleted() ? 1 : 0));
			stmt.setInt(4, (entry.isDeleted() ? 1 : 0));
			stmt.setTimestamp(5, new Timestamp(entry.getDateModified()));
			stmt.setString(6, entry.getQueueId());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}
	
	/**
	 * Loads all broker relations of known queue document types
	 * @param type The type of document to return
	 * @param status The completion status of queue entry to return
	 * @return
	 * 			A list of broker relation entries. If no entries were found, the list will be empty.
	 * @throws SQLException
	 * 				Thrown, if errors occurs during database access
	 */
	public List<BrokerRelationEntry> getBrokerRelations(IQueueEngine.BrokerDocumentType type, IQueueEngine.BrokerRelationStatus status) throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<BrokerRelationEntry> list = new ArrayList<BrokerRelationEntry>();
		
		String sql = "SELECT q.document_id, q.queue_id, q.gopro_id, q.transaction_id, q.organization_id, q.iteration, q.is_completed, q.is_deleted, q.created, q.modified " +
				"FROM ss_brokerrelations q ";
		
		// Only CASE narrows the result, to relations whose document is an existing case. Any other
		// type returns relations of all document types.
		if (type.equals(IQueueEngine.BrokerDocumentType.CASE)) {
			sql += "INNER JOIN ss_cases c ON c.case_id = q.document_id ";
		}
		// PENDING and FINISHED select by completion flag. Any other status adds no WHERE clause
		// and returns every entry. No branch filters on is_deleted. Only literals are appended, so
		// a plain Statement is used.
		if (status.equals(IQueueEngine.BrokerRelationStatus.PENDING)) {
			sql += " WHERE q.is_completed = 0 ";
		} else if (status.equals(IQueueEngine.BrokerRelationStatus.FINISHED)) {
			sql += " WHERE q.is_completed = 1 ";
		}
		
		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				list.add(new BrokerRelationEntry(rs));
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Saves the GoPro relation of an existing case
	 * @param doc The case to save
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public void updateCaseRelation(BaseCase doc) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		// Both GoPro values are written as the case holds them, without the null handling or
		// transaction used by createCaseRelation.
		String[] cols = { "gopro_id", "gopro_casenumber", "case_id" };
		String sql = createUpdateSQL("ss_cases", cols);
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, doc.getGoProId());
			stmt.setString(2, doc.getGoProCaseNumber());
			stmt.setString(3, doc.getId());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}
	
	/**
	 * Saves the GoPro ID of an existing memo or document
	 * @param doc The document to save
	 * @throws SQLException
	 * 			Thrown, if errors occur during database access
	 */
	public void updateSubdocumentRelation(SubDocument doc) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		// Memos go to ss_memos keyed by memo_id. Every other subdocument goes to ss_documents
		// keyed by document_id.
		String colKey = (doc instanceof Memo ? "memo_id" : "document_id");
		String[] cols = { "gopro_id", colKey };
		String sql = createUpdateSQL((doc instanceof Memo ? "ss_memos" : "ss_documents"), cols);
		try {
			con = getConnection(); 
			stmt = con.prepareStatement(sql);
			stmt.setString(1, doc.getGoProId());
			stmt.setString(2, doc.getId());
			stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}
	
	/**
	 * Returns 'Attachment', 'Memo' or 'Email' for the document of the queue entry. It returns null
	 * when no queue row matches, or when the outer join finds the document in none of the three
	 * tables. If the ID occurs in more than one table, several rows come back and only the first
	 * is used.
	 */
	private String getSubdocumentType(String queueId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String documentType = null;
		
		String sql = "SELECT q.queue_id, q.document_id, documenttype " +
				"FROM ss_queue q " +
				"LEFT OUTER JOIN (" +
					" SELECT d.document_id AS local_id, 'Attachment' AS documenttype FROM ss_documents d " +
					"UNION " +
					"SELECT m.memo_id AS local_id, 'Memo' AS documenttype FROM ss_memos m " +
					"UNION " +
					"SELECT e.email_id AS local_id, 'Email' AS documenttype FROM ss_emails e " +
					" " +
				") AS DOCS ON DOCS.local_id = q.document_id " +
				"WHERE q.queue_id = ?";
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, queueId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				documentType = rs.getString("documenttype");
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return documentType;
	}
	
	/**
	 * Loads all completed entries of the pick-up queue
	 * @param filter
	 * 			Filter for instructing the search query
	 * @return
	 * 			A list of completed pick-up queue entries
	 * @throws SQLException
	 * 			Thrown, if errors occurs during database access
	 */
	public List<PickUpQueueEntry> getPickupQueue(RoutingLogFilter filter) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PickUpQueueEntry> list = new ArrayList<PickUpQueueEntry>();
		
		// Lists only organizations that are not deleted and have a BROKER_PICKUP endpoint. Cases
		// count once completed is set. Memos and documents count once sent, when they are not
		// deleted and not from GoPro. Documents of class ApplicationForm are excluded.
		String sql = "SELECT c.case_id AS documentId, c.subject, c.created, c.modified, c.is_deleted, o.subject AS organization, o.organization_id, c.completed, 'CASE' AS documentType, u.user_id AS userId, u.fullname " +
				"FROM ss_cases c " +
				"INNER JOIN ss_users u ON u.user_id = c.createdby_id " +
				"INNER JOIN ss_organizations o ON o.organization_id = c.organization_id " +
				"INNER JOIN ss_endpoints e ON e.organization_id = o.organization_id " +
				"WHERE c.completed IS NOT NULL AND e.type = 'BROKER_PICKUP' AND o.is_deleted = 0 AND c.created > ? AND c.created < ? " +
				"UNION " +
				"SELECT m.memo_id AS documentId, m.subject, m.created, m.modified, m.is_deleted, o.subject AS organization, o.organization_id, m.completed, 'MEMO' AS documentType, u.user_id AS userId, u.fullname " +
				" FROM ss_memos m " +
				"INNER JOIN ss_cases c ON c.case_id = m.case_id " +
				"INNER JOIN ss_users u ON u.user_id = m.createdby_id " +
				"INNER JOIN ss_organizations o ON o.organization_id = c.organization_id " +
				"INNER JOIN ss_endpoints e ON e.organization_id = o.organization_id " +
				"WHERE e.type = 'BROKER_PICKUP' AND o.is_deleted = 0 AND m.is_deleted = 0 AND m.is_fromgopro = 0 AND m.is_sent = 1 AND m.created > ? AND m.created < ? " +
				"UNION " +
				"SELECT d.document_id AS documentId, d.subject, d.created, d.modified, d.is_deleted, o.subject AS organization, o.organization_id, d.completed, 'DOCUMENT' AS documentType, u.user_id AS userId, u.fullname " +
				"FROM ss_documents d " +
				"INNER JOIN ss_cases c ON c.case_id = d.case_id " +
				"INNER JOIN ss_users u ON d.createdby_id = u.user_id " +
				"INNER JOIN ss_organizations o ON o.organization_id = c.organization_id " +
				"INNER JOIN ss_endpoints e ON e.organization_id = o.organization_id " +
				"WHERE e.type = 'BROKER_PICKUP' AND o.is_deleted = 0 AND d.is_deleted = 0 AND d.is_fromgopro = 0 AND d.is_sent = 1 AND d.classname != ? AND d.created > ? AND d.created < ? " +
				"ORDER BY completed DESC";
		try {
			con = getConnection();
			stmt = con.prepareStatement(sql);
			// Placeholders are bound by position. The document class name sits before the third
			// date pair in the SQL, so it takes position 5. The filter dates are used as given,
			// without the day rounding of the routing status queries.
			stmt.setTimestamp(1, new Timestamp(filter.getStartDate().getTime()));
			stmt.setTimestamp(2, new Timestamp(filter.getEndDate().getTime()));
			stmt.setTimestamp(3, new Timestamp(filter.getStartDate().getTime()));
			stmt.setTimestamp(4, new Timestamp(filter.getEndDate().getTime())); 
			stmt.setString(5, ApplicationForm.class.getName());
			stmt.setTimestamp(6, new Timestamp(filter.getStartDate().getTime()));
			stmt.setTimestamp(7, new Timestamp(filter.getEndDate().getTime())); 
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new PickUpQueueEntry(rs));
			}
			rs.close();
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return list;
	}
}
