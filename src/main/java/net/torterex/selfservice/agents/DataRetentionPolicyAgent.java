/*
 * Purges cases older than a configured number of days, for every organization. execute acts only
 * when retention is enabled and the day count is positive. For each organization, doRetention
 * finds cases that are not yet deleted and were created before the cutoff. Attachments and
 * completed forms keep their record but get their content replaced by a retention PDF and are
 * flagged deleted; other sub-documents are deleted outright, and then the case itself is deleted.
 * The replacement PDF comes from a custom file in the engine's database when one is present,
 * otherwise from a bundled resource chosen by the default locale. Counters on the instance
 * accumulate the totals logged at the end.
 */
package net.torterex.selfservice.agents;

import is.hugvit.bird.BirdDatabase;
import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdFile;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.filters.DocumentFilter;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.SearchService;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DataRetentionPolicyAgent implements Job {

    private static final Logger logger = Logger.getLogger(DataRetentionPolicyAgent.class);
    /**
     * Name looked up in the engine's database; the stored file's filename must also be
     * retention.pdf for it to be used.
     */
    private static final String birdCustomPdfFileName = "retention";
    
    /**
     * Accumulated across all organizations in one run and only reported in the closing log line.
     */
    private int deletedCases = 0;
    private int deletedFiles = 0;

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        try {
            ImpersonationUtil.impersonate();
            logger.info("Data Retention Policy Agent running");
            // Only the value "true", in any letter case, enables the purge; otherwise the run just
            // logs and exits.
            if (isEnabled()) {
                int daysOfRetention = getRetentionDays();
                // Zero, negative and unparseable values (returned as -1) all skip the purge with a
                // warning.
                if (daysOfRetention > 0) {
                    logger.info(String.format("Data Retention Policy Agent running. Cases and files more than %d days old will be purged.", daysOfRetention));
                    
                    doRetention(daysOfRetention);
                    
                    logger.info(String.format("Agent completed. Deleted cases: %d, deleted documents: %d", deletedCases, deletedFiles));
                } else {
                    logger.warn("Data Retention Policy Agent days in misconfigured.  Please check selfservice-config.xml");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex);
            // Any failure is printed, logged and wrapped for Quartz; cases processed before the
            // failure stay deleted.
            throw new JobExecutionException(ex);
        } finally {
            ImpersonationUtil.destroy();
        }
    }

    private void doRetention(int daysOfRetention) throws SelfServiceException, CaseException, SaveConflictException {
        // Searching for all organizations
        List<Organization> organizationList = ConfigService.getOrganizations();
        for (Organization org : organizationList) {
            logger.info(String.format("Running retention agent for organization: %s", org.getSubject()));
            doRetention(daysOfRetention, org.getId());
        }
    }

    private void doRetention(int daysOfRetention, String organisationId) throws SelfServiceException, CaseException, SaveConflictException {
        Calendar calTo = Calendar.getInstance();
        // The cutoff keeps the current time of day; with 30 days, a run at 10:00 targets cases
        // created before 10:00 thirty days earlier.
        calTo.add(Calendar.DAY_OF_YEAR, -daysOfRetention);
    
        DateFormat df = LocaleUtil.getDateFormat();
    
        logger.info(String.format("Deleting cases and documents created before: %s", df.format(calTo.getTime())));
    
        DocumentFilter filter = new DocumentFilter();
        filter.addDocumentType(BaseCase.class);
        filter.setOrganizationId(organisationId);
        // Only cases not already marked deleted are selected, so a case is not processed again on
        // later runs.
        filter.setDeletionStatus(DocumentFilter.DeletionStatus.NOT_DELETED);
        filter.setCreatedDateTo(calTo.getTime());
    
        List<BaseDocument> caseList = SearchService.getDocuments(filter);

        // Loaded once per organization, and the same attachment's stream and size are given to
        // every document replaced below.
        Attachment replacementFile = getRetentionPDFFile();    

        logger.info(String.format("Found %d cases to be deleted.", caseList.size()));
        for (BaseDocument baseCase : caseList) {
            String refNumber = ((BaseCase) baseCase).getReferenceNumber();
            logger.info(String.format("\tCase %s, creation date: %s deleted by Data Retention Agent.", refNumber, df.format(baseCase.getDateCreated())));
               
            // Deleting any existing documents attached to the case
            List<SubDocument> caseDocuments = CaseService.getCaseDocuments(baseCase.getId(), false);
    
            if (caseDocuments.size() > 0) {
                logger.info(String.format("\tFound %d response documents for case %s that will be deleted.", caseDocuments.size(), refNumber));
                for (SubDocument sub : caseDocuments) {
                    // Attachments and completed forms are kept as flagged-deleted records with the
                    // placeholder content; every other sub-document type is removed. Both paths
                    // count toward deletedFiles.
                    if (sub instanceof Attachment || sub instanceof CompletedFormDocument) {
                        ExternalDocument doc = (ExternalDocument)sub;
                        doc.setStream(replacementFile.getStream());
                        doc.setFilesize(replacementFile.getFilesize());
                        doc.setDeleted(true);
                        CaseService.updateSubDocument(sub);
                    } else {
                        CaseService.deleteSubDocument(sub.getId());
                    }
                    logger.debug(String.format("Updating file %s (id=%s)", sub.getSubject(), sub.getId()));
                    deletedFiles++;
                }
            }

            // Deleting the case
            CaseService.deleteCase(baseCase.getId());
            deletedCases++;
        }
    } 

    /**
     * Prefers the custom file from the engine's database; failing that, it reads a bundled
     * resource picked by the default locale's language. Both IOException and BirdException are
     * wrapped as SelfServiceException.
     */
    private Attachment getRetentionPDFFile() throws SelfServiceException {
        try {
            BirdDatabase db = SelfServiceEngine.getBirdSession().getDatabase();
            BirdFile pdfFile = db.getFileByName(birdCustomPdfFileName);
            // Both the name lookup and a case-insensitive filename of retention.pdf must match;
            // otherwise the bundled file is used.
            if (pdfFile != null && "retention.pdf".equalsIgnoreCase(pdfFile.getFilename())) {
                logger.info(String.format("Found Custom PDF Retention file (%s) in BIRD files", birdCustomPdfFileName));
                Attachment att = new Attachment();
                InputStream body = pdfFile.getBody();
                // The body stream is closed in finally even if reading it fails.
                try {
                    att.setStream(IOUtils.toByteArray(body));
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
                att.setFilesize(att.getStream().length);
                return att; 
            } else {
                Locale defaultLocale = LocaleUtil.getDefaultLocale();
                logger.info("Default Language Code .. " + defaultLocale.getLanguage());
                
                // English is the default; only a default-locale language of "is" selects the other
                // bundled file.
                String internalPdfFileName = "retention.en.pdf";
                if(defaultLocale != null && "is".equalsIgnoreCase(defaultLocale.getLanguage())) {
                    internalPdfFileName = "retention.is.pdf";
                }
                logger.info(String.format("No Custom PDF Retention file found in BIRD files. Using internal file %s", internalPdfFileName));

                InputStream in = null;
                try {
                    in = DataRetentionPolicyAgent.class.getResourceAsStream("files/"+internalPdfFileName);
                    // A missing resource yields null, which is turned into a SelfServiceException
                    // so the job fails rather than writing empty content.
                    if (in == null) {
                        throw new SelfServiceException(String.format("Could not load PDF retention file \"%s\" from JAR file!", internalPdfFileName));
                    }

                    Attachment att = new Attachment();
                    att.setStream(IOUtils.toByteArray(in));
                    att.setFilesize(att.getStream().length);
                    return att;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        } catch (BirdException ex) {
            throw new SelfServiceException(ex);
        }
    }

    private boolean isEnabled() {
        return "true".equalsIgnoreCase(SelfServiceEngine.getConfig("data.retention.enabled"));
    }

    /**
     * Returns -1 when the setting is missing or not an integer, for example "30d"; the caller
     * treats that like zero.
     */
    private int getRetentionDays() {
        String days = SelfServiceEngine.getConfig("data.retention.days");
        try {
            return Integer.parseInt(days);
        } catch (Exception ex) {
            logger.warn("DATA_RETENTION_DAYS is not properly set in the selfservice-config.xml file.");
            return -1;
        }
    }
}
