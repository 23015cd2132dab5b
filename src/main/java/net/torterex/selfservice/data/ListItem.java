package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * One item of a configurable list (ss_listitems). The subject is the display text and the alias
 * the short code.
 */
public class ListItem extends BaseDocument {

	protected String listId;
	protected String subject;
	protected String alias;

	public ListItem() {}

	public ListItem(String subject, String alias) {
		this.subject = subject;
		this.alias = alias;
	}

	/**
	 * Reads item_id, list_id, subject, alias and modified only. ConfigDalc.getListItem(id, isStatus)
	 * selects neither is_deleted nor created, so BaseDocument(ResultSet) is not used: the item
	 * counts as not deleted and created keeps the construction time.
	 */
	public ListItem(ResultSet rs) throws SQLException {
		super();
		this.documentId   = rs.getString("item_id");
		this.listId       = rs.getString("list_id");
		this.subject      = rs.getString("subject");
		this.alias        = rs.getString("alias");
		this.dateModified = rs.getTimestamp("modified").getTime();
	}//END: ListItem()

	public String getListId() {
		return this.listId;
	}//END: getListId
	public void setListId(String listId) {
		this.listId = listId;
	}//END: setListId

	public String getSubject() {
		return this.subject;
	}//END: getSubject
	/**
	 * Marks the item dirty, so List updates write it back.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
		this.isDirty = true;
	}//END: setSubject

	public String getAlias() {
		return this.alias;
	}//END: getAlias
	/**
	 * Marks the item dirty, so List updates write it back.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
		this.isDirty = true;
	}//END: setAlias

	/**
	 * Marks the item dirty as well: ConfigImpl.updateList deletes only items that are both dirty
	 * and deleted.
	 */
	@Override
	public void setDeleted(boolean isDeleted) {
		super.setDeleted(isDeleted);
		this.isDirty = true;
	}//END: setDeleted

	/**
	 * Made public here, while the base method is protected, because the engine checks it from
	 * another package.
	 */
	@Override
	@JsonIgnore
	@JsonbTransient
	public boolean isDirty() {
		return this.isDirty;
	}//END: isDirty

	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("listitem");

		Dom4JUtil.addElement(el, "list_id", this.listId);
		Dom4JUtil.addElement(el, "subject", this.subject);
		Dom4JUtil.addElement(el, "alias", this.alias);

		return el;
	}//END: getXml

}//END: class ListItem
