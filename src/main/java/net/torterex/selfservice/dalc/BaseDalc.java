/*
 * Shared base for data access classes. It builds parameterized INSERT and UPDATE strings from
 * column arrays, resolves named queries, and reads and writes the ss_metadata rows that belong to
 * a document. Connections come from SelfServiceEngine and are released through closeConnection,
 * which leaves them open when the engine reports a custom connection. One connection and a
 * transaction flag are kept per instance: startTransaction sets them, getTransactionConnection
 * hands the connection out only while that transaction is open, and commitTransaction must follow
 * to commit and restore auto-commit. Metadata creation runs inside that transaction as one batch,
 * while metadata updates run row by row.
 */
package net.torterex.selfservice.dalc;

import is.hugvit.bird.BirdException;
import is.hugvit.util.UID;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.dalc.queries.Queries;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.MetaData;

/**
 * Base Data Access Layer Component (abstract), providing consistent CRUD logic for objects.
 *
 */
public abstract class BaseDalc {
		
	/**
	 * Table names concatenated directly into the SQL strings built here and in subclasses.
	 */
	protected static final String TBL_COMPANIES         = "ss_companies";
	protected static final String TBL_TEMPLATES         = "ss_formtemplates";
	protected static final String TBL_LINKS             = "ss_formlinks";	
	protected static final String TBL_CASES             = "ss_cases";	
	protected static final String TBL_DOCUMENTS         = "ss_documents";	
	protected static final String TBL_STREAMS           = "ss_streams";
	protected static final String TBL_MEMOS             = "ss_memos";	
	protected static final String TBL_ORGANIZATION      = "ss_organizations";
	protected static final String TBL_METADATA          = "ss_metadata";
	protected static final String TBL_USERS             = "ss_users";
	protected static final String TBL_CONTACTS          = "ss_contacts";
	protected static final String TBL_LISTS             = "ss_lists";
	protected static final String TBL_LISTITEMS         = "ss_listitems";
	protected static final String TBL_ENDPOINTS         = "ss_endpoints";
	protected static final String TBL_TARGETGROUPS      = "ss_targetgroups";
	protected static final String TBL_TARGETUSERS       = "ss_targetgroupusers";
	protected static final String TBL_CASETEMPLATES     = "ss_casetemplates";		
	protected static final String TBL_EMAILS            = "ss_emails";	
	protected static final String TBL_RECIPIENTS        = "ss_emailrecipients";	
	protected static final String TBL_EMAILFILES        = "ss_emailattachments";
	
	protected static final String TBL_CHECKOUTS         = "ss_checkouts";	
	protected static final String TBL_ACL               = "ss_acl";
	protected static final String TBL_USERROLES         = "ss_userroles";	
	protected static final String TBL_ROLEMAP           = "ss_userrolemap";	
	protected static final String TBL_SECONDARIES       = "ss_secondaries";
	protected static final String TBL_QUEUE             = "ss_queue";
	
	protected static final String TBL_MESSAGETEMPLATES  = "ss_messagetemplates";
	protected static final String TBL_EXTRAS            = "ss_extras";
	
	/**
	 * Transaction state lives on the instance, so one object can hold only one transaction at a
	 * time; methods below that declare a local variable named con shadow this field.
	 */
	private Connection con      = null;
	private boolean isTransaction = false;
	
	//maps a dalc class's simple name to a path prefix for its named queries
	protected static HashMap<String, String> queryPathMap = new HashMap();
	
	
	
	public BaseDalc(){

	}
    
	/**
	 * Opens a new connection, switches off auto-commit and raises the flag; statements on this
	 * connection stay uncommitted until commitTransaction, and any connection stored earlier is
	 * replaced without being closed.
	 */
	protected Connection startTransaction() throws SQLException{ 
		con = getConnection();
		con.setAutoCommit(false);
		isTransaction = true;
		
		return con;
	}
	
	protected Connection getTransactionConnection() throws SQLException{
	    
		// The checks run in order: no connection first, then a closed one, then a missing
		// transaction flag, so a closed connection is reported before the flag is looked at.
		if(con == null){
			throw new SQLException("No connection has been initiated.");
		}
		else if(con.isClosed()){
			throw new SQLException("Current connection has been committed and closed.");
		}
		else if(!isTransaction){
			throw new SQLException("No transaction is taking place, cannot return connection.");
		}
		
		return con;
	}
	
