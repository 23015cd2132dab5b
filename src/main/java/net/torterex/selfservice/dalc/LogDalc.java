/*
 * Writes and reads rows of the ss_history audit table. createLogEntry inserts one row per call.
 * getAuditLog assembles a SELECT from an AuditLogFilter, collecting FilterParam values in the same
 * order as their placeholders and binding them in one pass. getCaseHistory returns the non-READ
 * history of a case together with its application form. Each method opens its own connection
 * through BaseDalc and closes it in a finally block.
 */
package net.torterex.selfservice.dalc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.DetailedLogEntry;
import net.torterex.selfservice.filters.AuditLogFilter;

/**
 * Data access for the audit log.
 * 
 */
public class LogDalc extends BaseDalc {
	
	/**
	 * Audit table used by every query in this class.
	 */
	private static final String TBL_HISTORY = "ss_history";

	/**
	 * Creates a new log entry
	 * @param entry
	 * @throws java.sql.SQLException
	 */
	public void createLogEntry(AuditLogEntry entry) throws SQLException{
		
		// Inserts one audit row; the column order in the array fixes the placeholder positions
		// bound below.
		Connection con              = null;
		PreparedStatement stmt      = null;

		//documentid, user_id, stamp, ip, actions, datatype
		String[] cols = {
			"document_id",
			"user_id",
			"stamp",
			"ip",
			"action",
			"datatype"
		};

		String sql = createInsertSQL(TBL_HISTORY, cols);

		try{
			
			con         = getConnection();
			stmt        = con.prepareStatement(sql);
			stmt.setString(1, entry.getDocumentId());
			stmt.setString(2, entry.getUserId());
			stmt.setTimestamp(3, new Timestamp( entry.getTimestamp() ));
			// A missing IP is bound as an explicit SQL NULL of type VARCHAR.
			if(entry.getIp() != null){
				stmt.setString(4, entry.getIp());
			}
			else{
				stmt.setNull(4, java.sql.Types.VARCHAR);
			}
			// Action and data type enums are stored by their toString value, the same form the
			// filters below compare against.
			stmt.setString(5, entry.getAction().toString());
			stmt.setString(6, entry.getDataType().toString());
			
			stmt.executeUpdate();
		}
		finally{
			
			closeStatement(stmt);
			closeConnection(con);
		}
	}
        
  
        /**
         * Generates an audit log based on a filter
         * @param filter the filter
         * @throws java.sql.SQLException
         */
        public AuditLog getAuditLog(AuditLogFilter filter) throws SQLException{
            // Builds the query in steps: column list, optional title joins, then one AND clause
            // per filter criterion. Each placeholder added to the SQL adds a FilterParam, so
            // params must stay in the same order as the "?" marks in the final string.
            Connection con              = null;
            PreparedStatement stmt      = null;
            ResultSet rs                = null;

            AuditLog log                = new AuditLog();
            // Cleared when neither date bound is set; this later decides whether the row count is
            // capped.
            boolean isDateFilter        = true;

            List<FilterParam> params    = new ArrayList<FilterParam>();

            String sql = "SELECT l.document_id, l.user_id, l.stamp, l.ip, l.action, l.datatype ";

            //get detailed results - includes document title and user full name
            if (filter.isDetailedResults()) {
                // doctitle and fullname are not ss_history columns; they come from the joins added
                // in the detailed branch below.
                sql += ",doctitle, fullname ";
            }

            sql += "FROM " + TBL_HISTORY + " l ";

            //get details from several tables
            if (filter.isDetailedResults()) {
                //when filtering on a document, also title that document's metadata entries
                String metaQuery = "";
                if (filter.getDocumentId() != null) {
                    // Because the metadata subquery sits inside the JOIN, ahead of the WHERE
                    // clause, its document id becomes the first bound parameter.
                    metaQuery = "SELECT md.metadata_id AS local_id, md.datakey AS doctitle "
                            + "FROM " + TBL_METADATA +" md "
                            + "WHERE md.document_id = ? UNION ";
                    params.add(new FilterParam(Types.VARCHAR, filter.getDocumentId()));
                }

                //added to handle filter by specific document
                String documentsQuery = "SELECT e.document_id AS local_id, e.subject AS doctitle FROM " + TBL_DOCUMENTS +" e ";
                if(filter.getDocumentId() != null) {
                        documentsQuery += " WHERE e.document_id = ? UNION ";
                        params.add(new FilterParam(Types.VARCHAR, filter.getDocumentId()));
                } else {
                    // Without a document filter every document row takes part in the title lookup.
                    documentsQuery += " UNION ";
                }

                // A UNION of id-and-title pairs from many tables forms ENTRIES, matched to the
                // logged document id to supply doctitle. The second join on users supplies
                // fullname for the acting user. When a document id is filtered in detailed mode,
                // that id is bound three times: metadata, documents and WHERE.
                sql += "LEFT OUTER JOIN ( "
                        + "SELECT c.case_id AS local_id, c.subject AS doctitle FROM " + TBL_CASES +" c UNION "
                        + "SELECT m.memo_id AS local_id, m.subject AS doctitle FROM " + TBL_MEMOS + " m UNION "
                        + documentsQuery
                        + "SELECT u.user_id AS local_id, u.fullname AS doctitle FROM " +TBL_USERS +" u UNION "
                        + "SELECT q.queue_id AS local_id, 'Queue Entry' AS doctitle FROM " + TBL_QUEUE +" q UNION "
                        + "SELECT me.message_id AS local_id, me.subject AS doctitle FROM ss_messages me UNION "
                        + "SELECT l.list_id AS local_id, l.subject AS doctitle FROM " + TBL_LISTS +" l UNION "
                        + "SELECT li.item_id AS local_id, li.subject AS doctitle FROM " + TBL_LISTITEMS +" li UNION "
                        + "SELECT co.config_id AS local_id, co.configkey AS doctitle FROM ss_config co UNION "
                        + "SELECT t.targetgroup_id AS local_id, t.subject AS doctitle FROM " + TBL_TARGETGROUPS +" t UNION "
                        + "SELECT f.template_id AS local_id, f.subject AS doctitle FROM " + TBL_TEMPLATES +" f UNION "
                        + metaQuery
                        + "SELECT tf.file_id AS local_id, tf.filename AS doctitle FROM ss_formfiles tf UNION "
                        + "SELECT an.announcement_id AS local_id, an.subject AS doctitle FROM ss_announcements an UNION "
                        + "SELECT ct.casetemplate_id AS local_id, ct.subject AS doctitle FROM " + TBL_CASETEMPLATES +" ct UNION "
                        + "SELECT co.company_id AS local_id, co.name AS doctitle FROM " + TBL_COMPANIES +" co UNION "
                        + "SELECT cont.contact_id AS local_id, u.fullname AS doctitle FROM " + TBL_CONTACTS +" cont INNER JOIN " + TBL_USERS + " u ON cont.user_id = u.user_id UNION "
                        + "SELECT gd.guidance_id AS local_id, gd.subject AS doctitle FROM ss_guidance gd UNION "
                        + "SELECT ta.task_id AS local_id, ta.subject AS doctitle FROM ss_tasks ta UNION "
                        + "SELECT o.organization_id AS local_id, o.subject AS doctitle from " + TBL_ORGANIZATION + " o "
                        + " ) AS ENTRIES ON ENTRIES.local_id = l.document_id LEFT OUTER JOIN " + TBL_USERS +" u ON u.user_id = l.user_id";
            }

            // The always-true 1=1 lets every condition below start with AND, even when none is set.
            sql += " WHERE 1=1 ";

            //this filters out those entries that are specific to a document (f.ex. a case, memo etc)
            if(filter.getDocumentId() != null){
                    // Restricts the log to entries recorded against this one document.
                    sql += " AND (l.document_id = ?)";
                    params.add(new FilterParam(Types.VARCHAR, filter.getDocumentId()));
            }

            // Example: users {a,b} give " AND ( l.user_id = ?  OR l.user_id = ? )", and a and b
            // are added to params in that order.
            if(filter.getUserIds().size() > 0){

                    sql += " AND ";

                    sql += "(";

                    List<String> list = new ArrayList(filter.getUserIds());

                    for(int i = 0 ; i < list.size() ; i++){

                            String uid = list.get(i);

                            if(i > 0){
                                    sql += " OR l.user_id = ? ";
                            }
                            else{
                                    sql += " l.user_id = ? ";
                            }

                            params.add(new FilterParam(Types.VARCHAR, uid));
                    }

                    sql += ")";
            }

            // Same OR pattern as the user filter, matching each requested action by its string
            // form.
            if(filter.getActions().size() > 0){

                    sql += " AND ";

                    sql += "(";

                    List<AuditLogEntry.Action> list = new ArrayList(filter.getActions());

                    for(int i = 0 ; i < list.size() ; i++){

                            String uid = list.get(i).toString();

                            if(i > 0){
                                    sql += " OR l.action = ? ";
                            }
                            else{
                                    sql += " l.action = ? ";
                            }

                            params.add(new FilterParam(Types.VARCHAR, uid));
                    }

                    sql += ")";
            }

            // Same OR pattern again for data types.
            if(filter.getDatatypes().size() > 0){

                    sql += " AND ";

                    sql += "(";

                    List<AuditLogEntry.DataType> list = new ArrayList(filter.getDatatypes());

                    for(int i = 0 ; i < list.size() ; i++){

                            String uid = list.get(i).toString();

                            if(i > 0){
                                    sql += " OR l.datatype = ? ";
                            }
                            else{
                                    sql += " l.datatype = ? ";
                            }

                            params.add(new FilterParam(Types.VARCHAR, uid));
                    }

                    sql += ")";
            }

            // Both bounds are exclusive, and a value of 0 or less means unset. Example: from=1000,
            // to=2000 adds " l.stamp > ? AND l.stamp < ?" and binds 1000 then 2000.
            if(filter.getDateFrom() > 0 || filter.getDateTo() > 0){

                    sql += " AND ";

                    sql += "(";

                    if(filter.getDateFrom() > 0 && filter.getDateTo() > 0){
                            sql += " l.stamp > ? AND l.stamp < ?";

                            // Timestamp params hold epoch milliseconds; binding casts them to Long
                            // and converts them to Timestamp.
                            params.add(new FilterParam(Types.TIMESTAMP, filter.getDateFrom()));
                            params.add(new FilterParam(Types.TIMESTAMP, filter.getDateTo()));
                    }
                    else if(filter.getDateFrom() > 0){
                            sql += " l.stamp > ?";

                            params.add(new FilterParam(Types.TIMESTAMP, filter.getDateFrom()));
                    }
                    else if(filter.getDateTo() > 0){
                            sql += " l.stamp < ?";

                            params.add(new FilterParam(Types.TIMESTAMP, filter.getDateTo()));
                    }

                    sql += ")";
            }
            else{
                    isDateFilter = false;
            }

            //form template filter
            if(filter.getFormTemplateId() != null){
                    // Three fixed strings select groups of cases with no form template: individual
                    // cases with no company and no target group, company cases, and target-group
                    // cases. Any other value is bound as a real form template id.
                    boolean isIndividualCases   = filter.getFormTemplateId().equals("individual-cases");
                    boolean isCompanyCases      = filter.getFormTemplateId().equals("company-cases");
                    boolean isTargetgroupCases	= filter.getFormTemplateId().equals("targetgroup-cases");
                    
                    if(isIndividualCases){
                            sql += " AND (l.document_id IN (SELECT case_id FROM " + TBL_CASES +" WHERE formtemplate_id IS NULL AND company_id IS NULL AND targetgroup_id IS NULL) ) ";
                    }
                    else if(isCompanyCases){
                            sql += " AND (l.document_id IN (SELECT case_id FROM " + TBL_CASES +" WHERE formtemplate_id IS NULL AND company_id IS NOT NULL) ) ";
                    }
                    else if(isTargetgroupCases){
                            sql += " AND (l.document_id IN (SELECT case_id FROM " + TBL_CASES +" WHERE formtemplate_id IS NULL AND targetgroup_id IS NOT NULL) ) ";
                    }
                    else{
                            sql += " AND (l.document_id IN (SELECT case_id FROM " + TBL_CASES +" WHERE formtemplate_id = ?) ) ";
                            params.add(new FilterParam(Types.VARCHAR, filter.getFormTemplateId()));
                    }
            }

            //case template filter
            if(filter.getCaseTemplateId() != null){
                    // Limits the log to cases created from the given case template.
                    sql += " AND (l.document_id IN (SELECT case_id FROM " + TBL_CASES +" WHERE casetemplate_id = ?) ) ";
                    params.add(new FilterParam(Types.VARCHAR, filter.getCaseTemplateId()));
            }

            // Newest entries come first, which together with the row cap below keeps the most
            // recent ones.
            sql += " ORDER BY l.stamp DESC";

            try{
                    con = getConnection();

                    stmt = con.prepareStatement(sql);

                    //without a date range, only the most recent entries are returned
                    if(!isDateFilter){
                            // Example: with no date bounds and 5000 matching rows, only the 1000
                            // newest are returned.
                            stmt.setMaxRows(1000);
                    }

                    int paramCounter = 1;

                    // Binding walks params in insertion order, so position n always receives the
                    // nth FilterParam added above.
                    for(FilterParam param : params){
                            if(param.getDataType() == Types.TIMESTAMP){
                                    Long stamp = (Long)param.getValue();
                                    stmt.setObject(paramCounter, new Timestamp(stamp), param.getDataType());
                            }
                            else{
                                    stmt.setObject(paramCounter, param.getValue(), param.getDataType());
                            }

                            paramCounter++;
                    }

                    rs = stmt.executeQuery();

                    while(rs.next()){

                            // Detailed mode maps rows to DetailedLogEntry, which reads the extra
                            // doctitle and fullname columns; otherwise rows map to plain
                            // AuditLogEntry.
                            if(filter.isDetailedResults()){
                                    log.getEntries().add(new DetailedLogEntry(rs));
                            }
                            else{
                                    log.getEntries().add(new AuditLogEntry(rs));
                            }
                    }
                    rs.close();
            }
            finally{
            
                    closeStatement(stmt);
                    closeConnection(con);
            }

            return log;
        }

