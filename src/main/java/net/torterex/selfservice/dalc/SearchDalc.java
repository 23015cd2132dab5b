/*
 * Runs read-only SQL searches and filtered lookups over cases, memos, emails, external documents,
 * form templates, messages and metadata, and turns each result row into a domain object, either
 * through a constructor or through CaseFactory, FormTemplateFactory or ExternalDocumentFactory.
 * Most methods follow one pattern: start from a fixed SELECT, append conditions while pushing a
 * FilterParam for each ? placeholder in the same order, then open a connection, bind the list by
 * position, map the rows and release statement and connection in a finally block. The memo, email,
 * case and external-document keyword searches wrap the keyword in % wildcards and also restrict
 * rows through the shared "acl" subquery, bound four times to the caller's user context id. The
 * DocumentFilter lookups turn the filter's ids into equality tests through getQueryMap and add
 * exclusive date bounds. No per-call state is kept, so each method can be called on its own in any
 * order.
 */
package net.torterex.selfservice.dalc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import net.torterex.selfservice.CaseFactory;
import net.torterex.selfservice.ExternalDocumentFactory;
import net.torterex.selfservice.FormTemplateFactory;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.filters.DocumentFilter;
import net.torterex.selfservice.filters.DocumentSearchFilter;
import net.torterex.selfservice.filters.MetaDataSearchFilter;

/**
 * Inherits getConnection, closeStatement, closeConnection, getQuery, getSqlServiceType and
 * queryPathMap from BaseDalc. It has no instance fields, so every public method builds its own SQL
 * and parameter list and works on a fresh connection.
 */
public class SearchDalc extends BaseDalc
{

	private static final String TBL_EXTRAS = "ss_extras";
	/**
	 * Spliced as a literal table name into the searchMessages SQL; it is not a bind parameter, so
	 * it must stay a fixed constant.
	 */
	private static final String TBL_MESSAGES = "ss_messages";

	static
	{
		// Runs once, when the class is initialised, and registers the simple class name against
		// "search" in the inherited static map before any instance calls getQuery("acl").
		queryPathMap.put(SearchDalc.class.getSimpleName(), "search");
	}

	/**
	 * Returns the memos whose subject or body contains the keyword and that the acl subquery
	 * admits for userContextId, optionally narrowed to an owner and/or a set of companies; the
	 * result is an empty list when nothing matches.
	 */
	public List<Memo> searchMemos(DocumentSearchFilter filter, String userContextId) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Memo> list = new ArrayList<Memo>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		// Memos are joined to their case so that the owner and company conditions below can test
		// c.createdby_id and c.company_id alongside the memo's own creator.
		String sql = "SELECT m.memo_id, m.case_id, m.parent_id, m.gopro_id, m.createdby_id, m.status_id, m.subject, m.body, m.savecounter, m.responsecount, m.is_sent, m.is_fromgopro, m.is_sensitive,m.is_deleted, m.modified, m.created, m.completed, m.modifiedby_id, m.completedby_id FROM ss_memos m INNER JOIN ss_cases c ON c.case_id = m.case_id WHERE (m.subject LIKE ? OR m.body LIKE ?) ";

