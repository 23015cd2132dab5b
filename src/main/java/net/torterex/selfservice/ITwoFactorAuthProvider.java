package net.torterex.selfservice;

/**
 * An implementation of this interface allows you to have two-factor authentication before you make any other requests.
 * The providername must be unique for the implementation.
 *
 */
public interface ITwoFactorAuthProvider {
	
	/**
	 * Key names under which two-factor values are stored in user metadata. Renaming one leaves
	 * values saved under the old name unreachable. Being interface constants, they are also
	 * inlined into compiled callers.
	 */
	public static final String MetaUserId = "twofactor.userid";
	public final static String MetaUserSeed = "totp.seed";
	public final static String MetaAuthServiceId = "twofactor.sid";
	public final static String MetaUserIsEnabled = "authentication.twofactor";
	/**
	 * Session attribute key, kept apart from the user metadata keys above.
	 */
	public final static String SessionAuthPending = "twofactor.pending";
	
	/**
	 * Delivery channel passed to requestOTP. Whether a given channel worked is reported through
	 * the boolean result and getAuthenticationError.
	 */
	public enum OneTimePassword {
		SMS,
		VOICE,
		OTHER,
		EMAIL,
		TOTP
	}
	
	/**
	 * Name of provider
	 * @return
	 */
	public String getProviderName() throws SelfServiceException ;
	
	
	/**
	 * Accept api key
	 * @param apikey
	 * @throws SelfServiceException
	 */
	public void setApiKey(String apikey)throws SelfServiceException ;
	
	/**
	 * Creates a user using the phone number of that person
	 * @param email
	 * @param cellPhone
	 * @param countryCode
	 * @return
	 */
	public String createUser(String email, String cellPhone, String countryCode)throws SelfServiceException ;
	
	
	/**
	 * Verifies the token a person enters
	 * @param userId
	 * @param token
	 * @throws SelfServiceException 
	 */
	public boolean verify(String userId, String token) throws SelfServiceException ;
	
	
	/**
	 * Updates account email address
	 * @param accountId
	 * @param emailaddress
	 * @return
	 */
	public String updateEmailAddress(String accountId, String emailaddress)throws SelfServiceException ;
	
	
	
	/**
	 * Requests a one-time password for the user
	 * @param userId
	 * @param type How the one-time password is delivered
	 */
	public boolean requestOTP(String userId, OneTimePassword type)throws SelfServiceException ;
	
	
	/**
	 * Call on verify,request and updatemail to check if there has been an error there
	 * @return
	 */
	public String getAuthenticationError()throws SelfServiceException ;
	
	/**
	 * delete user
	 * @throws SelfServiceException 
	 */
	public boolean deleteUser(String userId)throws SelfServiceException ;
	
}
