package net.torterex.selfservice.data.gopro;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * Links a company and an organization to a GoPro company id, loaded from a row or set field by
 * field, and renders that link as a goprocompany XML element. Unlike the client references it
 * extends BaseDocument directly, so its XML carries no type attribute.
 */
public class GoProCompanyReference extends BaseDocument {

    protected String companyId;
    protected String organizationId;
    protected String goproCompanyId;
    
    public GoProCompanyReference() {}
    
    public GoProCompanyReference(ResultSet rs) throws SQLException {
        super(rs);
        
        // Replaces whatever documentId the base constructor read with the reference_id column,
        // making the reference id the document id used in the base XML.
        this.documentId = rs.getString("reference_id");
        this.companyId = rs.getString("company_id");
        this.organizationId = rs.getString("organization_id");
        this.goproCompanyId = rs.getString("gopro_company_id");
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getGoproCompanyId() {
        return goproCompanyId;
    }

    public void setGoproCompanyId(String goproCompanyId) {
        this.goproCompanyId = goproCompanyId;
    }
    
    /**
     * The children follow the base ones in the order company, GoPro company, organization.
     */
    @Override
    public Element getXml() {
        Element el = super.getBaseXml("goprocompany");
        Dom4JUtil.addElement(el, "company_id", companyId);
        Dom4JUtil.addElement(el, "gopro_company_id", goproCompanyId);
        Dom4JUtil.addElement(el, "organization_id", organizationId);
        return el;
    }
}
