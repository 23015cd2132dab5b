package net.torterex.selfservice;

import java.util.List;

import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.exceptions.TargetGroupException;

/**
 * The interface for managing the target group engine.
 *
 */
public interface ITargetGroupEngine {

	/**
	 * Create a target group using the supplied object.
	 * @param targetGroup
	 * @throws TargetGroupException
	 * @throws SelfServiceException
	 */
	public void createTargetGroup(TargetGroup targetGroup)
			throws TargetGroupException, SelfServiceException;

	/**
	 * Creates a membership record from a full TargetGroupUser object. It differs from
	 * addUserToTargetGroup(groupId, userId), which works from two ids and returns a boolean. Here
	 * there is no return value, so a caller learns of failure only through the declared
	 * TargetGroupException or SelfServiceException. Both are checked exceptions, so every caller
	 * must catch or declare them.
	 */
	public void createTargetGroupUser(TargetGroupUser targetGroupUser)
			throws TargetGroupException, SelfServiceException;

	/**
	 * Updates the supplied group.
	 * @param targetGroup
	 * @throws TargetGroupException
	 * @throws SelfServiceException
	 */
	public void updateTargetGroup(TargetGroup targetGroup)
			throws TargetGroupException, SelfServiceException;

	/**
	 * Returns the supplied target group.
	 * @param groupId
	 * @param getMembers
	 * @return
	 * @throws TargetGroupException
	 * @throws SelfServiceException
	 */
	public TargetGroup getTargetGroup(String groupId, boolean getMembers)
			throws TargetGroupException, SelfServiceException;

	/**
	 * Get all target groups in which the user identified by the userId is a member of.
	 * 
	 * @param userId
	 * @return
	 * @throws SelfServiceException 
	 */
	public List<TargetGroup> getTargetGroupsByUser(String userId) throws SelfServiceException;
	
	/**
	 * Deletes the supplied group.
	 * @param groupId
	 * @throws TargetGroupException
	 * @throws SelfServiceException
	 */
	public void deleteTargetGroup(String groupId) throws TargetGroupException,
			SelfServiceException;

	/**
	 * Returns a list of all target groups.
	 * @return
	 * @throws TargetGroupException
	 * @throws SelfServiceException
	 */
	public List<TargetGroup> getTargetGroups() throws TargetGroupException,
			SelfServiceException;

	/**
	 * Updates all users in the supplied group.
	 * @param tg
	 * @throws SelfServiceException
	 */
	public void updateTargetGroupUsers(TargetGroup tg)
			throws SelfServiceException;

	/**
	 * Returns true if a user identified by the userId is in the target group.
	 * @param userId
	 * @param groupId
	 * @return
	 * @throws SelfServiceException
	 */
	public boolean isInTargetGroup(String userId, String groupId)
			throws SelfServiceException;

	/**
	 * Removes a user from the target group.
	 * @param groupId
	 * @param userId
	 * @return
	 * @throws SelfServiceException
	 */
	public boolean removeUserFromTargetGroup(String groupId, String userId)
			throws SelfServiceException;

	/**
	 * Adds a user to the target group.
	 * @param groupId
	 * @param userId
	 * @return
	 * @throws SelfServiceException
	 */
	public boolean addUserToTargetGroup(String groupId, String userId)
			throws SelfServiceException;
}
