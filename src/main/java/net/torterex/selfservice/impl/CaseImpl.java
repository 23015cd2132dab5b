/*
 * Implements the case engine: creating, reading, updating, cloning and soft-deleting cases and
 * their sub-documents (memos, external documents, emails), plus case templates, document check-out
 * and access control lists. Writes follow a fixed sequence: validation, default status assignment,
 * template hook-ins before the store call, the storage write through the dalc object, then access
 * control, audit logging, routing queue entries and the hook-ins that run after the save. Reads
 * fetch rows for the context user's id, then add statuses, metadata and access control, loaded in
 * one bulk query where a list is returned. Form cases get extra handling driven by their form
 * template: case flow, re-submission, re-opening when the template's resend status is reached, and
 * holding responses while a signature is pending.
 */
package net.torterex.selfservice.impl;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.util.UID;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.activation.MimetypesFileTypeMap;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ICaseEngine;
import net.torterex.selfservice.ICaseProcessHookIn;
import net.torterex.selfservice.IConfigEngine;
import net.torterex.selfservice.IFormCaseProcessHookIn;
import net.torterex.selfservice.IFormEngine;
import net.torterex.selfservice.IFormQuery;
import net.torterex.selfservice.IQueueEngine;
import net.torterex.selfservice.ITargetGroupEngine;
import net.torterex.selfservice.IUserEngine;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.MessageHelper;
import net.torterex.selfservice.dalc.CaseDalc;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseList;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.CheckoutTicket;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.EmailAttachment;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.IAccessControlled;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.exceptions.HookInException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.exceptions.VirusScannerException;
import net.torterex.selfservice.filters.CaseListFilter;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.hookins.SubjectHookin;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.VirusScanService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.ReferenceNumberGenerator;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Extends BaseImpl, from which it inherits getUserContext, logAction, validateAccessControl, the
 * metadata helpers and the throwIfNull/throwIfNotValid guards used throughout. The collaborating
 * engines are fetched once in initialize and kept in the fields below for the life of the
 * instance.
 */
public class CaseImpl extends BaseImpl implements ICaseEngine {

    private static final Logger logger = Logger.getLogger(CaseImpl.class);
    /**
     * Metadata key looked up on a form template. A non-deleted entry with a valid value makes the
     * pre- and post-save steps run a SubjectHookin built from that value.
     */
    private static final String CaseNameHookin = "ComputedCaseNameHookin";
    /**
     * Metadata key on a form template. When its value is exactly "true", that value becomes the
     * prefix flag passed to SubjectHookin.
     */
    private static final String UseCaseNamePrefix = "ComputedCaseNamePrefix";
    protected IConfigEngine configEngine;
    protected IUserEngine userEngine;
    protected IFormEngine formEngine;
    protected IQueueEngine queueEngine;
    protected ITargetGroupEngine targetgroupEngine;
    /**
     * Storage access for cases, sub-documents, templates, check-out tickets, access control and
     * most metadata. Some metadata writes go through the config engine instead.
     */
    protected CaseDalc dalc;

    /**
     * Runs initialize at construction, so a new instance has its engines and storage object set
     * before any method is called.
     */
    public CaseImpl() throws SelfServiceException {
        initialize();
    }

    /**
     * Calls the base initialization first, then creates a fresh storage object and obtains each
     * collaborating engine from EngineFactory.
     */
    @Override
    protected void initialize() throws SelfServiceException {
        super.initialize();
        this.dalc = new CaseDalc();
        this.configEngine = EngineFactory.getConfigEngine();
        this.userEngine = EngineFactory.getUserEngine();
        this.formEngine = EngineFactory.getFormEngine();
        this.queueEngine = EngineFactory.getQueueEngine();
        this.targetgroupEngine = EngineFactory.getTargetGroupEngine();
    }

