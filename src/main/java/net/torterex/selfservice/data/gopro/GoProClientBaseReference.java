package net.torterex.selfservice.data.gopro;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * Shared base for client references that link a user and an organization to a GoPro-side id,
 * loaded from a row or built by setters. Subclasses call getBaseXml from their getXml and append
 * their own children to the element it returns.
 */
public abstract class GoProClientBaseReference extends BaseDocument {

    protected String userId;
    protected String organizationId;
    protected String goproId;
    
    public GoProClientBaseReference() {}
    
    public GoProClientBaseReference(ResultSet rs) throws SQLException {
        super(rs);
        // super(rs) runs first, then documentId is overwritten with the reference_id column, so
        // the reference id is what the base XML sees.
        this.documentId = rs.getString("reference_id");
        this.userId = rs.getString("user_id");
        this.organizationId = rs.getString("organization_id");
        this.goproId = rs.getString("gopro_id");
    }
    
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getGoproId() {
        return goproId;
    }

    public void setGoproId(String goproId) {
        this.goproId = goproId;
    }
    
    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }
    
    /**
     * The rootName argument is not passed on; the root is always goproclient. The type attribute
     * holds the runtime class's simple name, e.g. GoProContactReference, which tells the
     * subclasses apart in the XML.
     */
    @Override
    @JsonbTransient
    protected Element getBaseXml(String rootName) {
        Element el = super.getBaseXml("goproclient");
        el.addAttribute("type", this.getClass().getSimpleName());
        Dom4JUtil.addElement(el, "user_id", userId);
        Dom4JUtil.addElement(el, "gopro_id", goproId);
        Dom4JUtil.addElement(el, "organization_id", organizationId);
        return el;
    }
    
}
