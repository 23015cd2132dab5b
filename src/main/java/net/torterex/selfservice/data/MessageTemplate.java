package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * A reusable subject and body for messages (ss_messagetemplates), filed under a category item of
 * the message template category list.
 */
public class MessageTemplate extends BaseDocument {

	private String title;
	private String description;
	private String subject;
	private String body;
	private String categoryId;
	private String categoryName;
	private int usageCount = 0;

	public MessageTemplate() {}

	/**
	 * The body, the category name and the usage count are not read here: the list query does not
	 * select the body, and the data layer sets the joined values itself.
	 */
	public MessageTemplate(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId  = rs.getString("template_id");
		this.title       = rs.getString("title");
		this.description = rs.getString("description");
		this.subject     = rs.getString("subject");
		this.categoryId  = rs.getString("category_id");
	}//END: MessageTemplate()

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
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

	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * The number of form templates using this template, shown in the list.
	 */
	public void setUsageCount(int usageCount) {
		this.usageCount = usageCount;
	}

	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("messagetemplate");

		Dom4JUtil.addElement(el, "title", this.title);
		Dom4JUtil.addElement(el, "description", this.description);
		Dom4JUtil.addElement(el, "subject", this.subject);
		Dom4JUtil.addCDATAElement(el, "body", this.body);
		Dom4JUtil.addElement(el, "category_id", this.categoryId);
		Dom4JUtil.addElement(el, "category", this.categoryName);
		el.addElement("usagecount").setText(String.valueOf(this.usageCount));

		return el;
	}//END: getXml()

}//END: class MessageTemplate
