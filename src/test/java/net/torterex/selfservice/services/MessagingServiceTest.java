/*
 * Runs MessageService, TargetgroupService and, through group access, CaseService with the
 * administrator acting, switching to citizens with TestData.actAs where visibility matters. The
 * group helper saves a manual target group with the given members, which the tests then message,
 * read, change and delete. Deletes are soft here: the records stay readable with isDeleted set.
 * Announcements are checked both in the recipient's inbox and in the mail captured by
 * PortalServer.mail.
 */
package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Announcement;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The message and target group engines: inbox messages, announcements sent to groups, groups and their users. */
public class MessagingServiceTest {

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/**
	 * Each member is added with a null group id; the group gets its id on createTargetGroup, and
	 * callers read it from the returned object.
	 */
	private static TargetGroup group(String subject, String... userIds) throws Exception {
		TargetGroup group = new TargetGroup();
		group.setSubject(subject);
		group.setGenerator(TargetGroup.Generator.MANUAL);
		for (String userId : userIds) {
			group.getGroupUsers().add(new TargetGroupUser(null, userId));
		}
		TargetgroupService.createTargetGroup(group);
		return group;
	}

	@Test
	public void inboxMessagesAreCountedReadAndDeleted() throws Exception {
		String reader = TestData.createCitizen("inboxreader").getId();
		// The message is addressed to the reader; the sender is taken from the acting user, as the
		// sender-name check shows.
		Message message = new Message(reader, "Welcome", "Welcome to the portal.");
		MessageService.createMessage(message);
		// A new message counts as unread.
		assertEquals(1, MessageService.getUnreadMessageCount(reader));
		List<Message> inbox = MessageService.getMessages(reader);
		assertEquals(1, inbox.size());
		assertEquals("Welcome", inbox.get(0).getSubject());
		assertEquals("administrator", inbox.get(0).getSenderName());
		// 86400000 ms is 24 hours, so the window starts a day back and includes the message just
		// created.
		assertEquals(1, MessageService.getMessages(reader, new Date(System.currentTimeMillis() - 86400000L)).size());
		assertEquals("Welcome to the portal.", MessageService.getMessage(message.getId()).getBody());

		// Marking all read brings the unread count to zero and sets the read flag on the stored
		// message.
		MessageService.markAllMessagesRead(reader);
		assertEquals(0, MessageService.getUnreadMessageCount(reader));
		assertTrue(MessageService.getMessage(message.getId()).isRead());
		MessageService.deleteMessage(message.getId());
		// After deletion the message is still returned in the inbox list, flagged deleted.
		assertTrue(MessageService.getMessages(reader).get(0).isDeleted());
	}

	/**
	 * Target group membership is checked from both sides, by group and by user, then changed one
	 * user at a time and by a whole update, and finally soft-deleted.
	 */
	@Test
	public void targetGroupsAndTheirUsers() throws Exception {
		String first = TestData.createCitizen("anglermember1").getId();
		String second = TestData.createCitizen("anglermember2").getId();
		TargetGroup group = group("Anglers", first, second);
		TargetGroup read = TargetgroupService.getTargetGroup(group.getId(), true);
		assertEquals(2, read.getGroupUsers().size());
		assertTrue(TargetgroupService.isInTargetGroup(first, group.getId()));
		assertEquals(group.getId(), TargetgroupService.getTargetGroupsByUser(first).get(0).getId());
		assertEquals(group.getId(), UserService.getUser(first).getTargetGroups().iterator().next().getId());

		// Removing and adding each return true when the membership actually changed.
		assertTrue(TargetgroupService.removeUserFromTargetGroup(first, group.getId()));
		assertFalse(TargetgroupService.isInTargetGroup(first, group.getId()));
		assertTrue(TargetgroupService.addUserToTargetGroup(first, group.getId()));
		read = TargetgroupService.getTargetGroup(group.getId(), true);
		// The update replaces the stored member set with this list: the first user, added back
		// just above, is gone afterwards and only the second remains.
		read.getGroupUsers().clear();
		read.getGroupUsers().add(new TargetGroupUser(group.getId(), second));
		read.setSubject("Anglers and hunters");
		TargetgroupService.updateTargetGroup(read);
		read = TargetgroupService.getTargetGroup(group.getId(), true);
		assertEquals("Anglers and hunters", read.getSubject());
		assertEquals(second, read.getGroupUsers().iterator().next().getUserId());
		assertEquals(1, read.getGroupUsers().size());

		boolean listed = false;
		for (TargetGroup tg : TargetgroupService.getTargetGroups()) {
			// Scans the whole list rather than stopping early; the flag ends true if any group has
			// the id.
			listed |= tg.getId().equals(group.getId());
		}
		assertTrue(listed);
		TargetgroupService.deleteTargetGroup(group.getId());
		assertTrue(TargetgroupService.getTargetGroup(group.getId(), false).isDeleted());
	}

