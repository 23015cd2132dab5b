/*
 * Activates an account from a link: a GET with an "id" parameter marks the matching unverified
 * user as verified, stores the change, writes a "success" status element and then emails a
 * translated confirmation. User lookups and updates go through UserService. The message text comes
 * from the "portal.messages" bundle and is delivered through Messenger.
 */
package net.torterex.selfservice.pages;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

/**
 * Activation handler page.
 *
 */
public class ActivationPage extends WebElementBase {
    
    /**
     * GET request handler. Only processes requests for first time activation.
     * 
     * @param context
     * @throws BirdException 
     */
    @Override
    public void doGet(WebContext context) throws BirdException {
        try {
            String userId = context.getRequest().getParameter("id");
            // Only ids that pass StringUtil.isValid and are exactly 32 characters long reach the
            // user lookup; any other id, an unknown user or an already verified one ends the
            // request with no status element at all.
            if (StringUtil.isValid(userId) && userId.length() == 32) {
                User user = UserService.getUser(userId);
                if (user != null && ! user.isVerified()) {
                    user.setVerified(true);
                    UserService.updateUser(user);
                    // The user is stored and the status written before the email goes out, so a
                    // failed send does not undo the activation.
                    context.getRootElement().addElement("status").setText("success");
                    sendRegistrationEmail(user);
                }
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (UserException ex) {
            throw new BirdException(ex);
        } catch (CommunicationException ex) {
            // Send failures are only logged, so the request still completes with the success
            // status already in place.
            SelfServiceEngine.getLogger().error("Error sending registration email: ", ex);
        } catch (MessageException ex) {
            SelfServiceEngine.getLogger().error("Error sending registration email: ", ex);
        }
    }
    
    /**
     * Convenience method for sending a registration email message.
     * 
     * @param user
     * @throws CommunicationException
     * @throws MessageException 
     */
    private final void sendRegistrationEmail(final User user) throws CommunicationException, MessageException, SelfServiceException {
        final ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
        final String subject = Translator.translate(user, rb.getString("register.subject"));
        // The footer is appended before translation so both parts pass through Translator together
        // for this user.
        String message = rb.getString("register.body.activated") + rb.getString("mail.footer");
        message = Translator.translate(user, message);
        Messenger.sendMessage(user, new SimpleMessage(subject, message), User.Communications.EMAIL, false);
    }
}
