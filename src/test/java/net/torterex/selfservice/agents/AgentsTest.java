/*
 * Tests the engine's scheduled jobs. Each test seeds cases, tasks, queue entries or threads
 * through TestData and MessagingData, moves the timestamps the program wrote itself into the past
 * with SQL, triggers the job by name through run, then checks the mails, rows or config it left.
 * The class shares one organisation and one template made in setUp. The rule has the administrator
 * act on the test thread before each test and clears it after. run blocks until the triggered run
 * ends, so the assertions that follow see that run's effects.
 */
package net.torterex.selfservice.agents;

import static net.torterex.selfservice.TestData.executeUpdate;
import static net.torterex.selfservice.TestData.mail;
import static net.torterex.selfservice.TestData.mailCount;
import static net.torterex.selfservice.TestData.queryValue;
import static net.torterex.selfservice.communications.MessagingData.citizen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import is.hugvit.thread.ThreadContext;
import is.hugvit.thread.ThreadManager;
import is.hugvit.util.UID;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.communications.MessagingData;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.services.TaskService;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;

/**
 * The scheduled agents, each run once by name from the schedules the engine creates at
 * start, and the rules they rest on. Ages the program sets itself are moved into the past in the
 * database.
 */
public class AgentsTest {

	/**
	 * Made once for the class; each test's cases are filed under it unless the test needs a routed
	 * or broker organisation.
	 */
	private static Organization org;
	/**
	 * Saved once with the subject "Mooring permit", which is why the reminder mail subjects below
	 * end with that text.
	 */
	private static FormTemplate template;

	@BeforeClass
	public static void setUp() throws Exception {
		org = MessagingData.organization();
		template = TestData.createFormTemplate(MessagingData.template("Mooring permit"));
	}

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/** Triggers the job by name and waits until that run has finished; a failed run fails the test. */
	static void run(String job, String group) throws Exception {
		// Unique per call. It names the listener, so removeGlobalJobListener removes exactly this
		// one, and it marks this trigger, so runs of the same job without it, such as the job's
		// own schedule firing, are ignored.
		final String token = UID.getUID();
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous listener hand back the run's exception, which
		// stays null when the run succeeds.
		final JobExecutionException[] failure = new JobExecutionException[1];
		JobListener listener = new JobListener() {
			public String getName() {
				return token;
			}

			public void jobToBeExecuted(JobExecutionContext context) {
			}

			public void jobExecutionVetoed(JobExecutionContext context) {
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException ex) {
				// Only the run carrying this call's token counts the latch down.
				if (token.equals(context.getTrigger().getJobDataMap().get("run"))) {
					failure[0] = ex;
					done.countDown();
				}
			}
		};
		Scheduler scheduler = SelfServiceEngine.getScheduler();
		// The listener is added before triggerJob, so a run that ends quickly cannot finish
		// unseen.
		scheduler.addGlobalJobListener(listener);
		try {
			JobDataMap map = new JobDataMap();
			map.put("run", token);
			scheduler.triggerJob(job, group, map);
			// A job that does not end within 60 seconds fails the test with its name instead of
			// hanging.
			assertTrue(job + " did not finish", done.await(60, TimeUnit.SECONDS));
			if (failure[0] != null) {
				// Rethrowing the job's own exception makes the test report the job's error.
				throw failure[0];
			}
		} finally {
			// Removed in finally even after a timeout or failure, so listeners do not pile up on
			// the shared scheduler across tests.
			scheduler.removeGlobalJobListener(token);
		}
	}

	/**
	 * Most agents are scheduled in the "SelfService" group; target group jobs use "TargetGroup".
	 */
	static void run(String job) throws Exception {
		run(job, "SelfService");
	}

