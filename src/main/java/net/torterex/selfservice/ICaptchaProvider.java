package net.torterex.selfservice;

import is.hugvit.bird.WebContext;

import org.dom4j.Element;

/**
 * To be used with external CAPTCHA provider. The class will be used for interfacing with the captcha provider.
 * 
 */
public interface ICaptchaProvider
{
	/**
	 * Sets the request for the captcha provider.
	 * 
	 * @param requestElement The request element
	 * 
	 * @throws SelfServiceException Thrown whenever a error occurs in the operation
	 */
	public void setRequest(Element requestElement) throws SelfServiceException;

	/**
	 * Sets the web context for the captcha provider.
	 * 
	 * @param context The web context
	 * @throws SelfServiceException Thrown whenever a error occurs in the operation
	 */
	public void setContext(WebContext context) throws SelfServiceException;
	
	/**
	 * Sends a verification request to the provider. A controller or a gatekeeper may call this method.
	 * uses token and user response to verify with the provider.
	 * 
	 * @param token The token that was passed from the providers client
	 * @param remoteip Client ip address to verify with token and response from provider
	 * @return true if the verification succeeded
	 * 
	 * @throws SelfServiceException Thrown whenever a error occurs in the operation
	 */
	public boolean verify(String token, String remoteip) throws SelfServiceException;
}
