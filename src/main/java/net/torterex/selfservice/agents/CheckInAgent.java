/*
 * Forces check-in of sub-documents that have stayed checked out longer than the configured number
 * of hours, then tells the holder by message. For each checked-out document past that limit,
 * execute queries the audit log for the holder's logins over the limit plus a buffer. It checks
 * the document in at once if there were none; otherwise it does so only when both the latest login
 * and the document's last change are older than the buffer. A successful check-in leads to
 * sendCheckinMessage, which builds a localized notice and sends it under the case's organization.
 * Impersonation starts before any service call and is always torn down in the finally block.
 */
package net.torterex.selfservice.agents;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CheckoutTicket;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.filters.AuditLogFilter;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This quartz job will force checkin of documents that have been checked out
 * for longer than the configured maximum number of hours.
 * 
 * If the user has not logged in during that time plus a 4 hour buffer, the document is checked in.
 * Otherwise the document is only checked in if the user's last login and the last modification
 * of the document are both older than 4 hours.
 */
public class CheckInAgent implements Job {
    /**
     * Hours used two ways: added to the limit to widen the login search window, and as the recency
     * threshold (4 * 60 = 240 minutes) for both the last login and the last modification.
     */
    private static final int HOUR_BUFFER = 4;

    private static final Logger logger = Logger.getLogger(CheckInAgent.class);

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        try {
            ImpersonationUtil.impersonate();
            // A missing or non-numeric value makes parseInt throw NumberFormatException, which
            // none of the catch clauses below handle, so it leaves execute after the finally block
            // runs.
            int maxCheckOutHours = Integer.parseInt(SelfServiceEngine.getConfig("agent.checkout.maxhours"));
            logger.debug("Max Checkout time is: " + maxCheckOutHours + " hours.");
            List<SubDocument> list = CaseService.getCheckedOutDocuments();
            for (SubDocument sub : list) {
                CheckoutTicket ticket = sub.getCheckoutTicket();
                // Milliseconds become whole minutes by integer division, which drops any
                // remainder; for example 150,000 ms gives 2 minutes.
                long checkedOutMinutes = (new Date().getTime() - ticket.getDateCheckedOut()) / 1000 / 60;
                long modifiedSinceMinutes = (new Date().getTime() - sub.getDateModified()) / 1000 / 60;
                // The comparison is strict; with maxhours 24 the document must be out for more
                // than 1440 minutes before anything else is checked.
                if (checkedOutMinutes > maxCheckOutHours * 60) {
                    // The filter keeps only LOGIN actions on USER data by the ticket holder.
                    AuditLogFilter filter = new AuditLogFilter();
                    filter.addAction(AuditLogEntry.Action.LOGIN);
                    filter.addDataType(AuditLogEntry.DataType.USER);
                    filter.addUserId(ticket.getUserId());
                    Calendar startDate = Calendar.getInstance();
                    // The window start is the limit plus the buffer before now; with maxhours 24
                    // it reaches back 28 hours.
                    startDate.add(Calendar.HOUR_OF_DAY, -(maxCheckOutHours + HOUR_BUFFER));
                    filter.setDateFilter(startDate.getTime(), new Date());
                    AuditLog auditLog = LogService.getAuditLog(filter);
                    if (auditLog.getEntries().size() == 0) {
                        // The user has not logged in in the specified timespan, checkin doc
                        if (CaseService.checkInDocument(ticket.getDocumentId())) {
                            logger.info("System has forced check-in for document: " + sub.getSubject()
                                    + ". It has been checked out for " + checkedOutMinutes
                                    + " minutes without modifications.");
                            User user = UserService.getUser(ticket.getUserId());
                            sendCheckinMessage(user, sub);
                        }
                    } else {
                        // The user has logged in, but how recently
                        long minuteThreshold = HOUR_BUFFER * 60;
                        // The audit log is known to be non-empty here, so the helper never returns
                        // its -1 empty marker on this path.
                        long minutesSinceLastLogin = minutesSinceLastLogin(auditLog);

                        // For example, a login 100 minutes ago is under the 240-minute threshold,
                        // so the document stays checked out even if it is untouched.
                        if (minutesSinceLastLogin < minuteThreshold) {
                            // The user has been active recently, don't check in the doc
                            logger.debug("Checking will not be forced on document " + sub.getSubject() + ".  The user was last active "
                                    + minutesSinceLastLogin + " minutes ago.");
                        } else if (modifiedSinceMinutes < minuteThreshold) {
                            // The document has been modified recently, don't check in the doc
                            logger.debug("Checking will not be forced on document " + sub.getSubject() + ".  The document was last modified "
                                    + modifiedSinceMinutes + " minutes ago.");
                        } else if (CaseService.checkInDocument(ticket.getDocumentId())) {
                            // The user has not logged in recently, and the doc has not been modified recently, checkin doc
                            logger.info("System has forced check-in for document: " + sub.getSubject()
                                    + ". It has been checked out for " + checkedOutMinutes
                                    + " minutes without modifications.");
                            User user = UserService.getUser(ticket.getUserId());
                            sendCheckinMessage(user, sub);
                        }
                    }
                }
            }
        } catch (SelfServiceException ex) {
            // Each of the three checked failure types is wrapped so Quartz sees a
            // JobExecutionException.
            throw new JobExecutionException(ex);
        } catch (CommunicationException ex) {
            throw new JobExecutionException(ex);
        } catch (MessageException ex) {
            throw new JobExecutionException(ex);
        } finally {
            // Runs on success and on every exception, so the impersonation begun at the top never
            // outlives the run.
            ImpersonationUtil.destroy();
        }
    }

    /**
     * Returns the smallest minute age among the entries, that is, the most recent login, or -1
     * when there are no entries.
     */
    private final long minutesSinceLastLogin(AuditLog log) {
        long lastLogin = -1;

        for (AuditLogEntry entry : log.getEntries()) {
            long minutesSinceLogin = (new Date().getTime() - entry.getTimestamp()) / 1000 / 60;
            if (lastLogin == -1) {
                lastLogin = minutesSinceLogin;
            } else if (minutesSinceLogin < lastLogin) {
                lastLogin = minutesSinceLogin;
            }
        }

        return lastLogin;
    }
    
    /**
     * Loads the message bundle for the user's locale when it is available, falling back to the
     * default bundle, and fills the subject and body templates from the user and the document. It
     * looks up the document's case to find its organization, and sends under the CaseReminders
     * mail preference with the case id.
     */
    private final void sendCheckinMessage(User user, SubDocument doc) throws CommunicationException, MessageException, SelfServiceException {
        String userLocale = user.getLocale();
        ResourceBundle rb = null;
        
        if (LocaleUtil.isAvailableLocale(userLocale)) {
            rb = LocaleUtil.getResourceBundle("portal.messages", userLocale);    
        } else {
            rb = LocaleUtil.getResourceBundle("portal.messages");
        }
        
        // Both the user and the document are passed to the translator, so either can supply
        // template values.
        List<BaseDocument> transObjects = Arrays.asList(new BaseDocument[] {user, doc});
        String subject = Translator.translate(transObjects, rb.getString("system.checkin.subject"));
        String message = Translator.translate(transObjects, rb.getString("system.checkin.body"));
        
        // Finds the organization of the document's case.
        BaseCase bc = CaseService.getCase(doc.getCaseId());
        Organization org = ConfigService.getOrganization(bc.getOrganizationId());
        
        // Sending the message
        Messenger.sendMessage(user, new SimpleMessage(subject, message), true, org, Organization.MailPreference.CaseReminders, bc.getId());
    }
}
