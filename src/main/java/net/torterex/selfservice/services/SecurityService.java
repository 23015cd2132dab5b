/*
 * Routes authentication and recovery-ticket calls to the engine from the inherited
 * SecurityEngine(), keeping no state between calls.
 */
package net.torterex.selfservice.services;

import java.security.cert.X509Certificate;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.RecoveryTicket;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.AuthenticationException;

public class SecurityService extends BaseService {

	/**
	 * Password login; an AuthenticationException from the engine propagates to the caller, and the
	 * returned User is whatever the engine produces.
	 */
	public static User authenticate(String username, String password) throws AuthenticationException, SelfServiceException {
		return SecurityEngine().authenticate(username, password);
	}
	
  /**
   * Certificate login, the overload for callers holding an X509Certificate instead of a username
   * and password.
   */
  public static User authenticate(X509Certificate certificate) throws AuthenticationException, SelfServiceException {
    return SecurityEngine().authenticate(certificate);
  }

  public static void createRecoveryTicket(RecoveryTicket recoveryTicket) throws SelfServiceException {
    SecurityEngine().createRecoveryTicket( recoveryTicket);
  }
  
  public static void updateRecoveryTicket(RecoveryTicket recoveryTicket) throws SelfServiceException {
    SecurityEngine().updateRecoveryTicket(recoveryTicket);
  }
  
  public static RecoveryTicket getRecoveryTicket(String ticketId) throws SelfServiceException {
    return SecurityEngine().getRecoveryTicket(ticketId);
  }

}
