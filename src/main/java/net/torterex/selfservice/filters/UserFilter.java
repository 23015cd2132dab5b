/*
 * Holds criteria and paging for listing users: a starting letter, verified and client status,
 * role, account manager, search text, a result limit and an offset. Both status filters start at
 * ALL, and the setters store values without checks.
 */
package net.torterex.selfservice.filters;

public final class UserFilter {
	
	public enum VerifiedStatus {
		ALL,
		VERIFIED,
		NOT_VERIFIED
	}
	
	public enum ClientStatus {
		ALL,
		INDIVIDUAL,
		CONTACT
	}
	
	/**
	 * A boxed Character, so null, its default, stays distinct from every real letter.
	 */
	private Character letterStartsWith = null;

	private VerifiedStatus verifiedStatus = VerifiedStatus.ALL;

	private ClientStatus clientStatus = ClientStatus.ALL;

	private String roleId = null;

	private String accountManagerId;

	private String searchString;
	
	/**
	 * Starts at -1 until setMaxResults is called. No range is enforced here, so callers must agree
	 * on what negative values mean.
	 */
	private int maxResults = -1;
	
	/**
	 * Starts at 0; like maxResults it accepts any int, negative values included.
	 */
	private int resultOffset = 0;
	
	public UserFilter() {
		
	}

	public Character getLetterStartsWith() {
		return letterStartsWith;
	}

	public void setLetterStartsWith(Character letterStartsWith) {
		this.letterStartsWith = letterStartsWith;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getAccountManagerId() {
		return accountManagerId;
	}

	public void setAccountManagerId(String accountManagerId) {
		this.accountManagerId = accountManagerId;
	}

	public VerifiedStatus getVerifiedStatus() {
		return verifiedStatus;
	}

	public void setVerifiedStatus(VerifiedStatus verifiedStatus) {
		this.verifiedStatus = verifiedStatus;
	}

	public ClientStatus getClientStatus() {
		return clientStatus;
	}

	public void setClientStatus(ClientStatus clientStatus) {
		this.clientStatus = clientStatus;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getResultOffset() {
		return resultOffset;
	}

	public void setResultOffset(int resultOffset) {
		this.resultOffset = resultOffset;
	}

}
