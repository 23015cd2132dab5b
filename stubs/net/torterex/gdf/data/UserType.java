// Stand-in for the back office client library's UserType: a back office user profile (form type 1017).
package net.torterex.gdf.data;

public class UserType extends DocumentBaseType {
	private String _loginName;
	private NameType _name;
	private String _EMail;

	public void setLoginName(String loginName) {
		_loginName = loginName;
	}

	public NameType getName() {
		return _name;
	}
}
