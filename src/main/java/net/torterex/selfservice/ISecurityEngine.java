package net.torterex.selfservice;

import java.security.cert.X509Certificate;

import net.torterex.selfservice.data.RecoveryTicket;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.AuthenticationException;

/**
 * The interface for implementing the security engine.
 *
 */
public interface ISecurityEngine {

	/**
	 * Returns the user that matches the supplied credentials. If the authentication fails it throws an AuthenticationException.
	 * @param userName
	 * @param password
	 * @return An instance of User who has the supplied credentials
	 * @throws AuthenticationException
	 * @throws SelfServiceException
	 */
	public User authenticate(String userName, String password)
			throws AuthenticationException, SelfServiceException;

	/**
	 * Authenticates the user given a valid and verified X509Certificate
	 * @param certificate
	 * @return An instance of User who has a matching certificate stored in the user extension container.
	 * @throws SelfServiceException
	 */
	public User authenticate(X509Certificate certificate)
			throws AuthenticationException, SelfServiceException;

	/**
	 * Creates a token used for password recovery for a user.
	 * @param rt
	 * @throws SelfServiceException
	 */
	public void createRecoveryTicket(RecoveryTicket rt)
			throws SelfServiceException;

	/**
	 * Updates a token for password recovery for a user.
	 * @param rt
	 * @throws SelfServiceException
	 */
	public void updateRecoveryTicket(RecoveryTicket rt)
			throws SelfServiceException;

	/**
	 * Returns a token corresponding to a passed id.
	 * @param recoveryId
	 * @return
	 * @throws SelfServiceException
	 */
	public RecoveryTicket getRecoveryTicket(String recoveryId)
			throws SelfServiceException;
}
