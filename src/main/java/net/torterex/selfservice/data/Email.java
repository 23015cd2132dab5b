/*
 * Represents an email subdocument: a sender name and address plus lists of recipients and
 * attachments, loaded from a JDBC row or built in code. getXml extends the base "subdocument"
 * element with the sender fields, an attachment count and the nested elements of each recipient
 * and attachment.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class Email extends SubDocument {
	public enum RecipientType { TO, CC, BCC }
	
	private String fromName;
	private String fromEmail;
	/**
	 * Neither list is filled by the ResultSet constructor. Both are returned as-is by their
	 * getters, so callers fill them directly.
	 */
	private List<EmailRecipient> recipients = new ArrayList<EmailRecipient>();
	private List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
	
	public Email() { }

	public Email(ResultSet rs) throws SQLException {
		super(rs);
		// Runs after super(rs), so the email_id column replaces any documentId the base
		// constructor set.
		documentId = rs.getString("email_id");
		fromName = rs.getString("fromname");
		fromEmail = rs.getString("fromemail");
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}
	
	public List<EmailRecipient> getRecipients() {
		return recipients;
	}
	
	public List<EmailAttachment> getAttachments() {
		return attachments;
	}
	
	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("subdocument");
		Dom4JUtil.addElement(el, "fromname", this.fromName);
		Dom4JUtil.addElement(el, "fromemail", this.fromEmail);
		for (EmailRecipient rec : recipients) {
			el.add(rec.getXml());
		}
		// The count comes from the list size, so two attachments write "2". It is written before
		// the attachment elements.
		Dom4JUtil.addElement(el, "attacmentcount", String.valueOf(attachments.size()));
		for (EmailAttachment att : attachments) {
			el.add(att.getXml());
		}
		return el;
	}
}
