/*
 * Reads and writes form templates and their dependent rows (extras, files, organization links,
 * guidance sections, case statuses, secondary-form references and translations) through JDBC,
 * using helpers from BaseDalc. Creating or updating a template runs as one unit opened with
 * startTransaction and finished with commitTransaction, and any SQLException rolls it back. The
 * other public methods open a connection, run their statements and close it in a finally block.
 * Read methods rebuild a template through FormTemplateFactory from its stored class name, then
 * fill its child collections with follow-up queries. The link IDs that tie a template to an
 * organization come from generateUniqueLinkId, which checks random six-character codes against the
 * IDs already in ss_formlinks.
 */
package net.torterex.selfservice.dalc;

import is.hugvit.util.UID;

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
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import net.torterex.selfservice.FormTemplateFactory;
import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.data.StatusListItem;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;


/**
 * Data access layer class for form table data.
 */
public class FormDalc extends BaseDalc {

    /**
     * Table names used by more than one method; the other tables are named inline in the SQL
     * strings.
     */
    private static final String TBL_TEMPLATEFILES = "ss_formfiles";
	private static final String TBL_GUIDANCE = "ss_guidance";
	private static final String TBL_FORMSTATUS = "ss_formstatuses";
    private static final String TBL_TRANSLATIONS = "ss_formtranslations";

