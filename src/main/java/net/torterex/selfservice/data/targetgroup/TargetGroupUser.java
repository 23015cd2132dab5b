package net.torterex.selfservice.data.targetgroup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A user's membership of a target group (ss_targetgroupusers), with an optional role in the group.
 * Full name and e-mail are joined from the user for display.
 */
public class TargetGroupUser {

	private String targetGroupId;
	private String userId;
	private long joinDate = new Date().getTime();
	private String rolename;
	private String fullname;
	private String email;

	/**
	 * Joins now, with no role.
	 */
	public TargetGroupUser(String targetGroupId, String userId) {
		this.targetGroupId = targetGroupId;
		this.userId = userId;
	}

	public TargetGroupUser(String targetGroupId, String userId, String rolename) {
		this(targetGroupId, userId);
		this.rolename = rolename;
	}

	public TargetGroupUser(ResultSet rs) throws SQLException {
		targetGroupId = rs.getString("targetgroup_id");
		userId        = rs.getString("user_id");
		joinDate      = rs.getTimestamp("date_in").getTime();
		rolename      = rs.getString("rolename");
	}

	public String getTargetGroupId() {
		return targetGroupId;
	}

	public String getUserId() {
		return userId;
	}

	public long getJoinDate() {
		return joinDate;
	}

	/**
	 * Null when the user has no role in the group.
	 */
	public String getRolename() {
		return rolename;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = DocumentHelper.createElement("user");
		el.addAttribute("id", userId);
		Dom4JUtil.addElement(el, "fullname", fullname);
		Dom4JUtil.addElement(el, "email", email);
		Dom4JUtil.addElement(el, "rolename", rolename);
		el.addAttribute("joined", String.valueOf(joinDate));
		el.addElement("joined").setText(LocaleUtil.formatDateShort(joinDate));
		return el;
	}
}
