/*
 * Describes a document arriving into the system, filled by setters rather than from a row, and
 * marks its XML with the direction attribute in.
 */
package net.torterex.selfservice.data.routing;

import org.dom4j.Element;

public final class IncomingInformationEntry extends RoutingQueueInformationEntry {

    public IncomingInformationEntry() {
        // An incoming entry starts processed, with its iteration count raised by one over what the
        // superclass constructor left.
        super();
        this.isProcessed = true;
        this.incrementIterationCount();
    }
    
    /**
     * The raw string is kept in detailedDocumentType. Only the exact, case-sensitive CASE maps to
     * DocumentType.CASE; everything else, including CONTACT, "case" and null, maps to SUBDOCUMENT.
     */
    public void setDocumentType(String documentType) {
        this.detailedDocumentType = documentType;
        if ("CASE".equals(documentType)) {
            this.documentType = RoutingQueueEntry.DocumentType.CASE;
        } else {
            this.documentType = RoutingQueueEntry.DocumentType.SUBDOCUMENT;
        }
    }
    
    /**
     * Writes the local document id, not the inherited documentId field.
     */
    public void setDocumentId(String documentId) {
        this.localDocumentId = documentId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public void setUserFullname(String fullname) {
        this.fullname = fullname;
    }
    
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }
    
    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }
    
    public void setGoProType(java.lang.String goproType) {
        this.goproType = goproType;
    }
    
    @Override
    public Element getXml() {
        Element el = super.getXml();
        el.addAttribute("direction", "in");
        return el;
    }
}
