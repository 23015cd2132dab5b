/*
 * Stores, reads and updates per-user messages and broadcast announcements through a MessageDalc,
 * and writes an audit log entry for each change. Message methods check the required fields, fill
 * in sender defaults, persist the record and its metadata, then log the action. Announcement
 * methods resolve the target id to a target group or, failing that, to a company whose verified,
 * non-deleted contacts become a newly created group. The announcement stores that group's size as
 * its recipient count, and it can be sent to each member after it is saved. SQL failures are
 * wrapped in SelfServiceException.
 */
package net.torterex.selfservice.impl;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.IMessageEngine;
import net.torterex.selfservice.ITargetGroupEngine;
import net.torterex.selfservice.IUserEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.dalc.MessageDalc;
import net.torterex.selfservice.data.Announcement;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.exceptions.UserException;

public class MessageImpl extends BaseImpl implements IMessageEngine {
	//
	// Protected members
	//
	protected MessageDalc dalc;
	/**
	 * Used by the announcement methods to resolve an announcement's target id, and to save the
	 * contact group they generate.
	 */
	protected ITargetGroupEngine targetgroupEngine;
	/**
	 * Gives the company lookup used when the target id names no group, and the per-recipient user
	 * lookup used while sending.
	 */
	protected IUserEngine userEngine;
	//
	// Constructors
	//
	public MessageImpl() throws SelfServiceException {
		// Runs initialize so the store and both engines are ready before any public method is
		// called.
		initialize();
	}
	//
	// Initialization methods
	//
	@Override
	protected void initialize() throws SelfServiceException {
		// The base class sets up first, then the store and the two engines are assigned.
		super.initialize();
		dalc = new MessageDalc();
		targetgroupEngine = EngineFactory.getTargetGroupEngine();
		userEngine = EngineFactory.getUserEngine();
	}
	// 
	// Public methods
	//
	@Override
	public void createMessage(Message message) throws MessageException, SelfServiceException {
		// The null check sits outside the try, so its exception is not turned into a
		// MessageException by the catch below.
		throwIfNull(message, "Message is null");
		try {
			throwIfNotValid(message.getRecipientId(), "The recipient Id is missing");
			throwIfNotValid(message.getSubject(), "Message subject is missing");
			throwIfNotValid(message.getBody(), "Message body is null or empty");
			// Subject is limited to 255 characters and sender name to 128; the same limits are
			// checked again in updateMessage.
			assertStringLength(message.getSubject(), 255);
			assertStringLength(message.getSenderName(), 128);
			// Override or set default for auditing
			if (!isValid(message.getSenderName())) {
				// Runs after the length check above, so the default value is never length-checked.
				message.setSenderName("administrator");
			}
			if (!isValid(message.getCreatedById())) {
				// A missing creator id is replaced with a fixed id, so the record always has a
				// creator for auditing.
				message.setCreatedById("0037EAAB42E3551100000121168DB847");
			}
			// The id check and message insert run before createMetaData, and the audit entry is
			// written after both.
			checkDocumentId(message);
			dalc.createMessage(message);
			createMetaData(message, dalc);
			// Write audit log entry
			logAction(message.getId(), AuditLogEntry.DataType.MESSAGE, AuditLogEntry.Action.CREATE);
		}
		catch (SQLException ex) {
			// A database failure becomes SelfServiceException, while an IllegalArgumentException
			// raised in the try becomes MessageException.
			throw new SelfServiceException(ex);
		} catch (IllegalArgumentException ex) {
			throw new MessageException(ex);
		}
	}

	@Override
	public void deleteMessage(String messageId) throws MessageException, SelfServiceException {
		// The lookup goes through getMessage, which writes its own READ audit entry before this
		// method's entries.
		Message m = getMessage(messageId);
		if (m != null) {
			// Deletion only sets the deleted flag and saves through updateMessage, so the row
			// stays stored and an UPDATE entry is logged before the DELETE entry.
			m.setDeleted(true);
			updateMessage(m);
			// Write audit log entry
			logAction(messageId, AuditLogEntry.DataType.MESSAGE, AuditLogEntry.Action.DELETE);
			return;
		}
		// A null lookup result gives this exception rather than a silent no-op.
		throw new SelfServiceException("Invalid message Id");
	}

