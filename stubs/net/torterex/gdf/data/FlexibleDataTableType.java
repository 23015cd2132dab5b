// Stand-in for the back office client library's data table of a header query result: one row per document.
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

public class FlexibleDataTableType {
	private List<FlexibleDataRowType> _rows = new ArrayList<FlexibleDataRowType>();

	public int getRowsCount() {
		return _rows.size();
	}

	public FlexibleDataRowType getRow(int index) {
		return _rows.get(index);
	}

	public FlexibleDataRowType[] getRows() {
		return _rows.toArray(new FlexibleDataRowType[_rows.size()]);
	}

	public void addRow(FlexibleDataRowType row) {
		_rows.add(row);
	}
}
