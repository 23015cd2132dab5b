// Stand-in for the back office client library's DocumentType: the base of cases and folders.
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class DocumentType extends DocumentBaseType {
	protected Date _completedDate;
	protected ListValueRefType _status;
	protected List<String> _historyEntries = new ArrayList<String>();

	public void setCompletedDate(Date completedDate) {
		_completedDate = completedDate;
	}

	public void setStatus(ListValueRefType status) {
		_status = status;
	}

	public void removeAllHistoryEntries() {
		_historyEntries.clear();
	}

	/**
	 * The iterator works on the document's own entries, so remove() deletes the entry.
	 */
	public Iterator<MetaDataType> iterateMetaDataEntries() {
		return _metaDataEntries.iterator();
	}
}
