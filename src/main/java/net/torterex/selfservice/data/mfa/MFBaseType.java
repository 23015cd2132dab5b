package net.torterex.selfservice.data.mfa;

/**
 * Base of the multi-factor authentication types: the user they concern.
 */
public class MFBaseType {

	private final String userId;

	public MFBaseType(String userId) {
		this.userId = userId;
	}
}
