/*
 * Represents an announcement document on top of BaseDocument, filled from a database row or by
 * setters and rendered to XML. Whether it has been sent is not stored as a flag but derived from
 * the send time being greater than zero. The group name and recipient count come from the row
 * along with the announcement's own columns.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

public class Announcement extends BaseDocument
{
	private String subject;
	private String body;
	private boolean isInternal;
	private boolean isEmail;
	private String targetGroupId;
	private int recipientCount;
	private long dateSent;
	private String targetgroupName;
	/**
	 * Not read from the row; it stays false unless a caller sets it.
	 */
	private boolean isCompanyAnnouncement = false;
	
	public Announcement()
	{
	}
	
	public Announcement(ResultSet rs) throws SQLException
	{
		super(rs);
		// super(rs) runs first, then the document id is taken from announcement_id, so the row
		// must carry that column.
		this.documentId = rs.getString("announcement_id");
		this.targetGroupId = rs.getString("targetgroup_id");
		this.subject = rs.getString("subject");
		this.body = rs.getString("body");
		// Flags are stored as integers: 1 means true and any other value means false.
		this.isInternal = (rs.getInt("is_internal") == 1);
		this.isEmail = (rs.getInt("is_email") == 1);		
		this.recipientCount = rs.getInt("recipientcount");
		this.targetgroupName = rs.getString("groupname");
		
		// A NULL send time leaves dateSent at 0, which isSent reads as not sent.
		Timestamp ts = rs.getTimestamp("sent");
		
		if (ts != null)
			this.dateSent = ts.getTime();
	}	

	public String getSubject()
	{
		return this.subject;
	}
	
	public String getBody()
	{
		return this.body;
	}
	
	public boolean isInternal()
	{
		return this.isInternal;
	}
	
	public boolean isEmail()
	{
		return this.isEmail;
	}
	
	public String getTargetGroupId()
	{
		return this.targetGroupId;
	}
		
	public String getTargetgroupName()
	{
		return targetgroupName;	
	}

	public int getRecipientCount()
	{
		return this.recipientCount;
	}
	
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	public void setBody(String body)
	{
		this.body = body;
	}
	
	public void setInternal(boolean isInternal)
	{
		this.isInternal = isInternal;
	}
	
	public void setEmail(boolean isEmail)
	{
		this.isEmail = isEmail;
	}
	
	public void setTargetGroupId(String targetGroupId)
	{
		this.targetGroupId = targetGroupId;
	}

	public void setRecipientCount(int recipientCount)
	{
		this.recipientCount = recipientCount;
	}
	
	/**
	 * Setting the send time back to 0 makes the announcement count as unsent again.
	 */
	public boolean isSent()
	{
		return this.dateSent > 0;
	}
	
	public boolean isCompanyAnnouncement()
	{
		return isCompanyAnnouncement;
	}
	
	public void setCompanyAnnouncement(boolean isCompanyAnnouncement)
	{
		this.isCompanyAnnouncement = isCompanyAnnouncement;
	}
	
	public long getDateSent()
	{
		return this.dateSent;
	}
	
	public void setDateSent(long dateSent)
	{
		this.dateSent = dateSent;
	}
	
	@Override
	@JsonIgnore
	@JsonbTransient		
	public Element getXml()
	{
		Element el = super.getBaseXml("announcement");
		Dom4JUtil.addElement(el, "subject", this.subject);
		// The body goes through the CDATA helper, unlike the other fields.
		Dom4JUtil.addCDATAElement(el, "body", this.body);
		Dom4JUtil.addElement(el, "is_email", String.valueOf(this.isEmail));
		Dom4JUtil.addElement(el, "is_internal", String.valueOf(this.isInternal));
		Dom4JUtil.addElement(el, "recipientcount", String.valueOf(this.recipientCount));
		Dom4JUtil.addElement(el, "targetgroup_id", this.targetGroupId);
		Dom4JUtil.addElement(el, "targetgroupname", this.targetgroupName);
		Dom4JUtil.addElement(el, "is_sent", String.valueOf(isSent()));
		Dom4JUtil.addElement(el, "is_company", String.valueOf(this.isCompanyAnnouncement));
		
		// The send time is written twice, once with the locale time format and once through
		// LocaleUtil.formatDate; both elements are left out for an unsent announcement.
		if (isSent())
		{
			DateFormat df = LocaleUtil.getTimeFormat();
			el.addElement("sent").setText(df.format(this.dateSent));
			el.addElement("sent_alt").setText(LocaleUtil.formatDate(this.dateSent));
		}
		
		return el;
	}	
}
