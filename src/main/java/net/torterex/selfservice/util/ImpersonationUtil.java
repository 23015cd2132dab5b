package net.torterex.selfservice.util;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;

public class ImpersonationUtil {
	
	/**
	 * Impersonates to be the agent manager for the duration of this request
	 * @throws SelfServiceException if the agent manager user is invalid
	 */
	public static final void impersonate() throws SelfServiceException {
		final String AGENT_MANAGER_ID = SelfServiceEngine.getConfig("agent.manager.id");
		User impersonateUser =  UserService.getUser(AGENT_MANAGER_ID);
		if(impersonateUser == null) {
			throw new SelfServiceException("The Agent Manager user is invalid");
		}
		
		BirdUserPrincipal impersonatePrincipal = new BirdUserPrincipal();
		impersonatePrincipal.setUserId(impersonateUser.getId());
		impersonatePrincipal.setName(impersonateUser.getUsername());
		ThreadContext.setCurrentUser(impersonatePrincipal);
	}
	
	public static final void destroy() {
		ThreadContext.remove();
	}
}
