/*
 * Holds paging, status and template criteria for listing cases, with no checks of its own. The
 * no-argument constructor leaves paging at start row 0 and max rows 0, while the two-argument one
 * sets both at once.
 */
package net.torterex.selfservice.filters;

import java.util.ArrayList;
import java.util.List;

public class CaseListFilter {

	private String formTemplateId;
	
	private String caseTemplateId;
	
	private boolean isDeleted = false;
	
	/**
	 * Starts true, unlike the other flags, which start false.
	 */
	private boolean isSecondary = true;

	private boolean isRowFilterEnabled = false;
	
	/**
	 * Has no setter; callers add statuses through the list returned by getStatusList, which is
	 * this same list.
	 */
	private List<String> statusList = new ArrayList<>();
	
	private int startRow = 0;
	
	private int maxRows;
	
	/**
	 * Package-private, so classes in this package can read or change it without going through the
	 * accessors.
	 */
	boolean sortDescending = false;
	
	public CaseListFilter() {
	
	}
	
	public CaseListFilter(int startRow, int rowCount) {
		this.startRow = startRow;
		this.maxRows = rowCount;
	}
	
	public List<String> getStatusList() {
		return statusList;
	}
	
	public String getFormTemplateId() {
		return formTemplateId;
	}

	public void setFormTemplateId(String formTemplateId) {
		this.formTemplateId = formTemplateId;
	}

	public String getCaseTemplateId() {
		return caseTemplateId;
	}
	
	public void setCaseTemplateId(String caseTemplateId) {
		this.caseTemplateId = caseTemplateId;
	}
	
	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isSecondary() {
		return isSecondary;
	}

	public void setSecondary(boolean isSecondary) {
		this.isSecondary = isSecondary;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public boolean isSortDescending() {
		return sortDescending;
	}

	public void setSortDescending(boolean sortDescending) {
		this.sortDescending = sortDescending;
	}

	public boolean isRowFilterEnabled() {
		return isRowFilterEnabled;
	}

	public void setRowFilterEnabled(boolean isRowFilterEnabled) {
		this.isRowFilterEnabled = isRowFilterEnabled;
	}
	
}
