/*
 * Static front for the audit log, forwarding filtered reads, new entries and per-case history to
 * the log engine obtained through BaseService.
 */
package net.torterex.selfservice.services;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.filters.AuditLogFilter;

public class LogService extends BaseService 
{

	public static AuditLog getAuditLog(AuditLogFilter filter) throws SelfServiceException {
		return LogEngine().getAuditLog(filter);
	}

	public static void createLogEntry(AuditLogEntry entry) throws SelfServiceException {
		LogEngine().createLogEntry(entry);
	}

	/**
	 * Returns an AuditLog for one case id instead of taking a filter.
	 */
	public static AuditLog getCaseHistory(String caseId) throws SelfServiceException {
		return LogEngine().getCaseHistory(caseId);
	}

	
	
}