	@Test
	public void groupMembersSeeTheGroupsCase() throws Exception {
		String member = TestData.createCitizen("groupmember").getId();
		String outsider = TestData.createCitizen("groupoutsider").getId();
		TargetGroup group = group("Boat owners", member);
		CaseTemplate template = new CaseTemplate();
		template.setSubject("Harbour notice");
		CaseService.createCaseTemplate(template);
		Case c = new Case();
		c.setSubject("Harbour closed on Monday");
		c.setTargetGroupId(group.getId());
		c.setOrganizationId(ServiceTests.organization().getId());
		c.setCaseTemplateId(template.getId());
		AccessControl acl = new AccessControl();
		acl.setEntityId(group.getId());
		acl.setEntityType(AccessControl.AccessControlType.GROUP);
		// The entity type GROUP makes the entity id a target group id rather than a user id.
		acl.setBitmask(AccessControl.Permission.READ.getValue());
		c.getAccessControlList().add(acl);
		CaseService.createCase(c);

		// actAs changes the user for the service calls that follow, until the next switch.
		TestData.actAs(member);
		assertEquals(group.getId(), ((Case) CaseService.getCase(c.getId())).getTargetGroupId());
		TestData.actAs(outsider);
		// For a user without access getCase returns null rather than throwing.
		assertNull(CaseService.getCase(c.getId()));
	}

	@Test
	public void announcementsReachTheGroupByInboxAndMail() throws Exception {
		String citizen = TestData.createCitizen("announcee").getId();
		TargetGroup group = group("Residents", citizen);
		Announcement ann = new Announcement();
		ann.setSubject("Road works");
		ann.setBody("Main Street is closed this week.");
		ann.setTargetGroupId(group.getId());
		ann.setInternal(true);
		ann.setEmail(true);
		// After this call the announcement already has a send date and one recipient, and the
		// message and mail exist.
		MessageService.createAnnouncement(ann, true);

		Announcement read = MessageService.getAnnouncement(ann.getId());
		assertEquals(1, read.getRecipientCount());
		assertTrue(read.getDateSent() > 0);
		assertEquals("Road works", MessageService.getMessages(citizen).get(0).getSubject());
		MimeMessage[] mails = PortalServer.mail.getReceivedMessagesForDomain("announcee@example.com");
		assertEquals(1, mails.length);
		assertEquals("Road works", mails[0].getSubject());

		read.setBody("Main Street is closed this week and next.");
		// Updating with false changes the stored body; only the body is checked afterwards.
		MessageService.updateAnnouncement(read, false);
		assertEquals("Main Street is closed this week and next.", MessageService.getAnnouncement(ann.getId()).getBody());
		boolean listed = false;
		for (Announcement a : MessageService.getAnnouncements()) {
			listed |= a.getId().equals(ann.getId());
		}
		assertTrue(listed);
		MessageService.deleteAnnouncement(ann.getId());
		assertTrue(MessageService.getAnnouncement(ann.getId()).isDeleted());
	}
}
