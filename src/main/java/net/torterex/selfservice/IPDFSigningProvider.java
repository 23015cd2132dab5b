package net.torterex.selfservice;

import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.SigningException;

/**
 * Signing is pluggable: implementations receive raw bytes plus the organization, and return bytes.
 */
public interface IPDFSigningProvider {

	/**
	 * Needs to return the signed document
	 * @param content
	 * @param organization
	 * @return signed document
	 * @throws SigningException
	 */
	public byte[] signDocument(byte[] content, Organization organization) throws SigningException;
}
