/*
 * Extends a routing queue entry with the submitter's user id, full name, organization, detailed
 * document type, subject and GoPro type, all read from the same JDBC row as the parent. It adds
 * these values as extra child elements of the parent's XML element.
 */
package net.torterex.selfservice.data.routing;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.data.gopro.RemoteGoPro.GoPro;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class RoutingQueueInformationEntry extends RoutingQueueEntry {

	protected String userId;
	protected String fullname;
	protected String organizationName;
	protected String detailedDocumentType;
	protected String subject;
	protected String goproType;
	
	public RoutingQueueInformationEntry() { }
	
	/**
	 * The parent constructor reads its own columns first; the row must also contain the columns
	 * uid, fullname, organizationName, dtype, docname and gopro, or getString throws SQLException.
	 */
	public RoutingQueueInformationEntry(ResultSet rs) throws SQLException {
		super(rs);
		
		userId = rs.getString("uid");
		fullname = rs.getString("fullname");
		organizationName = rs.getString("organizationName");
		detailedDocumentType = rs.getString("dtype");
		subject = rs.getString("docname");
		goproType = rs.getString("gopro");
	}
	
	public String getUserId() {
		return userId;
	}

	public String getFullname() {
		return fullname;
	}

	public String getOrganizationName() {
		return organizationName;
	}
	
	/**
	 * Enum.valueOf throws NullPointerException for a null name and IllegalArgumentException for an
	 * unknown one; both become null, so a missing or unrecognized gopro column never breaks XML
	 * output.
	 */
	private GoPro getGoProType() {
		try {
			return GoPro.valueOf(goproType);
		} catch(Exception ex) {
			return null;
		}
	}

	@Override
	public Element getXml() {
		Element el = super.getXml();
		Dom4JUtil.addElement(el, "fullname", fullname);
		Dom4JUtil.addElement(el, "user_id", userId);
		Dom4JUtil.addElement(el, "document_type", detailedDocumentType);
		Dom4JUtil.addElement(el, "organization", organizationName);
		Dom4JUtil.addElement(el, "subject", subject);
		// Both the full subject and a copy shortened by StringUtil.shortenText with limit 20 are
		// emitted.
		Dom4JUtil.addElement(el, "subject_short", StringUtil.shortenText(subject, 20));
		GoPro goProType = getGoProType();
		// The gopro element is left out entirely when the type could not be resolved.
		if(goProType != null)
			Dom4JUtil.addElement(el, "gopro", RemoteGoPro.getDataStoreTitle(goProType));
		return el;
	}
	
}
