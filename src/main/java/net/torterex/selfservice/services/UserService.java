/*
 * Gathers user, company, contact, role and GoPro reference operations behind static methods; each
 * makes one call on the engine from the inherited UserEngine() with its arguments unchanged and
 * returns what that call returns. Single-user lookups come in several keyed variants (id, email,
 * username, id number, GoPro client reference id). No method here checks or transforms its input,
 * so empty or null arguments reach the engine as they are.
 */
package net.torterex.selfservice.services;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.GoProCompanyReference;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.filters.UserFilter;

public class UserService extends BaseService {

    public static User getUser(String id) throws SelfServiceException {
	return UserEngine().getUser(id);
    }

    public static User getUserByEmail(String email) throws SelfServiceException {
	return UserEngine().getUserByEmail(email);
    }

    public static User getUserByUsername(String username) throws SelfServiceException {
	return UserEngine().getUserByUsername(username);
    }

    public static User getUserByIdNumber(String idNumber) throws SelfServiceException {
	return UserEngine().getUserByIdNumber(idNumber);
    }

    public static User getUserByGoProClientReferenceId(String goproClientReferenceId) throws SelfServiceException {
	return UserEngine().getUserByGoProClientReferenceId(goproClientReferenceId);
    }

    /**
     * Two getUsers overloads: this one selects by UserFilter criteria, the next by an explicit
     * list of ids.
     */
    public static List<User> getUsers(UserFilter userFilter) throws SelfServiceException {
	return UserEngine().getUsers(userFilter);
    }

    public static List<User> getUsers(List<String> ids) throws SelfServiceException {
	return UserEngine().getUsers(ids);
    }

    public static List<UserRole> getUserRoles() throws SelfServiceException {
	return UserEngine().getUserRoles();
    }

    /**
     * getCompanies and getCompaniesWithContacts are distinct engine calls; this class does no
     * extra work for either.
     */
    public static List<Company> getCompanies() throws SelfServiceException {
	return UserEngine().getCompanies();
    }

	public static List<Company> getCompaniesWithContacts() throws SelfServiceException {
		return UserEngine().getCompaniesWithContacts();
	}

    public static List<Company> getCompaniesByOrganization(String id) throws SelfServiceException {
	return UserEngine().getCompaniesByOrganization(id);
    }

    public static List<Company> getCompaniesByAccountManager(String accountManagerId) throws SelfServiceException {
	return UserEngine().getCompaniesByAccountManager(accountManagerId);
    }

    /**
     * Declares UserException besides SelfServiceException, unlike the company list lookups above;
     * gopId is passed straight through.
     */
    public static Company getCompany(String gopId) throws SelfServiceException, UserException {
	return UserEngine().getCompany(gopId);
    }

    /**
     * Creates a user object in the persistance store.
     * 
     * @param user
     *            - the <code>User</code> to persist
     * @throws SelfServiceException
     */
    public static void createUser(User user) throws UserException, SelfServiceException {
	// Creating, updating and deleting users can raise UserException from the engine, while
	// createCompany and updateCompany declare only SelfServiceException.
	UserEngine().createUser(user);
    }

    public static void updateUser(User user) throws UserException, SelfServiceException {
	UserEngine().updateUser(user);
    }

    /**
     * Deletes the user with the specified <em>id</em>.
     * 
     * @param id
     *            - the id of the user to delete.
     * @throws SelfServiceException
     */
    public static void deleteUser(String id) throws UserException, SelfServiceException {
	UserEngine().deleteUser(id);
    }

    /**
     * Creates a Company object in the persistance store.
     * 
     * @param com
     *            - the <code>Company</code> to persist
     *            
     * @throws SelfServiceException
     */
    public static void createCompany(Company com) throws SelfServiceException {
	UserEngine().createCompany(com);
    }

    /**
     * Updates a Company object in the persistance store.
     * 
     * @param com
     *            - the <code>Company</code> to persist
     * @throws SelfServiceException
     */
    public static void updateCompany(Company com) throws SelfServiceException {
	UserEngine().updateCompany(com);
    }

    /**
     * Deletes the Company with the specified <em>id</em>.
     * 
     * @param id
     *            - the id of the Company to delete.
     * @throws SelfServiceException
     */
    public static void deleteCompany(String id) throws UserException, SelfServiceException {
	// Company deletion declares UserException, as does deleteCompanyContact below, which takes the
	// company id first and the contact id second.
	UserEngine().deleteCompany(id);
    }

    public static void deleteCompanyContact(String id, String contactId) throws UserException, SelfServiceException {
	UserEngine().deleteCompanyContact(id, contactId);
    }

    /**
     * The keyword string is handed to the engine unaltered, so any matching rules are the
     * engine's.
     */
    public static List<Company> searchCompanies(String keyword) throws SelfServiceException {
	return UserEngine().searchCompanies(keyword);
    }

    /**
     * Returns one Company for the given name, whereas searchCompanies returns a list for a
     * keyword.
     */
    public static Company getCompanyByName(String companyName) throws SelfServiceException {
      return UserEngine().getCompanyByName(companyName);
     }  


    /**
     * A company's contacts come back typed as User, while getContact and getContactByEmail further
     * down return Contact objects.
     */
    public static List<User> getContacts(String companyId) throws SelfServiceException, UserException {
	return UserEngine().getContacts(companyId);
    }

    public static UserRole getUserRole(String roleId) throws SelfServiceException {
	return UserEngine().getUserRole(roleId);
    }

    /**
     * GoPro client references are created and updated through the base reference type; company
     * references use GoProCompanyReference and have their own create and update calls.
     */
    public static void createGoProClientReference(GoProClientBaseReference reference) throws SelfServiceException {
	UserEngine().createGoProClientReference(reference);
    }

    public static void updateGoProClientReference(GoProClientBaseReference reference) throws SelfServiceException {
	UserEngine().updateGoProClientReference(reference);
    }

    public static void createGoProCompanyReference(GoProCompanyReference reference) throws SelfServiceException {
      UserEngine().createGoProCompanyReference(reference);
    }
    
    /**
     * Returns the image bytes exactly as the engine hands them back, with no copy or check here.
     */
    public static byte[] getUserProfileImage(String userId) throws SelfServiceException {
      return UserEngine().getUserProfileImage(userId);
    }

    /**
     * Contacts have their own create, get, update and delete calls keyed by contact id, separate
     * from deleteCompanyContact, which also needs the company id.
     */
    public static void createContact(Contact contact) throws SelfServiceException {
      UserEngine().createContact(contact);
    }

    public static Contact getContact(String contactId) throws SelfServiceException {
      return UserEngine().getContact(contactId);
    }

    public static void updateContact(Contact contact) throws SelfServiceException {
      UserEngine().updateContact(contact);
    }

    public static void deleteContact(String contactId) throws SelfServiceException {
      UserEngine().deleteContact(contactId);
    }

    public static void updateGoProCompanyReference(GoProCompanyReference companyRef) throws SelfServiceException {
      UserEngine().updateGoProCompanyReference(companyRef);
    }

    public static Contact getContactByEmail(String email) throws SelfServiceException {
      return UserEngine().getContactByEmail(email);
    }


}