	/**
	 * Four cases around the reminder age: old (50 hours, draft), young (40 hours), marked (50
	 * hours but already carrying user.reminder metadata) and sent (50 hours but sent). Only old
	 * qualifies, so the age limit lies between 40 and 50 hours.
	 */
	@Test
	public void caseReminderMailsDraftsOlderThanTheAgeOnce() throws Exception {
		User owner = citizen("remindme", User.Communications.EMAIL, null);
		FormCase old = TestData.createApplication(owner, template, org.getId(), false);
		FormCase young = TestData.createApplication(owner, template, org.getId(), false);
		FormCase marked = TestData.createApplication(owner, template, org.getId(), false);
		FormCase sent = TestData.createApplication(owner, template, org.getId(), true);
		MetaData meta = new MetaData("user.reminder", "1", owner.getId());
		meta.setReferenceId(marked.getId());
		ConfigService.createMetaData(meta);
		// modified is set to now when a case is saved, so it is moved back afterwards, directly in
		// the table.
		executeUpdate("UPDATE ss_cases SET modified = NOW() - INTERVAL 50 HOUR WHERE case_id IN (?,?,?)", old.getId(), marked.getId(), sent.getId());
		executeUpdate("UPDATE ss_cases SET modified = NOW() - INTERVAL 40 HOUR WHERE case_id = ?", young.getId());

		// Two runs with exactly one mail show that the second run does not remind again, since the
		// first left user.reminder on the case.
		run("Case Reminder");
		run("Case Reminder");
		assertEquals(1, mailCount("remindme@example.com", "Not sent yet: Mooring permit"));
		String reminder = mail("remindme@example.com", "Not sent yet: Mooring permit");
		assertTrue(reminder, reminder.contains("case.html?id=" + old.getId()));
		assertNotNull(CaseService.getCase(old.getId()).getMetaDataByKey("user.reminder"));
		assertNull(CaseService.getCase(young.getId()).getMetaDataByKey("user.reminder"));
		// The agent records its last run as a config entry.
		assertNotNull(ConfigService.getConfigByKey("agent.formreminder.lastrun"));
	}

	@Test
	public void targetGroupRefreshAddsTheFormsApplicants() throws Exception {
		// The first applicant is added before the group exists, so the group's first generation
		// finds them.
		User first = citizen("groupie1", User.Communications.EMAIL, null);
		FormTemplate ft = TestData.createFormTemplate(MessagingData.template("Dock pass"));
		TestData.createApplication(first, ft, org.getId(), false);
		TargetGroup group = new TargetGroup();
		group.setSubject("Dock pass applicants");
		group.setGenerator(TargetGroup.Generator.CLASS);
		group.setClassName("net.torterex.selfservice.data.targetgroup.FormApplicantsGenerator");
		group.setClassParameters("formtemplate=Dock pass");
		group.setUpdateHourInterval(24);
		// Creating a class-generated group also schedules its job under the group's subject, which
		// the explicit run below triggers.
		TargetgroupService.createTargetGroup(group);
		// the new group's schedule fires at once
		long until = System.currentTimeMillis() + 30000;
		// Waits up to 30 seconds for that first run to fill the group, so it cannot overlap the
		// run triggered below.
		while (TargetgroupService.getTargetGroup(group.getId(), true).getGroupUsers().isEmpty() && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}

		User second = citizen("groupie2", User.Communications.EMAIL, null);
		TestData.createApplication(second, ft, org.getId(), false);
		run("Dock pass applicants", "TargetGroup");
		Set<String> members = new HashSet<String>();
		for (TargetGroupUser user : TargetgroupService.getTargetGroup(group.getId(), true).getGroupUsers()) {
			members.add(user.getUserId());
		}
		// The set shows both applicants are members, and the row count of 2 shows the rerun added
		// the second without duplicating the first.
		assertEquals(new HashSet<String>(Arrays.asList(first.getId(), second.getId())), members);
		assertEquals("2", queryValue("SELECT COUNT(*) FROM ss_targetgroupusers WHERE targetgroup_id = ?", group.getId()));
	}

