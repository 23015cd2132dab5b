/*
 * Finds tasks whose deadline passed more than the configured number of hours ago and emails one
 * reminder to each task's responsible user, as a Quartz job. execute reads candidate tasks from
 * the database, keeps the ones isReminderNeeded accepts, and hands them to processTaskList.
 * processTaskList builds a localized message and picks an organization through
 * resolveOrganization, then records a metadata row only when the send succeeds. The query in
 * getTasksList skips tasks that already carry a live row under the same metadata key, so a task is
 * reminded at most once after a successful send. All of this runs under impersonation, which
 * execute sets up first and always tears down.
 */
package net.torterex.selfservice.agents;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.dalc.BaseDalc;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TaskAgent extends BaseDalc implements Job {

    /**
     * Static and non-final: every constructor call overwrites it from configuration, so all
     * instances share the value read last; 48 applies until then.
     */
    private static int TASK_AGE_IN_HOURS = 48;
    private static final String TBL_TASKS = "ss_tasks";
    /**
     * Used both as the key of the metadata row written after a send and as the datakey the task
     * query excludes on, so the two must stay equal.
     */
    private static final String METAKEY = "user.reminder";
    private static final Logger logger = Logger.getLogger(TaskAgent.class);

    public TaskAgent() {
        // The reminder age is re-read from configuration each time an instance is created.
        TASK_AGE_IN_HOURS = getTaskReminderAge();
    }

    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException {
        try {

            // Impersonation must be in place before any service or database call below, and the
            // finally block destroys it even when an exception escapes.
            ImpersonationUtil.impersonate();

            logger.info("Task age used from config: " + TASK_AGE_IN_HOURS
                    + " hours.");

            // Get all tasks with a deadline later than the configured age plus 24 hours ago
            Calendar dateLimit = Calendar.getInstance();
            // The query window reaches 24 hours further back than the reminder age, e.g. with 48
            // hours at noon today the query returns deadlines after noon three days ago, and
            // isReminderNeeded then keeps only those before noon two days ago, a 24-hour band.
            dateLimit.add(Calendar.HOUR_OF_DAY, -(TASK_AGE_IN_HOURS + 24));

            List<Task> taskList = getTasksList(dateLimit);
            List<Task> reminderList = new ArrayList<Task>();

            // filter
            for (Task task : taskList) {
                // The database query does not check completion or the upper deadline bound, so
                // this filter is what narrows the fetched rows to real reminder candidates.
                if (isReminderNeeded(task)) {
                    reminderList.add(task);
                }
            }

            if (reminderList.size() > 0) {
                logger.info(String.format("Sending reminder for %d tasks.",
                        reminderList.size()));
                processTaskList(reminderList);
            }

        } catch (Exception ex) {

            logger.error(ex);
            // Any failure is logged and rethrown as a JobExecutionException so the scheduler sees
            // the run as failed.
            throw new JobExecutionException(ex);

        } finally {
            ImpersonationUtil.destroy();
        }
    }

    /**
     * Handles tasks one at a time in list order; a thrown exception from a lookup, send or
     * metadata write stops the loop, and later tasks wait for the next run.
     */
    private synchronized void processTaskList(List<Task> taskList)
            throws MessageException, CommunicationException,
            SelfServiceException {

        for (Task task : taskList) {

            User responsible = UserService
                    .getUser(task.getResponsibleId());

            // A task whose responsible user cannot be loaded is skipped with a warning and gets no
            // metadata row, so it is picked up again on later runs while it stays in the window.
            if (responsible == null) {
                logger.warn(String
                        .format("No responsible user found for task: %s. Task Id: %s",
                                task.getSubject(), task.getId()));
                continue;
            }

            ResourceBundle rb = null;
            // Uses the user's locale for the message bundle when it is available, otherwise the
            // default portal.messages bundle.
            if (LocaleUtil.isAvailableLocale(responsible.getLocale())) {
                rb = LocaleUtil.getResourceBundle("portal.messages",
                        responsible.getLocale());
            } else {
                rb = LocaleUtil.getResourceBundle("portal.messages");
            }

            // Subject and body templates are filled from both the task and the responsible user,
            // in that order.
            String subject = Translator.translate(Arrays.asList(new BaseDocument[] { task,
                    responsible }), rb.getString("task.reminder.subject"));

            String body = Translator.translate(Arrays.asList(new BaseDocument[] { task,
                    responsible }), rb.getString("task.reminder.body"));

            Message reminder = new Message();
            reminder.setSubject(subject);
            reminder.setBody(body);
            reminder.setTemplateKey("task.reminder");
            reminder.setRecipientId(responsible.getId());
            reminder.setSenderName("GoPro Case Agent");
            reminder.setParentId(task.getId());

            // metadata
            MetaData meta = new MetaData();
            meta.setKey(METAKEY);
            meta.setUserId(task.getResponsibleId());
            meta.setReferenceId(task.getId());
            // Records the send time in epoch milliseconds as the metadata value.
            meta.setValue(String.valueOf(Calendar.getInstance().getTimeInMillis()));

            // Send one email to the user and record the reminder on success
            Organization organization = resolveOrganization(task);
            logger.info(String.format("Sending reminder to user %s for Task \"%s\"",
                    responsible.getFullname(), task.getSubject()));

            if (organization != null) {
                // With an organization the organization-aware overload is used with the
                // task-reminder mail preference; in both branches the metadata row is written only
                // when sendMessage returns true, so a failed send leaves the task eligible on
                // later runs.
                if (Messenger.sendMessage(responsible, reminder, organization,
                        Organization.MailPreference.TaskReminders)) {
                    // only if email succeed
                    ConfigService.createMetaData(meta);
                }
            } else {
                if (Messenger.sendMessage(responsible, reminder)) {
                    // only if email succeed
                    ConfigService.createMetaData(meta);
                }
            }
        }
    }

    /**
     * Tries to resolve the organization the task belongs to based on its parent
     * item (case or sub document of a case). If that fails to resolve an organization
     * and there is only one organization the task belongs to that organization.
     * Otherwise null is returned.
     * 
     * @param task
     * @return
     * @throws SelfServiceException
     */
    private Organization resolveOrganization(Task task)
            throws SelfServiceException {

        // The parent id is first tried as a case id and then as a sub document id whose case
        // supplies the organization; once a case is found, its organization lookup is returned as
        // is, without the fallback below.
        if (task.getParentId() != null) {
            String parentDocumentId = task.getParentId();
            BaseCase bc = CaseService.getCase(parentDocumentId);

            if (bc != null) {
                // case reference
                return ConfigService.getOrganization(bc.getOrganizationId());
            } else {
                SubDocument sub = CaseService.getSubDocument(parentDocumentId, false);
                if (sub != null) {
                    BaseCase parentCase = CaseService.getCase(sub.getCaseId());
                    if (parentCase != null) {
                        // case reference
                        return ConfigService.getOrganization(parentCase.getOrganizationId());
                    }
                }
            }
        }

        // reference not known
        List<Organization> organizations = ConfigService.getOrganizations();
        // Deleted organizations are dropped before counting, so a single live organization among
        // deleted ones still counts as the only one.
        BaseDocumentUtil.removeDeletedDocuments(organizations);

        if (organizations.size() == 1) {
            return organizations.get(0);
        }

        // Zero or several live organizations give null, which makes the caller use the plain
        // sendMessage overload.
        return null;
    }

    /**
     * Function will check if a reminder email needs to be sent plus the
     * following criterias:<br>
     * - The task is not deleted<br>
     * - The task is not set to completed<br>
     * - The task has a deadline set<br>
     * - The task deadline age needs to be larger then configured
     * TASK_REMINDER_HOURS.<br>
     * 
     * @param task
     *            the task object
     * @return true if task reminder is needed
     * @throws SelfServiceException
     */
    private synchronized boolean isReminderNeeded(Task task)
            throws SelfServiceException {

        // Deleted or completed tasks never get a reminder, whatever their deadline.
        if (task.isDeleted() || task.isCompleted()) {
            return false;
        }

        // check if deadline is set
        if (task.getDeadline() != 0) {

            // A deadline of 0 means no deadline set, and such tasks fall through to false.
            Calendar deadline = Calendar.getInstance();
            deadline.setTimeInMillis(task.getDeadline());

            Calendar dateLimit = Calendar.getInstance();
            dateLimit.add(Calendar.HOUR_OF_DAY, -TASK_AGE_IN_HOURS);
            // Strictly older than now minus the age: with 48 hours at noon, a deadline at noon two
            // days ago exactly is not yet due, one a millisecond earlier is.
            if (dateLimit.getTimeInMillis() > deadline.getTimeInMillis()) {
                // deadline date is older then now minus TASK_REMINDER_HOURS
                return true;
            }
        }

        return false;
    }

    /**
     * Loads undeleted tasks with a deadline after the given limit and no live reminder metadata
     * row, ordered by deadline and then subject.
     */
    private List<Task> getTasksList(Calendar deadline) throws SQLException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Task> list = new ArrayList<Task>();

        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        // The trailing counts mark the running column total, ending at 22 selected columns.
        sb.append("t.task_id, t.parent_id, t.topparent_id, t.responsible_id, u.fullname AS responsibleName, ");
        sb.append("t.createdby_id,  t.modifiedby_id, t.startedby_id, t.completedby_id, t.status, t.priority_id, "); // 11
        sb.append("t.category_id, t.subject, t.description, t.startdate, t.completed, "); // 16
        sb.append("t.deadline, t.is_deleted, t.created, t.modified, "); // 20
        sb.append("l1.subject AS priorityName, l2.subject AS categoryName "); // 22

        sb.append("FROM ss_tasks t ");

        // Outer joins keep tasks with no priority, category or responsible user; the matching
        // names then come back as null.
        sb.append("LEFT OUTER JOIN ss_listitems l1 ON l1.item_id = t.priority_id ");
        sb.append("LEFT OUTER JOIN ss_listitems l2 ON l2.item_id = t.category_id ");
        sb.append("LEFT OUTER JOIN ss_users u ON u.user_id = t.responsible_id ");

        // The first placeholder is the lower deadline limit; the upper limit is applied later in
        // isReminderNeeded.
        sb.append("WHERE t.is_deleted = 0 AND t.deadline > ? ");

        // filter out tasks for which a reminder was already sent
        sb.append(" AND t.task_id NOT IN ( ");
        // Only metadata rows that are not deleted and point at an existing task exclude a task.
        sb.append("  SELECT m.document_id FROM ss_metadata m ");
        sb.append("  INNER JOIN ss_tasks t2 ON t2.task_id = m.document_id ");
        sb.append("  WHERE m.datakey = ? AND m.is_deleted = 0 ");
        sb.append(" ) ");

        sb.append("ORDER BY t.deadline, t.subject");


        try {
            con = getConnection();
            stmt = con.prepareStatement(sb.toString());

            // Placeholder order matters: 1 is the deadline limit as a timestamp, 2 is METAKEY for
            // the subquery.
            stmt.setTimestamp(1, new Timestamp(deadline.getTimeInMillis()));
            stmt.setString(2, METAKEY);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // The Task constructor reads the task columns, and the joined display names are
                // copied in separately by their aliases.
                Task task = new Task(rs);
                task.setPrioritySubject(rs.getString("priorityName"));
                task.setCategorySubject(rs.getString("categoryName"));
                task.setResponsibleName(rs.getString("responsibleName"));

                list.add(task);
            }

            // The result set is closed here on the normal path, while the statement and connection
            // are closed in the finally block whether or not the query fails.
            rs.close();
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }

        return list;
    }

    private int getTaskReminderAge() {
        String hours = SelfServiceEngine.getConfig("tasks.reminder.hours");
        try {
            // Any value Integer.parseInt rejects, including null, is logged and replaced by 48.
            return Integer.parseInt(hours);
        } catch (Exception ex) {
            logger.warn("TASK_REMINDER_HOURS is not properly set in the selfservice-config.xml file.");
            return 48;
        }
    }
}
