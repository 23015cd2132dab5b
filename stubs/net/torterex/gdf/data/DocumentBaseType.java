// Stand-in for the back office client library's DocumentBaseType: the base of every document the document service stores.
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Field names are the back office property names used in filters and load columns ("_subject",
 * "_topParentID" ...). The parent chain, the dates, the publish targets and the delete/hidden flags
 * are kept by the back office: it sets them on create and update.
 */
public abstract class DocumentBaseType {
	protected String _ID;
	protected String _subject;
	protected List<MetaDataType> _metaDataEntries = new ArrayList<MetaDataType>();
	protected String _parentID;
	protected String _topParentID;
	protected Date _creationDate;
	protected Date _modifiedDate;
	protected List<String> _publishTos = new ArrayList<String>();
	protected boolean _deleted;
	protected boolean _hidden;

	public String getID() {
		return _ID;
	}

	public void setID(String id) {
		_ID = id;
	}

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public MetaDataType[] getMetaDataEntries() {
		return _metaDataEntries.toArray(new MetaDataType[_metaDataEntries.size()]);
	}

	public void addMetaDataEntry(MetaDataType entry) {
		_metaDataEntries.add(entry);
	}
}
