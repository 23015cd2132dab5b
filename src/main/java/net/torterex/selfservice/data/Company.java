/*
 * Company record with a name, an address, its contacts and a set of external organization
 * references. The ResultSet constructor reads the id and name and builds the Address from the same
 * row, leaving the contacts and references for the caller to fill. getXml writes the name, a
 * contact count, the address and the references under a "company" root.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.data.gopro.GoProCompanyReference;
import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class Company extends BaseDocument {

    private String name;
    private Address address;

    private List<User> contacts = new ArrayList<User>();
    /**
     * A stored count, used only while the contacts list is empty.
     */
    private int contactCount = 0;

    protected Set<GoProCompanyReference> goproCompanyReferences = new HashSet<GoProCompanyReference>();
    

    public Company() {

    }

    public Company(ResultSet rs) throws SQLException {
        super(rs);
        documentId = rs.getString("company_id");
        name = rs.getString("name");
        address = new Address(rs);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<User> getContacts() {
        return contacts;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Set<GoProCompanyReference> getGoproCompanyReferences() {
            return goproCompanyReferences;
    }

    public GoProCompanyReference getGoProCompanyReference(String organizationId) {
        // Linear search that returns the first reference with an equal organization id, or null if
        // none matches.
        for(GoProCompanyReference ref : goproCompanyReferences) {
            if(ref.getOrganizationId().equals(organizationId)) {
                return ref;
            }
        }
        return null;
    }


    public int getContactCount() {
        // With no loaded contacts, the stored count is used: an empty list and a count of 12 give
        // 12, while a list of 3 gives 3 whatever the stored count is.
        if(contacts.size() == 0)
            return contactCount;
        return contacts.size();
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }

    
    
    
    
    @Override
    @JsonIgnore
	@JsonbTransient
    public Element getXml() {
        Element el = super.getBaseXml("company");

        Dom4JUtil.addElement(el, "name", name);
        el.addAttribute("contacts", String.valueOf(getContactCount()));
        if(address != null)
            el.add(address.getXml());
        // The reference wrapper appears only when references exist; the set is a HashSet, so the
        // child order is not fixed.
        if(goproCompanyReferences.size() > 0) {
            Element elRef = el.addElement("reference");
            for(GoProCompanyReference ref : goproCompanyReferences)
                elRef.add(ref.getXml());
        }

        return el;
    }
}
