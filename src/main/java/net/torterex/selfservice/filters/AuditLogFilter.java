/*
 * Holds the criteria for an audit log query: sets of user ids, actions and data types, optional
 * document and template ids, a detail flag and a date range. Callers fill it through the add,
 * remove and set methods and read it back through the getters. The getters return the live sets,
 * so changes made through them also change the filter. isValid tells whether any of the main
 * criteria is set.
 */
package net.torterex.selfservice.filters;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.torterex.selfservice.data.AuditLogEntry;

public final class AuditLogFilter {
	
	private Set<String> userIds = new HashSet<>();
	
	private Set<AuditLogEntry.Action> actions = new HashSet<>();
	
	private Set<AuditLogEntry.DataType> datatypes = new HashSet<>();
	
	private String documentId = null;
	
	private String formTemplateId = null;
	
	private String caseTemplateId = null;
	
	private boolean isDetailedResults = false;
	
	/**
	 * Dates are kept as epoch milliseconds, and 0 means no bound.
	 */
	private long dateFrom = 0;
	
	private long dateTo = 0;
	
	public AuditLogFilter() {
		
	}

	public final String getDocumentId() {
		return documentId;
	}

	public final void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public final Set<String> getUserIds() {
		return userIds;
	}

	public final Set<AuditLogEntry.Action> getActions() {
		return actions;
	}

	public final Set<AuditLogEntry.DataType> getDatatypes() {
		return datatypes;
	}

	public final long getDateFrom() {
		return dateFrom;
	}

	public final long getDateTo() {
		return dateTo;
	}
	
	public void addAction(AuditLogEntry.Action action) {
		actions.add(action);
	}
	
	public void removeAction(AuditLogEntry.Action action) {
		actions.remove(action);
	}
	
	public void addUserId(String userId) {
		userIds.add(userId);
	}
	
	public void removeUserId(String userId) {
		userIds.remove(userId);
	}
	
	public void addDataType(AuditLogEntry.DataType datatype) {
		datatypes.add(datatype);
	}
	
	public void removeDataType(AuditLogEntry.DataType datatype) {
		datatypes.remove(datatype);
	}
	
	/**
	 * A null argument leaves that bound as it was. So setDateFilter(null, to) changes only the
	 * upper bound and cannot clear an earlier lower bound back to 0.
	 */
	public void setDateFilter(Date dateFrom, Date dateTo) {
		if (dateFrom != null) {
			this.dateFrom = dateFrom.getTime();
		}
		if (dateTo != null) {
			this.dateTo = dateTo.getTime();
		}
	}

	public boolean isDetailedResults() {
		return isDetailedResults;
	}

	public void setDetailedResults(boolean isDetailedResults) {
		this.isDetailedResults = isDetailedResults;
	}
	
	public void setFormTemplateId(String formtemplate) {
		this.formTemplateId = formtemplate;
	}
	
	public String getFormTemplateId() {
		return formTemplateId;
	}

	public String getCaseTemplateId() {
		return caseTemplateId;
	}

	public void setCaseTemplateId(String caseTemplateId) {
		this.caseTemplateId = caseTemplateId;
	}

	/**
	 * Validates that minimum one filter is set
	 * @return True is a valid filter otherwise false
	 */
	public boolean isValid() {
		// Only actions, data types, document id, user ids and the two dates count here. A filter
		// holding just a template id or the detail flag still returns false.
		if (getActions().size() == 0  && getDatatypes().size() == 0 && getDocumentId() == null && getUserIds().size() == 0 && getDateFrom() == 0 && getDateTo()==0) {
			return false;
		} else {
			return true;
		}
	}
	
}
