package net.torterex.selfservice;

import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.RegistrationException;

/**
 * Allows updated registration validations and mapping of registration data into custom props
 *
 */
public interface IRegistrationFilter {

	/**
	 * Throwing RegistrationException rejects the user's registration.
	 */
	public void validate(User user) throws RegistrationException;
	/**
	 * Runs once registration has completed.
	 */
	public void onRegistrationCompleted(User user) throws SelfServiceException;
}