	@Override
	public Message getMessage(String messageId) throws SelfServiceException {
		try {
			Message message = dalc.getMessage(messageId);
			if (message != null) {
				// Metadata is attached and a READ entry is logged only when a message is found; an
				// unknown id returns null with nothing logged.
				setMetaData(message, dalc);
				// Write audit log entry
				logAction(messageId, AuditLogEntry.DataType.MESSAGE, AuditLogEntry.Action.READ);
			}
			return message;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<Message> getMessages(String userId) throws SelfServiceException {
		try {
			// Unlike getMessage, the listed messages get no metadata and no audit entry is
			// written.
			List<Message> list = dalc.getMessages(userId);
			return list;
		}
		catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<Message> getMessages(String userId, Date dateSince) throws SelfServiceException {
		try {
			// A null dateSince gives an empty list without calling the store, not the user's full
			// message list.
			if (dateSince != null) {
				return dalc.getMessages(userId, dateSince);
			}
			return new ArrayList<Message>();
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void markMessageRead(String messageId) throws MessageException, SelfServiceException {
		// Same path as deleteMessage: a READ entry from getMessage, then an UPDATE entry from
		// updateMessage, then the READ entry below.
		Message message = getMessage(messageId);
		if (message != null) {
			message.setRead(true);
			updateMessage(message);
			// Write audit log entry
			logAction(messageId, AuditLogEntry.DataType.MESSAGE, AuditLogEntry.Action.READ);
			return;
		}
		throw new SelfServiceException("Invalid message Id");
	}

	@Override
	public void updateMessage(Message message) throws MessageException, SelfServiceException {
		throwIfNull(message, "Message is null");
		try {
			throwIfNotValid(message.getRecipientId(), "The recipient Id is missing");
			throwIfNotValid(message.getSubject(), "Message subject is missing");
			throwIfNotValid(message.getBody(), "Message body is null or empty");
			assertStringLength(message.getSubject(), 255);
			assertStringLength(message.getSenderName(), 128);
			// Each successful update stamps the modified time with the current epoch milliseconds
			// before saving.
			message.setDateModified(new Date().getTime());
			dalc.updateMessage(message);
			// Write audit log entry
			logAction(message.getId(), AuditLogEntry.DataType.MESSAGE, AuditLogEntry.Action.UPDATE);
		}
		catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} catch (IllegalArgumentException ex) {
			throw new MessageException(ex);
		}
	}

	@Override
	public int getUnreadMessageCount(String userId) throws SelfServiceException {
		try {
			return dalc.getUnreadMessageCount(userId);
		}
		catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void markAllMessagesRead(String userId) throws SelfServiceException {
		// Only null is rejected here; an empty id goes through to the store.
		throwIfNull(userId, "Invalid User Id");
		try {
			dalc.markAllMessagesRead(userId);
		}
		catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

    @Override
    public void createAnnouncement(Announcement ann, boolean send) throws SelfServiceException, TargetGroupException, CommunicationException, MessageException {
    	// The checks match updateAnnouncement except that no id is required, because the id is set
    	// during creation.
    	throwIfNull(ann, "The announcement cannot be null");
        try {
        	throwIfNotValid(ann.getSubject(), "The subject is missing");
        	throwIfNotValid(ann.getBody(), "The announcement body is missing");
        	throwIfNotValid(ann.getTargetGroupId(), "No targetgroup has been set");
        	assertStringLength(ann.getSubject(), 255);
        	// Cannot create an empty announcement
        	if (!ann.isEmail() && (!ann.isInternal())) {
        		throw new IllegalArgumentException("At least one delivery method must be selected");
        	}
        	TargetGroup targetgroup = targetgroupEngine.getTargetGroup(ann.getTargetGroupId(), true);
        	if (targetgroup == null) {
        		// The id may name a company; build a group from its contacts
        		Company com = userEngine.getCompany(ann.getTargetGroupId());
        		if (com != null) {
        			TargetGroup contactGroup = new TargetGroup();
        			contactGroup.setGenerator(TargetGroup.Generator.CONTACTS);
        			contactGroup.setCompanyId(com.getId());
        			// The generated subject reads as the company name followed by " / (yyyy/MM/dd
        			// HH:mm)" with the current local time.
        			contactGroup.setSubject(com.getName() + " / (" + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()) + ")");
        			contactGroup.getGroupUsers().addAll(getContactsAsTargetGroupUsers(com));
        			contactGroup.setDescription("Generated group based on company contacts.");
        			targetgroupEngine.createTargetGroup(contactGroup);
        			targetgroup = contactGroup;
        			// The announcement is repointed to the new group's id, so the saved record
        			// refers to the group and not the company.
        			ann.setTargetGroupId(contactGroup.getId());
        		}
        		else {
        			throw new SelfServiceException("The specified target group/company was not found");
        		}
        	}
        	// Recipient count is the size of the resolved group's user set at this moment.
        	ann.setRecipientCount(targetgroup.getGroupUsers().size());
        	if (send) {
        		// The send time is set before the insert so the stored record already carries it.
        		ann.setDateSent(new Date().getTime());
        	}
        	checkDocumentId(ann);
        	dalc.createAnnouncement(ann);
        	createMetaData(ann, dalc);
            // Write audit log entry
            logAction(ann.getId(), AuditLogEntry.DataType.ANNOUNCEMENT, AuditLogEntry.Action.CREATE);
            // Now we can send the announcement if required
            if (send) {
            	// Sending happens after the insert and audit entry, so if delivery throws, the
            	// announcement stays stored.
            	sendAnnouncement(ann, targetgroup);
            }
        }
        catch (IllegalArgumentException ex) {
			// Announcement validation errors become SelfServiceException here, whereas the message
			// methods map them to MessageException.
			throw new SelfServiceException(ex);
        }
        catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} catch (UserException ex) {
			throw new SelfServiceException(ex);
		}
    }
    
    @Override
    public void deleteAnnouncement(String announcementId) throws SelfServiceException {
    	throwIfNull(announcementId, "The announcement Id cannot be null");
		try {
            Announcement ann = getAnnouncement(announcementId);
            if (ann == null) {
            	// This exception is thrown inside the try but is not caught there, so it reaches
            	// the caller unchanged.
            	throw new SelfServiceException("The specified announcement was not found");
            }
        	ann.setDateModified(new Date().getTime());
        	// Like messages, announcements are removed by setting the deleted flag and saving.
        	ann.setDeleted(true);
        	dalc.updateAnnouncement(ann);
            // Write audit log entry
            logAction(ann.getId(), AuditLogEntry.DataType.ANNOUNCEMENT, AuditLogEntry.Action.DELETE);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
    }
    
    @Override
    public Announcement getAnnouncement(String announcementId) throws SelfServiceException {
    	try {
    		// Returns the stored record as is, with no metadata attached and no audit entry
    		// written.
    		return dalc.getAnnouncement(announcementId);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
    }
    
    @Override
    public List<Announcement> getAnnouncements() throws SelfServiceException {
    	try {
    		return dalc.getAnnouncements();
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
    }
    
    @Override
    public void updateAnnouncement(Announcement ann, boolean send) throws SelfServiceException, TargetGroupException, CommunicationException, MessageException {
    	throwIfNull(ann, "The announcement cannot be null");
        try {
        	// Unlike createAnnouncement, an existing id is required because the record is updated
        	// in place.
        	throwIfNotValid(ann.getId(), "The announcement Id is missing");
        	throwIfNotValid(ann.getSubject(), "The subject is missing");
        	throwIfNotValid(ann.getBody(), "The announcement body is missing");
        	throwIfNotValid(ann.getTargetGroupId(), "No targetgroup has been set");
        	assertStringLength(ann.getSubject(), 255);
        	// Cannot create an empty announcement
        	if (!ann.isEmail() && (!ann.isInternal())) {
        		throw new IllegalArgumentException("At least one delivery method must be selected");
        	}
        	// Target resolution repeats the create path, so an update that names a company also
        	// creates a new contact group.
        	TargetGroup targetgroup = targetgroupEngine.getTargetGroup(ann.getTargetGroupId(), true);
        	if (targetgroup == null) {
        		// The id may name a company; build a group from its contacts
        		Company com = userEngine.getCompany(ann.getTargetGroupId());
        		if (com != null) {
        			TargetGroup contactGroup = new TargetGroup();
        			contactGroup.setGenerator(TargetGroup.Generator.CONTACTS);
        			contactGroup.setCompanyId(com.getId());
        			contactGroup.setSubject(com.getName() + " / (" + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()) + ")");
        			contactGroup.getGroupUsers().addAll(getContactsAsTargetGroupUsers(com));
        			contactGroup.setDescription("Generated group based on company contacts.");
        			targetgroupEngine.createTargetGroup(contactGroup);
        			targetgroup = contactGroup;
        			ann.setTargetGroupId(contactGroup.getId());
        		}
        		else {
        			throw new SelfServiceException("The specified target group/company was not found");
        		}
        	}
        	ann.setRecipientCount(targetgroup.getGroupUsers().size());
        	// The modified time is always refreshed, and the send time only when sending.
        	ann.setDateModified(new Date().getTime());
        	if (send) {
        		ann.setDateSent(new Date().getTime());
        	}
        	// No checkDocumentId call here; metadata is updated rather than created.
        	dalc.updateAnnouncement(ann);
        	updateMetaData(ann, dalc);
            // Write audit log entry
            logAction(ann.getId(), AuditLogEntry.DataType.ANNOUNCEMENT, AuditLogEntry.Action.UPDATE);
            // Now we can send the announcement if required
            if (send) {
            	// Each call with send true delivers again to every current group member and resets
            	// the send time.
            	sendAnnouncement(ann, targetgroup);
            }
        }
        catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
        }
        catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} catch (UserException ex) {
			throw new SelfServiceException(ex);
		}
    }

    //
    // Private methods
    //
    
    private void sendAnnouncement(Announcement ann, TargetGroup targetgroup) throws CommunicationException, SelfServiceException, MessageException {
    	// Each member is looked up through the user engine, so the user record at send time is
    	// used, not the one at group creation.
    	Set<TargetGroupUser> targetUsers = targetgroup.getGroupUsers();
    	for (TargetGroupUser targetUser:targetUsers) {
    		User recipient = userEngine.getUser(targetUser.getUserId());
    		// The two delivery flags give three cases: both flags select EMAIL with true, email
    		// alone selects EMAIL with false, and internal alone selects NONE with true. With
    		// neither flag nothing is sent, but both callers reject that case first.
    		if (ann.isEmail() && ann.isInternal()) {
    			Messenger.sendMessage(recipient, new SimpleMessage(ann.getSubject(), ann.getBody()), User.Communications.EMAIL, true);
    		}
    		else if (ann.isEmail() && (!ann.isInternal())) {
    			Messenger.sendMessage(recipient, new SimpleMessage(ann.getSubject(), ann.getBody()), User.Communications.EMAIL, false);
    		}
    		else if ((!ann.isEmail()) && ann.isInternal()) {
    			Messenger.sendMessage(recipient, new SimpleMessage(ann.getSubject(), ann.getBody()), User.Communications.NONE, true);
    		}
    	}
    }

    /**
     * Turns a company's contacts into group entries, skipping any contact that is unverified or
     * deleted, for example 5 contacts with 2 unverified yield 3 entries.
     */
    private List<TargetGroupUser> getContactsAsTargetGroupUsers(Company com) {
        List<TargetGroupUser> list = new ArrayList<TargetGroupUser>();
        for (User contact:com.getContacts()) {
        	// Only get verified, non-deleted contacts
        	if (contact.isVerified() && (!contact.isDeleted()))
        		list.add(new TargetGroupUser(null, contact.getId()));
        }
        // An empty list is returned when no contact qualifies, which gives a generated group with
        // a recipient count of 0.
        return list;
    }
}
