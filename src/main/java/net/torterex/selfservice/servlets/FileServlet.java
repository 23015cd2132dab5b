/*
 * Serves downloadable content: stored external documents, email attachments, completed form
 * documents, whole cases as a zip archive, and a generated JavaScript table of localized strings.
 * doGet picks the handler from the "type" parameter. Each document handler loads its object
 * through CaseService, resolves the current user from the request principal's name, checks READ
 * permission with DocumentSecurityUtil, and writes the bytes with cache and download headers. A
 * permission failure is written to the audit log as illegal access and rethrown as a
 * ServletException, and downloads are written to the audit log. Client disconnects, which surface
 * as SocketException, are swallowed by the three handlers that write a single byte array.
 */
package net.torterex.selfservice.servlets;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.EmailAttachment;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.DocumentSecurityException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.CaseExportUtil;
import net.torterex.selfservice.util.DocumentSecurityUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(FileServlet.class);
    private static final long serialVersionUID = -1533934861633003620L;

    @Override
    public void init() throws ServletException {
        super.init();
    }

    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // For emailattachment this is the attachment id, and "parent" carries the email id.
        String id = request.getParameter("id");
        String action = request.getParameter("type");

        // Force download if no parameter is present
        boolean forcedownload = (request.getParameter("force") == null);
        // Document types need both id and type. The "strings" script is reached only when id is
        // absent, and an unrecognized type leaves the response empty.
        if (id != null && action != null) {
            if (action.equalsIgnoreCase("file")) {
                // Example: "?type=file&id=X" is sent as an attachment download. Adding "&force=1"
                // (any value) serves it inline with its stored mime type instead. Only file and
                // completed use this flag.
                doFile(id, forcedownload, request, response);
            } else if (action.equalsIgnoreCase("emailattachment")) {
                String emailId = request.getParameter("parent");
                doEmailAttachment(emailId, id, request, response);
            } else if (action.equalsIgnoreCase("completed")) {
                doCompletedFormDocument(id, request, response, forcedownload);
            } else if (action.equalsIgnoreCase("case")) {
                doCase(id, request, response);
            }
        } else if (action != null && action.equalsIgnoreCase("strings")) {
            doLocalizationScript(request, response);
        }
    }

    /**
     * Builds a script defining a global object Trans. Its items map holds the localized strings,
     * and late(s) returns the entry for key s, or the literal string 'null' when there is none.
     * The bundle is obtained through LocaleUtil using the request.
     */
    private void doLocalizationScript(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ResourceBundle lang = LocaleUtil.getResourceBundle("portal.jscripts", req);
        Enumeration<String> e = lang.getKeys();

        StringBuffer sb = new StringBuffer();
        sb.append("var Trans = {");
        sb.append("items: {\n");

        while (e.hasMoreElements()) {
            String key = e.nextElement();

            // Only include strings apparently meant for JSscripts
            if (key.startsWith("js") || key.startsWith("status")) {

                // Each entry becomes "key":"value" followed by a comma and newline, with the value
                // inserted as it stands in the bundle. The delete below drops those two characters
                // after the last entry, so ..."jsOk":"OK",\n ends as ..."jsOk":"OK".
                String line = "\"" + key + "\":\"" + lang.getString(key) + "\",\n";
                sb.append(line);
            }
        }
        // Delete last comma character a new line
        sb = sb.delete(sb.length() - 2, sb.length());

        sb.append("},");
        sb.append("late: function(s) {");
        sb.append("if (!(this.items[s]===undefined)) {");
        sb.append("return this.items[s];");
        sb.append("} else {");
        sb.append("return 'null';");
        sb.append("} } };");


        res.setContentType("text/javascript; charset=UTF-8");
        res.setCharacterEncoding("UTF-8");
        // Content length is the UTF-8 byte count, not the character count, so strings that are not
        // ASCII are measured correctly.
        byte[] b = sb.toString().getBytes("UTF-8");
        res.setContentLength(b.length);
        res.getOutputStream().write(b);
        res.getOutputStream().flush();
        res.getOutputStream().close();
    }

    /**
     * Streams the completed form document of a FormCase. Other case types, and cases without such
     * a document, give an empty response and no audit entry.
     */
    private void doCompletedFormDocument(String caseId, HttpServletRequest request, HttpServletResponse response, boolean forcedownload) throws ServletException {

        BaseCase bc = null;
        boolean delivered = false;

        try {
            bc = CaseService.getCase(caseId);
            if (bc != null) {
                User user = UserService.getUserByUsername(request.getUserPrincipal().getName());
                // A DocumentSecurityException from this check leads to the illegal-access branch
                // below.
                DocumentSecurityUtil.validatePermission(bc, user, AccessControl.Permission.READ);
            }
            if (bc != null && bc instanceof FormCase) {
                CompletedFormDocument com = ((FormCase) bc).getCompletedFormDocument();
                // instanceof is false for null, so a FormCase without a completed document is
                // skipped.
                if (com instanceof CompletedFormDocument) {
                    // The document is reloaded by id with the true flag before its size and stream
                    // are read.
                    com = (CompletedFormDocument) CaseService.getSubDocument(com.getId(), true);

                    response.setContentLength((int) com.getFilesize());

                    if (forcedownload) {
                        response.setHeader("Content-Disposition", "attachment;\tfilename=\"" + com.getFilename() + "\"");
                    } else {
                        response.setContentType(com.getMimetype());
                    }
                    // Cache-Control private with max-age 15 lets only the client's own cache keep
                    // the file, and only for 15 seconds.
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "private, max-age=15");
                    response.getOutputStream().write(com.getStream());
                    response.getOutputStream().flush();
                    response.getOutputStream().close();
                    // Set only after the whole write. A SocketException, caught ahead of the more
                    // general IOException it extends, leaves this false, so a broken transfer is
                    // not logged as a download.
                    delivered = true;
                }
            }
        } catch (SocketException e) {
        } catch (IOException ex) {
            throw new ServletException(ex);
        } catch (DocumentSecurityException ex) {

            // An illegal-access entry is recorded before failing. If writing that entry fails, its
            // exception is thrown instead of the security exception.
            if (bc != null) {
                AuditLogEntry entry;
                try {
                    entry = new AuditLogEntry(bc.getId(), AuditLogEntry.DataType.COMPLETED_FORM, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
                    LogService.createLogEntry(entry);
                } catch (SelfServiceException sex) {

                    throw new ServletException(sex);
                }
            }

            throw new ServletException(ex);

        } catch (SelfServiceException ex) {
            throw new ServletException(ex);
        } finally {
            // The download entry carries only the case id, data type and action. A failure to
            // write it turns an already delivered response into a ServletException.
            if (bc != null && delivered) {
                try {
                    AuditLogEntry entry = new AuditLogEntry(bc.getId(), AuditLogEntry.DataType.COMPLETED_FORM, AuditLogEntry.Action.DOWNLOAD);
                    LogService.createLogEntry(entry);
                } catch (SelfServiceException ex) {
                    throw new ServletException(ex);
                }
            }
        }


    }

    /**
     * Exports the whole case to a zip file through CaseExportUtil, streams it as an attachment and
     * deletes the file afterwards. The download audit entry, with the user id, is written before
     * streaming, so it is recorded even if no zip is produced or the transfer breaks.
     */
    private void doCase(String caseId, HttpServletRequest request, HttpServletResponse response) throws ServletException {
        BaseCase bc = null;
        ServletOutputStream stream = null;
        BufferedInputStream buf = null;
        // Declared outside the try so that the finally block can delete the file.
        File zipFile = null;

        try {
            User user = UserService.getUserByUsername(request.getUserPrincipal().getName());
            bc = CaseService.getCase(caseId);
            DocumentSecurityUtil.validatePermission(bc, user, AccessControl.Permission.READ);
            zipFile = CaseExportUtil.getCaseFiles(caseId, false);
            LogService.createLogEntry(new AuditLogEntry(bc.getId(), user.getId(), AuditLogEntry.DataType.CASE, AuditLogEntry.Action.DOWNLOAD));
            if (zipFile != null) {
                response.setContentLength((int) zipFile.length());
                response.setContentType("application/zip");
                response.setHeader("Content-Disposition", "attachment;\tfilename=\"" + zipFile.getName() + "\"");
                FileInputStream input = new FileInputStream(zipFile);
                response.setHeader("Pragma", "public");
                response.setHeader("Cache-Control", "private, max-age=15");
                buf = new BufferedInputStream(input);
                stream = response.getOutputStream();
                // The loop copies one byte per call, and the BufferedInputStream keeps this from
                // becoming one file read per byte.
                int readBytes = 0;
                //read from the file; write to the ServletOutputStream
                while ((readBytes = buf.read()) != -1) {
                    stream.write(readBytes);
                }
            }
        } catch (SelfServiceException ex) {
            throw new ServletException(ex);
        } catch (DocumentSecurityException ex) {
            try {
                // The entry uses the requested caseId rather than the id of a loaded case.
                AuditLogEntry entry = new AuditLogEntry(caseId, AuditLogEntry.DataType.CASE, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
                LogService.createLogEntry(entry);
            } catch (SelfServiceException e) {
                throw new ServletException(e);
            }
            throw new ServletException(ex);

        } catch (IOException ex) {
            throw new ServletException(ex);
        } finally {
            // Closing buf also closes the FileInputStream it wraps. FileUtils.forceDelete throws
            // an IOException when deletion fails, so a cleanup problem becomes a ServletException.
            try {
                if (buf != null) {
                    buf.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (zipFile != null) {
                    FileUtils.forceDelete(zipFile);
                } else {
                    // Reached whenever no zip was produced, including after a failed permission
                    // check, since that check runs before the export.
                    logger.error("Could not clean up and delete file. File is NULL!");
                }
            } catch (IOException ex) {
                logger.error("Could not clean up and delete file.", ex);
                throw new ServletException(ex);
            }

        }
    }

    /**
     * Loads the email by emailId, finds the attachment with the given id and streams it, always as
     * an attachment download. If the email or the attachment is not found, nothing is written.
     */
    private void doEmailAttachment(String emailId, String id, HttpServletRequest request, HttpServletResponse response) throws ServletException {
        EmailAttachment doc = null;

        try {
            Email email = CaseService.getEmail(emailId, true);
            if (email != null) {
                if (email != null) {

                    User user = UserService.getUserByUsername(request.getUserPrincipal().getName());
                    DocumentSecurityUtil.validatePermission(email, user, AccessControl.Permission.READ);
                }

                // Matching is by exact attachment id, and the first match is used.
                for (EmailAttachment att : email.getAttachments()) {
                    if (att.getAttachmentId().equals(id)) {
                        doc = att;
                        break;
                    }
                }
            }

            if (doc != null) {
                response.setContentLength((int) doc.getFileSize());
                response.setHeader("Content-Disposition", "attachment;\tfilename=\"" + doc.getFileName() + "\"");
                response.setHeader("Pragma", "public");
                response.setHeader("Cache-Control", "private, max-age=15");
                response.getOutputStream().write(doc.getStream());
                response.getOutputStream().flush();
                response.getOutputStream().close();


            }
        } catch (SocketException e) {
        } catch (SelfServiceException ex) {
            throw new ServletException(ex);
        } catch (IOException ex) {
            throw new ServletException(ex);
        } catch (DocumentSecurityException ex) {
            AuditLogEntry entry;
            try {
                // The illegal-access entry is recorded against the email id, not the attachment
                // id.
                entry = new AuditLogEntry(emailId, AuditLogEntry.DataType.EMAIL, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
                LogService.createLogEntry(entry);
            } catch (SelfServiceException sex) {

                throw new ServletException(sex);
            }
            throw new ServletException(ex);

        } finally {
            // There is no delivered flag here. A download entry is written whenever a matching
            // attachment was found, including after a client disconnect or a write error.
            if (doc != null) {
                try {

                    AuditLogEntry entry = new AuditLogEntry(id, AuditLogEntry.DataType.EMAIL_ATTACHMENT, AuditLogEntry.Action.DOWNLOAD);
                    LogService.createLogEntry(entry);
                } catch (SelfServiceException ex) {
                    throw new ServletException(ex);
                }

            }
            doc = null;
        }
    }

    /**
     * Serves a stored ExternalDocument by id, in the same steps as doCompletedFormDocument. When
     * the force parameter was given, it is shown inline with its mime type.
     */
    private void doFile(
            String attachmentId, boolean forcedownload, HttpServletRequest request,
            HttpServletResponse response) throws ServletException {

        ExternalDocument doc = null;
        boolean delivered = false;

        try {
            doc = CaseService.getExternalDocument(attachmentId, true);
            if (doc != null) {

                User user = UserService.getUserByUsername(request.getUserPrincipal().getName());
                DocumentSecurityUtil.validatePermission(doc, user, AccessControl.Permission.READ);
            }
            if (doc != null) {
                response.setContentLength((int) doc.getFilesize());

                if (forcedownload) {
                    response.setHeader("Content-Disposition", "attachment;\tfilename=\"" + doc.getFilename() + "\"");
                } else {
                    response.setContentType(doc.getMimetype());
                }
                response.setHeader("Pragma", "public");
                response.setHeader("Cache-Control", "private, max-age=15");
                response.getOutputStream().write(doc.getStream());
                response.getOutputStream().flush();
                response.getOutputStream().close();
                delivered = true;
            }
        } catch (SocketException e) {
        } catch (SelfServiceException ex) {
            throw new ServletException(ex);
        } catch (IOException ex) {
            throw new ServletException(ex);
        } catch (DocumentSecurityException ex) {

            // doc is always set here, because the permission check runs only for a loaded
            // document.
            if (doc != null) {
                AuditLogEntry entry;
                try {
                    entry = new AuditLogEntry(doc.getId(), AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.ILLEGAL_DOCUMENT_ACCESS);
                    LogService.createLogEntry(entry);
                } catch (SelfServiceException sex) {

                    throw new ServletException(sex);
                }
            }

            throw new ServletException(ex);

        } finally {
            if (doc != null && delivered) {
                try {

                    AuditLogEntry entry = new AuditLogEntry(doc.getId(), AuditLogEntry.DataType.EXTERNAL_DOCUMENT, AuditLogEntry.Action.DOWNLOAD);
                    LogService.createLogEntry(entry);
                } catch (SelfServiceException ex) {
                    throw new ServletException(ex);
                }

            }
            doc = null;
        }
    }
}