	@Test
	public void queueNotificationReportsEntriesUndeliveredSinceBeforeYesterday() throws Exception {
		User author = citizen("queueauthor", User.Communications.EMAIL, null);
		Organization routed = MessagingData.routedOrganization("Report Harbour", false);
		// Two sent cases to a routed organisation both get queue entries, but only stuck's entry
		// is aged below.
		FormCase stuck = TestData.createApplication(author, template, routed.getId(), true);
		TestData.createApplication(author, template, routed.getId(), true);
		Organization broker = TestData.newOrganization("Broker Harbour", RemoteGoPro.GoPro.GOPRO_BROKER, "http://localhost/broker/");
		broker.getEndpoint().setBrokerDestinationId("HARBOUR");
		broker.setEnabled(false);
		broker = TestData.createOrganization(broker);
		FormCase brokered = TestData.createApplication(citizen("brokerauthor", User.Communications.EMAIL, null), template, broker.getId(), true);
		// Three days back puts these entries before yesterday; the other entry keeps today's date.
		executeUpdate("UPDATE ss_queue SET created = NOW() - INTERVAL 3 DAY WHERE document_id IN (?,?)", stuck.getId(), brokered.getId());

		run("Queue notification");
		String report = mail("webmaster@example.com", "Undelivered documents in routing queue");
		assertNotNull(report);
		assertTrue(report, report.contains("1. CASE (Iterations:0 - Queue:Self Service Queue)"));
		assertTrue(report, report.contains("Author: Full queueauthor."));
		// No entry dated today appears, so the unaged entry is left out of the report.
		assertFalse(report, report.contains("Created on: " + new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
		// only entries of broker back offices are listed again under the broker queue
		String brokerQueue = report.substring(report.indexOf("Queue:Broker Queue"));
		assertTrue(brokerQueue, brokerQueue.contains("Author: Full brokerauthor."));
		assertFalse(brokerQueue, brokerQueue.contains("Author: Full queueauthor."));
	}

	@Test
	public void scheduleCheckerStopsADataStoreRunningOverTwelveHours() throws Exception {
		// Disabling the thread's row keeps the engine from starting its own RemoteGoProDataStore
		// while the test stands in for it.
		executeUpdate("UPDATE bird_thread SET enabled = 0 WHERE name = 'RemoteGoProDataStore'");
		ThreadContext stand = null;
		try {
			long until = System.currentTimeMillis() + 30000;
			while (ThreadManager.getContextByName("RemoteGoProDataStore") != null && System.currentTimeMillis() < until) {
				Thread.sleep(100);
			}
			// a data store run that does not end by itself
			stand = ThreadManager.start("RemoteGoProDataStore", new Runnable() {
				public void run() {
					try {
						// Sleeps ten minutes and returns when interrupted, so an interrupt ends
						// this run.
						Thread.sleep(600000);
					} catch (InterruptedException ex) {
						return;
					}
				}
			});
			// At 11 hours the checker leaves the thread running, and at 13 hours it stops it,
			// which puts the limit between the two.
			executeUpdate("UPDATE bird_thread SET lastrun = NOW() - INTERVAL 11 HOUR WHERE name = 'RemoteGoProDataStore'");
			run("Schedule Manager Listener");
			assertTrue(stand.isRunning());
			executeUpdate("UPDATE bird_thread SET lastrun = NOW() - INTERVAL 13 HOUR WHERE name = 'RemoteGoProDataStore'");
			run("Schedule Manager Listener");
			assertFalse(stand.isRunning());
		} finally {
			if (stand != null) {
				stand.stop();
			}
			// The thread is re-enabled in finally, so later tests and the engine see the data
			// store schedule as before.
			executeUpdate("UPDATE bird_thread SET enabled = 1 WHERE name = 'RemoteGoProDataStore'");
		}
	}

	@Test
	public void checkInAgentChecksInDocumentsCheckedOutTooLong() throws Exception {
		User editor = citizen("slowpoke", User.Communications.EMAIL, null);
		FormCase fc = TestData.createApplication(editor, template, org.getId(), false);
		// The application form of each case is the document checked out.
		String stale = fc.getApplicationForm().getId();
		FormCase other = TestData.createApplication(editor, template, org.getId(), false);
		String fresh = other.getApplicationForm().getId();
		CaseService.checkOutDocument(stale, editor.getId());
		CaseService.checkOutDocument(fresh, editor.getId());
		// a ticket for a document that does not exist is skipped
		CaseService.checkOutDocument(UID.getUID(), editor.getId());
		// 30 hours is past the check-in limit and 20 hours is not. Exactly one mail goes to the
		// editor, for the stale document only.
		executeUpdate("UPDATE ss_checkouts SET checkout = NOW() - INTERVAL 30 HOUR WHERE document_id = ?", stale);
		executeUpdate("UPDATE ss_checkouts SET checkout = NOW() - INTERVAL 20 HOUR WHERE document_id = ?", fresh);

		run("Checking Agent");
		assertNotNull(queryValue("SELECT checkin FROM ss_checkouts WHERE document_id = ?", stale));
		assertNull(queryValue("SELECT checkin FROM ss_checkouts WHERE document_id = ?", fresh));
		assertEquals(1, mailCount("slowpoke@example.com", "Document checked in: "));
	}

	@Test
	public void queueHitQueuesSentDocumentsMissingFromTheQueue() throws Exception {
		User author = citizen("queuehit", User.Communications.EMAIL, null);
		Organization routed = MessagingData.routedOrganization("Hit Harbour", false);
		FormCase fc = TestData.createApplication(author, template, routed.getId(), true, TestData.textAttachment("site plan.txt", "plan"));
		String attId = queryValue("SELECT document_id FROM ss_documents WHERE case_id = ? AND subject = 'site plan.txt'", fc.getId());
		// A back-office id and re-enabling the routed organisation for this run are the conditions
		// the case is given before the agent looks for missing queue entries.
		executeUpdate("UPDATE ss_cases SET gopro_id = 'GP-1' WHERE case_id = ?", fc.getId());
		// The attachment's queue row is removed, so the agent has a sent sub-document missing from
		// the queue to find.
		executeUpdate("DELETE FROM ss_queue WHERE document_id = ?", attId);
		executeUpdate("UPDATE ss_organizations SET is_enabled = 1 WHERE organization_id = ?", routed.getId());
		try {
			run("Queue Hit Agent");
		} finally {
			// The organisation is disabled again in finally, even if the run fails, so other tests
			// see it as MessagingData made it.
			executeUpdate("UPDATE ss_organizations SET is_enabled = 0 WHERE organization_id = ?", routed.getId());
		}
		// The agent recreates the entry as a sub-document entry.
		assertEquals("SUBDOCUMENT", queryValue("SELECT doctype FROM ss_queue WHERE document_id = ?", attId));
	}

	@Test
	public void taskReminderMailsTasksOverdueInTheWindowOnce() throws Exception {
		User worker = citizen("overdue", User.Communications.EMAIL, null);
		FormCase fc = TestData.createApplication(worker, template, org.getId(), false);
		// One hour in milliseconds (3,600,000). The deadlines are 40, 50 and 80 hours past: only
		// 50 lies in the window, 40 is too recent and 80 too old.
		long hour = 3600 * 1000L;
		Task due = task(worker, fc, "Inspect the quay", System.currentTimeMillis() - 50 * hour);
		task(worker, fc, "Paint the bollards", System.currentTimeMillis() - 40 * hour);
		task(worker, fc, "Dredge the basin", System.currentTimeMillis() - 80 * hour);

		run("Task notification Agent");
		// The second run sends no second mail because the first stored user.reminder metadata on
		// the task, checked below.
		run("Task notification Agent");
		assertEquals(1, mailCount("overdue@example.com", "Task overdue: "));
		assertNotNull(mail("overdue@example.com", "Task overdue: Inspect the quay"));
		assertEquals("user.reminder", queryValue("SELECT datakey FROM ss_metadata WHERE document_id = ?", due.getId()));
	}

	/**
	 * The same user creates the task and is responsible for it, so the overdue mail goes to that
	 * user's address. The case is the task's parent.
	 */
	private static Task task(User responsible, FormCase parent, String subject, long deadline) throws Exception {
		Task task = new Task();
		task.setSubject(subject);
		task.setCreatedById(responsible.getId());
		task.setResponsibleId(responsible.getId());
		task.setParentId(parent.getId());
		task.setStatus(Task.TaskStatus.NotStarted);
		task.setDeadline(deadline);
		TaskService.createTask(task);
		return task;
	}

	@Test
	public void dataRetentionPurgesCasesOlderThanTheRetentionDays() throws Exception {
		User owner = citizen("retained", User.Communications.EMAIL, null);
		Attachment att = TestData.textAttachment("old letter.txt", "Old letter");
		Memo memo = new Memo();
		memo.setSubject("Old memo");
		memo.setBody("Old memo text");
		// The attachment and memo are sub-documents of the old case, so the purge can be checked
		// on both.
		FormCase old = TestData.createApplication(owner, template, org.getId(), true, att, memo);
		FormCase kept = TestData.createApplication(owner, template, org.getId(), true);
		// 3651 and 3649 days sit on either side of the retention period, about 3650 days. Only old
		// is purged.
		executeUpdate("UPDATE ss_cases SET created = NOW() - INTERVAL 3651 DAY WHERE case_id = ?", old.getId());
		executeUpdate("UPDATE ss_cases SET created = NOW() - INTERVAL 3649 DAY WHERE case_id = ?", kept.getId());

		run("Data Retention Policy Agent");
		assertEquals("1", queryValue("SELECT is_deleted FROM ss_cases WHERE case_id = ?", old.getId()));
		assertEquals("0", queryValue("SELECT is_deleted FROM ss_cases WHERE case_id = ?", kept.getId()));
		String attId = queryValue("SELECT document_id FROM ss_documents WHERE case_id = ? AND subject = 'old letter.txt'", old.getId());
		// Read with true, so the deleted sub-document is still returned with its content.
		SubDocument purged = CaseService.getSubDocument(attId, true);
		assertTrue(purged.isDeleted());
		InputStream pdf = DataRetentionPolicyAgent.class.getResourceAsStream("files/retention.en.pdf");
		// The purged attachment keeps its row but its content is replaced by the agent's retention
		// notice PDF, read from the agent's package.
		assertArrayEquals(IOUtils.toByteArray(pdf), ((Attachment) purged).getStream());
		assertEquals("1", queryValue("SELECT is_deleted FROM ss_memos WHERE case_id = ?", old.getId()));
	}

	@Test
	public void configUpdateRereadsTheConfigFileThenTheConfigRows() throws Exception {
		// The engine's static Properties field is private, so reflection is used to change a value
		// only in memory.
		Field field = SelfServiceEngine.class.getDeclaredField("config");
		field.setAccessible(true);
		Properties config = (Properties) field.get(null);
		config.setProperty("web.title", "Changed in memory");
		assertEquals("Changed in memory", SelfServiceEngine.getConfig("web.title"));
		run("Config Update Agent");
		// The agent rereads the config file, which overwrites the in-memory change with the file's
		// value.
		assertEquals("Self-Service Portal", SelfServiceEngine.getConfig("web.title"));

		ConfigEntry saved = new ConfigEntry("web.title", "Saved Portal");
		ConfigService.createConfig(saved);
		try {
			run("Config Update Agent");
			// A saved config row is applied after the file, so it wins over the file's value.
			assertEquals("Saved Portal", SelfServiceEngine.getConfig("web.title"));
		} finally {
			ConfigService.deleteConfig(saved.getId());
			// The row is deleted and the in-memory value restored, because the engine's config is
			// static and shared by every later test.
			config.setProperty("web.title", "Self-Service Portal");
		}
	}
}
