/*
 * Links one user to one company, together with who assigned the link, manager and confirmation
 * flags, and the contact's email. The ResultSet constructor reads the stored columns. The display
 * names companyName and assignedByName come only from their setters and are used by getXml.
 * setEmail lower-cases the address and marks the object dirty, and the public isDirty lets code
 * outside the package see that flag.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * Maps a Company contact to the actual user, so that a user can be
 * associated with numerous companies without having to create multiple 
 * user objects.
 */
public class Contact extends BaseDocument {
	protected String userId;
    protected String companyId;

    /** 
     * Designates the userId of the user that assigned the contact.
     */
	protected String assignedById;
	/**
	 * Both flags default to false for new contacts; from a row, each is true only when its column
	 * holds 1.
	 */
	protected boolean isManager = false;
	protected boolean isConfirmed = false;

    /**
     * Email of the contact, stored in lower case.
     */
    protected String email;

    // Display values, not read by the ResultSet constructor.
    protected String companyName;
    protected String assignedByName;

    public Contact() {
    	
    }

    public Contact(String userId, String companyId) {
    	this.userId = userId;
    	this.companyId = companyId;
    }

    /**
     * Reads only the stored columns; companyName and assignedByName stay null unless set
     * afterwards.
     */
    public Contact(ResultSet rs) throws SQLException {
    	super(rs);
    	documentId = rs.getString("contact_id");
    	userId = rs.getString("user_id");
    	companyId = rs.getString("company_id");
        assignedById = rs.getString("assignedby_id");
    	isConfirmed = rs.getInt("is_confirmed") == 1;
    	isManager = rs.getInt("is_manager") == 1;
        email = rs.getString("email");
    }

    public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        // A null argument is ignored, keeping the previous email and leaving the dirty flag as it
        // was. Any other value is lower-cased with the default locale and marks the contact dirty,
        // even when the value has not changed.
        if(email != null) {
            this.email = email.toLowerCase();
            isDirty = true;
        }
    }

	public boolean isManager() {
		return isManager;
	}

	public void setManager(boolean isManager) {
		this.isManager = isManager;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

    public String getAssignedById() {
        return assignedById;
    }

    public void setAssignedById(String assignedById) {
        this.assignedById = assignedById;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAssignedByName() {
        return assignedByName;
    }

    public void setAssignedByName(String assignedByName) {
        this.assignedByName = assignedByName;
    }

	@Override
	public boolean isDirty() {
		return isDirty;
	}

	@Override
	@JsonIgnore
	@JsonbTransient
    public Element getXml() {
    	Element el = super.getBaseXml("contact");
    
    	Dom4JUtil.addElement(el, "user_id", userId);
    	Dom4JUtil.addElement(el, "company_id", companyId);
        Dom4JUtil.addElement(el, "companyname", companyName);
        Dom4JUtil.addElement(el, "email", email);
        Dom4JUtil.addElement(el, "assignedby_id", assignedById);
        // The name of the user who made the assignment is written under the element name
        // "assignee".
        Dom4JUtil.addElement(el, "assignee", assignedByName);
    	Dom4JUtil.addElement(el, "is_manager", String.valueOf(isManager));
    	Dom4JUtil.addElement(el, "is_confirmed", String.valueOf(isConfirmed));
    	
    	return el;
    }
}
