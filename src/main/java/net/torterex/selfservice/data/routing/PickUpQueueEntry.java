/*
 * Represents a queued document together with the pick-ups recorded for it. A row supplies the
 * document details, and addPickUpEntry then turns audit log entries into RemotePickUp records.
 * getXml sorts those records newest first, so the first one describes the latest pick-up. The
 * pick-up list is the only state that changes after construction, and getXml reorders it in place.
 */
package net.torterex.selfservice.data.routing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class PickUpQueueEntry extends BaseDocument {
    
    // document information
    private String createdById;
    private String createdByName;
    private String documentSubject;
    private String documentType;
    private String organizationId;
    private String organizationName;
    private long dateCompleted;
    /**
     * Starts empty in the constructor; its size drives isPickedUp and the pickupcount attribute.
     */
    private List<RemotePickUp> pickups;
    
    public PickUpQueueEntry(ResultSet rs) throws SQLException {
        super(rs);
        
        pickups = new ArrayList<RemotePickUp>();
        this.documentId = rs.getString("documentId");
        this.documentSubject = rs.getString("subject");
        this.documentType = rs.getString("documentType");
        this.organizationName = rs.getString("organization");
        this.organizationId = rs.getString("organization_id");
        this.createdById = rs.getString("userId");
        this.createdByName = rs.getString("fullname");
        // A null completed column leaves dateCompleted at 0.
        Timestamp tsCompleted = rs.getTimestamp("completed");       
        if (tsCompleted != null)
            this.dateCompleted = tsCompleted.getTime();
    }
    
    public String getCreatedById() {
        return createdById;
    }
    
    public String getCreatedByName() {
        return createdByName;
    }
    
    public String getDocumentSubject() {
        return documentSubject;
    }
    
    public String getDocumentType() {
        return documentType;
    }
    
    public String getOrganizationId() {
        return organizationId;
    }
    
    public String getOrganizationName() {
        return organizationName;
    }
    
    public long getDateCompleted() {
        return dateCompleted;
    }
    
    /**
     * Copies the timestamp, IP address and user id out of the audit entry. Duplicates are not
     * filtered, so the same entry added twice counts twice.
     */
    public void addPickUpEntry(AuditLogEntry entry) {
        pickups.add(new RemotePickUp(entry));
    }

    /**
     * True as soon as one pick-up has been added.
     */
    public boolean isPickedUp() {
        return pickups.size() > 0;
    }
    
    // =========================================================================
    // Inner classes
    // =========================================================================
    protected class RemotePickUp implements Comparable<RemotePickUp> {
        
        /**
         * Each pick-up is a snapshot of one audit entry, taken when it is added.
         */
        private long datePickedUp;
        private String hostname;
        private String userId;
        
        public RemotePickUp(AuditLogEntry entry) {
            this.datePickedUp = entry.getTimestamp();
            this.hostname = entry.getIp();
            this.userId = entry.getUserId();
        }
        
        public long getDatePickedUp() {
            return datePickedUp;
        }
        
        public String getHostname() {
            return hostname;
        }
        
        public String getUserId() {
            return userId;
        }

        // newest pick-up first
        @Override
        public int compareTo(RemotePickUp o) {
            // Descending order: with o at 100 and this at 200, o is smaller, so -1 places this
            // (200) before o.
            if (o.getDatePickedUp() < this.getDatePickedUp()) return -1;
            if (o.getDatePickedUp() > this.getDatePickedUp()) return 1;
            return 0;
        }
    }
    // =========================================================================
    
    private void sortPickupEntries() {
        // Sorts the stored list itself, so it stays newest first after getXml has run.
        Collections.sort(this.pickups);
    }
    
    @Override
    public Element getXml() {
        // Sorting before reading index 0 makes the pickup_ children describe the newest pick-up:
        // pick-ups at 100 and 200 become [200, 100], and pickup_date formats 200.
        sortPickupEntries();
        // organizationId and dateCompleted are not written to this element; only the children
        // below appear.
        Element el = super.getBaseXml("queue");
        el.addAttribute("pickupcount", String.valueOf(pickups.size()));
        Dom4JUtil.addElement(el, "fullname", createdByName);
        Dom4JUtil.addElement(el, "user_id", createdById);
        Dom4JUtil.addElement(el, "document_type", documentType);
        Dom4JUtil.addElement(el, "organization", organizationName);
        Dom4JUtil.addElement(el, "subject", documentSubject);
        Dom4JUtil.addElement(el, "subject_short", StringUtil.shortenText(documentSubject, 20));
        
        // Without pick-ups the element has pickupcount 0 and no pickup_ children.
        if (pickups.size() > 0) {
            RemotePickUp pickup = pickups.get(0);
            Dom4JUtil.addElement(el, "pickup_date", LocaleUtil.formatDate(pickup.getDatePickedUp()));
            Dom4JUtil.addElement(el, "pickup_host", pickup.getHostname());
            Dom4JUtil.addElement(el, "pickup_user", pickup.getUserId());
        }
        
        return el;
    }
}
