package net.torterex.selfservice;

import java.util.Date;
import java.util.List;

import net.torterex.selfservice.data.Announcement;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.TargetGroupException;

/**
 * The interface for support communication within Self Service.
 *
 */
public interface IMessageEngine {
	
	/**
	 * Get all messages for a specific user
	 * @param userId
	 * @return
	 * @throws SelfServiceException
	 */
	public List<Message> getMessages(String userId) throws SelfServiceException;
	/**
	 * Get all messages for a specific user after a specific time
	 * @param userId
	 * @param afterDate
	 * @return
	 * @throws SelfServiceException
	 */
	public List<Message> getMessages(String userId, Date afterDate) throws SelfServiceException;

	/**
	 * Get a message
	 * @param messageId
	 * @return
	 * @throws SelfServiceException
	 */
	public Message getMessage(String messageId) throws SelfServiceException;
	
	/**
	 * Create a message
	 * @param message
	 * @throws MessageException
	 * @throws SelfServiceException
	 */
	public void createMessage(Message message) throws MessageException, SelfServiceException;
	
	/**
	 * Update a message
	 * @param message
	 * @throws MessageException
	 * @throws SelfServiceException
	 */
	public void updateMessage(Message message) throws MessageException, SelfServiceException;
	
	/**
	 * Mark a message as read
	 * @param messageId
	 * @throws MessageException
	 * @throws SelfServiceException
	 */
	public void markMessageRead(String messageId) throws MessageException, SelfServiceException;
	
	/**
	 * Delete a message
	 * @param messageId
	 * @throws MessageException
	 * @throws SelfServiceException
	 */
	public void deleteMessage(String messageId) throws MessageException, SelfServiceException;
	
	/**
	 * Get the number of unread messages for a specific user
	 * @param userId
	 * @return
	 * @throws SelfServiceException
	 */
	public int getUnreadMessageCount(String userId) throws SelfServiceException;
	
	/**
	 * Mark all messages for a specific user as read
	 * @param userId
	 * @throws SelfServiceException
	 */
	public void markAllMessagesRead(String userId) throws SelfServiceException;
	
	/*
	 * Support for news
	 */

	/**
	 * Create an announcement
	 * @param announcement
	 * @param sendNotification
	 * @throws SelfServiceException
	 * @throws TargetGroupException
	 * @throws CommunicationException
	 */
	public void createAnnouncement(Announcement announcement, boolean sendNotification) throws SelfServiceException, TargetGroupException, CommunicationException, MessageException;
	
	/**
	 * Update an announcement
	 * @param announcement
	 * @param resendNotification
	 * @throws SelfServiceException
	 * @throws TargetGroupException
	 * @throws CommunicationException
	 */
	public void updateAnnouncement(Announcement announcement, boolean resendNotification) throws SelfServiceException, TargetGroupException, CommunicationException, MessageException;

	/**
	 * Delete an announcement
	 * @param announcementId
	 * @throws SelfServiceException
	 */
	public void deleteAnnouncement(String announcementId) throws SelfServiceException;
	
	/**
	 * Get all announcements
	 * @return
	 * @throws SelfServiceException
	 */
	public List<Announcement> getAnnouncements() throws SelfServiceException;
	
	/**
	 * Get an announcement
	 * @param announcementId
	 * @return
	 * @throws SelfServiceException
	 */
	public Announcement getAnnouncement(String announcementId) throws SelfServiceException;
}