	/**
	 * Insert form template and links
	 * @param ft new form template
	 * @throws SQLException
	 */
	public void createFormTemplate(FormTemplate ft) throws SQLException {

        Connection con = null;
        PreparedStatement stmt = null;

        // This column order fixes the parameter indexes bound below, from template_id at 1 to
        // sec_handle at 23, so adding or moving a column means renumbering every setter after it.
        String[] cols = new String[] {
                "template_id", "subject", "description", "category",
                "valid_from", "valid_to", "is_visible", "is_memos",
                "is_attachments", "is_deleted", "created", "modified", "classname", "is_postsendfilter", "is_resend", "resendstatus_id", "message_id",
                "restriction", "version", "is_signature","is_sensitive", "is_secondary", "sec_handle" };
        String sql = createInsertSQL("ss_formtemplates", cols);

                // The cols variable is reused for each child table, so each SQL string must be
                // built before the array is reassigned.
                cols = new String[] { 
                    "file_id", "template_id", "filename", "type", "tag", "stream", "is_deleted", "created", "modified" };
        String fileSql = createInsertSQL(TBL_TEMPLATEFILES, cols);

        cols = new String[] { "template_id", "organization_id", "link_id" };
        String orgSql = createInsertSQL("ss_formlinks", cols);

        cols = new String[] { "template_id", "status_id", "listorder" };
        String statusSql = createInsertSQL(TBL_FORMSTATUS, cols);

        try {
            // The connection from startTransaction carries the inserts below; the commit at the
            // end and the rollback in the catch apply to them together.
            con = startTransaction();
            stmt = con.prepareStatement(sql);

            stmt.setString( 1, ft.getId());
            stmt.setString( 2, ft.getSubject());
            stmt.setString( 3, ft.getDescription());
            stmt.setString( 4, ft.getCategory());

            // Without a date restriction both validity columns are stored as SQL NULL, so any
            // from/to values on the object are dropped; with it, the millisecond values become
            // timestamps.
            if (ft.isDateRestricted()) {
                stmt.setTimestamp(5, new Timestamp( ft.getDateValidFrom()));
                stmt.setTimestamp(6, new Timestamp( ft.getDateValidTo()));
            } else {
                stmt.setNull( 5, Types.TIMESTAMP);
                stmt.setNull( 6, Types.TIMESTAMP);
            }

            // Booleans are stored as integer flags, 1 for true and 0 for false, here and in every
            // other write in this class.
            stmt.setInt( 7, ft.isVisible() ? 1 : 0);
            stmt.setInt( 8, ft.isMemoVisible() ? 1 : 0);
            stmt.setInt( 9, ft.isAttachmentVisible() ? 1 : 0);
            stmt.setInt( 10,ft.isDeleted() ? 1 : 0);

            // The created and modified times come from the template object as milliseconds;
            // nothing here fills in a default.
            stmt.setTimestamp(11, new Timestamp( ft.getDateCreated()));
            stmt.setTimestamp(12, new Timestamp( ft.getDateModified()));

            // The runtime subclass name is stored so that the read methods can pass the classname
            // column to FormTemplateFactory.getInstance and get the same kind of template back.
            stmt.setString( 13, ft.getClass().getName());
            stmt.setInt( 14, ft.isPostSendUsingViewFilter() ? 1 : 0);

            stmt.setInt(15, ft.isResendEnabled() ? 1 : 0);
            stmt.setString(16, ft.getResendStatusId());
            stmt.setString(17, ft.getMessageTemplateId());

            // Restriction and secondary handling are stored as their numeric codes; both getters
            // must return non-null values here because getCode is called on them.
            stmt.setInt(18, ft.getRestriction().getCode());
            stmt.setDouble( 19, ft.getSchemaVersion());
            stmt.setInt( 20, ft.isSignatureRequired() ? 1 : 0 );

            stmt.setInt( 21, ft.isPersonalSensitive() ? 1 : 0 );
            stmt.setInt( 22, ft.isSecondaryEnabled() ? 1 : 0 );
            stmt.setInt( 23, ft.getSecondaryHandling().getCode());

            stmt.executeUpdate();

            // An extras row is always written, using a default FormTemplateExtras when the
            // template has none, because every read query joins ss_extras with an INNER JOIN and
            // would not find a template that lacks that row.
            createFormTemplateExtras(ft.getExtendedData(), ft.getId());

            // One statement variable is reused, so the previous statement is closed before the
            // next is prepared; the finally block closes whichever statement is current.
            closeStatement( stmt);
            stmt = con.prepareStatement(fileSql);

            for(FormTemplateFile ff : ft.getTemplateFiles()) {

                // Each file row gets a newly generated UID as file_id; any ID already on the
                // FormTemplateFile object is not written.
                stmt.setString( 1, UID.getUID());
                stmt.setString( 2, ft.getId());
                stmt.setString( 3, ff.getFilename());
                stmt.setString( 4, ff.getType().toString());
                stmt.setString( 5, ff.getTag().toString());
                // The whole byte array is bound together with its length, so getStream must not
                // return null for any template file.
                stmt.setBinaryStream(6, new ByteArrayInputStream(ff.getStream()),ff.getStream().length);
                stmt.setInt( 7, ff.isDeleted() ? 1 : 0 );
                stmt.setTimestamp(8, new Timestamp( ff.getDateCreated()));
                stmt.setTimestamp(9, new Timestamp( ff.getDateModified()));
                stmt.executeUpdate();
            }

            closeStatement( stmt);
            stmt = con.prepareStatement(orgSql);
            // Each linked organization gets its own generated six-character link ID; an empty
            // organization list inserts no links.
            for (Organization org : ft.getOrganizations()) {
                stmt.setString( 1, ft.getId());
                stmt.setString( 2, org.getId());
                stmt.setString( 3, generateUniqueLinkId());
                stmt.executeUpdate();
            }

            // create case status
            FormTemplateExtras fex = ft.getExtendedData();
            // No status rows are written when the extras or their status list are null.
            if (fex != null && fex.getCaseStatusList() != null)
            {
                int i = 0;
                closeStatement( stmt);
                stmt = con.prepareStatement(statusSql);
                for(StatusListItem item : fex.getCaseStatusList())
                {
                    stmt.setString( 1, ft.getId());
                    stmt.setString( 2, item.getId());
                    // The pre-increment numbers the items from 1 in list order; three statuses get
                    // listorder 1, 2 and 3, which getFormTemplate sorts on when it reads them
                    // back.
                    stmt.setInt   ( 3, ++i);
                    stmt.executeUpdate();
                }
            }

            // Secondary references are stored only while the feature is enabled; references held
            // by a template with the flag off are not saved.
            if (ft.isSecondaryEnabled()) {

                String secondarySql = createInsertSQL("ss_secondaries", new String[] { "parent_id", "template_id", "status_id", "timelimit" });

                closeStatement( stmt);
                stmt = con.prepareStatement(secondarySql);
                for (SecondaryForm sf : ft.getSecondaryReferences()) {
                    stmt.setString( 1, ft.getId());
                    stmt.setString( 2, sf.getTemplateId());
                    stmt.setString( 3, sf.getStatusId());
                    stmt.setInt( 4, sf.getTimelimit());
                    stmt.executeUpdate();
                }
            }

            commitTransaction();

        } catch (SQLException ex) {
            // con is null only when startTransaction itself failed; otherwise the partial inserts
            // are rolled back before the original exception is rethrown.
            if (con != null)
                con.rollback();
            throw ex;
        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
    }
	
	/**
	 * Inserts the single ss_extras row for a template. The connection comes from
	 * getTransactionConnection, and this method closes only its statement, never the connection,
	 * so it belongs inside createFormTemplate after startTransaction. A null extras object is
	 * replaced by a default instance so the row still exists.
	 */
	private void createFormTemplateExtras(FormTemplateExtras ext, String templateId) throws SQLException {

		Connection con = null;
		PreparedStatement stmt = null;

		String[] cols = new String[] { 
                "template_id", "targetgroup_id", "cssfile", "customclass","jscript", "gopro_agent", "gopro_alias", "gopro_subject", "filecount", "fee_amount", "fee_currency","pdftype" };
		String sql = createInsertSQL("ss_extras", cols);

        if (ext == null)
            ext = new FormTemplateExtras();

        try {
            con = getTransactionConnection();
            stmt = con.prepareStatement(sql);
            stmt.setString( 1, templateId);
            stmt.setString( 2, ext.getTargetGroupId());
            stmt.setString( 3, ext.getCssFilePath());
            stmt.setString( 4, ext.getCustomClass());
            stmt.setString( 5, ext.getJavascriptFilePath());
            stmt.setString( 6, ext.getGoproAgent());
            stmt.setString( 7, ext.getGoproAlias());
            stmt.setInt( 8, ext.isGoproSubject() ? 1 : 0);
            stmt.setInt( 9, ext.getRequiredAttachmentCount());
            stmt.setDouble( 10, ext.getFormFeeAmount());
            stmt.setString( 11, ext.getFormFeeCurrency());
            // getPdfFoType must not be null, since its toString value is stored.
            stmt.setString( 12, ext.getPdfFoType().toString());
            stmt.executeUpdate();

        } finally {
            closeStatement( stmt);
        }
    }

	/**
	 * Gets form template with linked orgs
	 * @param formtemplateId id of form template to get
	 * @param includeStream used when manipulating stream
	 * @return a form template
	 * @throws SQLException
	 */
	public FormTemplate getFormTemplate(String formtemplateId, boolean includeStream) throws SQLException, IOException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        FormTemplate ft = null;

        // Joins the template row to its extras row, so a template without an ss_extras row is not
        // found and null is returned. This query has no is_deleted filter, so a deleted template
        // can still be loaded by its ID.
        String sql = "SELECT t.template_id, t.subject, t.description, t.category, t.valid_from, t.valid_to, "
                + "t.is_visible, t.is_postsendfilter, t.is_memos, t.is_resend, t.resendstatus_id, t.message_id, "
                + "t.restriction, t.is_attachments, t.created, t.is_signature,t.is_sensitive, t.is_secondary, t.sec_handle,"
                + "t.modified, t.is_deleted, t.classname, t.version, "
                + "e.targetgroup_id, e.cssfile, e.customclass, e.jscript,"
                + "e.gopro_agent, e.gopro_alias, e.gopro_subject, e.filecount, e.fee_amount, e.fee_currency, e.pdftype "
                + "FROM ss_formtemplates t INNER JOIN ss_extras e ON t.template_id = e.template_id "
                + "WHERE t.template_id = ?";

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);
            stmt.setString( 1, formtemplateId);
            rs = stmt.executeQuery();

            // Only the first row is used, since the lookup is by template ID.
            if (rs.next()) {
                
                // The factory picks the concrete class from the stored classname and reads the
                // template fields from the current row; the extras object reads the e.* columns of
                // the same row.
                ft = FormTemplateFactory.getInstance(rs.getString("classname"),  rs);
                ft.setExtendedData(new FormTemplateExtras(rs));
            }
            // Each result set is closed before the statement is closed and the next query is
            // prepared on the same connection.
            rs.close();