	protected void commitTransaction() throws SQLException{

		// Throws IllegalArgumentException rather than SQLException when no transaction was
		// started. After the commit, auto-commit is restored and the flag cleared, but the
		// connection stays open until closeConnection is called.
		if(!isTransaction || con == null){
			throw new IllegalArgumentException("Transaction has not been started!");
		}
		else{
			con.commit();
			con.setAutoCommit(true);
			isTransaction = false;
		}
	}
	
	protected void closeConnection(Connection con) throws SQLException{
	    
		// When the engine supplies a custom connection, closing is skipped so that connection
		// stays usable; every finally block in these classes goes through this check.
		if(con != null && !SelfServiceEngine.isCustomConnection()){
			con.close();
		}
	}
	
	protected void closeStatement(Statement stmt) throws SQLException{
		// Accepts null and already-closed statements so finally blocks can call it without
		// checking first.
		if(stmt != null && !stmt.isClosed()){
			stmt.close();
		}
	}
	
	protected Connection getConnection() throws SQLException{
	    
		try {
			// The engine's BirdException is wrapped so callers only have to handle SQLException.
			return SelfServiceEngine.getConnection();
		} catch (BirdException ex) {
			throw new SQLException(ex);
		}
	}
	
	/**
	 * Returns the type of SQL database service, f.ex. Microsoft SQL Server.
	 */
	protected String getSqlServiceType(Connection con) throws SQLException{
		return con.getMetaData().getDatabaseProductName();
	}
	
	/**
	 * Returns the major version of the SQL database service.
	 */
	protected int getSqlServerVersion(Connection con) throws SQLException{
		return con.getMetaData().getDatabaseMajorVersion();
	}

	/**
	 * Generates a prepared insert statement based on a list of column names.
	 * 
	 * @return a parameterized SQL prepared statement string
	 */
	protected final String createInsertSQL(String table, String[] columns){
		// Example: table "t" with columns {"a","b"} yields "INSERT INTO t (a,b) VALUES (?,?)",
		// with one placeholder per column in the same order as the array.
		String sql = "INSERT INTO " + table + " (";
		String  sq = "";
		
		for(int i = 0 ; i < columns.length ; i++){
			sql += columns[i];
			sq  += "?";
			
			if(i < columns.length-1){
				sql += ",";
				sq += ",";
			}
		}
		
		sql +=  ") VALUES (" + sq + ")";
		return sql;
	}
	
	/**
	 * Generates a prepared update statement based on a list of column names + permatured by the
	 * WHERE statement. The last item in string array should be the keyfield of the table.
	 * 
	 * @return a parameterized SQL prepared statement string
	 */
	protected final String createUpdateSQL(String table, String[] columns){
		// Fewer than two columns would leave nothing to SET, so such input is rejected.
		if(columns == null || columns.length < 2){
			throw new IllegalArgumentException("At least 2 items needed for columns.");
		}
		
		// Example: {"is_deleted","modified","metadata_id"} yields "UPDATE ss_metadata SET
		// is_deleted = ?, modified = ? WHERE metadata_id = ?", so the key is bound last.
		int columnKey = columns.length - 1;
		
		String sql = "UPDATE " + table + " SET ";

		for(int i = 0 ; i < columns.length ; i++){ 
			if(i < columnKey){
				sql += columns[i] + " = ?";
				if(i < columnKey-1){
					sql += ", ";
				}
			}
			else{
				sql += " WHERE " + columns[i] + " = ?";
			}
		}
		
		return sql;
	}
	
	/**
	 * Returns a named query, prefixed with this class's path from queryPathMap if one is registered.
	 * @param queryName a unique name of the query
	 */
	protected final String getQuery(String queryName) throws SQLException {
		// The lookup uses the runtime subclass's simple name, so a subclass registered under
		// prefix P resolves getQuery("x") as P + "/x"; unregistered classes use the bare name.
		if (queryPathMap.containsKey(getClass().getSimpleName())) {
			return Queries.getQuery(queryPathMap.get(getClass().getSimpleName()) + "/" + queryName);
		} else {
			return Queries.getQuery(queryName);
		}
	}
		
	/**
	 * Pairs a java.sql.Types code with a value so query builders can collect parameters in
	 * placeholder order and bind them later with setObject.
	 */
	protected class FilterParam{
		