        /**
	 * Retrieves the audit history of a case and its application form.
         * READ entries are excluded.
	 * 
	 * @param caseId
	 * @throws java.sql.SQLException
	 */
	public List<DetailedLogEntry> getCaseHistory(String caseId) throws SQLException{
		
		// Matches entries logged against the case id itself, or against the ApplicationForm
		// document whose case_id is this case. The subquery is compared with "=", so it must
		// return at most one row. Every row gets the constant title 'CASE', and the user name
		// comes from a left join, so entries with unknown users still appear.
		Connection con             = null;
		PreparedStatement stmt     = null;
		ResultSet rs               = null;
		
		List<DetailedLogEntry> list = new ArrayList();
		
		String sql = "SELECT l.document_id, l.user_id, l.stamp, l.ip, l.action, l.datatype, fullname, 'CASE' AS doctitle "
				+  "FROM " + TBL_HISTORY + " l LEFT OUTER JOIN " + TBL_USERS + " u ON u.user_id = l.user_id WHERE (l.document_id = ? OR l.document_id = ("
				+ " SELECT document_id FROM " + TBL_DOCUMENTS + " WHERE case_id = ? AND classname = ? )) AND l.action != 'READ' ORDER BY stamp DESC";
		try{
			
			con = getConnection();
			
			stmt = con.prepareStatement(sql);
			stmt.setString(1, caseId);
			stmt.setString(2, caseId);
			// The class column is compared to the fully qualified class name, so only the case's
			// application form document matches.
			stmt.setString(3, ApplicationForm.class.getCanonicalName());
			rs = stmt.executeQuery();
			
			while(rs.next()){
				DetailedLogEntry entry = new DetailedLogEntry(rs);				
				list.add(entry);
			}
			
			// Entries come back newest first; a case with no history yields an empty list.
			rs.close();
		}
		finally{
			
			closeStatement(stmt);
			closeConnection(con);
		}
		
		return list;
	}
	
        
}
