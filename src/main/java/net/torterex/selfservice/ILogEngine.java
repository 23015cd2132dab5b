package net.torterex.selfservice;

import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.filters.AuditLogFilter;

/**
 * The interface for Log logger engine.
 *
 */
public interface ILogEngine {

	/**
	 * A constant in an interface is inlined into every class compiled against it. Changing the
	 * value therefore needs those classes recompiled as well. It is 32 characters long, the same
	 * length the data store interface requires for case and subdocument ids.
	 */
	public static final String SystemId = "00000000000000000000000000000000";

	/**
	 * Create a new log entry using the supplied AuditLogEntry object.
	 * @param entry AuditLogEntry
	 * @throws SelfServiceException
	 */
	public void createLogEntry(AuditLogEntry entry) throws SelfServiceException;

	/**
	 * Returns an AuditLog containing all the AuditLogEntry objects that match the information in the supplied filter
	 * @param filter AuditLogFilter
	 * @return All log entries that mach the filter
	 * @throws SelfServiceException
	 */
	public AuditLog getAuditLog(AuditLogFilter filter)
			throws SelfServiceException;

	/**
	 * Returns an AuditLog containing all the AuditLogEntry objects between the startDate and stopDate
	 * @param startDate
	 * @param stopDate
	 * @return All entries from AuditLog between startDate and stopDate
	 * @throws SelfServiceException
	 */
	public AuditLog getAuditLog(long startDate, long stopDate)
			throws SelfServiceException;

	/**
	 * Returns an AuditLog containing all the AuditLogEntry objects between the startDate and stopDate with the supplied type.
	 * @param startDate
	 * @param stopDate
	 * @param type The type of data to get
	 * @return
	 * @throws SelfServiceException
	 */
	public AuditLog getAuditLog(long startDate, long stopDate, AuditLogEntry.DataType type)
			throws SelfServiceException;

	/**
	 * Returns an AuditLog for and from within SelfServiceEngine containing the following entries:
	 * 	1. Attachment created
	 * 	2. Attachment opened
	 * 	3. Attachment printed
	 * 	4. Case created
	 * 	5. Case updated
	 * 	6. Case message inbound
	 * 	7. Case message outbound
	 * @param caseId
	 * @return
	 * @throws SelfServiceException
	 */
	public AuditLog getCaseHistory(String caseId)
			throws SelfServiceException;
}
