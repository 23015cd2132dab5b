package net.torterex.selfservice;

import java.util.List;

import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.UserLookupException;
import net.torterex.selfservice.util.CollaborationHelper;

import org.json.JSONObject;

/**
 * This interface is used by service providers to look up users in remote systems and provide contact information to
 * Go-Pro so they can be added into the local contact register.
 * 
 */
public interface ICollaborationLookupProvider
{
	/**
	 * Searches for a collaborator in the source system and returns the user object if a match is found
	 * 
	 * @param jObject A Json object with additional properties such as d_id and d_enabled
	 * @return A populated user object if a match is found or null if no user is found for the parameters
	 * @throws UserLookupException
	 */
	public User findCollaborator(JSONObject jObject) throws UserLookupException;

	/**
	 * Gets the restrictions for the provider
	 * 
	 * @return A list of restrictions that validate where this provider can be used
	 * @throws SelfServiceException
	 */
	public List<CollaborationHelper.CollaborationRestriction> getRestrictions() throws SelfServiceException;
	
	/**
	 * Called when collaboration starts between a Go-Pro! Case and a Contact in a remote system.
	 * 
	 * @param shareCase The BaseCase object representing the case that will be shared
	 * @param contact The User object for the collaborator
	 * @param access A AccessControl object that contains information about the collaboration, e.g. dates that it is valid from
	 * @throws SelfServiceException
	 */
	public void onCollaborationStarted(BaseCase shareCase, User contact, AccessControl access) throws SelfServiceException;
	
	/**
	 * Called when collaboration ends in Go-Pro! between a Case and a Contact in a remote system.
	 * 
	 * @param shareCase The BaseCase object representing the case that was shared
	 * @param contact The User object for the collaborator
	 * @throws SelfServiceException
	 */
	public void onCollaborationEnded(BaseCase shareCase, User contact) throws SelfServiceException;
}
