package net.torterex.selfservice;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import java.util.List;

/**
 * The principal of a SelfService user: the Bird user principal plus the password it was built
 * with, which the form template web service uses as the organisation's token.
 */
public class SelfServicePrincipal extends BirdUserPrincipal {

	private static final long serialVersionUID = 1L;

	private final String password;

	private boolean image = false;

	public SelfServicePrincipal(String username, String password, List<String> roles) {
		super();
		setName(username);
		this.password = password;
		getRoles().addAll(roles);
	}

	public String getPassword() {
		return password;
	}

	public void setFullname(String fullname) {
		setFullName(fullname);
	}

	public void setImage(boolean image) {
		this.image = image;
	}
}
