/*
 * Answers the history action by gathering audit log entries for a case and each of its
 * sub-documents and writing them as entry elements under the given element. A map from document id
 * to the case or sub-document supplies titles and types, and a map of users fetched so far avoids
 * repeated user lookups. One AuditLogFilter is reused for every document, changing only its
 * document id, so a user restriction set for a private form case applies to the sub-documents too.
 * Resource bundle keys built from each entry's data type and action give the displayed labels.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.torterex.selfservice.ILogEngine;
import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.AuditLog;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.filters.AuditLogFilter;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;
import net.torterex.selfservice.util.ThreadContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseHistoryQuery implements IWebFormQuery {

    /**
     * Loaded once per instance in the constructor; keys are built as dt. plus a data type and ac.
     * plus an action.
     */
    private ResourceBundle rb = null;

    public CaseHistoryQuery() {
        this.rb = LocaleUtil.getResourceBundle("admin.admin");
    }

    public void doAction(Element el, String action, JSONObject data) throws FormQueryException {
        try {
            // case_id is read before the action is checked, so a request without it fails with a
            // FormQueryException whatever the action.
            String caseId = data.getString("case_id");
            if ("history".equals(action) && StringUtil.isValid(caseId)) {
                User currentUser = UserService.getUser(ThreadContext.getCurrentUser().getUserId());
                BaseCase bc = CaseService.getCase(caseId);
                // An unknown case adds nothing, not even the success element.
                if (bc != null) {
                    Map<String, BaseDocument> documentMap = new HashMap<String, BaseDocument>();
                    documentMap.put(bc.getId(), bc);
                    for (BaseDocument doc : bc.getSubDocuments()) {
                        documentMap.put(doc.getId(), doc);
                    }

                    List<AuditLogEntry> entries = new ArrayList<AuditLogEntry>();
                    AuditLogFilter filter = new AuditLogFilter();
                    filter.setDocumentId(bc.getId());

                    // Shared form cases, non-form cases and company form cases show all users'
                    // entries; only a form case that is neither shared nor a company case is
                    // limited to the current user's entries and marked not shared.
                    if (bc instanceof FormCase && ((FormCase) bc).isShared()) {
                        el.addElement("shared").setText("true");
                    } else if (bc instanceof FormCase && !bc.isCompanyCase()) {
                        filter.addUserId(currentUser.getId());
                        el.addElement("shared").setText("false");
                    } else {
                        el.addElement("shared").setText("true");
                    }

                    AuditLog al = LogService.getAuditLog(filter);
                    entries.addAll(al.getEntries());
                    for (SubDocument doc : bc.getSubDocuments()) {
                        filter.setDocumentId(doc.getId());
                        al = LogService.getAuditLog(filter);
                        entries.addAll(al.getEntries());
                    }
                    // Entries from all documents are merged, then put in the reverse of
                    // AuditLogEntry's natural order.
                    Collections.sort(entries);
                    Collections.reverse(entries);

                    Map<String, User> userMap = new HashMap<String, User>();
                    // Seeded with the current user, who is already loaded, so that user's own
                    // entries need no lookup.
                    userMap.put(currentUser.getId(), currentUser);
                    for (AuditLogEntry entry : entries) {

                        /* Skip entries logged under the all-zero user id. */
                        if(entry.getUserId() != null && ILogEngine.SystemId.equals(entry.getUserId())) {
                            continue;
                        }

                        Element cel = createElement(entry, documentMap);
                        // An entry with no user id gets neither uid nor user; a user id the
                        // service cannot resolve gets uid only, and is looked up again for each
                        // later entry with that id, since nothing is stored for it.
                        if (entry.getUserId() != null) {
                            Dom4JUtil.addElement(cel, "uid", entry.getUserId());
                            if (userMap.containsKey(entry.getUserId())) {
                                Dom4JUtil.addElement(cel, "user", userMap.get(entry.getUserId()).getFullname());
                            } else {
                                User u = UserService.getUser(entry.getUserId());
                                if (u != null) {
                                    userMap.put(u.getId(), u);
                                    Dom4JUtil.addElement(cel, "user", u.getFullname());
                                }
                            }
                        }
                        el.add(cel);
                    }
                    el.addElement("success").setText("true");
                }
            }
        } catch (JSONException ex) {
            throw new FormQueryException(ex);
        } catch (SelfServiceException ex) {
            throw new FormQueryException(ex);
        }
    }

    /**
     * Builds one detached entry element holding the document's title and type, the localised
     * action label and the formatted timestamp.
     */
    private Element createElement(final AuditLogEntry entry, Map<String, BaseDocument> map) {
        final String title = getDocumentTitle(entry.getDocumentId(), map);
        final String type = getDocumentType(entry, map);
        final Element el = DocumentHelper.createElement("entry");
        Dom4JUtil.addElement(el, "title", title);
        Dom4JUtil.addElement(el, "type", type);
        Dom4JUtil.addElement(el, "action", rb.getString("ac." + entry.getAction().toString().toLowerCase()));
        Dom4JUtil.addElement(el, "stamp", LocaleUtil.formatDate(entry.getTimestamp()));
        return el;
    }

    /**
     * EXTERNAL_DOCUMENT entries whose document is an ApplicationForm get the dt.application label;
     * every other entry uses dt. plus the lowercased data type, and ResourceBundle throws
     * MissingResourceException when that key is absent.
     */
    private String getDocumentType(AuditLogEntry entry, Map<String, BaseDocument> map) {
        if (entry.getDataType().equals(AuditLogEntry.DataType.EXTERNAL_DOCUMENT)) {
            BaseDocument doc = map.get(entry.getDocumentId());
            if (doc != null && doc instanceof ApplicationForm) {
                return rb.getString("dt.application");
            }
        }
        return rb.getString("dt." + entry.getDataType().toString().toLowerCase());
    }

    /**
     * Returns the subject of the case or sub-document with that id, or an empty string when the id
     * is not in the map or the document is neither type.
     */
    private String getDocumentTitle(String documentId, Map<String, BaseDocument> map) {
        BaseDocument doc = map.get(documentId);
        if (doc != null) {
            if (doc instanceof BaseCase) {
                return ((BaseCase) doc).getSubject();
            } else if (doc instanceof SubDocument) {
                return ((SubDocument) doc).getSubject();
            }
        }
        return "";
    }

    public void setContext(final WebContext context) {
    }
}
