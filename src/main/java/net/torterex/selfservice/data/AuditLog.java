/*
 * Holds a mutable list of audit log entries for a caller to fill.
 */
package net.torterex.selfservice.data;

import java.util.ArrayList;

public class AuditLog {
	private java.util.List<AuditLogEntry> entries = new ArrayList<>();
	
	public final java.util.List<AuditLogEntry> getEntries() {
		return entries;
	}
}
