package net.torterex.selfservice;

import java.util.SortedSet;

import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.filters.RemoteUserFilter;

/**
 * Every search returns a SortedSet. DirectoryUser must therefore be comparable, or the
 * implementation must supply an ordering.
 */
public interface IRemoteUserDirectory {
	
	/**
	 * Keys for search(SearchType, Object). The criteria arrive as a plain Object, so its expected
	 * type is left to the implementation. Constant names are used as spelled.
	 */
	public enum SearchType {
		SSN,
		FULLNAME,
		POSTCODE,
		FAMILIYNUMBER,
		MUNICIPALITYCODE,
		YEARBORN,
		MONTHBORN,
		DAYBORN,
		GENDER,
		COUNTRYCODE,
		MARITIALSTATUS,
		STREETNAME
	}

	/**
	 * Search for users in remote user directory
	 * @param searchBy
	 * @param searchFor
	 * @return List of DirectoryUser
	 * @throws SelfServiceException 
	 */
	public SortedSet<DirectoryUser> search(final String searchBy, final String searchFor) throws SelfServiceException;
	
	/**
	 * Search for users in remote user directory
	 * @param searchType Type of search to be used (Name, Address etc)
	 * @param searchCriteria Criteria to use
	 * @return List of DirectoryUser
	 * @throws SelfServiceException 
	 */
	public SortedSet<DirectoryUser> search(SearchType searchType, Object searchCriteria) throws SelfServiceException;

	/**
	 * Filter-based form of the searches above.
	 */
	public SortedSet<DirectoryUser> search(RemoteUserFilter filter) throws SelfServiceException;
	
	/**
	 * Get a directory user from a Self Service User
	 * @param user
	 * @return Matching DirectoryUser entry that matches the User object using ssn
	 * @throws SelfServiceException 
	 */
	public DirectoryUser getDirectoryUser(final User user) throws SelfServiceException;
	
	/**
	 * Get a specific set of directory users in one request
	 * @param userSSNs
	 * @return Set of DirectoryUser entries if there is a match on all of them
	 * @throws SelfServiceException 
	 */
	public SortedSet<DirectoryUser> getDirectoryUsers(final String userSSNs[]) throws SelfServiceException;

}
