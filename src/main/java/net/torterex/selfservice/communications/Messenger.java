package net.torterex.selfservice.communications;

import is.hugvit.util.Util;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 *
 * Utility class to send emails, text messages and bank messages.
 * 
 */
public class Messenger {
    
    /**
     * Send a message to a given user. Placeholders in the message are filled in from the user's data before sending.
     * @param u the user to send the message to.
     * @param subject the subject of the message.
     * @param message the message body to send.
     * @param store true if message should also be stored as an internal message.
     * @return true if sending was successfull.
     * @throws net.torterex.selfservice.exceptions.CommunicationException
     * @throws MessageException if error occurrs.
     * @throws SelfServiceException if error occurs.
     */
    public static final boolean sendMessage(User u, String subject, String message, boolean store) 
            throws CommunicationException, MessageException, SelfServiceException {
        if(u!=null && message!=null && message.length()>0) {
            subject = Translator.translate(u,subject);
            message = Translator.translate(u,message);
            if(store) {
                Message m = new Message(u.getId(), subject, message);
                MessageService.createMessage(m);
            }
            
            switch (u.getCommunication()) {
                case EMAIL:
                    return Messenger.sendEmailMessage(u.getEmail(),subject,message,true);
                case SMS:
                    return Messenger.sendTextMessage(u.getMobilephoneNumber(), message);
                case BANK:
                    return Messenger.sendBankMessage(u.getUsername(), message);
                case NONE:
                    return false;
            }
        }
        return false;
    }

    /**
     * Send a message to a given user. Placeholders in the message are filled in from the user's data before sending.
     * If email is not enabled for the organization, a text message is sent instead.
     * @param u the user to send the message to.
     * @param sm the simple message object which contains subject and body.
     * @param store true if message should also be stored as an internal message.
     * @param involvedOrganization Related organization for this message.
     * @param mp Mail preference of the email related to the message.
     * @param parentId The parent ID of this message
     * @return true if sending was successfull.
     * @throws net.torterex.selfservice.exceptions.CommunicationException
     * @throws MessageException if error occurrs.
     * @throws SelfServiceException if error occurs.
     */
    public static final boolean sendMessage(User u, SimpleMessage sm, boolean store, Organization involvedOrganization, Organization.MailPreference mp, String parentId) 
            throws CommunicationException, MessageException, SelfServiceException {
        String subject = sm.getSubject();
        String message = sm.getMessage();

        if(u!=null && message!=null && message.length()>0) {
            subject = Translator.translate(u,subject);
            message = Translator.translate(u,message);
            if(store) {
                Message m = new Message(u.getId(), subject, message);
                if(parentId!=null) {
                    m.setParentId(parentId);
                }
                MessageService.createMessage(m);
            }
            
            switch (u.getCommunication()) {
                case EMAIL:
                    if(isMailEnabled(involvedOrganization, mp)){
                        if (involvedOrganization.isServiceAccountEnabled()) {
                            return Messenger.sendEmailMessage(u.getEmail(), subject, message, true,
                                    involvedOrganization.getServiceAccountEmail());
                        } else {
                            return Messenger.sendEmailMessage(u.getEmail(), subject, message, true);
                        }
                    }
                case SMS:
                    return Messenger.sendTextMessage(u.getMobilephoneNumber(), message);
                case BANK:
                    return Messenger.sendBankMessage(u.getUsername(), message);
                case NONE:
                    return false;
            }
        }
        return false;
    }

    /**
     * Send an internal message to a given user. Placeholders in the message are filled in from the user's data before sending.
     * @param u the user to send the message to.
     * @param message the message object to send.
     * @return true if sending was successfull.
     * @throws net.torterex.selfservice.exceptions.CommunicationException
     * @throws MessageException if error occurrs.
     * @throws SelfServiceException if error occurs.
     */
    public static final boolean sendMessage(User u, Message message) 
            throws MessageException, SelfServiceException, CommunicationException {
        if(u!=null && message!=null) {
            message.setSubject(Translator.translate(u,message.getSubject()));
            message.setBody(Translator.translate(u,message.getBody()));
            MessageService.createMessage(message);
            
            switch (u.getCommunication()){
                case EMAIL:
                    return Messenger.sendEmailMessage(u.getEmail(),message.getSubject(),message.getBody(),true);
                case SMS:
                    return Messenger.sendTextMessage(u.getMobilephoneNumber(), message.getBody());
                case BANK:
                    return Messenger.sendBankMessage(u.getUsername(), message.getBody());
                case NONE:
                    return true;
            }
        }
        return false;
    }

