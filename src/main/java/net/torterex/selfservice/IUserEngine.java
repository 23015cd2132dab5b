package net.torterex.selfservice;

import java.util.List;

import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.GoProCompanyReference;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.filters.UserFilter;

/**
 * The interface for managing the user engine.
 *
 */
public interface IUserEngine {

	/**
	 * Returns the user object identified by the userId.
	 * @param userId
	 * @return
	 * @throws SelfServiceException
	 */
	public User getUser(String userId) throws SelfServiceException;

	/**
	 * Returns the user object identified by the email address.
	 * @param emailaddress
	 * @return
	 * @throws SelfServiceException
	 */
	public User getUserByEmail(String emailaddress) throws SelfServiceException;

	/**
	 * Returns the user object based on the provided user name.
	 * @param userName
	 * @return
	 * @throws SelfServiceException
	 */
	public User getUserByUsername(String userName) throws SelfServiceException;
	
	/**
	 * Returns the user object based on the provided idNumber.
	 * @param idNumber
	 * @return
	 * @throws SelfServiceException
	 */
	public User getUserByIdNumber(String idNumber) throws SelfServiceException;
	
	/**
	 * Returns the user object based on the assigned GoProClientID.
	 * @param referenceId
	 * @return
	 * @throws SelfServiceException
	 */
	public User getUserByGoProClientReferenceId(String referenceId) throws SelfServiceException;

	/**
	 * Searches for the matching user(s) and returns a list of User objects with the maximum size set on the filter object.
	 * @param filter
	 * @return A list of User objects that matches the filter
	 * @throws SelfServiceException
	 */
	public List<User> getUsers(UserFilter filter) throws SelfServiceException;
	
	/**
	 * Returns a list of users based on a list of userids passed in.
	 * @param userIds
	 * @return
	 * @throws SelfServiceException
	 */
	public List<User> getUsers(List<String> userIds) throws SelfServiceException;

	/**
	 * Returns all users for the specified company.
	 * @param companyId
	 * @return
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public List<User> getContacts(String companyId) throws UserException,
			SelfServiceException;

	/**
	 * Create a user using the supplied object.
	 * @param user
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public void createUser(User user) throws UserException,
			SelfServiceException;

	/**
	 * Updates a user using the supplied object.
	 * @param user
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public void updateUser(User user) throws UserException,
			SelfServiceException;

	/**
	 * Deletes a user based on the userId.
	 * @param userId
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public void deleteUser(String userId) throws UserException,
			SelfServiceException;

	/**
	 * Create a company using the supplied object. 
	 * IMPORTANT: The company can only be created with its organizationID
	 * 
	 * @param company
	 * @throws SelfServiceException
	 */
	public void createCompany(Company company) throws SelfServiceException;

	/**
	 * Updates a company using the supplied object. 
	 * 
	 * @param company
	 * @throws SelfServiceException
	 */
	public void updateCompany(Company company) throws SelfServiceException;

	/**
	 * Returns a company based on the specified companyId.
	 * @param companyId
	 * @return
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public Company getCompany(String companyId) throws UserException,
			SelfServiceException;

	/**
	 * Deletes a company based on the specified companyId. If this fails it throws a UserException.
	 * 
	 * @param companyId
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public void deleteCompany(String companyId) throws UserException,
			SelfServiceException;

	/**
	 * Returns a list of companies that the owner has access to.
	 * @return
	 * @throws SelfServiceException
	 */
	public List<Company> getCompanies() throws SelfServiceException;

	/**
	 * Has the same signature as getCompanies, with no owner or filter argument, so the
	 * implementation alone decides which companies come back.
	 */
	public List<Company> getCompaniesWithContacts() throws SelfServiceException;
	
	/**
	 * Returns a list of companies related to the specified organizationID.
	 * @param organizationId
	 * @return
	 * @throws SelfServiceException
	 */
	public List<Company> getCompaniesByOrganization(String organizationId)
			throws SelfServiceException;

	/**
	 * Returns a list of companies related to the specified accountManagerId.
	 * @param accountManagerId
	 * @return
	 * @throws SelfServiceException
	 */
	public List<Company> getCompaniesByAccountManager(String accountManagerId)
			throws SelfServiceException;

	/**
	 * Create a user role using the supplied object.
	 * @param userRole
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public void createUserRole(UserRole userRole) throws UserException,
			SelfServiceException;

	/**
	 * Returns a user role based on the supplied roleId.
	 * @param roleId
	 * @return
	 * @throws SelfServiceException
	 */
	public UserRole getUserRole(String roleId) throws SelfServiceException;

	/**
	 * Returns a list of all user roles.
	 * @return
	 * @throws SelfServiceException
	 */
	public List<UserRole> getUserRoles() throws SelfServiceException;

	/**
	 * Updated a user role using the supplied object.
	 * @param userRole
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public void updateUserRole(UserRole userRole) throws UserException,
			SelfServiceException;

	/**
	 * Create a reference to an external system.
	 * @param reference
	 * @throws SelfServiceException
	 */
	public void createGoProClientReference(GoProClientBaseReference reference)
			throws SelfServiceException;

	/**
	 * Update to use a different id scheme
	 * @param reference
	 * @throws SelfServiceException
	 */
	public void updateGoProClientReference(GoProClientBaseReference reference)
			throws SelfServiceException;

	/**
	 * Create a reference to an external system.
	 * @param reference
	 * @throws SelfServiceException
	 */
	public void createGoProCompanyReference(GoProCompanyReference reference)
			throws SelfServiceException;

	/**
	 * 
	 * @param companyId
	 * @param contactId
	 * @throws UserException
	 * @throws SelfServiceException
	 */
	public void deleteCompanyContact(String companyId, String contactId)
			throws UserException, SelfServiceException;
	
	/**
	 * Search for a company
	 * @param name
	 * @return
	 * @throws SelfServiceException 
	 */
	public List<Company> searchCompanies(String name) throws SelfServiceException;
	
	
	/**
	 * Returns a single Company, unlike searchCompanies(name), which returns a list. A caller that
	 * needs every company matching a name must use searchCompanies.
	 */
	public Company getCompanyByName(String name) throws SelfServiceException;

	/**
	 * Get user profile image
	 * @param userId
	 * @return
	 * @throws SelfServiceException
	 */
	public byte[] getUserProfileImage(String userId) throws SelfServiceException;

	/**
	 * Contact records are handled apart from User objects. Create and update take a whole Contact,
	 * while get and delete take its string id.
	 */
	public void createContact(Contact contact) throws SelfServiceException;
	
	/**
	 * Looks up one Contact by the same id that deleteContact takes.
	 */
	public Contact getContact(String contactId) throws SelfServiceException;
	
	/**
	 * Takes the whole Contact object, as createContact does.
	 */
	public void updateContact(Contact contact) throws SelfServiceException;
	
	/**
	 * Removes by contact id alone. deleteCompanyContact is the separate call that takes both a
	 * company id and a contact id.
	 */
	public void deleteContact(String contactId) throws SelfServiceException;
	
	/**
	 * Updates a company reference to an external system.
	 * @param gcompanyRef
	 * @throws SelfServiceException
	 */
	public void updateGoProCompanyReference(GoProCompanyReference gcompanyRef) throws SelfServiceException;

	/**
	 * Email lookup for Contact records, the counterpart of getUserByEmail for User objects. Both
	 * return a single object rather than a list.
	 */
	public Contact getContactByEmail(String email) throws SelfServiceException;
}