            // Child collections are loaded only when the template was found; otherwise null is
            // returned without further queries.
            if (ft != null) {

                // Loads the references in which this template is the parent. The is_deleted filter
                // applies to the referenced child template, so references to deleted templates are
                // dropped, and the inner joins also drop references whose status item is missing.
                sql = "SELECT s.template_id, s.status_id, s.timelimit, "
                        + "t.subject AS template, e.targetgroup_id, l.subject AS status "
                        + "FROM ss_secondaries s "
                        + "INNER JOIN ss_formtemplates t ON t.template_id = s.template_id "
                        + "INNER JOIN ss_extras e ON e.template_id = t.template_id "
                        + "INNER JOIN ss_listitems l ON l.item_id = s.status_id "
                        + "WHERE t.is_deleted = 0 "
                        + "AND s.parent_id = ?";

                closeStatement( stmt);
                stmt = con.prepareStatement(sql);
                stmt.setString(1, formtemplateId);
                rs = stmt.executeQuery();
                while (rs.next()) {

                    SecondaryForm sf = new SecondaryForm(rs);
                    ft.getSecondaryReferences().add(sf);
                }
                rs.close();

                // Link maps for the secondaries are filled only when the flag is on, and only
                // after the references have been loaded, because setSecondaryFormTemplateLinks
                // works from that list.
                if (ft.isSecondaryEnabled()) {

                    setSecondaryFormTemplateLinks(ft);
                }

                // The stream column is selected only when includeStream is true, so ordinary loads
                // leave the file contents out and FormTemplateFile is built from the other
                // columns.
                sql = "SELECT f.file_id, f.template_id, f.filename, f.type, f.tag, ";  // 1..5
                if (includeStream) {
                    sql += "f.stream,";
                }
                sql += " f.created, f.modified, f.is_deleted "
                        + "FROM ss_formfiles f WHERE f.template_id = ? AND f.is_deleted = 0";

                closeStatement( stmt);
                stmt = con.prepareStatement(sql);
                stmt.setString( 1, formtemplateId);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    FormTemplateFile ff = new FormTemplateFile(rs);
                    if (includeStream) {
                        // The stream is copied fully into memory with IOUtils.toByteArray and
                        // closed before the next row is read.
                        InputStream is = rs.getBinaryStream("stream");
                        byte[] bytes = IOUtils.toByteArray(is);
                        is.close();
                        ff.setStream(bytes);
                    }

                    ft.getTemplateFiles().add(ff);
                }
                rs.close();

                // Only non-deleted organizations linked through ss_formlinks are attached; each
                // one's link ID goes into the template's link map, keyed by organization ID.
                sql = "SELECT o.organization_id, o.subject, o.alias, o.cssfile, o.footer, o.is_signature, "
                        + "o.is_enabled, o.is_remote, o.is_service, o.serviceemail, o.mailoptions, o.customclass, "
                        + "o.is_deleted, o.created, o.modified, l.link_id "
                        + "FROM ss_organizations o "
                        + "INNER JOIN ss_formlinks l ON l.organization_id = o.organization_id "
                        + "WHERE l.template_id = ? AND o.is_deleted = 0";

