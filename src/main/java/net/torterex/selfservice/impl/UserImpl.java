/*
 * Implements the user and security engines: users, companies, contacts, roles, GoPro client and
 * company references, recovery tickets, profile images and password login. Reads go through the
 * UserDalc and then fill each user with client references, metadata and target groups, so every
 * user getter returns the same enriched shape. Writes validate the input, fix the document id
 * through checkDocumentId, insert or update the row, then write metadata and an audit entry, in
 * that order, so the later steps can use the id. SQLException and any IllegalArgumentException
 * caught inside the try blocks are rethrown as SelfServiceException or UserException. The config,
 * target-group and queue engines are taken from EngineFactory once, in initialize, and shared by
 * all methods.
 */
package net.torterex.selfservice.impl;

import is.hugvit.bird.BirdDatabase;
import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdFile;
import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.bird.licence.Licence;
import is.hugvit.bird.licence.LicenceModule;
import is.hugvit.bird.licence.LicenceService;
import is.hugvit.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.IConfigEngine;
import net.torterex.selfservice.IQueueEngine;
import net.torterex.selfservice.IRegistrationFilter;
import net.torterex.selfservice.ISecurityEngine;
import net.torterex.selfservice.ITargetGroupEngine;
import net.torterex.selfservice.IUserEngine;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.UserDalc;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.RecoveryTicket;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.GoProCompanyReference;
import net.torterex.selfservice.data.gopro.GoProContactReference;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.exceptions.AuthenticationException;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.RegistrationException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.filters.UserFilter;
import net.torterex.selfservice.util.AdminUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;
import net.torterex.selfservice.util.PasswordUtil;
import net.torterex.selfservice.util.StringUtil;
import net.torterex.selfservice.util.ThreadContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

public class UserImpl extends BaseImpl implements IUserEngine, ISecurityEngine{
	
	/**
	 * Class-level log4j logger; the only call on it is the warning when the licence reminder mail
	 * cannot be sent.
	 */
	private static final Logger logger = Logger.getLogger(UserImpl.class);
	
	/**
	 * Resolves organizations by id, both to validate new GoPro company references and to decide
	 * whether a user update is queued for GoPro.
	 */
	protected IConfigEngine configEngine;
	/**
	 * Loads a user's target groups on every user read, and creates group memberships when users
	 * are created or updated.
	 */
	protected ITargetGroupEngine targetgroupEngine;
	/**
	 * Holds the routing queue that createQueueEntry scans and appends to.
	 */
	protected IQueueEngine queueEngine;
	/**
	 * Data access object behind every read and write in this class; all SQLExceptions thrown from
	 * it are wrapped before leaving a public method.
	 */
	protected UserDalc dalc;

	/**
	 * All fields are set by initialize before the constructor returns, so a failure to get any
	 * engine aborts construction with a SelfServiceException.
	 */
	public UserImpl() throws SelfServiceException{
		initialize();
	}

	@Override
	protected void initialize() throws SelfServiceException{
		super.initialize();
		dalc = new UserDalc();
		configEngine = EngineFactory.getConfigEngine();
		targetgroupEngine = EngineFactory.getTargetGroupEngine();
		queueEngine = EngineFactory.getQueueEngine();
	}
	
