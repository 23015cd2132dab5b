/*
 * Represents a named list (subject and description) of ListItem entries with an optional default
 * item. It is loaded from a JDBC row and rendered as dom4j XML. The row constructor loads no
 * items, so they are supplied later through addListItem or setListItems. Lookups by id scan the
 * items in order.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class List extends BaseDocument {
	
	protected String  subject;
	protected String  description;
	protected String  defaultId;
	protected boolean isSystemList;
	/**
	 * Starts empty so that lookups, counts and getXml work before any items are loaded.
	 * setListItems replaces this reference outright.
	 */
	protected ArrayList<ListItem> listItems = new ArrayList<ListItem>();
	
	public List() {}
	
	public List(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("list_id");
		this.defaultId  = rs.getString("default_id");
		this.subject    = rs.getString("subject");
		this.description = rs.getString("description");
		// Only a stored 1 means a system list; 0 or any other value gives false.
		this.isSystemList = rs.getInt("is_system") == 1 ? true:false;
	}//END: List()

	public String getSubject() {
		return this.subject;
	}//END: getSubject
	public void setSubject(String subject) {
		this.subject = subject;
	}//END: setSubject

	public String getDescription() {
		return this.description;
	}//END: getDescription
	public void setDescription(String description) {
		this.description = description;
	}//END: setDescription

	public String getDefaultId() {
		return this.defaultId;
	}//END: getDefaultId
	public void setDefaultId(String id) {
		this.defaultId = id;
	}//END: setDefaultId

	public boolean isSystemList() {
		return this.isSystemList;
	}//END: isSystemList
	public void setSystemList(boolean isSystemList) {
		this.isSystemList = isSystemList;
	}//END: setSystemList
	
	
	public ArrayList<ListItem> getListItems() {
		return this.listItems;
	}//END: getListItems
	public void setListItems(ArrayList<ListItem> listItems) {
		this.listItems = listItems;
	}//END: setListItems
	public ListItem getListItem(String itemId) {
		for (ListItem item : this.listItems) {
			// Returns the first item whose id matches, so with duplicate ids the earlier item
			// wins. Each item's id must be non-null, because equals is called on it.
			if (item.getId().equals(itemId)) return item;
		}
		return null;
	}//END: getListItem
	
	@JsonIgnore
    @JsonbTransient
	public ListItem getDefaultListItem() {
		// A null default returns at once. A default id that matches no item also yields null.
		if (this.defaultId == null) return null;
		for (ListItem item : this.listItems) {
			if (item.getId().equals(this.defaultId)) return item;
		}
		return null;
	}//END: getDefaultListItem
	
	public void addListItem(ListItem item) {
		// Items added this way are flagged dirty; items passed in through setListItems are not.
		item.setDirty(true);
		this.listItems.add(item);
	}//END: addListItem
	
	/**
	 * For example, with 5 items of which 2 are deleted, true gives 5 and false gives 3.
	 */
	public int getItemCount(boolean includeDeleted) {
		if (includeDeleted) return this.listItems.size();
		
		int itemCount = 0;
		for (ListItem item : this.listItems)	{
			if (!item.isDeleted()) itemCount++;
		}
		return itemCount;
	}//END: getItemCount

	@Override
	@JsonIgnore
    @JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("list");	
		
		Dom4JUtil.addElement(el, "subject", this.subject);
		Dom4JUtil.addElement(el, "description", this.description);
		Dom4JUtil.addElement(el, "default_id", this.defaultId);
		el.addElement("is_system").setText(String.valueOf(this.isSystemList));
		
		//add all list items
		if (this.listItems.size() > 0) {
			Element elItems = el.addElement("listitems");
			for (ListItem li : this.listItems) {
				elItems.add(li.getXml());
			}//END: for
		}//END: if			
		
		return el;
	}//END: getXml
	
}//END:class
