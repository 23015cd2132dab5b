/*
 * Service layer for the routing queue that checks arguments, hands storage to a QueueDalc and
 * wraps IllegalArgumentException and SQLException in SelfServiceException. Creating an entry first
 * checks a configured ignore list of form templates and whether the document is already queued.
 * Creates and updates of routing entries also record an audit action through logAction. Status and
 * pick-up queries combine several dalc reads; pick-up rows also get matching PICKUP audit entries
 * and are then filtered in memory. The dalc field is only set by initialize, which the constructor
 * calls.
 */
package net.torterex.selfservice.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.torterex.selfservice.IQueueEngine;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.QueueDalc;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.AuditLogEntry.Action;
import net.torterex.selfservice.data.AuditLogEntry.DataType;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.data.routing.PickUpQueueEntry;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry.DocumentType;
import net.torterex.selfservice.data.routing.RoutingQueueInformationEntry;
import net.torterex.selfservice.filters.AuditLogFilter;
import net.torterex.selfservice.filters.RoutingLogFilter;
import net.torterex.selfservice.filters.RoutingLogFilter.DeliveryStatus;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;

public class QueueImpl extends BaseImpl implements IQueueEngine {
    private static final Logger logger = Logger.getLogger(QueueImpl.class);

    /**
     * Created in initialize after the base setup has run; every storage call in this class goes
     * through it.
     */
    protected QueueDalc dalc;

    public QueueImpl() throws SelfServiceException {
	initialize();
    }

    @Override
    protected void initialize() throws SelfServiceException {
	super.initialize();
	dalc = new QueueDalc();
    }

    /**
     * Returns true only when a row was written. It returns false when the document's form template
     * is on the ignore list, when the document is already queued and its type is neither CASE nor
     * CONTACT, or when it is a queued CASE not marked as resend.
     */
    @Override
    public boolean createRoutingQueueEntry(RoutingQueueEntry entry) throws SelfServiceException {
	try {
	    throwIfNull(entry, "Routing entry is null");
	    throwIfNull(entry.getDocumentType(), "No Document Type is defined");
	    throwIfNotValid(entry.getDocumentId(), "Self Service Document Id is missing");
	    throwIfNotValid(entry.getOrganizationId(), "Organization Id is missing");

	    // When queue.ignorelist is unset the list is empty and the case and subdocument lookups
	    // are skipped entirely.
	    List<FormTemplate> ignoreList = getRoutingIgnoreList();
	    if (!ignoreList.isEmpty()) {
		Vector<String> templateIds = BaseDocumentUtil.getCollectionIds(ignoreList);

		if (DocumentType.CASE.equals(entry.getDocumentType())) {
		    BaseCase bc = CaseService.getCase(entry.getDocumentId());
		    // Cases that are missing or are not FormCase instances have no template, so they are
		    // never rejected here.
		    if (bc != null && bc instanceof FormCase) {
			if (templateIds.contains(((FormCase) bc).getFormtemplateId())) {
			    logger.debug(String.format("Case \"%s\" rejected from routing queue. Form template is on ignore list!", bc.getSubject()));
			    return false;
			}
		    }
		}
		else if (DocumentType.SUBDOCUMENT.equals(entry.getDocumentType())) {
		    // A subdocument has no template of its own, so the check uses the template of its
		    // parent case.
		    SubDocument sub = CaseService.getSubDocument(entry.getDocumentId(), false);
		    if (sub != null) {
			BaseCase bc = CaseService.getCase(sub.getCaseId());
			if (bc != null && bc instanceof FormCase) {
			    if (templateIds.contains(((FormCase) bc).getFormtemplateId())) {
				logger.debug(String.format("Response document \"%s\" rejected from routing queue. Form template is on ignore list!", sub.getSubject()));
				return false;
			    }
			}
		    }
		}
	    }

	    boolean isInQueue = isDocumentInQueue(entry.getDocumentId());
	    // For example, a queued SUBDOCUMENT has isInQueue true and isUpdateableType false, so it
	    // is turned away here. A queued CONTACT passes this check and then reaches the else branch
	    // below, so it always gets another entry.
	    boolean isUpdateableType = Arrays.asList(new DocumentType [] { DocumentType.CASE, DocumentType.CONTACT }).contains(entry.getDocumentType());
	    if (isInQueue && !isUpdateableType) {
		return false;
	    }

	    // A queued CASE is added again only when resend is set; otherwise control leaves the if
	    // without writing and reaches the final return false.
	    if (isInQueue && DocumentType.CASE.equals(entry.getDocumentType())) {
		if (entry.isResend()) {
		    checkDocumentId(entry);
		    dalc.createRoutingQueueEntry(entry);
		    // Logged after the insert, using the entry's id as it stands once
		    // dalc.createRoutingQueueEntry has run.
		    logAction(entry.getId(), DataType.QUEUE_ENTRY, Action.CREATE);
		    return true;
		}
	    }
	    else {
		checkDocumentId(entry);
		dalc.createRoutingQueueEntry(entry);
		logAction(entry.getId(), DataType.QUEUE_ENTRY, Action.CREATE);
		return true;
	    }
	}
	catch (IllegalArgumentException ex) {
	    throw new SelfServiceException(ex);
	} catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
	// Reached only for a CASE that is already queued and not flagged as resend.
	return false;
    }