    /**
     * Validates and inserts a new case, then stores its access control, audit entry, routing
     * entry, sub-documents and metadata in that order. Template hook-ins run before the insert and
     * again after the sub-documents are saved. Case fields may be adjusted along the way: the
     * subject is truncated, template, status and modifier are defaulted, and a parent form case
     * can pass on access control and collaboration metadata. Infected attachments do not stop the
     * case from being stored; they are skipped and reported together at the end.
     */
    @Override
    public void createCase(BaseCase bc) throws CaseException, SelfServiceException {
        throwIfNull(bc, "Case is null");
        try {
            throwIfNotValid(bc.getSubject(), "Case subject is missing");
            throwIfNotValid(bc.getOrganizationId(), "Case organization is missing");

            // Subjects over 255 characters are cut, not rejected. A 300-character subject is
            // stored as its first 255 characters.
            if (bc.getSubject().length() > 255) {
                bc.setSubject(bc.getSubject().substring(0, 255));
            }

            // Validate URN length
            assertStringLength(bc.getGoProCaseNumber(), 36);

            // The context user is needed below when inheriting a parent's access control and
            // collaboration metadata. The GoPro case number above is limited to 36 characters by
            // assertStringLength.
            BirdUserPrincipal userContext = getUserContext();
            validateAccessControl(bc);

            // A company id makes this a company case. The company must then exist, and a form case
            // also needs a contact that exists.
            boolean isCompanyCase = isValid(bc.getCompanyId());

            // Form cases need an owner; other cases need at least one of owner, target group or
            // company. For example, a Case with only a target group id passes if that group is
            // found.
            if (bc instanceof FormCase) {
                throwIfNotValid(bc.getCreatedById(), "Case owner is missing");
            } else if (bc instanceof Case) {
                boolean isUserCase = isValid(bc.getCreatedById());
                boolean isTargetGroupCase = isValid(((Case) bc).getTargetGroupId());

                if (!(isUserCase || isTargetGroupCase || isCompanyCase)) {
                    throw new CaseException("Either userId, targetgroupId or companyId must be defined.");
                }
                if (isTargetGroupCase) {
                    // The target group is loaded only to confirm that it exists.
                    TargetGroup tg = this.targetgroupEngine.getTargetGroup(((Case) bc).getTargetGroupId(), false);
                    throwIfNull(tg, "The specified targetgroup is invalid");
                }
            }

            // Validate company and related contact if applicable
            if (isCompanyCase) {
                if (this.userEngine.getCompany(bc.getCompanyId()) == null) {
                    throw new CaseException("Invalid Company Id for the Case");
                }
                if (bc instanceof FormCase) {
                    throwIfNotValid(bc.getContactId(), "The contact Id is missing");
                    if (this.userEngine.getContact(bc.getContactId()) == null) {
                        throw new CaseException("Invalid Contact Id for the case");
                    }
                }
            }

            // Validate case template
            if (bc instanceof FormCase) {
                // Form cases are forced onto the shared form case template, whatever was set.
                // Other cases must name an existing template other than that one. Using it raises
                // IllegalArgumentException, which the catch below turns into CaseException.
                bc.setCaseTemplateId(FormCase.CASETEMPLATE_ID);
            } else {
                String caseTemplateId = bc.getCaseTemplateId();
                throwIfNotValid(caseTemplateId, "The casetemplate Id is missing");
                if (caseTemplateId.equals(FormCase.CASETEMPLATE_ID)) {
                    throw new IllegalArgumentException("This case template cannot be used by normal cases.");
                }
                CaseTemplate ct = getCaseTemplate(caseTemplateId);
                throwIfNull(ct, "The selected Case Template was not found");
            }

            // Verify parent Id
            if (bc instanceof FormCase && isValid(((FormCase) bc).getParentId())) {
                // A form case with a parent id inherits from the parent case. getCase must be able
                // to resolve that parent for the current user, otherwise the call fails.
                BaseCase parentCase = getCase(((FormCase) bc).getParentId());
                if (parentCase == null) {
                    throw new SelfServiceException("Invalid Parent Id!");
                }

                // Access control from a parent form case is copied unchanged. From any other
                // parent, each non-role entry that is not for the current user is set to READ
                // before it is added. For example, a parent entry giving user B WRITE becomes READ
                // on the child, while the current user's own entry keeps its bitmask.
                if (parentCase instanceof FormCase) {
                    bc.getAccessControlList().addAll(parentCase.getAccessControlList());
                } else {
                    for (AccessControl updatedAcl : parentCase.getAccessControlList()) {
                        // Lower permissions to READ for everyone except roles and the current user
                        if (!(updatedAcl.getEntityType().equals(AccessControl.AccessControlType.ROLE))) {
                            if (!updatedAcl.getEntityId().equals(userContext.getUserId())) {
                                updatedAcl.setBitmask(AccessControl.Permission.READ.getValue());
                            }
                        }
                        bc.getAccessControlList().add(updatedAcl);
                    }
                }

                // Sharing carries over only from a parent form case that is itself shared.
                if (parentCase instanceof FormCase && ((FormCase) parentCase).isShared()) {
                    ((FormCase) bc).setShared(true);
                }

                // Collaboration tasks
                for (MetaData meta : parentCase.getMetadata()) {
                    // Each collaborator on the parent other than the current user is added to the
                    // child with a submit flag. For example, if the parent lists collaborators A
                    // and B and the current user is A, the child gets collaboration.user and
                    // collaboration.submit entries for B only.
                    if ("collaboration.user".equals(meta.getKey())
                            && !meta.getUserId().equals(userContext.getUserId())) {
                        bc.getMetadata().add(new MetaData("collaboration.user", meta.getValue(), meta.getUserId()));
                        bc.getMetadata().add(new MetaData("collaboration.submit", "true", meta.getUserId()));
                    }
                }
                // Collaboration: If user started the case and original creator co-operates into the case, the original creator should have the same forward permission
                if (!parentCase.getCreatedById().equals(bc.getCreatedById()) && parentCase instanceof FormCase) {
                    // When the user engine returns null for the parent author, no metadata is
                    // added for the author.
                    User parentAuthor = this.userEngine.getUser(parentCase.getCreatedById());
                    if (parentAuthor != null) {
                        bc.getMetadata().add(new MetaData("collaboration.user", parentAuthor.getFullname(), parentCase.getCreatedById()));
                        bc.getMetadata().add(new MetaData("collaboration.submit", "true", parentCase.getCreatedById()));
                    }
                }
            }

            checkDocumentId(bc);

            // A missing status gets the case list's default. A given status is kept only if it is
            // in the case status list; otherwise it is also replaced by the default. Both paths
            // throw when no default status is configured.
            if (!isValid(bc.getStatusId())) {
                setDocumentStatus(bc);
            } else {
                validateDocumentStatus(bc);
            }

            if (bc instanceof FormCase) {
                throwIfNotValid(((FormCase) bc).getFormtemplateId(), "Formtemplate Id must be defined for FormCases");
            }

            throwIfNotValid(bc.getStatusId(), "Case status is missing, no default Case Status is set.");

            // The organization is needed later to decide routing through createQueueEntry, so an
            // unknown id fails here before anything is written.
            Organization org = this.configEngine.getOrganization(bc.getOrganizationId());
            if (org == null) {
                throw new CaseException("Invalid Organization Id for Case");
            }

            // Without an explicit modifier, the creator is recorded as the first modifier.
            if (!isValid(bc.getModifiedById())) {
                bc.setModifiedById(bc.getCreatedById());
            }

            // Pre-save hook-ins run before the insert, so any changes they make to the case object
            // become part of the inserted row.
            if (bc instanceof FormCase) {
                doPreSaveFormCase(null, (FormCase) bc);
            } else if (bc instanceof Case) {
                doPreSaveCase(null, (Case) bc);
            }

            // Holding this instance's monitor across number generation and the insert stops
            // concurrent createCase calls on the same engine from interleaving between reading the
            // serial number entry and inserting.
            synchronized (this) {
                String caseReferenceNumber = createReferenceNumber();
                bc.setReferenceNumber(caseReferenceNumber);
                this.dalc.createCase(bc);
            }

            // These steps use the case id after the insert, so they must follow it. A routing
            // entry is created only when createQueueEntry's rules allow it.
            saveAccessControl(bc.getId(), bc.getAccessControlList());
            logAction(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.CREATE);
            createQueueEntry(bc, org);

            // Virus scan failures are collected here instead of being thrown at once, so the
            // remaining sub-documents are still saved.
            List<SelfServiceException> sExceptions = new ArrayList();
            for (SubDocument doc : bc.getSubDocuments()) {
                doc.setCaseId(bc.getId());
                // The case's personal-sensitive flag can only raise a sub-document's flag; a
                // document already marked stays marked.
                if (!doc.isPersonalSensitive() && bc.isPersonalSensitive()) {
                    doc.setPersonalSensitive(bc.isPersonalSensitive());
                }
                // A missing creator falls back to the case creator, which createSubDocument
                // requires.
                if (!isValid(doc.getCreatedById())) {
                    doc.setCreatedById(bc.getCreatedById());
                }

                // If the parent case has been completed, completed stamp must also be set
                if (bc.isSent()) {
                    // Each sub-document of a sent case gets the current time as its completion
                    // stamp. Its creator becomes the completer when none is given.
                    doc.setDateCompleted(new Date().getTime());
                    if (!isValid(doc.getCompletedById())) {
                        doc.setCompletedById(doc.getCreatedById());
                    }
                }

                boolean isVirusFound = false;

                // Only attachments are scanned. A scan failure sets isVirusFound, so that document
                // is not created.
                if (doc instanceof Attachment) {
                    try {
                        VirusScanService.virusScan((Attachment) doc);
                    } catch (SelfServiceException se) {
                        isVirusFound = true;
                        sExceptions.add(se);
                    }
                }
                if (!isVirusFound) {
                    //Save subdocument(s), attachment
                    doc.getAccessControlList().addAll(bc.getAccessControlList());
                    // The case's entries are appended to the document's own. saveAccessControl
                    // later keeps one entry per entity id, the one with the highest bitmask.
                    createSubDocument(doc);
                }
            }

            // Case metadata, including inherited collaboration entries, is written after the
            // sub-documents.
            super.createMetaData(bc, this.dalc);

            // Post-save hook-ins see the case with its stored id and reference number and its
            // saved sub-documents.
            if (bc instanceof FormCase) {
                doPostSaveFormCase(null, (FormCase) bc);
            } else if (bc instanceof Case) {
                doPostSaveCase(null, (Case) bc);
            }

            // A case that is already sent when created gets both a CREATE and a SEND audit entry.
            if (bc.isSent()) {
                logAction(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.SEND);
            }

            // Thrown last, after the case and its unaffected documents are stored and the hook-ins
            // have run. The message is each scan failure message followed by the line separator.
            // For example, two infected attachments give a two-line message, and the case still
            // exists without them.
            if (sExceptions.size() > 0) {
                String exMsg = "";
                String eol = System.getProperty("line.separator");
                for (int cnt = 0; cnt < sExceptions.size(); cnt++) {
                    exMsg += sExceptions.get(cnt).getMessage() + eol;
                }
                throw new VirusScannerException(exMsg);
            }

            return;
        } catch (IllegalArgumentException ex) {
            // IllegalArgumentException becomes CaseException; the other listed failures become
            // SelfServiceException.
            throw new CaseException(ex);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        } catch (UserException ex) {
            throw new SelfServiceException(ex);
        } catch (HookInException ex) {
            throw new SelfServiceException(ex);
        } catch (RuntimeException ex) {
            throw new SelfServiceException(ex);
        } catch (TargetGroupException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Loads a case visible to the context user and fills in its sub-documents, status item,
     * metadata and access control. For form cases, the form template supplies the case flow and
     * whether new attachments and memos may be added. Returns null when the store finds no case.
     */
    @Override
    public BaseCase getCase(String caseId) throws SelfServiceException {
        try {
            BirdUserPrincipal userContext = getUserContext();
            BaseCase bc = this.dalc.getCase(caseId, userContext.getUserId());
            if (bc != null) {
                // Sub-documents are loaded without their streams.
                bc.getSubDocuments().addAll(getCaseDocuments(caseId, false));
                // If the status id is not found in the config list, the status object stays unset.
                ListItem statusItem = this.configEngine.getListItem(bc.getStatusId());

                if (statusItem != null) {
                    bc.setStatus((StatusListItem) statusItem);
                }
                setMetaData(bc, this.dalc);
                setACL(bc);

                // Template settings are applied only when both the template and its extended data
                // exist.
                if (bc instanceof FormCase) {
                    FormTemplate ft = this.formEngine.getFormTemplate(((FormCase) bc).getFormtemplateId(), false);
                    if (ft != null && ft.getExtendedData() != null) {
                        bc.setCaseFlow(ft.getExtendedData().getCaseStatusList());
                        ((FormCase) bc).setNewAttachmentAvailable(ft.isAttachmentVisible());
                        ((FormCase) bc).setNewMemoAvailable(ft.isMemoVisible());
                    }
                }
            }
            return bc;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        } catch (ConfigException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Looks a case up by its GoPro document id within an organization, with the same loading as
     * getCase. The status object and the attachment and memo availability flags are not set here.
     */
    @Override
    public BaseCase getCaseByGoProId(String goproDocumentId, String organizationId) throws SelfServiceException {
        try {
            BirdUserPrincipal userContext = getUserContext();
            BaseCase bc = this.dalc.getCaseByGoProId(goproDocumentId, organizationId, userContext.getUserId());
            if (bc != null) {
                bc.getSubDocuments().addAll(getCaseDocuments(bc.getId(), false));
                setMetaData(bc, this.dalc);
                setACL(bc);

                if (bc instanceof FormCase) {
                    FormTemplate ft = this.formEngine.getFormTemplate(((FormCase) bc).getFormtemplateId(), false);
                    if (ft != null && ft.getExtendedData() != null) {
                        bc.setCaseFlow(ft.getExtendedData().getCaseStatusList());
                    }
                }
            }
            return bc;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Delegates with the context user's id.
     */
    @Override
    public List<BaseCase> getCases() throws SelfServiceException {
        BirdUserPrincipal userContext = getUserContext();
        return getCases(userContext.getUserId());
    }

    /**
     * Returns the user's cases with their status objects and, when configuration enables it, their
     * metadata.
     */
    @Override
    public List<BaseCase> getCases(String userId) throws SelfServiceException {
        try {
            List<BaseCase> list = this.dalc.getCases(userId);
            setStatuses(list);
            setCaseMetadata(list);

            return list;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Loads one page of cases matching the filter, together with the total count for the same
     * filter, for paging.
     */
    @Override
    public CaseList getCases(String userId, CaseListFilter filter) throws SelfServiceException {
        try {
            // Status filters may hold ids or names. If every entry is 32 characters long, all are
            // taken as ids and used as given. If any entry has another length, every entry is
            // treated as a subject or alias and replaced by the ids of the matching case statuses.
            // For example, ["Open"] becomes the id of the status whose subject or alias is "Open";
            // a name that matches nothing contributes no id.
            List<String> filterStatusList = filter.getStatusList();
            if (!filterStatusList.isEmpty()) {
                boolean isUIDs = true;
                for (String status : filterStatusList) {
                    isUIDs &= (status.length() == 32);
                }
                if (!isUIDs) {
                    List<String> idList = new ArrayList<String>();
                    net.torterex.selfservice.data.List statusList = this.configEngine.getList(StatusList.CASES);
                    for (ListItem item : statusList.getListItems()) {
                        if (filterStatusList.contains(item.getSubject()) || filterStatusList.contains(item.getAlias())) {
                            idList.add(item.getId());
                        }
                    }
                    // The filter's own list is replaced in place, so the caller's filter object
                    // holds ids after this call.
                    filter.getStatusList().clear();
                    filter.getStatusList().addAll(idList);
                }
            }
            // Both queries use the rewritten filter, so the page and the total agree.
            List<BaseCase> list = this.dalc.getCases(userId, filter);
            int caseCount = this.dalc.getCaseCount(userId, filter);
            setStatuses(list);
            setCaseMetadata(list);

            CaseList cl = new CaseList(list, filter);
            cl.setTotalRecordCount(caseCount);
            return cl;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Attaches status items from the case status list, which is fetched once for the whole list.
     * An empty list skips the lookup, and cases whose status id is not in the list get no status.
     */
    private void setStatuses(List<BaseCase> caseList) throws SelfServiceException {
        if (caseList.size() > 0) {
            net.torterex.selfservice.data.List statusList = this.configEngine.getList(StatusList.CASES);
            if (statusList instanceof StatusList) {
                for (BaseCase bc : caseList) {
                    ListItem listItem = statusList.getListItem(bc.getStatusId());
                    if (listItem != null) {
                        bc.setStatus((StatusListItem) listItem);
                    }
                }
            }
        }
    }

    /**
     * Child cases of a parent, visible to the context user, with status items and with access
     * control loaded in one bulk query.
     */
    @Override
    public List<BaseCase> getCasesByParentId(String parentId) throws SelfServiceException {
        try {
            throwIfNull(parentId, "Parent Id cannot be null");
            BirdUserPrincipal userContext = getUserContext();

            List<BaseCase> list = this.dalc.getCasesByParentId(parentId, userContext.getUserId());
            if (list.size() > 0) {
                net.torterex.selfservice.data.List statusList = this.configEngine.getList(StatusList.CASES);
                if (statusList instanceof StatusList) {
                    for (BaseCase bc : list) {
                        ListItem listItem = statusList.getListItem(bc.getStatusId());
                        if (listItem != null) {
                            bc.setStatus((StatusListItem) listItem);
                        }
                    }
                }
            }
            setCasesACL(list);

            return list;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Form cases of a template visible to the context user, fetched with null as the owner id,
     * with status items and optional metadata.
     */
    @Override
    public List<FormCase> getCasesByFormTemplate(String templateId)
            throws SelfServiceException {

        try {
            throwIfNull(templateId, "Template Id cannot be null");
            BirdUserPrincipal userContext = getUserContext();

            List<FormCase> list = this.dalc.getCasesByFormTemplate(null, templateId, userContext.getUserId());
            if (list.size() > 0) {
                net.torterex.selfservice.data.List statusList = this.configEngine.getList(StatusList.CASES);
                if (statusList instanceof StatusList) {
                    for (BaseCase bc : list) {
                        ListItem listItem = statusList.getListItem(bc.getStatusId());
                        if (listItem != null) {
                            bc.setStatus((StatusListItem) listItem);
                        }
                    }
                }
            }

            setCaseMetadata(list);

            return list;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Same as the one-argument form, but limited to one owner, and deleted documents are removed
     * from the list before the extra data is loaded.
     */
    @Override
    public List<FormCase> getCasesByFormTemplate(String userId, String templateId) throws SelfServiceException {
        try {
            throwIfNull(userId, "User Id cannot be null");
            throwIfNull(templateId, "Template Id cannot be null");
            BirdUserPrincipal userContext = getUserContext();

            List<FormCase> list = this.dalc.getCasesByFormTemplate(userId, templateId, userContext.getUserId());
            BaseDocumentUtil.removeDeletedDocuments(list);

            if (list.size() > 0) {
                net.torterex.selfservice.data.List statusList = this.configEngine.getList(StatusList.CASES);
                if (statusList instanceof StatusList) {
                    for (BaseCase bc : list) {
                        ListItem listItem = statusList.getListItem(bc.getStatusId());
                        if (listItem != null) {
                            bc.setStatus((StatusListItem) listItem);
                        }
                    }
                }
            }

            setCaseMetadata(list);

            return list;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Cases of an organization with deleted ones removed, plus statuses and optional metadata.
     * Access control is not loaded here.
     */
    @Override
    public List<BaseCase> getCasesByOrganization(String organizationId) throws SelfServiceException {
        try {
            throwIfNull(organizationId, "Organization Id cannot be null");
            BirdUserPrincipal userContext = getUserContext();

            List<BaseCase> list = this.dalc.getCasesByOrganizationId(organizationId, userContext.getUserId());
            BaseDocumentUtil.removeDeletedDocuments(list);

            if (list.size() > 0) {
                net.torterex.selfservice.data.List statusList = this.configEngine.getList(StatusList.CASES);
                if (statusList instanceof StatusList) {
                    for (BaseCase bc : list) {
                        ListItem listItem = statusList.getListItem(bc.getStatusId());
                        if (listItem != null) {
                            bc.setStatus((StatusListItem) listItem);
                        }
                    }
                }
            }
            setCaseMetadata(list);

            return list;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Cases of a company with statuses, access control entries and optional metadata.
     * purgeContactAccessControl depends on the access control being loaded here.
     */
    @Override
    public List<BaseCase> getCasesByCompany(String companyId) throws SelfServiceException {
        try {
            throwIfNull(companyId, "Company Id cannot be null");
            BirdUserPrincipal userContext = getUserContext();

            List<BaseCase> list = this.dalc.getCasesByCompany(companyId, userContext.getUserId());
            if (list.size() > 0) {
                net.torterex.selfservice.data.List statusList = this.configEngine.getList(StatusList.CASES);
                if (statusList instanceof StatusList) {
                    for (BaseCase bc : list) {
                        ListItem listItem = statusList.getListItem(bc.getStatusId());
                        if (listItem != null) {
                            bc.setStatus((StatusListItem) listItem);
                        }
                    }
                }
            }
            setCasesACL(list);
            setCaseMetadata(list);

            return list;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Validates and stores changes to an existing case and creates any sub-documents not yet
     * saved. It then handles the side effects of the change: re-submission of a re-opened form
     * case, the form template's resend status, routing entries, release of responses held for
     * signature, dispatch of draft responses, and the template hook-ins.
     */
    @Override
    public void updateCase(BaseCase bc) throws CaseException, SelfServiceException {
        throwIfNull(bc, "Case is null");
        try {
            throwIfNotValid(bc.getSubject(), "Case subject is missing");
            throwIfNotValid(bc.getOrganizationId(), "Case organization is missing");
            throwIfNotValid(bc.getStatusId(), "Case status is missing");

            // Validate URN length
            assertStringLength(bc.getGoProCaseNumber(), 36);

            if (bc.getSubject().length() > 255) {
                bc.setSubject(bc.getSubject().substring(0, 255));
            }

            BirdUserPrincipal userContext = getUserContext();
            // The stored state before this update. It is read before anything is written, so the
            // unsent-to-sent transition and a previously pending signature can be detected
            // afterwards.
            BaseCase oldInstance = this.dalc.getCase(bc.getId(), userContext.getUserId());

            validateAccessControl(bc);

            boolean isCompanyCase = isValid(bc.getCompanyId());

            if (bc instanceof FormCase) {
                throwIfNotValid(bc.getCreatedById(), "Case owner is missing");
            } else if (bc instanceof Case) {
                boolean isUserCase = isValid(bc.getCreatedById());
                boolean isTargetGroupCase = isValid(((Case) bc).getTargetGroupId());

                if (!(isUserCase || isTargetGroupCase || isCompanyCase)) {
                    throw new CaseException("Either userId, targetgroupId or companyId must be defined.");
                }
            }

            // Validate company and related contact if applicable
            if (isCompanyCase) {
                if (this.userEngine.getCompany(bc.getCompanyId()) == null) {
                    throw new CaseException("Invalid Company Id for the Case");
                }
                if (bc instanceof FormCase) {
                    throwIfNotValid(bc.getContactId(), "The contact Id is missing");
                    if (this.userEngine.getContact(bc.getContactId()) == null) {
                        throw new CaseException("Invalid Contact Id for the case");
                    }
                }
            }

            // Validate case template
            if (bc instanceof FormCase) {
                // Form cases stay on the form case template; other cases must reference an
                // existing template.
                bc.setCaseTemplateId(FormCase.CASETEMPLATE_ID);
            } else {
                String caseTemplateId = bc.getCaseTemplateId();
                throwIfNotValid(caseTemplateId, "The casetemplate Id is missing");
                CaseTemplate ct = getCaseTemplate(caseTemplateId);
                throwIfNull(ct, "The selected Case Template was not found");
            }

            // The modification time and modifier come from this call and the context user,
            // replacing anything the caller set.
            bc.setDateModified(new Date().getTime());
            bc.setModifiedById(userContext.getUserId());

            if (bc instanceof FormCase) {
                doPreSaveFormCase(null, (FormCase) bc);
            } else if (bc instanceof Case) {
                doPreSaveCase(null, (Case) bc);
            }

            // A save counter of 0 marks a sub-document that was never stored, and
            // createSubDocument raises it. So documents added since the last save are created
            // here, and stored ones are left alone.
            for (SubDocument doc : bc.getSubDocuments()) {
                if (doc.getSaveCounter() == 0) {
                    doc.setCaseId(bc.getId());
                    if (!isValid(doc.getCreatedById())) {
                        doc.setCreatedById(bc.getCreatedById());
                    }
                    // At this point only attachments of a sent form case are marked sent and
                    // completed; other new documents keep their own sent flag.
                    if (bc instanceof FormCase && doc instanceof Attachment && bc.isSent()) {
                        doc.setDateCompleted(new Date().getTime());
                        doc.setSent(true);
                        if (!isValid(doc.getCompletedById())) {
                            doc.setCompletedById(doc.getCreatedById());
                        }
                    }
                    //Save subdocument(s)
                    doc.getAccessControlList().addAll(bc.getAccessControlList());
                    createSubDocument(doc);
                }
            }

            Organization org = this.configEngine.getOrganization(bc.getOrganizationId());
            if (org == null) {
                throw new CaseException("Invalid Organization Id for Case");
            }

            // Check if Case is re-opened
            boolean isReSubmitted = false;
            // A re-opened form case that is being sent again is a re-submission. A case.resubmit
            // timestamp is recorded, and the re-opened flag is cleared for the stored row. The
            // flag is set back on the object just before routing, so the queue entry is marked as
            // a resend.
            if (bc instanceof FormCase && bc.isSent() && bc.isReOpened()) {
                bc.setReOpened(false);
                MetaData m = new MetaData();
                m.setKey("case.resubmit");
                m.setValue(String.valueOf(new Date().getTime()));
                bc.getMetadata().add(m);
                isReSubmitted = true;
            }


            // Check if case is being reverted in statusflow
            boolean isResendStatusTriggered = false;
            // Must run before dalc.updateCase because it compares against the stored status; after
            // the write, both statuses would match and the check would return false.
            if (bc instanceof FormCase) {
                isResendStatusTriggered = this.isResendTriggered((FormCase) bc);
            }

            this.dalc.updateCase(bc);
            updateAccessControl(bc.getId(), bc.getAccessControlList());
            updateMetaData(bc, this.dalc);

            //Generate audit log data
            logAction(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.UPDATE);

            if (!isResendStatusTriggered) { // create queue entry only if caseflow is not allowed to initiate re-send
                // Re-opened status included only for actual re-submitted cases
                if (isReSubmitted) {
                    // The flag was cleared before the store write, so the row holds false while
                    // the routing entry built next reads true.
                    bc.setReOpened(true);
                    logger.debug(String.format("Case %s marked as re-opened", bc.getReferenceNumber()));
                }

                //Create queue entry
                createQueueEntry(bc, org);
            }

            //Generate audit log data
            if (!oldInstance.isSent() && bc.isSent()) {
                // SEND is logged only on the transition from unsent in the stored copy to sent in
                // this update.
                logAction(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.SEND);
            }

            // If the expected signature for parent is signed, send the pending responses for routing
            if (bc instanceof FormCase && oldInstance.isSignaturePending()
                    && bc.isSigned() && bc.isSent()) {

                // createQueueEntry held back responses created while the parent was awaiting
                // signature. Once the stored copy was pending and this one is signed and sent,
                // each sent memo or attachment that did not come from GoPro is queued.
                List<SubDocument> subDocList = getCaseDocuments(bc.getId(), false);
                for (SubDocument sub : subDocList) {
                    if (sub.isSent() && !sub.isFromGoPro()
                            && (sub instanceof Memo || sub instanceof Attachment)) {
                        createQueueEntry(sub, org);
                        logger.debug("Queue entry created for response doc pending parent signature: " + sub.getSubject());
                    }
                }
            }

            //When the case is sent for dispatch, check to see if any draft responses need to e sent too
            if (bc.isSent()) {
                // Every undeleted, unsent sub-document goes out with the case and takes the case's
                // completer and modifier. Application forms get no routing entry of their own
                // because the case entry covers them.
                List<SubDocument> subDocList = getCaseDocuments(bc.getId(), false);
                for (SubDocument doc : subDocList) {
                    if (!doc.isDeleted() && !doc.isSent()) {
                        doc.setSent(true);
                        doc.setDateCompleted(new Date().getTime());
                        doc.setCompletedById(bc.getCompletedById());
                        doc.setModifiedById(bc.getModifiedById());
                        this.dalc.updateSubdocumentSentStatus(doc, true);

                        if (!(doc instanceof ApplicationForm)) {
                            createQueueEntry(doc, org);
                        }
                    }
                }
            }

            if (bc instanceof FormCase) {
                doPostSaveFormCase(null, (FormCase) bc);
            } else if (bc instanceof Case) {
                doPostSaveCase(null, (Case) bc);
            }

            // Re-opening runs last, after the update, routing and hook-ins. It writes the case
            // again with sent cleared and the status reset.
            if (isResendStatusTriggered) {
                reopenFormCase((FormCase) bc);
            }
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        } catch (IllegalArgumentException ex) {
            throw new CaseException(ex);
        } catch (HookInException ex) {
            throw new SelfServiceException(ex);
        } catch (RuntimeException ex) {
            throw new SelfServiceException(ex);
        } catch (UserException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Turns a sent form case back into a draft. It marks the case unsent and re-opened, stores a
     * case.reopened timestamp and resets the status to the first one in the template's case flow.
     * It soft-deletes the completed PDF form, marks the application form unsent and deletes the
     * form-derived metadata. Finally it saves the case, notifies the owner and logs REOPEN.
     */
    private void reopenFormCase(FormCase bc) throws SelfServiceException, CaseException, SQLException {
        try {
            bc.setSent(false);
            bc.setReOpened(true);
            MetaData m = new MetaData();
            m.setKey("case.reopened");
            m.setValue(String.valueOf(new Date().getTime()));
            m.setReferenceId(bc.getId());
            // Written through the config engine straight away, with the case id as the reference,
            // instead of being added to the case's metadata list.
            this.configEngine.createMetaData(m);

            FormTemplate ft = this.formEngine.getFormTemplate(bc.getFormtemplateId(), false);
            LinkedList<StatusListItem> caseStatusList = ft.getExtendedData().getCaseStatusList();
            // A template without statuses leaves the case status as it is.
            if (!caseStatusList.isEmpty()) {
                bc.setStatusId(caseStatusList.getFirst().getId());
            }

            // Update form document for re-submission

            SubDocument pdfForm = getSubDocument(bc.getCompletedFormDocument().getId(), true);
            // The completed form document is marked deleted, not removed.
            if (pdfForm != null) {
                pdfForm.setDeleted(true);
                updateSubDocument(pdfForm);
            }
            SubDocument xmlForm = getSubDocument(bc.getApplicationForm().getId(), true);
            // updateSubDocument applies its save-counter check to both form documents, and a
            // conflict is reported as SelfServiceException.
            if (xmlForm != null) {
                xmlForm.setSent(false);
                updateSubDocument(xmlForm);
            }

            removeMetadataAfterReOpen(bc, (ApplicationForm) xmlForm);

            // The case is stored after the flags and status above are set. updateCase is not used,
            // so its validation, routing and hook-ins do not run again.
            this.dalc.updateCase(bc);

            // Notify the case owner that the case was re-opened
            User user = this.userEngine.getUser(bc.getCreatedById());
            MessageHelper.sendCaseReopenedMessage(user, bc);

            logAction(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.REOPEN);
        } catch (SaveConflictException ex) {
            throw new SelfServiceException(ex);
        } catch (FormQueryException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Marks deleted each case and form metadata entry whose key starts with any key that the
     * template's query processor extracts from the form. For example, the extracted key
     * "applicant" matches both "applicant.name" and "applicantPhone", because matching is by
     * prefix. Each match is written at once through the config engine.
     */
    private void removeMetadataAfterReOpen(FormCase fc, ApplicationForm form) throws SelfServiceException, FormQueryException {
        logger.info(String.format("Remove all Form related metadata on Re-Opened case: %s", fc.getReferenceNumber()));

        FormTemplate formtemplate = FormService.getFormTemplate(fc.getFormtemplateId(), false);
        IFormQuery queryProcessor = formtemplate.getFormQueryProcessor();
        Hashtable<String, String> bucket = queryProcessor.getKeyValuePairs(form);

        for (MetaData meta : fc.getMetadata()) {
            for (String metaKey : bucket.keySet()) {
                if (meta.getKey().startsWith(metaKey)) {
                    meta.setDeleted(true);
                    this.configEngine.updateMetaData(meta);
                    logger.debug(String.format("Metadata with key: %s marked deleted on the Case", meta.getKey()));
                }
            }
        }
        for (MetaData meta : form.getMetadata()) {
            for (String metaKey : bucket.keySet()) {
                if (meta.getKey().startsWith(metaKey)) {
                    meta.setDeleted(true);
                    this.configEngine.updateMetaData(meta);
                    logger.debug(String.format("Metadata with key: %s marked deleted on the Form", meta.getKey()));
                }
            }
        }
    }

    /**
     * Returns true only when the status differs from the stored one, the form template has resend
     * enabled, and the new status is the template's resend status. For example, stored status A,
     * new status R and template resend status R give true; staying on R gives false.
     */
    private boolean isResendTriggered(FormCase bc) throws SelfServiceException, SQLException {
        logger.debug("Re-open status check on case: " + bc.getReferenceNumber());
        BirdUserPrincipal userContext = getUserContext();

        // The stored copy is read for the context user and cast to FormCase, matching the
        // argument's type.
        FormCase previousVersion = (FormCase) this.dalc.getCase(bc.getId(), userContext.getUserId());
        logger.debug(String.format("Current status: %s, Previous status: %s ", bc.getStatusId(), previousVersion.getStatusId()));
        if (!previousVersion.getStatusId().equals(bc.getStatusId())) {
            FormTemplate ft = this.formEngine.getFormTemplate(bc.getFormtemplateId(), false);
            logger.debug(String.format("Is resend enabled: %s ", Boolean.toString(ft.isResendEnabled())));
            if (ft.isResendEnabled()) {
                logger.debug(String.format("Enabled for status: %s, current status: %s ", ft.getResendStatusId(), bc.getStatusId()));
            }

            if ((ft.isResendEnabled()) && (bc.getStatusId().equals(ft.getResendStatusId()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Soft-deletes a case through updateCase, so all of its validation, hook-ins and routing rules
     * apply. It then removes the case's unprocessed routing entries and deletes each sub-document
     * loaded with the case. The audit log gets UPDATE from updateCase followed by DELETE. An id
     * that getCase cannot resolve throws.
     */
    @Override
    public void deleteCase(String caseId)
            throws CaseException, SelfServiceException, SaveConflictException {
        BaseCase bc = getCase(caseId);
        if (bc != null) {
            bc.setDeleted(true);
            updateCase(bc);

            // Remove all unprocessed queue entries associated with this case
            for (RoutingQueueEntry entry : this.queueEngine.findEntries(caseId)) {
                // Routing entries that were already processed are left in place.
                if (!entry.isProcessed()) {
                    this.queueEngine.removeRoutingQueueEntry(entry.getId());
                }
            }
            for (SubDocument doc : bc.getSubDocuments()) {
                deleteSubDocument(doc);
            }
            logAction(caseId, AuditLogEntry.DataType.CASE, AuditLogEntry.Action.DELETE);
        } else {
            throw new SelfServiceException("Invalid Case Id");
        }
    }

    /**
     * Validates and stores one memo, external document or email under its case, filling in
     * defaults from the parent case. The parent's hook-ins run around the insert, and afterwards
     * access control, the parent's response count and a routing entry are saved.
     */
    @Override
    public void createSubDocument(SubDocument doc)
            throws CaseException, SelfServiceException {
        throwIfNull(doc, "Document is null");

        try {
            throwIfNotValid(doc.getSubject(), "The Subject is missing");
            throwIfNotValid(doc.getCaseId(), "The case Id is missing");

            assertStringLength(doc.getSubject(), 255);

            this.checkDocumentId(doc);

            // May be null when the case is not found for the context user; the steps that need a
            // parent case are then skipped.
            BaseCase parentCase = getCase(doc.getCaseId());

            validateAccessControl(doc);

            // A parent id other than the case id must name an existing, undeleted document of the
            // same case. A response to a completed form document is re-attached to the case
            // itself.
            if ((doc.getParentId() != null) && !(doc.getParentId().equals(doc.getCaseId()))) {
                //Check if parent document exists
                SubDocument parentDocument = getSubDocument(doc.getParentId(), false);
                throwIfNull(parentDocument, "The parent document was not found");

                if (parentDocument.isDeleted()) {
                    throw new CaseException("Cannot set deleted document as parent document");
                }

                if (!doc.getParentId().equals(doc.getCaseId()) && !parentDocument.getCaseId().equals(doc.getCaseId())) {
                    throw new CaseException("The selected parent document is not under same case!");
                }

                if (parentDocument instanceof CompletedFormDocument) {
                    doc.setParentId(parentDocument.getCaseId());
                }
            }

            if (parentCase != null && parentCase instanceof FormCase) {
                // If the parent case has been completed, mark this document completed as well
                if (parentCase.isSent()) {
                    // The completion time is stamped, but no completer is set here.
                    doc.setDateCompleted(new Date().getTime());
                }

                // If sub document was created by GoPro, fallback on parent case owner
                if (doc.isFromGoPro()) {
                    // Documents created by GoPro are owned by the case owner, overriding any
                    // creator given.
                    doc.setCreatedById(parentCase.getCreatedById());
                }
            }

            // Only a document not already marked personal-sensitive takes the case's flag, so an
            // explicit true is never lowered.
            if (!doc.isPersonalSensitive() && parentCase != null) {
                doc.setPersonalSensitive(parentCase.isPersonalSensitive());
            }

            throwIfNotValid(doc.getCreatedById(), "Document owner Id is missing");

            if (!isValid(doc.getModifiedById())) {
                doc.setModifiedById(doc.getCreatedById());
            }

            if (!isValid(doc.getStatusId())) {
                setDocumentStatus(doc);
            } else {
                validateDocumentStatus(doc);
            }

            // A new document's counter is raised once. updateCase uses a counter of 0 to recognise
            // unsaved documents, and updateSubDocument compares counters to detect concurrent
            // saves.
            if (doc.getSaveCounter() == 0) {
                doc.incrementSaveCounter();
            }

            if (parentCase != null && parentCase instanceof FormCase) {
                doPreSaveFormCase(doc, (FormCase) parentCase);
            } else if (parentCase != null && parentCase instanceof Case) {
                doPreSaveCase(doc, (Case) parentCase);
            }

            // The organization is loaded only when there is a parent case, and it decides routing
            // at the end.
            Organization org = null;
            if (parentCase != null) {
                org = this.configEngine.getOrganization(parentCase.getOrganizationId());
                // For NOP data stores, the template's GoPro agent, when set, is copied onto the
                // document as $GoProWebServicesAgent metadata.
                if (parentCase instanceof FormCase && RemoteGoPro.isNOPDataStore(org.getEndpoint().getGoproType())) {
                    FormTemplate formTemplate = this.formEngine.getFormTemplate(((FormCase) parentCase).getFormtemplateId(), false);
                    if (formTemplate.getExtendedData() != null) {
                        String goproAgent = formTemplate.getExtendedData().getGoproAgent();
                        if (goproAgent != null && !StringUtils.isEmpty(goproAgent)) {
                            MetaData metaAgent = new MetaData("$GoProWebServicesAgent", goproAgent);
                            doc.getMetadata().add(metaAgent);
                        }
                    }
                }
            }

            // External documents need a name and a non-empty stream. The name is cut to its final
            // path part and then sanitized; for example, C:\docs\report.pdf becomes report.pdf
            // before sanitizing.
            if (doc instanceof ExternalDocument) {
                ExternalDocument ext = (ExternalDocument) doc;
                throwIfNotValid(ext.getFilename(), "The filename is missing");

                if (ext.getStream() == null || ext.getStream().length == 0) {
                    throw new SelfServiceException("The filestream is invalid");
                }
                String fileName = StringUtil.sanitizeFileName(FilenameUtils.getName(ext.getFilename()));
                ext.setFilename(fileName);

                // A missing mimetype is guessed from the file name's extension by
                // MimetypesFileTypeMap, which answers application/octet-stream for unknown
                // extensions.
                if (!isValid(ext.getMimetype())) {
                    MimetypesFileTypeMap mmap = new MimetypesFileTypeMap();
                    ext.setMimetype(mmap.getContentType(ext.getFilename()));
                }

                throwIfNotValid(ext.getMimetype(), "The mimetype is missing");

                // A size of 0 is treated as unset and replaced by the stream length.
                if (ext.getFilesize() == 0) {
                    ext.setFilesize(ext.getStream().length);
                }

                // The length checks run after sanitizing and guessing, so they apply to the values
                // that are actually stored.
                assertStringLength(ext.getFilename(), 255);
                assertStringLength(ext.getMimetype(), 255);

                try {
                    this.dalc.createExternalDocument(ext);
                    createMetaData(doc, this.dalc);
                    logAction(doc.getId(), AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.CREATE);
                } catch (SQLException ex) {
                    throw new SelfServiceException(ex);
                } catch (RuntimeException ex) {
                    throw new SelfServiceException(ex);
                }
            } else if (doc instanceof Memo) {
                Memo memo = (Memo) doc;

                throwIfNotValid(memo.getBody(), "Memo body is missing");

                try {
                    this.dalc.createMemo(memo);
                    createMetaData(doc, this.dalc);
                    logAction(doc.getId(), AuditLogEntry.DataType.MEMO, AuditLogEntry.Action.CREATE);
                } catch (SQLException ex) {
                    throw new SelfServiceException(ex);
                }
            } else if (doc instanceof Email) {
                Email email = (Email) doc;

                //Email recipient list is compulsory
                if (email.getRecipients() == null || email.getRecipients().size() == 0) {
                    throw new SelfServiceException("Email recipient list is empty");
                }

                // Each email attachment needs a name, a mimetype and a non-empty stream. A missing
                // stream throws IllegalArgumentException, which the outer catch turns into
                // CaseException. A size of 0 is filled in from the stream length.
                for (EmailAttachment att : email.getAttachments()) {
                    throwIfNotValid(att.getFileName(), "Email attachment filename is missing");
                    throwIfNotValid(att.getMimeType(), "Email attachment mimetype is missing");

                    if (att.getStream() == null || att.getStream().length == 0) {
                        throw new IllegalArgumentException("Email attachment stream is missing");
                    }
                    if (att.getFileSize() == 0) {
                        att.setFileSize(att.getStream().length);
                    }
                }
                try {
                    this.dalc.createEmail(email);
                    createMetaData(doc, this.dalc);
                    logAction(doc.getId(), AuditLogEntry.DataType.EMAIL, AuditLogEntry.Action.CREATE);
                } catch (SQLException ex) {
                    throw new SelfServiceException(ex);
                }
            }

            // Runs after the insert, once the document has its id. Entries with duplicate entity
            // ids or NONE permission are dropped first.
            saveAccessControl(doc.getId(), doc.getAccessControlList());
            // Recounts responses on the parent document, or on the case when the document's parent
            // is the case.
            updateParentResponseCount(doc);

            // There is no routing without a parent case. createQueueEntry further limits routing
            // to sent documents that did not come from GoPro and whose case is not awaiting
            // signature.
            if (org != null) {
                createQueueEntry(doc, org);
            }

            if (parentCase != null && parentCase instanceof FormCase) {
                doPostSaveFormCase(doc, (FormCase) parentCase);
            } else if (parentCase != null && parentCase instanceof Case) {
                doPostSaveCase(doc, (Case) parentCase);
            }
        } catch (IllegalArgumentException ex) {
            // Every failure here, SQL errors included, is reported as CaseException.
            throw new CaseException(ex);
        } catch (HookInException ex) {
            throw new CaseException(ex);
        } catch (RuntimeException ex) {
            throw new CaseException(ex);
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new CaseException(ex);
        }
    }

    /**
     * Collects a case's memos, external documents and emails, in that order, as visible to the
     * context user. Access control for all of them is then attached with one bulk query.
     * includeStream decides whether file and email contents are loaded.
     */
    @Override
    public List<SubDocument> getCaseDocuments(String caseId, boolean includeStream) throws SelfServiceException {
        try {
            BirdUserPrincipal userContext = getUserContext();

            List<SubDocument> documentList = new ArrayList<SubDocument>();

            documentList.addAll(this.dalc.getMemos(caseId, userContext.getUserId()));
            documentList.addAll(this.dalc.getExternalDocuments(caseId, includeStream, userContext.getUserId()));
            documentList.addAll(this.dalc.getEmails(caseId, includeStream, userContext.getUserId()));

            setResponseDocumentsACL(documentList);

            return documentList;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException("Error processing document stream", ex);
        }
    }

    /**
     * Tries memo, then external document, then email, and returns the first match or null. Any
     * lookup that finds something also loads metadata and access control. Memo and email hits are
     * logged as READ; external documents are logged only when the stream is included.
     */
    @Override
    public SubDocument getSubDocument(String documentId, boolean includeStream) throws SelfServiceException {
        SubDocument doc = getMemo(documentId);

        if (doc == null) {
            doc = getExternalDocument(documentId, includeStream);
        }
        if (doc == null) {
            doc = getEmail(documentId, includeStream);
        }

        return doc;
    }

    /**
     * Loads an email for the context user with its metadata and access control. Every successful
     * load is logged as READ, whether or not the stream is included.
     */
    @Override
    public Email getEmail(String documentId, boolean includeStream) throws SelfServiceException {
        try {
            BirdUserPrincipal userContext = getUserContext();
            Email email = this.dalc.getEmail(documentId, includeStream, userContext.getUserId());
            if (email != null) {
                setMetaData(email, this.dalc);
                setACL(email);

                logAction(email.getId(), AuditLogEntry.DataType.EMAIL, AuditLogEntry.Action.READ);
            }

            return email;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Looks a sub-document up by GoPro id across memos, external documents (without stream) and
     * emails. Only access control is loaded, not metadata, and the email lookup does not take the
     * context user's id.
     */
    @Override
    public SubDocument getSubDocumentByGoProId(String goproDocumentId) throws SelfServiceException {
        try {
            BirdUserPrincipal userContext = getUserContext();
            SubDocument doc = this.dalc.getMemoByGoProId(goproDocumentId, userContext.getUserId());
            if (doc == null) {
                doc = this.dalc.getExternalDocumentByGoProId(goproDocumentId, false, userContext.getUserId());
            }
            if (doc == null) {
                doc = this.dalc.getEmailByGoProId(goproDocumentId);
            }
            if (doc != null) {
                setACL(doc);
            }
            return doc;
        } catch (SQLException sex) {
            throw new SelfServiceException(sex);
        } catch (IOException ioe) {
            throw new SelfServiceException(ioe);
        }
    }

    /**
     * Memos and external documents of one user, as visible to the context user; emails are not
     * included.
     */
    @Override
    public List<SubDocument> getSubdocuments(String userId) throws SelfServiceException {
        try {
            throwIfNull(userId, "UserId cannot be null");
            BirdUserPrincipal userContext = getUserContext();

            List<SubDocument> list = new ArrayList<SubDocument>();
            List<Memo> memoList = this.dalc.getMemosByUser(userId, userContext.getUserId());
            List<SubDocument> docList = this.dalc.getExternalDocumentsByUser(userId, userContext.getUserId());

            list.addAll(memoList);
            list.addAll(docList);

            setResponseDocumentsACL(list);

            return list;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Saves changes to a memo or external document after the optimistic counter check below,
     * stamping the modification time and the context user. It then updates access control,
     * metadata, the parent's response count, routing and hook-ins. The counter is raised before
     * the check, so a rejected save leaves the caller's object one higher than before.
     */
    @Override
    public void updateSubDocument(SubDocument doc)
            throws CaseException, net.torterex.selfservice.exceptions.SaveConflictException,
            SelfServiceException {
        throwIfNull(doc, "Document is null");

        try {
            throwIfNotValid(doc.getSubject(), "The Subject is missing");
            throwIfNotValid(doc.getCaseId(), "The case Id is missing");
            // A status id is required here, and no default is applied.
            throwIfNotValid(doc.getStatusId(), "The status Id is missing");

            assertStringLength(doc.getSubject(), 255);

            BirdUserPrincipal userContext = getUserContext();
            BaseCase parentCase = getCase(doc.getCaseId());

            validateAccessControl(doc);

            doc.incrementSaveCounter();
            SubDocument latestVersion = getSubDocument(doc.getId(), false);
            // Optimistic concurrency check. The counter was incremented just above, so a stored
            // counter at or above it means the stored copy already reached this counter through
            // another save. Example: a client loaded the document at counter 3 and now sends 4.
            // If the store already holds 4, the save is rejected; if it still holds 3, the save
            // proceeds. When the document cannot be found, there is nothing to compare and the
            // save proceeds.
            if (latestVersion != null && latestVersion.getSaveCounter() >= doc.getSaveCounter()) {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                throw new SaveConflictException("Document save conflict detected, document was last on " + df.format(new Date(latestVersion.getDateModified())));
            } else {
                try {
                    doc.setDateModified(new Date().getTime());
                    doc.setModifiedById(userContext.getUserId());

                    if (parentCase != null && parentCase instanceof FormCase) {
                        doPreSaveFormCase(doc, (FormCase) parentCase);
                    } else if (parentCase != null && parentCase instanceof Case) {
                        doPreSaveCase(doc, (Case) parentCase);
                    }

                    if (doc instanceof Memo) {
                        throwIfNotValid(((Memo) doc).getBody(), "Memo body is missing");

                        this.dalc.updateMemo((Memo) doc);
                        logAction(doc.getId(), AuditLogEntry.DataType.MEMO, AuditLogEntry.Action.UPDATE);
                    } else if (doc instanceof ExternalDocument) {
                        ExternalDocument ext = (ExternalDocument) doc;

                        throwIfNotValid(ext.getFilename(), "The filename is missing");

                        if (ext.getStream() == null || ext.getStream().length == 0) {
                            throw new SelfServiceException("The filestream is invalid");
                        }

                        // Only the final path part of the file name is kept.
                        ext.setFilename(FilenameUtils.getName(ext.getFilename()));

                        if (!isValid(ext.getMimetype())) {
                            MimetypesFileTypeMap mmap = new MimetypesFileTypeMap();
                            ext.setMimetype(mmap.getContentType(ext.getFilename()));
                        }

                        throwIfNotValid(ext.getMimetype(), "The mimetype is missing");

                        if (ext.getFilesize() == 0) {
                            ext.setFilesize(ext.getStream().length);
                        }

                        this.dalc.updateExternalDocument(ext);
                        logAction(doc.getId(), AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.UPDATE);
                    }
                    // For documents that are neither memos nor external documents, these calls are
                    // the only writes.
                    updateAccessControl(doc.getId(), doc.getAccessControlList());
                    updateMetaData(doc, this.dalc);
                    updateParentResponseCount(doc);

                    // Deleted documents are not routed.
                    if (!doc.isDeleted() && parentCase != null) {
                        Organization org = this.configEngine.getOrganization(parentCase.getOrganizationId());
                        createQueueEntry(doc, org);
                    }

                    if (parentCase != null && parentCase instanceof FormCase) {
                        doPostSaveFormCase(doc, (FormCase) parentCase);
                    } else if (parentCase != null && parentCase instanceof Case) {
                        doPostSaveCase(doc, (Case) parentCase);
                    }
                } catch (SQLException ex) {
                    throw new SelfServiceException(ex);
                } catch (RuntimeException ex) {
                    throw new SelfServiceException(ex);
                } catch (HookInException ex) {
                    throw new SelfServiceException(ex);
                }
            }
        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException is remapped at this level; save conflicts and other
            // exceptions propagate as thrown.
            throw new CaseException(ex);
        }
    }

    /**
     * Writes only the case's status, with no validation or hook-ins. A null status object makes it
     * log a warning and write nothing. When the store reports an update and the new status is the
     * template's resend status, the form case is re-opened.
     */
    @Override
    public void updateCaseStatus(BaseCase bc) throws SelfServiceException {
        try {
            StatusListItem status = bc.getStatus();
            if (status != null) {
                // Check if case is being reverted in statusflow
                boolean isResendStatusTriggered = false;
                if (bc instanceof FormCase) {
                    // Checked before the write, because the check compares against the stored
                    // status.
                    isResendStatusTriggered = this.isResendTriggered((FormCase) bc);
                }

                if (this.dalc.updateCaseStatus(bc)) {
                    logAction(bc.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.UPDATE);
                    if (isResendStatusTriggered) {
                        reopenFormCase((FormCase) bc);
                    }
                } else {
                    logger.warn("Case was not updated, dalc returned false for update on case: " + bc.getId());
                }
            } else {
                logger.warn("Case status not updated, status is null");
            }
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        } catch (CaseException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Writes a sub-document's status only when its status id is an item of the list for its type
     * (memos, attachments or emails). An unknown id or any other document type writes nothing,
     * with no error.
     */
    @Override
    public void updateSubdocumentStatus(SubDocument sub) throws SelfServiceException {
        try {
            StatusList statusList = null;

            if (sub instanceof Memo) {
                statusList = (StatusList) this.configEngine.getList(StatusList.MEMOS);
            } else if (sub instanceof ExternalDocument) {
                statusList = (StatusList) this.configEngine.getList(StatusList.ATTACHMENTS);
            } else if (sub instanceof Email) {
                statusList = (StatusList) this.configEngine.getList(StatusList.EMAILS);
            }

            if (statusList != null) {
                for (Object o : statusList.getListItems()) {
                    ListItem item = (ListItem) o;
                    if (item.getId().equals(sub.getStatusId())) {
                        this.dalc.updateSubdocumentStatus(sub);
                        break;
                    }
                }
            }
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Soft-deletes a document and, when it has responses, the whole chain of responses under it
     * found among the case's documents. An unknown id throws.
     */
    @Override
    public void deleteSubDocument(String documentId)
            throws CaseException, SelfServiceException, net.torterex.selfservice.exceptions.SaveConflictException {
        SubDocument doc = getSubDocument(documentId, false);
        if (doc != null) {
            deleteSubDocument(doc);
            if (doc.getResponseCount() > 0) {
                List<SubDocument> caseDocuments = getCaseDocuments(doc.getCaseId(), false);
                // The chain is found by following parent ids depth first, so responses to
                // responses are included.
                List<SubDocument> doclist = findReponseDocumentChain(caseDocuments, doc.getId());

                for (SubDocument subDoc : doclist) {
                    deleteSubDocument(subDoc);
                }
            }
        } else {
            throw new SelfServiceException("Invalid document Id");
        }
    }

    /**
     * Loads an external document with its metadata, access control, any check-out ticket and its
     * status subject as text. For attachments that are pending signature or signed, each
     * Signature.Request metadata entry adds the user it names to the signer list. READ is logged
     * only when the stream is loaded.
     */
    @Override
    public ExternalDocument getExternalDocument(String documentId, boolean includeStream)
            throws SelfServiceException {
        try {
            BirdUserPrincipal userContext = getUserContext();
            ExternalDocument doc = this.dalc.getExternalDocument(documentId, includeStream, userContext.getUserId());
            if (doc != null) {
                setMetaData(doc, this.dalc);
                setACL(doc);

                CheckoutTicket ticket = this.dalc.getCheckoutStatus(doc.getId());
                if (ticket != null) {
                    doc.setCheckoutTicket(ticket);
                }

                ListItem statusItem = this.configEngine.getListItem(doc.getStatusId());
                if (statusItem != null) {
                    doc.setStatusText(statusItem.getSubject());
                }

                if (doc instanceof Attachment) {
                    boolean isPending = ((Attachment) doc).isSignaturePending();
                    boolean isSigned = ((Attachment) doc).isSigned();

                    if (isPending || isSigned) {
                        for (MetaData ms : doc.getMetadata()) {
                            if ("Signature.Request".equals(ms.getKey())) {
                                ((Attachment) doc).getSignerList().add(this.userEngine.getUser(ms.getUserId()));
                            }
                        }
                    }
                }
                if (includeStream) {
                    logAction(doc.getId(), AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.READ);
                }
            }

            return doc;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException("Error processing attachment stream", ex);
        } catch (ConfigException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Loads a memo with its metadata, access control and any check-out ticket. Every successful
     * load is logged as READ.
     */
    @Override
    public Memo getMemo(String documentId)
            throws SelfServiceException {
        try {
            BirdUserPrincipal userContext = getUserContext();
            Memo memo = this.dalc.getMemo(documentId, userContext.getUserId());

            if (memo != null) {
                setMetaData(memo, this.dalc);
                setACL(memo);

                CheckoutTicket ticket = this.dalc.getCheckoutStatus(memo.getId());
                if (ticket != null) {
                    memo.setCheckoutTicket(ticket);
                }

                logAction(memo.getId(), AuditLogEntry.DataType.MEMO, AuditLogEntry.Action.READ);
            }
            return memo;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Returns the case types in use for the context user, as reported by the store.
     */
    @Override
    public Hashtable<String, String> getCaseTypesInUse(String userId) throws SelfServiceException {
        try {
            BirdUserPrincipal userContext = getUserContext();
            return this.dalc.getCaseTypesInUse(userContext.getUserId());
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Creates a case template. A category id, when valid, must name an item of the categories
     * list. Metadata is written after the template row and its CREATE log entry.
     */
    @Override
    public void createCaseTemplate(CaseTemplate ct)
            throws CaseException, SelfServiceException {
        throwIfNull(ct, "Case Template is null");

        try {
            throwIfNotValid(ct.getSubject(), "The subject is missing");
            checkDocumentId(ct);

            if (StringUtil.isValid(ct.getCategoryId())) {
                net.torterex.selfservice.data.List categoryList = this.configEngine.getList(StatusList.CATEGORIES);
                ListItem listItem = categoryList.getListItem(ct.getCategoryId());
                throwIfNull(listItem, "The specified category Id was not found");
            }

            this.dalc.createCaseTemplate(ct);
            logAction(ct.getId(), AuditLogEntry.DataType.CASETEMPLATE, AuditLogEntry.Action.CREATE);

            createMetaData(ct, this.dalc);
        } catch (IllegalArgumentException ex) {
            throw new CaseException(ex);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Soft-deletes a template through updateCaseTemplate, so the log gets UPDATE followed by
     * DELETE. System templates and unknown ids are refused with SelfServiceException.
     */
    @Override
    public void deleteCaseTemplate(String caseTemplateId)
            throws SelfServiceException, CaseException {
        CaseTemplate ct = getCaseTemplate(caseTemplateId);
        if (ct != null) {
            if (ct.isSystemTemplate()) {
                throw new SelfServiceException("System Case Templates cannot be deleted");
            }
            ct.setDeleted(true);
            updateCaseTemplate(ct);
            logAction(ct.getId(), AuditLogEntry.DataType.CASETEMPLATE, AuditLogEntry.Action.DELETE);
        } else {
            throw new SelfServiceException("Invalid Case Template Id");
        }
    }

    /**
     * Loads a template and its metadata, or returns null when the template is not found.
     */
    @Override
    public CaseTemplate getCaseTemplate(String caseTemplateId) throws SelfServiceException {
        try {
            CaseTemplate ct = this.dalc.getCaseTemplate(caseTemplateId);
            if (ct != null) {
                setMetaData(ct, this.dalc);
            }

            return ct;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    @Override
    public List<CaseTemplate> getCaseTemplates() throws SelfServiceException {
        try {
            return this.dalc.getCaseTemplates();
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    @Override
    public List<CaseTemplate> getPrimaryCaseTemplates() throws SelfServiceException {
        try {
            return this.dalc.getPrimaryCaseTemplates();
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Cases using a case template, visible to the context user, with status items. Metadata and
     * access control are not loaded.
     */
    @Override
    public List<BaseCase> getCasesByCaseTemplate(String templateId, String userId) throws SelfServiceException {
        try {
            throwIfNotValid(templateId, "The Case template Id is invalid");
            BirdUserPrincipal userContext = getUserContext();

            List<BaseCase> list = this.dalc.getCasesByCaseTemplate(templateId, userContext.getUserId());
            if (list.size() > 0) {
                net.torterex.selfservice.data.List statusList = this.configEngine.getList(StatusList.CASES);
                if (statusList instanceof StatusList) {
                    for (BaseCase bc : list) {
                        ListItem listItem = statusList.getListItem(bc.getStatusId());
                        if (listItem != null) {
                            bc.setStatus((StatusListItem) listItem);
                        }
                    }
                }
            }

            return list;
        } catch (IllegalArgumentException ex) {
            throw new SelfServiceException(ex);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Stamps the modification time, stores the template row, then its metadata, and logs UPDATE.
     */
    @Override
    public void updateCaseTemplate(CaseTemplate ct)
            throws CaseException, SelfServiceException {
        throwIfNull(ct, "Case Template is null");

        try {
            throwIfNotValid(ct.getSubject(), "The subject is missing");

            ct.setDateModified(new Date().getTime());
            this.dalc.updateCaseTemplate(ct);

            updateMetaData(ct, this.dalc);
            logAction(ct.getId(), AuditLogEntry.DataType.CASETEMPLATE, AuditLogEntry.Action.UPDATE);

        } catch (IllegalArgumentException ex) {
            throw new CaseException(ex);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Creates a new, unsent, unshared form case from an existing one for the context user and
     * returns the new case id. The application form is copied with its contents, cleaned for
     * cloning and set to the template's initial status; response documents are copied too when
     * requested. The new case and each copied document get a single WRITE entry for the context
     * user, and createCase does the storing.
     */
    @Override
    public String cloneCase(String caseId, boolean copyResponseDocuments) throws SelfServiceException, CaseException {
        try {
            BirdUserPrincipal userContext = getUserContext();

            throwIfNotValid(caseId, "The caseId is invalid");

            BaseCase bc = getCase(caseId);
            if (bc == null) {
                throw new SelfServiceException("The supplied Case to be cloned was not found!");
            }

            if (!(bc instanceof FormCase)) {
                throw new SelfServiceException("Only form cases can be cloned");
            }

            // Company cases are refused.
            if (bc.isCompanyCase()) {
                throw new SelfServiceException("Shared cases cannot be cloned");
            }

            // One AccessControl object is shared by the case and every copied document. createCase
            // appends the case list to each document, and duplicate removal then keeps one entry
            // per entity. For example, two equal WRITE entries for the same user leave only the
            // first.
            AccessControl acl = new AccessControl();
            acl.setEntityId(userContext.getUserId());
            acl.setEntityType(AccessControl.AccessControlType.USER);
            acl.setBitmask(AccessControl.Permission.WRITE.getValue());

            FormCase existingCase = (FormCase) bc;
            FormCase newCase = new FormCase(existingCase.getFormtemplateId());
            newCase.setCreatedById(userContext.getUserId());
            newCase.setSubject(existingCase.getSubject());
            newCase.setOrganizationId(existingCase.getOrganizationId());
            newCase.setSent(false);
            newCase.setShared(false);
            newCase.getAccessControlList().add(acl);

            //Create the case form
            ApplicationForm existingApplication = (ApplicationForm) getSubDocument(existingCase.getApplicationForm().getId(), true);
            if (existingApplication.getStream() == null) {
                throw new SelfServiceException("Application Form contents is null!");
            }
            // Clearing the id, case and parent makes the form a new document under the new case
            // when createCase saves it.
            existingApplication.setId(null);
            existingApplication.setCreatedById(userContext.getUserId());
            existingApplication.setSent(false);
            existingApplication.setParentId(null);
            existingApplication.setCaseId(null);
            existingApplication.getAccessControlList().clear();
            existingApplication.getAccessControlList().add(acl);

            FormTemplate ft = this.formEngine.getFormTemplate(existingApplication.getFormtemplateId(), false);

            //Clean the form for cloning
            FormsUtil.FormType formType = (ft.getSchemaVersion() < 2.0) ? FormsUtil.FormType.GOPRO_FORM_V1 : FormsUtil.FormType.GOPRO_FORM_V2;
            // Schema versions below 2.0 use the version 1 cleaner, and all others use version 2:
            // 1.5 maps to GOPRO_FORM_V1 and 2.0 to GOPRO_FORM_V2.
            FormsUtil.getInstance(formType).cleanForCloning(existingApplication);

            // Move the cloned formcase to the form template initial status
            LinkedList<StatusListItem> caseStatusList = ft.getExtendedData().getCaseStatusList();
            // With an empty case flow, no status is set here, and the defaulting in createCase and
            // createSubDocument applies if none is present.
            if (!caseStatusList.isEmpty()) {
                StatusListItem initialStatus = caseStatusList.getFirst();
                newCase.setStatusId(initialStatus.getId());
                existingApplication.setStatusId(initialStatus.getId());
            }

            // Remove all existing metadata for new form
            existingApplication.getMetadata().clear();
            newCase.addSubDocument(existingApplication);


            // Deleted documents, GoPro documents and the form documents themselves are not copied.
            // Each copy loses its id, parent, case, sent flag, metadata and old access control.
            // Copies are loaded with their streams, so contents carry over.
            if (copyResponseDocuments) {
                List<SubDocument> documents = getCaseDocuments(caseId, true);
                for (SubDocument doc : documents) {
                    if (!doc.isDeleted() && !doc.isFromGoPro() && !(doc instanceof CompletedFormDocument) && !(doc instanceof ApplicationForm)) {
                        doc.setId(null);
                        doc.setParentId(null);
                        doc.setCaseId(null);
                        doc.setSent(false);
                        doc.getMetadata().clear();
                        doc.getAccessControlList().clear();
                        doc.getAccessControlList().add(acl);

                        newCase.addSubDocument(doc);
                    }
                }
            }

            // The clonedFrom entry gets its own UID and records the source case id.
            MetaData meta = new MetaData("clonedFrom", existingCase.getId());
            meta.setId(UID.getUID());
            newCase.getMetadata().add(meta);
            createCase(newCase);

            return newCase.getId();
        } catch (IllegalArgumentException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Tries to check out a document for a user. An existing check-out ticket is returned with
     * success false. A sent document gets a fresh ticket carrying only its id, with success false.
     * Otherwise a new ticket is stored through the overload and returned with success true.
     */
    @Override
    public CheckoutTicket checkOutDocument(String documentId, String userId)
            throws SelfServiceException {
        try {
            throwIfNotValid(documentId, "Invalid document Id");
            throwIfNotValid(userId, "Invalid user Id");

            CheckoutTicket ticket = null;

            //Check first if the document is already in checkout
            ticket = this.dalc.getCheckoutStatus(documentId);
            if (ticket != null) {
                //If there  was a checkout, inform the client
                ticket.setCheckoutSuccess(false);
                return ticket;
            }

            // If the document has been sent already, dont allow check out the document
            SubDocument sub = getSubDocument(documentId, false);
            if (sub != null && sub.isSent()) {
                ticket = new CheckoutTicket();
                ticket.setDocumentId(documentId);
                ticket.setCheckoutSuccess(false);
                return ticket;
            }

            //Create a checkout and log it if successful
            ticket = new CheckoutTicket(documentId, userId);
            checkOutDocument(ticket);
            ticket.setCheckoutSuccess(true);
            return ticket;
        } catch (IllegalArgumentException ex) {
            throw new SelfServiceException(ex);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Closes an open check-out by stamping the check-in time. Returns false when there is no
     * ticket, the ticket is not checked out, or the store reports no change. CHECKIN is logged
     * only on success.
     */
    @Override
    public boolean checkInDocument(String documentId)
            throws SelfServiceException {
        try {
            boolean checkInSuccessful = false;

            // Look for existing check outs and close them if any
            CheckoutTicket ticket = this.dalc.getCheckoutStatus(documentId);
            if (ticket != null && ticket.isCheckedOut()) {
                ticket.setDateCheckedIn(new Date().getTime());
                checkInSuccessful = this.dalc.checkInDocument(ticket);
            }

            if (checkInSuccessful) {
                logAction(documentId, AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.CHECKIN);
            }

            return checkInSuccessful;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Stores a check-out ticket after checking its document and user ids, and logs CHECKOUT only
     * when the store reports success. It does not look for an existing ticket or check the
     * document's sent state itself.
     */
    public void checkOutDocument(CheckoutTicket ticket)
            throws SelfServiceException {
        try {
            throwIfNull(ticket, "Checkout Ticket is null!");
            throwIfNotValid(ticket.getDocumentId(), "The document Id is missing");
            throwIfNotValid(ticket.getUserId(), "The user Id is missing");

            if (this.dalc.checkOutDocument(ticket)) {
                logAction(ticket.getDocumentId(), AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.CHECKOUT);
            }
        } catch (IllegalArgumentException ex) {
            throw new SelfServiceException(ex);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Lists the documents of all open check-out tickets held in the store.
     */
    @Override
    public List<SubDocument> getCheckedOutDocuments()
            throws SelfServiceException {
        try {
            List<SubDocument> list = new ArrayList<SubDocument>();

            List<CheckoutTicket> tickets = this.dalc.getCheckedOutDocuments();
            for (CheckoutTicket ticket : tickets) {
                // getSubDocument returns null for documents it cannot find; such tickets are skipped.
                SubDocument sub = getSubDocument(ticket.getDocumentId(), false);
                if (sub != null) {
                    list.add(sub);
                }
            }

            return list;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Validates and rewrites the access control of a stored case, template or sub-document.
     * Anything that is not a BaseDocument is refused.
     */
    @Override
    public void updateAccessControl(IAccessControlled doc) throws SelfServiceException {
        try {
            if (doc instanceof BaseDocument) {
                validateAccessControl(doc);

                updateAccessControl(((BaseDocument) doc).getId(), doc.getAccessControlList());
            } else {
                throw new SelfServiceException("Could not update document!");
            }
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Adds one entry directly, without the duplicate and NONE filtering that saveAccessControl
     * applies. It passes false as the store's flag, as saveAccessControl does.
     */
    @Override
    public void createAccessControlEntry(AccessControl acl) throws SelfServiceException {
        try {
            throwIfNull(acl, "ACL entry is null");
            throwIfNull(acl.getDocumentId(), "Invalid documentId");
            throwIfNull(acl.getEntityId(), "The entity Id is invalid");

            this.dalc.createAccessControl(acl.getDocumentId(), Arrays.asList(acl), false);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Removes the contact's user entries from the access control of each case of the contact's
     * company. The list is rewritten only for cases that changed. For example, a case with entries
     * for the contact and a colleague keeps only the colleague's entry, and cases without the
     * contact are not written.
     */
    @Override
    public void purgeContactAccessControl(Contact contact) throws SelfServiceException {
        try {
            List<BaseCase> companyCaseList = getCasesByCompany(contact.getCompanyId());
            for (BaseCase bc : companyCaseList) {
                boolean touched = false;
                // Removing through the iterator allows entries to be dropped while walking the
                // list. Only USER entries are matched, so a role with the same id stays.
                Iterator<AccessControl> it = bc.getAccessControlList().iterator();
                while (it.hasNext()) {
                    AccessControl acl = it.next();
                    if (AccessControl.AccessControlType.USER.equals(acl.getEntityType())
                            && acl.getEntityId().equals(contact.getUserId())) {
                        it.remove();
                        touched = true;
                    }
                }

                if (touched) {
                    updateAccessControl(bc.getId(), bc.getAccessControlList());
                }
            }
        } catch (SQLException sex) {
            throw new SelfServiceException(sex);
        }
    }

    // ------------------- PRIVATE Methods -------------------- //
    private void deleteSubDocument(SubDocument doc)
            throws CaseException, SelfServiceException,
            net.torterex.selfservice.exceptions.SaveConflictException {
        // Soft-deletes one document: it sets the deleted flag and modification time, runs the
        // type-specific store delete and DELETE log, recomputes the parent's response count and
        // removes unprocessed routing entries for the document. Other document types get only the
        // recount and the queue cleanup.
        throwIfNull(doc, "Document is null");

        doc.setDeleted(true);
        doc.setDateModified(new Date().getTime());

        try {
            if (doc instanceof Memo) {
                this.dalc.deleteMemo((Memo) doc);
                logAction(doc.getId(), AuditLogEntry.DataType.MEMO, AuditLogEntry.Action.DELETE);
            } else if (doc instanceof ExternalDocument) {
                this.dalc.deleteExternalDocument((ExternalDocument) doc);
                logAction(doc.getId(), AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.DELETE);
            } else if (doc instanceof Email) {
                this.dalc.deleteEmail((Email) doc);
                logAction(doc.getId(), AuditLogEntry.DataType.EMAIL, AuditLogEntry.Action.DELETE);
            }
            // Recounted after the delete so that the parent's count is computed from the updated
            // rows.
            updateParentResponseCount(doc);

            // Remove all unprocessed queue entries associated with this document
            for (RoutingQueueEntry entry : this.queueEngine.findEntries(doc.getId())) {
                if (!entry.isProcessed()) {
                    this.queueEngine.removeRoutingQueueEntry(entry.getId());
                }
            }
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Keeps a given status only if it is an item of the status list for the document's type. An
     * unknown id or a missing list falls back to the default through setDocumentStatus. Documents
     * of other types are left unchecked.
     */
    private void validateDocumentStatus(BaseDocument doc)
            throws SelfServiceException {
        StatusList statusList = null;

        if (doc instanceof BaseCase) {
            statusList = (StatusList) this.configEngine.getList(StatusList.CASES);
            if (statusList != null) {
                ListItem item = statusList.getListItem(((BaseCase) doc).getStatusId());
                if (item == null) {
                    setDocumentStatus(doc);
                }
            } else {
                setDocumentStatus(doc);
            }
        } else if ((doc instanceof ExternalDocument)) {
            statusList = (StatusList) this.configEngine.getList(StatusList.ATTACHMENTS);
            if (statusList != null) {
                ListItem item = statusList.getListItem(((ExternalDocument) doc).getStatusId());
                if (item == null) {
                    setDocumentStatus(doc);
                }
            } else {
                setDocumentStatus(doc);
            }
        } else if ((doc instanceof Memo)) {
            statusList = (StatusList) this.configEngine.getList(StatusList.MEMOS);
            if (statusList != null) {
                ListItem item = statusList.getListItem(((Memo) doc).getStatusId());
                if (item == null) {
                    setDocumentStatus(doc);
                }
            } else {
                setDocumentStatus(doc);
            }
        } else if ((doc instanceof Email)) {
            statusList = (StatusList) this.configEngine.getList(StatusList.EMAILS);
            if (statusList != null) {
                ListItem item = statusList.getListItem(((Email) doc).getStatusId());
                if (item == null) {
                    setDocumentStatus(doc);
                }
            } else {
                setDocumentStatus(doc);
            }
        }
    }

    /**
     * Sets the default status from the list matching the document's type; any other type throws.
     * The type checks run in order, so a case is matched before any sub-document type.
     */
    private void setDocumentStatus(BaseDocument doc)
            throws SelfServiceException {
        StatusList statusList = null;

        if (doc instanceof BaseCase) {
            statusList = (StatusList) this.configEngine.getList(StatusList.CASES);
            ((BaseCase) doc).setStatusId(getDefaultStatusId(statusList));
        } else if ((doc instanceof ExternalDocument)) {
            statusList = (StatusList) this.configEngine.getList(StatusList.ATTACHMENTS);
            ((ExternalDocument) doc).setStatusId(getDefaultStatusId(statusList));
        } else if ((doc instanceof Memo)) {
            statusList = (StatusList) this.configEngine.getList(StatusList.MEMOS);
            ((Memo) doc).setStatusId(getDefaultStatusId(statusList));
        } else if ((doc instanceof Email)) {
            statusList = (StatusList) this.configEngine.getList(StatusList.EMAILS);
            ((Email) doc).setStatusId(getDefaultStatusId(statusList));
        } else {
            throw new SelfServiceException("Method is not available for type: " + doc.getClass().getName());
        }
    }

    /**
     * Fails on a null list or a list without a default, naming the list's subject in the message.
     */
    private String getDefaultStatusId(StatusList list) throws SelfServiceException {
        throwIfNull(list, "The supplied status list is null");
        String defaultStatusId = list.getDefaultId();
        throwIfNotValid(defaultStatusId, "No default status is defined for statuslist: " + list.getSubject());
        return defaultStatusId;
    }

    /**
     * Runs the form template's process hook-in, then a SubjectHookin configured by template
     * metadata. Each uses the document-level call when a document is given and the case-level call
     * otherwise. Nothing runs when the template is not found.
     */
    private final void doPreSaveFormCase(SubDocument doc, FormCase fc) throws SelfServiceException, HookInException, RuntimeException {
        FormTemplate ft = this.formEngine.getFormTemplate(fc.getFormtemplateId(), false);
        //Trigger case hookin if any
        if (ft != null && ft.getFormCaseProcessHookIn() instanceof IFormCaseProcessHookIn) {
            if (doc != null) {
                ft.getFormCaseProcessHookIn().doPreSave(doc, fc);
            } else {
                ft.getFormCaseProcessHookIn().doPreSave(fc);
            }
        }

        // Trigger any hookin added through meta data
        if (ft != null) {
            MetaData meta = ft.getMetaDataByKey(CaseNameHookin);
            if (meta != null && StringUtil.isValid(meta.getValue()) && !meta.isDeleted()) {
                // The prefix flag is true only for the exact value "true"; "True" or a missing
                // entry gives false.
                boolean isTemplatePrefix = (ft.getMetaDataByKey(UseCaseNamePrefix) != null) && "true".equals(ft.getMetaDataByKey(UseCaseNamePrefix).getValue());
                IFormCaseProcessHookIn caseRenameHookin = new SubjectHookin(meta.getValue(), isTemplatePrefix);
                if (doc != null) {
                    caseRenameHookin.doPreSave(doc, fc);
                } else {
                    caseRenameHookin.doPreSave(fc);
                }
            }
        }
    }

    /**
     * Post-save counterpart of doPreSaveFormCase, calling the same two hook-ins in the same order.
     */
    private final void doPostSaveFormCase(SubDocument doc, FormCase fc) throws SelfServiceException, HookInException, RuntimeException {
        FormTemplate ft = this.formEngine.getFormTemplate(fc.getFormtemplateId(), false);
        //Trigger case hookin if any
        if (ft != null && ft.getFormCaseProcessHookIn() instanceof IFormCaseProcessHookIn) {
            if (doc != null) {
                ft.getFormCaseProcessHookIn().doPostSave(doc, fc);
            } else {
                ft.getFormCaseProcessHookIn().doPostSave(fc);
            }
        }

        // Trigger any hookin added through meta data
        if (ft != null) {
            MetaData meta = ft.getMetaDataByKey(CaseNameHookin);
            if (meta != null && StringUtil.isValid(meta.getValue()) && !meta.isDeleted()) {
                boolean isTemplatePrefix = (ft.getMetaDataByKey(UseCaseNamePrefix) != null) && "true".equals(ft.getMetaDataByKey(UseCaseNamePrefix).getValue());
                IFormCaseProcessHookIn caseRenameHookin = new SubjectHookin(meta.getValue(), isTemplatePrefix);
                if (doc != null) {
                    caseRenameHookin.doPostSave(doc, fc);
                } else {
                    caseRenameHookin.doPostSave(fc);
                }
            }
        }
    }

    /**
     * Runs the case template's hook-in, with the template read straight from the store, before a
     * case or one of its documents is saved.
     */
    private final void doPreSaveCase(SubDocument doc, Case cc) throws HookInException, SQLException {
        CaseTemplate ct = this.dalc.getCaseTemplate(cc.getCaseTemplateId());
        //Trigger case hookin if any
        if (ct != null && ct.getCaseProcessHookIn() instanceof ICaseProcessHookIn) {
            if (doc != null) {
                ct.getCaseProcessHookIn().doPreSave(doc, cc);
            } else {
                ct.getCaseProcessHookIn().doPreSave(cc);
            }
        }
    }

    /**
     * Post-save counterpart of doPreSaveCase.
     */
    private final void doPostSaveCase(SubDocument doc, Case cc) throws HookInException, SQLException {
        CaseTemplate ct = this.dalc.getCaseTemplate(cc.getCaseTemplateId());
        //Trigger case hookin if any
        if (ct != null && ct.getCaseProcessHookIn() instanceof ICaseProcessHookIn) {
            if (doc != null) {
                ct.getCaseProcessHookIn().doPostSave(doc, cc);
            } else {
                ct.getCaseProcessHookIn().doPostSave(cc);
            }
        }
    }

    /**
     * Decides whether a case or document is queued for routing. It returns the queue engine's
     * answer, or false when nothing is queued. NOP data stores never get entries. A form case is
     * queued when sent and not awaiting signature, with the resend flag taken from its re-opened
     * state. Application forms never get their own entry. Other sub-documents are queued when they
     * are sent, did not come from GoPro, and their case is not a form case awaiting signature.
     */
    private final boolean createQueueEntry(BaseDocument doc, Organization org) throws SelfServiceException {
        // In NOP integration *do not* schedule cases and documents for routing
        if (RemoteGoPro.isNOPDataStore(org.getEndpoint().getGoproType())) {
            return false;
        }

        if (doc instanceof FormCase) {
            FormCase fc = (FormCase) doc;
            if (fc.isSent() && !fc.isSignaturePending()) {
                RoutingQueueEntry entry = new RoutingQueueEntry(fc.getId(), fc.getOrganizationId(), RoutingQueueEntry.DocumentType.CASE);
                entry.setResend(fc.isReOpened());
                return this.queueEngine.createRoutingQueueEntry(entry);
            }
        } else if (doc instanceof SubDocument) {
            if (doc instanceof ApplicationForm) {
                //Dont send parent form as this is processed under the parent, FormCase
                return false;
            }
            SubDocument sub = (SubDocument) doc;
            if (sub.isSent() && !sub.isFromGoPro()) {
                // The parent case is loaded for the context user, and its organization, not the
                // one passed in, goes on the entry.
                BaseCase parentCase = getCase(sub.getCaseId());
                if (parentCase instanceof FormCase && parentCase.isSignaturePending()) {
                    //Do not route response documents pending parent signature
                    return false;
                }
                RoutingQueueEntry entry = new RoutingQueueEntry(sub.getId(), parentCase.getOrganizationId(), RoutingQueueEntry.DocumentType.SUBDOCUMENT);
                return this.queueEngine.createRoutingQueueEntry(entry);
            }
        }
        return false;
    }

    /**
     * Builds the next reference number from the integer in the case.serial.number config entry.
     * Any failure, including a missing entry or a value that does not parse as an integer, becomes
     * SelfServiceException. The method is synchronized on this instance, the same monitor
     * createCase already holds around the call.
     */
    private final synchronized String createReferenceNumber() throws SelfServiceException {
        try {
            String SerialNumberKey = "case.serial.number";

            ConfigEntry entry = this.configEngine.getConfigByKey(SerialNumberKey);

            if (entry == null) {
                throw new SelfServiceException("The config entry for Serial Number Store is missing!");
            }
            Integer counter = Integer.valueOf(entry.getValue());
            return ReferenceNumberGenerator.createReferenceNumber(counter);
        } catch (Exception ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Attaches metadata to a list of cases only when the web.views.metadata setting is "true" in
     * any letter case. All metadata is fetched in one query for the list's ids and given to the
     * case whose id matches its reference id.
     */
    private void setCaseMetadata(List<? extends BaseCase> list) throws SQLException {
        boolean isMetadataInViewsEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("web.views.metadata"));
        if (isMetadataInViewsEnabled) {
            Vector<String> collectionIds = BaseDocumentUtil.getCollectionIds(list);
            List<MetaData> metadataList = this.dalc.getMetData(collectionIds);

            Hashtable<String, BaseCase> bucket = new Hashtable<String, BaseCase>();
            for (BaseCase bc : list) {
                bucket.put(bc.getId(), bc);
            }

            for (MetaData meta : metadataList) {
                bucket.get(meta.getReferenceId()).getMetadata().add(meta);
            }
        }
    }

    /**
     * Recomputes the response count of the document's parent. The parent is the case itself when
     * the parent id equals the case id; otherwise it is the parent sub-document, which must exist.
     * The count is read fresh from the store, not adjusted by one.
     */
    private void updateParentResponseCount(SubDocument doc) throws SQLException, SelfServiceException {
        if (doc.getCaseId().equals(doc.getParentId())) {
            int responseCount = this.dalc.getCaseResponseCount(doc.getParentId());
            this.dalc.updateResponseCount(BaseCase.class, doc.getCaseId(), responseCount);
        } else {
            SubDocument parentDoc = getSubDocument(doc.getParentId(), false);
            throwIfNull(parentDoc, "The parent document was not found when updating the response counter!");
            int responseCount = this.dalc.getResponseCount(parentDoc.getClass(), doc.getParentId());
            this.dalc.updateResponseCount(parentDoc.getClass(), parentDoc.getId(), responseCount);
        }
    }

    /**
     * Returns all descendants of parentId in depth-first order. For example, if B and C answer A
     * and D answers B, searching from A gives B, D, C.
     */
    private List<SubDocument> findReponseDocumentChain(List<SubDocument> list, String parentId) {
        List<SubDocument> responseList = new ArrayList<SubDocument>();

        Iterator<SubDocument> it = list.iterator();
        while (it.hasNext()) {
            SubDocument doc = it.next();
            if (parentId.equals(doc.getParentId())) {
                responseList.add(doc);
                responseList.addAll(findReponseDocumentChain(list, doc.getId()));
            }
        }

        return responseList;
    }

    /**
     * Appends the stored entries to whatever the object already holds. Objects that are not a
     * BaseDocument are left unchanged.
     */
    private void setACL(IAccessControlled doc) throws SQLException {
        if (doc instanceof BaseDocument) {
            doc.getAccessControlList().addAll(this.dalc.getAccessControlList(((BaseDocument) doc).getId()));
        }
    }

    /**
     * Loads access control for all the documents with one query, then attaches each entry to the
     * document with the same id through a map.
     */
    private void setResponseDocumentsACL(List<SubDocument> documentList) throws SQLException {
        Vector<String> collectionIds = BaseDocumentUtil.getCollectionIds(documentList);
        List<AccessControl> accessControlList = this.dalc.getAccessControlList(collectionIds);

        // Create map for lookups
        Map<String, SubDocument> map = new HashMap<String, SubDocument>(documentList.size());
        for (SubDocument doc : documentList) {
            map.put(doc.getId(), doc);
        }
        for (AccessControl acl : accessControlList) {
            map.get(acl.getDocumentId()).getAccessControlList().add(acl);
        }
    }

    /**
     * Same bulk loading as setResponseDocumentsACL, applied to cases.
     */
    private void setCasesACL(List<? extends BaseCase> documentList) throws SQLException {
        Vector<String> collectionIds = BaseDocumentUtil.getCollectionIds(documentList);
        List<AccessControl> accessControlList = this.dalc.getAccessControlList(collectionIds);

        // Create map for lookups
        Map<String, BaseCase> map = new HashMap<String, BaseCase>(documentList.size());
        for (BaseCase doc : documentList) {
            map.put(doc.getId(), doc);
        }
        for (AccessControl acl : accessControlList) {
            map.get(acl.getDocumentId()).getAccessControlList().add(acl);
        }
    }

    /**
     * Filters the caller's list in place, dropping duplicates and entries whose bitmask equals
     * NONE, then stores the rest with false as the store's flag.
     */
    private void saveAccessControl(String documentId, List<AccessControl> accessControlList) throws SQLException {
        removeDuplicateAccessControlEntries(accessControlList);
        Iterator<AccessControl> it = accessControlList.iterator();
        while (it.hasNext()) {
            AccessControl acl = it.next();
            if (AccessControl.Permission.NONE.getValue() == acl.getBitmask()) {
                it.remove();
            }
        }
        this.dalc.createAccessControl(documentId, accessControlList, false);
    }

    /**
     * Same filtering as saveAccessControl, but passes true to the store. Used for documents that
     * already exist.
     */
    private void updateAccessControl(String documentId, List<AccessControl> accessControlList) throws SQLException {
        removeDuplicateAccessControlEntries(accessControlList);
        Iterator<AccessControl> it = accessControlList.iterator();
        while (it.hasNext()) {
            AccessControl acl = it.next();
            if (AccessControl.Permission.NONE.getValue() == acl.getBitmask()) {
                it.remove();
            }
        }
        this.dalc.createAccessControl(documentId, accessControlList, true);
    }

    /**
     * Leaves at most one entry per entity id. Entries are first grouped by entity id, and in
     * groups of two or more, entries below the group's highest bitmask are removed. Then entries
     * with an empty or null entity id, and any later repeats, are dropped. For example, user U
     * with bitmasks 1 and 3 keeps only the 3; two entries both at 3 keep the first. Grouping
     * ignores the entity type.
     */
    private void removeDuplicateAccessControlEntries(List<AccessControl> accessControlList) {
        if (accessControlList.size() > 0) {
            HashMap<String, List<AccessControl>> duplicateMap = new HashMap<String, List<AccessControl>>();

            for (AccessControl acl : accessControlList) {
                if (duplicateMap.containsKey(acl.getEntityId())) {
                    duplicateMap.get(acl.getEntityId()).add(acl);
                } else {
                    List<AccessControl> list = new ArrayList<AccessControl>();
                    list.add(acl);
                    duplicateMap.put(acl.getEntityId(), list);
                }
            }

            for (List<AccessControl> aclList : duplicateMap.values()) {
                if (aclList.size() > 1) {

                    int maxBitmask = getHighestBitmask(aclList);
                    //Remove non-max mask entries
                    for (AccessControl acl : aclList) {
                        if (acl.getBitmask() < maxBitmask) {
                            accessControlList.remove(acl);
                        }
                    }
                }
            }

            //Check for empty or null entity Ids and remove duplicates if any
            List<String> entityIdList = new ArrayList<String>();

            Iterator<AccessControl> it = accessControlList.iterator();
            while (it.hasNext()) {
                AccessControl acl = it.next();
                if (!StringUtil.isValid(acl.getEntityId())) {
                    it.remove();
                } else {
                    if (entityIdList.contains(acl.getEntityId())) {
                        it.remove();
                    } else {
                        entityIdList.add(acl.getEntityId());
                    }
                }
            }
        }
    }

    /**
     * Returns the largest bitmask in the list, or 0 when the list is empty or no bitmask is above
     * 0.
     */
    private int getHighestBitmask(List<AccessControl> list) {
        int bitmask = 0;

        for (AccessControl acl : list) {
            if (acl.getBitmask() > bitmask) {
                bitmask = acl.getBitmask();
            }
        }

        return bitmask;
    }
}
