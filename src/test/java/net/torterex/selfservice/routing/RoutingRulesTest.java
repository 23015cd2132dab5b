package net.torterex.selfservice.routing;

import static net.torterex.selfservice.TestData.await;
import static net.torterex.selfservice.routing.BackOffices.memo;
import static net.torterex.selfservice.routing.BackOffices.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import is.hugvit.util.UID;

import java.util.concurrent.Callable;

import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro.GoPro;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.QueueService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The rules the queue thread rests on: the retry limit agent.datastore.maxrounds, the queue ignore
 * list, the mapping of back office statuses to portal statuses, and broker transactions that do
 * not finish.
 */
public class RoutingRulesTest {

	static final String COMPLETED = "227D5FFEF96494704DA21E26DCC30513";
	static final String MEMO_COMPLETED = "F4258D6AF1DF9F9B87AADBC225907FE1";

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/**
	 * An entry that keeps failing is tried while its count is at most agent.datastore.maxrounds,
	 * with an error in the queue log each time; then it is left alone, even once the back office
	 * answers, until the limit is raised.
	 */
	@Test
	public void failingEntriesStopAtTheRetryLimit() throws Exception {
		String url = BackOffices.url("later");
		Organization org = BackOffices.organization(GoPro.GOPRO_CASE, url, null);
		FormTemplate ft = BackOffices.template(org);
		SelfServiceEngine.addToCache("agent.datastore.maxrounds", "2");
		try {
			final FormCase fc = send(org, ft, BackOffices.citizen(), null);
			final String queueId = BackOffices.queueId(fc.getId());
			await("three failed rounds", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return iteration(queueId) == 3;
				}
			});
			assertEquals(3, QueueService.getQueueLog(queueId).size());
			assertTrue(QueueService.getQueueLog(queueId).get(0).getMessage().contains("answers at " + url));

			BackOffices.open(url);
			awaitRounds(2);
			assertEquals(3, iteration(queueId));
			assertTrue(BackOffices.queued(fc.getId()));

