/*
 * Shared base for implementation classes that validate input, assign document IDs, manage metadata
 * and write audit log entries. Each instance gets its audit log engine from EngineFactory while it
 * is being constructed, and logAction writes through that engine. The metadata helpers validate
 * and complete each entry in memory, then hand the document to a BaseDalc, which does the database
 * work. validateAccessControl edits the document's own access list, and getUserContext reads the
 * current thread's user from ThreadContext.
 */
package net.torterex.selfservice.impl;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.util.UID;

import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ILogEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.BaseDalc;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.IAccessControlled;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Reference;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.ThreadContext;

/**
 * Superclass for implementation classes used for throwing all the common
 * exceptions, for logging to the audit log, and for creating meta data.
 *
 */
public abstract class BaseImpl {

    /**
     * This field is protected so that subclasses can use it
     * to log to the audit log
     */
    protected ILogEngine auditLog;

    /**
     * auditLog is still null here because field values are set only after construction begins, so
     * initialize always runs. A subclass override of initialize runs before the subclass's own
     * fields are initialized.
     */
    public BaseImpl() throws SelfServiceException {
        if (null == auditLog) {
            initialize();
        }
    }

    protected void initialize() throws SelfServiceException {
        this.auditLog = EngineFactory.getLogEngine();
    }

    /**
     * Assigns a new UID only when the ID is null or empty, so an existing ID is never replaced.
     */
    protected final void checkDocumentId(BaseDocument doc) {
        if (!isValid(doc.getId())) {
            doc.setId(UID.getUID());
        }
    }

    protected final boolean isValid(String s) {
        return s != null && !"".equals(s);
    }

    /**
     * A null string passes. The message is the common.stringlength text from the portal.exception
     * bundle, formatted with the limit as its argument; for example, a 300-character string
     * against a limit of 255 throws.
     */
    protected final void assertStringLength(String s, int length) throws IllegalArgumentException {
        if (s != null && s.length() > length) {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception");
            throw new IllegalArgumentException(String.format(rb.getString("common.stringlength"),
                length));
        }
    }

    protected final void throwIfNotValid(String s, String msg) throws IllegalArgumentException {
        if (!isValid(s)) {
            throw new IllegalArgumentException(msg);
        }
    }

    protected final void throwIfNotValid(boolean b, String msg) throws IllegalArgumentException {
        if (!b) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Unlike the throwIfNotValid overloads, a null object raises the checked SelfServiceException
     * instead of IllegalArgumentException.
     */
    protected final void throwIfNull(Object o, String msg) throws SelfServiceException {
        if (null == o) {
            throw new SelfServiceException(msg);
        }
    }

    /**
     * Relies on auditLog being set during construction; only the document ID, data type and action
     * are filled in here.
     */
    protected final void logAction(String id, AuditLogEntry.DataType type, AuditLogEntry.Action action) throws SelfServiceException {
        AuditLogEntry ale = new AuditLogEntry();
        ale.setDocumentId(id);
        ale.setDataType(type);
        ale.setAction(action);
        auditLog.createLogEntry(ale);
    }

    /**
     * Each entry needs a non-empty key and value, otherwise the call throws before the DALC write,
     * though entries checked earlier may already have been changed in place. A missing reference
     * ID defaults to the owning document's ID, and each entry gets its own ID if it lacks one.
     * Nothing is written when the list is empty.
     */
    protected final void createMetaData(BaseDocument doc, BaseDalc dalc)
            throws SQLException, SelfServiceException {

        List<MetaData> metadata = doc.getMetadata();
        if (metadata.size() > 0) {
            for (MetaData m : metadata) {
                throwIfNotValid(m.getKey(), "Metadata Key is missing");
                throwIfNotValid(m.getValue(), "Metadata value is missing");
                if (!isValid(m.getReferenceId())) {
                    m.setReferenceId(doc.getId());
                }
                // Keys longer than 64 characters are truncated
                if (m.getKey().length() > 64) {
                    // For example, a 70-character key keeps only its first 64 characters.
                    m.setKey(m.getKey().substring(0,64));
                }
                checkDocumentId(m);
            }
            dalc.createMetaData(doc);
        }
    }

    /**
     * Loads stored metadata, excluding deleted entries, and appends it to the document's existing
     * list, so entries already there are kept and a second call adds the loaded entries again.
     */
    protected final void setMetaData(BaseDocument doc, BaseDalc dalc) throws SQLException {

        if (null != doc) {
            setMetaData(doc, dalc, false);
        }
    }

    protected final void setMetaData(BaseDocument doc, BaseDalc dalc, boolean includeDeleted) throws SQLException {

        if (null != doc) {
            doc.getMetadata().addAll(dalc.getMetaData(doc.getId(), includeDeleted));
        }
    }

    protected final void updateMetaData(BaseDocument doc, BaseDalc dalc) throws SQLException {

        if (null != doc) {

            dalc.updateMetaData(doc, dalc);
        }
    }

    /**
     * Ensures the administrator role always has write access to the document.
     */
    protected void validateAccessControl(IAccessControlled doc) {
        // Scans the whole list. If no ROLE entry carries the administrator ID, one is appended
        // with the WRITE bitmask; an administrator entry that is already present is left
        // unchanged, whatever its bitmask.
        boolean isAdminGroup = false;
        List<AccessControl> accessControlList = doc.getAccessControlList();
        for (AccessControl acl : accessControlList) {
            if (AccessControl.AccessControlType.ROLE.equals(acl.getEntityType()) && UserRole.ADMINISTRATOR.equals(acl.getEntityId())) {
                isAdminGroup = true;
            }
        }
        if (!isAdminGroup) {
            AccessControl acl = new AccessControl();
            acl.setEntityId(UserRole.ADMINISTRATOR);
            acl.setEntityReference(new Reference(UserRole.ADMINISTRATOR, "administrator"));
            acl.setEntityType(AccessControl.AccessControlType.ROLE);
            acl.setBitmask(AccessControl.Permission.WRITE.getValue());
            accessControlList.add(acl);
        }
    }

    /**
     * Throws instead of returning null when no user is set for the current thread in
     * ThreadContext.
     */
    protected BirdUserPrincipal getUserContext() throws SelfServiceException {
        BirdUserPrincipal currentUser = ThreadContext.getCurrentUser();
        if (currentUser != null) {
            return currentUser;
        } else {
            throw new SelfServiceException("No user context is available");
        }
    }

}
