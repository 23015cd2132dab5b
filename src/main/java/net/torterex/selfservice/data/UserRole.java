/*
 * Describes a role record loaded from a role row or built through setters, and writes it as XML.
 * The XML marks whether the role's document id is one of the fixed system role ids. Static checks
 * compare role ids against those constants.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * The role's documentId is what these constants and the User role checks compare against; subject
 * carries the role name.
 */
public class UserRole extends BaseDocument {
	// System roles
	public static final String CITIZEN = "D82C9C303767DFE8AA6BF50DCF119748";

	public static final String ADMINISTRATOR = "A2AAC04696D89CBC6C56EF934F892410";
	public static final String DESIGNER = "A2AAC04696D89CBC6C56EF934F892411";
	public static final String EDITOR = "A2AAC04696D89CBC6C56EF934F892412";

	public static final String CLOUDMANAGER = "00DD3C9F86ABC8D80000012B10B69DA1";

	private String subject;
	private String description;

	public UserRole() {
		super();
	}

	public UserRole(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("role_id");
		this.subject = rs.getString("rolename");
		this.description = rs.getString("description");
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		// is_system is derived from the document id alone, so a role whose id matches a constant
		// shows true whatever its subject says.
		Element el = super.getBaseXml("userrole");
		Dom4JUtil.addElement(el, "subject", this.subject);
		Dom4JUtil.addCDATAElement(el, "description", this.description);
		Dom4JUtil.addElement(el, "is_system", String.valueOf(UserRole.isSystemRole(this.documentId)));
		return el;
	}

	/**
	 * Checks against all five constants and rebuilds the list on each call; a null id gives false.
	 */
	public static final boolean isSystemRole(String roleId) {
		java.util.List<String> sysRoles = Arrays.asList(ADMINISTRATOR, DESIGNER, EDITOR, CITIZEN, CLOUDMANAGER);
		return sysRoles.contains(roleId);
	}

	/**
	 * Only ADMINISTRATOR, DESIGNER and EDITOR count, so CITIZEN and CLOUDMANAGER are system roles
	 * without being privileged.
	 */
	public static final boolean isPrivilegedRole(String roleId) {
		java.util.List<String> roles = Arrays.asList(ADMINISTRATOR, DESIGNER, EDITOR);
		return roles.contains(roleId);
	}
}
