// Stand-in for the back office client library's FlexibleDataRowType: one document of a header query, with the requested column values.
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

public class FlexibleDataRowType {
	private String _ID;
	private int _documentType;
	private List<String> _columnValues = new ArrayList<String>();

	public String getID() {
		return _ID;
	}

	public void setID(String id) {
		_ID = id;
	}

	/**
	 * The concrete form type code of the row's document.
	 */
	public int getDocumentType() {
		return _documentType;
	}

	public void setDocumentType(int documentType) {
		_documentType = documentType;
	}

	public String getColumnValue(int index) {
		return _columnValues.get(index);
	}

	public String[] getColumnValues() {
		return _columnValues.toArray(new String[_columnValues.size()]);
	}

	public void addColumnValue(String value) {
		_columnValues.add(value);
	}
}
