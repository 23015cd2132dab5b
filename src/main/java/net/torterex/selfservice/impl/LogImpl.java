/*
 * Writes audit log entries and reads them back, all through a LogDalc created at construction.
 * Entries without a user are attributed to the current thread's user, to the entry's document for
 * logins, or to SystemId. Reads either take a filter or build one from a date range and optional
 * data type, and a case history drops routine document entries. Database errors are rethrown as
 * SelfServiceException.
 */
package net.torterex.selfservice.impl;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import net.torterex.selfservice.ILogEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.LogDalc;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.DetailedLogEntry;
import net.torterex.selfservice.filters.AuditLogFilter;
import net.torterex.selfservice.util.ThreadContext;

public class LogImpl implements ILogEngine {
	
	protected LogDalc dalc;
	
	public LogImpl() {
		
		initialize();
	}
	
	protected void initialize() {
		
		dalc = new LogDalc();
	}

	@Override
	public void createLogEntry(AuditLogEntry entry) throws SelfServiceException {
		
		// A null entry is silently ignored, and an entry that already has a user id is stored
		// unchanged.
		if (entry != null) {
			
			try {
				
				if (entry.getUserId() == null) {
					
					// User id fallback order: the current thread's principal, which also supplies
					// the IP; for a LOGIN action, the entry's document id; otherwise SystemId.
					BirdUserPrincipal principal = ThreadContext.getCurrentUser();
					
					if (principal != null) {
						
						entry.setUserId(principal.getUserId());
						entry.setIp(principal.getIp());
					} else if(entry.getAction().equals(AuditLogEntry.Action.LOGIN) ) {
						
						entry.setUserId(entry.getDocumentId());
					} else {
						
						entry.setUserId(SystemId);
					}
				}

				dalc.createLogEntry(entry);
			} catch (SQLException ex) {

				throw new SelfServiceException(ex);
			}
		}
	}

	@Override
	public AuditLog getAuditLog(AuditLogFilter filter) throws SelfServiceException {
		
		// Both checks run before any database access, so a filter with nothing set is refused.
		if (filter == null) {
			
			throw new SelfServiceException("Filter object cannot be null");
		}
		
		if (!filter.isValid()) {
			
			throw new SelfServiceException("No data has been added to the filter!");
		}
		
		try {

			return dalc.getAuditLog(filter);
		} catch(SQLException ex) {
			
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public AuditLog getAuditLog(long dateFrom, long dateTo) throws SelfServiceException {
		
		AuditLogFilter filter = new AuditLogFilter();
		
		// The arguments are epoch milliseconds, converted to Date for the filter.
		filter.setDateFilter(new Date(dateFrom), new Date(dateTo));			
		
		return getAuditLog(filter);
	}

	@Override
	public AuditLog getAuditLog(long dateFrom, long dateTo, AuditLogEntry.DataType dataType) throws SelfServiceException {
		
		AuditLogFilter filter = new AuditLogFilter();
		
		filter.addDataType(dataType);
		filter.setDateFilter(new Date(dateFrom), new Date(dateTo));
		
		return getAuditLog(filter);
	}

	@Override
	public AuditLog getCaseHistory(String caseId) throws SelfServiceException {
		
		try {
			
			AuditLog log = new AuditLog();
			List<DetailedLogEntry> logEntries =  dalc.getCaseHistory(caseId);
			
			for (DetailedLogEntry entry: logEntries) {
				// Entries keep the order the data layer returns them in, minus those
				// isEntryRelevant rejects.
				if (isEntryRelevant(entry)) {
					log.getEntries().add(entry);
				}
			}
			
			return log;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * Rejects create, update and download entries on external documents and completed forms, and
	 * every illegal document access entry whatever its data type. Example: a DOWNLOAD on
	 * COMPLETED_FORM is dropped, while a DELETE on the same type is kept.
	 */
	private boolean isEntryRelevant(DetailedLogEntry entry) {
		if (	((AuditLogEntry.DataType.EXTERNAL_DOCUMENT.equals(entry.getDataType()) || AuditLogEntry.DataType.COMPLETED_FORM.equals(entry.getDataType()))
				&& (AuditLogEntry.Action.UPDATE.equals(entry.getAction())
						    || AuditLogEntry.Action.CREATE.equals(entry.getAction())
						    || AuditLogEntry.Action.DOWNLOAD.equals(entry.getAction())))
			|| (AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS.equals(entry.getAction()))) {
			return false;
		}
		return true;
	}
}
