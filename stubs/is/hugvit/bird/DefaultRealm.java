// Stand-in for the host framework's authentication realm.
package is.hugvit.bird;

import java.security.Principal;

/**
 * The host's own realm knows no users; a subclass authenticates them.
 */
public class DefaultRealm {

	private static final String[] ROLES = { "admin" };

	/**
	 * The user's principal, or null when the name and credentials are not accepted.
	 */
	public Principal authenticate(String username, String credentials) {
		return null;
	}

	/**
	 * The host's own role names.
	 */
	public String[] getRoles() {
		return ROLES.clone();
	}
}
