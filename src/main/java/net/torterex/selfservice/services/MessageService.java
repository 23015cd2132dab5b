/*
 * Exposes message and announcement operations as static methods, each passing its arguments
 * unchanged to the engine from the inherited MessageEngine() and returning that engine's result.
 * The class keeps no state of its own, so its calls need no set-up order, and every exception the
 * engine raises reaches the caller as is.
 */
package net.torterex.selfservice.services;

import java.util.Date;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Announcement;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.TargetGroupException;

/**
 * Every member is static, so callers use the class directly rather than creating an instance.
 */
public class MessageService extends BaseService {

	/**
	 * Sends a message to the recipient specified in the <code>Message</code>
	 * object.
	 * 
	 * @param msg
	 *            The message to be delivered
	 * @throws MessageException
	 */
	public final static void createMessage(Message msg) throws MessageException, SelfServiceException {
		MessageEngine().createMessage(msg);
	}

	/**
	 * Retrieves a single message from the persistance layer
	 * 
	 * @param id
	 *            - the identifier for the message to retrieve
	 * @return the message as an object
	 */
	public final static Message getMessage(String id) throws SelfServiceException {
		return MessageEngine().getMessage(id);
	}

	/**
	 * Asks the engine for the recipient's messages with no date bound; the overload below adds
	 * one.
	 */
	public static List<Message> getMessages(String recipientId) throws SelfServiceException {
		return MessageEngine().getMessages(recipientId);
	}

	/**
	 * Same lookup as the one-argument form, with since handed to the engine as a second criterion.
	 */
	public static List<Message> getMessages(String recipientId, Date since) throws SelfServiceException {
		return MessageEngine().getMessages(recipientId, since);
	}

  public static void deleteMessage(String messageId) throws MessageException, SelfServiceException {
    MessageEngine().deleteMessage(messageId);
  }

	public static void markAllMessagesRead(String userName) throws SelfServiceException {
		MessageEngine().markAllMessagesRead(userName);
	}

  public static int getUnreadMessageCount(String userId) throws SelfServiceException {
    return MessageEngine().getUnreadMessageCount(userId);
  }

  /**
   * The sendNotifications flag is passed on untouched, so whether notifications go out is decided
   * by the engine; the declared TargetGroupException and CommunicationException come from that
   * call.
   */
  public static void createAnnouncement(Announcement ann, boolean sendNotifications) throws SelfServiceException, TargetGroupException, CommunicationException,
      MessageException {
    MessageEngine().createAnnouncement(ann, sendNotifications);
  }

  /**
   * Mirrors createAnnouncement, forwarding the same flag to the engine's update call.
   */
  public static void updateAnnouncement(Announcement ann, boolean sendNotifications) throws SelfServiceException, TargetGroupException, CommunicationException,
      MessageException {
    MessageEngine().updateAnnouncement(ann, sendNotifications);
	}

  public static void deleteAnnouncement(String announcementId) throws SelfServiceException {
    MessageEngine().deleteAnnouncement(announcementId);
  }

  public static List<Announcement> getAnnouncements() throws SelfServiceException {
    return MessageEngine().getAnnouncements();
  }

  public static Announcement getAnnouncement(String id) throws SelfServiceException {
    return MessageEngine().getAnnouncement(id);
  }

}
