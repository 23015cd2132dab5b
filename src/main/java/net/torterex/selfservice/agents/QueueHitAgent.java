/*
 * Scheduled Quartz job that finds submitted documents which never reached the routing queue and
 * enqueues them. It visits each enabled, non-deleted organization whose endpoint type is not
 * BROKER_PICKUP. For each one, getMissingRoutingQueueEntries runs a SQL query over the documents,
 * cases and queue tables and collects the matching rows. insertMissingEntries then creates one
 * routing queue entry per collected row through QueueService.
 */
package net.torterex.selfservice.agents;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.BaseDalc;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.QueueService;
import net.torterex.selfservice.util.ImpersonationUtil;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * BaseDalc supplies the getConnection, closeStatement and closeConnection calls used by the query
 * method.
 */
public class QueueHitAgent extends BaseDalc implements Job {
    /**
     * Holds one query row: the document id, its subject and the owning case's organization id,
     * each read by column name.
     */
    private class MissingEntry {
        private String id;
        private String title;
        private String organizationId;
        
        public MissingEntry(ResultSet rs) throws SQLException {
            id = rs.getString("document_id");
            title = rs.getString("subject");
            organizationId = rs.getString("organization_id");
        }
    }
    
    private static final Logger logger = Logger.getLogger(QueueHitAgent.class);
    
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ImpersonationUtil.impersonate();

            logger.info(QueueHitAgent.class.getCanonicalName() + " running.");
            
            List<MissingEntry> entries = new ArrayList<MissingEntry>();
            
            for (Organization org : ConfigService.getOrganizations()) {                
                // Skips organizations that are disabled, deleted, or whose endpoint type equals
                // BROKER_PICKUP.
                if (org.isEnabled() && !org.isDeleted() && !RemoteGoPro.GoPro.BROKER_PICKUP.equals(org.getEndpoint().getGoproType())) {
                    entries.addAll(getMissingRoutingQueueEntries(org));
                }
            }
            
            // Counts rows found, which can be more than the number later inserted.
            logger.info("Possible missing entries found: " + entries.size());
            
            if (!entries.isEmpty()) {
                int entryCount = insertMissingEntries(entries);
                logger.info(String.format("Added %d entries to the routing queue.", entryCount));
            }
            
        } catch (SQLException ex) {
            logger.error(ex);
            throw new JobExecutionException(ex);
        } catch (SelfServiceException ex) {
            logger.error(ex);
            throw new JobExecutionException(ex);
        } finally {
            ImpersonationUtil.destroy();
        }
    }
    
    /**
     * Returns how many entries QueueService accepted. A false result from createRoutingQueueEntry
     * is not counted and does not stop the loop.
     */
    private int insertMissingEntries(List<MissingEntry> entries) throws SelfServiceException {
        int insertions = 0;
        
        for (MissingEntry entry : entries) {
            // Each row is queued as a SUBDOCUMENT for its own organization, with resend turned
            // off.
            RoutingQueueEntry ret = new RoutingQueueEntry(entry.id, entry.organizationId, RoutingQueueEntry.DocumentType.SUBDOCUMENT);
            ret.setResend(false);
            
            if (QueueService.createRoutingQueueEntry(ret)) {
                insertions++;
            }
        }
        
        return insertions;
    }
    
    /**
     * Selects documents that meet all of these conditions: the document is sent and not deleted;
     * it is not an ApplicationForm; its id column is null while the same column on its case is
     * set; its case is sent, not deleted and in the given organization; and it has no row in the
     * queue table.
     */
    private List<MissingEntry> getMissingRoutingQueueEntries(Organization org) throws SQLException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<MissingEntry> list = new ArrayList<MissingEntry>();
        
        String sql =
            "SELECT d.document_id, d.subject, c.organization_id FROM ss_documents d " +
            "INNER JOIN ss_cases c ON c.case_id = d.case_id " +
            "WHERE c.is_sent = 1 AND c.is_deleted = 0 AND c.gopro_id IS NOT NULL " +
            "AND d.is_sent = 1 AND d.is_deleted = 0 AND d.gopro_id IS NULL " +
            "AND d.classname <> ? " +        //We exclude ApplicationForms
            "AND c.organization_id = ? " +
            "AND d.document_id NOT IN (SELECT q.document_id FROM ss_queue q)";
        
        try {
            con = getConnection();
            stmt = con.prepareStatement(sql);
            // Parameter 1 is the ApplicationForm class name, compared against d.classname;
            // parameter 2 is the organization id.
            stmt.setString(1, ApplicationForm.class.getName());
            stmt.setString(2, org.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                list.add(new MissingEntry(rs));
            }
            
            rs.close();
            
            return list;
        } finally {
            // Statement and connection are released on both success and failure.
            closeStatement(stmt);
            closeConnection(con);
        }
    }    
}
