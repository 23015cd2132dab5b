package net.torterex.selfservice.dalc;

import is.hugvit.util.UID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import net.torterex.selfservice.CaseFactory;
import net.torterex.selfservice.ExternalDocumentFactory;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.CheckoutTicket;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.EmailAttachment;
import net.torterex.selfservice.data.EmailRecipient;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Reference;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.filters.CaseListFilter;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.IOUtils;

/**
 * Data access for cases, their memos, emails and external documents, case templates, checkouts and
 * ACL records. Every method opens its own connection and closes it in finally. Writes spanning
 * several statements run through startTransaction and commitTransaction.
 */
public class CaseDalc extends BaseDalc {
	
	static {
		// Registers "cases" under this class's simple name in queryPathMap, so renaming the class
		// changes the key used for it.
		queryPathMap.put(CaseDalc.class.getSimpleName(), "cases");
	}
	
	public void createCase(BaseCase bc) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		// Placeholders are bound by position in this array. Adding or moving a column means
		// shifting every setter index after it.
		String[] cols = new String[] {"case_id", "createdby_id", "organization_id", "gopro_id", "gopro_casenumber", "reference_number", "subject", "body", "is_sent", "is_deleted", "created", "modified", "completed", "classname",
				"formtemplate_id", "status_id", "is_fromgopro", "is_signed", "is_signaturepending", "is_reopened", "is_shared", "is_sensitive", "responsecount", "targetgroup_id", "company_id" ,"casetemplate_id", "contact_id", "modifiedby_id", "completedby_id", "parent_id"};
		String sql = createInsertSQL("ss_cases", cols);
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			String formtemplateId = null;
			String parentId = null;
			String targetgroupId = null;
			boolean isFromGopro = false;
			boolean isShared = false;
			// Form template, shared flag and parent exist only on FormCase; the from-GoPro flag
			// and target group exist only on Case. For any other type these are written as NULL or
			// 0.
			if (bc instanceof FormCase) {
				formtemplateId = ((FormCase)bc).getFormtemplateId();
				isShared = ((FormCase)bc).isShared();
				parentId = ((FormCase)bc).getParentId();
			} else if (bc instanceof Case) {
				isFromGopro = ((Case)bc).isFromGoPro();
				targetgroupId = ((Case)bc).getTargetGroupId();
			}
			stmt.setString(1, bc.getId());
			stmt.setString(2, bc.getCreatedById());
			stmt.setString(3, bc.getOrganizationId());
			stmt.setString(4, bc.getGoProId());
			stmt.setString(5, bc.getGoProCaseNumber());
			stmt.setString(6, bc.getReferenceNumber());
			stmt.setString(7, bc.getSubject());
			stmt.setString(8, bc.getBody());
			stmt.setInt(9, bc.isSent() ? 1 : 0);
			stmt.setInt(10, bc.isDeleted() ? 1 : 0);
			stmt.setTimestamp(11, new Timestamp(bc.getDateCreated()));
			stmt.setTimestamp(12, new Timestamp(bc.getDateModified()));
			// A completed date of 0 means not completed and is stored as NULL rather than as the
			// epoch instant.
			if (bc.getDateCompleted() == 0) {
				stmt.setNull(13, Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(13, new Timestamp(bc.getDateCompleted()));
			}
			// The read methods pass this column to CaseFactory to build the instance. Renaming or
			// moving a case class therefore affects rows already stored.
			stmt.setString(14, bc.getClass().getName());
			stmt.setString(15, formtemplateId);
			stmt.setString(16, bc.getStatusId());
			stmt.setInt(17, isFromGopro ? 1 : 0);
			stmt.setInt(18, bc.isSigned() ? 1 : 0);
			stmt.setInt(19, bc.isSignaturePending() ? 1 : 0);
			// Only updateCase writes the instance's own reopened flag.
			stmt.setInt(20, 0); // init as not reopened
			stmt.setInt(21, isShared ? 1 : 0);
			stmt.setInt(22, bc.isPersonalSensitive() ? 1 : 0);
			stmt.setInt(23, bc.getResponseCount());
			stmt.setString(24, targetgroupId);
			stmt.setString(25, bc.getCompanyId());
			stmt.setString(26, bc.getCaseTemplateId());
			stmt.setString(27, bc.getContactId());
			stmt.setString(28, bc.getModifiedById());
			stmt.setString(29, bc.getCompletedById());
			stmt.setString(30, parentId);
			stmt.executeUpdate();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}		
	}
	
	public BaseCase getCase(String caseId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BaseCase bc = null;
		String sql = getQuery("getCase");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, caseId);
			// The stored query takes the case id first and then the user context id four times;
			// these bindings must match its placeholders. Returns null when no row is found.
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			// The case is either a Case or a FormCase object, use instance factory to get spot on instance.
			if (rs.next()) {
				bc = CaseFactory.getInstance(rs.getString("classname"), rs);				
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return bc;
	}
	
	public BaseCase getCaseByGoProId(String goproDocumentId, String organizationId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BaseCase bc = null;
		// The variant with an organization id has one more placeholder, which shifts the four
		// user-context bindings to positions 3 to 6. The GoPro id is bound as given, without
		// hyphen normalisation.
		String sql = (organizationId != null) ? getQuery("getCaseByGoProIdAndOid") : getQuery("getCaseByGoProId");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, goproDocumentId);
			if (organizationId != null) {
				stmt.setString(2, organizationId);
				stmt.setString(3, userContextId);
				stmt.setString(4, userContextId);
				stmt.setString(5, userContextId);
				stmt.setString(6, userContextId);
			} else {
				stmt.setString(2, userContextId);
				stmt.setString(3, userContextId);
				stmt.setString(4, userContextId);
				stmt.setString(5, userContextId);
			}
			rs = stmt.executeQuery();
			// The case is either a Case or a FormCase object, use instance factory to get spot on instance.
			if (rs.next()) {
				bc = CaseFactory.getInstance(rs.getString("classname"), rs);				
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return bc;
	}
	
	public void updateCase(BaseCase bc) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		// case_id is the last column and is bound last as the row key. organization_id,
		// reference_number, created, classname, is_fromgopro and responsecount are not written
		// here and keep their stored values; responsecount changes through updateResponseCount.
		String[] cols = new String[] {"gopro_id", "gopro_casenumber", "subject", "body", "is_sent", "is_deleted", "modified", "completed", "formtemplate_id", "status_id", "targetgroup_id", "company_id", "casetemplate_id", "is_signed",
				"is_signaturepending", "is_reopened", "is_shared", "is_sensitive", "contact_id", "modifiedby_id", "completedby_id", "createdby_id", "parent_id", "case_id"};
		String sql = createUpdateSQL("ss_cases", cols);				
		
		try {   
			String formtemplateId = null;
			String parentId = null;
			String targetgroupId = null;
			boolean isShared = false;
			// The same subtype split as in createCase; fields of the other subtype are written as
			// NULL or false.
			if (bc instanceof FormCase) {
				formtemplateId = ((FormCase)bc).getFormtemplateId();
				isShared = ((FormCase)bc).isShared();
				parentId = ((FormCase)bc).getParentId();
			} else if (bc instanceof Case) {
				targetgroupId = ((Case)bc).getTargetGroupId();
			}
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, bc.getGoProId());
			stmt.setString(2, bc.getGoProCaseNumber());
			stmt.setString(3, bc.getSubject());
			stmt.setString(4, bc.getBody());
			stmt.setInt(5, bc.isSent() ? 1 : 0);
			stmt.setInt(6, bc.isDeleted() ? 1 : 0);
			stmt.setTimestamp(7, new Timestamp(bc.getDateModified()));
			// A 0 here also clears any completion date stored earlier.
			if (bc.getDateCompleted() == 0) {
				stmt.setNull(8, Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(8, new Timestamp(bc.getDateCompleted()));
			}				
			stmt.setString(9, formtemplateId);
			stmt.setString(10, bc.getStatusId());
			stmt.setString(11, targetgroupId);
			stmt.setString(12, bc.getCompanyId());
			stmt.setString(13, bc.getCaseTemplateId());
			stmt.setInt(14, bc.isSigned() ? 1 : 0);
			stmt.setInt(15, bc.isSignaturePending() ? 1 : 0);
			stmt.setInt(16, bc.isReOpened() ? 1 : 0);
			stmt.setInt(17, isShared ? 1 : 0);
			stmt.setInt(18, bc.isPersonalSensitive() ? 1 : 0);
			stmt.setString(19, bc.getContactId());
			stmt.setString(20, bc.getModifiedById());
			stmt.setString(21, bc.getCompletedById());
			stmt.setString(22, bc.getCreatedById());
			stmt.setString(23, parentId);
			stmt.setString(24, bc.getId());
			stmt.executeUpdate();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Creates an external (or sub-)document in the database. All the external documents are stored within the
	 * ss_documents table, and thus classe deriving from the ExternalDocument class can be directly created with this method.
	 * @param doc The ExternalDocument to create in the database.
	 * @throws SQLException Possible error from the database.
	 */
	public void createExternalDocument(ExternalDocument doc) throws SQLException {
		Connection con = null;
		PreparedStatement stmtStream = null;
		PreparedStatement stmt = null;
		String[] colsStream = new String[] {"stream_id", "stream"};
		String[] colsDocs = new String[] {"document_id", "case_id", "parent_id", "gopro_id", "subject", "body", "is_sent", 
				"filesize", "filename", "mimetype", "stream_id", "is_deleted", "created", "modified", "completed", "classname", "is_fromgopro",
				"createdby_id", "status_id", "savecounter", "responsecount", "modifiedby_id", "completedby_id", "is_signed", "is_signaturepending", "is_sensitive"};
		// A fresh stream id is generated on each call. The stream row is inserted first so the
		// document row can reference it through stream_id.
		String streamId = UID.getUID();
		
		try {
			// Both inserts share one transaction, so a failed document insert also discards the
			// stream row.
			con = this.startTransaction();

			// create the stream record in the streams table
			String sql = createInsertSQL("ss_streams", colsStream);
			stmtStream = con.prepareStatement(sql);
			stmtStream.setString(1, streamId);
			// getStream() must be non-null; an empty array stores a zero-length stream. The
			// filesize column comes from getFilesize(), not from this array's length.
			stmtStream.setBinaryStream(2, new ByteArrayInputStream(doc.getStream()), doc.getStream().length);
			stmtStream.execute();

			sql = createInsertSQL("ss_documents", colsDocs);
			stmt = con.prepareStatement(sql);
			stmt.setString(1, doc.getId());
			stmt.setString(2, doc.getCaseId());
			stmt.setString(3, doc.getParentId());
			stmt.setString(4, doc.getGoProId());
			stmt.setString(5, doc.getSubject());
			stmt.setString(6, doc.getBody());
			stmt.setInt(7, doc.isSent() ? 1 : 0);
			stmt.setLong(8, doc.getFilesize());
			stmt.setString(9, doc.getFilename());
			stmt.setString(10, doc.getMimetype());
			stmt.setString(11, streamId);
			stmt.setInt(12, doc.isDeleted() ? 1 : 0);
			stmt.setTimestamp(13, new Timestamp(doc.getDateCreated()));
			stmt.setTimestamp(14, new Timestamp(doc.getDateModified()));
			if (doc.getDateCompleted() == 0) {
				stmt.setNull(15, Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(15, new Timestamp(doc.getDateCompleted()));
			}
			// The runtime class name is stored here and later handed to ExternalDocumentFactory by
			// the read methods. Renaming or moving a document class therefore affects rows already
			// stored.
			stmt.setString(16, doc.getClass().getName());
			stmt.setInt(17, doc.isFromGoPro() ? 1 : 0);
			stmt.setString(18, doc.getCreatedById());
			stmt.setString(19, doc.getStatusId());
			stmt.setInt(20, doc.getSaveCounter());
			stmt.setInt(21, doc.getResponseCount());
			stmt.setString(22, doc.getModifiedById());
			stmt.setString(23, doc.getCompletedById());
			boolean isSigned = false, isSignaturePending = false;
			// Signing flags exist only on Attachment; other document types are written with 0.
			if (doc instanceof Attachment) {
				isSigned = ((Attachment)doc).isSigned();
				isSignaturePending = ((Attachment)doc).isSignaturePending();
			}
			stmt.setInt(24, isSigned ? 1 : 0);
			stmt.setInt(25, isSignaturePending ? 1 : 0);
			stmt.setInt(26, doc.isPersonalSensitive() ? 1 : 0);
			stmt.execute();
			this.commitTransaction();			
		} catch (SQLException ex) {
			if (con != null)
				con.rollback();
			throw ex;
		} finally {
			this.closeStatement(stmt);				
			this.closeStatement(stmtStream);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Creates a memo (sub-document) into the database.
	 * @param memo The memo to create.
	 * @throws SQLException Possible error from the database.
	 */
	public void createMemo(Memo memo) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		// Bound by position in this array; the setter indices below must follow it.
		String[] cols = new String[] {"memo_id", "case_id", "parent_id", "gopro_id", "createdby_id", "status_id", "subject", "body", "savecounter", "responsecount", 
				"is_sent", "is_fromgopro", "is_deleted", "created", "modified", "completed", "modifiedby_id", "completedby_id", "is_sensitive"};
		String sql = createInsertSQL("ss_memos", cols);
		
		try {
			con =  this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, memo.getId());
			stmt.setString(2, memo.getCaseId());
			stmt.setString(3, memo.getParentId());
			stmt.setString(4, memo.getGoProId());
			stmt.setString(5, memo.getCreatedById());
			stmt.setString(6, memo.getStatusId());
			stmt.setString(7, memo.getSubject());
			stmt.setString(8, memo.getBody());
			stmt.setInt(9, memo.getSaveCounter());
			stmt.setInt(10, memo.getResponseCount());			
			stmt.setInt(11, memo.isSent() ? 1 : 0);
			stmt.setInt(12, memo.isFromGoPro() ? 1 : 0);
			stmt.setInt(13, memo.isDeleted() ? 1 : 0);
			stmt.setTimestamp(14, new Timestamp(memo.getDateCreated()));
			stmt.setTimestamp(15, new Timestamp(memo.getDateModified()));
			if (memo.getDateCompleted() == 0) {
				stmt.setNull(16, Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(16, new Timestamp(memo.getDateCompleted()));
			}
			stmt.setString(17, memo.getModifiedById());
			stmt.setString(18, memo.getCompletedById());
			stmt.setInt(19, memo.isPersonalSensitive() ? 1 : 0);
			stmt.executeUpdate();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Updates an already existing memo in the database with the provided Memo instance (memoId must be set).
	 * @param memo The memo instance to update.
	 * @throws SQLException Possible error from the database.
	 */
	public void updateMemo(Memo memo) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		// case_id, createdby_id, is_fromgopro and created are not listed and keep their stored
		// values.
		String[] cols = new String[] {"gopro_id", "parent_id", "status_id", "subject", "body", 
				"savecounter", "responsecount", "is_sent", "is_deleted", "is_sensitive", "modified", "completed", "modifiedby_id", "completedby_id", "memo_id"};
		String sql = createUpdateSQL("ss_memos", cols);
		
		try {			
			con =  this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, memo.getGoProId());
			stmt.setString(2, memo.getParentId());
			stmt.setString(3, memo.getStatusId());
			stmt.setString(4, memo.getSubject());
			stmt.setString(5, memo.getBody());
			stmt.setInt(6, memo.getSaveCounter());
			stmt.setInt(7, memo.getResponseCount());
			stmt.setInt(8, memo.isSent() ? 1 : 0);
			stmt.setInt(9, memo.isDeleted() ? 1 : 0);
			stmt.setInt(10, memo.isPersonalSensitive() ? 1 : 0);
			stmt.setTimestamp(11, new Timestamp(memo.getDateModified()));
			if (memo.getDateCompleted() == 0) {
				stmt.setNull(12, Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(12, new Timestamp(memo.getDateCompleted()));
			}
			stmt.setString(13, memo.getModifiedById());
			stmt.setString(14, memo.getCompletedById());
			stmt.setString(15, memo.getId());
			stmt.executeUpdate();			
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Updates an already existing external document in the database with the provided ExternalDocument instance (id must be set).
	 * The stored stream of the document is replaced with the stream of the instance as well.
	 * @param doc The document instance to update.
	 * @throws SQLException Possible error from the database.
	 */
	public void updateExternalDocument(final ExternalDocument doc) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
        PreparedStatement stmtStream = null;
		// Bound by position; the document_id key comes last. created, classname and stream_id are
		// not listed and keep their stored values.
		String[] cols = new String[] {"case_id", "gopro_id", "parent_id", "createdby_id", "status_id", "subject", "body", 
				"is_sent", "is_fromgopro", "filesize", "filename", "mimetype", "is_deleted", "modified", "completed", "savecounter", "responsecount", "modifiedby_id", "completedby_id", "is_signed", "is_signaturepending", "is_sensitive", "document_id"};
		String sql = createUpdateSQL("ss_documents", cols);
		
		try {			
			// The document row and its stream are written in one transaction, and a failure in
			// either rolls back both.
			con = this.startTransaction();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, doc.getCaseId());
			stmt.setString(2, doc.getGoProId());
			stmt.setString(3, doc.getParentId());
			stmt.setString(4, doc.getCreatedById());
			stmt.setString(5, doc.getStatusId());
			stmt.setString(6, doc.getSubject());
			stmt.setString(7, doc.getBody());
			stmt.setInt(8, doc.isSent() ? 1 : 0);
			stmt.setInt(9, doc.isFromGoPro() ? 1 : 0);
			stmt.setLong(10, doc.getFilesize());
			stmt.setString(11, doc.getFilename());
			stmt.setString(12, doc.getMimetype());
			stmt.setInt(13, doc.isDeleted() ? 1 : 0);
			stmt.setTimestamp(14, new Timestamp(doc.getDateModified()));
			if (doc.getDateCompleted() == 0) {
				stmt.setNull(15, Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(15, new Timestamp(doc.getDateCompleted()));
			}
			stmt.setInt(16, doc.getSaveCounter());
			stmt.setInt(17, doc.getResponseCount());
			stmt.setString(18, doc.getModifiedById());
			stmt.setString(19, doc.getCompletedById());
			boolean isSigned = false, isSignaturePending = false;
			// Only Attachment carries signing state; every other ExternalDocument type is stored
			// with both flags 0.
			if (doc instanceof Attachment) {
				isSigned = ((Attachment)doc).isSigned();
				isSignaturePending = ((Attachment)doc).isSignaturePending();
			}
			stmt.setInt(20, isSigned ? 1 : 0);
			stmt.setInt(21, isSignaturePending ? 1 : 0);
			stmt.setInt(22, doc.isPersonalSensitive() ? 1 : 0);
			stmt.setString(23, doc.getId());
			stmt.executeUpdate();
			
			// Update the stream in the database:
            boolean isMSSQL = "Microsoft SQL Server".equalsIgnoreCase(this.getSqlServiceType(con));
            // SQL Server and the other dialect use different UPDATE-with-join syntax, hence two
            // statements. Both locate the stream row through the document's stream_id, so the
            // stream_id link itself never changes here.
            if (isMSSQL) {
                sql = "UPDATE ss_streams SET stream = ? FROM ss_documents d JOIN ss_streams s ON d.stream_id  = s.stream_id WHERE d.document_id = ?";
            } else {
                sql = "UPDATE ss_streams s JOIN ss_documents d ON d.stream_id = s.stream_id SET s.stream = ? WHERE d.document_id = ?";
            }
            stmtStream = con.prepareStatement(sql);
            // getStream() must not be null, since its length is passed as the stream length.
            stmtStream.setBinaryStream(1, new ByteArrayInputStream(doc.getStream()), doc.getStream().length);
            stmtStream.setString(2, doc.getId());
            stmtStream.executeUpdate();
            this.commitTransaction();
		} catch (SQLException ex) {
			if (con != null)
				con.rollback();
			throw ex;
		} finally {			
			this.closeStatement(stmt);
			this.closeStatement(stmtStream);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Fetches all cases from the database of a given user.
	 * @param userId The identifier of the user to fetch cases for.
	 * @return A list of BaseCase instances.
	 * @throws SQLException Possible error from the database.
	 */
	public List<BaseCase> getCases(String userId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BaseCase> caseList = new ArrayList<BaseCase>(); 
		String sql = getQuery("getCases");

		try {
			con =  this.getConnection();
			stmt = con.prepareStatement(sql);
			// The stored query takes the user id four times.
			stmt.setString(1, userId);
			stmt.setString(2, userId);
			stmt.setString(3, userId);
			stmt.setString(4, userId);
			rs = stmt.executeQuery();
			BaseCase bc;
			while (rs.next()) {
				bc = CaseFactory.getInstance(rs.getString("classname"), rs);
				caseList.add(bc);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return caseList;
	}
	
	/**
	 * This method fetches all cases respecting the row limiting and filtering.
	 * @param userId The user's GUID that explicitly declares who the user is.
	 * @param filter Represents the current filter passed along from the UI.
	 * @return A list of all the cases the user has access to.
	 * @throws SQLException
	 */
	public List<BaseCase> getCases(String userId, CaseListFilter filter) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		
		try {
			con = this.getConnection();
			boolean isMSSQL = "Microsoft SQL Server".equalsIgnoreCase(this.getSqlServiceType(con));
			// Each parameter consists of an object reference that represents the value being set and
			// its SQL data type.
			List<FilterParam> paramList = new ArrayList<FilterParam>();
			List<BaseCase> caseList = new ArrayList<BaseCase>(); 
			// The MSSQL variant is used only when row filtering is on. Otherwise both databases
			// share the plain query and no range values are bound.
			String sql = (isMSSQL && filter.isRowFilterEnabled()) ? getQuery("getCasesLimitedMSSQL") : getQuery("getCasesLimited");
			
			// Add base parts of the WHERE clause of the query (boolean logic based).
			if (!filter.isSecondary()) {
				sql += " AND c.parent_id IS NULL ";
			}
			if (!filter.isDeleted()) {
				sql += " AND c.is_deleted = 0 ";
			}
			if (StringUtil.isValid(filter.getFormTemplateId())) {
				sql += " AND c.formtemplate_id = ? ";
			}
			if (StringUtil.isValid(filter.getCaseTemplateId())) {
				sql += " AND c.casetemplate_id = ? ";
			}
			// Add the dynamic list of status identifiers (the split values) that are being filtered by.
			if (!filter.getStatusList().isEmpty()) {
				// Each status gets its own placeholder joined with OR. For example, two statuses
				// yield " AND (c.status_id = ? OR c.status_id = ? ) ". The parentheses keep the OR
				// from escaping the preceding AND conditions.
				sql += String.format(" AND (%s) ", filter.getStatusList().stream().map(v -> "c.status_id = ? ").collect(Collectors.joining("OR ")));
			}
			// ORDER BY is appended after every WHERE condition and before LIMIT, so no condition
			// may be appended after this line.
			sql += String.format(" ORDER BY c.modified %s ", (filter.isSortDescending()) ? "DESC" : "ASC");
			// For all SQL except MSSQL we can use the LIMIT command to limit the row count, MSSQL
			// uses its own query with the row range as parameters.
			if (!isMSSQL && filter.isRowFilterEnabled()) {
				sql += " LIMIT ?,? ";
			}
			
			// Create the JDBC prepared statement and add all the necessary parameters in query order.
			stmt = con.prepareStatement(sql);
			// Values are bound strictly in the order their placeholders appear in the final SQL
			// text. Every condition appended above needs a matching add here at the same position,
			// or later values shift onto the wrong placeholders.
			paramList.add(new FilterParam(Types.VARCHAR, userId));
			paramList.add(new FilterParam(Types.VARCHAR, userId));
			paramList.add(new FilterParam(Types.VARCHAR, userId));
			paramList.add(new FilterParam(Types.VARCHAR, userId));
			// The MSSQL row-range values are added right after the four user ids and before any
			// filter value, so the MSSQL query's range placeholders must sit there. The LIMIT
			// placeholders of other databases are at the very end of the text instead.
			if (isMSSQL && filter.isRowFilterEnabled()) {
				// Worked example: startRow 20 and maxRows 10 give endRow 30, so the MSSQL query
				// receives 20 and 30, while the LIMIT form further down receives 20 and 10 (offset
				// and count).
				int endRow = filter.getStartRow() + filter.getMaxRows();
				paramList.add(new FilterParam(Types.INTEGER, Integer.valueOf(filter.getStartRow())));
				paramList.add(new FilterParam(Types.INTEGER, Integer.valueOf(endRow)));
			}
			if (StringUtil.isValid(filter.getFormTemplateId())) {
				paramList.add(new FilterParam(Types.VARCHAR, filter.getFormTemplateId()));
			}
			if (StringUtil.isValid(filter.getCaseTemplateId())) {
				paramList.add(new FilterParam(Types.VARCHAR, filter.getCaseTemplateId()));
			}
			if (!filter.getStatusList().isEmpty()) {
				for (String statusId : filter.getStatusList()) {				
					paramList.add(new FilterParam(Types.VARCHAR, statusId));
				}				
			}
			if (!isMSSQL && filter.isRowFilterEnabled()) {
				paramList.add(new FilterParam(Types.INTEGER, Integer.valueOf(filter.getStartRow())));
				paramList.add(new FilterParam(Types.INTEGER, Integer.valueOf(filter.getMaxRows())));					
			}
			
			// Set the parameters of the prepared statement from the list (JDBC parameters are 1-based).
			int paramCounter = 1;
			for (FilterParam param : paramList) {
				stmt.setObject(paramCounter++, param.getValue(), param.getDataType());
			}
			rs = stmt.executeQuery();
			BaseCase bc;
			while (rs.next()) {
				bc = CaseFactory.getInstance(rs.getString("classname"), rs);
				caseList.add(bc);
			}
			rs.close();
			return caseList;
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * This method fetches the count of case similar to the main case list query. Note that the count only
	 * respects the filter itself, no limiting or ordering is made as that would make the count method inaccurate.
	 * @param userId The user's ID to get count for
	 * @param filter The filter existing so the correct count is returned
	 * @return The calculated count of cases that the filter would return using the columns
	 * @throws SQLException
	 */
	public int getCaseCount(String userId, CaseListFilter filter) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays 0 when the query returns no row.
		int counter = 0;
		try {
			con = this.getConnection();
			// Each parameter consists of an object reference that represents the value being set and
			// its SQL data type.
			List<FilterParam> paramList = new ArrayList<FilterParam>();
			// The count query is just an adjusted version of the main query for list data. Note that
			// the limiting and ordering is removed as aggregate clauses are used and thus both are not possible.
			String sql = getQuery("getCasesLimited");
			// The count query is derived by text replacement, so the stored query must select
			// exactly "c.*". Every occurrence of that text is replaced.
			sql = sql.replace("c.*", "count(c.case_id) AS counter");
			
			// Add base parts of the WHERE clause of the query (boolean logic based).
			if (!filter.isSecondary()) {
				sql += " AND c.parent_id IS NULL ";
			}
			if (!filter.isDeleted()) {
				sql += " AND c.is_deleted = 0 ";
			}
			if (StringUtil.isValid(filter.getFormTemplateId())) {
				sql += " AND c.formtemplate_id = ? ";
			}
			if (StringUtil.isValid(filter.getCaseTemplateId())) {
				sql += " AND c.casetemplate_id = ? ";
			}
			// Add the dynamic list of status identifiers (the split values) that are being filtered by.
			if (!filter.getStatusList().isEmpty()) {
				sql += String.format(" AND (%s) ", filter.getStatusList().stream().map(v -> "c.status_id = ? ").collect(Collectors.joining("OR ")));
			}
			
			// Create the JDBC prepared statement and add all the necessary parameters in query order.
			stmt = con.prepareStatement(sql);
			// Same binding order as the list query but without a row range, so the placeholder
			// count is four plus the filter values.
			paramList.add(new FilterParam(Types.VARCHAR, userId));
			paramList.add(new FilterParam(Types.VARCHAR, userId));
			paramList.add(new FilterParam(Types.VARCHAR, userId));
			paramList.add(new FilterParam(Types.VARCHAR, userId));
			if (StringUtil.isValid(filter.getFormTemplateId())) {
				paramList.add(new FilterParam(Types.VARCHAR, filter.getFormTemplateId()));
			}
			if (StringUtil.isValid(filter.getCaseTemplateId())) {
				paramList.add(new FilterParam(Types.VARCHAR, filter.getCaseTemplateId()));
			}
			if (!filter.getStatusList().isEmpty()) {
				for (String statusId : filter.getStatusList()) {				
					paramList.add(new FilterParam(Types.VARCHAR, statusId));
				}				
			}
			
			// Set the parameters of the prepared statement from the list (JDBC parameters are 1-based).
			int paramCounter = 1;
			for (FilterParam param : paramList) {
				stmt.setObject(paramCounter++, param.getValue(), param.getDataType());
			}
			rs = stmt.executeQuery();
			// The count query returns a single row that holds the count
			if (rs.next()) {
				counter = rs.getInt("counter");
			}
			rs.close();
			return counter;
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Fetches all cases that have a given parent case.
	 * @param parentId The identifier in GUID form of the parent case.
	 * @return A list of BaseCase instances
	 * @throws SQLException
	 */
	public List<BaseCase> getCasesByParentId(String parentId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BaseCase> caseList = new ArrayList<BaseCase>(); 
		String sql = getQuery("getCasesByParentId");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, parentId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			BaseCase bc;
			while (rs.next()) {
				bc = CaseFactory.getInstance(rs.getString("classname"), rs);				
				caseList.add(bc);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return caseList;
	}
	
	/**
	 * Fetches all cases of a certain form template type.
	 * @param userId Not used by the query.
	 * @param templateId The identifier of the form template.
	 * @return A list of FormCase instances.
	 * @throws SQLException Possible error from the database.
	 */
	public List<FormCase> getCasesByFormTemplate(String userId, String templateId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<FormCase> caseList = new ArrayList<FormCase>();
		String sql = getQuery("getCasesByFormTemplate");

		try {
			con =  this.getConnection();			
			stmt = con.prepareStatement(sql);
			stmt.setString(1, templateId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();			
			BaseCase bc;
			while (rs.next()) {
				// The case is either a Case or a FormCase object, use instance factory to get spot on instance.
				bc = CaseFactory.getInstance(rs.getString("classname"), rs);
				// Every row returned for the template must map to a FormCase; any other stored
				// class makes this cast throw ClassCastException.
				caseList.add((FormCase)bc);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return caseList;
	}	
	
	/**
	 * Fetches all memos from the case identifier.
	 * @param caseId The GUID of the case to fetch memos for.
	 * @return A list of all memos tied to the case.
	 * @throws SQLException Possible error from the database.
	 */
	public List<SubDocument> getMemos(String caseId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SubDocument> list = new ArrayList<SubDocument>();
		String sql = getQuery("getMemos");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, caseId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Memo memo = new Memo(rs);
				// statusname and authorName come from this stored query; the single-memo lookups
				// do not set them.
				memo.setStatusText(rs.getString("statusname"));
				memo.setAuthorName(rs.getString("authorName"));
				list.add(memo);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Returns all external documents (including attachments) from a a given case identifier. If the
	 * includeStream is set to true the steams will be returned as well (use with caution).
	 * @param caseId The GUID of the case to get all docs for.
	 * @param includeStream Should the streams be returned in the database?
	 * @return A list of the external documents found. Empty list if none exists.
	 * @throws SQLException Possible error from the database.
	 * @throws IOException Possible error reading the InputStream from the database.
	 */
	public List<SubDocument> getExternalDocuments(String caseId, boolean includeStream, String userContextId) throws SQLException, IOException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SubDocument> list = new ArrayList<SubDocument>();
		String sql = getQuery("getExternalDocuments");

		// If the stream should not be returned we have to strip out the s.stream column to save memory.
		if (!includeStream) {
			// This relies on the stored query containing the literal text "s.stream," including
			// the comma. If that text changes, the stream column stays in the select list and is
			// loaded anyway.
			sql = sql.replace("s.stream,", "");
		}
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, caseId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String className = rs.getString("classname");
				SubDocument doc = ExternalDocumentFactory.getInstance(className, rs);
				doc.setStatusText(rs.getString("statusname"));
				doc.setAuthorName(rs.getString("authorName"));
				if (doc instanceof ExternalDocument) {
					// The stream is read only for ExternalDocument instances and only when
					// requested. Without includeStream the column was removed above, and reading
					// it would throw SQLException.
					if (includeStream) {
						InputStream is = rs.getBinaryStream("stream");
						byte[] bytes = IOUtils.toByteArray(is);
						is.close();
						((ExternalDocument)doc).setStream(bytes);
					}
				}				
				list.add(doc);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Returns a Memo instance from the database identifier.
	 * @param documentId The 32 character GUID of the memo.
	 * @return The Memo instance
	 * @throws SQLException Possible error from the database.
	 */
	public Memo getMemo(String documentId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Memo memo = null;
		String sql = getQuery("getMemo");

		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, documentId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();			
			if (rs.next()) {
				memo = new Memo(rs);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return memo;
	}
	
	/**
	 * Get the Memo instance from the GoPro document GUID.
	 * @param documentId The GUID (in string format) of the document. Can be either with or without hyphens.
	 * @param userContextId The user context identifier (user to get the Memo for).
	 * @return The memo instance.
	 * @throws SQLException Possible error from the database.
	 */
	public Memo getMemoByGoProId(String documentId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Memo memo = null;
		String sql = getQuery("getMemoByGoProId");

		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// Both forms of the id are bound, so the memo is found whichever form was stored.
			stmt.setString(1, getUUIDHyphened(documentId));
			stmt.setString(2, getUUIDStripped(documentId));
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			stmt.setString(6, userContextId);
			rs = stmt.executeQuery();			
			if (rs.next()) {
				memo = new Memo(rs);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return memo;
	}
	
	/**
	 * Simple fetcher of Email (subdocument) by GoPro id. Note that this does not use the normal
	 * query to fetch emails from SelfService.
	 * The parameter is tested with and without hyphens in GUID and the first result is returned.
	 * @param documentId The GoPro identifier of the email to fetch.
	 * @return The Email instance found if any.
	 * @throws SQLException Possible error from the database.
	 */
	public Email getEmailByGoProId(String documentId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Email email = null;
		String sql = "SELECT e.email_id, e.case_id, e.parent_id, e.gopro_id, e.createdby_id, e.status_id," + 
				"e.subject, e.body, e.fromname, e.fromemail, e.savecounter, e.responsecount, e.is_sent, e.is_sensitive, e.is_fromgopro, e.is_deleted, e.created, e.modified, e.completed, " + 
				"e.modifiedby_id, e.completedby_id " + 
				"FROM ss_emails e " + 
				"WHERE e.gopro_id = ? OR e.gopro_id = ?";

		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// Both id forms are tried. Unlike the stored queries, this binds no user context id,
			// and only the first matching row is used.
			stmt.setString(1, getUUIDStripped(documentId));
			stmt.setString(2, getUUIDHyphened(documentId));
			rs = stmt.executeQuery();			
			if (rs.next()) {
				email = new Email(rs);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return email;
	}
	
	/**
	 * Base type non-empty implementation to fetch external documents. The including of streams
	 * lets the developer decide if the stream should be fetched as well.
	 * @param documentId The 32 character identifier of the document in GUID.
	 * @param includeStream Should the stream of the document be returned as well from the database? (use with caution)
	 * @return The ExternalDocument instance or null if not found.
	 * @throws SQLException Thrown from the database framework.
	 * @throws IOException Thrown when reading the stream if it fails.
	 */
	public ExternalDocument getExternalDocument(String documentId, boolean includeStream, String userContextId) throws SQLException, IOException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ExternalDocument doc = null;
		// Only the stream variant of the query selects the stream column read below.
		String sql = (includeStream ? getQuery("getExternalDocumentStream") : getQuery("getExternalDocument"));

		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, documentId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				String className = rs.getString("classname");
				doc = ExternalDocumentFactory.getInstance(className, rs);				
				// The stream is read only when the factory produced an instance; a null from the
				// factory is returned as null.
				if (doc != null) {
					if (includeStream) {
						InputStream is = rs.getBinaryStream("stream");
						byte[] bytes = IOUtils.toByteArray(is);
						is.close();
						doc.setStream(bytes);
					}
				}
			}
			rs.close();
			return doc;
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
	}
	
	/**
	 * Fetches an external doc instance determined down to the GoPro document identifier. This method
	 * will query the database both with and without hypens in the GUID. Note that this call will only
	 * return the first attachment (document) found with that GoPro identifier.
	 * @param goproDocumentId The GoPro identifier of the document, with or without hyphens.
	 * @param includeStream Should the stream of the document be returned as well?
	 * @return The ExternalDocument instance or null if not found.
	 * @throws SQLException Possible error from the database.
	 * @throws IOException Thrown when reading the stream if it fails.
	 */
	public ExternalDocument getExternalDocumentByGoProId(final String goproDocumentId, boolean includeStream, String userContextId) throws SQLException, IOException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ExternalDocument doc = null;
		// Same rule as getExternalDocument: the stream column exists only in the stream variant.
		String sql = (includeStream ? getQuery("getExternalDocumentByGoProIdStream") : getQuery("getExternalDocumentByGoProId"));

		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// Both the hyphened and the stripped form are bound, so the row matches whichever form
			// was stored. Only the first matching row is used.
			stmt.setString(1, getUUIDHyphened(goproDocumentId));
			stmt.setString(2, getUUIDStripped(goproDocumentId));
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			stmt.setString(6, userContextId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				String className = rs.getString("classname");
				doc = ExternalDocumentFactory.getInstance(className, rs);				
				if (doc != null) {
					if (includeStream) {
						InputStream is = rs.getBinaryStream("stream");
						byte[] bytes = IOUtils.toByteArray(is);
						is.close();
						doc.setStream(bytes);
					}
				}
			}
			rs.close();
			return doc;
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
	}
	
	/**
	 * Marks a memo as deleted in the database. Does not actually remove the row.
	 * @param doc The memo to mark as deleted (id must be set).
	 * @throws SQLException Possible error from the database.
	 */
	public void deleteMemo(Memo doc) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] {"is_deleted", "modified", "memo_id"};
		String sql = createUpdateSQL("ss_memos", cols);
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// The flag comes from the instance, so the caller must set it before calling. The same
			// call with the flag false clears the deletion again.
			stmt.setInt(1, doc.isDeleted() ? 1 : 0);
			stmt.setTimestamp(2, new Timestamp(doc.getDateModified()));
			stmt.setString(3, doc.getId());
			stmt.executeUpdate();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Marks an email as deleted in the database. Does not actually remove the row.
	 * @param doc The email to mark as deleted (id must be set).
	 * @throws SQLException Possible error from the database.
	 */
	public void deleteEmail(Email doc) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] {"is_deleted", "modified", "email_id"};
		String sql = createUpdateSQL("ss_emails", cols);
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// As with memos, the stored flag is whatever the instance holds.
			stmt.setInt(1, doc.isDeleted() ? 1 : 0);
			stmt.setTimestamp(2, new Timestamp(doc.getDateModified()));
			stmt.setString(3, doc.getId());
			stmt.executeUpdate();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Marks an external (sub-)document (attachment) as deleted in the database. The document entries are always stored within the same ss_documents table
	 * so any type of class deriving from the base ExternalDocument object type can actually be provided.
	 * @param doc The external document to delete.
	 * @throws SQLException
	 */
	public void deleteExternalDocument(ExternalDocument doc) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] {"is_deleted", "modified", "document_id"};
		String sql = createUpdateSQL("ss_documents", cols);
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// As with memos, the stored flag is whatever the instance holds, for any
			// ExternalDocument subclass.
			stmt.setInt(1, doc.isDeleted() ? 1 : 0);
			stmt.setTimestamp(2, new Timestamp(doc.getDateModified()));
			stmt.setString(3, doc.getId());
			stmt.executeUpdate();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Updates the status of the given case in the database (status_id will be updated to the one in
	 * the instance).
	 * @param bc The BaseCase to update in the database.
	 * @return True if exactly 1 row was updated.
	 * @throws SQLException Possible error from the database.
	 */
	public boolean updateCaseStatus(BaseCase bc) throws SQLException, SelfServiceException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sql = createUpdateSQL("ss_cases", new String[] {"status_id", "modified", "case_id"});

		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, bc.getStatusId());
			stmt.setTimestamp(2, new Timestamp(bc.getDateModified()));
			stmt.setString(3, bc.getId());
			// Returns false when no row has the id, and also when more than one row matches.
			return (stmt.executeUpdate() == 1);
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Updates the status of the given subdocument (ExternalDocument, Memo or Email) in the database. Status will be set to doc's statusId property and the
	 * modification date will be set to the datemodified property of doc.
	 * @param doc The document being updated.
	 * @throws SQLException Possible error from the database.
	 */
	public void updateSubdocumentStatus(SubDocument doc) throws SQLException, SelfServiceException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sql = "";
		
		// The type is checked before a connection is opened, so an unsupported type throws without
		// touching the database. Every ExternalDocument subclass goes to ss_documents.
		if (doc instanceof ExternalDocument) {
			sql = createUpdateSQL("ss_documents", new String[] {"status_id", "modified", "document_id"});
		} else if (doc instanceof Memo) {
			sql = createUpdateSQL("ss_memos", new String[] {"status_id", "modified", "memo_id"});
		} else if (doc instanceof Email) {
			sql = createUpdateSQL("ss_emails", new String[] {"status_id", "modified", "email_id"});
		} else {
			throw new SelfServiceException("The Document Type: " + doc.getClass().getName() + " is not supported.");
		}
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, doc.getStatusId());
			stmt.setTimestamp(2, new Timestamp(doc.getDateModified()));
			stmt.setString(3, doc.getId());
			stmt.executeUpdate();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Updates the sent status of the given subdocument (ExternalDocument or Memo) in the database. The completed date and
	 * completed-by user are set from doc's properties.
	 * @param doc The document being updated.
	 * @throws SQLException Possible error from the database.
	 */
	public void updateSubdocumentSentStatus(SubDocument doc, boolean isSent) throws SQLException, SelfServiceException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sql = "";
		
		// Email is not handled here and throws SelfServiceException like any other unsupported
		// type.
		if (doc instanceof ExternalDocument) {
			sql = createUpdateSQL("ss_documents", new String[] {"is_sent", "completed", "completedby_id", "document_id"});
		} else if (doc instanceof Memo) {
			sql = createUpdateSQL("ss_memos", new String[] {"is_sent", "completed", "completedby_id", "memo_id"});
		} else {
			throw new SelfServiceException("The Document Type: " + doc.getClass().getName() + " is not supported.");
		}
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, isSent ? 1 : 0);
			// The completed date is written as given, with no zero-to-NULL mapping, so the caller
			// must set it before calling.
			stmt.setTimestamp(2, new Timestamp(doc.getDateCompleted()));
			stmt.setString(3, doc.getCompletedById());
			stmt.setString(4, doc.getId());
			stmt.executeUpdate();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Fetches the case types in use by the given user.
	 * @param userId The user id to get case types from.
	 * @return A hashtable that holds the templates as key and their subjects as values.
	 * @throws SQLException Possible error from the database.
	 */
	public Hashtable<String, String> getCaseTypesInUse(String userId) throws SQLException { 
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable<String,String> ht = new Hashtable<String,String>();
		String sql = getQuery("getCaseTypesInUse");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, userId);
			stmt.setString(2, userId);
			stmt.setString(3, userId);
			stmt.setString(4, userId);
			// Parameter 5 is the same fixed identifier that getCaseTemplate excludes from loading
			// secondary references. It sits between two groups of four user-id bindings.
			stmt.setString(5, FormCase.CASETEMPLATE_ID);	// MOVE To CONFIG FILE AS SYSTEM SETTING
			stmt.setString(6, userId);
			stmt.setString(7, userId);
			stmt.setString(8, userId);
			stmt.setString(9, userId);
			rs = stmt.executeQuery();			
			while (rs.next()) {
				// Hashtable rejects null keys and values, so a null template or subject throws
				// NullPointerException. A repeated template keeps the last subject read.
				ht.put(rs.getString("template"), rs.getString("subject"));
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return ht;
	}
	
	/**
	 * Fetches the non-deleted form templates used by the non-deleted cases the given user created.
	 * @param userId The user id to get form types from.
	 * @return A hashtable that holds the form template ids as key and their subjects as values.
	 * @throws SQLException Possible error from the database.
	 */
	public Hashtable<String, String> getFormTypesInUse(String userId) throws SQLException { 
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable<String,String> ht = new Hashtable<String,String>();
		String sql = "SELECT DISTINCT t.template_id, t.subject " + 
				"FROM ss_formtemplates t " + 
				"INNER JOIN ss_cases c ON c.formtemplate_id = t.template_id " + 
				"WHERE c.createdby_id = ? " +
                "AND c.is_deleted = 0 " +
                "AND t.is_deleted = 0 ";
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, userId);
			rs = stmt.executeQuery();			
			while (rs.next()) {
				// Same Hashtable null rule. DISTINCT keeps each template once even when the user
				// created many cases with it.
				ht.put(rs.getString("template_id"), rs.getString("subject"));
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return ht;
	}
	
	/**
	 * Creates a case template from a given CaseTemplate object instance. If the instance is a secondary case type this will also
	 * create the reference metadata for the case.
	 * @param ct The case type to create in the database.
	 * @throws SQLException Possible error when executing SQL towards the database.
	 */
	public void createCaseTemplate(CaseTemplate ct) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] {"casetemplate_id", "subject", "description", "category_id", "customclass", "timelimit", "is_system", "is_visible", "is_inview", "is_secondary", "sec_handle", "created", "modified", "is_deleted"};
		String sql = createInsertSQL("ss_casetemplates", cols);
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, ct.getId());
			stmt.setString(2, ct.getSubject());
			stmt.setString(3, ct.getDescription());
			stmt.setString(4, ct.getCategoryId());
			stmt.setString(5, ct.getCustomClass());
			stmt.setInt(6, ct.getTimeLimitInDays());
			stmt.setInt(7, ct.isSystemTemplate() ? 1 : 0);
			stmt.setInt(8, ct.isVisible() ? 1 : 0);
			stmt.setInt(9, ct.isVisibleInDefaultView() ? 1 : 0);
			stmt.setInt(10, ct.isSecondaryEnabled() ? 1 : 0);
			stmt.setInt(11, ct.getSecondaryHandling().getCode()); // The secondary handling code
			stmt.setTimestamp(12, new Timestamp(ct.getDateCreated()));
			stmt.setTimestamp(13, new Timestamp(ct.getDateModified()));
			stmt.setInt(14, ct.isDeleted() ? 1 : 0);			
			stmt.executeUpdate();
			// The statement is closed before the variable is reused, because the finally block
			// closes only the last statement assigned.
			stmt.close();
			
			// If this case type defines secondary refernces for it to create, add these now.
			if (ct.isSecondaryEnabled()) {				
				// Secondary rows are written only when secondary handling is on. One prepared
				// statement is reused for every reference with fresh bindings.
				String secondarySql = createInsertSQL("ss_secondaries", new String[] {"parent_id", "template_id", "status_id", "timelimit"});
				stmt = con.prepareStatement(secondarySql);
				for (SecondaryForm sf : ct.getSecondaryReferences()) {
					stmt.setString(1, ct.getId());
					stmt.setString(2, sf.getTemplateId());
					stmt.setString(3, sf.getStatusId());
					stmt.setInt(4, sf.getTimelimit());
					stmt.executeUpdate();
				}
			}
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}		
	}
	
	/**
	 * Retrieves a case template from the database, the secondary references will also
	 * be fetched for the case template.
	 * @param caseTemplateId
	 * @return The found CaseTemplate instance from the database.
	 * @throws SQLException Possible error when executing SQL towards the database.
	 */
	public CaseTemplate getCaseTemplate(String caseTemplateId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CaseTemplate ct = null;
		String sql = "SELECT c.casetemplate_id, c.subject, c.description, c.category_id, c.timelimit, c.is_system, c.is_visible, c.is_secondary, c.sec_handle, c.is_inview, c.customclass, c.created, c.modified, c.is_deleted, " + 
				"l.subject AS categoryname " + 
				"FROM ss_casetemplates c " + 
				"LEFT OUTER JOIN ss_listitems l on c.category_id = l.item_id " + 
				"WHERE c.casetemplate_id = ?";
		
		try {		
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, caseTemplateId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ct = new CaseTemplate(rs);
				ct.setCategoryName(rs.getString("categoryname"));
			}
			rs.close();
			// Closed before reuse; the finally block only closes the last statement held.
			stmt.close();
			
			// Secondary references are not loaded for this one specific case template.
			if (ct != null && !FormCase.CASETEMPLATE_ID.equals(ct.getId())) {
				// The inner joins drop references whose form template has no ss_extras row or
				// whose status has no list item; deleted form templates are excluded as well.
				sql = "SELECT s.template_id, s.status_id, s.timelimit, t.subject AS template, e.targetgroup_id, l.subject AS status " + 
						"FROM ss_secondaries s " + 
						"INNER JOIN ss_formtemplates t ON t.template_id = s.template_id " + 
						"INNER JOIN ss_extras e ON e.template_id = t.template_id " + 
						"INNER JOIN ss_listitems l ON l.item_id = s.status_id " + 
						"WHERE t.is_deleted = 0 " + 
						"AND s.parent_id = ?";
				stmt = con.prepareStatement(sql);
				stmt.setString(1, caseTemplateId);				
				rs = stmt.executeQuery();
				while (rs.next()) {
					SecondaryForm sf = new SecondaryForm(rs);
					ct.getSecondaryReferences().add(sf);
				}
				rs.close();
				
				// Get the GoPro link identifiers per organization for the secondary form templates.
				if (ct.isSecondaryEnabled()) {
					setSecondaryFormTemplateLinks(ct);
				}
			}
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}		
		return ct;
	}
	
	/**
	 * Fetches all availalble case templates in database.
	 * @return List of CaseTemplate instances.
	 * @throws SQLException Possible error from the database.
	 */
	public List<CaseTemplate> getCaseTemplates() throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<CaseTemplate> list = new ArrayList<CaseTemplate>();
		// Unlike getCaseTemplate, this includes deleted templates, joins no category name and
		// loads no secondary references.
		String sql = "SELECT c.casetemplate_id, c.subject, c.description, c.category_id, c.timelimit, c.is_system, c.is_visible, c.is_secondary, c.sec_handle, c.is_inview, c.customclass, c.created, c.modified, c.is_deleted " + 
				"FROM ss_casetemplates c ";
		
		try {
			con = this.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				list.add(new CaseTemplate(rs));				
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Updates an existing case template in the case template table. If secondary references are enabled
	 * this method will remove all old and add the new ones.
	 * @param ct The CaseTemplate instance that has already been updated with new values.
	 * @throws SQLException Possible error when executing SQL towards the database.
	 */
	public void updateCaseTemplate(CaseTemplate ct) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		// is_system and created are not listed, so they keep the values written by
		// createCaseTemplate.
		String[] cols = new String[] {
			"subject", "description", "category_id", "timelimit", "is_visible", "is_inview", "is_secondary", "sec_handle", "is_deleted", "modified", "customclass", "casetemplate_id"
		};
		String sql = createUpdateSQL("ss_casetemplates", cols);
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, ct.getSubject());
			stmt.setString(2, ct.getDescription());
			stmt.setString(3, ct.getCategoryId());
			stmt.setInt(4, ct.getTimeLimitInDays());
			stmt.setInt(5, ct.isVisible() ? 1 : 0);
			stmt.setInt(6, ct.isVisibleInDefaultView() ? 1 : 0);
			stmt.setInt(7, ct.isSecondaryEnabled() ? 1 : 0);
			stmt.setInt(8, ct.getSecondaryHandling().getCode()); // The secondary handling code
			stmt.setInt(9, ct.isDeleted() ? 1 : 0);
			stmt.setTimestamp(10, new Timestamp(ct.getDateModified()));
			stmt.setString(11, ct.getCustomClass());
			stmt.setString(12, ct.getId());
			stmt.executeUpdate();
			// Closed before reuse; the finally block only closes the last statement held.
			stmt.close();
			
			// If this case type defines secondary refernces for it to create, add these now.
			if (ct.isSecondaryEnabled()) { 
				// first, remove the old ones:
				sql = "DELETE FROM ss_secondaries WHERE parent_id = ?";
				stmt = con.prepareStatement(sql);
				stmt.setString(1, ct.getId());
				stmt.executeUpdate();
				stmt.close();
				
				// then add the new references if any exist:
				String secondarySql = createInsertSQL("ss_secondaries", new String[] {"parent_id", "template_id", "status_id", "timelimit"});
				stmt = con.prepareStatement(secondarySql);
				for (SecondaryForm sf : ct.getSecondaryReferences()) {
					stmt.setString(1, ct.getId());
					stmt.setString(2, sf.getTemplateId());
					stmt.setString(3, sf.getStatusId());
					stmt.setInt(4, sf.getTimelimit());
					stmt.executeUpdate();
				}
			}
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Fetches all cases in the specified organization.
	 * @param organizationId The GUID of the organization to fetch cases for.
	 * @param userContextId The GUID of the user to fetch the cases for.
	 * @return List of BaseCase instances (either Case of FormCase type).
	 * @throws SQLException Possible error from the database.
	 */
	public List<BaseCase> getCasesByOrganizationId(String organizationId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BaseCase> list = new ArrayList<BaseCase>();
		String sql = getQuery("getCasesByOrganization");

		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, organizationId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The case is either a Case or a FormCase object, use instance factory to get spot on instance.				
				BaseCase bc = CaseFactory.getInstance(rs.getString("classname"), rs);
				list.add(bc);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Fetches all cases that have used a given case template.
	 * @param templateId The GUID of the case template to fetch cases for.
	 * @param userId The GUID of the user to fetch the cases for.
	 * @return List of BaseCase instances (either Case of FormCase type).
	 * @throws SQLException Possible error from the database.
	 */
	public List<BaseCase> getCasesByCaseTemplate(String templateId, String userId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BaseCase> list = new ArrayList<BaseCase>();
		String sql = getQuery("getCasesByCaseTemplate");
			
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, templateId);
			stmt.setString(2, userId);
			stmt.setString(3, userId);
			stmt.setString(4, userId);
			stmt.setString(5, userId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The case is either a Case or a FormCase object, use instance factory to get spot on instance.				
				BaseCase bc = CaseFactory.getInstance(rs.getString("classname"), rs);
				list.add(bc);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Fetches all cases from the database that belongs to a given company identifier.
	 * @param companyId The GUID of the company to fetch all cases for.
	 * @param userContextId The GUID of the user to fetch the cases for.
	 * @return A list of BaseCase instances.
	 * @throws SQLException Possible error from the database.
	 */
	public List<BaseCase> getCasesByCompany(String companyId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BaseCase> list = new ArrayList<BaseCase>();
		String sql = getQuery("getCasesByCompany");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// The company id fills the first two placeholders, and the user context id fills the
			// remaining four.
			stmt.setString(1, companyId);
			stmt.setString(2, companyId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			stmt.setString(6, userContextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The case is either a Case or a FormCase object, use instance factory to get spot on instance.
				BaseCase bc = CaseFactory.getInstance(rs.getString("classname"), rs);
				list.add(bc);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);				
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Fetches all memos in the database that was created by the given user id. This list can
	 * be rather large.
	 * @param authorId The GUID which identifies the user to get all memos for.
	 * @param userContextId The instance id of the currently active user (the one that should be viewing the memos).
	 * @return A list of all memos that this user has authored.
	 * @throws SQLException Possible error from the database.
	 */
	public List<Memo> getMemosByUser(String authorId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Memo> list = new ArrayList<Memo>();
		String sql = getQuery("getMemosByUser");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, authorId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Memo memo = new Memo(rs);
				list.add(memo);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Fetches external documents for the given user identity. Note that no streams will be fetched
	 * from the database using this method.
	 * @param authorId The author identifier to use to filter on.
	 * @return A list of SubDocument instances.
	 * @throws SQLException Possible error from the database.
	 */
	public List<SubDocument> getExternalDocumentsByUser(String authorId, String userContextId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SubDocument> list = new ArrayList<SubDocument>();
		String sql = getQuery("getExternalDocumentsByUser");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, authorId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String className = rs.getString("classname");
				SubDocument doc = ExternalDocumentFactory.getInstance(className, rs);
				list.add(doc);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Creates an email in the database together with its recipients and attachments.
	 * @param email The Email to add to the database.
	 * @throws SQLException Possible error from the database.
	 */
	public void createEmail(Email email) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] {"email_id", "case_id", "parent_id", "gopro_id", "createdby_id", "status_id", "subject", "body", "fromname", "fromemail", "savecounter", "responsecount",
				"is_sensitive", "is_sent", "is_fromgopro", "is_deleted", "created", "modified", "completed", "modifiedby_id", "completedby_id"};
		String sql = createInsertSQL("ss_emails", cols);
		String[] recCols = new String[] {"email_id", "name", "email", "type"};
		String recSql = createInsertSQL("ss_emailrecipients", recCols);
		String[] attCols = new String[] {"attachment_id", "email_id", "filename", "filesize", "mimetype", "stream"};
		String attSql = createInsertSQL("ss_emailattachments", attCols);
		
		try {
			// The email row, its recipients and its attachments are written in one transaction, so
			// a failure in any of them rolls back all.
			con = this.startTransaction();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, email.getId());
			stmt.setString(2, email.getCaseId());
			stmt.setString(3, email.getParentId());
			stmt.setString(4, email.getGoProId());
			stmt.setString(5, email.getCreatedById());
			stmt.setString(6, email.getStatusId());
			stmt.setString(7, email.getSubject());
			stmt.setString(8, email.getBody());
			stmt.setString(9, email.getFromName());
			stmt.setString(10, email.getFromEmail());
			stmt.setInt(11, email.getSaveCounter());
			stmt.setInt(12, email.getResponseCount());
			stmt.setInt(13, email.isPersonalSensitive() ? 1 : 0);
			stmt.setInt(14, email.isSent() ? 1 : 0);
			stmt.setInt(15, email.isFromGoPro() ? 1 : 0);
			stmt.setInt(16, email.isDeleted() ? 1 : 0);
			stmt.setTimestamp(17, new Timestamp(email.getDateCreated()));
			stmt.setTimestamp(18, new Timestamp(email.getDateModified()));
			if (email.getDateCompleted() == 0) {
				stmt.setNull(19, Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(19, new Timestamp(email.getDateCompleted()));
			}
			stmt.setString(20, email.getModifiedById());
			stmt.setString(21, email.getCompletedById());
			stmt.executeUpdate();
			
			// add recipients to database:
			for (EmailRecipient rec : email.getRecipients()) {
				this.closeStatement(stmt);
				stmt = con.prepareStatement(recSql);
				stmt.setString(1, email.getId());
				stmt.setString(2, rec.getName());
				stmt.setString(3, rec.getEmailaddress());
				// The recipient type is stored as its toString() text.
				stmt.setString(4, rec.getType().toString());
				stmt.executeUpdate();
			}
			
			// add all the attachments for the email to the database:
			for (EmailAttachment att : email.getAttachments()) {
				this.closeStatement(stmt);
				stmt = con.prepareStatement(attSql);
				stmt.setString(1, att.getAttachmentId());
				stmt.setString(2, email.getId());
				stmt.setString(3, att.getFileName());
				stmt.setLong(4, att.getFileSize());
				stmt.setString(5, att.getMimeType());
				// getStream() must be non-null for every attachment, since its length is passed
				// along.
				stmt.setBinaryStream(6, new ByteArrayInputStream(att.getStream()), att.getStream().length);
				stmt.executeUpdate();
			}
			this.commitTransaction();
		} catch (SQLException ex) {
			if (con != null)
				con.rollback();
			throw ex;
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Fetches an Email from the database with optional fetching of attachment streams from the database.
	 * @param emailId The GUID in 32 characters representing the email id.
	 * @param includeStream True if stream from the attachments for th e email should be loaded to RAM and returned.
	 * @return The Email instance found.
	 * @throws SQLException Possible error from the database.
	 * @throws IOException Possible error reading into the stream.
	 */
	public Email getEmail(String emailId, boolean includeStream, String userContextId) throws SQLException, IOException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Email email = null;
		String sql = getQuery("getEmail");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, emailId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				email = new Email(rs);
			}
			rs.close();
			// Closed before reuse; the finally block only closes the last statement held.
			stmt.close();
			// Recipients and attachments are loaded only when the email row was found; otherwise
			// null is returned.
			if (email != null) {
				// get all recipients for the email:
				sql = "SELECT r.name, r.email, r.type FROM ss_emailrecipients r WHERE r.email_id = ?";
				stmt = con.prepareStatement(sql);
				stmt.setString(1, emailId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					email.getRecipients().add(new EmailRecipient(rs));
				}
				rs.close();
				// get all attachments (or none) for the email instance
				sql = "SELECT a.attachment_id, a.email_id, a.filename, a.filesize, a.mimetype ";
				if (includeStream) {
					// The leading comma joins the column after mimetype, and the trailing space is
					// needed before "FROM".
					sql += ",a.stream ";
				}						
				sql += "FROM ss_emailattachments a WHERE a.email_id = ?";
				this.closeStatement(stmt);
				stmt = con.prepareStatement(sql);
				stmt.setString(1, emailId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					EmailAttachment ea = new EmailAttachment(rs);
					if (includeStream) {
						InputStream is = rs.getBinaryStream("stream");
						byte[] bytes = IOUtils.toByteArray(is);
						is.close();
						ea.setStream(bytes);
					}
					email.getAttachments().add(ea);										
				}
				rs.close();
			}
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return email;
	}
	
	/**
	 * Fetches all emails tied to a given case. The includeStream specifies if the 
	 * stream of the email attachments should be returned by this method or not.
	 * @param caseId The GUID that represents the case identifier in the database.
	 * @param includeStream Should attachment stream be returned from the database as well?
	 * @return A list of SubDocument instances (this will always be an Email instance).
	 * @throws SQLException Possible error from the database.
	 * @throws IOException Possible error reading the stream.
	 */
	public List<SubDocument> getEmails(String caseId, boolean includeStream, String userContextId) throws SQLException, IOException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SubDocument> list = new ArrayList<SubDocument>();
		String sql = getQuery("getEmails");
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, caseId);
			stmt.setString(2, userContextId);
			stmt.setString(3, userContextId);
			stmt.setString(4, userContextId);
			stmt.setString(5, userContextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Email email = new Email(rs);
				email.setStatusText(rs.getString("statusname"));
				email.setAuthorName(rs.getString("authorName"));
				list.add(email);
			}
			rs.close();
			stmt.close();
			
			// Recipients and attachments are fetched with one query each for the whole case rather
			// than once per email. Each row is then matched to its email in the list by id.
			if (list.size() > 0) {
				// Get all recipients of the case's emails in a single query.
				sql = "SELECT r.email_id, r.name, r.email, r.type FROM ss_emailrecipients r WHERE r.email_id IN (SELECT e.email_id FROM ss_emails e WHERE e.case_id = ?)";
				stmt = con.prepareStatement(sql);
				stmt.setString(1, caseId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					String emailId = rs.getString("email_id");
					EmailRecipient recipient = new EmailRecipient(rs);					
					BaseDocument doc = BaseDocumentUtil.getDocumentFromList(emailId, list);
					// Rows whose email is not in the list are skipped.
					if (doc != null) {
						((Email)doc).getRecipients().add(recipient);
					}
				}
				rs.close();
				
				// Attach the email attachments from all the emails being fecthed. If the includeStream parameter is set to true the streams will be fetched.
				sql = "SELECT a.email_id, a.attachment_id, a.filename, a.filesize, a.mimetype ";
				if (includeStream) {
					// The leading comma follows mimetype, and the trailing space keeps "FROM"
					// separate.
					sql += " ,a.stream ";
				}						
				sql += "FROM ss_emailattachments a WHERE a.email_id IN (SELECT e.email_id FROM ss_emails e WHERE e.case_id = ?)";				
				this.closeStatement(stmt);
				stmt = con.prepareStatement(sql);
				stmt.setString(1, caseId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					String emailId = rs.getString("email_id");
					EmailAttachment att = new EmailAttachment(rs);
					if (includeStream) {
						InputStream is = rs.getBinaryStream("stream");
						byte[] bytes = IOUtils.toByteArray(is);
						is.close();
						att.setStream(bytes);
					}
					BaseDocument doc = BaseDocumentUtil.getDocumentFromList(emailId, list);
					if (doc != null) {
						((Email)doc).getAttachments().add(att);
					}										
				}
				rs.close();				
			}
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}
		
	/**
	 * Finds the responsecount for the case. The response count returned is the sum of
	 * the non-deleted memos, attachments and emails whose parent is the case.
	 * @param parentId The identifier of the case to get the response count for.
	 * @return The count found in the database.
	 * @throws SQLException Possible error from the database.
	 */
	public int getCaseResponseCount(String parentId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int responseCount = 0;
		// Children are matched on parent_id. Only documents whose classname is exactly
		// Attachment's class name are counted; other ExternalDocument subclasses under the case
		// are not.
		String sql = "SELECT c.case_id, " +
				"(SELECT COUNT(m.memo_id) FROM ss_memos m WHERE c.case_id = m.parent_id AND m.is_deleted = 0) AS memocount, " + 
				"(SELECT COUNT(d.document_id) FROM ss_documents d WHERE c.case_id = d.parent_id AND d.is_deleted = 0 AND d.classname = ?) AS documentcount, " +
				"(SELECT COUNT(e.email_id) FROM ss_emails e WHERE c.case_id = e.parent_id AND e.is_deleted = 0) AS emailcount " +
				"FROM ss_cases c WHERE c.case_id = ?";
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, Attachment.class.getName());
			stmt.setString(2, parentId);
			rs = stmt.executeQuery();
			// Example: 2 memos, 1 attachment and 3 emails give 6. An unknown case id yields no row
			// and 0.
			if (rs.next()) {
				responseCount += rs.getInt("memocount");
				responseCount += rs.getInt("documentcount");
				responseCount += rs.getInt("emailcount");
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return responseCount;
	}
	
	/**
	 * Updates the responsecount for the givne parent identifier.
	 * @param parentType The type of parent to update the responsecount for.
	 * @param parentId The GUID of the parent to set the responsecount for.
	 * @param responseCount The count of responses that should be updated.
	 * @throws SQLException Database exception.
	 */
	public void updateResponseCount(Class<? extends BaseDocument> parentType, String parentId, int responseCount) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = null;
		String tableName = null;
		
		// Class equality is exact. Passing Case.class or FormCase.class instead of BaseCase.class
		// falls through to the silent return, as does any subclass of Attachment.
		if (parentType.equals(BaseCase.class)) {
			tableName = "ss_cases";
			cols = new String[] {"responsecount", "case_id"};
		} else if (parentType.equals(Attachment.class)) {
			tableName = "ss_documents";
			cols = new String[] {"responsecount", "document_id"};
		} else if (parentType.equals(Memo.class)) {
			tableName = "ss_memos";
			cols = new String[] {"responsecount", "memo_id"};
		} else if (parentType.equals(Email.class)) { 
			tableName = "ss_emails";
			cols = new String[] {"responsecount", "email_id"};
		} else {
			// Type is unknown and the count can't be updated.
			return;
		}
		String sql = createUpdateSQL(tableName, cols);
		
		try {
			con = this.startTransaction();
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, responseCount);
			stmt.setString(2, parentId);
			stmt.executeUpdate();
			this.commitTransaction();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}		
	}
	
	/**
	 * Fetches the responsecount for a given object id. This method differs from
	 * the one above as it returns the real/"active" responseCount and not the 
	 * cached one in the database.
	 * @param parentType The class description of the parent type.
	 * @param parentId The identifier for the parent, either Attachment, Email or Memo.
	 * @return The response count of the parent, 0 for other types.
	 * @throws SQLException Possible error from the database.
	 */
	public int getResponseCount(Class<? extends SubDocument> parentType, String parentId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int responseCount = 0;
		String columnName = null, tableName = null;
		
		// Exact class equality again: any other type, including subclasses, returns 0 without a
		// query.
		if (parentType.equals(Attachment.class)) {
			columnName = "c.document_id";
			tableName = "ss_documents";
		} else if (parentType.equals(Memo.class)) {
			columnName = "c.memo_id";
			tableName = "ss_memos";
		} else if (parentType.equals(Email.class)) {
			columnName = "c.email_id";
			tableName = "ss_emails";
		} else {
			return 0;
		}
		
		// columnName and tableName come only from the literals above, never from the caller. The
		// parent table is aliased c for all three types.
		String sql = "SELECT " + columnName + ", " +
				"(SELECT COUNT(m.memo_id) FROM ss_memos m WHERE " + columnName + " = m.parent_id AND m.is_deleted = 0) AS memocount, " + 
				"(SELECT COUNT(d.document_id) FROM ss_documents d WHERE " + columnName + " = d.parent_id AND d.is_deleted = 0 AND d.classname = ?) AS documentcount, " +
				"(SELECT COUNT(e.email_id) FROM ss_emails e WHERE " + columnName + " = e.parent_id AND e.is_deleted = 0) AS emailcount " +
				"FROM " + tableName + " c WHERE " + columnName + " = ?";
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, Attachment.class.getName());
			stmt.setString(2, parentId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				responseCount += rs.getInt("memocount");
				responseCount += rs.getInt("documentcount");
				responseCount += rs.getInt("emailcount");
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return responseCount;
	}
	
	/**
	 * Removes all hypens from the given GUID string identifier.
	 * @param id The identifier to process.
	 * @return The id in stripped form.
	 */
	protected String getUUIDStripped(final String id) {
		// Removes every hyphen; for example, a 36-character hyphened GUID becomes 32 characters.
		return id.replace("-", "");
	}
	
	/**
	 * Takes in the GUID that can be either with or without hypens in it, the method takes care of it.
	 * If the length is not exactly 32 characters the id is returned unchanged.
	 * @param id The id to correct if possible.
	 * @return The GUID in UUID (hyphened) format.
	 */
	protected String getUUIDHyphened(final String id) {
		// Only an exact length of 32 is treated as a stripped id. Any other length, hyphened or
		// not, is returned as given. A null id throws NullPointerException here and in
		// getUUIDStripped.
		if (id.length() == 32) {
			return StringUtil.toUUID(id);
		} else {
			// Already hypened so just return it
			return id;
		}
	}
	
	/**
	 * Adds a new checkout record to the database.
	 * @param ticket The CheckoutTicket to store.
	 * @return True if the check-out record was added.
	 * @throws SQLException Exception from the database.
	 */
	public boolean checkOutDocument(CheckoutTicket ticket) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] {"ticket_id", "document_id", "user_id", "checkout", "checkin"};
		String sql = createInsertSQL("ss_checkouts", cols);
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, ticket.getTicketId());
			stmt.setString(2, ticket.getDocumentId());
			stmt.setString(3, ticket.getUserId());
			stmt.setTimestamp(4, new Timestamp(ticket.getDateCheckedOut()));
			// A NULL checkin marks the ticket as open. getCheckoutStatus and
			// getCheckedOutDocuments select only such rows.
			stmt.setNull(5, Types.TIMESTAMP); 
			return (stmt.executeUpdate() > 0);
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Fetches the check out status for a given document. If the null returned it means that the
	 * document is not checked out in self service. 
	 * @param documentId The document identifier in GUID (32 characters) to get check out status for.
	 * @return The checked out instance of null if not checked out.
	 * @throws SQLException Possible error from the database
	 */
	public CheckoutTicket getCheckoutStatus(final String documentId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CheckoutTicket ticket = null;
		// The inner join drops tickets whose user row is missing. With several open tickets for
		// one document, only the first row returned is used.
		String sql ="SELECT c.ticket_id, c.document_id, c.user_id, u.fullname, c.checkout, c.checkin " + 
				"FROM ss_checkouts c " + 
				"INNER JOIN ss_users u ON c.user_id = u.user_id " + 
				"WHERE c.document_id = ? AND c.checkin IS NULL";
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, documentId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ticket = new CheckoutTicket(rs);
				ticket.setCheckedOutByUser(rs.getString("fullname"));
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return ticket;
	}
	
	/**
	 * Updates the checkout ticket with current information in the instance. In practice it means that 
	 * the checkin column is updated.
	 * @param ticket The updated CheckoutTicket instance (ticketId is required as the row must exist already).
	 * @return True if at least 1 row was updated.
	 * @throws SQLException Possible error from the database.
	 */
	public boolean checkInDocument(CheckoutTicket ticket) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] {"checkin", "ticket_id"};
		String sql = createUpdateSQL("ss_checkouts", cols);
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// Setting checkin closes the ticket, after which it no longer shows as checked out.
			stmt.setTimestamp(1, new Timestamp(ticket.getDateCheckedIn()));
			stmt.setString(2, ticket.getTicketId());
			return (stmt.executeUpdate() > 0);
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}		
	}
	
	/**
	 * Fetches all checked out documents from the database.
	 * @return List of all CheckoutTicket instances
	 * @throws SQLException Possible error from the database.
	 */
	public List<CheckoutTicket> getCheckedOutDocuments() throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<CheckoutTicket> list = new ArrayList<CheckoutTicket>();
		// Newest checkouts come first; tickets whose user row is missing are dropped by the inner
		// join.
		String sql = "SELECT c.ticket_id, c.document_id, c.user_id, u.fullname, c.checkout, c.checkin " + 
				"FROM ss_checkouts c " + 
				"INNER JOIN ss_users u ON c.user_id = u.user_id " + 
				"WHERE c.checkin IS NULL " + 
				"ORDER BY checkout desc";
		
		try {
			con = this.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				CheckoutTicket ticket = new CheckoutTicket(rs);
				ticket.setCheckedOutByUser(rs.getString("fullname"));
				list.add(ticket);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}
		
	/**
	 * Creates an Access Control List for a given document and saves it to the database. Depending 
	 * on the parameter flushExistingAcls it will remove any existing ACL records for the document 
	 * if any exist (use with caution). If false it will only add the ACL records that are given in the list.
	 * @param documentId The document the ACL is tied to.
	 * @param accessControlList The list of all ACL records to save to the database.
	 * @param flushExistingAcl If set to true it will remove any existing ACL records for the document.
	 * @throws SQLException Error from the database. If a Batch exception is found it will be wrapped into
	 * a basic SQLException.
	 */
	public void createAccessControl(String documentId, List<AccessControl> accessControlList, boolean flushExistingAcl) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		String[] cols = new String[] {"document_id", "entity_id", "entity_type", "bitmask"};
		String sql = createInsertSQL("ss_acl", cols);
		
		try {
			con = this.startTransaction();
			// If flushExistingAcl is set to true we must first clear out any
			// existing ACL records for this document.
			if (flushExistingAcl) {
				String fsql = "DELETE FROM ss_acl WHERE document_id = ?";
				stmt = con.prepareStatement(fsql);
				stmt.setString(1, documentId);
				stmt.execute();
				stmt.close();
			}
			
			// Add the ACL records 
			stmt = con.prepareStatement(sql);
			// An empty list executes an empty batch. Combined with flushExistingAcl, this leaves
			// the document with no ACL records at all.
			for (int i = 0; i < accessControlList.size(); i++) {
				AccessControl acl = accessControlList.get(i);
				stmt.setString(1, documentId);
				stmt.setString(2, acl.getEntityId());
				stmt.setInt(3, acl.getEntityType().getValue());
				stmt.setInt(4, acl.getBitmask());
				// All records share one prepared statement and reach the database in the single
				// executeBatch call.
				stmt.addBatch();
			}
			stmt.executeBatch();
			this.commitTransaction();
		} catch (BatchUpdateException ex) {
			con.rollback();
			throw new SQLException("Access Control batch creation failed: " + ex.getMessage(), ex);
		} catch (SQLException ex) {
			if (con != null)
				con.rollback();
			throw ex;
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
	}
	
	/**
	 * Fetches the ACL record for the given document identifier.
	 * @param documentId The unique 32 characters long GUID identifier of the document.
	 * @return A list of all ACL records for the document. If non found this is empty.
	 * @throws SQLException Exception raised by the database.
	 */
	public List<AccessControl> getAccessControlList(final String documentId) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<AccessControl> list = new ArrayList<AccessControl>();
		// The numeric entity_type in each join (1 to 4) must equal what createAccessControl writes
		// through getEntityType().getValue() for the user, group, company and role types. A
		// mismatch leaves that name column null.
		String sql ="SELECT a.document_id, a.entity_id, a.entity_type, a.bitmask, u.fullname AS FullName, t.subject AS GroupName, c.name AS CompanyName, r.rolename AS RoleName " + 
				"FROM ss_acl a " + 
				"LEFT JOIN ss_users u ON (u.user_id = a.entity_id AND a.entity_type = 1) " + 
				"LEFT JOIN ss_targetgroups t ON (t.targetgroup_id = a.entity_id AND a.entity_type = 2) " +
				"LEFT JOIN ss_companies c ON (c.company_id = a.entity_id AND a.entity_type = 3) " +
				"LEFT JOIN ss_userroles r ON (r.role_id = a.entity_id AND a.entity_type = 4) " +
				"WHERE a.document_id = ?";
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, documentId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AccessControl acl = new AccessControl(rs);
				// JDBC matches column labels case-insensitively, so "Fullname" reads the
				// "FullName" alias. An entity type outside the four handled here gets no reference
				// but is still returned.
				if (AccessControl.AccessControlType.USER.equals(acl.getEntityType())) {
					acl.setEntityReference(new Reference(acl.getEntityId(), rs.getString("Fullname")));
				} else if (AccessControl.AccessControlType.GROUP.equals(acl.getEntityType())) {
					acl.setEntityReference(new Reference(acl.getEntityId(), rs.getString("GroupName")));
				} else if (AccessControl.AccessControlType.COMPANY.equals(acl.getEntityType())) {
					acl.setEntityReference(new Reference(acl.getEntityId(), rs.getString("CompanyName")));
				} else if (AccessControl.AccessControlType.ROLE.equals(acl.getEntityType())) {
					acl.setEntityReference(new Reference(acl.getEntityId(), rs.getString("RoleName")));
				}
				list.add(acl);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Fetches a collection of ACL records for a given collection of documents.
	 * @param collectionIds List of GUIDs (as Strings) that identifies the different documents. 
	 * @return All of the ACL records found for the entire collection of documents found.
	 * @throws SQLException Possoble error from the database
	 */
	public List<AccessControl> getAccessControlList(List<String> collectionIds) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<AccessControl> list = new ArrayList<AccessControl>();
		// Returns at once on an empty list, because the loop below would otherwise leave a bare
		// "WHERE" followed by ORDER BY, which is not valid SQL.
		if (collectionIds.size() == 0) {
			return list;
		}
		String sql ="SELECT a.document_id, a.entity_id, a.entity_type, a.bitmask, u.fullname AS FullName, t.subject AS GroupName, c.name AS CompanyName, r.rolename AS RoleName " + 
				"FROM ss_acl a " + 
				"LEFT JOIN ss_users u ON (u.user_id = a.entity_id AND a.entity_type = 1) " + 
				"LEFT JOIN ss_targetgroups t ON (t.targetgroup_id = a.entity_id AND a.entity_type = 2) " +
				"LEFT JOIN ss_companies c ON (c.company_id = a.entity_id AND a.entity_type = 3) " +
				"LEFT JOIN ss_userroles r ON (r.role_id = a.entity_id AND a.entity_type = 4) " +
				"WHERE ";
		// Worked example: three ids produce "a.document_id = ? OR a.document_id = ? OR
		// a.document_id = ?", bound 1 to 3 in list order.
		for (int i = 0; i < collectionIds.size(); i++) {
			sql += " a.document_id = ? ";
			if (i < collectionIds.size() - 1) {
				sql += " OR "; // if this is not the last document being add the OR.
			}
		}
		// Ordering by document id keeps each document's records together in the returned list.
		sql += " ORDER BY a.document_id";
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < collectionIds.size(); i++) {
				stmt.setString(i + 1, collectionIds.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AccessControl acl = new AccessControl(rs);
				// Same mapping as the single-document lookup; records of all requested documents
				// are mixed in one list.
				if (AccessControl.AccessControlType.USER.equals(acl.getEntityType())) {
					acl.setEntityReference(new Reference(acl.getEntityId(), rs.getString("Fullname")));
				} else if (AccessControl.AccessControlType.GROUP.equals(acl.getEntityType())) {
					acl.setEntityReference(new Reference(acl.getEntityId(), rs.getString("GroupName")));
				} else if (AccessControl.AccessControlType.COMPANY.equals(acl.getEntityType())) {
					acl.setEntityReference(new Reference(acl.getEntityId(), rs.getString("CompanyName")));
				} else if (AccessControl.AccessControlType.ROLE.equals(acl.getEntityType())) {
					acl.setEntityReference(new Reference(acl.getEntityId(), rs.getString("RoleName")));
				}
				list.add(acl);
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}
	
	/**
	 * Fetches all the primary forms that are configured to produce secondary forms.
	 * This only returns active and valid secondary references from the case template
	 * such as the subject and current status of the secondary forms. Two separate queries are made.
	 * @return All the case types that are recognized as secondary case types.
	 * @throws SQLException Possible error from the database.
	 */
	public List<CaseTemplate> getPrimaryCaseTemplates() throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<CaseTemplate> list = new ArrayList<CaseTemplate>();		
		String sql = "SELECT c.casetemplate_id, c.subject, c.description, c.category_id, c.timelimit, c.is_system, c.is_visible, c.is_secondary, c.sec_handle, c.customclass, c.is_inview, c.created, c.modified, c.is_deleted " + 
				"FROM ss_casetemplates c " + 
				"WHERE c.is_secondary = 1 " + 
				"AND c.is_deleted = 0";
		
		try {
			con = this.getConnection();			
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			Hashtable<String, CaseTemplate> ht = new Hashtable<String, CaseTemplate>();
			while (rs.next()) {
				CaseTemplate ct = new CaseTemplate(rs);
				list.add(ct);
				ht.put(ct.getId(), ct);
			}
			rs.close();
			// Closed before reuse; the finally block only closes the last statement held.
			stmt.close();
			
			// Fetch all secondary references to the parent (primary) case.
			sql = "SELECT s.parent_id, s.template_id, s.status_id, s.timelimit, t.subject AS template, e.targetgroup_id, l.subject AS status " + 
					"FROM ss_secondaries s " + 
					"INNER JOIN ss_formtemplates t ON t.template_id = s.template_id " + 
					"INNER JOIN ss_extras e ON e.template_id = t.template_id " + 
					"INNER JOIN ss_listitems l ON l.item_id = s.status_id " + 
					"WHERE t.is_deleted = 0";
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// All secondary references are fetched in one query and attached in memory. Rows whose
			// parent is not one of the primary templates collected above are dropped.
			while (rs.next()) {
				String parentId = rs.getString("parent_id");
				SecondaryForm sf = new SecondaryForm(rs);
				if (ht.containsKey(parentId)) {
					ht.get(parentId).getSecondaryReferences().add(sf);
				}
			}			
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}		
		return list;
	}
	
	/**
	 * Fetches all link identifiers (per organization) for the secondary form templates of the given case type.
	 * @param ct The case template whose secondary references get their link maps filled.
	 * @throws SQLException Possible error from the database.
	 */
	private void setSecondaryFormTemplateLinks(CaseTemplate ct) throws SQLException {
		if (ct.getSecondaryReferences().isEmpty()) {
			return; // no secondary references, nothing to do
		}
		Hashtable<String, SecondaryForm> ht = new Hashtable<String, SecondaryForm>();
		List<SecondaryForm> refs = ct.getSecondaryReferences();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Add an OR condition for each further template that is being referenced.
		String sql = "SELECT l.template_id, l.organization_id, l.link_id FROM ss_formlinks l WHERE l.template_id = ? ";
		for (int i = 0; i < refs.size(); i++) {
			SecondaryForm sf = refs.get(i);
			// Keyed by template id. If two references share a template, only the last one gets its
			// link map filled, and a null template id throws NullPointerException.
			ht.put(sf.getTemplateId(), sf);
			if (i > 0) {
				sql += " OR l.template_id = ? ";
			}
		}
		
		try {
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < refs.size(); i++) {
				stmt.setString(i + 1, refs.get(i).getTemplateId());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String templateId = rs.getString("template_id");
				if (ht.containsKey(templateId)) {
					// A repeated organization for one template overwrites the earlier link id.
					ht.get(templateId).getLinkMap().put(rs.getString("organization_id"), rs.getString("link_id"));
				}				
			}
			rs.close();
		} finally {
			this.closeStatement(stmt);
			this.closeConnection(con);
		}		
	}	
}
