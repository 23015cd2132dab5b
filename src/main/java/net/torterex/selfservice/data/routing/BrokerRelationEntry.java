/*
 * Tracks one document handed to the broker: it ties a routing queue entry to a broker transaction,
 * counts delivery iterations and records completion. It is either started from a RoutingQueueEntry
 * with the count at 0 and not completed, or reloaded from a row with the stored count and state.
 */
package net.torterex.selfservice.data.routing;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.torterex.selfservice.data.BaseDocument;

import org.dom4j.Element;

public class BrokerRelationEntry extends BaseDocument {
    
    private String queueId;
    private String transactionId;
    private String goproId;
    private String organizationId;
    private boolean isCompleted;
    private int iterationCount;
    
    public BrokerRelationEntry() {}
    
    public BrokerRelationEntry(RoutingQueueEntry entry, String transactionId) {
        // RoutingQueueEntry.getDocumentId returns its local document id, so this relation's
        // document id is the routed document; the queue entry's own id goes separately into
        // queueId. goproId stays null here until setGoproId is called.
        this.documentId = entry.getDocumentId();
        this.organizationId = entry.getOrganizationId();
        this.queueId = entry.getId();
        this.transactionId = transactionId;
        this.iterationCount = 0;
        this.isCompleted = false;
    }
    
    public BrokerRelationEntry(ResultSet rs) throws SQLException {
        super(rs);
        
        this.documentId = rs.getString("document_id");
        this.queueId = rs.getString("queue_id");
        this.goproId = rs.getString("gopro_id");
        this.organizationId = rs.getString("organization_id");
        this.transactionId = rs.getString("transaction_id");
        this.iterationCount = rs.getInt("iteration");
        // Only 1 counts as completed.
        this.isCompleted = rs.getInt("is_completed") == 1;
    }

    public String getGoproId() {
        return goproId;
    }

    public void setGoproId(String goproId) {
        this.goproId = goproId;
    }
    
    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }
    
    public String getQueueId() {
        return queueId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getOrganizationId() {
        return organizationId;
    }
    
    public int getIterationCount() {
        return this.iterationCount;
    }
    
    /**
     * Final, so subclasses cannot change how each attempt is counted; apart from the constructors
     * this is the only place the count changes.
     */
    public final void incrementIterationCount() {
        this.iterationCount++;
    }

    /**
     * Only the base element under brokerrelation is written; none of this class's own fields, such
     * as the queue id or iteration count, appear in it.
     */
    @Override
    public Element getXml() {
        Element el = super.getBaseXml("brokerrelation");
        return el;
    }
}