    /**
     * Unlike create, this requires an existing queue id. It stamps dateModified with the current
     * epoch milliseconds before writing, then logs an UPDATE action.
     */
    @Override
    public void updateRoutingQueueEntry(RoutingQueueEntry entry) throws SelfServiceException {
	try {
	    throwIfNull(entry, "Routing entry is null");
	    throwIfNull(entry.getId(), "Routing Queue Id is missing");
	    throwIfNull(entry.getDocumentType(), "No Document Type is defined");
	    throwIfNotValid(entry.getDocumentId(), "Self Service Document Id is missing");
	    throwIfNotValid(entry.getOrganizationId(), "Organization Id is missing");

	    entry.setDateModified((new Date()).getTime());
	    dalc.updateRoutingQueueEntry(entry);
	    logAction(entry.getId(), DataType.QUEUE_ENTRY, Action.UPDATE);
	}
	catch (IllegalArgumentException ex) {
	    throw new SelfServiceException(ex);
	} catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public List<RoutingQueueEntry> getRoutingQueue() throws SelfServiceException {
	try {
	    return dalc.getRoutingQueue();
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public boolean removeRoutingQueueEntry(String queueId) throws SelfServiceException {
	try {
	    return dalc.removeRoutingQueueEntry(queueId);
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    /**
     * CASE entries store a relation keyed by the self-service document id with both GoPro ids.
     * Every other type is handed to createDocumentRelation, which reloads the entry and never
     * receives goproCaseId.
     */
    @Override
    public void createCaseRelation(String queueId, String goproDocumentId, String goproCaseId) throws SelfServiceException {
	try {
	    throwIfNotValid(queueId, "Invalid queue Id");
	    throwIfNotValid(goproDocumentId, "Invalid GoPro Id");

	    RoutingQueueEntry entry = getRoutingQueueEntry(queueId);
	    // An unknown queue id fails here, before the entry's document type is read.
	    throwIfNull(entry, "Invalid queue Id");

	    if (entry.getDocumentType().equals(DocumentType.CASE)) {
		dalc.createCaseRelation(entry.getDocumentId(), goproDocumentId, goproCaseId);
	    }
	    else {
		createDocumentRelation(queueId, goproDocumentId);
	    }
	}
	catch (IllegalArgumentException ex) {
	    throw new SelfServiceException(ex);
	} catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    /**
     * CASE entries get a case relation with a null GoPro case id, and SUBDOCUMENT entries are
     * linked through the queue id. Any other type, such as CONTACT, writes nothing and raises no
     * error.
     */
    @Override
    public void createDocumentRelation(String queueId, String goproDocumentId) throws SelfServiceException {
	try {
	    throwIfNotValid(queueId, "Invalid queue Id");
	    throwIfNotValid(goproDocumentId, "Invalid GoPro Id");

	    RoutingQueueEntry entry = getRoutingQueueEntry(queueId);
	    throwIfNull(entry, "Invalid queue Id");

	    if (entry.getDocumentType().equals(DocumentType.CASE)) {
		dalc.createCaseRelation(entry.getDocumentId(), goproDocumentId, null);
	    }
	    else if (entry.getDocumentType().equals(DocumentType.SUBDOCUMENT)) {
		dalc.createSubDocumentRelation(queueId, entry.getDocumentId(), goproDocumentId);
	    }
	}
	catch (IllegalArgumentException ex) {
	    throw new SelfServiceException(ex);
	} catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}

    }

    @Override
    public RoutingQueueEntry getRoutingQueueEntry(String queueId) throws SelfServiceException {
	try {
	    return dalc.getRoutingQueueEntry(queueId);
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public List<RoutingQueueInformationEntry> getRoutingQueueStatus(RoutingLogFilter filter) throws SelfServiceException {
	try {
	    throwIfNull(filter, "The filter cannot be null");

	    Date dateFrom = filter.getStartDate();
	    Date dateTo = filter.getEndDate();
	    // Stretch the range from the start of the first day to the end of the last day
	    if (dateFrom != null && dateTo != null) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateFrom);
		// Only hour and minute change; seconds and milliseconds keep the input values, so a start
		// of 14:30:12 becomes 00:00:12.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		dateFrom = cal.getTime();

		cal.setTime(dateTo);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		dateTo = cal.getTime();
	    }

	    List<RoutingQueueInformationEntry> list = new ArrayList<>();
	    // The stretched dates serve only this guard, because the dalc still receives the
	    // unmodified filter. With the same day as start and end, 00:00 is before 23:59 and the
	    // query runs. If either date is missing, or the start is not before the end, an empty list
	    // is returned.
	    if (dateFrom != null && dateTo != null && dateFrom.getTime() < dateTo.getTime()) {
		list = dalc.getRoutingQueueStatus(filter);
		// Incoming routing rows are appended for every status except NOTSENT, including a null
		// status.
		if (!DeliveryStatus.NOTSENT.equals(filter.getStatus())) {
		    list.addAll(dalc.getIncomingRoutingStatus(filter));
		}
	    }
	    return list;
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    /**
     * The filter is read without a null check, so a null filter throws a NullPointerException that
     * is not wrapped.
     */
    @Override
    public List<PickUpQueueEntry> getPickUpQueue(RoutingLogFilter filter) throws SelfServiceException {
	try {
	    Date startDate = filter.getStartDate();
	    Date endDate = filter.getEndDate();

	    List<PickUpQueueEntry> list = dalc.getPickupQueue(filter);
	    // The audit log is only read when there are pick-up rows, and only for PICKUP actions in
	    // the filter's date range.
	    if (list.size() > 0) {
		AuditLogFilter logFilter = new AuditLogFilter();
		logFilter.setDateFilter(startDate, endDate);
		logFilter.addAction(Action.PICKUP);
		AuditLog aul = auditLog.getAuditLog(logFilter);

		// Indexing by entry id lets each audit entry find its row directly; audit entries whose
		// document id matches no row are skipped. If two rows share an id, the later one wins the
		// map slot.
		HashMap<String, PickUpQueueEntry> map = new HashMap<>();
		for (PickUpQueueEntry pen: list) {
		    map.put(pen.getId(), pen);
		}

		for (AuditLogEntry ale: aul.getEntries()) {
		    PickUpQueueEntry piq = map.get(ale.getDocumentId());
		    if (piq != null) {
			piq.addPickUpEntry(ale);
		    }
		}
	    }

	    // With a null or ALL status nothing is removed; NOTSENT drops rows that are picked up and
	    // SENT drops rows that are not.
	    if (filter.getStatus() != null) {
		if (!DeliveryStatus.ALL.equals(filter.getStatus())) {
		    // Removing through the iterator avoids a ConcurrentModificationException while the
		    // list is being walked.
		    for(Iterator<PickUpQueueEntry> it = list.iterator(); it.hasNext();) {
			PickUpQueueEntry pick = it.next();
			if (DeliveryStatus.NOTSENT.equals(filter.getStatus()) && pick.isPickedUp()) {
			    it.remove();
			}
			else if (DeliveryStatus.SENT.equals(filter.getStatus()) && !pick.isPickedUp()) {
			    it.remove();
			}
		    }
		}
	    }

	    // The organization filter runs after the status filter and keeps only exact,
	    // case-sensitive id matches.
	    if (StringUtil.isValid(filter.getOrganizationId())) {
		for(Iterator<PickUpQueueEntry> it = list.iterator(); it.hasNext();) {
		    PickUpQueueEntry pick = it.next();
		    if (!filter.getOrganizationId().equals(pick.getOrganizationId())) {
			it.remove();
		    }
		}
	    }
	    return list;
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public void createQueueLogEntry(QueueLogEntry entry) throws SelfServiceException {
	try {
	    throwIfNull(entry, "Log entry cannot be null");
	    throwIfNotValid(entry.getQueueId(), "The queue Id is missing");
	    // The log level is checked through a boolean expression rather than a string value.
	    throwIfNotValid(entry.getLogLevel() != null, "The log level is missing");
	    throwIfNotValid(entry.getMessage(), "The subject message is missing");
	    dalc.createQueueLogEntry(entry);
	}
	catch (IllegalArgumentException ex) {
	    throw new SelfServiceException(ex);
	} catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public List<QueueLogEntry> getQueueLog(String queueId) throws SelfServiceException {
	try {
	    return dalc.getQueueLog(queueId);
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    /**
     * All four ids must be present before the insert; unlike routing entries, no audit action is
     * logged.
     */
    @Override
    public void createBrokerRelationEntry(BrokerRelationEntry entry) throws SelfServiceException {
	try {
	    throwIfNull(entry, "The Broker Relation entry cannot be null");
	    throwIfNotValid(entry.getId(), "The Document Id is missing");
	    throwIfNotValid(entry.getOrganizationId(), "The Organization Id is missing");
	    throwIfNotValid(entry.getQueueId(), "The Queue Id is missing");
	    throwIfNotValid(entry.getTransactionId(), "The Broker Transaction Id is missing");
	    dalc.createBrokerRelationEntry(entry);
	}
	catch (IllegalArgumentException ex) {
	    throw new SelfServiceException(ex);
	} catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public BrokerRelationEntry getBrokerRelationEntry(String queueId) throws SelfServiceException {
	try {
	    return dalc.getBrokerRelationEntry(queueId);
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public void updateBrokerRelation(BrokerRelationEntry entry) throws SelfServiceException {
	try {
	    throwIfNull(entry, "The Broker Relation entry cannot be null");
	    throwIfNotValid(entry.getId(), "The Document Id is missing");
	    throwIfNotValid(entry.getOrganizationId(), "The Organization Id is missing");
	    throwIfNotValid(entry.getQueueId(), "The Queue Id is missing");
	    throwIfNotValid(entry.getTransactionId(), "The Broker Transaction Id is missing");
	    // Stamped with the current epoch milliseconds just before the write, after all checks have
	    // passed.
	    entry.setDateModified((new Date()).getTime());
	    dalc.updateBrokerRelationEntry(entry);
	}
	catch (IllegalArgumentException ex) {
	    throw new SelfServiceException(ex);
	} catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public List<BrokerRelationEntry> getBrokerRelations(BrokerDocumentType type, BrokerRelationStatus status) throws SelfServiceException {
	try {
	    throwIfNull(type, "Broker Document Type must be specified");
	    throwIfNull(status, "Broker Relation Status must be specified");
	    return dalc.getBrokerRelations(type, status);
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    /**
     * Dispatches on the runtime type, and the BaseCase test runs first. A null document fails both
     * instanceof tests and reaches the else branch, where doc.getClass() throws a
     * NullPointerException.
     */
    @Override
    public void updateDocumentRelation(BaseDocument doc) throws SelfServiceException {
	try {
	    if (doc instanceof BaseCase) {
		dalc.updateCaseRelation((BaseCase) doc);
	    }
	    else if (doc instanceof SubDocument) {
		dalc.updateSubdocumentRelation((SubDocument) doc);
	    }
	    else {
		throw new SelfServiceException("Updating: " + doc.getClass().getSimpleName() + " is not supported");
	    }
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    @Override
    public List<RoutingQueueEntry> findEntries(String documentId) throws SelfServiceException {
	try {
	    throwIfNull(documentId, "Document Id cannot be null");
	    return dalc.findEntries(documentId);
	}
	catch (SQLException ex) {
	    throw new SelfServiceException(ex);
	}
    }

    /**
     * The SQLException is left for the calling public method to wrap.
     */
    private final boolean isDocumentInQueue(String documentId) throws SQLException {
	return dalc.isDocumentInQueue(documentId);
    }

    /**
     * Reads the comma-separated queue.ignorelist setting and matches its names against form
     * template subjects, with both sides lower-cased and trimmed. For example, " Leave
     * Request,Expense " matches a template whose subject is "leave request". Each call reads the
     * setting and all templates again.
     */
    private List<FormTemplate> getRoutingIgnoreList() throws SelfServiceException {
	List<FormTemplate> list = new ArrayList<>();
	String ignoreList = SelfServiceEngine.getConfig("queue.ignorelist");
	if (StringUtil.isValid(ignoreList)) {
	    List<String> templateNames = Arrays.asList(ignoreList.split(","));
	    for(int i = 0; i < templateNames.size(); i++) {
		// Arrays.asList gives a fixed-size list, but set is allowed on it, so the names can be
		// normalised in place.
		templateNames.set(i, templateNames.get(i).toLowerCase().trim());
	    }
	    List<FormTemplate> formTemplates = FormService.getFormTemplates();
	    for(FormTemplate ft : formTemplates) {
		// Only templates whose normalised subject appears in the list are returned; a missing or
		// invalid setting returns an empty list.
		if (templateNames.contains(ft.getSubject().toLowerCase().trim())) {
		    list.add(ft);
		}
	    }
	}
	return list;
    }
}
