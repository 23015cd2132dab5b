// Stand-in for the back office's security web service proxy: signs in against the in-process BackOffice opened for the URL's base.
package net.torterex.gdf.ws.proxy;

import net.torterex.gdf.data.UserPrincipal;
import net.torterex.gdf.exceptions.GdfServiceException;

public class SecurityService {
	private final String url;

	public SecurityService(String url) {
		this.url = url;
	}

	/**
	 * The principal with the user's profile; a bad user name or password throws.
	 */
	public UserPrincipal authenticateUser(String username, String password) throws GdfServiceException {
		BackOffice bo = BackOffice.get(url);
		if (bo == null) {
			throw new GdfServiceException("No security service answers at " + url);
		}
		UserPrincipal principal = new UserPrincipal();
		principal.setUserProfile(bo.authenticate(username, password));
		return principal;
	}
}
