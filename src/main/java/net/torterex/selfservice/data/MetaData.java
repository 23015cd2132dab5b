package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * One key/value entry attached to a document (ss_metadata). The reference id is the id of the
 * owning document, and the user id the user the entry concerns, if any.
 */
public class MetaData extends BaseDocument {

	private String referenceId;
	private String userId;
	private String key;
	private String value;

	public MetaData() {}

	public MetaData(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public MetaData(String key, String value, String userId) {
		this(key, value);
		this.userId = userId;
	}

	public MetaData(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId  = rs.getString("metadata_id");
		this.referenceId = rs.getString("document_id");
		this.userId      = rs.getString("user_id");
		this.key         = rs.getString("datakey");
		this.value       = rs.getString("datavalue");
	}//END: MetaData()

	public String getReferenceId() {
		return referenceId;
	}
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}
	/**
	 * Does not mark the entry dirty; callers that change a stored entry call setDirty(true).
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Public here, while the base methods are protected, because the data layer and the pages
	 * check and raise the flag from other packages. A dirty entry gets its value updated.
	 */
	@Override
	@JsonIgnore
	@JsonbTransient
	public boolean isDirty() {
		return isDirty;
	}

	@Override
	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("metadata");

		Dom4JUtil.addElement(el, "key", this.key);
		Dom4JUtil.addElement(el, "value", this.value);
		Dom4JUtil.addElement(el, "user_id", this.userId);
		Dom4JUtil.addElement(el, "document_id", this.referenceId);

		return el;
	}//END: getXml()

}//END: class MetaData
