/*
 * Holds help text tied to a section of a form template: a subject, a body, a web link, an image
 * path and an expanded flag. It is loaded from a JDBC row or set through setters, and rendered as
 * a "guidance" element. The row constructor lets BaseDocument read its columns first, then
 * replaces documentId with guidance_id.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class FormGuidance extends BaseDocument {
	private String formtemplateId;
	private String sectionId;
	private String subject;
	private String body;
	private String urlLink;
	private String image;
	private boolean isExpanded;
	
	public FormGuidance() { }
	
	public FormGuidance(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("guidance_id");
		this.formtemplateId = rs.getString("template_id");
		this.sectionId = rs.getString("section_id");
		this.subject = rs.getString("subject");
		this.body = rs.getString("body");
		this.urlLink = rs.getString("weblink");
		this.image = rs.getString("imagepath");
		// Only the value 1 counts as expanded; any other value gives false.
		this.isExpanded = rs.getInt("is_expanded")==1;
	}

	public String getFormtemplateId() {
		return formtemplateId;
	}

	public void setFormtemplateId(String formtemplateId) {
		this.formtemplateId = formtemplateId;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getUrlLink() {
		return urlLink;
	}

	public void setUrlLink(String urlLink) {
		this.urlLink = urlLink;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
	
	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		// formtemplateId is not written to the element; only the fields below are.
		Element el = super.getBaseXml("guidance");
		Dom4JUtil.addElement(el, "subject", subject);
		Dom4JUtil.addElement(el, "image", image);
		Dom4JUtil.addElement(el, "is_expanded", String.valueOf(isExpanded));
		Dom4JUtil.addElement(el, "section_id", sectionId);
		Dom4JUtil.addElement(el, "weblink", urlLink);
		// Each newline becomes <br/> and the result is placed in CDATA, so "a\nb" is written as
		// "a<br/>b". The "\r" of a "\r\n" pair is left in place. With a null body there is no
		// description element at all.
		if(body != null) {
			Dom4JUtil.addCDATAElement(el, "description", body.replaceAll("\\n", "<br/>"));
		}
		return el;
	}
	
}
