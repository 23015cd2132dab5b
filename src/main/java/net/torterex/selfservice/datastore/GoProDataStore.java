package net.torterex.selfservice.datastore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.torterex.gdf.data.FlexibleDataRowType;
import net.torterex.gdf.data.IResponseObjectType;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;

/**
 * Shared helpers for GoPro datastores: status change detection and per-type sync times stored as
 * organization metadata.
 */
public abstract class GoProDataStore extends BaseDataStore {

    //our logger.
    private static final Logger logger = Logger.getLogger(GDFDataStore.class);
    /**
     * Tried first for the modified column. It expects a time zone offset. The plain ISO format
     * below is the fallback.
     */
    protected static final SimpleDateFormat dfIso = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern());

    public GoProDataStore() throws SelfServiceException {
        super();
    }

    protected enum LocalType {

        CASE, MEMO, ATTACHMENT, RESPONSE_DOCUMENTS, FOLDER
    }

    /**
     * Parse the rows that we got from the remote system and populate the
     * updated document elements. Returns the most recent document modified
     * date/time which is used for updating sync times in the database for the
     * next call.
     *
     * @param map Map to load updated documents into, i.e, documents with
     * changed statuses will end up in the Map.
     * @param remoteUpdatedDocuments Collection of rows that we got from the
     * remote system.
     * @param organization Organization the rows belong to
     * @return the most recent modified date found in the rows, or null if none
     * @throws SelfServiceException
     */
    protected java.util.Date populateUpdatedDocuments(Map<BaseDocument, String> map, FlexibleDataRowType[] remoteUpdatedDocuments, Organization organization) throws SelfServiceException {

        // Each document kind is checked against its own status list, loaded once per call.
        StatusList caseStatusList = (StatusList) ConfigService.getList(StatusList.CASES);
        StatusList memoStatusList = (StatusList) ConfigService.getList(StatusList.MEMOS);
        StatusList fileStatusList = (StatusList) ConfigService.getList(StatusList.ATTACHMENTS);
        StatusList emailStatusList = (StatusList) ConfigService.getList(StatusList.EMAILS);

        java.util.Date latestModifiedDate = null;
        SimpleDateFormat isoDateFormat = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_FORMAT.getPattern());

        for (FlexibleDataRowType row : remoteUpdatedDocuments) {

            String documentId = row.getID();
            // Column 0 holds the remote status name and column 1 the modified date.
            String statusName = row.getColumnValue(0);

            java.util.Date dateModified = null;

            try {
                synchronized (dfIso) {
                    dateModified = dfIso.parse(row.getColumnValue(1));
                }
            } catch (ParseException ex) {
                try {
                    dateModified = isoDateFormat.parse(row.getColumnValue(1));
                } catch (ParseException exx) {
                    // A row whose date matches neither format is logged. It is still checked for a
                    // status change.
                    logger(3, organization.getSubject() + " invalid date in column: " + row.getColumnValue(1));  //remote system responded with invalid date in the "modified" column.
                }
            }

            // Every row with a parseable date counts toward the latest date, even rows with no
            // status, so the sync time still advances.
            if (dateModified != null) {
                //set the latest modified date in case there are no statuses
                if (latestModifiedDate == null) {
                    latestModifiedDate = dateModified; //set the latest.
                } else if (dateModified.after(latestModifiedDate)) {
                    latestModifiedDate = dateModified;
                }
            }

            if (!StringUtil.isValid(statusName)) {
                continue;
            }

            // 1005 = case, 1045 = internal case, 1028 = memo, 1025 = external document, 1024 = email
            if ((row.getDocumentType() == 1005) || (row.getDocumentType() == 1045)) {

                BaseCase bc = CaseService.getCaseByGoProId(documentId, organization.getId());

                if (bc != null) {
                    StatusListItem current = (StatusListItem) caseStatusList.getListItem(bc.getStatusId());

                    // Rows whose status matches the local one by subject or alias are skipped.
                    if (isUpdatedStatus(current, statusName)) {
                        // Form cases are reported only once sent. Other cases are reported
                        // whenever their status differs.
                        if (bc instanceof FormCase) {
                            if (((FormCase) bc).isSent()) {
                                map.put(bc, statusName);
                            }
                        } else {
                            map.put(bc, statusName);
                        }

                    }
                }
            } else if (row.getDocumentType() == 1028) {

                SubDocument sub = CaseService.getSubDocumentByGoProId(documentId);

                if (sub != null) {
                    StatusListItem current = (StatusListItem) memoStatusList.getListItem(sub.getStatusId());

                    if (isUpdatedStatus(current, statusName)) {
                        map.put(sub, statusName);
                    }
                }
            } else if (row.getDocumentType() == 1025) {

                SubDocument sub = CaseService.getSubDocumentByGoProId(documentId);

                if (sub != null) {
                    StatusListItem current = (StatusListItem) fileStatusList.getListItem(sub.getStatusId());

                    if (isUpdatedStatus(current, statusName)) {
                        map.put(sub, statusName);
                    }
                }
            } else if (row.getDocumentType() == 1024) {

                SubDocument sub = CaseService.getSubDocumentByGoProId(documentId);

                if (sub != null) {
                    StatusListItem current = (StatusListItem) emailStatusList.getListItem(sub.getStatusId());

                    if (isUpdatedStatus(current, statusName)) {
                        map.put(sub, statusName);
                    }
                }
            }
        }

        // Null when the array is empty or no row had a parseable date.
        return latestModifiedDate;
    }

    /**
     * Changed only when the remote name matches neither the subject nor the alias, ignoring case.
     * A null local status or a blank remote name counts as unchanged.
     */
    protected boolean isUpdatedStatus(StatusListItem currentStatus, String remoteStatus) {
        if ((currentStatus == null) || !StringUtil.isValid(remoteStatus)) {
            return false;
        }

        if (remoteStatus.equalsIgnoreCase(currentStatus.getSubject())) {
            return false;
        }

        if (remoteStatus.equalsIgnoreCase(currentStatus.getAlias())) {
            return false;
        }

        //if none match, then it is updated.
        return true;
    }

    /**
     * Set the last sync time for a given object type in the metadata table. If
     * successful it will update our database.
     *
     * @param documentType LocalType that we are updating.
     * @param org Organization that we are updating
     * @param syncTime long value that reflects the last sync time for this
     * object
     */
    protected final void updateSyncTime(LocalType documentType, Organization org, long syncTime) throws SelfServiceException {

        // CASE gives "sync.case" and RESPONSE_DOCUMENTS gives "sync.response_documents".
        String dataKey = "sync." + documentType.toString().toLowerCase(); //ie. sync.case, sync.memo etc.

        MetaData meta = org.getMetaDataByKey(dataKey);

        // Without an existing metadata row nothing is written. getLastSyncTime creates that row on
        // first use.
        if (meta != null) {
            // The update is written only when the value differs. The stored value must parse as a
            // long.
            if (Long.valueOf(meta.getValue()) != syncTime) {
                meta.setValue(String.valueOf(syncTime));
                ConfigService.updateMetaData(meta);
                logger.debug(String.format("Metadata updated: %s, value: %s", dataKey, String.valueOf(syncTime)));
            }
        }
    }

    /**
     * Retrieve the last sync time for a given sync type. If there are no sync
     * times available, the creation date of the organization is used.
     *
     * @param documentType LocalType we are retrieving for
     * @param org Organization we are retrieving for
     * @return last sync time, or the organization creation time if not synced before.
     */
    protected final long getLastSyncTime(LocalType documentType, Organization org) throws GoProDataStoreException {

        try {
            //default is org creation time
            long lastSyncTime = org.getDateCreated();
            //try to get the sync date
            String dataKey = "sync." + documentType.toString().toLowerCase();

            MetaData meta = org.getMetaDataByKey(dataKey);

            if (meta != null) {
                try {
                    // A non-numeric stored value falls back to the organization's creation time
                    // and is left unchanged.
                    lastSyncTime = Long.valueOf(meta.getValue());
                } catch (NumberFormatException ex) {
                    logger(2, "Invalid sync time for " + documentType.toString() + " and " + org.getSubject());
                }
            } else {
                //we do not have one. Create it with the DateCreated() and return that.
                meta = new MetaData(dataKey, String.valueOf(lastSyncTime));
                // First use creates the row, seeded with the creation time, so updateSyncTime
                // finds it later.
                meta.setDirty(true);
                meta.setReferenceId(org.getId());
                // Added to the in-memory list so later lookups on this same Organization see it
                // without a reload.
                org.getMetadata().add(meta); //refresh the memory entity
                ConfigService.createMetaData(meta);
            }

            return lastSyncTime;
        } catch (SelfServiceException ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Returns the largest getDateModified value in the list, or 0 for an empty list.
     */
    protected final long getNewestDocumentDate(List<? extends SubDocument> documentList) {

        long time = 0;

        for (SubDocument doc : documentList) {
            if (doc.getDateModified() > time) {
                time = doc.getDateModified();
            }
        }

        return time;
    }

    /**
     * Returns the id of the first item whose subject or alias matches, ignoring case, or null if
     * none does.
     */
    protected String getStatusId(net.torterex.selfservice.data.List statusList, String statusName) {
        for (ListItem statusItem : statusList.getListItems()) {
            if (statusItem.getSubject().equalsIgnoreCase(statusName) || statusItem.getAlias().equalsIgnoreCase(statusName)) {
                return statusItem.getId();
            }
        }

        return null;
    }

    /**
     * Resolve the secondary parent document ID by finding out if our parent
     * case has any child cases that the server document is linked to.
     *
     * @param parentCase Parent case that this is coming from
     * @param doc The document object from the remote datastore
     * @return Parent document id
     * @throws SelfServiceException
     */
    protected String resolveSecondaryParentId(BaseCase parentCase, IResponseObjectType doc) throws SelfServiceException {

        // Only sent FormCase children are candidates. Returns the local id of the child whose
        // GoPro id equals the document's parent id, or null.
        List<BaseCase> childCases = CaseService.getCasesByParentId(parentCase.getId());

        if (!childCases.isEmpty()) {
            //iterate through them and see if any of them match.
            for (BaseCase childCase : childCases) {
                if ((childCase instanceof FormCase) && childCase.isSent()) {
                    if (doc.getParentID().equals(childCase.getGoProId())) {
                        return childCase.getId();
                    }
                }
            }
        }

        return null;
    }
}