		private int dataType    = 0;
		private Object value    = null;
		
		public FilterParam(int dataType, Object value){
			this.dataType   = dataType;
			this.value      = value;
		}
		
		public final int getDataType(){ return dataType ; }		
		public final Object getValue(){ return value; }
	}
	

    /**
     * With no ids, returns an empty list without touching the database; with one id, delegates to
     * getMetaData and excludes deleted rows. Otherwise builds one query for all ids.
     */
    public List<MetaData>getMetData(List<String> documentIds) throws SQLException{
        if(documentIds.isEmpty()) {
                return new ArrayList<MetaData>();
        } else if(documentIds.size() == 1) {
                return getMetaData(documentIds.get(0), false);
        }
        
        Connection con             = null;
        PreparedStatement stmt     = null;
        ResultSet rs               = null;
        
        List<MetaData> list = new ArrayList<MetaData>();
        
        String sql = "SELECT m.metadata_id, m.document_id, m.user_id, m.datakey, m.datavalue, m.created, m.modified, m.is_deleted " +
                "FROM ss_metadata m WHERE m.is_deleted = 0 AND (";
        
        // Example: three ids give "( m.document_id = ? OR  m.document_id = ? OR  m.document_id =
        // ?)", and the loop below binds the ids to positions 1 to 3 in list order.
        for(int i = 0; i < documentIds.size(); i++) {
                if(i < documentIds.size()-1) {
                        sql += " m.document_id = ? OR ";
                }
                else {
                        sql += " m.document_id = ?";
                }
        }
        
        sql += ")";
               
        try{
                con = getConnection();        
                stmt = con.prepareStatement(sql);
                for(int i = 0; i < documentIds.size(); i++) {
                        stmt.setString(i + 1, documentIds.get(i));
                }
                
                rs = stmt.executeQuery();
                while(rs.next()){                        
                        list.add(new MetaData(rs));
                }
                // The result set is closed on success only; the statement and connection are
                // closed in the finally block either way.
                rs.close();
        }
        finally{
                closeStatement(stmt);
                closeConnection(con);
        }
        
        return list;
    }
	
    /**
	 * Retrieves the associated MetaData ojbects for a particular document
	 * 
	 * @param baseDocumentId the document id
	 */
	public List<MetaData> getMetaData(String baseDocumentId, boolean includeDeleted) throws SQLException{
		// Returns every metadata row of one document, and also rows flagged deleted when
		// includeDeleted is true; an id with no rows gives an empty list.
		Connection con             = null;
		PreparedStatement stmt     = null;
		ResultSet rs               = null;
		
		List<MetaData> list = new ArrayList();
		
		String sql = "SELECT m.metadata_id, m.document_id, m.user_id, m.datakey, m.datavalue, m.created, m.modified, m.is_deleted "
				+  "FROM " + TBL_METADATA + " m WHERE m.document_id = ? ";
		
		if(!includeDeleted){ sql += " AND m.is_deleted = 0"; }
		
		try{
			
			con = getConnection();
			
			stmt = con.prepareStatement(sql);
			stmt.setString(1, baseDocumentId);
			rs = stmt.executeQuery();
			
			while(rs.next()){
				
				list.add(new MetaData(rs));
			}
			rs.close();
		}
		finally{
			
			closeStatement(stmt);
			closeConnection(con);
		}
		
		return list;
	}
	
