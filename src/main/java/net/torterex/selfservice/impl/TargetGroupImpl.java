/*
 * Target groups are managed here: they are created, updated, soft-deleted, read, and have their
 * members changed, all stored through TargetGroupDalc, with an audit entry written on create,
 * update and delete. Create and update both check the title and string lengths and clamp the
 * update interval to 1–24 hours. What happens next depends on the generator: CLASS groups get a
 * scheduler job, and update removes the previous job first. MANUAL groups, and CONTACTS groups on
 * create, have their user list synced. The membership sync compares the users held in memory with
 * the stored ones, so the DALC gets only additions and removals.
 */
package net.torterex.selfservice.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.torterex.selfservice.ITargetGroupEngine;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.TargetGroupDalc;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.util.BaseDocumentUtil;

import org.quartz.SchedulerException;

/**
 * <p>
 * This class manages TargetGroups in the system.
 * </p>
 */
public class TargetGroupImpl extends BaseImpl implements ITargetGroupEngine {

	protected TargetGroupDalc dalc;

	public TargetGroupImpl() throws SelfServiceException {
		initialize();
	}

	/**
	 * Initializes the class
	 */
	@Override
	protected void initialize() throws SelfServiceException {
		super.initialize();
		this.dalc = new TargetGroupDalc();
	}

	@Override
	public void createTargetGroup(TargetGroup group) throws TargetGroupException, SelfServiceException {
		throwIfNull(group, "Targetgroup is null");

		try {
			// Subject and class name are each limited to 255 characters; a failed check surfaces
			// as TargetGroupException through the IllegalArgumentException catch.
			throwIfNotValid(group.getSubject(), "Title is missing");
			throwIfNotValid(group.getGenerator() != null, "The Target group generator is missing");
			assertStringLength(group.getSubject(), 255);
			assertStringLength(group.getClassName(), 255);

			// Each generator needs its own extra field: CLASS needs a class name and CONTACTS
			// needs a company id.
			if (TargetGroup.Generator.CLASS.equals(group.getGenerator()))
				throwIfNotValid(group.getClassName(), "The implementing classname is missing");

			if (TargetGroup.Generator.CONTACTS.equals(group.getGenerator()))
				throwIfNotValid(group.getCompanyId(), "Company Id is missing");

			checkDocumentId(group);
			
			// The interval is clamped, not rejected: 0 becomes 1, 30 becomes 24, and 6 stays 6.
			if(group.getUpdateHourInterval() < 1)
				group.setUpdateHourInterval(1);
			else if(group.getUpdateHourInterval() > 24)
				group.setUpdateHourInterval(24);
			
			// The group is stored before its metadata, users or schedule are written.
			dalc.createTargetGroup(group);

			// Create metadata
			createMetaData(group, dalc);

			// Only CLASS among the other generators gets a job; any other generator gets neither a
			// job nor a user sync.
			if(!group.getGenerator().equals(TargetGroup.Generator.MANUAL) && !group.getGenerator().equals(TargetGroup.Generator.CONTACTS)) {
				if (group.getGenerator().equals(TargetGroup.Generator.CLASS)) {
					try {
						group.scheduleJob(SelfServiceEngine.getScheduler());
					} catch (SchedulerException ex) {
						// A scheduling failure here surfaces as SelfServiceException, unlike in
						// updateTargetGroup.
						throw new SelfServiceException(ex);
					}
				}
			} else {
				// Update user list
				updateTargetGroupUsers(group);
			}
			// The audit entry is written only after every earlier step has succeeded.
			logAction(group.getId(), AuditLogEntry.DataType.TARGETGROUP, AuditLogEntry.Action.CREATE);
		} catch (IllegalArgumentException ex) {
			throw new TargetGroupException(ex);
		} catch (SQLException ex) {
			throw new TargetGroupException(ex);
		}
	}

