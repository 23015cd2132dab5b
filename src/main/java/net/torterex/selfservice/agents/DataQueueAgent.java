/*
 * Reports routing-queue entries that are still undelivered and were created before the start of
 * yesterday, in one admin email. execute runs two searches over the last year: the self service
 * submit queue, which also pulls the first queue-log entry for error detail, and the broker queue,
 * which has no log detail. Each old entry is appended to a shared buffer by createItemReport. If
 * anything was collected, sendErrorReport prefixes a server header and sends it. The instance
 * counter numbers the items continuously across both searches.
 */
package net.torterex.selfservice.agents;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueInformationEntry;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.filters.RoutingLogFilter;
import net.torterex.selfservice.services.QueueService;
import net.torterex.selfservice.util.AdminUtil;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This quartz job is responsible for auditing the data queue of the self service
 * <p/>
 * It finds all undelivered documents in the submit queue and the broker queue
 * that were created before yesterday and sends an error report to the administrator.
 */
public class DataQueueAgent implements Job {

    private static final Logger logger = Logger.getLogger(DataQueueAgent.class);
    /**
     * Numbers report items from 1 and rises with every item appended, so broker entries continue
     * the numbering after the submit entries.
     */
    private int documentCounter = 1;

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {

        try {
            logger.info("Data Queue agent running.");
            ImpersonationUtil.impersonate();
            StringBuffer sb = new StringBuffer();
            Calendar start = Calendar.getInstance();
            // Entries created more than a year ago fall outside the search window and are never
            // reported.
            start.add(Calendar.YEAR, -1); // roll back one year
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            // The whole time of day is reset, so the cutoff is yesterday at midnight.
            yesterday.set(Calendar.HOUR_OF_DAY, 0);
            yesterday.set(Calendar.MINUTE, 0);
            yesterday.set(Calendar.SECOND, 0);
            yesterday.set(Calendar.MILLISECOND, 0);


            // SUBMIT QUEUE SEARCH
            RoutingLogFilter filter = new RoutingLogFilter(start.getTime(), new Date());
            filter.setStatus(RoutingLogFilter.DeliveryStatus.NOTSENT);
            List<RoutingQueueInformationEntry> list = QueueService.getRoutingQueueStatus(filter);
            // A null or empty result from the queue service is simply skipped.
            if (list != null && list.size() > 0) {
                for (RoutingQueueInformationEntry entry : list) {
                    // For a run at 15:30, the cutoff is 00:00 of the previous day, so an entry
                    // created at 23:00 two days earlier is reported and one from 01:00 yesterday
                    // is not.
                    if (entry.getDateCreated() < yesterday.getTimeInMillis()) {
                        QueueLogEntry logEntry = null;
                        List<QueueLogEntry> logList = QueueService.getQueueLog(entry.getId());
                        // Only the first log entry the service returns supplies the error message
                        // and stack trace; with no log entries the item is reported without an
                        // error section.
                        if (logList != null && logList.size() > 0) {
                            logEntry = logList.get(0);
                        }
                        createItemReport(sb, entry, logEntry, false);
                    }
                }
            }

            // BROKER QUEUE SEARCH
            filter = new RoutingLogFilter(start.getTime(), new Date());
            // Same window and status as the submit search, but restricted to the broker queue.
            filter.setBrokerFilter(true);
            filter.setStatus(RoutingLogFilter.DeliveryStatus.NOTSENT);
            list = QueueService.getRoutingQueueStatus(filter);
            if (list != null && list.size() > 0) {
                for (RoutingQueueInformationEntry entry : list) {
                    if (entry.getDateCreated() < yesterday.getTimeInMillis()) {
                        // Broker items get null for the log entry, so their reports never include
                        // an error section.
                        createItemReport(sb, entry, null, true);
                    }
                }
            }

            // No email is sent when neither search produced an old undelivered entry.
            if (sb.length() > 0) {
                sendErrorReport(sb);
            }

            logger.info("Data Queue agent finished.");
        } catch (Exception ex) {
            logger.error(ex);
            // Any failure is logged and rethrown so Quartz marks the run as failed; impersonation
            // is still torn down in finally.
            throw new JobExecutionException(ex);
        } finally {
            ImpersonationUtil.destroy();
        }
    }

    /**
     * Builds one numbered block with type, iteration count, queue name, author, creation date and
     * target organization, plus the error message and stack trace when a log entry is given. It
     * then advances the counter and appends to the shared buffer.
     */
    private void createItemReport(StringBuffer sb, RoutingQueueInformationEntry entry, QueueLogEntry log, boolean isBrokerQueue) {

        String queueType = "Self Service Queue";
        if (isBrokerQueue) {
            queueType = "Broker Queue";
        }

        String s = documentCounter + ". " + entry.getDocumentType().toString();
        s += " (Iterations:" + entry.getIterationCount() + " - Queue:" + queueType + ") \n";
        s += "Author: " + entry.getFullname() + ".  Created on: " + LocaleUtil.formatDate(entry.getDateCreated()) + "\n";
        s += "Target GoPro: " + entry.getOrganizationName() + " \n\n";

        if (log != null) {
            s += "Error message: " + log.getMessage() + "\n";
            s += "Error stacktrace: \n";
            s += log.getStacktrace();
        }
        s += "\n\n\n";
        documentCounter++;
        sb.append(s);

    }

    /**
     * A failure while reading the config or resolving the host name is logged, and whatever was
     * built so far is returned, possibly an empty string.
     */
    private String createServerHeader() {
        String s = "";
        try {
            s += "Self Service url: " + SelfServiceEngine.getConfig("web.domain") + "\n";
            s += "Host name: " + InetAddress.getLocalHost().getHostName() + "\n\n";
        } catch (Exception ex) {
            logger.error(ex);
        }
        return s;
    }

    /**
     * A send failure is logged and not rethrown, so the job still finishes normally.
     */
    private void sendErrorReport(StringBuffer sb) {
        try {
            String subject = "Undelivered documents in routing queue";
            String body = createServerHeader() + sb.toString();
            AdminUtil.sendErrorReport(subject, body);
        } catch (CommunicationException ex) {
            logger.error("Error sending Routing queue Report", ex);
        }
    }
}
