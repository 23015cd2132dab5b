/*
 * Manages target groups and their membership through static pass-through methods that call the
 * engine from the inherited TargetgroupEngine() and return its results unchanged. Whole groups go
 * through create, update and delete, while membership can be changed either by passing a group to
 * updateTargetGroupUsers or one user at a time through the add and remove calls.
 */
package net.torterex.selfservice.services;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.exceptions.TargetGroupException;

public class TargetgroupService extends BaseService {

	public static void createTargetGroup(TargetGroup targetgroup) throws TargetGroupException, SelfServiceException {
		TargetgroupEngine().createTargetGroup(targetgroup);
	}

	public static void updateTargetGroup(TargetGroup targetgroup) throws TargetGroupException, SelfServiceException {
		TargetgroupEngine().updateTargetGroup(targetgroup);
	}

	/**
	 * Unlike updateTargetGroup, this declares only SelfServiceException, not TargetGroupException.
	 */
	public static void updateTargetGroupUsers(TargetGroup targetgroup) throws SelfServiceException {
		TargetgroupEngine().updateTargetGroupUsers(targetgroup);
	}

	/**
	 * populateUsers is forwarded as given; the engine decides what a false value leaves out of the
	 * returned group.
	 */
	public static TargetGroup getTargetGroup(String id, boolean populateUsers) throws TargetGroupException, SelfServiceException {
		return TargetgroupEngine().getTargetGroup(id, populateUsers);
	}
	
	public static void deleteTargetGroup(String targetgroupId) throws TargetGroupException, SelfServiceException {
		TargetgroupEngine().deleteTargetGroup(targetgroupId);
	}

	public static List<TargetGroup> getTargetGroups() throws TargetGroupException, SelfServiceException {
		return TargetgroupEngine().getTargetGroups();
	}

	public static List<TargetGroup> getTargetGroupsByUser(String userId) throws SelfServiceException {
		return TargetgroupEngine().getTargetGroupsByUser(userId);
	}

	public static boolean isInTargetGroup(String userId, String targetgroupId) throws SelfServiceException {
		return TargetgroupEngine().isInTargetGroup(userId, targetgroupId);
	}

	/**
	 * The boolean comes straight from the engine; this method adds no check before or after the
	 * call.
	 */
	public static boolean removeUserFromTargetGroup(String userId, String targetgroupId) throws SelfServiceException {
		return TargetgroupEngine().removeUserFromTargetGroup(userId, targetgroupId);
	}

	public static boolean addUserToTargetGroup(String userId, String targetgroupId) throws SelfServiceException {
		return TargetgroupEngine().addUserToTargetGroup(userId, targetgroupId);
	}
	
}
