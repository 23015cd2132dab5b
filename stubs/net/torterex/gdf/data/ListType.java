// Stand-in for the back office client library's ListType: a lookup list (form type 1016) found by its key.
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

public class ListType extends DocumentBaseType {
	private String _key;
	private List<ListValueType> _listEntries = new ArrayList<ListValueType>();
	private ListValueRefType _defaultValue;

	public int getListEntriesCount() {
		return _listEntries.size();
	}

	public ListValueType[] getListEntries() {
		return _listEntries.toArray(new ListValueType[_listEntries.size()]);
	}

	public ListValueRefType getDefaultValue() {
		return _defaultValue;
	}
}
