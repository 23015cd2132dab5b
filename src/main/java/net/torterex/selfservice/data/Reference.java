package net.torterex.selfservice.data;

/**
 * The display name of an access-control entity (user, group, company or role) together with its
 * id.
 */
public class Reference {

	private final String id;
	private final String name;

	public Reference(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
