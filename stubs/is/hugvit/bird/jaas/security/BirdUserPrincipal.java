// Stand-in for the host framework's login principal: the signed-in user and the way they signed in.
package is.hugvit.bird.jaas.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * This host signs users in only with a name and password, so the certificate and directory flags
 * are always false.
 */
public class BirdUserPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String userId;
	private String fullName;
	private String email;
	private String locale;
	private String ip;
	private final List<String> roles = new ArrayList<String>();

	public BirdUserPrincipal() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * The live, mutable role list.
	 */
	public List<String> getRoles() {
		return roles;
	}

	public boolean isCertificateAuthentication() {
		return false;
	}

	public boolean isDirectoryAuthentication() {
		return false;
	}

	public String toString() {
		return name;
	}
}
