/*
 * Records one audited event: which item and data type were touched, by which user and from which
 * address, with which action, and when. Entries are built either at event time, where each
 * constructor stamps the current time in milliseconds, or from a database row that keeps its
 * stored stamp. getXml renders an entry for output and compareTo orders entries chronologically.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AuditLogEntry implements Comparable<AuditLogEntry> {
	/**
	 * Stored rows are read back with Action.valueOf, so a constant's name must match the text a
	 * row stored for it.
	 */
	public enum Action {
		READ, CREATE, UPDATE, DELETE, SEND, LOGIN, LOGOUT, FAILED_LOGIN, ILLEGAL_DOCUMENT_ACCESS, READ_CONFIRMATION, DOWNLOAD, REOPEN, CHECKIN, CHECKOUT, PICKUP, SHARE, UNSHARE, DIGITAL_SIGNING
	}
	/**
	 * Read back with DataType.valueOf like Action, so constant names must match the stored text.
	 */
	public enum DataType {
		CASE, FORM, FORMTEMPLATE, MEMO, EXTERNAL_DOCUMENT, USER, EMAIL, EMAIL_ATTACHMENT,GDF, BROKER, COMPANY, MESSAGE, GUIDANCE, CONFIG, ORGANIZATION, STATUS, TARGETGROUP, LIST, LISTITEM, METADATA, USERROLE, CONTACT, GOPRO_CLIENT_REF, GOPRO_COMPANY_REF, CASETEMPLATE, COMPLETED_FORM, FORMTEMPLATE_FILE, QUEUE_ENTRY, ANNOUNCEMENT, TASK
	}
	protected String documentId;
	protected String userId;
	protected String ip;
	protected long timestamp;
	protected Action action;
	protected DataType dataType;
	
	public AuditLogEntry() {
		timestamp = (new Date()).getTime();
	}
	
	public AuditLogEntry(String documentId, String userId, DataType type, Action action) {
		timestamp = (new Date()).getTime();
		this.documentId = documentId;
		this.userId = userId;
		this.action = action;
		this.dataType = type;
	}
	/**
	 * Same as the four-argument form but leaves userId null.
	 */
	public AuditLogEntry(String documentId, DataType type, Action action) {
		timestamp = (new Date()).getTime();
		this.documentId = documentId;
		this.action = action;
		this.dataType = type;
	}
	
	/**
	 * An action or datatype text that matches no constant makes valueOf throw
	 * IllegalArgumentException, and a null stamp column throws NullPointerException.
	 */
	public AuditLogEntry(ResultSet rs) throws SQLException {
		documentId = rs.getString("document_id");
		userId = rs.getString("user_id");
		timestamp = rs.getTimestamp("stamp").getTime();
		action = Action.valueOf(rs.getString("action"));
		dataType = DataType.valueOf(rs.getString("datatype"));
		ip = rs.getString("ip");
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
	public DataType getDataType() {
		return dataType;
	}
	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
	
	/**
	 * action and dataType must be set before calling, since their toString is called directly; the
	 * stamp appears raw in the stamp attribute and again as time-formatted, date-formatted and
	 * sortable text.
	 */
	@JsonIgnore @JsonbTransient
	public Element getXml() {
		Element el = DocumentHelper.createElement("entry");
		el.addAttribute("id", documentId);
		el.addAttribute("stamp", String.valueOf(timestamp));
		Dom4JUtil.addElement(el, "action", action.toString());
		Dom4JUtil.addElement(el, "type", dataType.toString());
		Dom4JUtil.addElement(el, "user_id", userId);
		Dom4JUtil.addElement(el, "ip", ip);
		DateFormat df = LocaleUtil.getTimeFormat();
		el.addElement("timestamp").setText(df.format(timestamp));
		el.addElement("timestamp_alt").setText(LocaleUtil.formatDate(timestamp));
		el.addElement("timestamp_sortable").setText(LocaleUtil.formatDateAsSortable(timestamp));
		return el;
	}

	@Override
	public int compareTo(AuditLogEntry o) {
		// Entries sort by timestamp, oldest first. On equal stamps, a non-CHECKIN entry sorts
		// before a CHECKIN entry. Otherwise the result is 0.
		if (o.getTimestamp() < getTimestamp()) return 1;
		else if (o.getTimestamp() > getTimestamp()) return -1;
		else {
			// if dates are equal we sort by action
			if (Action.CHECKIN.equals(o.getAction()) && !Action.CHECKIN.equals(getAction())) return -1;
			// Two CHECKIN entries, or two non-CHECKIN entries, with equal stamps fall through and
			// compare as equal.
			if (Action.CHECKIN.equals(getAction()) && !Action.CHECKIN.equals(o.getAction())) return 1;
		}
		return 0;
	}
}