                closeStatement( stmt);
                stmt = con.prepareStatement(sql);
                stmt.setString( 1, formtemplateId);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    Organization o = new Organization(rs);
                    ft.getOrganizations().add(o);
                    ft.getLinkMap().put(o.getId(), rs.getString("link_id"));
                }
                rs.close();

                // No ordering is requested, so guidance sections come back in whatever order the
                // database returns.
                sql = "SELECT g.guidance_id, g.template_id, g.section_id, g.subject, g.body, g.weblink, g.imagepath, "
                        + "g.is_expanded, g.is_deleted, g.created, g.modified "
                        + "FROM ss_guidance g "
                        + "WHERE g.template_id = ? AND g.is_deleted = 0";

                closeStatement( stmt);
                stmt = con.prepareStatement(sql);
                stmt.setString( 1, ft.getId());
                rs = stmt.executeQuery();
                while (rs.next()) {
                    ft.getGuidances().add(new FormGuidance(rs));
                }
                rs.close();

                // Statuses are appended in listorder, the order written by the create and update
                // methods; deleted list items are skipped, which leaves gaps in listorder but
                // keeps the relative order.
                sql = "SELECT i.item_id, i.list_id, i.subject, i.alias, i.status, i.is_deleted, i.created, i.modified "
                        + "FROM ss_listitems i INNER JOIN ss_formstatuses s ON s.status_id = i.item_id "
                        + "WHERE s.template_id = ? AND i.is_deleted = 0 ORDER BY s.listorder ASC";

                closeStatement( stmt);
                stmt = con.prepareStatement(sql);
                stmt.setString( 1, ft.getId());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // The extras object set from the first query must supply a non-null case
                    // status list, since items are added to it directly.
                    ft.getExtendedData().getCaseStatusList().add(new StatusListItem(rs));
                }
                rs.close();

            }

        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }

        return ft;
    }

	/**
	 * Gets list of all non-deleted templates in db
	 * @return list of form templates
	 * @throws SQLException
	 */
	public List<FormTemplate> getFormTemplates() throws SQLException {

		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
        List<FormTemplate> list = new ArrayList<FormTemplate>();

		// One query builds every non-deleted template with its extras; files, organizations,
		// guidance, statuses and secondary references are not loaded here, only in
		// getFormTemplate.
		String sql = "SELECT t.template_id, t.subject, t.description, t.category, t.valid_from, t.valid_to, "
				+ "t.is_visible, t.is_postsendfilter, t.is_memos, t.is_signature, t.is_resend, t.resendstatus_id, t.message_id, "
				+ "t.restriction, t.is_attachments, t.created, t.is_sensitive, t.is_secondary, t.sec_handle,"
				+ "t.modified, t.is_deleted, t.classname, t.version, "
				+ "e.targetgroup_id, e.cssfile, e.customclass, e.jscript,"
				+ "e.gopro_agent, e.gopro_alias, e.gopro_subject, e.filecount, e.fee_amount, e.fee_currency, e.pdftype "
				+ "FROM ss_formtemplates t INNER JOIN ss_extras e ON t.template_id = e.template_id "
				+ "WHERE t.is_deleted = 0";

        try {
            con = getConnection();

            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                FormTemplate ft = FormTemplateFactory.getInstance(rs.getString("classname"),  rs);
                ft.setExtendedData(new FormTemplateExtras(rs));
                list.add(ft);
            }
            rs.close();
        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
        return list;
    }

    /**
     * Returns list of primary form templates, i.e. where isSecondary = true
     * @return list of primary form templates
     * @throws SQLException
     */
    public List<FormTemplate> getPrimaryFormTemplates() throws SQLException
    {
        // Compared with the is_secondary column, which holds the secondary-enabled flag, so 1
        // selects templates that can have secondary forms, that is the parents.
        final int ISSECONDARY = 1;

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        List<FormTemplate> list = new ArrayList<FormTemplate>();

        String sql = "SELECT t.template_id, t.subject, t.description, t.category, t.valid_from, t.valid_to, "
                + "t.is_visible, t.is_postsendfilter, t.is_memos, t.is_signature, t.is_resend, t.resendstatus_id, t.message_id, "
                + "t.restriction, t.is_attachments, t.created, t.is_sensitive, t.is_secondary, t.sec_handle,"
                + "t.modified, t.is_deleted, t.classname, t.version, "
                + "e.targetgroup_id, e.cssfile, e.customclass, e.jscript,"
                + "e.gopro_agent, e.gopro_alias, e.gopro_subject, e.filecount, e.fee_amount, e.fee_currency, e.pdftype "
                + "FROM ss_formtemplates t INNER JOIN ss_extras e ON t.template_id = e.template_id "
                + "WHERE t.is_deleted = 0 AND t.is_secondary = " + ISSECONDARY;

        try
        {
            con = getConnection();

            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            // Maps each template ID to the object just added to the list, so secondary rows can be
            // attached to their parent without a query per template.
            Hashtable<String, FormTemplate> ht = new Hashtable<String, FormTemplate>();
            while (rs.next())
            {
                FormTemplate ft = FormTemplateFactory.getInstance(rs.getString("classname"),  rs);
                ft.setExtendedData(new FormTemplateExtras(rs));
                list.add(ft);
                ht.put(ft.getId(), ft);
            }
            rs.close();

            // Fetches the secondary references of every parent at once; rows whose parent was not
            // loaded above, because it is deleted or not secondary-enabled, fail the containsKey
            // check and are dropped. A row with parent_id P is attached only if P came back from
            // the first query.
            sql = "SELECT s.parent_id, s.template_id, s.status_id, s.timelimit, "
                    + "t.subject AS template, e.targetgroup_id, l.subject AS status "
                    + "FROM ss_secondaries s "
                    + "INNER JOIN ss_formtemplates t ON t.template_id = s.template_id "
                    + "INNER JOIN ss_extras e ON e.template_id = t.template_id "
                    + "INNER JOIN ss_listitems l ON l.item_id = s.status_id "
                    + "WHERE t.is_deleted = 0";

            closeStatement( stmt);
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                String parentId = rs.getString("parent_id");
                SecondaryForm sf = new SecondaryForm(rs);

                // Link maps for these references are not filled here, unlike in getFormTemplate.
                if (ht.containsKey(parentId)) {

                    ht.get(parentId).getSecondaryReferences().add(sf);
                }
            }
            rs.close();
        } finally
        {
            closeStatement(stmt);
            closeConnection(con);
        }
        return list;
    }

    /**
	 * Gets list of templates associated with organization
	 * @param organizationId organization ID
	 * @return list of templates associated with organization
	 * @throws SQLException
	 */
	public List<FormTemplate> getFormTemplates(String organizationId) throws SQLException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
        List<FormTemplate> list = new ArrayList<FormTemplate>();

		// Templates reach the organization through ss_formlinks; neither the template nor the
		// organization is filtered on is_deleted, so deleted ones are included in the result.
		String sql = "SELECT t.template_id, t.subject, t.description, t.category, t.valid_from, t.valid_to, "
				+ "t.is_visible, t.is_postsendfilter, t.is_memos, t.is_resend, t.resendstatus_id, t.message_id, "
				+ "t.restriction, t.is_attachments, t.created, t.modified, t.is_deleted, t.classname, t.version, t.is_signature, t.is_sensitive, t.is_secondary, t.sec_handle,"
				+ "e.targetgroup_id, e.cssfile, e.customclass, e.jscript,e.gopro_agent, e.gopro_alias, e.gopro_subject, e.filecount, e.fee_amount, e.fee_currency, e.pdftype "
				+ "FROM ss_formtemplates t INNER JOIN ss_extras e ON t.template_id = e.template_id INNER JOIN ss_formlinks l ON l.template_id = t.template_id "
				+ "INNER JOIN ss_organizations o ON o.organization_id = l.organization_id  WHERE o.organization_id = ?";

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);
            stmt.setString( 1, organizationId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                FormTemplate ft = FormTemplateFactory.getInstance(rs.getString("classname"),  rs);
                ft.setExtendedData(new FormTemplateExtras(rs));
                list.add(ft);
            }
            rs.close();
        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
        return list;
    }

	/**
	 * Update form template, extras, form links, case statuses, secondary forms and changed files
	 * @param ft form template object to update
	 * @throws SQLException
	 */
	public void updateFormTemplate(FormTemplate ft) throws SQLException {

        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;

        // Parameter indexes follow this array, whose order differs from the insert columns
        // (is_secondary comes before is_sensitive); template_id comes last and is bound to the
        // template's ID, and created and classname are not listed, so they are not rewritten.
        String[] cols = new String[] {
                "subject", "description", "category", "valid_from", "valid_to",
                "is_visible", "is_memos", "is_attachments", "is_resend", "resendstatus_id",
                "message_id", "is_postsendfilter", "restriction","is_deleted", "modified", "version",
                "is_signature","is_secondary", "is_sensitive", "sec_handle", "template_id" };
        String sql = createUpdateSQL("ss_formtemplates", cols);

        try {
            // Every change below is committed together at the end or rolled back in the catch.
            con = startTransaction();

            stmt = con.prepareStatement(sql);

            stmt.setString( 1, ft.getSubject());
            stmt.setString( 2, ft.getDescription());
            stmt.setString( 3, ft.getCategory());

            if (ft.isDateRestricted()) {
                stmt.setTimestamp(4, new Timestamp( ft.getDateValidFrom()));
                stmt.setTimestamp(5, new Timestamp( ft.getDateValidTo()));
            } else {
                stmt.setNull( 4, Types.TIMESTAMP);
                stmt.setNull( 5, Types.TIMESTAMP);
            }

            stmt.setInt( 6, ft.isVisible() ? 1 : 0);
            stmt.setInt( 7, ft.isMemoVisible() ? 1 : 0);
            stmt.setInt( 8, ft.isAttachmentVisible() ? 1 : 0);

            stmt.setInt(9, ft.isResendEnabled() ? 1 : 0);
            stmt.setString(10, ft.getResendStatusId());
            stmt.setString(11, ft.getMessageTemplateId());

            stmt.setInt( 12, ft.isPostSendUsingViewFilter() ? 1 : 0);
            stmt.setInt( 13, ft.getRestriction().getCode());
            stmt.setInt( 14, ft.isDeleted() ? 1 : 0);
            // The template's modified time comes from the object, while the file updates further
            // down use the current clock.
            stmt.setTimestamp(15, new Timestamp( ft.getDateModified()));
            stmt.setDouble( 16, ft.getSchemaVersion());

            stmt.setInt( 17, ft.isSignatureRequired() ? 1 : 0);
            stmt.setInt( 18, ft.isSecondaryEnabled() ? 1 : 0);
            stmt.setInt( 19, ft.isPersonalSensitive() ? 1 : 0);
            stmt.setInt( 20, ft.getSecondaryHandling().getCode());

            stmt.setString( 21, ft.getId());

            stmt.executeUpdate();


            FormTemplateExtras fte = ft.getExtendedData();
            // The extras row is updated only when the template carries extras; with null extras
            // the stored row is left as it is. This is an update, not an insert, so it depends on
            // the row that createFormTemplate wrote.
            if (fte != null) {

                cols = new String[] {
                        "targetgroup_id", "cssfile", "customclass", "jscript", "gopro_agent", "gopro_alias", "gopro_subject", "filecount","fee_amount", "fee_currency","pdftype",
                        "template_id" };
                sql = createUpdateSQL("ss_extras", cols);

                closeStatement( stmt);
                stmt = con.prepareStatement(sql);

                stmt.setString( 1, fte.getTargetGroupId());
                stmt.setString( 2, fte.getCssFilePath());
                stmt.setString( 3, fte.getCustomClass());
                stmt.setString( 4, fte.getJavascriptFilePath());
                stmt.setString( 5, fte.getGoproAgent());
                stmt.setString( 6, fte.getGoproAlias());
                stmt.setInt( 7, fte.isGoproSubject() ? 1 : 0);
                stmt.setInt( 8, fte.getRequiredAttachmentCount());
                stmt.setDouble( 9, fte.getFormFeeAmount());
                stmt.setString( 10,fte.getFormFeeCurrency());
                stmt.setString( 11,fte.getPdfFoType().toString());

                stmt.setString( 12,ft.getId());

                stmt.executeUpdate();
            }

            // An empty organization set removes every link of the template in a single delete.
            if (ft.getOrganizations().size() == 0) {

                sql = "DELETE FROM ss_formlinks WHERE template_id = ?";

                closeStatement( stmt);
                stmt = con.prepareStatement(sql);
                stmt.setString( 1, ft.getId());
                stmt.executeUpdate();

            } else {
                // currently linked orgs
                Set<String> linkList = new HashSet<String>();

                // orgs associated with object
                Set<String> currList = ft.getOrganizationIds();

                // Otherwise the stored links are compared with the template's organization IDs:
                // IDs in both keep their existing link ID, IDs only on the template get a new row,
                // and IDs only in the table are deleted. With stored {A, B} and template {B, C}, C
                // is inserted, A is deleted and B keeps its link ID.
                sql = "SELECT organization_id FROM ss_formlinks WHERE template_id = ?";
                stmt2 = con.prepareStatement(sql);
                stmt2.setString( 1, ft.getId());

                ResultSet rs = stmt2.executeQuery();

                while (rs.next()) {
                    linkList.add(rs.getString("organization_id"));
                }
                rs.close();

                for (String oid : currList) {

                    // Removing each matched ID leaves linkList holding exactly the stored links
                    // that the template no longer has, which the delete loop below consumes.
                    if ( linkList.contains(oid)) {
                        linkList.remove(oid);
                        continue;
                    }

                    // A statement is prepared for each new link, and each gets a fresh ID from
                    // generateUniqueLinkId.
                    sql = createInsertSQL("ss_formlinks", new String[] { "template_id", "organization_id", "link_id" });
                    closeStatement( stmt);
                    stmt = con.prepareStatement(sql);
                    stmt.setString(1, ft.getId());
                    stmt.setString(2, oid);
                    stmt.setString( 3, generateUniqueLinkId());
                    stmt.executeUpdate();
                }

                sql = "DELETE FROM ss_formlinks WHERE template_id = ? AND organization_id = ?";
                closeStatement( stmt);
                stmt = con.prepareStatement(sql);

                for (String deleteId : linkList) {

                    stmt.setString( 1, ft.getId());
                    stmt.setString( 2, deleteId);
                    stmt.executeUpdate();
                }
            }


            // Case statuses are replaced as a whole: all rows for the template are deleted, then
            // the current list is reinserted with listorder from 1, so a reordered list is saved
            // by this delete and insert alone. When the extras or their list are null, the
            // template ends up with no statuses.
            sql = "DELETE FROM " + TBL_FORMSTATUS + " WHERE template_id = ?";
            closeStatement( stmt);
            stmt = con.prepareStatement(sql);
            stmt.setString( 1, ft.getId());
            stmt.executeUpdate();

            if (fte != null && fte.getCaseStatusList() != null) {

                String[] col = new String[] { "template_id", "status_id", "listorder" };
                String statusSql = createInsertSQL(TBL_FORMSTATUS, col);
                closeStatement( stmt);
                stmt = con.prepareStatement(statusSql);
                int i = 0;
                for (StatusListItem item : fte.getCaseStatusList()) {

                    stmt.setString( 1, ft.getId());
                    stmt.setString( 2, item.getId());
                    stmt.setInt   ( 3, ++i);
                    stmt.executeUpdate();
                }
            }


            // remove secondary forms and reinsert if enabled
            if (ft.isSecondaryEnabled()) {

                // The delete and reinsert run only while secondaries are enabled; when the flag is
                // off, existing ss_secondaries rows for this template stay in place.
                sql = "DELETE FROM ss_secondaries WHERE parent_id = ?";
                closeStatement( stmt);
                stmt = con.prepareStatement(sql);
                stmt.setString( 1, ft.getId());
                stmt.executeUpdate();

                String secondarySql = createInsertSQL("ss_secondaries", new String[] { "parent_id", "template_id", "status_id", "timelimit" });

                closeStatement( stmt);
                stmt = con.prepareStatement(secondarySql);
                for (SecondaryForm sf : ft.getSecondaryReferences()) {
                    stmt.setString( 1, ft.getId());
                    stmt.setString( 2, sf.getTemplateId());
                    stmt.setString( 3, sf.getStatusId());
                    stmt.setInt( 4, sf.getTimelimit());
                    stmt.executeUpdate();
                }
            }

            // use dirty flag to check if stream has changed
            sql = createUpdateSQL(TBL_TEMPLATEFILES, new String[] { "filename", "stream", "modified","is_deleted", "file_id" });

            // Only files flagged dirty are written, and only as updates keyed by file_id, so a
            // file without a stored row is not inserted here; the modified column gets the time of
            // this save, not a value from the file object.
            closeStatement( stmt);
            stmt = con.prepareStatement(sql);
            for (FormTemplateFile file : ft.getTemplateFiles()) {
                if (file.isDirty()) {
                    stmt.setString( 1, file.getFilename());
                    // A dirty file must have a non-null stream, since its length is bound with it.
                    stmt.setBinaryStream( 2, new ByteArrayInputStream(file.getStream()), file.getStream().length);
                    stmt.setTimestamp( 3, new Timestamp(new Date().getTime()));
                    stmt.setInt( 4, file.isDeleted() ? 1 : 0);
                    stmt.setString( 5, file.getId());
                    stmt.executeUpdate();
                }
            }

            commitTransaction();

        } catch (SQLException ex) {

            // con is null only when startTransaction failed; otherwise all statements of this
            // update are rolled back before the exception is rethrown.
            if (con != null)
                con.rollback();
            throw ex;

        } finally {
            closeStatement( stmt);
            // stmt2 is used only to read the current links and is closed here with the rest, so it
            // stays open until the method ends.
            closeStatement( stmt2);
            closeConnection(con);
        }
    }

	/**
	 * Creates single form/organization mapping
	 * @param formtemplateId form id
	 * @param organizationId org id
	 * @return the generated link ID
	 * @throws SQLException
	 */
	public String createFormTemplateLink(String formtemplateId, String organizationId) throws SQLException {

		Connection con = null;
		PreparedStatement stmt = null;

		String sql = createInsertSQL("ss_formlinks", new String[] { "template_id", "organization_id", "link_id" });
        // The link ID is generated before the connection is opened and returned to the caller; the
        // insert runs on its own connection, with no transaction.
        String uniqueLinkId = generateUniqueLinkId();

        try {
            con = getConnection();
            stmt = con.prepareStatement(sql);
            stmt.setString(1, formtemplateId);
            stmt.setString(2, organizationId);
            stmt.setString( 3, uniqueLinkId);

            stmt.executeUpdate();

        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }

        return uniqueLinkId;
    }

	/**
	 * Creates new guidance section
	 * @param fg guidance object to insert
	 * @throws SQLException
	 */
	public void createGuidance(FormGuidance fg) throws SQLException {

		Connection con = null;
		PreparedStatement stmt = null;

		// Parameter indexes 1 to 11 follow this order; weblink is bound from getUrlLink and
		// imagepath from getImage.
		String[] cols = new String[] {
                "guidance_id", "template_id", "section_id", "subject", "body", "weblink",
                "imagepath", "is_expanded", "is_deleted", "created", "modified" };
        String sql = createInsertSQL(TBL_GUIDANCE, cols);

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);

            stmt.setString( 1, fg.getId());
            stmt.setString( 2, fg.getFormtemplateId());
            stmt.setString( 3, fg.getSectionId());
            stmt.setString( 4, fg.getSubject());
            stmt.setString( 5, fg.getBody());
            stmt.setString( 6, fg.getUrlLink());
            stmt.setString( 7, fg.getImage());
            stmt.setInt( 8, fg.isExpanded() ? 1 : 0);
            stmt.setInt( 9, fg.isDeleted() ? 1 : 0);
            stmt.setTimestamp(10, new Timestamp( fg.getDateCreated()));
            stmt.setTimestamp(11, new Timestamp( fg.getDateModified()));

            stmt.executeUpdate();

        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
    }

	/**
	 * Retrieves guidance by its id
	 * @param guidanceId guidance ID
	 * @return the guidance, or null if not found
	 * @throws SQLException
	 */
	public FormGuidance getGuidance(String guidanceId) throws SQLException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
        FormGuidance fg = null;

        // There is no is_deleted filter, so a soft-deleted section is still returned by ID; null
        // is returned when no row matches.
        String sql = "SELECT g.guidance_id, g.template_id, g.section_id, g.subject, g.body, g.weblink, g.imagepath, "
                + "g.is_expanded, g.is_deleted, g.created, g.modified FROM ss_guidance g WHERE g.guidance_id = ?";

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);
            stmt.setString( 1, guidanceId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                fg = new FormGuidance(rs);
            }
            rs.close();
        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
        return fg;
    }

	/**
	 * Update single guidance section
	 * @param fg modified guidance bean
	 * @throws SQLException
	 */
	public void updateGuidance(FormGuidance fg) throws SQLException {

		Connection con = null;
		PreparedStatement stmt = null;

		// template_id and created are not listed, so this update cannot move a section to another
		// template; guidance_id comes last and is bound at index 9.
		String[] cols = new String[] { 
                "section_id", "subject", "body", "weblink", "imagepath",
                "is_expanded", "is_deleted", "modified", "guidance_id" };
		String sql = createUpdateSQL(TBL_GUIDANCE, cols);

        try {
            con = getConnection();
            stmt = con.prepareStatement(sql);

            stmt.setString( 1, fg.getSectionId());
            stmt.setString( 2, fg.getSubject());
            stmt.setString( 3, fg.getBody());
            stmt.setString( 4, fg.getUrlLink());
            stmt.setString( 5, fg.getImage());
            stmt.setInt( 6, fg.isExpanded() ? 1 : 0);
            stmt.setInt( 7, fg.isDeleted() ? 1 : 0);
            stmt.setTimestamp( 8, new Timestamp( fg.getDateModified()));
            stmt.setString( 9, fg.getId());

            stmt.executeUpdate();

        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
    }

	/**
	 * Method for getting link ids for all templates for all organizations.
	 * Returns a hashtable where the keys are template ids and the values
	 * are hashtables where the key is the org id and value is the link id
	 * @return hashtable of template IDs to org/link ID mappings
	 * @throws SQLException
	 */
	public Hashtable<String, Hashtable<String, String>> getFormTemplateMapping() throws SQLException {

		Connection con = null;
		Statement  stmt = null;
		ResultSet  rs = null;

		Hashtable<String, Hashtable<String, String>> ht = new Hashtable<String, Hashtable<String, String>>();

		// Builds a table from template ID to a table from organization ID to link ID. Rows
		// (T1,O1,L1), (T1,O2,L2) and (T2,O1,L3) give T1 to {O1: L1, O2: L2} and T2 to {O1: L3}.
		// The ORDER BY does not matter for the grouping, which the outer hashtable does.
		String sql = "SELECT l.template_id, l.organization_id, l.link_id "
				+ "FROM ss_formlinks l ORDER BY l.template_id";

        try {
            con = getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                String templateId = rs.getString("template_id");
                String organizationId = rs.getString("organization_id");
                String linkToken = rs.getString("link_id");


                // The first row for a template creates its inner table and later rows add to it; a
                // repeated organization under one template keeps the last link ID read.
                if ( ht.containsKey(templateId)) {

                    Hashtable<String, String> map = ht.get(templateId);
                    map.put(organizationId, linkToken);

                } else {

                    Hashtable<String, String> map = new Hashtable<String, String>();
                    map.put(organizationId, linkToken);
                    ht.put(templateId, map);
                }
            }
            rs.close();
        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
        return ht;
    }

	/**
	 * Get hashtable of form template ids and link ids for single organization
	 * @param organizationId organization ID
	 * @return Hashtable of template IDs and link IDs for single organization
	 * @throws SQLException
	 */
	public Hashtable<String, String> getFormTemplateMapping(String organizationId) throws SQLException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable<String, String> ht = new Hashtable<String, String>();
        // Keyed by template ID, so if one template were linked twice to the organization, the row
        // read later would overwrite the earlier link ID.
        String sql = "SELECT l.template_id, l.link_id FROM ss_formlinks l WHERE l.organization_id = ?";

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);
            stmt.setString(1, organizationId);

            rs = stmt.executeQuery();
            while (rs.next()) {
                String templateId = rs.getString("template_id");
                String linkToken = rs.getString("link_id");

                ht.put(templateId, linkToken);
            }
            rs.close();
        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
        return ht;
    }

	/**
	 * Get form template ID by link ID
	 * @param token link ID
	 * @return template ID associated with given link ID
	 * @throws SQLException
	 */
	public String getFormTemplateIdByToken(String token)
			throws SQLException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String templateId = null;
		// Only the first matching row is read; null is returned when the token matches no link.
		String sql = "SELECT l.template_id FROM ss_formlinks l WHERE l.link_id = ?";
		try {
			con = getConnection();

			stmt = con.prepareStatement(sql);
			stmt.setString(1, token);

			rs = stmt.executeQuery();
			if (rs.next()) {
				templateId = rs.getString("template_id");
			}

			rs.close();

		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		return templateId;
	}

	/**
	 * Generates unique 6 character long link ID
	 * @return unique link ID for formtemplate/organization mapping
	 * @throws SQLException
	 */
	private final synchronized String generateUniqueLinkId() throws SQLException {

		// The existing IDs are reloaded on each call, then random codes are drawn until one is not
		// in that set. Upper-casing six alphanumeric characters leaves 36 symbols per position,
		// 36^6 = 2,176,782,336 possible codes. synchronized serializes calls only on the same
		// FormDalc instance.
		Set<String> existingsIds = getLinkIds();

        String uid = null;

        do {
            uid = RandomStringUtils.randomAlphanumeric(6).toUpperCase();
        } while (existingsIds.contains( uid));

        return uid;
    }

    /**
     * Loads all link IDs currently in use
     */
    private Set<String> getLinkIds() throws SQLException
    {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        Set<String> list = new HashSet<String>();

        // Reads every link_id in ss_formlinks into a set, so each call's cost grows with the
        // number of links stored.
        String sql = "SELECT l.link_id FROM ss_formlinks l";

        try
        {
            con = getConnection();

            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next())
            {
                list.add(rs.getString("link_id"));
            }

            rs.close();
        } finally
        {
            closeStatement(stmt);
            closeConnection(con);
        }

        return list;
    }

    /**
     * Loads organization link IDs for the secondary form references of a template
     */
    private void setSecondaryFormTemplateLinks(FormTemplate ft) throws SQLException {

        // With no references there is nothing to look up; returning here also keeps the query
        // below from running with its single placeholder unbound.
        if (ft.getSecondaryReferences().isEmpty())
        {
            return;
        }

        Hashtable<String, SecondaryForm> ht = new Hashtable<String, SecondaryForm>();
        List<SecondaryForm> refs = ft.getSecondaryReferences();

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The query starts with one placeholder and gains an OR clause for each further reference,
        // so n references give n placeholders, bound in list order below; three references produce
        // template_id = ? OR template_id = ? OR template_id = ?.
        String sql = "SELECT l.template_id, l.organization_id, l.link_id FROM ss_formlinks l WHERE l.template_id = ? ";

        for (int i=0; i<refs.size(); i++) {

            SecondaryForm sf = refs.get(i);
            // ht holds one reference per template ID; when two references share a template ID, the
            // later one replaces the earlier and is the only one that receives rows.
            ht.put(sf.getTemplateId(), sf);

            if (i>0)
                sql += " OR l.template_id = ? ";
        }

        try {

            con = getConnection();
            stmt =  con.prepareStatement(sql);

            for (int i = 0; i < refs.size(); i++) {

                stmt.setString(i+1, refs.get(i).getTemplateId());
            }

            rs = stmt.executeQuery();
            while (rs.next()) {

                String templateId = rs.getString("template_id");
                // Each link row goes into the link map of the reference held in ht for its
                // template, keyed by organization ID.
                if (ht.containsKey(templateId)) {

                    ht.get(templateId).getLinkMap().put(rs.getString("organization_id"), rs.getString("link_id"));
                }
            }
            rs.close();
            
            // assign default links to sec forms that do not have them
            for (SecondaryForm sf : refs) {
                // References that share a template ID with a later one still have empty maps after
                // the loop above, and they copy the map of the reference held in ht; a reference
                // that is itself the one in ht copies from itself, so an empty map stays empty.
                if (sf.getLinkMap().isEmpty() && ht.containsKey(sf.getTemplateId())) {
                    sf.getLinkMap().putAll(ht.get(sf.getTemplateId()).getLinkMap());
                }
            }

        } finally {

            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Delete form links associated with an organization
     * @param organizationId organization ID
     * @throws SQLException
     */
    public void deleteFormTemplateLinks(String organizationId) throws SQLException {

        Connection con = null;
        PreparedStatement stmt = null;

        // Removes all template links of the organization in one statement, without a transaction;
        // the templates themselves are not changed.
        String sql = "DELETE FROM ss_formlinks WHERE organization_id = ?";

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);
            stmt.setString( 1, organizationId);

            stmt.executeUpdate();

        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
    }

    /**
     * Load form template file by tag
     * @param templateId form template id
     * @param tag the file tag
     * @param includeStream only true when necessary
     * @return the template file, or null if not found
     * @throws SQLException
     * @throws IOException
     */
    public FormTemplateFile getFormTemplateFile(String templateId, FormTemplateFile.Tag tag, boolean includeStream) throws SQLException, IOException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        FormTemplateFile templateFile = null;
        // The stream column is added only when includeStream is true, and the tag is compared in
        // its toString form, the same form that createFormTemplate writes. Only the first matching
        // non-deleted file is returned, or null.
        String sql = "SELECT f.file_id, f.template_id, f.filename, f.type, f.tag, ";  // 1..5
        if (includeStream) {
            sql += "f.stream,";
        }
        sql += " f.created, f.modified, f.is_deleted "
            + "FROM ss_formfiles f WHERE f.template_id = ? AND f.tag = ? AND f.is_deleted = 0";

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);
            stmt.setString( 1, templateId);
            stmt.setString(2, tag.toString());

            rs = stmt.executeQuery();
            if (rs.next()) {
                templateFile = new FormTemplateFile(rs);
                if (includeStream) {
                    // The blob is read fully into a byte array and its stream closed before the
                    // result set is closed.
                    InputStream is = rs.getBinaryStream("stream");
                    byte[] bytes = IOUtils.toByteArray(is);
                    is.close();
                    templateFile.setStream(bytes);
                }
            }
            rs.close();

        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
        return templateFile;
    }

    /**
     * Create new form translation
     * @param trans new form translation
     * @throws SQLException
     */
    public void createTranslation(FormTranslation trans) throws SQLException {

        Connection con = null;
        PreparedStatement stmt = null;

        String[] cols = new String[] {
                "translation_id", "template_id", "title", "isocode", "stream",
                "is_enabled", "is_deleted", "created", "modified" };
        // The title column is bound from getLanguage, and the stream must not be null, since its
        // length is read for the binding.
        String sql = createInsertSQL(TBL_TRANSLATIONS, cols);

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);

            stmt.setString( 1, trans.getId());
            stmt.setString( 2, trans.getTemplateId());
            stmt.setString( 3, trans.getLanguage());
            stmt.setString( 4, trans.getIsocode());
            stmt.setBinaryStream(5, new ByteArrayInputStream(trans.getStream()),trans.getStream().length);

            stmt.setInt( 6, trans.isEnabled() ? 1 : 0);
            stmt.setInt( 7, trans.isDeleted() ? 1 : 0);
            stmt.setTimestamp(8, new Timestamp( trans.getDateCreated()));
            stmt.setTimestamp(9, new Timestamp( trans.getDateModified()));

            stmt.executeUpdate();

        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
    }

    /**
     * Get list of form translations for a given form template
     * @param templateId of template for which to load translations
     * @return list of form translations for template
     * @throws SQLException
     */
    public List<FormTranslation> getTranslations(String templateId) throws SQLException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FormTranslation> list = new ArrayList<FormTranslation>();

        // The stream column is not selected, so listed translations carry no content;
        // getTranslation loads it for a single ID.
        String sql = "SELECT t.translation_id, t.template_id, t.title, t.isocode,t.is_enabled, t.is_deleted, t.created, t.modified "
                + "FROM ss_formtranslations t WHERE t.is_deleted = 0 AND t.template_id = ?";

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);
            stmt.setString(1, templateId);
            rs = stmt.executeQuery();

            while ( rs.next()) {

                FormTranslation trans = new FormTranslation(rs);
                list.add(trans);
            }
            rs.close();

        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
        return list;
    }

    /**
     * Load single form translation by ID
     * @param translationId translation ID
     * @return FormTranslation object
     * @throws SQLException
     * @throws IOException
     */
    public FormTranslation getTranslation(String translationId) throws SQLException, IOException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        FormTranslation trans = null;

        // Deleted translations are excluded, so a soft-deleted ID yields null; the stream is
        // always selected here and copied into memory.
        String sql = "SELECT t.translation_id, t.template_id, t.title, t.isocode,t.stream, t.is_enabled, t.is_deleted, t.created, t.modified "
                + "FROM ss_formtranslations t WHERE t.is_deleted = 0 AND t.translation_id = ?";

        try {
            con = getConnection();

            stmt = con.prepareStatement(sql);
            stmt.setString(1, translationId);

            rs = stmt.executeQuery();
            if (rs.next()) {

                trans = new FormTranslation(rs);
                
                InputStream is = rs.getBinaryStream("stream");
                byte[] bytes = IOUtils.toByteArray(is);
                is.close();
                trans.setStream(bytes);
            }
            rs.close();

        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
        return trans;
    }

    /**
     * Update form translation
     * @param trans modified form translation
     * @throws SQLException
     */
    public void updateTranslation(FormTranslation trans) throws SQLException {

        Connection con = null;
        PreparedStatement stmt = null;

        // The stream is always rewritten, so the caller must supply the full content even when
        // only flags change; template_id and created are not listed and keep their stored values.
        String[] cols = new String[] {
                "title", "isocode", "stream","is_enabled", "is_deleted", "modified", "translation_id" };
        String sql = createUpdateSQL(TBL_TRANSLATIONS, cols);

        try {
            con = getConnection();
            stmt = con.prepareStatement(sql);

            stmt.setString( 1, trans.getLanguage());
            stmt.setString( 2, trans.getIsocode());
            stmt.setBinaryStream(3, new ByteArrayInputStream(trans.getStream()),trans.getStream().length);
            stmt.setInt( 4, trans.isEnabled() ? 1 : 0);
            stmt.setInt( 5, trans.isDeleted() ? 1 : 0);
            stmt.setTimestamp( 6, new Timestamp( trans.getDateModified()));
            stmt.setString( 7, trans.getId());

            stmt.executeUpdate();

        } finally {
            closeStatement( stmt);
            closeConnection(con);
        }
    }

    /**
     * Get all form translations for all templates
     * @return list of all form translations
     * @throws SQLException
     */
    public List<FormTranslation> getTranslations() throws SQLException {

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        List<FormTranslation> list = new ArrayList<FormTranslation>();

        // Returns all non-deleted translations of every template without their streams, in no
        // requested order.
        String sql = "SELECT t.translation_id, t.template_id, t.title, t.isocode,t.is_enabled, t.is_deleted, t.created, t.modified "
                + "FROM ss_formtranslations t WHERE t.is_deleted = 0";

        try {
            con = getConnection();

            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            while ( rs.next()) {
                list.add( new FormTranslation(rs));
            }
            rs.close();

        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
        return list;
    }
}
