/*
 * Turns the HTTP Basic Authorization header of a SOAP request into a SelfServicePrincipal, then
 * checks that principal by decrypting its password token with a server-specific key and comparing
 * the result to the user name, which is the organization id. createCredentials must run first on
 * each request, and validateCredentials then reads the name and password it stored in the
 * principal. When the header is missing or malformed, createCredentials sets a 401 status on the
 * message context before throwing, so the HTTP response carries that code.
 */
package net.torterex.selfservice.webservice;

import com.sun.xml.ws.transport.Headers;

import is.hugvit.bird.licence.LicenceService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.handler.MessageContext;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.util.SignatureUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public final class FormServiceAuthentication
{
	/**
	 * @throws RuntimeException if the credentials are missing or not properly formatted
	 */
	public static SelfServicePrincipal createCredentials(MessageContext messageContext)
	{
		//
		// Extract the basic auth credentials
		//
		Headers headers = (Headers)messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);

		List<String> authorization = headers.get("Authorization");
		if(authorization != null)
		{
			// Several header values are joined with no separator, so the code expects a single
			// Basic header. The text after the six-character "Basic " prefix is Base64-decoded
			// using the platform default charset.
			String authHeader = StringUtils.join(authorization.toArray(new String[authorization.size()]));
			if(authHeader.startsWith("Basic "))
			{
				String userPassPair = new String(Base64.decodeBase64(authHeader.substring(6))); 
		        int divIndex = userPassPair.indexOf(':');
		        // divIndex > 0 requires a non-empty user name before the first colon. The password
		        // may itself contain colons: "org1:a:b" gives user "org1" and password "a:b".
		        if(divIndex > 0)
		        {
					String username = userPassPair.substring(0, divIndex);
					String password = userPassPair.substring(divIndex+1);
					// The principal is always built with an empty role list.
					List<String> roles = new ArrayList<String>();
	
					SelfServicePrincipal principal = new SelfServicePrincipal(username, password, roles);
					
					return principal;
		        }
	        
				messageContext.put(MessageContext.HTTP_RESPONSE_CODE, 401);
		        throw new RuntimeException("Cannot parse the authentication header");
			}
		
			messageContext.put(MessageContext.HTTP_RESPONSE_CODE, 401);
			throw new RuntimeException("Unsupported authentication header");
		}

		// Only the no-header case adds a WWW-Authenticate challenge, which lets a client retry
		// with credentials. A header that is present but bad gets a plain 401.
		messageContext.put(MessageContext.HTTP_RESPONSE_CODE, 401);
		Headers responseHeader = new Headers();
		
		responseHeader.add("WWW-Authenticate", "BASIC Realm=GoPro Self Service");

		messageContext.put(MessageContext.HTTP_RESPONSE_HEADERS, responseHeader);
		throw new RuntimeException("Missing authentication header - no authentication performed");
	}

	/**
	 * Perform authentication
	 * 
	 * @return true if authentication is successful, otherwise false
	 */
	public static final boolean validateCredentials(SelfServicePrincipal principal) throws SelfServiceException
	{
		String organizationId = principal.getName();
		String token = principal.getPassword();

		return validatePassword(organizationId, token);
	}
	
	
	/**
	 * Validate the organizationId and the password (token) to make sure
	 * they are valid.
	 * 
	 * @param organizationId 
	 * @param token
	 * 
	 * @return <b>true</b> if the password matches the organizationId, otherwise <b>false</b>.
	 */
	public static final boolean validatePassword(String organizationId, String token)
	{
		try
		{
			// The token passes only if decrypting it with the server id plus a fixed suffix gives
			// back exactly the organization id. Any exception, such as a malformed token, counts
			// as a failed check.
			String passKey = LicenceService.getServerId() + "_SECRET_KEY_PLACEHOLDER";
			
			String decrypted = SignatureUtil.decryptString(token, passKey);
			
			return decrypted.equals(organizationId);
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
