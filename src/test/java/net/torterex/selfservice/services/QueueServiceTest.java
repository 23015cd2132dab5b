/*
 * Runs QueueService: a form case of the test organisation gets one routing queue entry when it is
 * marked sent, and each sent sub-document gets its own. setUp creates a fresh template, sentCase
 * builds and sends a case from it, and the tests then read, change and process its entry, log
 * lines, status line and the relations stored against it. The organisation is disabled, so entries
 * stay unprocessed until a test removes them.
 */
package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import net.torterex.selfservice.IQueueEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.routing.RoutingQueueInformationEntry;
import net.torterex.selfservice.filters.RoutingLogFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The queue engine: routing queue entries for sent form cases and documents, queue log, status, relations. */
public class QueueServiceTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Replaced before every test by setUp and used by sentCase for new cases.
	 */
	private GoProFormTemplate template;

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	@Before
	public void setUp() throws Exception {
		// nanoTime in the subject gives each test's template a distinct subject.
		template = ServiceTests.formTemplate("Routing " + System.nanoTime());
		FormService.createFormTemplate(template);
	}

	/** A form case created as a draft and then sent, as the portal sends it. */
	private FormCase sentCase(String ownerId, String orgId) throws Exception {
		// The owner gets write access, and the case is saved as a draft before it is sent.
		FormCase c = new FormCase(template.getId());
		c.setSubject("Sent case");
		c.setCreatedById(ownerId);
		c.setOrganizationId(orgId);
		c.getAccessControlList().add(TestData.writeAccess(AccessControl.AccessControlType.USER, ownerId));
		CaseService.createCase(c);
		// A draft that is not yet sent has no queue entry.
		assertTrue(QueueService.findEntries(c.getId()).isEmpty());
		BaseCase read = CaseService.getCase(c.getId());
		// Setting the sent flag, the completion time and the completer, then updating, is what
		// puts the case in the queue.
		read.setSent(true);
		read.setDateCompleted(System.currentTimeMillis());
		read.setCompletedById(ownerId);
		CaseService.updateCase(read);
		return c;
	}

	private static Memo sentMemo(FormCase c) throws Exception {
		Memo memo = new Memo();
		// The memo is marked sent before it is added, so adding it queues its own SUBDOCUMENT
		// entry.
		memo.setSent(true);
		return TestData.addSubDocument(c, memo, "Additional information");
	}

	/** The unsent entry as the routing status list of the organisation shows it for the days, or null. */
	private static RoutingQueueInformationEntry listed(Date from, Date to, String orgId, String id) throws Exception {
		// Only unsent entries of the one organisation between the two dates are listed; the loop
		// returns the first whose id matches.
		RoutingLogFilter filter = new RoutingLogFilter(from, to);
		filter.setOrganizationId(orgId);
		filter.setStatus(RoutingLogFilter.DeliveryStatus.NOTSENT);
		for (RoutingQueueInformationEntry e : QueueService.getRoutingQueueStatus(filter)) {
			if (e.getId().equals(id)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Compares ids only and returns false for an empty list.
	 */
	private static boolean contains(List<? extends BaseDocument> docs, String id) {
		for (BaseDocument doc : docs) {
			if (doc.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One entry per sent document: a second update, or a plain second create, adds nothing, while
	 * a resend adds another; processing marks the entry rather than deleting it.
	 */
	@Test
	public void sentCasesAndDocumentsAreQueuedOnce() throws Exception {
		String owner = TestData.createCitizen("queueowner").getId();
		String orgId = ServiceTests.organization().getId();
		FormCase c = sentCase(owner, orgId);
		List<RoutingQueueEntry> entries = QueueService.findEntries(c.getId());
		assertEquals(1, entries.size());
		RoutingQueueEntry entry = entries.get(0);
		assertEquals(RoutingQueueEntry.DocumentType.CASE, entry.getDocumentType());
		assertEquals(orgId, entry.getOrganizationId());
		assertFalse(entry.isProcessed());
		// Updating a case that is already sent does not queue it again.
		CaseService.updateCase(CaseService.getCase(c.getId()));
		assertEquals(1, QueueService.findEntries(c.getId()).size());

		Memo memo = sentMemo(c);
		assertEquals(RoutingQueueEntry.DocumentType.SUBDOCUMENT, QueueService.findEntries(memo.getId()).get(0).getDocumentType());
		assertTrue(contains(QueueService.getRoutingQueue(), entry.getId()));
		// The memo already has an unprocessed entry, so this create returns false and adds
		// nothing.
		assertFalse(QueueService.createRoutingQueueEntry(new RoutingQueueEntry(memo.getId(), orgId, RoutingQueueEntry.DocumentType.SUBDOCUMENT)));
		RoutingQueueEntry resend = new RoutingQueueEntry(c.getId(), orgId, RoutingQueueEntry.DocumentType.CASE);
		// The resend flag lets a second entry in for the same case, making two.
		resend.setResend(true);
		assertTrue(QueueService.createRoutingQueueEntry(resend));
		assertEquals(2, QueueService.findEntries(c.getId()).size());

		RoutingQueueEntry read = QueueService.getRoutingQueueEntry(entry.getId());
		// The count goes from 0 to 1 in memory and is stored only by the update.
		read.incrementIterationCount();
		QueueService.updateRoutingQueueEntry(read);
		assertEquals(1, QueueService.getRoutingQueueEntry(entry.getId()).getIterationCount());
		// Removal sets the processed flag; the entry stays readable but drops out of
		// getRoutingQueue.
		QueueService.removeRoutingQueueEntry(entry.getId());
		assertTrue(QueueService.getRoutingQueueEntry(entry.getId()).isProcessed());
		assertFalse(contains(QueueService.getRoutingQueue(), entry.getId()));
	}

	/**
	 * An entry's log line, its row in the status list, its back-office case and document relations
	 * and its broker relation are stored and read back.
	 */
	@Test
	public void queueLogStatusAndBackOfficeRelations() throws Exception {
		String owner = TestData.createCitizen("relationowner").getId();
		String orgId = ServiceTests.organization().getId();
		FormCase c = sentCase(owner, orgId);
		RoutingQueueEntry entry = QueueService.findEntries(c.getId()).get(0);
		QueueService.createQueueLogEntry(new QueueLogEntry(entry.getId(), QueueLogEntry.Level.ERROR, "Back office unreachable"));
		QueueLogEntry logged = QueueService.getQueueLog(entry.getId()).get(0);
		assertEquals("Back office unreachable", logged.getMessage());
		assertEquals(QueueLogEntry.Level.ERROR, logged.getLogLevel());

		// The window runs from a day back to now, so it covers the entry created a moment ago.
		RoutingQueueInformationEntry status = listed(new Date(System.currentTimeMillis() - DAY), new Date(), orgId, entry.getId());
		assertEquals("Full relationowner", status.getFullname());
		assertEquals("Test Municipality", status.getOrganizationName());
		// the list covers whole days, whatever the time of day of its bounds
		TestData.executeUpdate("UPDATE ss_queue SET created = ? WHERE queue_id = ?", Timestamp.valueOf("2024-03-10 09:00:00"), entry.getId());
		// Trace: the entry was created at 09:00 and the window is 15:00 to 15:00 of that day; a
		// bare time comparison would exclude it, yet it is listed.
		Date afternoon = Timestamp.valueOf("2024-03-10 15:00:00");
		assertEquals(entry.getId(), listed(afternoon, afternoon, orgId, entry.getId()).getId());

		// The relation is written on the case itself: its external id and case number are read
		// back from CaseService.
		QueueService.createCaseRelation(entry.getId(), "GOPRO-CASE-1", "URN-2024-1");
		BaseCase related = CaseService.getCase(c.getId());
		assertEquals("GOPRO-CASE-1", related.getGoProId());
		assertEquals("URN-2024-1", related.getGoProCaseNumber());
		Memo memo = sentMemo(c);
		// A document relation goes through the memo's own queue entry, not the case's.
		QueueService.createDocumentRelation(QueueService.findEntries(memo.getId()).get(0).getId(), "GOPRO-MEMO-1");
		assertEquals("GOPRO-MEMO-1", CaseService.getSubDocument(memo.getId(), false).getGoProId());
		related.setGoProId("GOPRO-CASE-2");
		// updateDocumentRelation stores the id changed on the case object.
		QueueService.updateDocumentRelation(related);
		assertEquals("GOPRO-CASE-2", CaseService.getCase(c.getId()).getGoProId());

		// The broker relation is keyed by the queue entry's id, as the lookup below shows.
		BrokerRelationEntry relation = new BrokerRelationEntry(entry, "TX-1");
		QueueService.createBrokerRelationEntry(relation);
		assertEquals("TX-1", QueueService.getBrokerRelationEntry(entry.getId()).getTransactionId());
		assertTrue(contains(QueueService.getBrokerRelations(IQueueEngine.BrokerDocumentType.CASE, IQueueEngine.BrokerRelationStatus.PENDING), c.getId()));
		// Once completed and updated, the case leaves the PENDING list.
		relation.setCompleted(true);
		relation.setGoproId("GOPRO-CASE-2");
		QueueService.updateBrokerRelation(relation);
		assertFalse(contains(QueueService.getBrokerRelations(IQueueEngine.BrokerDocumentType.CASE, IQueueEngine.BrokerRelationStatus.PENDING), c.getId()));
		assertTrue(QueueService.getBrokerRelationEntry(entry.getId()).isCompleted());
	}
}
