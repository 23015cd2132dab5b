/*
 * Builds and dispatches notification emails for case events (a new file or memo on a case, a
 * status change, a reopened form case, a submitted application), plus two direct emails: an
 * exported case archive and a collaboration invite. The event methods share one path: load the
 * "portal.messages" bundle, fill subject and body through Translator from the involved documents,
 * look up the case's Organization, wrap the text in a SimpleMessage tagged with a document id and
 * status, let the organization's optional hook-in decide whether to send, then pass it to
 * Messenger with a mail preference. The two direct methods read mail.* settings from
 * SelfServiceEngine, build Commons Email objects themselves and wrap mail failures in
 * SelfServiceException. No state is kept between calls.
 */
package net.torterex.selfservice.communications;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.activation.DataSource;

import net.torterex.selfservice.IMessageProcessHookIn;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.HookInException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.mail.ByteArrayDataSource;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;

/**
 * Holds only static methods and no fields, so callers use it without creating instances.
 */
public final class MessageHelper {

    /**
     * Sends a notice under the NewCaseDocuments preference when an attachment arrives on a case.
     * Subject and body are both translated against the user, the attachment and the case, so
     * bundle placeholders may refer to any of the three. The message carries the attachment's id
     * and status rather than the case's; the case id goes to Messenger separately.
     */
    public static final void sendIncomingFileMessage(User user,
            Attachment att, BaseCase parentCase) throws SelfServiceException {
        try {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
            String subject = Translator.translate(Arrays.asList(user, att, parentCase), rb.getString("file.new.subject"));
            String body = rb.getString("file.new.body");

            body = Translator.translate(Arrays.asList(user, att, parentCase), body);
            // The organization comes from the parent case, not from the user, so the hook-in and
            // mail settings are the case owner's.
            Organization involvedOrg = getInvolvedOrganization(parentCase.getOrganizationId());
            SimpleMessage sm = new SimpleMessage(subject, body);
            sm.setDocumentId(att.getId());
            sm.setDocumentStatusId(att.getStatusId());
            IMessageProcessHookIn messageHookin = involvedOrg.getMessageProcessHookIn();
            // Defaults to true so that an organization without a hook-in always gets the message
            // sent; a hook-in returning false suppresses it. The hook-in receives the same
            // SimpleMessage object that is then sent.
            boolean doSend = true;
            if (messageHookin != null) {
                doSend = messageHookin.processMessage(Organization.MailPreference.NewCaseDocuments, sm, involvedOrg, user);
            }
            if (doSend) {
                Messenger.sendMessage(user, sm, true, involvedOrg, Organization.MailPreference.NewCaseDocuments, parentCase.getId());
            }
        } catch (CommunicationException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (MessageException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (HookInException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: HookIn error ", ex);
        }
    }

    /**
     * Same flow as sendIncomingFileMessage, with the memo in place of the attachment for
     * translation and for the message's document id and status.
     */
    public static final void sendIncomingMemoMessage(User user,
            Memo memo, BaseCase parentCase) throws SelfServiceException {
        try {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
            String subject = Translator.translate(Arrays.asList(user, memo, parentCase), rb.getString("memo.new.subject"));
            String body = rb.getString("memo.new.body");

            body = Translator.translate(Arrays.asList(user, memo, parentCase), body);
            Organization involvedOrg = getInvolvedOrganization(parentCase.getOrganizationId());
            SimpleMessage sm = new SimpleMessage(subject, body);
            sm.setDocumentId(memo.getId());
            sm.setDocumentStatusId(memo.getStatusId());
            IMessageProcessHookIn messageHookin = involvedOrg.getMessageProcessHookIn();
            boolean doSend = true;
            if (messageHookin != null) {
                doSend = messageHookin.processMessage(Organization.MailPreference.NewCaseDocuments, sm, involvedOrg, user);
            }
            if (doSend) {
                Messenger.sendMessage(user, sm, true, involvedOrg, Organization.MailPreference.NewCaseDocuments, parentCase.getId());
            }
        } catch (CommunicationException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (MessageException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (HookInException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: HookIn error ", ex);
        }
    }

    /**
     * Notifies the user of a case status change under the CaseStatusUpdates preference, appending
     * a list of secondary forms that become relevant at the case's new status.
     */
    public static final void sendUpdatedCaseStatusMessage(User user, BaseCase bc) throws SelfServiceException {
        try {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
            String subject = Translator.translate(Arrays.asList(user, bc), rb.getString("case.updated.subject"));
            String body = rb.getString("case.updated.body");
            // Yields only the secondary forms whose status matches the case's current status; when
            // none match, the body is left as the plain bundle text.
            List<SecondaryForm> secondaries = getSecondaryApplicationsList(bc);
            if (!secondaries.isEmpty()) {
                String secList = "";
                // Builds one bullet line per form, e.g. forms "A" and "B" give "* A\n* B\n", which
                // replaces the [applications.list] placeholder in the case.secondaries text.
                for (SecondaryForm sf : secondaries) {
                    secList += "* " + sf.getTemplateName() + "\n";
                }
                String sec = rb.getString("case.secondaries");
                if (sec != null) {
                    sec = sec.replace("[applications.list]", secList);
                }
                // The secondaries section is separated from the main body by a blank line.
                body += "\n\n" + sec;
            }

            // Translation runs after the secondaries section is appended, so placeholders inside
            // that section are resolved as well.
            body = Translator.translate(Arrays.asList(user, bc), body);
            Organization involvedOrg = getInvolvedOrganization(bc.getOrganizationId());
            SimpleMessage sm = new SimpleMessage(subject, body);
            sm.setDocumentId(bc.getId());
            sm.setDocumentStatusId(bc.getStatusId());
            IMessageProcessHookIn messageHookin = involvedOrg.getMessageProcessHookIn();
            boolean doSend = true;
            if (messageHookin != null) {
                doSend = messageHookin.processMessage(Organization.MailPreference.CaseStatusUpdates, sm, involvedOrg, user);
            }
            if (doSend) {
                Messenger.sendMessage(user, sm, true, involvedOrg, Organization.MailPreference.CaseStatusUpdates, bc.getId());
            }
        } catch (CommunicationException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (MessageException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (HookInException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: HookIn error ", ex);
        }
    }

    /**
     * Notifies the user that a form case was reopened. It uses the CaseStatusUpdates preference,
     * so it follows the same hook-in and preference handling as an ordinary status update.
     */
    public static final void sendCaseReopenedMessage(User user, FormCase bc) throws SelfServiceException {
        try {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
            String subject = Translator.translate(Arrays.asList(user, bc), rb.getString("case.reopen.subject"));
            String body = rb.getString("case.reopen.body");

            body = Translator.translate(Arrays.asList(user, bc), body);
            Organization involvedOrg = getInvolvedOrganization(bc.getOrganizationId());
            SimpleMessage sm = new SimpleMessage(subject, body);
            sm.setDocumentId(bc.getId());
            sm.setDocumentStatusId(bc.getStatusId());
            IMessageProcessHookIn messageHookin = involvedOrg.getMessageProcessHookIn();
            boolean doSend = true;
            if (messageHookin != null) {
                doSend = messageHookin.processMessage(Organization.MailPreference.CaseStatusUpdates, sm, involvedOrg, user);
            }
            if (doSend) {
                Messenger.sendMessage(user, sm, true, involvedOrg, Organization.MailPreference.CaseStatusUpdates, bc.getId());
            }
        } catch (CommunicationException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (MessageException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (HookInException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: HookIn error ", ex);
        }
    }

    /**
     * Sends the application confirmation. The passed documents plus the user form the translation
     * context; when the form template names a message template, that template's subject and body
     * replace the bundle defaults.
     */
    public static final void sendApplicationSendMessage(User user, FormTemplate ft, List<? extends BaseDocument> list) throws SelfServiceException {
        try {
            // A fresh list is built because the user must be added to the context and the caller's
            // list has a wildcard type.
            List<BaseDocument> docList = new ArrayList<BaseDocument>();
            docList.addAll(list);
            docList.add(user);

            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
            MessageTemplate messageTemplate = getMessageTemplate(ft.getMessageTemplateId());

            // The bundle subject is always computed first and then overwritten when a template
            // exists, so a template with a null subject still overrides it.
            String subject = Translator.translate(docList, LocaleUtil.getStringSafe(rb, "application.new.subject", "portal.messages"));
            if (messageTemplate != null) {
                subject = Translator.translate(docList, messageTemplate.getSubject());
            }
            String bodyToTranslate = LocaleUtil.getStringSafe(rb, "application.new.body", "portal.messages");
            if (messageTemplate != null) {
                bodyToTranslate = messageTemplate.getBody();
            }
            String body = Translator.translate(docList, bodyToTranslate);

            Organization involvedOrg = null;
            String parentCaseId = null;
            FormCase fc = null;
            // The first FormCase in the list supplies the organization, the message's document id
            // and status, and the parent case id; later FormCases are ignored. The list must
            // contain at least one FormCase, since fc and involvedOrg are dereferenced below.
            for (BaseDocument bd : list) {
                if (bd instanceof FormCase) {
                    fc = (FormCase) bd;
                    involvedOrg = getInvolvedOrganization(((FormCase) bd).getOrganizationId());
                    parentCaseId = bd.getId();
                    break;
                }
            }

            SimpleMessage sm = new SimpleMessage(subject, body);
            sm.setDocumentId(fc.getId());
            sm.setDocumentStatusId(fc.getStatusId());
            IMessageProcessHookIn messageHookin = involvedOrg.getMessageProcessHookIn();
            boolean doSend = true;
            if (messageHookin != null) {
                doSend = messageHookin.processMessage(Organization.MailPreference.ApplicationConfirmation, sm, involvedOrg, user);
            }
            if (doSend) {
                Messenger.sendMessage(user, sm, true, involvedOrg, Organization.MailPreference.ApplicationConfirmation, parentCaseId);
            }
        } catch (CommunicationException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (MessageException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: ", ex);
        } catch (HookInException ex) {
            SelfServiceEngine.getLogger().error("Error sending message: HookIn error ", ex);
        }
    }

    /**
     * Mails an exported case archive straight over SMTP, bypassing Messenger, the hook-in and mail
     * preferences. It returns true on success; any failure is thrown as SelfServiceException
     * rather than reported as false.
     */
    public static final boolean sendExportedCase(String emailAddress, User user, BaseCase bc, File file) throws SelfServiceException {
        try {
            if (file == null) {
                throw new SelfServiceException("The file is null. Possibly ACL issues on documents.");
            }
            // Create the email
            MultiPartEmail email = new MultiPartEmail();
            // All mail settings come from engine configuration on every call, so changes apply to
            // the next message without restarting anything.
            String senderEmail = SelfServiceEngine.getConfig("mail.sender");
            String senderName = SelfServiceEngine.getConfig("mail.sendername");
            String username = SelfServiceEngine.getConfig("mail.username");
            String password = SelfServiceEngine.getConfig("mail.password");
            String portNumber = SelfServiceEngine.getConfig("mail.port");
            String encryption = SelfServiceEngine.getConfig("mail.encryption");
            email.setSubject(bc.getReferenceNumber());
            email.setCharset(SelfServiceEngine.getEncoding());
            email.addTo(emailAddress);
            email.setFrom(senderEmail, senderName);
            email.setHostName(SelfServiceEngine.getConfig("mail.hostname"));
            // Authentication is set only when both username and password are valid; otherwise the
            // message goes out unauthenticated.
            if (StringUtil.isValid(username) && StringUtil.isValid(password)) {
                email.setAuthentication(username, password);
            }
            if (StringUtil.isValid(portNumber)) {
                // A port value that is not an integer throws NumberFormatException here, which is
                // not among the caught types.
                email.setSmtpPort(Integer.parseInt(portNumber));
            }
            // The encryption setting is matched case-insensitively: "tls" enables STARTTLS, "ssl"
            // connects over SSL, and any other value leaves the connection unencrypted.
            if (StringUtil.isValid(encryption) && "TLS".equalsIgnoreCase(encryption)) {
                email.setStartTLSEnabled(true);
            } else if (StringUtil.isValid(encryption) && "SSL".equalsIgnoreCase(encryption)) {
                email.setSSLOnConnect(true);
            }

            // add the attachment
            email.setMsg(bc.getReferenceNumber() + " / " + bc.getSubject());
            // The whole file is read into memory, labelled application/zip, and the stream is
            // closed in finally so the file handle is released even when reading fails.
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            DataSource source;
            try {
                source = new ByteArrayDataSource(is, "application/zip");
            } finally {
                is.close();
            }
            EmailAttachment attachment = new EmailAttachment();
            attachment.setDisposition(EmailAttachment.ATTACHMENT);
            // Slashes in the reference number would break the file name, so they become dashes,
            // e.g. "AB/12" gives "AB-12.zip".
            email.attach(source, bc.getReferenceNumber().replace("/", "-") + ".zip", "Exported Case");
            email.send();
            return true;
        } catch (EmailException ex) {
            throw new SelfServiceException(ex);
        } catch (FileNotFoundException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Emails an invitation to collaborate on a case directly over SMTP as HTML, using the same
     * mail settings as sendExportedCase. It returns true on success and wraps mail failures in
     * SelfServiceException.
     */
    public static final boolean sendCollaborationInvite(String emailAddress, User user, BaseCase bc) throws SelfServiceException {
        try {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
            List<BaseDocument> docList = new ArrayList<BaseDocument>();

            docList.add(user);
            docList.add(bc);

            String subject = Translator.translate(docList, rb.getString("collaboration.invitation.subject"));
            // The invitation body from the bundle is used as a String.format pattern before it is
            // translated. It must hold exactly one %s for the invited address, and any literal
            // percent sign in the bundle text must be written as %%.
            String body = Translator.translate(docList, String.format(rb.getString("collaboration.invitation.body"), emailAddress));


            HtmlEmail email = new HtmlEmail();
            String senderEmail = SelfServiceEngine.getConfig("mail.sender");
            String senderName = SelfServiceEngine.getConfig("mail.sendername");
            String username = SelfServiceEngine.getConfig("mail.username");
            String password = SelfServiceEngine.getConfig("mail.password");
            String portNumber = SelfServiceEngine.getConfig("mail.port");
            String encryption = SelfServiceEngine.getConfig("mail.encryption");
            email.setSubject(subject);
            // Escaping comes before the newline replacement so the inserted <br/> tags stay markup
            // while any angle brackets from the address or translated values show as text, e.g. "a
            // < b\nc" becomes "<html>a &lt; b<br/>c</html>".
            email.setHtmlMsg("<html>" + escapeHtml(body).replaceAll("\\n", "<br/>") + "</html>");
            email.setCharset(SelfServiceEngine.getEncoding());
            email.addTo(emailAddress);
            email.setFrom(senderEmail, senderName);
            email.setHostName(SelfServiceEngine.getConfig("mail.hostname"));
            if (StringUtil.isValid(username) && StringUtil.isValid(password)) {
                email.setAuthentication(username, password);
            }
            if (StringUtil.isValid(portNumber)) {
                email.setSmtpPort(Integer.parseInt(portNumber));
            }
            if (StringUtil.isValid(encryption) && "TLS".equalsIgnoreCase(encryption)) {
                email.setStartTLSEnabled(true);
            } else if (StringUtil.isValid(encryption) && "SSL".equalsIgnoreCase(encryption)) {
                email.setSSLOnConnect(true);
            }
            email.send();
            return true;
        } catch (EmailException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Returns null when the form template names no message template, which makes the caller keep
     * the bundle subject and body.
     */
    private static MessageTemplate getMessageTemplate(String templateId) throws SelfServiceException {
        MessageTemplate mt = null;
        if (templateId != null) {
            mt = ConfigService.getMessageTemplate(templateId);
        }
        return mt;
    }

    /**
     * The ampersand must be replaced first; otherwise the entities produced by later replacements
     * would be escaped again, e.g. "<" would end up as "&amp;lt;".
     */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Resolves the organization through ConfigService; both event senders and the hook-in lookup
     * depend on it returning a usable Organization.
     */
    private static Organization getInvolvedOrganization(String organizationId) throws SelfServiceException {
        return ConfigService.getOrganization(organizationId);
    }

    /**
     * Collects the secondary forms whose status id equals the case's status id, ignoring case.
     * FormCases read them from their form template and Cases from their case template; any other
     * BaseCase yields an empty list.
     */
    private static List<SecondaryForm> getSecondaryApplicationsList(BaseCase bc) throws SelfServiceException {
        List<SecondaryForm> list = new ArrayList<SecondaryForm>();
        if (bc instanceof FormCase) {
            FormTemplate formTemplate = FormService.getFormTemplate(((FormCase) bc).getFormtemplateId(), false);
            for (SecondaryForm sf : formTemplate.getSecondaryReferences()) {
                if (bc.getStatusId().equalsIgnoreCase(sf.getStatusId())) {
                    list.add(sf);
                }
            }
        } else if (bc instanceof Case) {
            CaseTemplate caseTemplate = CaseService.getCaseTemplate(bc.getCaseTemplateId());
            for (SecondaryForm sf : caseTemplate.getSecondaryReferences()) {
                if (bc.getStatusId().equalsIgnoreCase(sf.getStatusId())) {
                    list.add(sf);
                }
            }
        }

        return list;
    }
}
