/*
 * Client reference for a contact: adds a contact id to the shared user, organization and GoPro id
 * fields and appends it to the goproclient XML.
 */
package net.torterex.selfservice.data.gopro;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class GoProContactReference extends GoProClientBaseReference {

    private String contactId;
    
    public GoProContactReference() {
        super();
    }
    
    public GoProContactReference(ResultSet rs) throws SQLException {
        super(rs);
        
        // Read after super(rs), so the row must also carry every column the base class reads.
        this.contactId = rs.getString("contact_id");
    }
    
    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }
    
    @Override
    @JsonbTransient
    public Element getXml() {
        // The resulting element carries type GoProContactReference and a contact_id child after
        // the base children.
        Element el = super.getBaseXml("goproclient");
        Dom4JUtil.addElement(el, "contact_id", contactId);
        return el;
    }
}
