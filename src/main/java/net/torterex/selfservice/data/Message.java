/*
 * Represents a user message: recipient, creator, parent, subject, body, sender name and read flag.
 * It is built from values or from a JDBC row, reports its age in days, and renders as dom4j XML.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Message extends BaseDocument {

	private String recipientId; //id of the recipient user
	private String createdById; //id of user that created this message
	private String parentId;
	private String subject;
	private String body;
	private String senderName;
	private boolean isRead;
	private String templateKey;
	
	
	public Message() {
		this.isRead = false;
	}

	/**
	 * The read flag keeps its default of false, the same as in the no-argument constructor.
	 */
	public Message(String recipientId, String subject, String body) {
		super();
		this.recipientId = recipientId;
		this.subject     = subject;
		this.body        = body;
	}

	public Message(ResultSet rs) throws SQLException {
		super(rs);
		
		this.documentId  = rs.getString("message_id");
		this.recipientId = rs.getString("recipient_id");
		this.createdById = rs.getString("createdby_id");
		this.parentId    = rs.getString("parent_id");
		this.subject     = rs.getString("subject");
		this.body        = rs.getString("body");
		// The sender column fills senderName. templateKey is not read from the row and stays null.
		this.senderName  = rs.getString("sender");
		// Only a stored 1 means read; any other value means unread.
		this.isRead      = rs.getInt("is_read") == 1;
	}//END: Message()

	public String getRecipientId() {
		return recipientId;
	}//END getRecipientId()
	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}//END setRecipientId()
	
	public String getCreatedById() {
		return createdById;
	}//END getCreatedById()
	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}//END setCreatedById()
	
	public String getParentId() {
		return parentId;
	}//END getParentId()
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}//END setParentId()
	
	public String getSubject() {
		return subject;
	}//END getSubject()
	public void setSubject(String subject) {
		this.subject = subject;
	}//END setSubject()
	
	public String getBody() {
		return body;
	}//END getBody()
	public void setBody(String body) {
		this.body = body;
	}//END setBody()
	
	public String getSenderName() {
		return senderName;
	}//END getSenderName()
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}//END setSenderName()
	
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}//END setRead()
	public boolean isRead() {
		return this.isRead;
	}//END isRead()
	
	public String getTemplateKey() {
		return templateKey;
	}//END getTemplateKey()
	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
	}//END setTemplateKey()

	/**
	 * Counts whole calendar days between the creation date and today in the default time zone,
	 * ignoring time of day. For example, a message created at 23:59 yesterday is 1 day old a
	 * minute later.
	 */
	public int getAgeInDays() {
	    LocalDate now = new LocalDate();
        LocalDate created = new LocalDate(this.dateCreated);
        return Days.daysBetween(created, now).getDays();
	}//END: getAgeInDays
	
	@Override
	@JsonIgnore
    @JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("message");	
		
		// The recipient, parent and template key are not written to the XML.
		Dom4JUtil.addElement(el, "subject", this.subject);
		Dom4JUtil.addElement(el, "is_read", String.valueOf(this.isRead));
		Dom4JUtil.addElement(el, "createdby_id", this.createdById);
		Dom4JUtil.addElement(el, "sender", this.senderName);
		if (this.body != null) {
			// The regex replaces each newline with a br tag, and the CDATA wrapper keeps that
			// markup from being escaped. For example, "a\nb" becomes "a<br/>b", while a carriage
			// return before the newline is left in place.
			Dom4JUtil.addCDATAElement(el, "body", this.body.replaceAll("\\n", "<br/>"));
		}
		
		return el;
	}//END: getXml()
	

}//END: class Message
