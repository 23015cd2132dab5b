/*
 * Represents a document queued for routing: the document's local id, its organization and type,
 * whether it has been processed and how many times it has been tried. Entries are created for a
 * new document with the count at 0 or loaded from a queue row. Subclasses add their own state and
 * XML on top of the base queue element.
 */
package net.torterex.selfservice.data.routing;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class RoutingQueueEntry extends BaseDocument {

    public static enum DocumentType {
        CASE, SUBDOCUMENT, CONTACT
    }
    
    // document information
    protected DocumentType documentType;                // type of the document
    protected String localDocumentId;                   // document id
    protected String organizationId;                    // organization document id
    protected boolean isProcessed = false;
    /**
     * Not read from a row; it stays false unless setResend is called.
     */
    protected boolean isResend = false;
    
    private int iterationCount;
    
    public RoutingQueueEntry() {}
    
    public RoutingQueueEntry(String documentId, String organizationId, DocumentType documentType) {
        this.localDocumentId = documentId;
        this.organizationId = organizationId;
        this.documentType = documentType;
        this.isProcessed = false;
        this.iterationCount = 0; 
    }
    
    public RoutingQueueEntry(ResultSet rs) throws SQLException {
        super(rs);
        
        // Two ids are kept apart: the inherited documentId holds the queue row id, while
        // localDocumentId holds the queued document, and getDocumentId returns the latter.
        this.documentId = rs.getString("queue_id");
        this.localDocumentId = rs.getString("document_id");
        this.organizationId = rs.getString("organization_id");
        this.isProcessed = rs.getInt("is_processed") == 1;
        // doctype must be an exact constant name; valueOf throws for anything else or for null.
        this.documentType = DocumentType.valueOf(rs.getString("doctype"));
        this.iterationCount = rs.getInt("iteration");
    }
    
    public String getDocumentId() {
        return localDocumentId;
    }
    
    public String getOrganizationId() {
        return organizationId;
    }
    
    public DocumentType getDocumentType() {
        return documentType;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public boolean isResend() {
        return this.isResend;
    }
    
    public void setResend(boolean isResend) {
        this.isResend = isResend;
    }
    
    /**
     * One-way: no method in this class clears the flag again.
     */
    public final void markProcessed() {
        this.isProcessed = true;
    }
    
    public int getIterationCount() {
        return this.iterationCount;
    }
    
    /**
     * Not bounded here; the count only grows.
     */
    public void incrementIterationCount() {
        this.iterationCount++;
    }

    @Override
    public Element getXml() {
        // The base queue element gets these children added; is_processed and iteration are written
        // as text such as true and 3.
        Element el = super.getBaseXml("queue");
        Dom4JUtil.addElement(el, "type", documentType.toString());
        Dom4JUtil.addElement(el, "is_processed", String.valueOf(isProcessed));
        Dom4JUtil.addElement(el, "iteration", String.valueOf(iterationCount));
        Dom4JUtil.addElement(el, "local_id", localDocumentId);
        Dom4JUtil.addElement(el, "organization_id", organizationId);
        return el;
    }
}