    /**
     * Send an internal message to a given user with related organization and preferred mail configuration.
     * Placeholders in the message are filled in from the user's data before sending.
     * @param u the user to send the message to.
     * @param message the message object to send.
     * @param involvedOrganization Related organization for this message.
     * @param mp Mail preference of the email related to the message.
     * @return true if sending was successfull.
     * @throws MessageException if error occurrs.
     * @throws SelfServiceException if error occurs.
     * @throws CommunicationException if sending fails.
     */
    public static boolean sendMessage(User u, Message message,Organization involvedOrganization, Organization.MailPreference mp)
            throws MessageException, SelfServiceException, CommunicationException {
        if(u!=null && message!=null) {
            message.setSubject(Translator.translate(u,message.getSubject()));
            message.setBody(Translator.translate(u,message.getBody()));
            MessageService.createMessage(message);
            
            switch (u.getCommunication()){
                case EMAIL:
                    if(isMailEnabled(involvedOrganization, mp)){
                        if (involvedOrganization.isServiceAccountEnabled()) {
                            return sendEmailMessage(u.getEmail(), message.getSubject(), message.getBody(), true, involvedOrganization.getServiceAccountEmail());
                        } else {
                            return Messenger.sendEmailMessage(u.getEmail(),message.getSubject(),message.getBody(),true);
                        }
                    }
                    return Messenger.sendEmailMessage(u.getEmail(),message.getSubject(),message.getBody(),true);
                case SMS:
                    return Messenger.sendTextMessage(u.getMobilephoneNumber(), message.getBody());
                case BANK:
                    return Messenger.sendBankMessage(u.getUsername(), message.getBody());
                case NONE:
                    return true;
            }
        }
        return false;
    }
    /**
     * Convenience function for sending a message as a given type. Placeholders in the message are filled in from the user's data before sending.
     * @param user the user to send the message to.
     * @param sm the simple message object which contains subject and body.
     * @param comm the type of notification to send.
     * @param store true if message should also be stored in the internal messages database (using the MessageService).
     * @return true if sending was successfull.
     * @throws net.torterex.selfservice.exceptions.CommunicationException
     * @throws MessageException if error occurrs.
     * @throws SelfServiceException if error occurs.
     */
    public static final boolean sendMessage(User user, SimpleMessage sm, User.Communications comm, boolean store) 
            throws CommunicationException, MessageException, SelfServiceException {
        return Messenger.sendMessage(user, sm, comm, store, null);
    }

    /**
     * Convenience function for sending a message as a given type. Placeholders in the message are filled in from the user's data before sending.
     * @param user the user to send the message to.
     * @param sm the simple message object which contains subject and body.
     * @param comm the type of notification to send.
     * @param store true if message should also be stored in the internal messages database (using the MessageService).
     * @param parentId The parent ID of this message
     * @return true if sending was successfull.
     * @throws net.torterex.selfservice.exceptions.CommunicationException
     * @throws MessageException if error occurrs.
     * @throws SelfServiceException if error occurs.
     */
    public static final boolean sendMessage(User user, SimpleMessage sm, User.Communications comm, boolean store, String parentId)
            throws CommunicationException, MessageException, SelfServiceException {

        String subject = sm.getSubject();
        String message = sm.getMessage();

        if(user!=null && message!=null && message.length()>0) {
            subject = Translator.translate(user,subject);
            message = Translator.translate(user,message);
            if(store) {
                Message m = new Message(user.getId(), subject, message);
                if(parentId!=null) {
                    m.setParentId(parentId);
                }
                MessageService.createMessage(m);
            }

            switch (comm) {
                case EMAIL:
                    return Messenger.sendEmailMessage(user.getEmail(),subject,message,true);
                case SMS:
                    return Messenger.sendTextMessage(user.getMobilephoneNumber(), message);
                case BANK:
                    return Messenger.sendBankMessage(user.getUsername(), message);
            }
        }
        return false;
    }