	@Override
	public User getUser(String userId) throws SelfServiceException {
		try{
			User user = null;
			if (isValid(userId)){
				user = dalc.getUser(userId);
				if(user != null){
					user.getGoproClientReferences().addAll(dalc.getClientReferences(user.getId()));
					UserImpl.this.setMetaData(user, dalc, false);
					user.getTargetGroups().addAll(targetgroupEngine.getTargetGroupsByUser(user.getId()));
				}
			}
			return user;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public User getUserByIdNumber(String idNumber) throws SelfServiceException {
		try{
			User user = null;
			if(isValid(idNumber)){
				user = dalc.getUserByIdNumber(idNumber);
				if(user != null){
					user.getGoproClientReferences().addAll(dalc.getClientReferences(user.getId()));
					UserImpl.this.setMetaData(user, dalc, false);
					user.getTargetGroups().addAll(targetgroupEngine.getTargetGroupsByUser(user.getId()));
				}
			}
			return user;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	
	/**
	 * Registers the company by assigning the companyId to the object and inserting a database entry. If the company contains GoProCompanyReferences, a new reference entry will be created for each of them as well
	 */
	@Override
	public void createCompany(Company com) throws SelfServiceException{
		// The null check sits outside the try, so only the name checks and the database work below
		// are rewrapped as SelfServiceException.
		throwIfNull(com, "Company is null");
		try{
			throwIfNotValid(com.getName(), "The company name is missing");

			// Names longer than 255 characters are rejected before any write.
			assertStringLength(com.getName(), 255);
			
			// Fixes the company id before the insert, because the metadata, the audit entry and
			// every reference created below are keyed by com.getId().
			checkDocumentId(com);
			dalc.createCompany(com);
			this.createMetaData(com, dalc);
			logAction(com.getId(), AuditLogEntry.DataType.COMPANY, AuditLogEntry.Action.CREATE);
			// Each reference is rebound to the new company id, overwriting any company id it
			// carried, and then goes through the full create path with its own checks and audit
			// entry.
			for(GoProCompanyReference ref : com.getGoproCompanyReferences()){
				ref.setCompanyId(com.getId());
				createGoProCompanyReference(ref);
			}
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}
	}
	

	@Override
	public List<Company> getCompanies()throws SelfServiceException{
		try{
			return dalc.getCompanies();
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public List<Company> getCompaniesWithContacts() throws SelfServiceException {
		try{
			return dalc.getCompaniesWithContacts();
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<Company> getCompaniesByOrganization(String organizationId) throws SelfServiceException{
		try{
			return dalc.getCompaniesByOrganization(organizationId);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public List<Company> getCompaniesByAccountManager(String accountManagerId) throws SelfServiceException {
		try{
			List<Company> list = new ArrayList<Company>();
			User accountManager = getUser(accountManagerId);
			if(accountManager != null){
				Set<String> companyIds = new HashSet<String>();
				
				if(accountManager.getContactList().size() > 0){
					for(Contact contact : accountManager.getContactList()){
						companyIds.add(contact.getCompanyId());
					}
				}
				
				List<String> targetGroupIds = new ArrayList<String>();
				for(TargetGroup group : accountManager.getTargetGroups()){
					targetGroupIds.add(group.getId());
				}
				
				// The target-group query only runs when the manager belongs to at least one group;
				// the filter includes every client status.
				if(targetGroupIds.size() > 0){
					UserFilter filter = new UserFilter();
					filter.setAccountManagerId(accountManagerId);
					filter.setClientStatus(UserFilter.ClientStatus.ALL);
					List<User> userList = dalc.getUsersByTargetGroup(filter,targetGroupIds);
					User u;
					for(User contactUser : userList){
						// Each listed user is loaded again through getUser, one extra full load
						// per user, before its contact list is read.
						u = getUser(contactUser.getId());
						if(u.isContact()){
							for(Contact con : u.getContactList()){
								companyIds.add(con.getCompanyId());
							}
						}
					}
				}
				
				// getCompaniesByIds is skipped when no ids were collected, so the result stays
				// empty.
				if(companyIds.size() > 0){
					list.addAll(dalc.getCompaniesByIds(companyIds));
				}
			}
			return list;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * Retrieves a company object by it's companyId
	 */
	@Override
	public Company getCompany(String companyId) throws UserException, SelfServiceException{
		// Returns null for an unknown id; a found company gets its GoPro references, its contacts
		// and its metadata added before it is returned.
		try{
			Company com = dalc.getCompany(companyId);
			if(com != null){
				com.getGoproCompanyReferences().addAll(dalc.getCompanyReferences(com.getId()));
				com.getContacts().addAll(dalc.getContacts(com.getId(), false));
				this.setMetaData(com, dalc);
			}
			return com;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	/**
	 * Updates the supplied company object by assigning dates and updating the database
	 */
	@Override
	public void updateCompany(Company com) throws SelfServiceException{
		throwIfNull(com, "Company is null");
		try{
			throwIfNotValid(com.getName(), "The company name is missing");
			
			assertStringLength(com.getName(), 255);
			
			// The modified stamp is the current time in epoch milliseconds; unlike createCompany
			// there is no id assignment, so the caller must pass an already stored company.
			com.setDateModified(new Date().getTime());
			dalc.updateCompany(com);
			this.updateMetaData(com, dalc);
			logAction(com.getId(), AuditLogEntry.DataType.COMPANY, AuditLogEntry.Action.UPDATE);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}
	}
	/**
	 * This registers a User by assigning userId to the supplied object and inserting a db entry
	 */
	@Override
	public void createUser(User user) throws UserException, SelfServiceException{
		// Checks run before any write, in this order: required fields, password length of at least
		// 4, email syntax, field lengths, at least one role, unique username, unique email,
		// existing companies for every contact, licence capacity and the configured registration
		// filter. Any failure leaves the database untouched.
		throwIfNull(user, "User is null");
		try{
			throwIfNotValid(user.getUsername(), "Username is missing");
			throwIfNotValid(user.getEmail(), "Email is missing");
			throwIfNotValid(user.getFullname(), "The fullname is missing");
			throwIfNotValid(user.getPassword(), "Password is missing");
			throwIfNotValid(user.getPassword().length() >= 4, "Minimal password length is 4 characters");
			throwIfNotValid(StringUtil.isValidEmail(user.getEmail()), "The supplied email ["+user.getEmail()+"] is invalid");

			// Field limits: username 128, full name 256, email 128, password 128, each phone
			// number 32; the address fields are checked only when an address is present.
			assertStringLength(user.getUsername(), 128);
			assertStringLength(user.getFullname(), 256);
			assertStringLength(user.getEmail(), 128);
			assertStringLength(user.getPassword(), 128);
			assertStringLength(user.getHomephoneNumber(), 32);
			assertStringLength(user.getMobilephoneNumber(), 32);

			if (user.getAddress() != null) {
				assertStringLength(user.getAddress().getStreetName(), 128);
				assertStringLength(user.getAddress().getCity(), 128);
				assertStringLength(user.getAddress().getPostcode(), 24);
				assertStringLength(user.getAddress().getState(), 128);
				assertStringLength(user.getAddress().getCountry(), 128);
			}

			// Thrown directly as UserException rather than through the IllegalArgumentException
			// path.
			if(user.getUserRoles().size() == 0){
				throw new UserException("No user roles have been assigned to the user!");
			}
			
			// Both uniqueness checks use the enriched getters; instanceof is false for null, so
			// each test just means a stored user was found.
			User existingUser = getUserByUsername(user.getUsername());
			if(existingUser instanceof User){
				throw new UserException("The username "+user.getUsername()+" is already registered");
			}
			
			if(getUserByEmail(user.getEmail()) instanceof User){
				throw new UserException("The email "+user.getEmail()+" is already registered.");
			}
			
			// Every contact must name a company that getCompany can load; one missing company
			// rejects the whole registration.
			if(!user.getContactList().isEmpty()){
				for(Contact contact : user.getContactList()){
					throwIfNotValid(contact.getCompanyId(),"Company Id for the user is missing");
					Company com = getCompany(contact.getCompanyId());
					throwIfNotValid(com != null, "The Company specified does not exist!");
				}
			}
			
			// Counts the users already stored, so the user being created is not yet included.
			if(!isWithinLicensedUserCount()){
				throw new SelfServiceException("The registered user count has exceeded the current licence.");
			}

			// The filter is null when none is configured, and then both validation and the
			// completion callback are skipped; a RegistrationException from validate becomes a
			// UserException.
			IRegistrationFilter filter = getRegistrationFilter();
			if (filter != null && filter instanceof IRegistrationFilter) {
				try {
					filter.validate(user);
				} catch (RegistrationException ex) {
					throw new UserException(ex);
				}
			}
			
			// The id is fixed here so that the memberships, references and contacts created after
			// the insert can point to the new user.
			checkDocumentId(user);

			// A password of exactly 128 characters is stored unchanged; any other length is
			// replaced by its PBKDF2 hash, e.g. a 6-character password is hashed before the
			// insert.
			if(user.getPassword().length() != 128){
				user.setPassword(PBKDF2PasswordUtil.hashPassword(user.getPassword()));
			}
			
			dalc.createUser(user);
			createMetaData(user, dalc);
			logAction(user.getId(), AuditLogEntry.DataType.USER, AuditLogEntry.Action.CREATE);

			if(user.getTargetGroups().size() >0){
				for(TargetGroup group : user.getTargetGroups()){
					
					String groupRole = null;
					// Looks in the group's own user list for an entry with the new user's id and a
					// role name; the first such role name is used for the membership, otherwise
					// the role stays null.
					for(TargetGroupUser tgu : group.getGroupUsers()){
						if(tgu.getUserId().equals(user.getId()) && tgu.getRolename() != null){
							groupRole = tgu.getRolename();
							break;
						}
					}
					
					TargetGroupUser tgu = new TargetGroupUser(group.getId(), user.getId(), groupRole);
					targetgroupEngine.createTargetGroupUser(tgu);
				}
			}
			
			// Each client reference is rebound to the new user id before it is created with its
			// own checks and audit entry.
			for(GoProClientBaseReference ref : user.getGoproClientReferences()){
				ref.setUserId(user.getId());
				createGoProClientReference(ref);
			}
			
			// Contacts are created only after the user row exists, because createContact loads the
			// user through the data layer and rejects a missing one.
			if(!user.getContactList().isEmpty()){
				for(Contact contact : user.getContactList()){
					contact.setUserId(user.getId());
					createContact(contact);
				}
			}
			
			// The completion callback runs only if every write above succeeded, since any
			// exception ends the method before this point.
			if (filter != null && filter instanceof IRegistrationFilter) {
				filter.onRegistrationCompleted(user);
			}

		}catch(IllegalArgumentException ex){
			throw new UserException(ex);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}catch(TargetGroupException ex){
			throw new SelfServiceException(ex);
		}
	}
	/**
	 * This registers a user role by assigning the roleId to the supplied object and inserting a database entry
	 */
	@Override
	public void createUserRole(UserRole role) throws UserException, SelfServiceException {
		// Role names must be unique ignoring case, so "Admin" is refused when "admin" exists;
		// every call loads the full role list for this check.
		throwIfNull(role, "The user role is null");
		try {
			throwIfNotValid(role.getSubject(),"The role name is missing");
			List<UserRole> roleList = getUserRoles();
			for(UserRole ur : roleList){
				if(ur.getSubject().equalsIgnoreCase(role.getSubject())){
					throw new UserException("The rolename "+ur.getSubject()+" already exists");
				}
			}
			checkDocumentId(role);
			dalc.createUserRole(role);
			createMetaData(role, dalc);
			logAction(role.getId(), AuditLogEntry.DataType.USERROLE, AuditLogEntry.Action.CREATE);
		} catch(IllegalArgumentException ex){
			throw new UserException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	/**
	 * Marks the company as deleted, but does not physically remove the company from the database
	 */
	@Override
	public void deleteCompany(String companyId) throws UserException, SelfServiceException {
		// A soft delete that goes through updateCompany, so the name checks and metadata update
		// still apply and the audit log gets an UPDATE entry followed by a DELETE entry. An
		// unknown id gives a UserException.
		Company comp = getCompany(companyId);
		if(comp != null){
			comp.setDeleted(true);
			updateCompany(comp);
			logAction(comp.getId(), AuditLogEntry.DataType.COMPANY, AuditLogEntry.Action.DELETE);
		}else{
			throw new UserException("Invalid company Id");
		}
	}
	/**
	 * Marks the user as deleted, but does not physically remove the user from the database
	 */
	@Override
	public void deleteUser(String userId) throws UserException, SelfServiceException {
		// Soft delete through updateUser, so the user must still pass every update check to be
		// marked deleted. With the GoPro trigger cleared, no routing entries are queued, and the
		// audit log gets UPDATE then DELETE.
		User user = getUser(userId);
		if(user != null){
			user.setDeleted(true);
			user.setTriggerGoProUpdate(false);		//Skip updating GoPro
			updateUser(user);
			logAction(user.getId(), AuditLogEntry.DataType.USER, AuditLogEntry.Action.DELETE);
		}else{
			throw new UserException("The selected user was not found");
		}
	}
	/**
	 * Returns a user based on it's email address
	 */
	@Override
	public User getUserByEmail(String email) throws SelfServiceException {
		try{
			// Unlike getUser there is no isValid guard here; the email goes straight to the data
			// layer and a found user is enriched the same way.
			User user = dalc.getUserByEmail(email, false);
			if(user != null){
				user.getGoproClientReferences().addAll(dalc.getClientReferences(user.getId()));
				UserImpl.this.setMetaData(user, dalc, false);
				user.getTargetGroups().addAll(targetgroupEngine.getTargetGroupsByUser(user.getId()));
			}
			return user;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	/**
	 * Returns a user based on it's username
	 */
	@Override
	public User getUserByUsername(String username) throws SelfServiceException {
		try{
			// Same enrichment as getUserByEmail; createUser and authenticate both rely on this
			// lookup.
			User user = dalc.getUserByUsername(username, false);
			if(user != null){
				user.getGoproClientReferences().addAll(dalc.getClientReferences(user.getId()));
				UserImpl.this.setMetaData(user, dalc, false);
				user.getTargetGroups().addAll(targetgroupEngine.getTargetGroupsByUser(user.getId()));
			}
			return user;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public User getUserByGoProClientReferenceId(String goproReferenceId) throws SelfServiceException{
		try {
			User user = null;
			// A reference id that fails StringUtil.isValid gives null with no query.
			if(StringUtil.isValid(goproReferenceId)){
				user = dalc.getUserByGoProClientReferenceId(goproReferenceId);
				if(user != null){
					user.getGoproClientReferences().addAll(dalc.getClientReferences(user.getId()));
					UserImpl.this.setMetaData(user, dalc, false);
					user.getTargetGroups().addAll(targetgroupEngine.getTargetGroupsByUser(user.getId()));
				}
			}
			return user;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} 
	}

	@Override
	public UserRole getUserRole(String roleId) throws SelfServiceException {
		try {
			// Scans every role for an exact id match and loads metadata only for the match; no
			// match returns null.
			for(UserRole role : getUserRoles()){
				if(role.getId().equals(roleId)){
					setMetaData(role, dalc);
					return role;
				}
			}
			return null;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<UserRole> getUserRoles() throws SelfServiceException {
		try{
			return dalc.getUserRoles();
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	/**
	 * Updates the supplied User in the database
	 */
	@Override
	public void updateUser(User user)throws UserException, SelfServiceException{
		// The checks match createUser, plus a required id and at least one role; the password is
		// written as supplied, with no hashing in this method.
		try{
			throwIfNull(user, "User is null");
			throwIfNotValid(user.getUsername(), "Username is missing");
			throwIfNotValid(user.getEmail(), "Email is missing");
			throwIfNotValid(user.getFullname(), "The fullname is missing");
			throwIfNotValid(user.getPassword(), "Password is missing");
			throwIfNotValid(user.getPassword().length() >= 4, "Minimal password length is 4 characters");
			throwIfNotValid(user.getId(), "User Id is not valid");
			throwIfNotValid(user.getUserRoles().size() > 0, "User must have at least 1 role");
			throwIfNotValid(StringUtil.isValidEmail(user.getEmail()), "The supplied email is invalid");

			assertStringLength(user.getUsername(), 128);
			assertStringLength(user.getFullname(), 256);
			assertStringLength(user.getEmail(), 128);
			assertStringLength(user.getPassword(), 128);
			assertStringLength(user.getHomephoneNumber(), 32);
			assertStringLength(user.getMobilephoneNumber(), 32);

			if (user.getAddress() != null) {
				assertStringLength(user.getAddress().getStreetName(), 128);
				assertStringLength(user.getAddress().getCity(), 128);
				assertStringLength(user.getAddress().getPostcode(), 24);
				assertStringLength(user.getAddress().getState(), 128);
				assertStringLength(user.getAddress().getCountry(), 128);
			}

			// Another user holding the same email blocks the update; finding the same id is
			// accepted, so a user can keep its own email.
			User otherUser = getUserByEmail(user.getEmail());
			if(otherUser instanceof User && !otherUser.getId().equals(user.getId())){
				throw new UserException("The email "+user.getEmail()+" is already registered.");
			}

			user.setDateModified(new Date().getTime());
			dalc.updateUser(user);
			updateMetaData(user, dalc);
			
			// Only contacts flagged as dirty are written back; the others on the list are left as
			// they are.
			for(Contact contact : user.getContactList()){
				if(contact.isDirty()){
					updateContact(contact);
				}
			}
			
			if(user.getTargetGroups().size() >0){
				for(TargetGroup targetGroup : user.getTargetGroups()){

					// A membership without a role name is created for every target group the user
					// carries, on every update.
					TargetGroupUser tgu = new TargetGroupUser(targetGroup.getId(), user.getId());
					targetgroupEngine.createTargetGroupUser(tgu);
				}
			}
			
			// GoPro work happens only when the trigger flag is set and references exist; each
			// reference's organization must exist, be enabled and not be deleted before a routing
			// entry is attempted.
			if(user.isTriggerGoProUpdate() && user.getGoproClientReferences().size() > 0){
				
				for(GoProClientBaseReference ref : user.getGoproClientReferences()){
					Organization org = configEngine.getOrganization(ref.getOrganizationId());

					if(org != null && !org.isDeleted() && org.isEnabled()){
						createQueueEntry(user, org);
					}
				}
			}
			
			logAction(user.getId(), AuditLogEntry.DataType.USER, AuditLogEntry.Action.UPDATE);
		}catch(IllegalArgumentException ex){
			throw new UserException(ex);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}catch(TargetGroupException ex){
			throw new SelfServiceException(ex);
		}
	}
	/**
	 * Registers the contact by assigning the contactId and dates and inserting a database entry
	 */
	@Override
	public void createContact(Contact contact) throws SelfServiceException {
		try{
			// The user and company are loaded straight from the data layer only to prove that both
			// ids exist.
			throwIfNull(contact, "Contact is null");
			throwIfNotValid(contact.getUserId(), "The userId of the contact is missing");
			throwIfNotValid(contact.getCompanyId(), "The company Id of the contact is missing");

			User user = dalc.getUser(contact.getUserId());
			throwIfNull(user,"The userId defined is invalid, no user was found");
			Company comp = dalc.getCompany(contact.getCompanyId());
			throwIfNull(comp, "The companyId defined is invalid, no company was found");
			
			// Email is optional on a contact, but a non-empty one must pass the email syntax
			// check.
			if(StringUtil.isValid(contact.getEmail())){
				throwIfNotValid(StringUtil.isValidEmail(contact.getEmail()), "The supplied email ["+contact.getEmail()+"] is invalid");
			}
			
			// When no assigner is set, the user id of the principal on the current thread is used;
			// with no principal the field stays null.
			if(contact.getAssignedById() == null){
				BirdUserPrincipal principal = ThreadContext.getCurrentUser();
				if(principal != null){
					contact.setAssignedById(principal.getUserId());
				}
			}

			// A contact is unique per user and company pair. A deleted match is revived through
			// updateContact and rebound to the local variable only, so the caller's object is not
			// updated; an active match is an error.
			Contact existingContact = dalc.getContact(contact.getUserId(), contact.getCompanyId());
			if(existingContact != null){
				if(existingContact.isDeleted()){
					existingContact.setDeleted(false);
					updateContact(existingContact);
					contact = existingContact;
				}else{
					throw new SelfServiceException("User id already assigned as contact for this company");
				}
			}else{
				// New contacts get equal created and modified stamps, then an id, the insert, an
				// audit entry keyed by the user id, and metadata.
				contact.setDateCreated(new Date().getTime());
				contact.setDateModified(contact.getDateCreated());
				
				checkDocumentId(contact);
				dalc.createContact(contact);
				logAction(user.getId(), AuditLogEntry.DataType.CONTACT, AuditLogEntry.Action.CREATE);
				createMetaData(contact, dalc);
			}
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	@Override
	public Contact getContact(String contactId) throws SelfServiceException {
		try{
			Contact contact = dalc.getContact(contactId);
			if(contact != null){
				setMetaData(contact, dalc);
			}
			return contact;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public Contact getContactByEmail(String email) throws SelfServiceException{
		throwIfNull(email, "The email address can not be null");
		try{
			Contact contact = dalc.getContactByEmail(email);
			if(contact != null){
				setMetaData(contact, dalc);
			}
			return contact;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * updates the supplied contact in the database
	 */
	@Override
	public void updateContact(Contact contact) throws SelfServiceException {
		// Uses the same existence and email checks as createContact.
		try{
			throwIfNull(contact, "Contact is null");
			throwIfNotValid(contact.getUserId(), "The userId of the contact is missing");
			throwIfNotValid(contact.getCompanyId(), "The company Id of the contact is missing");

			User user = dalc.getUser(contact.getUserId());
			throwIfNull(user,"The userId defined is invalid, no user was found");
			Company comp = dalc.getCompany(contact.getCompanyId());
			throwIfNull(comp, "The companyId defined is invalid, no company was found");

			if(StringUtil.isValid(contact.getEmail())){
				throwIfNotValid(StringUtil.isValidEmail(contact.getEmail()), "The supplied email ["+contact.getEmail()+"] is invalid");
			}
			
			// The stored state is read before the write so the change from active to deleted can
			// be detected afterwards.
			Contact initialContact = dalc.getContact(contact.getId());
			
			contact.setDateModified(new Date().getTime());
			dalc.updateContact(contact);
			updateMetaData(contact, dalc);
			
			logAction(user.getId(), AuditLogEntry.DataType.CONTACT, AuditLogEntry.Action.UPDATE);
			
			// Only the change from active to deleted logs a DELETE entry and purges the contact's
			// case access control; saving an already deleted contact again does neither.
			if(!initialContact.isDeleted() && contact.isDeleted()){
				logAction(user.getId(), AuditLogEntry.DataType.CONTACT, AuditLogEntry.Action.DELETE);
				EngineFactory.getCaseEngine().purgeContactAccessControl(contact);
			}
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void deleteContact(String contactId) throws SelfServiceException{
		// Also clears the manager flag; going through updateContact makes that method see the
		// deletion and purge case access.
		Contact contact = getContact(contactId);
		if(contact != null){
			contact.setDeleted(true);
			contact.setManager(false);
			updateContact(contact);
		}else{
			throw new SelfServiceException("Invalid contact Id");
		}		
	}

	@Override
	public void updateUserRole(UserRole role) throws UserException, SelfServiceException {
		// System roles are refused by id; the new name is not checked for uniqueness the way
		// createUserRole checks it, and metadata is not updated.
		throwIfNull(role, "The role is null");
		try {
			throwIfNotValid(role.getSubject(),"The role name is missing");
			throwIfNotValid(role.getId(),"Role Id is missing");
			
			if(UserRole.isSystemRole(role.getId())){
				throw new UserException("System roles cannot be updated");
			}
			
			dalc.updateUserRole(role);
			logAction(role.getId(), AuditLogEntry.DataType.USERROLE, AuditLogEntry.Action.UPDATE);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} catch(IllegalArgumentException ex){
			throw new UserException(ex);
		} 
	}

	@Override
	public List<User> getContacts(String companyId)throws UserException, SelfServiceException {
		try{
			// The company id must be valid; the true flag is passed to the data layer, and users
			// are returned, not Contact objects.
			throwIfNotValid(companyId, "Company Id is null");
			List<User> list = dalc.getContacts(companyId, true);
			return list;
		}catch(IllegalArgumentException ex){
			throw new UserException(ex);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public List<User> getUsers(UserFilter filter) throws SelfServiceException {
		try{
			// Paging is done in memory after the full list is built. Example: offset 10, max 5 and
			// 12 users give toIndex 15, clamped to 12, so users 10 and 11 are returned. Sublists
			// are views of the local list.
			throwIfNull(filter, "The user filter cannot be null");
			List<User> list = new ArrayList<User>();
			
			// An account manager id sends the query to getUsersByAccountManager; otherwise the
			// data layer applies the filter.
			if(filter.getAccountManagerId() != null){
				list.addAll(getUsersByAccountManager(filter));
			}else{
				list.addAll(dalc.getUsers(filter));
			}
			
			if(filter.getResultOffset() > 0 && list.size() > filter.getResultOffset()){
				if(filter.getMaxResults() > 0){
					int toIndex = filter.getResultOffset()+filter.getMaxResults();
					//failsafe if size is less than max results..
					if(toIndex > list.size()){
						toIndex = list.size();
					}
					return list.subList(filter.getResultOffset(), toIndex);
				}else{
					return list.subList(filter.getResultOffset(), list.size());
				}
			}else if(filter.getMaxResults() > 0){
				if(list.size() > filter.getMaxResults()){
					return list.subList(0, filter.getMaxResults());
				}else{
					return list;
				}
			}else{
				return list;
			}
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public List<User> getUsers(List<String> userIds) throws SelfServiceException {
		try{
			List<User> list = new ArrayList<User>();
			
			// An empty id list returns an empty result without a query.
			if(!userIds.isEmpty()){
				list.addAll(dalc.getUsers(userIds));
			}
			return list;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void createGoProClientReference(GoProClientBaseReference ref)
			throws SelfServiceException {
		// Contact references also need a contact id; other reference types need only the user,
		// organization and GoPro ids.
		throwIfNull(ref, "Client reference is null");
		try{
			throwIfNotValid(ref.getUserId(), "The user Id for the reference is missing");
			throwIfNotValid(ref.getOrganizationId(), "The organization Id is missing");
			throwIfNotValid(ref.getGoproId(), "The GoPro Id is missing");
			
			if(ref instanceof GoProContactReference){
				throwIfNotValid(((GoProContactReference)ref).getContactId(), "The contact Id is missing");
			}
			
			checkDocumentId(ref);
			dalc.createGoProClientReference(ref);
			createMetaData(ref, dalc);
			logAction(ref.getId(), AuditLogEntry.DataType.GOPRO_CLIENT_REF, AuditLogEntry.Action.CREATE);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}
	}
	

	@Override
	public void updateGoProClientReference(GoProClientBaseReference ref)
			throws SelfServiceException {
		throwIfNull(ref, "Client reference is null");
		try{
			// Only the modified stamp and the row change; no metadata update here, unlike create.
			throwIfNotValid(ref.getId(), "The Reference Id for the reference is missing");
			throwIfNotValid(ref.getUserId(), "The user Id for the reference is missing");
			throwIfNotValid(ref.getOrganizationId(), "The organization Id is missing");
			throwIfNotValid(ref.getGoproId(), "The GoPro client Id is missing");
			
			ref.setDateModified(new Date().getTime());
			dalc.updateGoProClientReference(ref);
			logAction(ref.getId(), AuditLogEntry.DataType.GOPRO_CLIENT_REF, AuditLogEntry.Action.UPDATE);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}
	}
	@Override
	public void updateGoProCompanyReference(GoProCompanyReference ref)
			throws SelfServiceException {
		throwIfNull(ref, "Company reference is null");
		try{
			// Same shape as the client-reference update: required ids, a new modified stamp, the
			// write and an audit entry.
			throwIfNotValid(ref.getId(), "The Reference Id for the reference is missing");
			throwIfNotValid(ref.getOrganizationId(), "The organization Id is missing");
			throwIfNotValid(ref.getGoproCompanyId(), "The GoPro company Id is missing");
			
			ref.setDateModified(new Date().getTime());
			dalc.updateGoProCompanyReference(ref);
			logAction(ref.getId(), AuditLogEntry.DataType.GOPRO_COMPANY_REF, AuditLogEntry.Action.UPDATE);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void createGoProCompanyReference(GoProCompanyReference ref)
			throws SelfServiceException {
		// Beyond the required ids, the organization must resolve through the config engine before
		// the reference is stored.
		throwIfNull(ref, "Company reference is null");
		try{
			throwIfNotValid(ref.getCompanyId(), "The company Id is missing");
			throwIfNotValid(ref.getGoproCompanyId(), "The GoPro company Id is missing");
			throwIfNotValid(ref.getOrganizationId(), "The organization Id is invalid");
			
			Organization o = configEngine.getOrganization(ref.getOrganizationId());
			throwIfNull(o, "The supplied organization Id is invalid");
			
			checkDocumentId(ref);
			dalc.createGoProCompanyReference(ref);
			createMetaData(ref, dalc);
			logAction(ref.getId(), AuditLogEntry.DataType.GOPRO_COMPANY_REF, AuditLogEntry.Action.CREATE);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void deleteCompanyContact(String companyId, String userId)throws SelfServiceException, UserException {
		// Both the user and the company must exist. Only the user's first contact for the company
		// is deleted; if there is none, the call does nothing.
		try{
			throwIfNotValid(companyId, "The company Id is missing");
			throwIfNotValid(userId, "The UserId is missing");
			
			User user = getUser(userId);
			Company com = getCompany(companyId);
			
			throwIfNull(user, "No user was found with the supplied Id");
			throwIfNull(com, "No company was found with the supplied Id");
			
			for(Contact contact : user.getContactList()){
				if(contact.getCompanyId().equals(companyId)){
					deleteContact(contact.getId());
					break;
				}
			}
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public User authenticate(String username, String password) throws AuthenticationException , SelfServiceException {
		if(isValid(username) && isValid(password)){
			User user = getUserByUsername(username);
			if(user == null){
				throw new AuthenticationException("Authentication failed. User "+username+" does not exist.");
			}
			boolean matchesPassword = PBKDF2PasswordUtil.matchesPassword(password, user); 
			
			boolean updateUser = false;
			
			// Upgrade a password stored in the legacy hash format to PBKDF2
			if(!matchesPassword){
				if(PasswordUtil.matchesPassword(password, user)){
					user.setPassword(PBKDF2PasswordUtil.hashPassword(password));
					user.setTriggerGoProUpdate(false);					//Skip gopro updating upon login
					updateUser = true;
					matchesPassword = true;
				}
			}
			
			if(matchesPassword){
				//password is valid, so check other options
				if(user.isDeleted()){
					throw new AuthenticationException("Authentication failed. The user: "+username+" has been deleted.");
				}else if(!user.isVerified()){
					throw new AuthenticationException("Authentication failed. The user has not been verified");
				}else{
					logAction(user.getId(), AuditLogEntry.DataType.USER, AuditLogEntry.Action.LOGIN);

					if(updateUser){
						try{
							updateUser(user);
						}catch(UserException ex){
							throw new SelfServiceException(ex);
						}
					}
					return user;
				}
			}else{
				if(user != null){
					// A wrong password is audited as FAILED_LOGIN against the user before the
					// exception, so failures can be counted per user.
					logAction(user.getId(), AuditLogEntry.DataType.USER, AuditLogEntry.Action.FAILED_LOGIN);
				}
				throw new AuthenticationException("Authentication failed for user: "+username);
			}
		}else{
			throw new AuthenticationException("Authentication failed.  Insufficient credentials submitted.");
		}
	}

	@Override
	public User authenticate(X509Certificate certificate) throws AuthenticationException, SelfServiceException {
		// Certificate login always fails with an AuthenticationException.
		throw new AuthenticationException("Not yet Implemented");
	}

	@Override
	public List<Company> searchCompanies(String keyword) throws SelfServiceException {
		try{
			// A null or empty keyword returns an empty list without querying.
			if(keyword != null && !"".equals(keyword)){
				return dalc.searchCompanies(keyword);
			}else{
				return new ArrayList<Company>();
			}
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public Company getCompanyByName(String companyName) throws SelfServiceException {
		try{
			// Unlike getCompany, contacts are not loaded here, only GoPro references and metadata.
			Company com = dalc.getCompanyByName(companyName);
			if(com != null){
				com.getGoproCompanyReferences().addAll(dalc.getCompanyReferences(com.getId()));
				setMetaData(com, dalc);
			}
			return com;
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void createRecoveryTicket(RecoveryTicket ticket) throws SelfServiceException {
		try{
			// Needs a user id and request IP; the id is fixed before the insert, with no metadata
			// or audit entry.
			throwIfNull(ticket, "Ticket cannot be null");
			throwIfNotValid(ticket.getUserId(), "The user Id for the ticket is missing");
			throwIfNotValid(ticket.getRequestIp(), "The request IP is missing");
			checkDocumentId(ticket);
			dalc.createRecoveryTicket(ticket);	
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public RecoveryTicket getRecoveryTicket(String ticketId) throws SelfServiceException {
		try{
			return dalc.getRecoveryTicket(ticketId);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void updateRecoveryTicket(RecoveryTicket ticket) throws SelfServiceException {
		try{
			// Also needs the ticket id, and stamps the modified time before the write.
			throwIfNull(ticket, "Ticket cannot be null");
			throwIfNotValid(ticket.getUserId(), "The user Id for the ticket is missing");
			throwIfNotValid(ticket.getRequestIp(), "The request IP is missing");
			throwIfNotValid(ticket.getId(), "The ticket Id is missing");
			ticket.setDateModified(new Date().getTime());
			dalc.updateRecoveryTicket(ticket);
		}catch(IllegalArgumentException ex){
			throw new SelfServiceException(ex);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public byte[] getUserProfileImage(String userId) throws SelfServiceException {
		// The user's metadata entry under the key below holds a file id. The file found by that id
		// is looked up again by its name, and the body of that second result is read fully into
		// memory. A missing user, metadata entry, file or body returns null.
		try{
			byte[] image = null;
			User user = getUser(userId);
			if(user != null){
				String metadataKey = "profileimage.id";
				MetaData meta = user.getMetaDataByKey(metadataKey);
				if(meta != null){
					BirdDatabase db = SelfServiceEngine.getBirdSession().getDatabase();
					BirdFile file = db.getFileByID(meta.getValue());
					if(file != null){
						file = db.getFileByName(file.getName());
						if(file != null && file.getBody() != null){
							image = IOUtils.toByteArray(file.getBody());
						}
					}
				}
				
			}
			return image;
		}catch(BirdException ex){
			throw new SelfServiceException(ex);
		}catch(IOException ex){
			throw new SelfServiceException(ex);
		}
	}
	
	/**
	 * Combines the contact users of each company where the manager is a contact with the users of
	 * the manager's target groups. The filter reaches only the target-group query, and a user
	 * found by both routes is added twice.
	 */
	private List<User> getUsersByAccountManager(UserFilter filter) throws SelfServiceException{
		try {
			List<User> list = new ArrayList<User>();
			User accountManager = getUser(filter.getAccountManagerId());
			
			if(accountManager != null){
				if(accountManager.getContactList().size() > 0){
					for(Contact contact : accountManager.getContactList()){
						list.addAll(getContacts(contact.getCompanyId()));
					}
				}
				
				List<String> targetGroupIds = new ArrayList<String>();
				for(TargetGroup group : accountManager.getTargetGroups()){
					targetGroupIds.add(group.getId());
				}
				
				if(targetGroupIds.size() > 0){
					list.addAll(dalc.getUsersByTargetGroup(filter,targetGroupIds));
				}
				
			}
			return list;
		} catch (UserException ex) {
			throw new SelfServiceException(ex);
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
	}
	
	/**
	 * Demo mode allows 10 users. Otherwise the licence comes from the licence service, or from the
	 * database when the service throws a RuntimeException, and a missing or invalid licence or no
	 * Self Service module returns false. The module's user count becomes the limit.
	 */
	private boolean isWithinLicensedUserCount() throws SelfServiceException{
		try {
			Log log = SelfServiceEngine.getLogger();
			int licensedUsers = 2;
			boolean isDemo = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("web.demo"));
			if(isDemo){
				licensedUsers = 10;
			}else{
				Licence licence = null;
				try {
					licence = LicenceService.getLicence();
				}catch (RuntimeException ex) {
					// Fall back to the licence stored in the database
					licence = this.getLicense();
				}
				if(licence == null || !licence.isValid()){
					log.debug("Invalid licence or no licence available ");
					return false;
				}
				LicenceModule lic = licence.getLicenceByModuleName("Self Service Module");
				if(lic == null){
					log.debug("No licence for module: Self Service Module");
					return false;
				}
				licensedUsers = lic.getNumberOfUsers();
				log.debug("Licence valid for "+licensedUsers+" users.");
			}
			
			// The reminder threshold uses integer arithmetic: with 50 licensed users it is 45, so
			// 45 or more stored users send the mail on every check; in demo mode it is 9. A mail
			// failure is only logged.
			int currentUserCount = dalc.getUserCount();
			
			// Notify administrator when 90% of user count has been registered
			if((licensedUsers*90)/100 <= currentUserCount){
				ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
				String subject = rb.getString("license.reminder.subject");
				String body = rb.getString("license.reminder.body");
				try{
					AdminUtil.sendErrorReport(subject, body);
				}catch(CommunicationException ex){
					logger.warn("Could not notify administrator", ex);
				}
			}
			
			// False only when stored users exceed the limit; with 50 licensed and 50 stored the
			// check passes.
			if(licensedUsers < currentUserCount){
				return false;
			}else{
				return true;
			}
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} catch (BirdException ex) {
			throw new SelfServiceException(ex);
		}
	}
	/**
	 * A licence is built only when both the stored file and the server id are present; otherwise
	 * null, which the caller treats as no licence. Parse errors, including runtime ones, surface
	 * as SelfServiceException rather than false.
	 */
	private Licence getLicense() throws SelfServiceException{
		try{
			Licence lic = null;
			InputStream in = dalc.getLicenseFile();
			String serverId = dalc.getLicenceServiceId();
			if(in != null && StringUtil.isValid(serverId)){
				lic = new Licence(in, serverId);
			}
			return lic;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} catch (DocumentException ex) {
			throw new SelfServiceException(ex);
		} catch(RuntimeException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	private final IRegistrationFilter getRegistrationFilter() throws SelfServiceException{
		// The config key is the interface's fully qualified name; a non-empty value makes
		// EngineFactory supply the custom filter, and an empty one means no filtering.
		String className = SelfServiceEngine.getConfig(IRegistrationFilter.class.getName());

		if(StringUtil.isValid(className)){
			return EngineFactory.getCustomEngine(IRegistrationFilter.class);
		}else{
			return null;
		}
	}
	private final boolean createQueueEntry(User user,Organization org) throws SelfServiceException{
		
		// Organizations whose endpoint GoPro type is a NOP data store never get routing entries.
		if(RemoteGoPro.isNOPDataStore(org.getEndpoint().getGoproType())){
			return false;
		}
		
		List<RoutingQueueEntry> queueList = queueEngine.getRoutingQueue();
		
		// Scans the whole routing queue, so a user already queued for this organization is not
		// queued twice; updateUser ignores the returned flag.
		for(RoutingQueueEntry entry : queueList){
			if(entry.getDocumentId().equals(user.getId()) && entry.getOrganizationId().equals(org.getId())){
				return false;
			}
		}
		
		// A new entry is keyed by the user id and organization and typed as CONTACT.
		RoutingQueueEntry entry = new RoutingQueueEntry(user.getId(),org.getId(), RoutingQueueEntry.DocumentType.CONTACT);
		return queueEngine.createRoutingQueueEntry(entry);
	}
}
