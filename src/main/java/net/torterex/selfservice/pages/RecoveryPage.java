/*
 * Completes password recovery from a link: a GET with an "id" parameter looks up a recovery
 * ticket. If the ticket is current and unused, its user gets a fresh random 12-character password,
 * stored as a PBKDF2 hash, the ticket is marked used, and the plain password is emailed to the
 * user. SecurityService holds tickets and UserService holds users. The outcome is written as a
 * "status" element of "true" or "false".
 */
package net.torterex.selfservice.pages;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.security.SecureRandom;
import java.util.Random;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.RecoveryTicket;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.services.SecurityService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;
import net.torterex.selfservice.util.StringUtil;

/**
 * Recovery page.
 * 
 *
 */
public class RecoveryPage extends WebElementBase {

    /**
     * Implements the method that takes a recovery link and sends a new randomly generated
     * password to the user.
     * 
     * @param context
     * @throws BirdException 
     */
    @Override
    public void doGet(WebContext context) throws BirdException {
        try {
            boolean success = false;
            String recoveryId = context.getRequest().getParameter("id");
            if (StringUtil.isValid(recoveryId)) {
                RecoveryTicket ticket = SecurityService.getRecoveryTicket(recoveryId);
                // Expired and already used tickets are rejected here, so a ticket marked used
                // below is refused on later visits; any rejection leaves success false.
                if (ticket != null && ! ticket.isExpired() && ! ticket.isUsed()) {
                    User user = UserService.getUser(ticket.getUserId());
                    if (user != null) {
                        final String generatedPassword = generatePassword(12);
                        user.setPassword(PBKDF2PasswordUtil.hashPassword(generatedPassword));
                        user.setTriggerGoProUpdate(false);
                        UserService.updateUser(user);
                        // The ticket is marked used only after the new password is stored, and the
                        // email is sent last; if sending fails, the wrapped SelfServiceException
                        // surfaces as a BirdException with both updates already made.
                        ticket.setUsed(true);
                        SecurityService.updateRecoveryTicket(ticket);
                        sendNotificationMessage(user, generatedPassword);
                        success = true;
                    }
                }
            }
            // Reached on every path that does not throw, so the client always gets a status:
            // "false" for a missing id, an unknown, expired or used ticket, or a missing user.
            context.getRootElement().addElement("status").setText(success ? "true" : "false");
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (UserException ex) {
            throw new BirdException(ex);
        }
    }
    
    /**
     * Used for a character legend.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#$%()";

    /**
     * Generate random password based on a [SecureRandom] generator.  
     * 
     * @param length
     * @return
     */
    private final String generatePassword(final int length) {
        Random random = new SecureRandom();
        StringBuilder returnValue = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // ALPHABET holds 68 characters, so nextInt(68) picks each position uniformly; 12
            // positions give 68^12 possible passwords.
            returnValue.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return new String(returnValue);
    }

    /**
     * Sends a user notification message with his new password.
     * 
     * @param user
     * @param password 
     */
    private final void sendNotificationMessage(final User user, final String password) throws SelfServiceException {
        try {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
            // Unlike the body, the subject is used as read from the bundle, without passing
            // through Translator.
            final String subject = rb.getString("recovery.response.subject");
            String message = rb.getString("recovery.response.body");
            message = Translator.translate(user, message);
            // The password is substituted after translation, so Translator never sees it, and the
            // "[user.password]" marker has to come out of translation unchanged for the replace to
            // find it.
            message = message.replace("[user.password]", password);
            Messenger.sendMessage(user, new SimpleMessage(subject, message), User.Communications.EMAIL, false);
        } catch (CommunicationException ex) {
            throw new SelfServiceException(ex);
        } catch (MessageException ex) {
            throw new SelfServiceException(ex);
        }
    }
}