    /**
     * Send a bank message.
     * @param username username for which to send a message.
     * @param message message to send.
     * @return true if successful.
     */
    private static boolean sendBankMessage(String username, String message) throws CommunicationException {
        try {
            if(StringUtil.isValid(username) && StringUtil.isValid(message)) {
                message = Util.stripMarkup(message);
                //retrieve provider
                IBankMessageProvider bmp = getBankMessageProvider();
                Properties p = getMessageProviderProperties(IBankMessageProvider.class);
                bmp.setProperties(p);
                String subject = SelfServiceEngine.getConfig("web.title");
                bmp.sendMessage(username, subject, message);
                return true;
            }
            SelfServiceEngine.getLogger().warn("Error sending Bank message: invalid phonenumber or message.");
            return false;
        } catch (SelfServiceException ex) {
            throw new CommunicationException(ex);
        }catch (MessageException ex) {
            throw new CommunicationException(ex);
        }
    }
    
    /**
     * Send an email message.
     * @param recipient recipient of the message.
     * @param subject subject of the message.
     * @param body body/content of the message.
     * @param ishtml true if HTML is allowed in body.
     * @return true if successful.
     */
    public static final boolean sendEmailMessage(String recipient, String subject, String body, boolean ishtml) 
            throws CommunicationException {
        return Messenger.sendEmailMessage(recipient, subject, body, ishtml, null);
    }

    /**
     * Send an email message.
     * @param recipients recipients of the message.
     * @param subject subject of the message.
     * @param body body/content of the message.
     * @param ishtml true if HTML is allowed in body.
     * @return true if successful.
     * @throws CommunicationException if sending fails.
     */
    public static final boolean sendEmailMessage(List<String> recipients, String subject, String body, boolean ishtml)
            throws CommunicationException {
        return Messenger.sendEmailMessage(recipients, subject, body, ishtml, null);
    }

    /**
     * Send an email message. The recipients are added as CC.
     * @param recipients recipients of the message.
     * @param subject subject of the message.
     * @param body body/content of the message.
     * @param ishtml true if HTML is allowed in body.
     * @param bcc an optional BCC receipient. 
     * @return true if successful.
     * @throws CommunicationException if sending fails.
     */
    private static final boolean sendEmailMessage(List<String> recipients, String subject, String body, boolean ishtml, String bcc)
            throws CommunicationException {
        try {
            Email email = getMailer(subject, body, ishtml);
            for (String recipient : recipients) {
                email.addCc(recipient);
            }
            if(bcc!=null) {
                email.addBcc(bcc);
            }
            email.send();
            return true;
        } catch (Exception ex) {
            throw new CommunicationException(ex);
        }
    }

    /**
     * Send an email message.
     * @param recipient recipient of the message.
     * @param subject subject of the message.
     * @param body body/content of the message.
     * @param ishtml true if HTML is allowed in body.
     * @param bcc an optional BCC receipient. 
     * @return true if successful.
     */
    private static final boolean sendEmailMessage(String recipient, String subject, String body, boolean ishtml, String bcc)
            throws CommunicationException {
        try {
            if(!StringUtil.isValidEmail(recipient)) {
                return false;
            }
            Email email = getMailer(subject, body, ishtml);    
            email.addTo(recipient);
            if(bcc!=null) {
                email.addBcc(bcc);
            }
            email.send();
            return true;
        } catch (EmailException ex) {
            throw new CommunicationException(ex);
        }
    }

