// Stand-in for the back office client library's NameType: a person's name parts.
package net.torterex.gdf.data;

public class NameType {
	private String _firstName;
	private String _middleName;
	private String _lastName;
	private String _initials;

	public String getFirstName() {
		return _firstName;
	}

	public void setFirstName(String firstName) {
		_firstName = firstName;
	}

	public void setMiddleName(String middleName) {
		_middleName = middleName;
	}

	public String getLastName() {
		return _lastName;
	}

	public void setLastName(String lastName) {
		_lastName = lastName;
	}

	public void setInitials(String initials) {
		_initials = initials;
	}
}
