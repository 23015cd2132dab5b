package net.torterex.selfservice;

import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.HookInException;

/**
 * An implementation of this interface can be used to process an incoming message in Self Service
 *
 */
public interface IMessageProcessHookIn {
	
	/**
	 * Process the message and return true if you want to process it as a normal Self Service incoming message or false if you
	 * want to discard it and have it not be processed by Self Service in any way
	 * @param type
	 * @param simpleMessage
	 * @param organization
	 * @param user
	 * @return
	 * @throws HookInException
	 */
	public boolean processMessage(Organization.MailPreference type, SimpleMessage simpleMessage, Organization organization, User user) throws HookInException;

}