    /**
     * Returns an email
     * @param subject the subject of the message.
     * @param body the body of the message.
     * @param ishtml <code>true</code> if message should be html/multipart.
     * @return the Email with all settings applied.
     * @throws CommunicationException if errors occur when retrieving the Email.
     */
    private static Email getMailer(String subject, String body, boolean ishtml) throws CommunicationException {
        try {
            Email email;
            
            if(ishtml) {
                email = new HtmlEmail();

                //ensure newlines
                if(body != null) {
                    body = body.replaceAll("\\n","<br/>");
                }
                ((HtmlEmail)email).setHtmlMsg("<html>"+body+"</html>");
            } else {
                email = new SimpleEmail();
                email.setMsg(body);
            }
            
            //get settings
            String senderEmail = SelfServiceEngine.getConfig("mail.sender");
            String senderName = SelfServiceEngine.getConfig("mail.sendername");
            String username = SelfServiceEngine.getConfig("mail.username");
            String password = SelfServiceEngine.getConfig("mail.password");
            
            String portNumber = SelfServiceEngine.getConfig("mail.port");
            String encryption = SelfServiceEngine.getConfig("mail.encryption");
            
            email.setSubject(subject);
            email.setCharset(SelfServiceEngine.getEncoding());
            email.setFrom(senderEmail,senderName);
            email.setHostName(SelfServiceEngine.getConfig("mail.hostname"));
            if(StringUtil.isValid(username) && StringUtil.isValid(password)) {
                email.setAuthentication(username, password);
            }
            if(StringUtil.isValid(portNumber)) {
                email.setSmtpPort(Integer.parseInt(portNumber));
            }
            if(StringUtil.isValid(encryption) && "TLS".equalsIgnoreCase(encryption)) {
                email.setStartTLSEnabled(true);
            } else if(StringUtil.isValid(encryption) && "SSL".equalsIgnoreCase(encryption)) {
                email.setSSLOnConnect(true);
            }
            return email;
        } catch (Exception ex) {
            throw new CommunicationException(ex);
        }
    }
    
    /**
     * Send a text message.
     * @param phoneNumber recipient of the message.
     * @param message content of the message.
     * @return true if successful.
     */
    private static final boolean sendTextMessage(String phoneNumber, String message) throws CommunicationException {
        try {
            if(StringUtil.isValid(phoneNumber) && StringUtil.isValid(message)) {
                message = Util.stripMarkup(message);
                //retrieve provider
                ITextMessageProvider smsmp = Messenger.getTextMessageProvider();
                Properties p = getMessageProviderProperties(ITextMessageProvider.class);
                smsmp.setProperties(p);
                smsmp.sendMessage(phoneNumber, message);
                return true;
            }
            SelfServiceEngine.getLogger().warn("Error sending SMS: invalid phonenumber or message.");
            return false;
        } catch (SelfServiceException ex) {
            throw new CommunicationException(ex);
        } catch (MessageException ex) {
            throw new CommunicationException(ex);
        }
    }
    
    /**
     * Retrieves the Bank Message Provider
     * @return the Custom Engine that implements the Bank Message Provider.
     * @throws SelfServiceException if error occurrs.
     */
    private static final IBankMessageProvider getBankMessageProvider() throws SelfServiceException {
        return EngineFactory.getCustomEngine(IBankMessageProvider.class);
    }
    
    /**
     * Retrieves the Text Message Provider
     * @return the Custom Engine that implements the Text Message Provider.
     * @throws SelfServiceException if error occurrs.
     */
    private static final ITextMessageProvider getTextMessageProvider() throws SelfServiceException {
        return EngineFactory.getCustomEngine(ITextMessageProvider.class);
    }
    
    /**
     * Construct properties based upon given interface.
     * @return a Properties object with relevant Message Provider settings.
     * @throws SelfServiceException if error occurrs.
     */
    private static final Properties getMessageProviderProperties(Class clazz) throws SelfServiceException {
        Properties prop = new Properties();
        Set<ConfigEntry> config;
        if (clazz.equals(IBankMessageProvider.class)) {
            config = ConfigService.getConfig("bank");
            BaseDocumentUtil.removeDeletedDocuments(config);

            for (ConfigEntry entry : config) {
                prop.put(entry.getKey(), entry.getValue());
            }
        }
        else if (clazz.equals(ITextMessageProvider.class)) {
            config = ConfigService.getConfig("sms");
            BaseDocumentUtil.removeDeletedDocuments(config);

            for (ConfigEntry entry : config) {
                prop.put(entry.getKey(), entry.getValue());
            }
        }

        return prop;
    }

    private static final boolean isMailEnabled(Organization involvedOrganization, Organization.MailPreference mp)
            throws SelfServiceException {
        if(involvedOrganization!=null && involvedOrganization.isMailOptionEnabled(mp)){
            return true;
        }
        return false;
    }
}
