package net.torterex.selfservice;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import net.torterex.selfservice.exceptions.SigningException;

/**
 * To be used with non-GP! provided digital signer provider. The class will be used for signing data using the provider.
 * 
 */
public interface IDigitalSigningProvider
{	
	/**
	 * Returns the formats that can be used for settings and information passing on the IDigitalSigningProvider interface.
	 * 
	 */
	public enum DataFormat
	{
		/**
		 * Tells the provider how the string passed to setDataToSign is encoded, so it can recover
		 * the bytes. For example, the bytes 0x41 0x42 arrive as "4142" with HEX_ENCODED_STRING and
		 * as "QUI=" with BASE64_ENCODED_STRING.
		 */
		TEXT_STRING, HEX_ENCODED_STRING, BASE64_ENCODED_STRING
	}
	
	/**
	 * Returns the signing methods supported by the IDigitalSigningProvider implementation. GP! knows how to handle the first two
	 * so any other method must set a flag and return useful data to GP! in order to complete the signing process.
	 * 
	 */
	public enum SigningMethod
	{
		/**
		 * The interface doc relies on APPLET and BROWSER_PLUGIN being the first two constants, as
		 * the methods the caller handles itself. Inserting or reordering constants changes which
		 * ones are first and shifts every ordinal value. Of the methods on this interface, only
		 * signWithPhone takes a phone number.
		 */
		APPLET, BROWSER_PLUGIN, MOBILE_PHONE, OTHER
	}	
	
	/**
	 * Returns the list of signing methods supported by the IDigitalSigningProvider implementation. GP! knows how to handle the first two
	 * so any other method must set a flag and return useful data to GP! in order to complete the signing process.
	 * <p>
	 * The methods in this list should be used in intitialization of the signing operation.
	 * 
	 * @see #setDataToSign(String, DataFormat)
	 * 
	 * @return A list of supported signing methods.
	 */
	SigningMethod[] getSigningMethods() throws SigningException;
	
	/**
	 * Set the text that should be displayed while signing. Some have limits on length and some may only allow certain characters, consult your digital signing provider before using this feature.
	 * <p>
	 * <strong>This should not be relied upon while signing in the browser</strong> since all other global settings related to the signing process have been set in the browser and then passed back to the server.
	 * 
	 * @param text The text to display while signing.
	 * @throws SigningException
	 */
	void setTextToBeDisplayed(String text) throws SigningException;
	
	/**
	 * Set data to sign. If signing is to be done in the browser then this flag will not be saved. Data will be moved to the server
	 * for signing and then back to the browser to finish the signing process.
	 * 
	 * @param data The data to sign.
	 * @param format The format the data is passed in.
	 * @throws SigningException
	 */
	void setDataToSign(String data, DataFormat format) throws SigningException;
	
	/**
	 * Signs the data set using the interface.<br>
	 * The user id is determined by the back-end as normal through a getter call.
	 * 
	 * @return true if the signing was successful otherwise false
	 * @throws SigningException
	 */
	boolean sign() throws SigningException;
	
	/**
	 * Signs the data set using the interface.<br>
	 * The user id is determined by the back-end as normal through a getter call.<br>
	 * The provider must tell the phone that a signing with it is in progress for the cell phone number specified.
	 * 
	 * @param cellNo The cell phone number to sign with
	 * @return true if the signing was successful otherwise false
	 * @throws SigningException
	 */
	boolean signWithPhone(String cellNo) throws SigningException;
	
	/**
	 * Returns the error message if sign() fails to produce a document.
	 * 
	 * @return The error message or null if there is no error
	 * @throws SigningException
	 */
	String getErrorMessage() throws SigningException;
	
	/**
	 * Returns the signed package.
	 * 
	 * @return The bytes of the signed package
	 * @throws SigningException
	 */
	byte[] getSignedPackage() throws SigningException;
	
	/**
	 * Returns the attributes required by the provider to sign the document in the browser, or a hashmap containing a message pertaining to what is wrong if unable to sign in the browser.
	 * 
	 * @param request The current HttpServletRequest
	 * @return A hashtable of the attributes or a hashmap containing a message
	 * @throws SigningException
	 */
	Hashtable<String, Object> getAttributes(HttpServletRequest request) throws SigningException;
}