			SelfServiceEngine.removeFromCache("agent.datastore.maxrounds");
			EndpointRoutingTest.routed(fc);
		} finally {
			SelfServiceEngine.removeFromCache("agent.datastore.maxrounds");
		}
	}

	/** Cases (and their documents) of a form template on queue.ignorelist never enter the queue. */
	@Test
	public void ignoredFormTemplatesAreNotQueued() throws Exception {
		String url = BackOffices.open(BackOffices.url("gopro"));
		Organization org = BackOffices.organization(GoPro.GOPRO_NET, url, null);
		FormTemplate ignored = BackOffices.template(org, "Internal survey " + BackOffices.next());
		User owner = BackOffices.citizen();
		SelfServiceEngine.addToCache("queue.ignorelist", "Something else, " + ignored.getSubject().toUpperCase() + " ");
		try {
			FormCase fc = send(org, ignored, owner, null);
			Memo memo = memo(fc, "Not routed");
			assertFalse(BackOffices.everQueued(fc.getId()));
			assertFalse(BackOffices.everQueued(memo.getId()));
			EndpointRoutingTest.routed(send(org, BackOffices.template(org), owner, null));
			assertNull(CaseService.getCase(fc.getId()).getGoProId());
		} finally {
			SelfServiceEngine.removeFromCache("queue.ignorelist");
		}
	}

	/**
	 * A back office status maps to the portal status whose subject or alias it names (one mail
	 * each); a status the portal does not know changes nothing; a memo's status maps to the memo
	 * status list.
	 */
	@Test
	public void backOfficeStatusesMapBySubjectOrAlias() throws Exception {
		String url = BackOffices.open(BackOffices.url("gopro"));
		Organization org = BackOffices.organization(GoPro.GOPRO_NET, url, null);
		User owner = BackOffices.citizen();
		final FormCase fc = EndpointRoutingTest.routed(send(org, BackOffices.template(org), owner, null));
		String mail = "Status update: " + fc.getSubject();

		BackOfficeUpdatesTest.setStatus(url, fc.getGoProId(), "inprogress");
		awaitStatus(fc, TestData.CASE_IN_PROGRESS);
		BackOfficeUpdatesTest.setStatus(url, fc.getGoProId(), "Completed");
		awaitStatus(fc, COMPLETED);
		TestData.awaitMail(owner.getEmail(), mail);
		BackOfficeUpdatesTest.setStatus(url, fc.getGoProId(), "Archived");
		awaitRounds(2);
		assertEquals(COMPLETED, CaseService.getCase(fc.getId()).getStatusId());
		assertEquals(2, TestData.mailCount(owner.getEmail(), mail));

		final Memo memo = EndpointRoutingTest.routed(memo(fc, "Status of a memo"));
		MemoType remote = (MemoType) BackOffices.document(url, memo.getGoProId());
		ListValueRefType status = new ListValueRefType();
		status.setName("Completed");
		remote.setStatus(status);
		DocumentCollectionType coll = new DocumentCollectionType();
		coll.addDocument(remote);
		BackOffices.service(url).updateDocuments(coll, false, DocumentStateType.UNCHANGED);
		await("the memo status", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return MEMO_COMPLETED.equals(CaseService.getSubDocument(memo.getId(), false).getStatusId());
			}
		});
	}

	/**
	 * A broker transaction that ends in an error, and one the broker does not know, stay pending:
	 * the router counts each poll, the case gets no back office id, and the routing trace shows
	 * the broker's error or nothing.
	 */
	@Test
	public void brokerTransactionsThatDoNotFinishStayPending() throws Exception {
		String broker = BackOffices.openBroker();
		String nowhere = BackOffices.url("nowhere");
		Organization org = BackOffices.organization(GoPro.GOPRO_BROKER, broker, nowhere);
		FormTemplate ft = BackOffices.template(org);
		User owner = BackOffices.citizen();

		final FormCase failed = send(org, ft, owner, null);
		await("the case sent to the broker", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !BackOffices.queued(failed.getId());
			}
		});
		FormCase draft = TestData.createApplication(owner, ft, org.getId(), false);
		final RoutingQueueEntry lost = new RoutingQueueEntry(draft.getId(), org.getId(), RoutingQueueEntry.DocumentType.CASE);
		lost.setId(UID.getUID());
		QueueService.createBrokerRelationEntry(new BrokerRelationEntry(lost, "unknown-transaction"));

		final String failedQueue = BackOffices.queueId(failed.getId());
		await("polls of both transactions", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return relationIteration(failedQueue) >= 2 && relationIteration(lost.getId()) >= 2;
			}
		});
		assertNull(CaseService.getCase(failed.getId()).getGoProId());
		assertNull(CaseService.getCase(draft.getId()).getGoProId());

		Browser admin = TestData.signInAsAdministrator();
		admin.get("/web/ss:route?id=" + failedQueue);
		assertTrue(admin.body, admin.body.contains("<error>"));
		assertTrue(admin.body, admin.body.contains("<subject><![CDATA[Unknown destination: " + nowhere + "]]></subject>"));
		assertFalse(admin.body, admin.body.contains("<routeinfo"));
		admin.get("/web/ss:route?id=" + lost.getId());
		assertEquals(200, admin.status);
		assertFalse(admin.body, admin.body.contains("<routingnode"));
	}

	private static void awaitStatus(final FormCase fc, final String statusId) throws Exception {
		await("status " + statusId, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return statusId.equals(CaseService.getCase(fc.getId()).getStatusId());
			}
		});
	}

	/** Waits until the queue thread has started n more rounds (bird_thread.lastrun changes). */
	private static void awaitRounds(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final String last = TestData.queryValue("SELECT lastrun FROM bird_thread WHERE name = ?", "RemoteGoProDataStore");
			await("a round of the queue thread", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return !last.equals(TestData.queryValue("SELECT lastrun FROM bird_thread WHERE name = ?", "RemoteGoProDataStore"));
				}
			});
		}
		Thread.sleep(1000);
	}

	private static int iteration(String queueId) throws Exception {
		return number("SELECT iteration FROM ss_queue WHERE queue_id = ?", queueId);
	}

	private static int relationIteration(String queueId) throws Exception {
		return number("SELECT iteration FROM ss_brokerrelations WHERE queue_id = ? AND is_completed = 0", queueId);
	}

	/** The number a query reads, or -1 when it finds no row. */
	private static int number(String sql, String parameter) throws Exception {
		String value = TestData.queryValue(sql, parameter);
		return value == null ? -1 : Integer.parseInt(value);
	}
}
