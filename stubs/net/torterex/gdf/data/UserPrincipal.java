// Stand-in for the back office client library's UserPrincipal: the signed-in back office account.
package net.torterex.gdf.data;

public class UserPrincipal {
	private UserType _userProfile;

	public UserType getUserProfile() {
		return _userProfile;
	}

	public void setUserProfile(UserType userProfile) {
		_userProfile = userProfile;
	}
}