	@Override
	public void deleteTargetGroup(String targetgroupId) throws TargetGroupException, SelfServiceException {
		// The group is loaded without its users; an unknown id gives TargetGroupException.
		TargetGroup group = getTargetGroup(targetgroupId, false);
		if (group != null) {
			group.setDeleted(true);
			// Deletion is a flag saved through updateTargetGroup, so its validation, clamping and
			// scheduling apply, and an UPDATE entry is logged before the DELETE entry.
			updateTargetGroup(group);
			logAction(group.getId(), AuditLogEntry.DataType.TARGETGROUP, AuditLogEntry.Action.DELETE);
		} else
			throw new TargetGroupException("Invalid targetgroup Id");
	}

	@Override
	public List<TargetGroup> getTargetGroupsByUser(String userId) throws SelfServiceException {
		try {
			return dalc.getTargetGroupsByUser(userId);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public TargetGroup getTargetGroup(String targetgroupId, boolean populateUsers) throws TargetGroupException, SelfServiceException {
		try {
			TargetGroup group = dalc.getTargetGroup(targetgroupId);

			// Stored users are added only when asked for; the group may be null when the id is
			// unknown.
			if (group != null && populateUsers) {
				List<TargetGroupUser> users = dalc.getTargetGroupUsers(group.getId());
				group.getGroupUsers().addAll(users);
			}
			setMetaData(group, dalc);
			return group;

		} catch (SQLException ex) {
			throw new TargetGroupException(ex);
		}
	}

	@Override
	public void createTargetGroupUser(TargetGroupUser tgu) throws TargetGroupException, SelfServiceException {
		try {
			throwIfNull(tgu, "The targetgroup user cannot be null");
			throwIfNotValid(tgu.getTargetGroupId(), "The target group Id is missing");
			throwIfNotValid(tgu.getUserId(), "The User Id is invalid");

			// The group is loaded with its stored users, so the sync below keeps them and adds
			// only the new one.
			TargetGroup group = getTargetGroup(tgu.getTargetGroupId(), true);
			throwIfNull(group, "The specified targetgroup is invalid");

			// Check if user is already in target group
			List<TargetGroup> userGroups = getTargetGroupsByUser(tgu.getUserId());
			// The user counts as a member if the target group appears among the user's groups;
			// adding an existing member does nothing.
			BaseDocument doc = BaseDocumentUtil.getDocumentFromList(tgu.getTargetGroupId(), userGroups);
			if (doc == null) {
				group.getGroupUsers().add(tgu);
				updateTargetGroupUsers(group);
			}
		} catch (IllegalArgumentException ex) {
			throw new TargetGroupException(ex);
		}
	}

	@Override
	public List<TargetGroup> getTargetGroups() throws TargetGroupException {
		try {
			List<TargetGroup> list = dalc.getTargetGroups();
			return list;
		} catch (SQLException ex) {
			throw new TargetGroupException(ex);
		}
	}

	@Override
	public void updateTargetGroup(TargetGroup group) throws TargetGroupException, SelfServiceException {

		throwIfNull(group, "Targetgroup is null");
		try {
			throwIfNotValid(group.getSubject(), "Title is missing");
			assertStringLength(group.getSubject(), 255);
			assertStringLength(group.getClassName(), 255);
			// Modification time is the current time in milliseconds.
			group.setDateModified(new Date().getTime());
			
			if(group.getUpdateHourInterval() < 1)
				group.setUpdateHourInterval(1);
			else if(group.getUpdateHourInterval() > 24)
				group.setUpdateHourInterval(24);

			
			// The old job must be removed before the stored subject is overwritten, because
			// deleteOldSchedule finds the job by the subject as stored.
			if(group.getGenerator().equals(TargetGroup.Generator.CLASS))
				deleteOldSchedule(group.getId());
			
			dalc.updateTargetGroup(group);
			
			// Only MANUAL groups sync users on update; CONTACTS groups do not.
			if(group.getGenerator().equals(TargetGroup.Generator.MANUAL))
				updateTargetGroupUsers(group);
			
			updateMetaData(group, dalc);
			logAction(group.getId(), AuditLogEntry.DataType.TARGETGROUP, AuditLogEntry.Action.UPDATE);
			
			// The job is rescheduled under the new subject after the new data is stored.
			if(group.getGenerator().equals(TargetGroup.Generator.CLASS))
					group.scheduleJob(SelfServiceEngine.getScheduler());
			
		} catch (IllegalArgumentException ex) {
			throw new TargetGroupException(ex);
		} catch (SQLException ex) {
			throw new TargetGroupException(ex);
		} catch (SchedulerException ex) {
			throw new TargetGroupException(ex);
		}
	}

	/**
	 * Update target group user list. This avoids having to update completely unrelated items in target groups when you are only working with users.
	 * 
	 * @param group
	 * @throws SelfServiceException
	 */
	@Override
	public void updateTargetGroupUsers(TargetGroup group) throws SelfServiceException {
		try {
			// This set is changed in place; afterwards the group holds only the users that were
			// new.
			Set<TargetGroupUser> currentUsers = group.getGroupUsers();
			List<TargetGroupUser> existingUsers = dalc.getTargetGroupUsers(group.getId());
			List<String> existingUserIds = new ArrayList<String>();
			for (TargetGroupUser user : existingUsers) {
				existingUserIds.add(user.getUserId());
			}
			List<String> currentUserIds = new ArrayList<String>();
			
			// Remove duplicates
			Iterator<TargetGroupUser> it = currentUsers.iterator();
			while(it.hasNext()) {
				TargetGroupUser user = it.next();
				// Entries with a repeated user id are dropped, and the first one in iteration
				// order is kept.
				if(currentUserIds.contains(user.getUserId())) {
					it.remove();
				} else {
					currentUserIds.add(user.getUserId());
				}
			}
			

			// Remove already existing
			it = currentUsers.iterator();
			// Example: current A, A, B and stored B, C. Removing duplicates leaves A, B. This step
			// then drops B from both lists, so A is passed as new and C as a stored id no longer
			// in the group.
			while(it.hasNext()) {
				TargetGroupUser user = it.next();
				if(existingUserIds.contains(user.getUserId())) {
					existingUserIds.remove(user.getUserId());
					it.remove();
				}
			}
			
			dalc.updateTargetGroupUsers(group.getId(), currentUsers, existingUserIds);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	private void deleteOldSchedule(String targetgroupId) throws SelfServiceException, SchedulerException {
		try {
			// The stored copy gives the previous subject, which names the job in the "TargetGroup"
			// job group; nothing happens if the group is not stored.
			TargetGroup group = dalc.getTargetGroup(targetgroupId);
			if (group != null)
				SelfServiceEngine.getScheduler().deleteJob(group.getSubject(), "TargetGroup");
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public boolean isInTargetGroup(String userId, String targetgroupId) throws SelfServiceException {
		try {
			// Both ids are checked before the DALC is asked.
			throwIfNotValid(userId, "The user Id is invalid");
			throwIfNotValid(targetgroupId, "The target group Id is invalid");
			return dalc.isInTargetGroup(userId, targetgroupId);
		} catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public boolean removeUserFromTargetGroup(String userId, String targetgroupId) throws SelfServiceException {
		try {
			throwIfNotValid(userId, "The user Id is invalid");
			throwIfNotValid(targetgroupId, "The target group Id is invalid");
			return dalc.removeUserFromTargetGroup(userId, targetgroupId);
		} catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * Unlike createTargetGroupUser, there is no group lookup or membership check here; the result
	 * comes straight from the DALC.
	 */
	@Override
	public boolean addUserToTargetGroup(String userId, String targetgroupId) throws SelfServiceException {
		try {
			throwIfNotValid(userId, "The user Id is invalid");
			throwIfNotValid(targetgroupId, "The target group Id is invalid");
			return dalc.addUserToTargetGroup(userId, targetgroupId);
		} catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
}
