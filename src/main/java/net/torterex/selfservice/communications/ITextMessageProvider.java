package net.torterex.selfservice.communications;

import java.util.Properties;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.exceptions.MessageException;

/**
 * This interface defines required parameters to setup
 * new  service and defines the requirements
 *  of the message provider to be integrated in into 
 *  the SelfServiceEngine.
  */
 
public interface ITextMessageProvider {
	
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
	 * Send sms with the text message provider api. 
	 * @param receiver
	 * @param message
	 * @throws MessageException 
	 */
	public void sendMessage(String receiver, String message) throws MessageException;
	
}