	/**
	 * Adds a complete metadata set for a document. 
	 * 
	 * @throws java.sql.SQLException
	 */
	public final void createMetaData(BaseDocument doc) throws SQLException {
		
		// Inserts every entry of the document's metadata list in a single batch inside a
		// transaction, so the set is stored together or rolled back together. Entries must already
		// carry their ids and reference ids, because they are bound as they are.
		Connection con             = null;
	    PreparedStatement stmt     = null;
		
		String[] cols = {
			"metadata_id",
			"document_id",
			"user_id",
			"datakey",
			"datavalue",
			"is_deleted",
			"created",
			"modified"
		};

		String sql = createInsertSQL(TBL_METADATA, cols);
		
		MetaData meta = null;
		
		try{

			// startTransaction stores this connection in the instance field too, which is what
			// commitTransaction commits.
			con = startTransaction();
					
			stmt = con.prepareStatement(sql);
			
			for(int i = 0 ; i < doc.getMetadata().size() ; i ++){
				
				meta = doc.getMetadata().get(i);
				
				stmt.setString(1, meta.getId());
				stmt.setString(2, meta.getReferenceId());
				stmt.setString(3, meta.getUserId());
				// Keys longer than 64 characters are cut before binding; values are stored
				// unchanged.
				stmt.setString(4, sanitizeMetaDataKey(meta.getKey()));
				stmt.setString(5, meta.getValue());
				stmt.setInt(6, meta.isDeleted() ? 1 : 0 );
				stmt.setTimestamp(7, new Timestamp( meta.getDateCreated() ));
				stmt.setTimestamp(8, new Timestamp( meta.getDateModified() ));
				
				stmt.addBatch();
			}
			
			// The batch runs once after all rows are added, and commit follows only if it
			// completes.
			stmt.executeBatch();
			
			commitTransaction();
		}
		catch(BatchUpdateException ex){
			// A failed batch undoes the whole set, and the error is rethrown wrapped with the
			// batch message.
			con.rollback();
			throw new SQLException("Batch update failed: " + ex.getMessage(), ex);
		}
        catch(SQLException ex){
            if(con != null){
                con.rollback();
            }
            throw ex;
        }
		finally{
			
			closeStatement(stmt);
			closeConnection(con);
		}
	}
	
	/**
	 * Saves changes in the document's metadata list, one statement per entry, on a plain
	 * connection without starting a transaction, so rows already written stay written if a later
	 * entry fails. Entries that are neither deleted, dirty nor new are left untouched.
	 */
	public final void updateMetaData(BaseDocument doc, BaseDalc dalc) throws SQLException {
		Connection con             = null;
		PreparedStatement stmt1    = null;
		PreparedStatement stmt2    = null;
		PreparedStatement stmt3    = null;
		
		List<MetaData> list = doc.getMetadata();
		
		try{
			con = getConnection();
			
			stmt1 = con.prepareStatement(createUpdateSQL(TBL_METADATA, new String[]{
				"is_deleted","modified","metadata_id"	
			}));
			
			stmt2 = con.prepareStatement(createUpdateSQL(TBL_METADATA, new String[]{
				"datavalue","modified","metadata_id"
			}));
			
			String[] cols = {
				"metadata_id",
				"document_id",
				"user_id",
				"datakey",
				"datavalue",
				"is_deleted",
				"created",
				"modified"
			};

			stmt3 = con.prepareStatement(createInsertSQL(TBL_METADATA, cols));
			
			// The first matching branch wins: a deleted entry is only soft-deleted, a dirty one
			// only gets its value updated, and only entries with no id are inserted.
			for(MetaData m : list){
				
				if(m.isDeleted()){
					
					//delete meta data object
					stmt1.setInt(1, 1);
					stmt1.setTimestamp(2, new Timestamp( new Date().getTime() ));
					stmt1.setString(3, m.getId());
					stmt1.executeUpdate();
				}
				else if(m.isDirty()){
					stmt2.setString(1, m.getValue());
					stmt2.setTimestamp(2, new Timestamp( new Date().getTime() ));
					stmt2.setString(3, m.getId());
					stmt2.executeUpdate();
				}	
				else if(m.getId() == null){ //new entry
					
					//assuming new object
					m.setId( UID.getUID() );
					m.setReferenceId(doc.getId());
					stmt3.setString(1, m.getId());
					stmt3.setString(2, m.getReferenceId());
					stmt3.setString(3, m.getUserId());
					stmt3.setString(4, sanitizeMetaDataKey(m.getKey()));
					stmt3.setString(5, m.getValue());
					stmt3.setInt(6, m.isDeleted() ? 1 : 0 );
					stmt3.setTimestamp(7, new Timestamp( m.getDateCreated() ));
					stmt3.setTimestamp(8, new Timestamp( m.getDateModified() ));
					stmt3.executeUpdate();
				}
			}
		}
		finally{
			closeStatement(stmt1);
			closeStatement(stmt2);
			closeStatement(stmt3);
			closeConnection(con);
		}
	}
		
	/**
	 * Example: a 70-character key returns its first 64 characters; null and shorter keys are
	 * returned unchanged.
	 */
	private final String sanitizeMetaDataKey(String key){
		//truncate keys to at most 64 characters
		if (key != null && key.length() > 64) {
			return key.substring(0, 64);
		}
		
		return key;
	}
    
}
