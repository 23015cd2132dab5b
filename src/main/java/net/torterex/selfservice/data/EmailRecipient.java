/*
 * One address on an email, with an optional display name and a TO, CC or BCC role that defaults to
 * TO. It is built from values or a JDBC row and rendered as the "recipient" element that
 * Email.getXml nests.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EmailRecipient {
	private String name;
	private String emailaddress;
	/**
	 * The TO default covers the no-arg and ResultSet paths. The value constructors overwrite it
	 * with whatever they are given, null included.
	 */
	Email.RecipientType type = Email.RecipientType.TO;
	
	public EmailRecipient() { }
	
	public EmailRecipient(String name, String address, Email.RecipientType type) {
		this(address, type);
		this.name = name;
	}
	
	public EmailRecipient(String address, Email.RecipientType type) {
		this.emailaddress = address;
		this.type = type;
	}
	
	public EmailRecipient(ResultSet rs) throws SQLException {
		name = rs.getString("name");
		emailaddress = rs.getString("email");
		// valueOf throws on a null column or on any name that is not an exact, case-sensitive
		// match, such as "cc". Either case falls back to TO.
		try {
			type = Email.RecipientType.valueOf(rs.getString("type"));
		} catch(Exception ex) {
			type = Email.RecipientType.TO;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailaddress() {
		return emailaddress;
	}

	public void setEmailaddress(String emailaddress) {
		this.emailaddress = emailaddress;
	}

	public Email.RecipientType getType() {
		return type;
	}

	public void setType(Email.RecipientType type) {
		this.type = type;
	}
	
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = DocumentHelper.createElement("recipient");
		Dom4JUtil.addElement(el, "name", name);
		Dom4JUtil.addElement(el, "emailaddress", emailaddress);
		// The type element is left out only when type is null, which setType(null) or a value
		// constructor given null can produce.
		if (type != null) {
			el.addElement("type").setText(type.toString());
		}
		return el;
	}
}
