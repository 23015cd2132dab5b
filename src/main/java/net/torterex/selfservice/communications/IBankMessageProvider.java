package net.torterex.selfservice.communications;

import java.util.Properties;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.MessageException;

/**
 * This interface defines required parameters to setup
 * new bank mesage service and defines the requirements
 *  of the message provider to be integrated in into 
 *  the SelfServiceEngine.
  */
 
public interface IBankMessageProvider {
	
	/** 
	 *  Human Readable description of the service provider. 
	 * @return info
	 */
	public String getInfo();
	
	/**
	 *  Set message provider specific properties. 
	 * @param props
	 * @throws SelfServiceException
	 */
	public void setProperties(Properties props) throws SelfServiceException;
	
	/** 
	 * Send any bank message from using the bank api. 
	 * @param username
	 * @param accountNo
	 * @param message
	 * @throws MessageException 
	 */
	public void sendMessage(String username, String accountNo,  String message) throws MessageException;
	
	/**
	 *  Registers user to the bank provider. 
     *
	 * @param user
	 * @throws MessageException
	 */
	public void sendRegistrationMessage(User user) throws MessageException;
	
}