		// One pattern per LIKE, subject then body, in the same order as the placeholders. A
		// keyword "fee" becomes "%fee%"; case sensitivity is left to the database, and a null
		// keyword turns into the literal text "%null%" through string concatenation.
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));

		// The acl query text is appended right after the keyword conditions, so the four
		// userContextId values below must line up with the four placeholders that text contains,
		// and they have to be added before any owner or company parameter.
		sql += " AND m.memo_id IN " + getQuery("acl");
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));

		// Add acl conditional logic
		if (filter.getDocumentOwnerId() != null && !filter.getCompanyIds().isEmpty())
		{
			// Owner and companies together form one OR group: a row passes if the case or the memo
			// was created by the owner, or the case belongs to any listed company. For owner "u1"
			// and companies ["A","B"] the text is (c.createdby_id = ? OR m.createdby_id = ? OR
			// c.company_id = ? OR c.company_id = ?) bound as u1, u1, A, B.
			sql += " AND (c.createdby_id = ? OR m.createdby_id = ? ";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			for (String companyId : filter.getCompanyIds())
			{
				sql += " OR c.company_id = ? ";
				paramList.add(new FilterParam(Types.VARCHAR, companyId));
			}
			sql += ")";
		}
		else if (filter.getDocumentOwnerId() != null)
		{
			// Owner only: the owner matches either as creator of the case or as creator of the
			// memo itself.
			sql += " AND (c.createdby_id = ? OR m.createdby_id = ?)";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
		}
		else if (!filter.getCompanyIds().isEmpty())
		{
			// Companies only. The single-company branch and the loop yield the same logic; with
			// ["A","B"] the loop produces ( c.company_id = ? OR c.company_id = ? ) bound as A then
			// B.
			if (filter.getCompanyIds().size() == 1)
			{
				sql += " AND (c.company_id = ?) ";
				paramList.add(new FilterParam(Types.VARCHAR, filter.getCompanyIds().get(0)));
			}
			else
			{
				sql += " AND ( ";
				for (int i = 0; i < filter.getCompanyIds().size(); i++)
				{
					// The first company gets no OR prefix, so the group never starts with a
					// dangling operator.
					if (i == 0)
						sql += " c.company_id = ? ";
					else
						sql += " OR c.company_id = ? ";

					paramList.add(new FilterParam(Types.VARCHAR, filter.getCompanyIds().get(i)));
				}
				sql += ")";
			}
		}

		try
		{
			// The connection is opened only after the SQL and parameters are complete, so building
			// the text never holds a connection.
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			// JDBC parameter indexes start at 1; binding walks paramList in order, so any
			// reordering of the appends above shifts every later value onto the wrong placeholder.
			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				// Binds with the explicit SQL type stored in each FilterParam; every parameter in
				// this method is VARCHAR.
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The Memo constructor reads its fields from the current row, so the column list
				// in the SELECT has to supply every column that constructor reads.
				list.add(new Memo(rs));
			}

			rs.close();
		}
		finally
		{
			// The finally block runs on success and when the query throws, so statement and
			// connection are released before an SQLException reaches the caller.
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		// Rows come back in whatever order the database returns them, since the SQL has no ORDER
		// BY.
		return list;
	}

	/**
	 * Same flow as searchMemos over ss_emails, but the keyword is also matched against sender name
	 * and sender address, so four LIKE patterns come before the acl parameters.
	 */
	public List<Email> searchEmails(DocumentSearchFilter filter, String userContextId) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Email> list = new ArrayList<Email>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		// The four LIKE placeholders are filled, in order, with subject, body, fromname and
		// fromemail patterns, all built from the same keyword.
		String sql = "SELECT e.email_id, e.case_id, e.parent_id, e.gopro_id, e.createdby_id, e.status_id, e.subject, e.body, e.fromname, e.fromemail, e.savecounter, e.responsecount, e.is_sent, e.is_sensitive, e.is_fromgopro, e.is_deleted, e.modified, e.created, e.completed, e.modifiedby_id, e.completedby_id FROM ss_emails e INNER JOIN ss_cases c ON c.case_id = e.case_id WHERE (e.subject LIKE ? OR e.body LIKE ? OR e.fromname LIKE ? OR e.fromemail LIKE ?) ";

		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));

		// Join acl to filter items by the owner/targetgroup
		sql += " AND e.email_id IN " + getQuery("acl");
		// Four copies of the user context id, placed after the four keyword patterns and before
		// the owner and company values, matching the position of the acl text in the SQL.
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));

		// Add acl conditional logic
		if (filter.getDocumentOwnerId() != null && !filter.getCompanyIds().isEmpty())
		{
			// Owner plus companies: the row matches if the case or the email was created by the
			// owner, or the case belongs to any listed company.
			sql += " AND (c.createdby_id = ? OR e.createdby_id = ? ";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			for (String companyId : filter.getCompanyIds())
			{
				sql += " OR c.company_id = ? ";
				paramList.add(new FilterParam(Types.VARCHAR, companyId));
			}
			sql += ")";
		}
		else if (filter.getDocumentOwnerId() != null)
		{
			// Owner only: the email's creator counts as well as the case's.
			sql += " AND (c.createdby_id = ? OR e.createdby_id = ?)";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
		}
		else if (!filter.getCompanyIds().isEmpty())
		{
			// Companies only. One id gives a single equality; several give an OR group whose first
			// member has no OR prefix.
			if (filter.getCompanyIds().size() == 1)
			{
				sql += " AND (c.company_id = ?) ";
				paramList.add(new FilterParam(Types.VARCHAR, filter.getCompanyIds().get(0)));
			}
			else
			{
				sql += " AND ( ";
				for (int i = 0; i < filter.getCompanyIds().size(); i++)
				{
					if (i == 0)
						sql += " c.company_id = ? ";
					else
						sql += " OR c.company_id = ? ";

					paramList.add(new FilterParam(Types.VARCHAR, filter.getCompanyIds().get(i)));
				}
				sql += ")";
			}
		}

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Email reads its fields from the current row, including fromname and fromemail,
				// which is why both columns are selected.
				list.add(new Email(rs));
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Keyword search over visible form templates; there is no user context and no acl condition,
	 * so every visible template that matches is returned.
	 */
	public List<FormTemplate> searchFormTemplates(DocumentSearchFilter filter) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<FormTemplate> list = new ArrayList<FormTemplate>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		// The inner join on ss_extras drops any template that has no extras row, and is_visible =
		// 1 hides the others. Subject and category are lowercased in SQL so they can be compared
		// against a lowercased keyword.
		String sql = "SELECT t.template_id, t.subject, t.description, t.category, t.valid_from, t.valid_to, t.is_visible, t.is_postsendfilter, t.is_memos, t.is_attachments, t.is_resend, t.resendstatus_id, t.message_id, t.restriction, t.is_signature, t.is_sensitive, t.is_secondary, t.sec_handle,t.created, t.modified, t.is_deleted, t.classname, t.version, e.targetgroup_id, e.cssfile, e.customclass, e.jscript,e.gopro_agent, e.gopro_alias, e.gopro_subject, e.filecount, e.fee_amount, e.fee_currency FROM ss_formtemplates t INNER JOIN ss_extras e ON t.template_id = e.template_id WHERE t.is_visible = 1 AND (lower(t.subject) LIKE ? OR t.description LIKE ? OR lower(t.category) LIKE ?) ";

		// Subject and category patterns use the lowercased keyword, while the description pattern
		// keeps the caller's casing. With keyword "Tax" the parameters are "%tax%", "%Tax%" and
		// "%tax%".
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword().toLowerCase() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword().toLowerCase() + "%"));

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The classname column picks the FormTemplate subclass to build, so one result
				// list can mix template types.
				FormTemplate ft = FormTemplateFactory.getInstance(rs.getString("classname"), rs);
				// The extras columns come from the same joined row and are attached to the
				// template built from the base columns.
				ft.setExtendedData(new FormTemplateExtras(rs));
				list.add(ft);
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Keyword search over cases of exactly one class. Rows must pass the acl subquery for
	 * userContextId, may be widened by owner, target group and company criteria, and may be tied
	 * to one form template.
	 */
	public List<BaseCase> searchCases(DocumentSearchFilter filter, Class<? extends BaseDocument> clazz,
			String userContextId) throws java.lang.RuntimeException, SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BaseCase> list = new ArrayList<BaseCase>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		// c.classname = ? restricts rows to the requested case type. Subject, case number and
		// reference number are lowercased for matching, while the body is compared as stored.
		String sql = "SELECT c.case_id, c.parent_id, c.createdby_id, c.organization_id, c.formtemplate_id, c.casetemplate_id,c.status_id, c.gopro_id, c.gopro_casenumber, c.reference_number, c.subject, c.body, c.is_sensitive, c.is_sent, c.is_deleted, c.is_fromgopro, c.is_signed, c.is_signaturepending, c.is_reopened, c.is_shared, c.responsecount, c.created, c.modified, c.completed, c.classname, c.targetgroup_id, c.company_id, c.contact_id, c.modifiedby_id, c.completedby_id FROM ss_cases c WHERE c.classname = ? AND (lower(c.subject) LIKE ? OR c.body LIKE ? OR lower(c.gopro_casenumber) LIKE ? OR lower(c.reference_number) LIKE ?) ";

		// The fully qualified class name is stored in classname, so getName is used rather than
		// getSimpleName.
		paramList.add(new FilterParam(Types.VARCHAR, clazz.getName()));
		// Three of the four keyword patterns are lowercased to pair with lower(...) in the SQL;
		// the body pattern keeps the caller's casing.
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword().toLowerCase() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword().toLowerCase() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword().toLowerCase() + "%"));

		// Join acl to filter items by the owner/targetgroup
		sql += " AND c.case_id IN " + getQuery("acl");
		// These four values fill the acl placeholders, and they must stay after the class name and
		// the four keyword patterns.
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));

		//Add the user Id and the targetgroupId.
		if (filter.getDocumentOwnerId() != null || !filter.getTargetgroupIds().isEmpty()
				|| !filter.getCompanyIds().isEmpty())
		{
			// Seeding the group with 1 = 0 lets every criterion be appended as " OR ..." without
			// tracking the first one. With owner "u1", target groups ["g1"] and no companies the
			// text is ( 1 = 0 OR (c.createdby_id = ? AND c.company_id IS NULL) OR c.targetgroup_id
			// = ? ) bound as u1, g1.
			sql += " AND ( 1 = 0 ";
			//Document Owner criteria, only for cases without a company
			if (filter.getDocumentOwnerId() != null)
			{
				sql += " OR (c.createdby_id = ? AND c.company_id IS NULL) ";
				paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			}

			//Targetgroup criteria
			if (filter.getTargetgroupIds().size() > 0)
			{
				// One equality per target group id, appended in list order, with a parameter added
				// for each.
				for (int i = 0; i < filter.getTargetgroupIds().size(); i++)
				{
					String groupId = filter.getTargetgroupIds().get(i);
					sql += " OR c.targetgroup_id = ? ";
					paramList.add(new FilterParam(Types.VARCHAR, groupId));
				}
			}

			//Company  criteria
			if (filter.getCompanyIds().size() > 0)
			{
				// Company ids are appended after the target groups, so their parameters follow the
				// target group parameters in the same order.
				for (int i = 0; i < filter.getCompanyIds().size(); i++)
				{
					String companyId = filter.getCompanyIds().get(i);
					sql += " OR c.company_id = ? ";
					paramList.add(new FilterParam(Types.VARCHAR, companyId));
				}
			}
			sql += " ) ";
		}

		//Add template restriction
		if (filter.getDocumentTemplateId() != null)
		{
			// The template restriction is ANDed outside the OR group, so it narrows the result
			// whichever owner, group or company criteria matched.
			sql += " AND (c.formtemplate_id = ?) ";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentTemplateId()));
		}

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The factory receives the requested class name rather than the row's classname
				// column; because of the WHERE clause the two are equal for every returned row.
				list.add(CaseFactory.getInstance(clazz.getName(), rs));
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Keyword search over external documents of one class: it matches subject, body, file name, or
	 * any non-deleted metadata value of the document, limited by the acl subquery, the owner and
	 * the company criteria.
	 */
	public List<ExternalDocument> searchExternalDocuments(DocumentSearchFilter filter,
			Class<? extends BaseDocument> clazz, String userContextId) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExternalDocument> list = new ArrayList<ExternalDocument>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		// The metadata test is a correlated subquery, so a document with several matching metadata
		// rows still appears once. The form template id is taken from the owning case.
		String sql = "SELECT d.document_id, d.case_id, d.parent_id, d.gopro_id, d.createdby_id, d.status_id, d.subject, d.body, d.is_sent, d.is_fromgopro, d.savecounter, d.responsecount, d.filesize, d.filename, d.mimetype, d.is_deleted, d.modified, d.created, d.completed, d.is_sensitive, d.classname, c.formtemplate_id, d.modifiedby_id, d.completedby_id, d.is_signed, d.is_signaturepending FROM ss_documents d INNER JOIN ss_cases c ON c.case_id = d.case_id WHERE d.classname = ? AND (lower(d.subject) LIKE ? OR d.body LIKE ? OR lower(d.filename) LIKE ? OR d.document_id IN ( SELECT m.document_id FROM ss_metadata m WHERE m.document_id = d.document_id AND m.is_deleted = 0 AND m.datavalue LIKE ? ) ) ";

		// The class name fills the first placeholder, d.classname = ?, ahead of the keyword
		// patterns.
		paramList.add(new FilterParam(Types.VARCHAR, clazz.getName()));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword().toLowerCase() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword() + "%"));
		paramList.add(new FilterParam(Types.VARCHAR, "%" + filter.getSearchKeyword().toLowerCase() + "%"));
		// The metadata pattern has no leading wildcard, so it is a prefix match on the lowercased
		// keyword: keyword "Inv" gives "inv%", which matches only values that start with that text
		// as stored.
		paramList.add(new FilterParam(Types.VARCHAR, filter.getSearchKeyword().toLowerCase() + "%"));

		// Join acl to filter items by the owner/targetgroup
		sql += " AND d.document_id IN " + getQuery("acl");
		// The four acl parameters follow the five class and keyword parameters, mirroring the
		// order of the SQL text.
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));
		paramList.add(new FilterParam(Types.VARCHAR, userContextId));

		// Add acl conditional logic
		if (filter.getDocumentOwnerId() != null && !filter.getCompanyIds().isEmpty())
		{
			// Owner plus companies: the creator of the case or of the document counts, as does any
			// of the case's listed companies.
			sql += " AND (c.createdby_id = ? OR d.createdby_id = ? ";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			for (String companyId : filter.getCompanyIds())
			{
				sql += " OR c.company_id = ? ";
				paramList.add(new FilterParam(Types.VARCHAR, companyId));
			}
			sql += ")";
		}
		else if (filter.getDocumentOwnerId() != null)
		{
			// Owner only: the owner may have created either the case or the document.
			sql += " AND (c.createdby_id = ? OR d.createdby_id = ?)";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
			paramList.add(new FilterParam(Types.VARCHAR, filter.getDocumentOwnerId()));
		}
		else if (!filter.getCompanyIds().isEmpty())
		{
			// Companies only: a single equality or an OR chain, built the same way as in the memo
			// and email searches.
			if (filter.getCompanyIds().size() == 1)
			{
				sql += " AND (c.company_id = ?) ";
				paramList.add(new FilterParam(Types.VARCHAR, filter.getCompanyIds().get(0)));
			}
			else
			{
				sql += " AND ( ";
				for (int i = 0; i < filter.getCompanyIds().size(); i++)
				{
					if (i == 0)
						sql += " c.company_id = ? ";
					else
						sql += " OR c.company_id = ? ";

					paramList.add(new FilterParam(Types.VARCHAR, filter.getCompanyIds().get(i)));
				}
				sql += ")";
			}
		}

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Each row's own classname selects the ExternalDocument subclass; it equals
				// clazz's name because of the WHERE clause.
				String className = rs.getString("classname");
				ExternalDocument doc = ExternalDocumentFactory.getInstance(className, rs);
				list.add(doc);
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Builds a two-level lookup from template id to a map of organization id to link id, read from
	 * every row of ss_formlinks.
	 */
	public Hashtable<String, Hashtable<String, String>> getFormTemplateMapping() throws SQLException
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;

		Hashtable<String, Hashtable<String, String>> ht = new Hashtable<String, Hashtable<String, String>>();

		// ORDER BY only groups rows by template; the containsKey check below works without it.
		String sql = "SELECT l.template_id, l.organization_id, l.link_id FROM ss_formlinks l ORDER BY l.template_id";

		try
		{
			con = this.getConnection();
			stmt = con.createStatement();

			rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				String templateId = rs.getString("template_id");
				String organizationId = rs.getString("organization_id");
				String linkToken = rs.getString("link_id");

				// The first row for a template creates its inner map; later rows for the same
				// template add to it.
				if (ht.containsKey(templateId))
				{
					Hashtable<String, String> map = ht.get(templateId);
					// Hashtable rejects null keys and values, so a row with a null organization_id
					// or link_id makes put throw NullPointerException. A second row with the same
					// template and organization overwrites the earlier link.
					map.put(organizationId, linkToken);
				}
				else
				{
					Hashtable<String, String> map = new Hashtable<String, String>();
					map.put(organizationId, linkToken);
					ht.put(templateId, map);
				}
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return ht;
	}

	/**
	 * Returns the non-deleted messages addressed to userContextId whose subject or body contains
	 * the keyword; the recipient test stands in for the acl subquery used by the other searches.
	 */
	public List<Message> searchMessages(DocumentSearchFilter filter, String userContextId) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Message> list = new ArrayList<Message>();

		// The table name is concatenated from the constant; the recipient and both patterns are
		// the only bind parameters.
		String sql = "SELECT m.message_id, m.recipient_id, m.createdby_id, m.parent_id, m.subject, m.body, m.sender, m.is_read, m.is_deleted, m.created, m.modified FROM "
				+ TBL_MESSAGES
				+ " m WHERE m.recipient_id = ? AND m.is_deleted = 0 AND (m.subject LIKE ? OR m.body LIKE ?)";

		// One pattern serves both LIKE placeholders, for example "%invoice%" for keyword
		// "invoice".
		String searchString = "%" + filter.getSearchKeyword() + "%";
		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);
			// Bound directly by position: 1 is the recipient, 2 the subject pattern, 3 the body
			// pattern.
			stmt.setString(1, userContextId);
			stmt.setString(2, searchString);
			stmt.setString(3, searchString);

			rs = stmt.executeQuery();
			while (rs.next())
			{
				list.add(new Message(rs));
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Lists cases of one class that match a DocumentFilter: deletion status, id equalities from
	 * getQueryMap, and optional exclusive ranges on the created, modified and completed times.
	 */
	public List<BaseCase> getCases(DocumentFilter filter, Class<? extends BaseDocument> clazz) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BaseCase> list = new ArrayList<BaseCase>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		String sql = "SELECT c.case_id, c.parent_id, c.createdby_id, c.organization_id, c.formtemplate_id, c.casetemplate_id,c.status_id, c.gopro_id, c.gopro_casenumber, c.reference_number, c.subject, c.body, c.is_sensitive, c.is_sent, c.is_deleted, c.is_fromgopro, c.is_signed, c.is_signaturepending, c.is_reopened, c.is_shared,  c.responsecount, c.created, c.modified, c.completed, c.classname, c.targetgroup_id, c.company_id, c.contact_id, c.modifiedby_id, c.completedby_id FROM ss_cases c WHERE c.classname = ? ";

		paramList.add(new FilterParam(Types.VARCHAR, clazz.getName()));

		// NOT_DELETED and DELETED each add a flag test; any other status, null included, adds
		// nothing, so deleted and live cases both come back.
		if (DocumentFilter.DeletionStatus.NOT_DELETED.equals(filter.getDeletionStatus()))
		{
			sql += " AND c.is_deleted = 0 ";
		}
		else if (DocumentFilter.DeletionStatus.DELETED.equals(filter.getDeletionStatus()))
		{
			sql += " AND c.is_deleted = 1 ";
		}

		// add an equality criterion for each id set on the filter
		HashMap<String, String> queryMap = getQueryMap(filter);
		// Each id set on the filter becomes an equality, and all of them are joined with AND
		// inside one parenthesised group.
		if (queryMap.size() > 0)
		{
			sql += " AND (";

			// HashMap key order is unspecified, but the SQL fragment and its parameter are
			// appended in the same iteration, so placeholders and values stay paired.
			ArrayList<String> keyList = new ArrayList<String>(queryMap.keySet());
			for (int i = 0; i < keyList.size(); i++)
			{
				String columnKey = keyList.get(i);
				String columnValue = queryMap.get(columnKey);
				// Column names come only from the fixed keys of getQueryMap, so concatenating them
				// into the SQL never inserts caller-supplied text.
				sql += columnKey + " = ? ";
				paramList.add(new FilterParam(Types.VARCHAR, columnValue));
				if (i < keyList.size() - 1)
				{
					sql += " AND ";
				}
			}

			sql += ") ";
		}

		// filter documents by date from created date and before created date
		if (filter.getCreatedDateFrom() != null || filter.getCreatedDateTo() != null)
		{
			// Both bounds are strict: a case created exactly at the from or to instant is
			// excluded. With only one bound set, only that side of the range is applied.
			if (filter.getCreatedDateFrom() != null && filter.getCreatedDateTo() != null)
			{
				sql += " AND (c.created > ? AND c.created < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateTo()));
			}
			else if (filter.getCreatedDateFrom() != null)
			{
				sql += " AND (c.created > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateFrom()));
			}
			else if (filter.getCreatedDateTo() != null)
			{
				sql += " AND (c.created < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateTo()));
			}
		}

		// filter documents by date from modified date and before modified date
		if (filter.getModifiedDateFrom() != null || filter.getModifiedDateTo() != null)
		{
			// Same strict-bound rules as the created range, applied to the modified column.
			if (filter.getModifiedDateFrom() != null && filter.getModifiedDateTo() != null)
			{
				sql += " AND (c.modified > ? AND c.modified < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateTo()));
			}
			else if (filter.getModifiedDateFrom() != null)
			{
				sql += " AND (c.modified > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateFrom()));
			}
			else if (filter.getModifiedDateTo() != null)
			{
				sql += " AND (c.modified < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateTo()));
			}
		}

		// filter documents by date from completed date and before completed
		if (filter.getCompletedDateFrom() != null || filter.getCompletedDateTo() != null)
		{
			// Same strict-bound rules, applied to the completed column.
			if (filter.getCompletedDateFrom() != null && filter.getCompletedDateTo() != null)
			{
				sql += " AND (c.completed > ? AND c.completed < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCompletedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCompletedDateTo()));
			}
			else if (filter.getCompletedDateFrom() != null)
			{
				sql += " AND (c.completed > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCompletedDateFrom()));
			}
			else if (filter.getCompletedDateTo() != null)
			{
				sql += " AND (c.completed < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCompletedDateTo()));
			}
		}

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				// Timestamp parameters are bound through setTimestamp; the value must be a
				// java.util.Date, since the cast throws ClassCastException for any other type.
				if (param.getDataType() == Types.TIMESTAMP)
				{
					Date date = (Date) param.getValue();
					// The Date is converted through its millisecond value, so sub-millisecond
					// precision is not carried over.
					stmt.setTimestamp(paramCounter, new Timestamp(date.getTime()));
				}
				else
				{
					stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				}
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Rows are built with the requested class name, which the classname condition
				// ensures is the row's own type.
				list.add(CaseFactory.getInstance(clazz.getName(), rs));
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Lists memos matching a DocumentFilter through the same id and date filters as getCases,
	 * applied to the memo's own columns where they exist; there is no completed-date range here.
	 */
	public List<Memo> getMemos(DocumentFilter filter) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Memo> list = new ArrayList<Memo>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		// The text ends with WHERE, so the deletion branch below has to supply the first condition
		// before any AND is appended.
		String sql = "SELECT m.memo_id, m.case_id, m.parent_id, m.gopro_id, m.createdby_id, m.status_id, m.subject, m.body, m.savecounter, m.responsecount, m.is_sent, m.is_fromgopro, m.is_sensitive, m.is_deleted, m.modified, m.created, m.completed, m.modifiedby_id, m.completedby_id FROM ss_memos m INNER JOIN ss_cases c ON c.case_id = m.case_id WHERE ";

		boolean isStarted = false;

		// NOT_DELETED requires both the memo and its case to be live.
		if (DocumentFilter.DeletionStatus.NOT_DELETED.equals(filter.getDeletionStatus()))
		{
			sql += " m.is_deleted = 0 AND c.is_deleted = 0 ";
			isStarted = true;
		}
		else if (DocumentFilter.DeletionStatus.DELETED.equals(filter.getDeletionStatus()))
		{
			// DELETED tests only the memo's flag, so deleted memos are returned whether or not
			// their case is deleted.
			sql += "m.is_deleted = 1 ";
			isStarted = true;
		}
		else
		{
			// "1 = 1" gives the WHERE a condition when no deletion status is set, so the
			// AND-prefixed clauses below still form valid SQL.
			sql += " 1 = 1 ";
			isStarted = true;
		}

		HashMap<String, String> queryMap = getQueryMap(filter);
		// Ids other than the owner still test case columns such as c.company_id, which is why
		// ss_cases is joined.
		if (queryMap.size() > 0)
		{
			if (isStarted)
				sql += " AND (";
			else
				sql += " ( ";

			ArrayList<String> keyList = new ArrayList<String>(queryMap.keySet());
			for (int i = 0; i < keyList.size(); i++)
			{
				String columnKey = keyList.get(i);
				String columnValue = queryMap.get(columnKey);

				//The owner criterion applies to the memo's creator, not the case's.
				if (columnKey.equals("c.createdby_id"))
				{
					columnKey = "m.createdby_id";
				}

				sql += columnKey + " = ? ";
				paramList.add(new FilterParam(Types.VARCHAR, columnValue));

				if (i < keyList.size() - 1)
					sql += " AND ";
			}

			sql += ") ";
		}

		// Created and modified ranges test the memo's own timestamps, not the case's, and both
		// bounds are strict.
		if (filter.getCreatedDateFrom() != null || filter.getCreatedDateTo() != null)
		{
			if (filter.getCreatedDateFrom() != null && filter.getCreatedDateTo() != null)
			{
				sql += " AND (m.created > ? AND m.created < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateTo()));
			}
			else if (filter.getCreatedDateFrom() != null)
			{
				sql += " AND (m.created > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateFrom()));
			}
			else if (filter.getCreatedDateTo() != null)
			{
				sql += " AND (m.created < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateTo()));
			}
		}

		if (filter.getModifiedDateFrom() != null || filter.getModifiedDateTo() != null)
		{
			if (filter.getModifiedDateFrom() != null && filter.getModifiedDateTo() != null)
			{
				sql += " AND (m.modified > ? AND m.modified < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateTo()));
			}
			else if (filter.getModifiedDateFrom() != null)
			{
				sql += " AND (m.modified > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateFrom()));
			}
			else if (filter.getModifiedDateTo() != null)
			{
				sql += " AND (m.modified < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateTo()));
			}
		}

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				if (param.getDataType() == Types.TIMESTAMP)
				{
					Date date = (Date) param.getValue();
					stmt.setTimestamp(paramCounter, new Timestamp(date.getTime()));
				}
				else
				{
					stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				}
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				list.add(new Memo(rs));
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Collects the id criteria set on the document filter, keyed by case column name.
	 */
	private HashMap<String, String> getQueryMap(DocumentFilter filter)
	{
		// Only non-null ids are put, so an unfiltered DocumentFilter yields an empty map and
		// callers skip the group; at most six entries exist. Keys are case-table column names, and
		// the memo, email and document lookups rename c.createdby_id to their own creator column.
		HashMap<String, String> map = new HashMap<String, String>();

		if (filter.getOwnerId() != null)
			map.put("c.createdby_id", filter.getOwnerId());

		if (filter.getCompanyId() != null)
			map.put("c.company_id", filter.getCompanyId());

		if (filter.getFormTemplateId() != null)
			map.put("c.formtemplate_id", filter.getFormTemplateId());

		if (filter.getCaseTemplateId() != null)
			map.put("c.casetemplate_id", filter.getCaseTemplateId());

		if (filter.getOrganizationId() != null)
			map.put("c.organization_id", filter.getOrganizationId());

		if (filter.getTargetgroupId() != null)
			map.put("c.targetgroup_id", filter.getTargetgroupId());

		return map;
	}

	/**
	 * Lists emails matching a DocumentFilter with the same structure as getMemos: deletion status,
	 * id equalities and strict created and modified ranges.
	 */
	public List<Email> getEmails(DocumentFilter filter) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Email> list = new ArrayList<Email>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		// The trailing WHERE relies on the deletion branch to supply the first condition.
		String sql = "SELECT e.email_id, e.case_id, e.parent_id, e.gopro_id, e.createdby_id, e.status_id, e.subject, e.body, e.fromname, e.fromemail, e.savecounter, e.responsecount, e.is_sent, e.is_sensitive, e.is_fromgopro, e.is_deleted, e.modified, e.created, e.completed, e.modifiedby_id, e.completedby_id FROM ss_emails e INNER JOIN ss_cases c ON c.case_id = e.case_id WHERE ";

		boolean isStarted = false;

		if (DocumentFilter.DeletionStatus.NOT_DELETED.equals(filter.getDeletionStatus()))
		{
			// NOT_DELETED requires both the email and its case to be live; DELETED below tests
			// only the email's flag.
			sql += " e.is_deleted = 0 AND c.is_deleted = 0 ";
			isStarted = true;
		}
		else if (DocumentFilter.DeletionStatus.DELETED.equals(filter.getDeletionStatus()))
		{
			sql += "e.is_deleted = 1 ";
			isStarted = true;
		}
		else
		{
			sql += " 1 = 1 ";
			isStarted = true;
		}

		HashMap<String, String> queryMap = getQueryMap(filter);
		// Id equalities are ANDed; apart from the owner, they test the joined case's columns.
		if (queryMap.size() > 0)
		{
			if (isStarted)
				sql += " AND (";
			else
				sql += " ( ";

			ArrayList<String> keyList = new ArrayList<String>(queryMap.keySet());
			for (int i = 0; i < keyList.size(); i++)
			{
				String columnKey = keyList.get(i);
				String columnValue = queryMap.get(columnKey);

				//The owner criterion applies to the email's creator, not the case's.
				if (columnKey.equals("c.createdby_id"))
				{
					columnKey = "e.createdby_id";
				}

				sql += columnKey + " = ? ";
				paramList.add(new FilterParam(Types.VARCHAR, columnValue));

				if (i < keyList.size() - 1)
					sql += " AND ";
			}

			sql += ") ";
		}

		// Date ranges test the email's own created and modified columns, with both bounds strict.
		if (filter.getCreatedDateFrom() != null || filter.getCreatedDateTo() != null)
		{
			if (filter.getCreatedDateFrom() != null && filter.getCreatedDateTo() != null)
			{
				sql += " AND (e.created > ? AND e.created < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateTo()));
			}
			else if (filter.getCreatedDateFrom() != null)
			{
				sql += " AND (e.created > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateFrom()));
			}
			else if (filter.getCreatedDateTo() != null)
			{
				sql += " AND (e.created < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateTo()));
			}
		}

		if (filter.getModifiedDateFrom() != null || filter.getModifiedDateTo() != null)
		{
			if (filter.getModifiedDateFrom() != null && filter.getModifiedDateTo() != null)
			{
				sql += " AND (e.modified > ? AND e.modified < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateTo()));
			}
			else if (filter.getModifiedDateFrom() != null)
			{
				sql += " AND (e.modified > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateFrom()));
			}
			else if (filter.getModifiedDateTo() != null)
			{
				sql += " AND (e.modified < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateTo()));
			}
		}

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				if (param.getDataType() == Types.TIMESTAMP)
				{
					Date date = (Date) param.getValue();
					stmt.setTimestamp(paramCounter, new Timestamp(date.getTime()));
				}
				else
				{
					stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				}
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				list.add(new Email(rs));
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Lists external documents whose classname is any of typeList, filtered by deletion status,
	 * signed flag, id equalities, strict date ranges and an optional signing-completed window
	 * taken from metadata.
	 */
	public List<ExternalDocument> getExternalDocuments(DocumentFilter filter,
			List<Class<? extends BaseDocument>> typeList) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExternalDocument> list = new ArrayList<ExternalDocument>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		String sql = "SELECT d.document_id, d.case_id, d.parent_id, d.gopro_id, d.createdby_id, d.status_id, d.subject, d.body, d.is_sent, d.is_fromgopro, d.savecounter, d.responsecount, d.filesize, d.filename, d.mimetype, d.is_deleted, d.modified, d.created, d.completed, d.classname, c.formtemplate_id, d.modifiedby_id, d.completedby_id, d.is_signed, d.is_signaturepending, d.is_sensitive FROM ss_documents d INNER JOIN ss_cases c ON c.case_id = d.case_id ";

		// ss_metadata is joined only when a signing-completed bound is set. A document then
		// appears once for each metadata row that matches.
		if (filter.getSigningCompletedDateFrom() != null || filter.getSigningCompletedDateTo() != null)
		{
			sql += "INNER JOIN ss_metadata m ON m.document_id = d.document_id ";
		}

		sql += " WHERE ";

		// The types form one OR group, for example ( d.classname = ? OR d.classname = ? ) for two
		// classes, bound with their fully qualified names in list order.
		if (typeList.size() > 0)
		{
			sql += "(";
			for (int i = 0; i < typeList.size(); i++)
			{
				Class<? extends BaseDocument> clazz = typeList.get(i);
				sql += " d.classname = ? ";
				paramList.add(new FilterParam(Types.VARCHAR, clazz.getName()));

				if (i < typeList.size() - 1)
				{
					sql += " OR ";
				}
			}
			sql += ") ";
		}

		// The deletion and signed conditions begin with AND, so they depend on the type group
		// above having opened the WHERE clause.
		if (DocumentFilter.DeletionStatus.NOT_DELETED.equals(filter.getDeletionStatus()))
		{
			sql += "AND d.is_deleted = 0 AND c.is_deleted = 0 ";
		}
		else if (DocumentFilter.DeletionStatus.DELETED.equals(filter.getDeletionStatus()))
		{
			sql += "AND d.is_deleted = 1 ";
		}

		// When isSigned is false no signature condition is added at all; signed and unsigned
		// documents are both returned.
		if (filter.isSigned())
		{
			sql += "AND d.is_signed = 1 ";
		}

		HashMap<String, String> queryMap = getQueryMap(filter);
		// The id equalities are ANDed inside one group, with the owner remapped to the document's
		// creator.
		if (queryMap.size() > 0)
		{
			sql += " AND (";

			ArrayList<String> keyList = new ArrayList<String>(queryMap.keySet());
			for (int i = 0; i < keyList.size(); i++)
			{
				String columnKey = keyList.get(i);
				String columnValue = queryMap.get(columnKey);

				//The owner criterion applies to the document's creator, not the case's.
				if (columnKey.equals("c.createdby_id"))
				{
					columnKey = "d.createdby_id";
				}

				sql += columnKey + " = ? ";
				paramList.add(new FilterParam(Types.VARCHAR, columnValue));

				if (i < keyList.size() - 1)
					sql += " AND ";
			}

			sql += ") ";
		}

		// Strict bounds on the document's created time.
		if (filter.getCreatedDateFrom() != null || filter.getCreatedDateTo() != null)
		{
			if (filter.getCreatedDateFrom() != null && filter.getCreatedDateTo() != null)
			{
				sql += " AND (d.created > ? AND d.created < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateTo()));
			}
			else if (filter.getCreatedDateFrom() != null)
			{
				sql += " AND (d.created > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateFrom()));
			}
			else if (filter.getCreatedDateTo() != null)
			{
				sql += " AND (d.created < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCreatedDateTo()));
			}
		}

		// Strict bounds on the document's modified time.
		if (filter.getModifiedDateFrom() != null || filter.getModifiedDateTo() != null)
		{
			if (filter.getModifiedDateFrom() != null && filter.getModifiedDateTo() != null)
			{
				sql += " AND (d.modified > ? AND d.modified < ?) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateTo()));
			}
			else if (filter.getModifiedDateFrom() != null)
			{
				sql += " AND (d.modified > ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateFrom()));
			}
			else if (filter.getModifiedDateTo() != null)
			{
				sql += " AND (d.modified < ? ) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getModifiedDateTo()));
			}
		}

		if (filter.getCompletedDateFrom() != null || filter.getCompletedDateTo() != null)
		{
			if (filter.getCompletedDateFrom() != null && filter.getCompletedDateTo() != null)
			{
				// A completed-date bound also requires is_sent = 1, so documents that were never
				// sent are excluded whenever any completed bound is set.
				sql += " AND (d.completed > ? AND d.completed < ? AND d.is_sent = 1) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCompletedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCompletedDateTo()));
			}
			else if (filter.getCompletedDateFrom() != null)
			{
				sql += " AND (d.completed > ? AND d.is_sent = 1) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCompletedDateFrom()));
			}
			else if (filter.getCompletedDateTo() != null)
			{
				sql += " AND (d.completed < ? AND d.is_sent = 1) ";
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getCompletedDateTo()));
			}
		}

		if (filter.getSigningCompletedDateFrom() != null || filter.getSigningCompletedDateTo() != null)
		{
			if (filter.getSigningCompletedDateFrom() != null && filter.getSigningCompletedDateTo() != null)
			{
				// The joined metadata row must carry the "Signing.Completed" key with value
				// "true", and its created time gives the signing-completed instant that the strict
				// bounds test.
				sql += " AND (m.datakey = ? AND m.datavalue = ? AND m.created > ? AND m.created < ?) ";
				paramList.add(new FilterParam(Types.VARCHAR, "Signing.Completed"));
				// Boolean.toString(true) produces "true", the text compared against datavalue.
				paramList.add(new FilterParam(Types.VARCHAR, Boolean.toString(true)));
				// The two key and value strings come before the timestamps, matching the
				// placeholder order in the fragment above.
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getSigningCompletedDateFrom()));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getSigningCompletedDateTo()));
			}
			else if (filter.getSigningCompletedDateFrom() != null)
			{
				sql += " AND (m.datakey = ? AND m.datavalue = ? AND m.created > ?) ";
				paramList.add(new FilterParam(Types.VARCHAR, "Signing.Completed"));
				paramList.add(new FilterParam(Types.VARCHAR, Boolean.toString(true)));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getSigningCompletedDateFrom()));
			}
			else if (filter.getSigningCompletedDateTo() != null)
			{
				sql += " AND (m.datakey = ? AND m.datavalue = ? AND  m.created < ?) ";
				paramList.add(new FilterParam(Types.VARCHAR, "Signing.Completed"));
				paramList.add(new FilterParam(Types.VARCHAR, Boolean.toString(true)));
				paramList.add(new FilterParam(Types.TIMESTAMP, filter.getSigningCompletedDateTo()));
			}
		}

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				if (param.getDataType() == Types.TIMESTAMP)
				{
					Date date = (Date) param.getValue();
					stmt.setTimestamp(paramCounter, new Timestamp(date.getTime()));
				}
				else
				{
					stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				}
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The row's classname picks the ExternalDocument subclass, so one result may mix
				// the types listed in typeList.
				String className = rs.getString("classname");
				ExternalDocument doc = ExternalDocumentFactory.getInstance(className, rs);
				list.add(doc);
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Returns only the ids of documents of the given kind that have a live metadata row matching
	 * the filter's key and/or value. The kind decides which table is joined, and the joined entity
	 * must not be deleted either.
	 */
	public List<String> searchByMetaData(Class<? extends BaseDocument> clazz, MetaDataSearchFilter filter)
			throws java.sql.SQLException, SelfServiceException
	{
		// The connection is opened before the try block because the server type has to be known
		// while the SQL is built; each exit path below must close it.
		Connection con = this.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> list = new ArrayList<String>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();
		// Compares the reported server type, ignoring case; on SQL Server every value test becomes
		// LIKE.
		boolean isMSSQL = "Microsoft SQL Server".equalsIgnoreCase(this.getSqlServiceType(con)) ? true : false;

		String sql = "SELECT m.document_id FROM ss_metadata m ";

		// The three case classes all join ss_cases; each other supported kind joins its own table
		// as x, which the final is_deleted test relies on.
		if (clazz.equals(BaseCase.class) || clazz.equals(FormCase.class) || clazz.equals(Case.class))
		{
			sql += "INNER JOIN ss_cases x ON x.case_id = m.document_id ";
		}
		else if (clazz.equals(Memo.class))
		{
			sql += "INNER JOIN ss_memos x ON x.memo_id = m.document_id ";
		}
		else if (clazz.equals(ExternalDocument.class))
		{
			sql += "INNER JOIN ss_documents x ON x.document_id = m.document_id ";
		}
		else if (clazz.equals(Email.class))
		{
			sql += "INNER JOIN ss_emails x ON x.email_id = m.document_id ";
		}
		else if (clazz.equals(User.class))
		{
			sql += "INNER JOIN ss_users x ON x.user_id = m.document_id ";
		}
		else if (clazz.equals(Company.class))
		{
			sql += "INNER JOIN ss_companies x ON x.company_id = m.document_id ";
		}
		else
		{
			// This path throws before the try block, so the connection is closed here explicitly
			// instead of by the finally block.
			this.closeConnection(con);
			throw new SelfServiceException("Unsupported document type in query");
		}

		if (filter.getMetadataKey() != null && filter.getMetadataValue() != null)
		{
			boolean useLastParam = true;
			// On SQL Server this branch applies whatever operator is set, so EQUALS, ISNULL and
			// ISNOTNULL all become datavalue LIKE ? with the value bound; elsewhere EQUALS uses =,
			// LIKE uses LIKE, and the null tests bind no value.
			if (isMSSQL)
			{
				sql += " WHERE m.datakey = ? AND m.datavalue LIKE ? ";
			}
			else if (MetaDataSearchFilter.FilterOperator.EQUALS.equals(filter.getOperator()))
			{
				sql += " WHERE m.datakey = ? AND m.datavalue = ? ";
			}
			else if (MetaDataSearchFilter.FilterOperator.LIKE.equals(filter.getOperator()))
			{
				sql += " WHERE m.datakey = ? AND m.datavalue LIKE ? ";
			}
			else if (MetaDataSearchFilter.FilterOperator.ISNULL.equals(filter.getOperator()))
			{
				sql += " WHERE m.datakey = ? AND m.datavalue IS NULL ";
				// IS NULL and IS NOT NULL have no value placeholder, so the value parameter is
				// skipped to keep the count equal to the placeholders.
				useLastParam = false;
			}
			else if (MetaDataSearchFilter.FilterOperator.ISNOTNULL.equals(filter.getOperator()))
			{
				sql += " WHERE m.datakey = ? AND m.datavalue IS NOT NULL ";
				useLastParam = false;
			}

			// The key is always the first parameter whenever a key is set, matching m.datakey = ?
			// at the start of every branch.
			paramList.add(new FilterParam(Types.VARCHAR, filter.getMetadataKey()));

			if (useLastParam)
				paramList.add(new FilterParam(Types.VARCHAR, filter.getMetadataValue()));
		}
		else if (filter.getMetadataKey() != null)
		{
			// Key only: every live metadata row with that key qualifies, whatever its value.
			sql += " WHERE m.datakey = ? ";
			paramList.add(new FilterParam(Types.VARCHAR, filter.getMetadataKey()));
		}
		else if (filter.getMetadataValue() != null)
		{
			// Value only: SQL Server compares with LIKE, other servers with exact equality; the
			// operator is ignored.
			if (isMSSQL)
			{
				sql += " WHERE m.datavalue LIKE ? ";
			}
			else
			{
				sql += " WHERE m.datavalue = ? ";
			}

			paramList.add(new FilterParam(Types.VARCHAR, filter.getMetadataValue()));
		}

		// Appended to every query; it needs a WHERE from one of the branches above to extend.
		sql += " AND m.is_deleted = 0 AND x.is_deleted = 0";

		try
		{
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// One id is added per matching metadata row, so a document with several matching
				// rows appears more than once.
				String documentId = rs.getString("document_id");
				list.add(documentId);
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Loads live documents of one kind by id. The kind picks the table and the SELECT, and
	 * getLookupIds turns the ids into an OR chain whose parameters fill paramList.
	 */
	public List<BaseDocument> getDocumentsByIds(Class<? extends BaseDocument> clazz, List<String> documentIds)
			throws java.sql.SQLException, SelfServiceException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BaseDocument> list = new ArrayList<BaseDocument>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		String sql = "";
		// The three case classes share one query. Both the document and, for non-case kinds, its
		// owning case must be live.
		if (clazz.equals(BaseCase.class) || clazz.equals(FormCase.class) || clazz.equals(Case.class))
		{
			sql = "SELECT c.case_id, c.parent_id, c.createdby_id, c.organization_id, c.formtemplate_id, c.casetemplate_id,c.status_id, c.gopro_id, c.gopro_casenumber, c.reference_number, c.subject, c.body, c.is_sensitive, c.is_sent, c.is_deleted, c.is_fromgopro, c.is_signed, c.is_signaturepending, c.is_reopened, c.is_shared, c.responsecount, c.created, c.modified, c.completed, c.classname, c.targetgroup_id, c.company_id, c.contact_id, c.modifiedby_id, c.completedby_id FROM ss_cases c WHERE c.is_deleted = 0 AND "
					+ this.getLookupIds("c.case_id", documentIds, paramList);
		}
		else if (clazz.equals(Memo.class))
		{
			sql = "SELECT m.memo_id, m.case_id, m.parent_id, m.gopro_id, m.createdby_id, m.status_id, m.subject, m.body, m.savecounter, m.responsecount, m.is_sent, m.is_fromgopro, m.is_sensitive,m.is_deleted, m.modified, m.created, m.completed, m.modifiedby_id, m.completedby_id FROM ss_memos m INNER JOIN ss_cases c ON c.case_id = m.case_id WHERE m.is_deleted = 0 AND c.is_deleted = 0 AND "
					+ this.getLookupIds("m.memo_id", documentIds, paramList);
		}
		else if (clazz.equals(ExternalDocument.class))
		{
			sql = "SELECT d.document_id, d.case_id, d.parent_id, d.gopro_id, d.createdby_id, d.status_id, d.subject, d.body, d.is_sent, d.is_fromgopro, d.savecounter, d.responsecount, d.filesize, d.is_sensitive,d.filename, d.mimetype, d.is_deleted, d.is_signed, d.is_signaturepending, d.modified, d.created, d.completed, d.classname, c.formtemplate_id, d.modifiedby_id, d.completedby_id FROM ss_documents d INNER JOIN ss_cases c ON c.case_id = d.case_id WHERE d.is_deleted = 0 AND c.is_deleted = 0 AND "
					+ this.getLookupIds("d.document_id", documentIds, paramList);
		}
		else if (clazz.equals(Email.class))
		{
			sql = "SELECT e.email_id, e.case_id, e.parent_id, e.gopro_id, e.createdby_id, e.status_id, e.subject, e.body, e.fromname, e.fromemail, e.savecounter, e.responsecount, e.is_sent, e.is_fromgopro, e.is_deleted, e.modified, e.created, e.completed, e.is_sensitive, e.modifiedby_id, e.completedby_id FROM ss_emails e INNER JOIN ss_cases c ON c.case_id = e.case_id WHERE  e.is_deleted = 0 AND c.is_deleted = 0 AND "
					+ this.getLookupIds("e.email_id", documentIds, paramList);
		}
		else
		{
			// Thrown before any connection is opened, so nothing needs closing on this path.
			throw new SelfServiceException("DocumentType " + clazz.getSimpleName() + " is not supported");
		}

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The same class test as above picks the row mapper, so the SELECT and the mapper
				// always describe the same table.
				if (clazz.equals(BaseCase.class) || clazz.equals(FormCase.class) || clazz.equals(Case.class))
				{
					String className = rs.getString("classname");
					// Unlike getCases, the row's own classname picks the case subclass, so asking
					// for BaseCase can return FormCase or Case instances.
					list.add(CaseFactory.getInstance(className, rs));
				}
				else if (clazz.equals(Memo.class))
				{
					list.add(new Memo(rs));
				}
				else if (clazz.equals(ExternalDocument.class))
				{
					String className = rs.getString("classname");
					ExternalDocument doc = ExternalDocumentFactory.getInstance(className, rs);
					list.add(doc);
				}
				else if (clazz.equals(Email.class))
				{
					list.add(new Email(rs));
				}
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Returns the live Attachment documents whose case the user created, or whose case belongs to
	 * one of the user's target groups or contact companies.
	 */
	public List<ExternalDocument> getUserDocuments(User user) throws SQLException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExternalDocument> list = new ArrayList<ExternalDocument>();
		List<FilterParam> paramList = new ArrayList<FilterParam>();

		String sql = "SELECT d.document_id, d.case_id, d.parent_id, d.gopro_id, d.createdby_id, d.status_id, d.subject, d.body, d.is_sent, d.is_fromgopro, d.savecounter, d.responsecount, d.filesize, d.filename, d.mimetype, d.is_deleted, d.modified, d.created, d.completed, d.is_sensitive, d.classname, c.formtemplate_id, d.modifiedby_id, d.completedby_id, d.is_signed, d.is_signaturepending FROM ss_documents d INNER JOIN ss_cases c ON c.case_id = d.case_id WHERE d.is_deleted = 0 AND c.is_deleted = 0 AND d.classname = ? ";

		// The owner test opens the parenthesised OR group, so group and company tests can each be
		// appended with a leading OR.
		sql += " AND ( c.createdby_id = ? ";
		// The class name is added before the user id because d.classname = ? comes before
		// c.createdby_id = ? in the SQL.
		paramList.add(new FilterParam(Types.VARCHAR, Attachment.class.getName()));
		paramList.add(new FilterParam(Types.VARCHAR, user.getId()));

		// One OR per target group. A user with groups ["g1","g2"] and companies ["A"] yields (
		// c.createdby_id = ? OR c.targetgroup_id = ? OR c.targetgroup_id = ? OR c.company_id = ?
		// ).
		for (TargetGroup group : user.getTargetGroups())
		{
			sql += " OR c.targetgroup_id = ? ";
			paramList.add(new FilterParam(Types.VARCHAR, group.getId()));
		}

		for (String companyId : user.getContactCompanyIds())
		{
			sql += " OR c.company_id = ? ";
			paramList.add(new FilterParam(Types.VARCHAR, companyId));
		}

		// The closing parenthesis keeps the OR chain from binding against the deletion and class
		// conditions ANDed before it.
		sql += " ) ";

		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(sql);

			int paramCounter = 1;
			for (FilterParam param : paramList)
			{
				stmt.setObject(paramCounter, param.getValue(), param.getDataType());
				paramCounter++;
			}

			rs = stmt.executeQuery();
			while (rs.next())
			{
				String className = rs.getString("classname");
				ExternalDocument doc = ExternalDocumentFactory.getInstance(className, rs);
				list.add(doc);
			}

			rs.close();
		}
		finally
		{
			this.closeStatement(stmt);
			this.closeConnection(con);
		}
		return list;
	}

	/**
	 * Builds a parenthesised OR chain of equalities on columnName and appends one VARCHAR
	 * parameter per id to the caller's paramList as a side effect. For ids ["x","y"] it returns
	 * (d.document_id = ? OR d.document_id = ?) and adds x then y.
	 */
	private String getLookupIds(String columnName, List<String> ids, List<FilterParam> paramList)
	{
		String sql = "(";
		for (int i = 0; i < ids.size(); i++)
		{
			// The parameter is added in the same iteration as its placeholder, so values follow
			// the order of the id list.
			paramList.add(new FilterParam(Types.VARCHAR, ids.get(i)));

			if (i > 0)
				sql += " OR " + columnName + " = ? ";
			else
				sql += columnName + " = ? ";
		}
		sql += ")";
		return sql;
	}
}
