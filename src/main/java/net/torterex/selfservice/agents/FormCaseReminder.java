/*
 * Scheduled Quartz job that emails a reminder to the creator of each unsent form case that has
 * gone unmodified for a configured number of hours. execute reads a stored last-run stamp and
 * searches for form cases modified within a window that reaches back from that stamp. It filters
 * the results through isReminderNeeded, hands the rest to processCaseList for sending, and then
 * stores the run's start time as the new stamp. Each successful reminder is recorded as case
 * metadata under the user.reminder key, and isReminderNeeded rejects any case that already has
 * that entry.
 */
package net.torterex.selfservice.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.filters.DocumentFilter;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.SearchService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public final class FormCaseReminder implements Job {

    /**
     * Reminder age threshold in hours, shared by all instances; it starts at 48 and the
     * constructor overwrites it with the configured value.
     */
    private static int CASE_AGE_IN_HOURS = 48;
    /**
     * Config key under which the last-run time is stored as a decimal millisecond count.
     */
    private static final String lastRunConfigKey = "agent.formreminder.lastrun";
    /**
     * Metadata key marking a case as already reminded; processCaseList writes it and
     * isReminderNeeded checks for it.
     */
    private static final String METAKEY = "user.reminder";
    private static final Logger logger = Logger.getLogger(FormCaseReminder.class);

    public FormCaseReminder() {
        // Each construction re-reads the configured age into the static field. getCaseReminderAge
        // falls back to 48 when the setting is missing or not an integer.
        CASE_AGE_IN_HOURS = getCaseReminderAge();
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ImpersonationUtil.impersonate();
            // Captured before the search, so the stamp saved at the end marks when this run began
            // rather than when it ended.
            Date runTimeStart = new Date();
            logger.info("Case age used from config: " + CASE_AGE_IN_HOURS + " hours.");
            
            ConfigEntry entry = getStamp();
            // getLastStamp parses the stored value with Long.parseLong, so it must be a plain
            // millisecond count.
            Calendar lastRunDate = getLastStamp(entry);

            Calendar startingDate = Calendar.getInstance();
            startingDate.setTime(lastRunDate.getTime());
            // The window starts age plus 24 hours before the last run. With age 48 and a last run
            // at time T, cases modified after T minus 72 hours are fetched. That covers every case
            // that crossed the 48-hour threshold since T (those modified after T minus 48 hours),
            // with 24 hours to spare.
            startingDate.add(Calendar.HOUR_OF_DAY, -(CASE_AGE_IN_HOURS + 24));
            

            logger.info(String.format("Last successful run finished at %s", lastRunDate.getTime().toGMTString()));
            logger.info(String.format("Get cases modified after %s", startingDate.getTime().toGMTString()));

            DocumentFilter filter = new DocumentFilter();
            filter.addDocumentType(FormCase.class);
            filter.setDeletionStatus(DocumentFilter.DeletionStatus.NOT_DELETED);
            filter.setCaseTemplateId(FormCase.CASETEMPLATE_ID);
            filter.setModifiedDateFrom(startingDate.getTime());

            List<BaseDocument> caseList = SearchService.getDocuments(filter);

            logger.info(String.format("Case list size to examine: %d", caseList.size()));

            List<FormCase> reminderList = new ArrayList<FormCase>();

            // Only non-deleted FormCase results are examined; any other document type in the list
            // is skipped.
            for (BaseDocument bc : caseList) {
                if (!bc.isDeleted()) {
                    if (bc instanceof FormCase) {
                        if (isReminderNeeded((FormCase) bc)) {
                            reminderList.add((FormCase) bc);
                        }
                    }
                }
            }
                  
            if (reminderList.size() > 0) {
                processCaseList(reminderList);
            }

            // The stamp is written only after processCaseList returns. If sending throws, the
            // stamp stays unchanged and the next run searches the same window again, while cases
            // already reminded are excluded by their metadata.
            entry.setValue(String.valueOf(runTimeStart.getTime()));
            updateStamp(entry);

            // The logged count is the number of cases selected for a reminder, including any for
            // which sendMessage returned false.
            logger.info(String.format("Form Case reminder finised. Sent %d notifications", reminderList.size()));

        } catch (SelfServiceException ex) {
            logger.error(ex);
            throw new JobExecutionException(ex);
        } catch (MessageException ex) {
            logger.error(ex);
            throw new JobExecutionException(ex);
        } catch (CommunicationException ex) {
            logger.error(ex);
            throw new JobExecutionException(ex);
        }finally{
            // Runs whether the job succeeds or throws, pairing with the impersonate call made at
            // the start.
            ImpersonationUtil.destroy();
        }
    }

    /**
     * Sends one reminder per case to the case's creator, localized to that user, and records a
     * metadata entry only for cases whose send reports success.
     */
    private synchronized void processCaseList(List<FormCase> caseList) throws MessageException, CommunicationException, SelfServiceException {

        for (FormCase fc : caseList) {

            User author = UserService.getUser(fc.getCreatedById());
            FormTemplate ft = FormService.getFormTemplate(fc.getFormtemplateId(), false);

            ResourceBundle rb = null;
            // Uses the author's locale bundle when LocaleUtil reports it available, otherwise the
            // default bundle.
            if (LocaleUtil.isAvailableLocale(author.getLocale())) {
                rb = LocaleUtil.getResourceBundle("portal.messages", author.getLocale());
            } else {
                rb = LocaleUtil.getResourceBundle("portal.messages");
            }
            // Subject and body templates come from the bundle, and Translator fills them using the
            // case, its form template and the author as sources.
            String subject = Translator.translate(Arrays.asList(new BaseDocument[]{fc, ft, author}), rb.getString("case.reminder.subject"));
            String body = Translator.translate(Arrays.asList(new BaseDocument[]{fc, ft, author}), rb.getString("case.reminder.body"));

            Message reminder = new Message();
            reminder.setSubject(subject);
            reminder.setBody(body);
            reminder.setTemplateKey("case.reminder");
            reminder.setRecipientId(author.getId());
            reminder.setSenderName("GoPro Case Agent");
            reminder.setParentId(fc.getId());
            
            Organization org = ConfigService.getOrganization(fc.getOrganizationId());
            
            logger.info(String.format("Sending reminder to user %s for application \"%s\"", author.getFullname(), fc.getSubject()));
            
            // Only a true result leads to the metadata entry; a false result leaves the case
            // eligible again on a later run.
            if (Messenger.sendMessage(author, reminder, org, Organization.MailPreference.CaseReminders)) {
                MetaData meta = new MetaData();
                meta.setKey(METAKEY);
                meta.setUserId(fc.getCreatedById());
                meta.setReferenceId(fc.getId());
                // Stores the time the reminder was recorded, in milliseconds.
                meta.setValue(String.valueOf(Calendar.getInstance().getTimeInMillis()));

                ConfigService.createMetaData(meta);
            }
        }
    }

    /**
     * True only when all of these hold: the case is neither deleted nor sent, its last
     * modification is more than CASE_AGE_IN_HOURS before now, and the case loaded from CaseService
     * has no user.reminder metadata. With age 48, a case modified 49 hours ago passes the age
     * test; one modified exactly 48 or 47 hours ago does not, because the comparison is strict.
     */
    private synchronized boolean isReminderNeeded(FormCase fc) throws SelfServiceException {
        if (!fc.isDeleted() && ! fc.isSent()) {
            Calendar lastModified = Calendar.getInstance();
            lastModified.setTimeInMillis(fc.getDateModified());

            Calendar dateLimit = Calendar.getInstance();
            dateLimit.add(Calendar.HOUR_OF_DAY, -CASE_AGE_IN_HOURS);

            if (dateLimit.getTimeInMillis() > lastModified.getTimeInMillis()) {
                BaseCase bc = CaseService.getCase(fc.getId());

                // If CaseService returns null, the method falls through to false.
                if (bc != null) {
                    MetaData meta = bc.getMetaDataByKey(METAKEY);

                    if (meta == null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private Calendar getLastStamp(ConfigEntry entry) throws SelfServiceException {
        long stamp = Long.parseLong(entry.getValue());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(stamp);
        return cal;
    }

    private synchronized void updateStamp(ConfigEntry entry) throws SelfServiceException {
        try {
            ConfigService.updateConfig(entry);
        } catch (ConfigException ex) {
            throw new SelfServiceException(ex);
        }
    }


    /**
     * Returns the stored last-run entry. When the key is absent, it creates and saves a hidden
     * entry in the agent section holding a fixed early time, so the first run's window starts far
     * in the past.
     */
    private synchronized ConfigEntry getStamp() throws SelfServiceException {
        try {
            ConfigEntry entry = ConfigService.getConfigByKey(lastRunConfigKey);

            if (entry != null) {
                return entry;
            } else {

                Calendar cal = Calendar.getInstance();
                cal.set(2000, 0, 1, 0, 0);

                entry = new ConfigEntry();
                entry.setKey(lastRunConfigKey);
                entry.setVisible(false);
                entry.setValue(String.valueOf(cal.getTimeInMillis()));
                entry.setSection("agent");

                ConfigService.createConfig(entry);
                return entry;
            }

        } catch (ConfigException ex) {
            throw new SelfServiceException(ex);
        }
    }
    
    /**
     * Reads agent.casereminder.hours as an integer. A null or non-numeric value makes parseInt
     * throw, which is caught and yields 48; for example, "abc" gives 48.
     */
    private int getCaseReminderAge() {
        String hours = SelfServiceEngine.getConfig("agent.casereminder.hours");
        
        try {
            return Integer.parseInt(hours);
        } catch (Exception ex) {
            logger.warn("AGENT_CASE_REMINDER_HOURS is not properly set in the selfservice-config.xml file.");
            return 48;
        }
    }

}
