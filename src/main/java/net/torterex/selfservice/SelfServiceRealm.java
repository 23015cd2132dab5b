/*
 * Authenticates Bird users by passing the username and credentials to SecurityService and
 * returning the matched user's principal. Reports as roles Bird's default roles followed by the
 * role subjects from UserService. When either path throws, the failure is logged through
 * SelfServiceEngine and the method returns null instead of throwing.
 */
package net.torterex.selfservice;

import is.hugvit.bird.DefaultRealm;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.exceptions.AuthenticationException;
import net.torterex.selfservice.services.SecurityService;
import net.torterex.selfservice.services.UserService;

/**
 * Realm that authenticates users through the SecurityService and adds the
 * SelfService user roles to the roles of Bird's DefaultRealm.
 */
public class SelfServiceRealm extends DefaultRealm
{

	public Principal authenticate(String username, String credentials)
	{
		SelfServicePrincipal principal = null;
		try
		{
			User user = SecurityService.authenticate(username, credentials);
			// If SecurityService returns a null user, the principal stays null, which is the same
			// result as a failed authentication.
			if (user != null) {
				principal = user.getPrincipal();
			}
			return principal;
		}
		catch (AuthenticationException ex)
		{
			SelfServiceEngine.getLogger().info("Authentication failure: "+ex.getMessage());
			return null;
		}
		catch (SelfServiceException ex)
		{
			SelfServiceEngine.getLogger().info("Authentication error: "+ex.getMessage());
			return null;
		}
	}

	public String getInfo()
	{
		return "SelfService Realm 1.3";
	}

	@Override
	public String[] getRoles()
	{
		try
		{
			List<String> roleList = new ArrayList<String>();
			// Default roles are added first and nothing removes duplicates, so a role found in
			// both sources appears twice.
			for (String s : super.getRoles())
			{
				roleList.add(s);
			}

			List<UserRole> selfserviceRoles = UserService.getUserRoles();
			for (UserRole role : selfserviceRoles) {
				roleList.add(role.getSubject());
			}
			String[] roles = new String[roleList.size()];
			for (int i = 0; i < roleList.size(); i++) {
				roles[i] = roleList.get(i);
			}
			return roles;
		}
		catch (SelfServiceException ex)
		{
			// On failure the method returns null for the whole array, so the default roles are
			// lost as well.
			SelfServiceEngine.getLogger().error(ex.getMessage());
			return null;
		}
	}
}
