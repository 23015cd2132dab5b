// Stand-in for the back office client library's DocumentFilterType: which documents a read or header query returns, and how.
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.HiddenStatusType;

/**
 * Form type 0 means any type. Empty id lists do not restrict. A header query returns the default
 * column (_subject) first when loadDefaultColumns is on, then the load columns in order. Rows count
 * 0 means all rows.
 */
public class DocumentFilterType {
	private String _ID;
	private String _subject;
	private int _documentFormType;
	private DeleteStatusType _deleteStatus;
	private HiddenStatusType _hiddenStatus;
	private List<String> _filterDocumentIDs = new ArrayList<String>();
	private List<String> _filterParentIDs = new ArrayList<String>();
	private FilterExpressionType _customFilter;
	private boolean _loadBinaryData;
	private boolean _loadDefaultColumns = true;
	private List<String> _loadColumns = new ArrayList<String>();
	private String _sortColumn;
	private boolean _sortDescending;
	private int _startRow;
	private int _rowsCount;

	public void setID(String id) {
		_ID = id;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public int getDocumentFormType() {
		return _documentFormType;
	}

	public void setDocumentFormType(int documentFormType) {
		_documentFormType = documentFormType;
	}

	public DeleteStatusType getDeleteStatus() {
		return _deleteStatus;
	}

	public void setDeleteStatus(DeleteStatusType deleteStatus) {
		_deleteStatus = deleteStatus;
	}

	public HiddenStatusType getHiddenStatus() {
		return _hiddenStatus;
	}

	public void setHiddenStatus(HiddenStatusType hiddenStatus) {
		_hiddenStatus = hiddenStatus;
	}

	public List<String> getFilterDocumentIDs() {
		return _filterDocumentIDs;
	}

	public void setFilterDocumentIDs(List<String> filterDocumentIDs) {
		_filterDocumentIDs = new ArrayList<String>(filterDocumentIDs);
	}

	public void addFilterDocumentID(String id) {
		_filterDocumentIDs.add(id);
	}

	public List<String> getFilterParentIDs() {
		return _filterParentIDs;
	}

	public void addFilterParentID(String id) {
		_filterParentIDs.add(id);
	}

	public FilterExpressionType getCustomFilter() {
		return _customFilter;
	}

	public void setCustomFilter(FilterExpressionType customFilter) {
		_customFilter = customFilter;
	}

	public boolean isLoadBinaryData() {
		return _loadBinaryData;
	}

	public void setLoadBinaryData(boolean loadBinaryData) {
		_loadBinaryData = loadBinaryData;
	}

	public boolean isLoadDefaultColumns() {
		return _loadDefaultColumns;
	}

	public void setLoadDefaultColumns(boolean loadDefaultColumns) {
		_loadDefaultColumns = loadDefaultColumns;
	}

	public List<String> getLoadColumns() {
		return _loadColumns;
	}

	public void setLoadColumns(List<String> loadColumns) {
		_loadColumns = new ArrayList<String>(loadColumns);
	}

	public void addLoadColumn(String column) {
		_loadColumns.add(column);
	}

	public String getSortColumn() {
		return _sortColumn;
	}

	public void setSortColumn(String sortColumn) {
		_sortColumn = sortColumn;
	}

	public boolean isSortDescending() {
		return _sortDescending;
	}

	public void setSortDescending(boolean sortDescending) {
		_sortDescending = sortDescending;
	}

	public int getStartRow() {
		return _startRow;
	}

	public void setStartRow(int startRow) {
		_startRow = startRow;
	}

	public int getRowsCount() {
		return _rowsCount;
	}

	public void setRowsCount(int rowsCount) {
		_rowsCount = rowsCount;
	}

	public String toXMLString() {
		return XmlWriter.toXMLString(this);
	}
}
