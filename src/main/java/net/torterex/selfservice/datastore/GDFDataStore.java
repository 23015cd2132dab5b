/*
 * Connects the self-service case store to a remote GoPro system through the GDF DocumentService
 * and SecurityService proxies. Outbound calls push cases, sub-documents and contact changes to
 * GoPro; inbound calls pull new attachments, memos and status changes back. Each public operation
 * loads the Organization, gets a DocumentService from getService (cached per organization id),
 * often authenticates the configured GoPro user through getGoProUser, and rethrows SelfService,
 * User and GDF errors as GoProDataStoreException. Before outbound creation, getDocumentOwner makes
 * sure the owner's GoPro individual, company and contact records and their local reference rows
 * exist. Inbound polling reads a last-sync time per organization and record type, queries records
 * modified after it, maps them back to local cases and stores the advanced times.
 */
package net.torterex.selfservice.datastore;

import is.hugvit.bird.BirdFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.ConjunctionListType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.DocumentBaseRefType;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.DocumentType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.ExternalDocumentVersionType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.FlexibleDataRowType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.FolderType;
import net.torterex.gdf.data.IResponseObjectType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.NameType;
import net.torterex.gdf.data.PhoneNumberType;
import net.torterex.gdf.data.ReferenceType;
import net.torterex.gdf.data.ResponseDocumentType;
import net.torterex.gdf.data.UserPrincipal;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.gdf.ws.proxy.SecurityService;
import net.torterex.selfservice.IGoProDataStore;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.List;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.GoProCompanyReference;
import net.torterex.selfservice.data.gopro.GoProContactReference;
import net.torterex.selfservice.data.gopro.GoProIndividualReference;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.helpers.GDFAddress;
import net.torterex.selfservice.gdf.helpers.GDFCase;
import net.torterex.selfservice.gdf.helpers.GDFCompany;
import net.torterex.selfservice.gdf.helpers.GDFContact;
import net.torterex.selfservice.gdf.helpers.GDFExternalDocument;
import net.torterex.selfservice.gdf.helpers.GDFIndividual;
import net.torterex.selfservice.gdf.helpers.GDFMemo;
import net.torterex.selfservice.gdf.helpers.GDFMetadata;
import net.torterex.selfservice.gdf.helpers.GDFPhoneNumber;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class GDFDataStore extends GoProDataStore implements IGoProDataStore {
	private static final Logger logger = Logger.getLogger(GDFDataStore.class); 

	// Set to true to enable SOAP debugging
	private boolean debugSoap  = false;
	
	// Connection settings taken from the organization endpoint
	protected String documentServiceUrl;
	/**
	 * Set only when getService misses its cache, so these fields hold the endpoint of the last
	 * organization whose service was built, not necessarily the one being served now.
	 */
	protected String authUsername;
	protected String authPassword;

	
	/**
	 * Does no work; connection details are read per organization, on demand, in getService and
	 * getGoProUser.
	 */
	public GDFDataStore() throws GoProDataStoreException, SelfServiceException {
	}

	/**
	 * Path suffix that getService appends directly to the endpoint hostname to form the
	 * DocumentService address; getSecurityServiceUrl plays the same role for getGoProUser.
	 */
	protected abstract String getBasedocumentServiceUrl();
	protected abstract String getSecurityServiceUrl();
	
	@Override
	public String getInfo() {
		return "GoPro GDF DataStore using GDF";
	}
	
	/**
	 * Authenticates the endpoint's username and password against the SecurityService at the
	 * hostname plus getSecurityServiceUrl(). A missing endpoint fails before any network call, and
	 * any failure while building or calling the service is rethrown as GoProDataStoreException.
	 * The principal it returns can still be null, so callers check both it and its user profile.
	 */
	protected UserPrincipal getGoProUser(Organization org) throws GoProDataStoreException { 
		UserPrincipal up = null;
		Endpoint ep = org.getEndpoint();
		if (ep == null) {
			throw new GoProDataStoreException("No Endpoint is defined with the organization");
		}
		String url = ep.getHostname();
		String username = ep.getUsername();
		String password = ep.getPassword();
		url += getSecurityServiceUrl();
		try {
			SecurityService service = new SecurityService(url);
			up = service.authenticateUser(username, password);
			return up;
		} catch (Exception ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/**
	 * Reports a connection only when authentication returns a non-null principal; a failure
	 * surfaces as GoProDataStoreException rather than as false.
	 */
	@Override
	public boolean testConnection(Organization org) throws GoProDataStoreException {
		try {
			UserPrincipal up = getGoProUser(org);
			return (up != null);
		} catch (Exception ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/**
	 * Pushes a local case to GoPro and returns the GoPro id that stands for it. This is normally a
	 * new case id, but it is a folder id when the case is a secondary case whose parent's template
	 * asks for RESPONSE handling. getDocumentOwner runs first so that the owner's GoPro records
	 * exist, and the client reference chosen below is the one written into the case ACL.
	 */
	@Override
	public String createCase(BaseCase bc) throws GoProDataStoreException {
		try {
			String goproCaseId = null;
			Organization destination = ConfigService.getOrganization(bc.getOrganizationId());
			DocumentService service = getService(destination);	// Using a service call may also provide a way to test for correct account credentials
			User user = getDocumentOwner(service, bc.getCreatedById(), bc, destination);
			
			// The authenticated principal goes into the ACL together with the owner and the client
			// reference, so a missing profile stops the call before anything is created.
			UserPrincipal up = getGoProUser(destination);
			if (up == null || up.getUserProfile() == null) {
				throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");  
			}
			
			GoProClientBaseReference clientRef = null;
			// A company case links through the contact reference for the case's contact id. If
			// that lookup fails because the local contact was deleted, a hint is logged here and
			// the null check below raises the error.
			if (bc.isCompanyCase()) {					
				clientRef = user.getGoProContactReference(destination.getId(), bc.getContactId());
				if (clientRef == null) {
					Contact deletedContact = UserService.getContact(bc.getContactId());
					if (deletedContact != null && deletedContact.isDeleted()) {
						logger(1, "User has been removed as a contact: " + user.getFullname() + ". Link user back to the company to complete case creation!");
					}
				}
						
			} else {
				clientRef = user.getGoProIndividualReference(destination.getId());
			} 
			
			// Thrown as SelfServiceException, which the catch below rethrows as
			// GoProDataStoreException like every other failure in this method.
			if (clientRef == null) {
				throw new SelfServiceException("The GoPro Contact/Individual reference for user " + user.getId() + " was not found!");
			}
						
			// The cast means only FormCase instances can get through case creation. The ACL is set
			// before the GoPro.NET adjustment and before any decision about linking.
			CaseType caseType = GDFCase.createCaseType(service, (FormCase) bc);
			GDFCase.setCaseTypeACL(caseType, user, up, clientRef, destination.getEndpoint());				
			
			if (RemoteGoPro.GoPro.GOPRO_NET.equals(destination.getEndpoint().getGoproType())) {
				// GoPro.NET endpoints get the case without a modified date
				caseType.setModifiedDate(null);
			}		
			
			// Check for appending this case instead of creating a new one
			boolean isLinkedCase = false;
			boolean isResponseFolder = false;
			String linkedParentCaseId = null;
			// Only a FormCase with a parent id counts as secondary. The parent must exist locally,
			// must be sent and must already have a GoPro id; otherwise the call fails before
			// anything is sent.
			if (bc instanceof FormCase && ((FormCase)bc).getParentId() != null) {
				String parentCaseId = ((FormCase)bc).getParentId();
				logger.debug("Current case is a secondary case. Parent Case Id: " + parentCaseId);
				BaseCase parentCase = CaseService.getCase(parentCaseId);
				if (parentCase == null) {
					throw new SelfServiceException("Invalid parent Case ID! Parent Case not found, id: " + parentCaseId);
				} else {
					if (!parentCase.isSent() || parentCase.getGoProId() == null) {
						throw new SelfServiceException("The parent Case: " + parentCase.getSubject() + " has not yet been created in GoPro.");
					} else {
						// This starting value is replaced by the parent's template setting: a
						// FormCase parent reads its form template, and any other parent reads its
						// case template. A value other than CREATE_AND_LINK or RESPONSE sets
						// neither flag, so the case is then created as a plain top-level case with
						// no link.
						FormTemplate.SecondaryCaseHandling handling = FormTemplate.SecondaryCaseHandling.CREATE_AND_LINK;
						if (parentCase instanceof FormCase) {
							String formTemplateId = ((FormCase)parentCase).getFormtemplateId();
							FormTemplate ft = FormService.getFormTemplate(formTemplateId, false);
							handling = ft.getSecondaryHandling();
						} else {
							// This is a legacy case, handle it via the template 
							CaseTemplate ct = CaseService.getCaseTemplate(parentCase.getCaseTemplateId());
							handling = ct.getSecondaryHandling();
						}
					
						if (FormTemplate.SecondaryCaseHandling.CREATE_AND_LINK.equals(handling)) {
							logger.debug("Secondary case handling: Create and link cases together");
							isLinkedCase = true;
							linkedParentCaseId = parentCase.getGoProId();
						} else if (FormTemplate.SecondaryCaseHandling.RESPONSE.equals(handling)){
							logger.debug("Secondary case handling: Create as a response under parent Case");
							linkedParentCaseId = parentCase.getGoProId();
							isResponseFolder = true;
						}
					}
				}
			}
			// RESPONSE handling creates no case. The caseType built above only lends its subject
			// and metadata to a new folder under the parent, and the folder id is returned in
			// place of a case id.
			if (isResponseFolder) {
				String folderId = createGoProResponseFolder(service, linkedParentCaseId, caseType, bc.getId());
				logger.debug("Created placeholder folder for secondary application. Folder Id: " + folderId);
				return folderId;
				
			} else {			
				// Create and return the GoPro caseId
				DocumentCollectionType coll = new DocumentCollectionType();
				coll.addDocument(caseType);
				
					if (logger.isTraceEnabled()) {
						logger.trace("## GDF Case: " + caseType.getSubject() + " ##");
						logger.trace(coll.toXMLString());
					}
					// One document was sent, so exactly one id is required; any other count is
					// treated as a bad response. Linking runs only once the new id is known, and a
					// false result from createGoProCaseReference is not an error: it only skips
					// the debug message.
					String[] ids = service.createDocuments(coll);
					if (ids != null && ids.length == 1) {
						goproCaseId = ids[0];
						if (isLinkedCase) {
							if (createGoProCaseReference(service, linkedParentCaseId, goproCaseId)) {
								logger.debug("Created reference to Parent Case in GoPro");
							}
						}
					} else {
						throw new GoProDataStoreException("Invalid response from GDF Service");
					}
				
				return goproCaseId;
			}
			
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (UserException ex) {
			throw new GoProDataStoreException(ex);
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}		
	}

	/**
	 * Writes the local completed date, subject, status and metadata onto the existing GoPro record
	 * and returns the id GoPro reports. createCase returns a folder id for RESPONSE-handled
	 * secondary cases, so a failed case lookup falls back to a folder lookup. That fallback
	 * applies only to a FormCase with a parent id; anything else fails at once.
	 */
	@Override
	public String updateCase(BaseCase bc) throws GoProDataStoreException {
		try {
			Organization destination = ConfigService.getOrganization(bc.getOrganizationId());
			DocumentService service = getService(destination);	// Using a service call may also provide a way to test for correct account credentials
		
			UserPrincipal up = getGoProUser(destination);
			if (up == null || up.getUserProfile() == null) {
				throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");  
			}
			
			// Get the Case to update it.
			DocumentBaseType type = GDFCase.getCase(service, bc.getGoProId());
			if (type == null) {
				// Try to get a Folder with this id as a sub application response
				if (bc instanceof FormCase && ((FormCase)bc).getParentId() != null) {
					FolderType folderType = GDFCase.getFolder(service, bc.getGoProId());
					if (folderType == null) {
						throw new SelfServiceException("The Case or Folder to be updated was not found in the target GoPro.  Record Id: " + bc.getGoProId());
					}
					type = folderType;
				} else {
					throw new SelfServiceException("The Case to be updated was not found in the target GoPro.  CaseId: " + bc.getGoProId());
				}
			} 
			((DocumentType) type).setCompletedDate(new Date(bc.getDateCompleted()));
			((DocumentType) type).setSubject( bc.getSubject());
			
			// Get the Status to be updated
			String lookupListType = (type instanceof CaseType) ? "CaseStatuses" : "FolderStatuses";
			// The GoPro lookup list follows the kind of record loaded: "CaseStatuses" for a
			// CaseType, "FolderStatuses" for the folder fallback.
			ListType goproStatusList = GDFDataHelper.getList(service, lookupListType);

			// The local status always comes from the case status list, even when the target is a
			// folder. A status id missing from that list skips status handling without a message.
			// A local item with no GoPro counterpart is logged, and the GoPro status is left
			// unchanged.
			List statusList = ConfigService.getList(StatusList.CASES);	// Case Statuses
			StatusListItem statusItem = (StatusListItem) statusList.getListItem(bc.getStatusId());
			if (statusItem != null) {
				// Compare against ListValue Subject or Alias	
				ListValueType listType = GDFDataHelper.getListValueType(Arrays.asList(statusItem.getSubject(), statusItem.getAlias()), goproStatusList);
				if (listType != null) {
					ListValueRefType lStatus = new ListValueRefType();
					lStatus.setID(listType.getID());
					lStatus.setName(listType.getName());
					((DocumentType) type).setStatus(lStatus);
					logger.debug("Case status set to: " + listType.getName());
					
				} else {
					logger(2, String.format("The GoPro Case Template does not have the Case Status: %s Case status in GoPro will not be updated", statusItem.getSubject()));
				}
			}
			
			// Case metadata is written first and the linked application form's metadata second,
			// both onto the same record. A form id that no longer resolves to a record is skipped.
			GDFMetadata.updateMetadata(bc, type);
			
			// Also update the Application form metadata if the case is a Form Case
			if (bc instanceof FormCase && ((FormCase)bc).getApplicationForm() != null) {
				ExternalDocument appForm =  CaseService.getExternalDocument(((FormCase)bc).getApplicationForm().getId(), false);
				if (appForm != null) {
					GDFMetadata.updateMetadata(appForm, type);
				}
			}
						
			// Send the update and return the GoPro id
			DocumentCollectionType coll = new DocumentCollectionType();
			coll.addDocument(type);
			logger.info(String.format("Updating case %s in GoPro", bc.getReferenceNumber(), bc.getReferenceNumber()));
			if (logger.isTraceEnabled()) {
				logger.trace(coll.toXMLString());
			}
			// Sent with the false flag and UNCHANGED state used by the other updates here; exactly
			// one returned id is required.
			String[] ids = service.updateDocuments(coll, false, DocumentStateType.UNCHANGED);
			if (ids != null && ids.length == 1) {
				return ids[0];
			} else {
				throw new GoProDataStoreException("Invalid response from GDF Service");
			}						
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/**
	 * Creates a memo or external document under a case in GoPro and returns its new GoPro id. The
	 * GoPro parent is the case unless the local sub-document names a different local parent; that
	 * parent response must then already have a GoPro id, or the call fails. Only Memo and
	 * ExternalDocument instances are turned into GDF documents.
	 */
	@Override
	public String createSubDocument(SubDocument doc, BaseCase parent) throws GoProDataStoreException {
		try {
			String goproDocumentId = null;
			String parentId = parent.getGoProId(); // Default
			if (doc.getParentId() != null && !doc.getParentId().equals(doc.getCaseId())) {
				// This sub document has a parent other then the case.  Get the GoPro ID of that parent response
				// to supply it during doc creation to make it an ACTUAL child
				SubDocument parentResponse = CaseService.getSubDocument(doc.getParentId(), false);
				if (parentResponse != null && StringUtil.isValid(parentResponse.getGoProId())) {
					parentId = parentResponse.getGoProId();
								
				} else {
					throw new SelfServiceException("Parent Response document was not found, or has not been created in the Target GoPro.");					
				}
			}
			
			Organization destination = ConfigService.getOrganization(parent.getOrganizationId());
			DocumentService service = getService(destination);	// Using a service call may also provide a way to test for correct account credentials

			User user = getDocumentOwner(service, doc.getCreatedById(), parent, destination);

			GoProClientBaseReference clientRef = null;
			// The contact reference is used only when the case is a company case and the user is
			// still listed as a contact of that company. Otherwise the user's individual reference
			// is used, and that includes a company case whose user is no longer a contact.
			if (parent.isCompanyCase() && user.isContactForCompany(parent.getCompanyId())) {
				// This is a Case for a company and user is a contact, get the contact reference
				Contact contact = user.getContactByCompanyId(parent.getCompanyId());
				if (contact == null) {  // Contact has been deleted.  This case should not function!!!
					throw new SelfServiceException("User is not a contact for the company which owns the Case!");
				}
				// parent.getOrganizationId() is the id that destination was loaded with, so both
				// branches look up references for the same organization.
				clientRef  = user.getGoProContactReference(parent.getOrganizationId(), contact.getId());
				
			} else {
				clientRef  = user.getGoProIndividualReference(destination.getId());
			} 
			if (clientRef == null) {
				throw new SelfServiceException("The GoPro Contact Reference for user " + user.getId() + " was not found!");
			}

			DocumentCollectionType coll = new DocumentCollectionType();
			
			if (doc instanceof Memo) {
				// The resolved parent id goes to the helper and is also set explicitly on the
				// result, so the memo always sits under that parent.
				MemoType memoType =  GDFMemo.createMemoType(service, parentId, (Memo)doc, user, clientRef);
				memoType.setParentID(parentId);
				
				// Append Document metadata
				if (parent instanceof FormCase) {
					// Form cases whose template names a GoPro agent get it as an extra metadata
					// entry; getAgentData returns null otherwise, and then nothing is added.
					MetaDataType mAgent = getAgentData(doc, (FormCase)parent);
					if (mAgent != null) memoType.addMetaDataEntry(mAgent);
				}

				// The involved party is set to the originator only when there is one; otherwise it
				// stays as the helper left it. The external document branch below does the same.
				if (memoType.getOriginator() != null) {
					memoType.setInvolvedParty(memoType.getOriginator());
				}
				coll.addDocument(memoType);
				
			} else if (doc instanceof ExternalDocument) {
				ExternalDocumentType externalDocType =  GDFExternalDocument.createExternalDocumentType(service, parentId, (ExternalDocument) doc, user, clientRef);
				externalDocType.setParentID(parentId);
				
				// Append Document metadata
				if (parent instanceof FormCase) {
					MetaDataType mAgent = getAgentData(doc, (FormCase)parent);
					if (mAgent != null) externalDocType.addMetaDataEntry(mAgent);
				}
				
				if (externalDocType.getOriginator() != null) {
					externalDocType.setInvolvedParty(externalDocType.getOriginator());
				}
				coll.addDocument(externalDocType);
				
			} 
			// One document goes in, so exactly one id must come back; any other count fails the
			// call.
			String[] ids = service.createDocuments(coll);
			if (ids != null && ids.length == 1) {
				goproDocumentId = ids[0];
			} else {
				throw new GoProDataStoreException("Invalid response from GDF Service");
			}
			return goproDocumentId;
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (UserException ex) {
			throw new GoProDataStoreException(ex);
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}		
	}

	/**
	 * Copies a local user's details onto the GoPro record behind a client reference and returns
	 * that record's id. Null is returned when the lookup does not yield exactly one document or,
	 * for contacts, when no local contact entry matches. Individuals get their subject, name,
	 * email, phones, address and photo rewritten; contact records only get their email addresses
	 * replaced.
	 */
	@Override
	public String updateContact(User contact, GoProClientBaseReference ref) throws GoProDataStoreException {
		try {
			Organization destination = ConfigService.getOrganization(ref.getOrganizationId());
			DocumentService service = getService(destination);
			
			if (ref instanceof GoProIndividualReference) {
				// Get the individual then update it
				DocumentFilterType filter = new DocumentFilterType();
				// Null-id, empty-subject filter limited to the single referenced id. The single
				// result is cast to IndividualType; any count other than one drops to the final
				// return null.
				filter.setID(GDFDataHelper.GoProNullID);
				filter.setSubject("");
				filter.setDocumentFormType(1009);			
				filter.addFilterDocumentID(ref.getGoproId());
				DocumentCollectionType collIndType = service.getDocuments(filter, DocumentStateType.UNCHANGED);
				if (collIndType.getDocumentsCount() == 1) {
					IndividualType ind = (IndividualType) collIndType.getDocument(0);

					// Update the individual
					ind.setSubject(contact.getFullname());
					NameType name = new NameType();
					name.setFirstName(contact.getFirstName());
					name.setLastName(contact.getLastName());
					name.setMiddleName(contact.getMiddleName());
					name.setInitials(contact.getInitials());
					ind.setName(name);
					// Email addresses and phone numbers are replaced as a whole rather than
					// merged, so values held only in GoPro are lost on each update.
					ind.removeAllEmailAddresses();
					ind.addEmailAddress(contact.getEmail());
					ind.removeAllPhoneNumbers();
					java.util.List<PhoneNumberType> numberList = GDFPhoneNumber.createPhoneNumberTypes(service, contact.getHomephoneNumber(), contact.getMobilephoneNumber());
					for (PhoneNumberType pnt :  numberList) {
						ind.addPhoneNumber(pnt);
					}
					AddressType addressType = GDFAddress.createAddressType(service, contact.getAddress());
					// A single existing address is overwritten in place. With zero or several
					// addresses the new one is appended, so several addresses are never reduced to
					// one.
					if (ind.getAddressesCount() == 1) {
						ind.setAddress(0, addressType);
					} else {
						ind.addAddress(addressType);
					}
					
					// Attach the profile image
					try {
						if (StringUtil.isValid(contact.getProfileImage())) {
							// The stored file is found by "profile-" plus the username, but the
							// attachment name and mime type come from the profile image path. For
							// example, "uploads/me.PNG" gives the file name "me.PNG" and the mime
							// type "image/png", because the extension is lower-cased.
							String filename = "profile-" + contact.getUsername();
							BirdFile profileFile = SelfServiceEngine.getBirdSession().getDatabase().getFileByName(filename);
							if (profileFile != null) {
								byte[] image = IOUtils.toByteArray(profileFile.getBody());
								FileAttachmentType ft = new FileAttachmentType();
								ft.setEncoding("UTF-8");
								ft.setFileName(FilenameUtils.getName(contact.getProfileImage()));
								ft.setFileSize(image.length);
								ft.setMimeType("image/" + FilenameUtils.getExtension(ft.getFileName()).toLowerCase());
								ft.setStream(image);
								ind.setPhoto(ft);
							}
						}
					} catch (Exception ex) {
						logger(2, "Could not retrieve profile image: " + ex.getMessage());
					}
					
					DocumentCollectionType updateColl = new DocumentCollectionType();
					updateColl.addDocument(ind);
					service.updateDocuments(updateColl, false, DocumentStateType.UNCHANGED);
					return ind.getID();	
				}
				
			} else if (ref instanceof GoProContactReference) {
				// Get the Contact record then update it
				DocumentFilterType filter = new DocumentFilterType();
				filter.setID(GDFDataHelper.GoProNullID);
				filter.setSubject("");
				filter.setDocumentFormType(1010);			
				filter.addFilterDocumentID(ref.getGoproId());
				DocumentCollectionType collContactType = service.getDocuments(filter, DocumentStateType.UNCHANGED);
				if (collContactType.getDocumentsCount() == 1) {
					ContactType contactType = (ContactType) collContactType.getDocument(0);
					
					Contact updatedContact = null;
					// The user's contact list is searched for the local contact id held by the
					// reference. With no match nothing is sent and null is returned.
					for (Contact ct : contact.getContactList()) {
						if (ct.getId().equals(((GoProContactReference)ref).getContactId())) {
							updatedContact = ct;
							break;
						}
					}
					if (updatedContact != null) {
						// Update the contact
						contactType.removeAllEmailAddresses();
						// Existing addresses are cleared first, so a local contact with a null
						// email ends up with none in GoPro.
						if (updatedContact.getEmail() != null) contactType.addEmailAddress(updatedContact.getEmail());
						
						DocumentCollectionType updateColl = new DocumentCollectionType();
						updateColl.addDocument(contactType);
						service.updateDocuments(updateColl, false, DocumentStateType.UNCHANGED);
						return contactType.getID();
					}
				}
			} 
			return null;			
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}	
	}
	
	/**
	 * Polls GoPro for attachments and memos modified since their own last-sync times and returns
	 * them as unsaved local sub-documents, attachments first. Each sync time only moves forward,
	 * to the newest modified date among the documents actually returned. Both times are stored
	 * before returning, and a failure to store them is logged rather than thrown.
	 */
	@Override
	public java.util.List<SubDocument> getIncomingDocuments(Organization org) throws GoProDataStoreException {
		try {
			DocumentService service = getService(org);

			java.util.List<SubDocument> incomingList = new ArrayList<SubDocument>();

			// Get current Sync date and Check for replies made to the Case in GoPro
			long lastAttachmentSynchronization = getLastSyncTime(LocalType.ATTACHMENT, org);
			long lastMemoSynchronization = getLastSyncTime(LocalType.MEMO, org);

			// Used only for log output; dates are formatted in the JVM's default time zone.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			logger(1, "[" + org.getSubject() + "] Memo query: last modified used: " + df.format(new Date(lastMemoSynchronization)));
			logger(1, "[" + org.getSubject() + "] Attachment query: last modified used: " + df.format(new Date(lastAttachmentSynchronization)));

			// Get all attachments from gopro
			java.util.List<ExternalDocument> attachmentList = getIncomingAttachments(service, org, lastAttachmentSynchronization);
			logger(1, "Incoming attachments for: " + org.getSubject() + ": " + attachmentList.size());

			if (attachmentList.size() > 0) {
				// process the incoming attachments and return fetched documents
				incomingList.addAll(attachmentList);

				// The newest modified date in the returned list becomes the next filter bound, and
				// the comparison stops the stored time from going backwards: last sync 1000 with
				// newest document 900 stays at 1000. Documents dropped while fetching (already
				// stored locally, or without a parent case) are not in the list and so never move
				// the time.
				long nextAttachmentTimeFilter = getNewestDocumentDate(attachmentList);
				logger.debug(String.format("Of %d incoming docs: highest last modified: %s", attachmentList.size(), df.format(new Date(nextAttachmentTimeFilter))));
				logger.debug(String.format("Current metadata date: %s", df.format(new Date(lastAttachmentSynchronization))));
				if (nextAttachmentTimeFilter > lastAttachmentSynchronization) {
					lastAttachmentSynchronization = nextAttachmentTimeFilter;
					logger.debug("## Attachment date updated ##");
				}
			}

			// Memos
			java.util.List<Memo> memoList = getIncomingMemos(service, org, lastMemoSynchronization);
			if (memoList.size() > 0) {
				logger(1, "Incoming memos for : " + org.getSubject() + " : " + memoList.size()); 
				incomingList.addAll(memoList);

				long nextMemoTimeFilter = getNewestDocumentDate(memoList);
				if (nextMemoTimeFilter > lastMemoSynchronization) {
					lastMemoSynchronization = nextMemoTimeFilter;
				}
			}

			// Both times are written on every poll, even when unchanged.
			try {
				// Store new Sync time
				updateSyncTime(LocalType.ATTACHMENT, org, lastAttachmentSynchronization);
				updateSyncTime(LocalType.MEMO, org, lastMemoSynchronization);
			} catch (SelfServiceException ex) {
				logger(3, "Error updating Sync time: " + ex.getMessage());
			}
			return incomingList;

		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}

	/**
	 * Return details for updated Case/Folder records which has MODIFIED date
	 * past last sync date.  The Self servie reference can be from either direct or secondary parent
	 */
	@Override
	public Map<BaseDocument, String> getStatusUpdates(Organization org) throws GoProDataStoreException {
		try {
			// Cases, folders and responses all feed this one map through populateUpdatedDocuments.
			// A key that turns up in more than one query keeps only the last value put for it, as
			// HashMap.put replaces earlier values.
			Map<BaseDocument, String> updateMap = new HashMap<BaseDocument, String>();

			DocumentService service = getService(org);
			UserPrincipal up = getGoProUser(org);
			if (up == null || up.getUserProfile() == null) {
				throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");  
			}

			// Three separate sync times, one per query, so each record type moves forward on its
			// own.
			long lastCaseSynchronization = getLastSyncTime(LocalType.CASE, org);
			long lastFolderSynchronization = getLastSyncTime(LocalType.FOLDER, org);
			long lastReponseSynchronization = getLastSyncTime(LocalType.RESPONSE_DOCUMENTS, org);

			Calendar calCaseSync = Calendar.getInstance();
			calCaseSync.setTimeInMillis(lastCaseSynchronization);

			Calendar calFolderSync = Calendar.getInstance();
			calFolderSync.setTimeInMillis(lastFolderSynchronization);

			Calendar calResponseSync = Calendar.getInstance();
			calResponseSync.setTimeInMillis(lastReponseSynchronization);

			logger(0, org.getSubject() + " status update check: " + "Cases: Last modified: " + calCaseSync.getTime().toGMTString());
			logger(0, org.getSubject() + " status update check: " + "Folders: Last modified: " + calFolderSync.getTime().toGMTString());
			logger(0, org.getSubject() + " status update check: " + "Responses: Last modified: " + calResponseSync.getTime().toGMTString());

			// Get list of all Self Service Cases that have updated status in GoPro
			DocumentFilterType filter = new DocumentFilterType();
			// Header-only query: default columns are off and only the status name path and the
			// modified date are loaded. Results are sorted by modified date in ascending order and
			// limited to non-deleted, non-hidden records modified strictly after the last case
			// sync.
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");
			filter.setDocumentFormType(1005);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);			
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);			
			filter.setLoadDefaultColumns(false);
			filter.setLoadColumns(Arrays.asList("_status[ListValueRefType]._objData[ListValueType]._name", "_modifiedDate"));
			// Filter for updated Cases only
			filter.setSortColumn("_modifiedDate");
			filter.setSortDescending(false);
			BinaryFilterExpressionType dateFilter = new BinaryFilterExpressionType();
			dateFilter.setPropertyName("_modifiedDate");
			dateFilter.setOperator(FilterOperatorType.GREATER);
			dateFilter.setValue(calCaseSync.getTime());
			filter.setCustomFilter(dateFilter);
			if (logger.isTraceEnabled())	logger.trace(filter.toXMLString());
			FlexibleDataSetType results = service.getDocumentHeaders(filter);
			// Starts at the previous time, so an empty result or a null latest date leaves the
			// stored case time as it was.
			long nextCaseSynchronization = lastCaseSynchronization;
			if (results != null && results.getData() != null && results.getData().getRowsCount() > 0) {
				Date latestCaseDate = populateUpdatedDocuments(updateMap, results.getData().getRows(), org);
				if (latestCaseDate != null && latestCaseDate.getTime() > nextCaseSynchronization) {
					nextCaseSynchronization = latestCaseDate.getTime();
				}
			}

			// Get all Folders that are updated referencing Self Service
			filter.setDocumentFormType(1045);
			// The case filter object and its date expression are reused, so sorting, the deleted
			// and hidden restrictions, the column setting and the GREATER operator carry over.
			// Only the form type and the date bound change, and the bound is now the folder sync
			// time.
			filter.setLoadColumns(Arrays.asList("_status[ListValueRefType]._objData[ListValueType]._name", "_modifiedDate"));
			dateFilter.setPropertyName("_modifiedDate");
			dateFilter.setValue(calFolderSync.getTime());
			filter.setCustomFilter(dateFilter);
			if (logger.isTraceEnabled()) logger.trace(filter.toXMLString());
			results = service.getDocumentHeaders(filter);

			// Cycle through returned docs
			long nextFolderSynchronization = lastFolderSynchronization;
			if (results != null && results.getData() != null && results.getData().getRowsCount() > 0) {
				// Get correct reference from Self Service system
				Date latestFolderDate = populateUpdatedDocuments(updateMap, results.getData().getRows(), org);
				if (latestFolderDate != null && latestFolderDate.getTime() > nextFolderSynchronization) {
					nextFolderSynchronization = latestFolderDate.getTime();
				}
			}

			// Get all Responses that are updated referencing Self Service without direct parent being Case 
			filter = new DocumentFilterType();
			// Responses get a new filter built exactly like the case filter, bounded by the
			// response sync time.
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");
			filter.setDocumentFormType(1003);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);			
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);			
			filter.setLoadDefaultColumns(false);
			filter.setLoadColumns(Arrays.asList("_status[ListValueRefType]._objData[ListValueType]._name", "_modifiedDate"));
			// Filter for updated Responses only
			filter.setSortColumn("_modifiedDate");
			filter.setSortDescending(false);
			dateFilter = new BinaryFilterExpressionType();
			dateFilter.setPropertyName("_modifiedDate");
			dateFilter.setOperator(FilterOperatorType.GREATER);
			dateFilter.setValue(calResponseSync.getTime());
			filter.setCustomFilter(dateFilter);
			if (logger.isTraceEnabled())	logger.trace(filter.toXMLString());
			results = service.getDocumentHeaders(filter);
			long nextResponseSynchronization = lastReponseSynchronization;
			if (results != null && results.getData() != null && results.getData().getRowsCount() > 0) {
				Date latestReponseDate = populateUpdatedDocuments(updateMap, results.getData().getRows(), org);
				if (latestReponseDate != null && latestReponseDate.getTime() > nextResponseSynchronization) {
					nextResponseSynchronization = latestReponseDate.getTime();
				}
			}

			// Store new Sync times
			if (nextCaseSynchronization > lastCaseSynchronization) updateSyncTime(LocalType.CASE, org, nextCaseSynchronization);
			// Like the case time above, the folder and response times are written only when they
			// moved forward, whereas getIncomingDocuments writes its times on every call.
			if (nextFolderSynchronization > lastFolderSynchronization) updateSyncTime(LocalType.FOLDER, org, nextFolderSynchronization);
			if (nextResponseSynchronization > lastReponseSynchronization) updateSyncTime(LocalType.RESPONSE_DOCUMENTS, org, nextResponseSynchronization);

			return updateMap;
			
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/**
	 * Returns the GoPro case number for a GoPro id that may belong to a case or to a folder. For a
	 * case, the _caseNumber and _documentNumber header columns are scanned. If no case row
	 * matches, the id is looked up as a folder; when exactly one row comes back, the method calls
	 * itself with that folder's top parent id. Otherwise it returns null.
	 */
	@Override
	public String getCaseNumber(String goproCaseId, Organization org) throws GoProDataStoreException {
		try {
			String goproCaseNumber = null;
			DocumentService service = getService(org);
			// The principal is only null-checked and not used afterwards, so this works as a
			// credential check before the queries.
			UserPrincipal up = getGoProUser(org);
			if (up == null || up.getUserProfile() == null) {
				throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");  
			}
			
			// Determine if this parent is a case or folder (posible secondary response)
			DocumentFilterType filter = new DocumentFilterType();
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");
			filter.setDocumentFormType(1005);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);			
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);			
			filter.setLoadDefaultColumns(false);
			filter.setLoadColumns(Arrays.asList("_caseNumber", "_documentNumber"));
			filter.addFilterDocumentID(goproCaseId);
			FlexibleDataSetType results = service.getDocumentHeaders(filter);
			if (results != null && results.getData() != null && results.getData().getRowsCount() > 0) {
				// Each valid value overwrites the previous one, so the last valid value in row and
				// column order wins. A row with a case number and an unusable document number
				// gives the case number; two valid values give the later column.
				for (FlexibleDataRowType row : results.getData().getRows()) {
					for (String caseNumer : row.getColumnValues()) {
						if (StringUtil.isValid(caseNumer)) {
							goproCaseNumber = caseNumer;
						}
					}
				}
				
			} else {
				// Folder - get attribute which points to the top level parent
				filter = new DocumentFilterType();
				filter.setID(GDFDataHelper.GoProNullID);
				filter.setSubject("");
				filter.setDocumentFormType(1045);
				filter.setDeleteStatus(DeleteStatusType.NOTDELETED);			
				filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);			
				filter.setLoadDefaultColumns(false);
				filter.setLoadColumns(Arrays.asList("_topParentID"));
				filter.addFilterDocumentID(goproCaseId);
				results = service.getDocumentHeaders(filter);
				// The top parent id goes back into the case query, so a folder resolves to the
				// number of the case above it; exactly one folder row is required.
				if (results != null && results.getData() != null && results.getData().getRowsCount() == 1) {
					// Call case again with top level parent
					return getCaseNumber(results.getData().getRow(0).getColumnValue(0), org);
				}
			}
			return goproCaseNumber;
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/*
	 *  -----------------------------------------------------------------------------------------------
	 *  Helpers
	 */
	protected MetaDataType getAgentData(SubDocument sub, FormCase parentCase) throws SelfServiceException {
		// Reads the agent name from the parent's form template extended data. It returns null when
		// there is no extended data or when the agent is null or empty. The metadata name is
		// fixed, so each call adds at most one agent entry.
		MetaDataType ma = null;
		String formtemplateId =  parentCase.getFormtemplateId();
		FormTemplate ft = FormService.getFormTemplate(formtemplateId, false);
		
		if (ft.getExtendedData() != null) {
			String agent = ft.getExtendedData().getGoproAgent();
			if (agent != null && !"".equals(agent)) {
				ma = new MetaDataType();
				ma.setName("$GoProWebServicesAgent");
				ma.setValueType(MetaValueType.STRING);
				ma.setValue(agent);
			}
		}		
		return ma;
	}
	
	/**
	 * Loads the local user and makes sure GoPro holds matching records before documents are linked
	 * to them. The user's individual is always covered; for company cases where the user is still
	 * a contact, the company and the contact record joining them are covered too. A stale
	 * reference is fixed locally and the record is recreated. Each new GoPro record gets a stored
	 * reference that is also added to the in-memory user or company. Returns the same user object.
	 */
	private User getDocumentOwner(DocumentService service, String userId, BaseCase bc, Organization organization) throws GoProDataStoreException, UserException, SelfServiceException {
		User user = UserService.getUser(userId);
		if (user == null) {
			throw new SelfServiceException("The document owner user account was not found.");
		}

		// Check for individual and create if necessary
		GoProIndividualReference goProIndividual = user.getGoProIndividualReference(organization.getId());
		// A reference is stale when the lookup does not return exactly one non-deleted record. Its
		// row is kept but flagged deleted and is removed from the user's in-memory reference list
		// before a new individual is created.
		if (goProIndividual != null && !isClientReferenceStillValid(service, goProIndividual)) {
			logger(1, "Referenced client was not found in the target GoPro, a new one will be created.");
			// Delete the Reference and continue...
			goProIndividual.setDeleted(true);
			UserService.updateGoProClientReference(goProIndividual);
			user.getGoproClientReferences().remove(goProIndividual);
			goProIndividual = null;
		}

		if (goProIndividual == null) {
			// After creation the individual is read back and completed: an email is added only if
			// none is present, and the address is replaced or appended as in updateContact. A GDF
			// failure here is only logged, because the new reference is already stored.
			String goproIndividualId = GDFIndividual.createIndividual(service, user);

			// Add Reference to persistence
			goProIndividual = new GoProIndividualReference();
			goProIndividual.setUserId(user.getId());
			goProIndividual.setGoproId(goproIndividualId);
			goProIndividual.setOrganizationId(organization.getId());
			UserService.createGoProClientReference(goProIndividual);
			user.getGoproClientReferences().add(goProIndividual);
			// after we send down the individual (if it already exists we update it with the relevant info)
			try {
				IndividualType ind = (IndividualType) GDFDataHelper.getDocument(service, 1009, goproIndividualId);
				if (ind.getEmailAddressesCount() == 0) {
					ind.addEmailAddress(user.getEmail());
				}

				AddressType addressType = GDFAddress.createAddressType(service, user.getAddress());
				if (ind.getAddressesCount() == 1) {
					ind.setAddress(0, addressType);
				} else {
					ind.addAddress(addressType);
				}
				DocumentCollectionType updateColl = new DocumentCollectionType();
				updateColl.addDocument(ind);
				// Unlike the other updates in this class, this one passes true as the second
				// argument.
				service.updateDocuments(updateColl, true, DocumentStateType.UNCHANGED);
				logger.info("Updated existing individual record in GoPro");
			} catch (GdfServiceException ex) {
				logger.error("Could not retrieve individual from GoPro.  Ind Id: " + goproIndividualId, ex);
			}
		}	
		
		// Check for Company and contact 
		if (bc.isCompanyCase() && user.isContactForCompany(bc.getCompanyId())) {
			// Does company exist?
			Company com = UserService.getCompany(bc.getCompanyId());
			// A stale company reference is not flagged deleted like client references. It is kept
			// and pointed at a newly created GoPro company.
			GoProCompanyReference  companyRef = com.getGoProCompanyReference(organization.getId());
			if (companyRef != null && !isCompanyReferenceStillValid(service, companyRef)) {
				logger(1, "Referenced company (" + com.getName() + ") was not found in the target GoPro, a new one will be created.");
				String newGoProCompanyId = GDFCompany.createCompany(service, com);
				companyRef.setGoproCompanyId(newGoProCompanyId);
				UserService.updateGoProCompanyReference(companyRef);
			}
			if (companyRef == null) {
				// Push Company to GoPro
				String goproCompanyId = GDFCompany.createCompany(service, com);
				companyRef = new GoProCompanyReference();
				companyRef.setCompanyId(com.getId());
				companyRef.setGoproCompanyId(goproCompanyId);
				companyRef.setOrganizationId(organization.getId());
				UserService.createGoProCompanyReference(companyRef);
				com.getGoproCompanyReferences().add(companyRef);	
			}

			// Does contact exist?
			Contact contact = user.getContactByCompanyId(bc.getCompanyId());
			// A company case needs the local contact entry. If it is missing the whole call fails,
			// even though individual and company records may already have been created above.
			if (contact == null) {
				throw new SelfServiceException("Contact entry is missing or has been deleted for company: " + bc.getCompanyId());
			}
			String contactId = contact.getId();
			GoProContactReference contactRef = user.getGoProContactReference(organization.getId(), contactId);
			if (contactRef != null && !isClientReferenceStillValid(service, contactRef)) {
				logger(1, "Referenced contact was not found in the target GoPro, a new one will be created.");
				// Delete the Reference and continue...
				contactRef.setDeleted(true);
				UserService.updateGoProClientReference(contactRef);
				user.getGoproClientReferences().remove(contactRef);
				contactRef = null;	
			}
			
			// The contact is created from both the individual and the company references, which is
			// why both are resolved before this point.
			if (contactRef == null) {
				// Create dual reference between the individual and the Company
				String goproContactId = GDFContact.createContact(service, organization, user, com, goProIndividual, companyRef);
				
				// Store Contact Reference
				contactRef = new GoProContactReference();
				contactRef.setUserId(user.getId());
				contactRef.setContactId(contactId);
				contactRef.setOrganizationId(organization.getId());
				contactRef.setGoproId(goproContactId);
				UserService.createGoProClientReference(contactRef);
				user.getGoproClientReferences().add(contactRef);	
				logger(1, "Created GoPro Contact Reference");
			}
		}
		return user;
	}

	/**
	 * Links two GoPro cases in both directions. Reference initiation data is requested on the
	 * parent, pointed at the child and created; the same is then done from the child back to the
	 * parent. Returns true only when each create call returns exactly one id. If the second step
	 * fails, the first reference already exists in GoPro.
	 */
	protected boolean createGoProCaseReference(DocumentService service, String parentCaseId,  String caseId) throws GoProDataStoreException {
		try {
			// Initiate - will return a ReferenceType document
		    DocumentCollectionType dc = service.getDocumentInitiationData(parentCaseId, 1004, null);
		    if (dc == null || dc.getDocumentsCount()  == 0) {
		    	throw new GoProDataStoreException("The Document initiation data for the Reference is invalid.");
		    }
		    
		    // Update the reference
		    ReferenceType ref = (ReferenceType) dc.getDocument(0);
		    DocumentBaseRefType childRef = new DocumentBaseRefType();
		    childRef.setID(caseId);
		    ref.setInternalDocument(childRef);
		            
		    DocumentCollectionType coll = new DocumentCollectionType();
		    coll.addDocument(ref);
		    String[] createLink1 = service.createDocuments(coll);
		    
		    // Now reverse the IDs for the reference from the child case to the parent
		    dc = service.getDocumentInitiationData(caseId, 1004, null);
		    if (dc == null || dc.getDocumentsCount()  == 0) {
		    	throw new GoProDataStoreException("The Document initiation data for the Reference is invalid.");
		    }
		    
		    // Update the reference
		    ref = (ReferenceType) dc.getDocument(0);
		    childRef = new DocumentBaseRefType();
		    childRef.setID(parentCaseId);
		    ref.setInternalDocument(childRef);
		            
		    coll = new DocumentCollectionType();
		    coll.addDocument(ref);
		    String[] createLink2 = service.createDocuments(coll);
		    
		    return (createLink1.length == 1 && createLink2.length == 1);
		    
		} catch (GoProDataStoreException ex) {
			throw new GoProDataStoreException(ex);
			
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/**
	 * Creates a folder under the parent case from GoPro initiation data and returns the first id
	 * GoPro reports. The folder takes the case's subject and a SelfServiceId entry holding the
	 * local case id. The case's other metadata follows, without its own SelfServiceId entry, so
	 * the folder carries only the entry added here. getParentCase reads the same key name.
	 */
	protected String createGoProResponseFolder(DocumentService service, String parentCaseId, CaseType caseType, String localCaseId) throws GoProDataStoreException {
		try {
			DocumentCollectionType dc = service.getDocumentInitiationData(parentCaseId, 1045, null);
			if (dc == null || dc.getDocumentsCount() == 0) {
				throw new GoProDataStoreException("The Document initiation data for the Case is invalid.");
			}
			
			FolderType folder = (FolderType) dc.getDocument(0);
			folder.setSubject(caseType.getSubject());
			MetaDataType meta = new MetaDataType();
			meta.setName("SelfServiceId");
			meta.setValue(localCaseId);
			meta.setValueType(MetaValueType.STRING);
			folder.addMetaDataEntry(meta);
			
			// Copy metadata from CaseType
			for (MetaDataType me : caseType.getMetaDataEntries()) {
				if (!me.getName().equals("SelfServiceId")) {
					folder.addMetaDataEntry(me);
				}
			}
			
			DocumentCollectionType coll = new DocumentCollectionType();
			coll.addDocument(folder);
			String[] createDocuments = service.createDocuments(coll);
			return createDocuments[0];
			
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/**
	 * A reference is valid when GoPro returns exactly one non-deleted document for its id, with
	 * the form type that matches the kind of reference. Zero, several or a null collection mean
	 * invalid. Service errors are rethrown instead, so a connection failure is not read as a
	 * missing record. Reference subclasses other than the two checked leave the form type unset.
	 */
	protected boolean isClientReferenceStillValid(DocumentService service, GoProClientBaseReference client) throws GoProDataStoreException {
		try {
			// Look up the referenced individual or contact
			DocumentFilterType filter = new DocumentFilterType();
			filter.addFilterDocumentID(client.getGoproId());
			if (client instanceof GoProIndividualReference) {
				filter.setDocumentFormType(1009);
			} else if (client instanceof GoProContactReference) { 
				filter.setDocumentFormType(1010);		
			}
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			DocumentCollectionType docs = service.getDocuments(filter, DocumentStateType.UNCHANGED);
			if (docs == null || docs.getDocumentsCount() != 1) {
				return false;
			}
			return true;
			
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/**
	 * Same rule for companies: exactly one non-deleted record for the stored company id.
	 */
	protected boolean isCompanyReferenceStillValid(DocumentService service, GoProCompanyReference ref) throws GoProDataStoreException {
		try {
			DocumentFilterType filter = new DocumentFilterType();
			filter.addFilterDocumentID(ref.getGoproCompanyId());
			filter.setDocumentFormType(1008);			
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			DocumentCollectionType docs = service.getDocuments(filter, DocumentStateType.UNCHANGED);
			if (docs == null || docs.getDocumentsCount() != 1) {
				return false;
			}
			return true;
			
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// -- Web Service
	// ----------------------------------------------------------------------------------------------------------
	protected DocumentService getService(Organization org) throws GoProDataStoreException {
		// Services are cached per organization id. A later change to the endpoint is not picked up
		// here, and the credential checks below run only when the cache has no entry.
		if (ServiceCache.contains(org.getId())) {
			return ServiceCache.get(org.getId(), DocumentService.class);
		}
		
		// Provide configurable overrides
		this.documentServiceUrl = org.getEndpoint().getHostname();
		this.authUsername = org.getEndpoint().getUsername();
		this.authPassword = org.getEndpoint().getPassword();
		
		// Nulls are checked before the suffix is appended. The address is the hostname followed
		// directly by getBasedocumentServiceUrl(), with no separator added here.
		if (this.documentServiceUrl == null) throw new GoProDataStoreException("GoPro Datastore Service Url is missing from config!");
		if (this.authUsername == null) throw new GoProDataStoreException("GoPro Datastore username is missing from config!");
		if (this.authPassword == null) throw new GoProDataStoreException("GoPro Datastore password is missing from config!");		
		this.documentServiceUrl += getBasedocumentServiceUrl();
			
		// Configure the service; GDF DocumentService has a constructor that includes debug support.
		DocumentService service = new DocumentService(this.documentServiceUrl, this.authUsername, this.authPassword, debugSoap);		

		ServiceCache.add(org.getId(), service);
		return service;
	}

	/*
	 *  -----------------------------------------------------------------------------------------------
	 *  Incoming
	 */
	private final java.util.List<ExternalDocument> getIncomingAttachments(DocumentService service, Organization organization, long lastSyncTime) throws  GoProDataStoreException, GdfServiceException {
		try {
			// Status list
			List statusList = ConfigService.getList(StatusList.ATTACHMENTS);  // ExternalDocument Statuses

			java.util.List<ExternalDocument> attachmentList = new ArrayList<ExternalDocument>();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastSyncTime);
			// The header query only supplies ids; header rows of any other document type are
			// ignored. Each document is then fetched on its own with setLoadBinaryData so the file
			// content arrives.
			DocumentFilterType filter = getIncomingDocumentsHeaderFilter(cal, 1025);
			if (logger.isTraceEnabled()) {
				logger.trace("## Get incoming documents filter ###");
				logger.trace(filter.toXMLString());
			}

			FlexibleDataSetType attachmentDocs = service.getDocumentHeaders(filter);
			if (attachmentDocs != null && attachmentDocs.getData() != null && attachmentDocs.getData().getRowsCount() > 0) {
				// Get list of external documents ids based on the users permissions
				java.util.List<String> attachmentIdlist = new ArrayList<String>();
				for (FlexibleDataRowType row : attachmentDocs.getData().getRows()) {
					if (row.getDocumentType() == 1025) {
						attachmentIdlist.add(row.getID());
					}
				}

				for (String attachmentID : attachmentIdlist) {
					DocumentFilterType attachmentFilter = new DocumentFilterType();
					attachmentFilter.setID(GDFDataHelper.GoProNullID);
					attachmentFilter.setSubject("");
					attachmentFilter.setDocumentFormType(1025);
					attachmentFilter.addFilterDocumentID(attachmentID);
					attachmentFilter.setLoadBinaryData(true);
					DocumentCollectionType attachmentColl = service.getDocuments(attachmentFilter, DocumentStateType.UNCHANGED);

					// Runs before mapping so that documents already saved locally are not imported
					// a second time.
					removeExistingDocuments(attachmentColl);

					if (attachmentColl != null && attachmentColl.getDocumentsCount() > 0) {
						for (DocumentBaseType doc : attachmentColl.getDocuments()) {
							if (doc instanceof ExternalDocumentType) {
								ExternalDocumentType externalDoc = (ExternalDocumentType) doc;
								ExternalDocumentVersionType version = externalDoc.getCurrentVersion();
								FileAttachmentType fileData = null;
								if (version != null) fileData = version.getAttachment();

								// Parent is Top level parent ID
								BaseCase parentCase = getParentCase(externalDoc.getTopParentID(), service, organization);
								if (parentCase != null) {
									// Set parent id if available and not the top level case
									String parentId = null;
									boolean isParentUnResolved = false;
									boolean isSecondaryParent = false;
									// There are three outcomes. A local sub-document with the
									// parent's GoPro id gives its local id, and counts as
									// secondary if it belongs to another case. Otherwise a sent
									// child form case with that GoPro id gives the child's local
									// id and counts as secondary. Otherwise the raw GoPro id is
									// kept. Example: top case C1 (GoPro G1) with direct parent G2,
									// where sent child case C2 has GoPro id G2, gives parent id C2
									// and case id C2. The unresolved flag only reaches
									// setParentIdDirty in the non-secondary branch, so in effect
									// it marks the raw id.
									if (externalDoc.getParentID() != null && !externalDoc.getParentID().equals(parentCase.getGoProId())) {
										// Resolve parent to a local parent id (Response sub document or linked parent case)
										try {
											// Remote secondary case or Response
											SubDocument parentDocument = CaseService.getSubDocumentByGoProId(externalDoc.getParentID());
											if (parentDocument != null) {
												parentId = parentDocument.getId();
												if (!parentDocument.getCaseId().equals(parentCase.getId())) {
													isSecondaryParent = true;
												}

											} else {
												String resolvedId = resolveSecondaryParentId(service, parentCase, externalDoc);
												if (resolvedId != null) {
													logger.info("Resolved secondary parentId: " + resolvedId);
													parentId = resolvedId;
													isSecondaryParent = true;

												} else {
													parentId = externalDoc.getParentID();
												}
												isParentUnResolved = true;
											}
										} catch (SelfServiceException ex) {
											// Do nothing - no need to stop the incoming message because the parentId could not be set - take this as the parent
										}
									}
									
									byte[] stream = fileData != null ? fileData.getStream() : null;
									// Attachments without file content are skipped entirely. A
									// non-empty stream means fileData was present, so the fileData
									// calls below never see null.
									if (stream != null && stream.length > 0) {
										Attachment in = new Attachment();
										// For a secondary parent, the case id comes from that
										// parent. The parent id is tried first as a local case,
										// then as a local sub-document whose case id is used; if
										// neither is found, the case id stays unset.
										if (isSecondaryParent) {
											// Secondary parent case id has to have a case id
											in.setParentId(parentId);
											BaseCase bcParent =  CaseService.getCase(parentId);
											if (bcParent != null) {
												in.setCaseId(bcParent.getId());
											} else { // Must be a response document
												SubDocument subParent =  CaseService.getSubDocument(parentId, false);
												if (subParent != null) {
													in.setCaseId(subParent.getCaseId());
												}
											}

										} else {
											// Use top level parent resolution
											in.setCaseId(parentCase.getId());
											if (parentId != null) {
												in.setParentId(parentId);
												in.setParentIdDirty(isParentUnResolved);
											}
										}
										logger.debug("Secondary: CaseId: " + in.getCaseId() + " parentId: " + in.getParentId());

										// Marked as sent and as coming from GoPro, and given the
										// GoPro id that removeExistingDocuments looks up on later
										// polls. The status name is mapped to a local id through
										// the attachment status list loaded at the start.
										in.setFromGoPro(true);
										in.setGoProId(externalDoc.getID());
										in.setSent(true);

										in.setSubject(externalDoc.getSubject());
										in.setBody(externalDoc.getBody());
										in.setDateCreated(externalDoc.getCreationDate().getTime());
										in.setDateModified(externalDoc.getModifiedDate().getTime());

										in.setFilename(fileData.getFileName());
										in.setFilesize(fileData.getFileSize());
										in.setMimetype(fileData.getMimeType());
										in.setStream(stream);

										// Set the status based on the parent case / template
										if (externalDoc.getStatus() != null) in.setStatusId(getStatusId(statusList, externalDoc.getStatus().getName()));

										// Copy user from restored parent case (if Self Service Case)
										if (parentCase instanceof Case) {
											// Only parents that are Case instances pass on their
											// creator; other parents leave createdById unset.
											in.setCreatedById(parentCase.getCreatedById());
										}

										attachmentList.add(in);
									}
								} else {
									// A document with no matching local case is logged and
									// skipped. Because it is not returned, it does not move the
									// attachment sync time.
									logger(2, "No Parent Case was found for the incoming attachment. GoPro Id: " + externalDoc.getTopParentID());
								}
							}
						}
					}
				}
			}
			return attachmentList;

		} catch (SelfServiceException ex) {
			ex.printStackTrace();
			throw new GoProDataStoreException(ex);
		}
	}

	/**
	 * Memo version of getIncomingAttachments, with two differences: all memo ids are fetched in
	 * one getDocuments call, and memos are kept without any check for file content. The memo
	 * status list maps status names to local ids.
	 */
	private java.util.List<Memo> getIncomingMemos(DocumentService service, Organization organization, long lastSyncTime) throws  GoProDataStoreException, GdfServiceException {
		try {
			// Status list
			List statusList = ConfigService.getList(StatusList.MEMOS);  // MemoStatuses		

			java.util.List<Memo> memoList = new ArrayList<Memo>();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastSyncTime);
			DocumentFilterType filter = getIncomingDocumentsHeaderFilter(cal, 1028);

			FlexibleDataSetType memoDocs = service.getDocumentHeaders(filter);
			if (memoDocs.getData().getRowsCount() > 0) {
				DocumentFilterType memoIdfilter = new DocumentFilterType();
				memoIdfilter.setID(GDFDataHelper.GoProNullID);
				memoIdfilter.setSubject("");
				memoIdfilter.setDocumentFormType(1028);

				// Get list of memo ids based on the users permissions
				java.util.List<String> memoIdlist = new ArrayList<String>();
				for (FlexibleDataRowType row : memoDocs.getData().getRows()) {
					if (row.getDocumentType() == 1028) {
						memoIdlist.add(row.getID());
					}
				}

				// One batched request for all ids gathered from header rows of the memo type.
				memoIdfilter.setFilterDocumentIDs(memoIdlist);
				DocumentCollectionType memoColl = service.getDocuments(memoIdfilter, DocumentStateType.UNCHANGED);

				removeExistingDocuments(memoColl);

				if (memoColl != null && memoColl.getDocumentsCount() > 0) {
					for (DocumentBaseType doc : memoColl.getDocuments()) {
						if (doc instanceof MemoType) {
							MemoType memoDoc = (MemoType) doc;

							// Resolve parent id
							BaseCase parentCase = getParentCase(memoDoc.getTopParentID(), service, organization);
							String parentId = null;
							boolean isParentUnResolved = false;
							if (parentCase != null) {
								boolean isSecondaryParent = false;
								// Same three-way parent resolution as for attachments. A
								// SelfServiceException during it keeps whatever was set so far,
								// and the memo is still imported.
								if (memoDoc.getParentID() != null && !memoDoc.getParentID().equals(parentCase.getGoProId())) {
									// Resolve parent to a local parent id (Response sub document or linked parent case)
									logger.debug("Check for parent other than the Case.");
									try {
										// Remote secondary case or Response
										SubDocument parentDocument = CaseService.getSubDocumentByGoProId(memoDoc.getParentID());
										if (parentDocument != null) {
											parentId = parentDocument.getId();
											if (!parentDocument.getCaseId().equals(parentCase.getId())) {
												isSecondaryParent = true;
											}

										} else {
											String resolvedId = resolveSecondaryParentId(service, parentCase, memoDoc);
											if (resolvedId != null) {
												logger.debug("Resolved secondary parentId: " + resolvedId);
												parentId = resolvedId;
												isSecondaryParent = true;
											} else {
												parentId = memoDoc.getParentID();	
											}
											isParentUnResolved = true;
										}
									} catch (SelfServiceException ex) {
										// Do nothing - no need to stop the incoming message because the parentId could not be set - take this as the parent
									}
								}
									
								// A memo is created only when a parent case was found; memos
								// without one are dropped without the log line that attachments
								// get.
								Memo in = new Memo();
								if (isSecondaryParent) {
									// Secondary parent case id has to have a case id
									in.setParentId(parentId);
									BaseCase bcParent =  CaseService.getCase(parentId);
									if (bcParent != null) {
										in.setCaseId(bcParent.getId());
									} else { // Must be a response document
										SubDocument subParent =  CaseService.getSubDocument(parentId, false);
										if (subParent != null) {
											in.setCaseId(subParent.getCaseId());
										}
									}

								} else {
									// Use top level parent resolution
									in.setCaseId(parentCase.getId());
									if (parentId != null) {
										in.setParentId(parentId);
										in.setParentIdDirty(isParentUnResolved);
									}
								}
								logger.debug("Secondary: CaseId: " + in.getCaseId() + " parentId: " + in.getParentId());

								in.setFromGoPro(true);
								in.setGoProId(memoDoc.getID());
								in.setSent(true);

								in.setSubject(memoDoc.getSubject());
								in.setBody(memoDoc.getBody());
								in.setDateCreated(memoDoc.getCreationDate().getTime());
								in.setDateModified(memoDoc.getModifiedDate().getTime());

								// Set the status based on the parent case
								if (memoDoc.getStatus() != null) in.setStatusId(getStatusId(statusList, memoDoc.getStatus().getName()));

								// Copy user from restored parent case (if Self Service Case)
								if (parentCase instanceof Case) {
									in.setCreatedById(parentCase.getCreatedById());
								}

								memoList.add(in);
							}
						}
					}
				}
			}
			return memoList;

		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}

	/**
	 * Try to resolve the secondary parent of an incoming document by looking it up
	 * among the sent secondary form cases of the primary case.
	 */
	private String resolveSecondaryParentId(DocumentService service, BaseCase parentCase, IResponseObjectType doc) throws SelfServiceException {
		// Get all secondary cases associated with the parent case
		java.util.List<BaseCase> childCases = CaseService.getCasesByParentId(parentCase.getId());
		
		// Compares the document's direct parent GoPro id with the child cases of the local parent.
		// Only sent FormCase children can match. The first match's local id is returned, or null
		// if there is none.
		if (!childCases.isEmpty()) {
			for (BaseCase childCase : childCases) {
				if (childCase instanceof FormCase) {
					if (childCase.isSent() && doc.getParentID().equals(childCase.getGoProId())) {
						return childCase.getId();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reverse lookup a self service case using a gopro id. This does either a local lookup with the case entry or remote lookup 
	 * with the gopro entry
	 * @param goproDocumentId
	 * @param service
	 * @param org
	 */
	private BaseCase getParentCase(String goproDocumentId, DocumentService service, Organization org) throws GoProDataStoreException {
		try {
			// Invalid ids return null without any lookup. Otherwise the local store is searched by
			// GoPro id and organization. If that fails, the case is read from GoPro, and its first
			// valid CommunityId or SelfServiceId metadata value, in entry order, is used as a
			// local case id. A case that is not found, or has no such entry, gives null.
			if (!StringUtil.isValid(goproDocumentId)) {
				logger(2, "GetParentCase: The specified gopro document Id is null ");
				return null;
			}
			BaseCase bc =  CaseService.getCaseByGoProId(goproDocumentId, org.getId());
			if (bc != null) {
				logger(1, "Found parent Case with local search");
				return bc;
			} else {
					CaseType caseType = GDFCase.getCase(service, goproDocumentId);
					if (caseType != null) {
						String localCaseId = null;
						for (MetaDataType meta : caseType.getMetaDataEntries()) {
							if ("CommunityId".equals(meta.getName()) || "SelfServiceId".equals(meta.getName())) {
								if (StringUtil.isValid(meta.getValue())) {
									localCaseId = meta.getValue();
									break;
								}
							}
						}
						if (localCaseId != null){
							bc = CaseService.getCase(localCaseId);
							if (bc != null) {
								logger(1, "Found Parent Case with remote GoPro Lookup");
								return bc;
							}
						}
					}
					return null;
			}
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} 
	}

	/**
	 * Calculate the new Case document update timestamp after processing all response documents for this case
	 */
	private long getNextCaseSynchronizationStamp(DocumentService service, Set<BaseDocument> caseList) throws GdfServiceException {
		// Returns the newest modified time, in milliseconds, among the GoPro cases behind the
		// given documents. Documents that are not a BaseCase or lack a valid GoPro id are ignored,
		// and 0 means there was nothing to compare. Cases modified at 5000 and 7000 give 7000.
		java.util.List<String> caseIds = new ArrayList<String>();
		for (BaseDocument doc : caseList) {
			if (doc instanceof BaseCase) {
				String goproId = ((BaseCase)doc).getGoProId();
				if (StringUtil.isValid(goproId)) {
					caseIds.add(goproId);
				}
			}
		}
		if (caseIds.size() == 0) return 0;
		long nextSyncTime = 0;
		
		// Now query GDF for the parent cases for the current set of responses
		DocumentFilterType caseIdfilter = new DocumentFilterType();
		caseIdfilter.setID(GDFDataHelper.GoProNullID);
		caseIdfilter.setSubject("");
		caseIdfilter.setDocumentFormType(1005);
		caseIdfilter.setFilterDocumentIDs(caseIds);
		DocumentCollectionType caseColl = service.getDocuments(caseIdfilter, DocumentStateType.UNCHANGED);
		if (caseColl != null) {
			for (DocumentBaseType doc : caseColl.getDocuments()) {
				CaseType caseType = (CaseType) doc;
				if (caseType.getModifiedDate().getTime() > nextSyncTime) {
					nextSyncTime = caseType.getModifiedDate().getTime();
				}
			}
		}
		return nextSyncTime;
	}
	
	/**
	 * Builds the header query for incoming polling: non-deleted, non-hidden documents of the given
	 * form type, sorted by modified date in ascending order and modified after lastModified. For
	 * docType 1005 only the date condition applies. Any other type must also have "_publishTos"
	 * containing "Self Service", combined with the date in a conjunction, so documents not
	 * published there are never returned.
	 */
	private DocumentFilterType getIncomingDocumentsHeaderFilter(Calendar lastModified, int docType) {
		DocumentFilterType filter = new DocumentFilterType();
		filter.setID(GDFDataHelper.GoProNullID);
		filter.setSubject("");
		filter.setDocumentFormType(docType);
		filter.setDeleteStatus(DeleteStatusType.NOTDELETED);			
		filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);			

		filter.setSortColumn("_modifiedDate");
		filter.setSortDescending(false);
		BinaryFilterExpressionType dateFilter = new BinaryFilterExpressionType();
		dateFilter.setPropertyName("_modifiedDate");
		// GREATER is strict, so a document whose modified time equals the stored sync time is not
		// returned again.
		dateFilter.setOperator(FilterOperatorType.GREATER);
		dateFilter.setValue(lastModified.getTime());
		if (docType == 1005) {
			filter.setCustomFilter(dateFilter);
		} else {
			ConjunctionListType filterList = new ConjunctionListType();
			BinaryFilterExpressionType citizenFilter = new BinaryFilterExpressionType();
			citizenFilter.setPropertyName("_publishTos");
			citizenFilter.setOperator(FilterOperatorType.CONTAINSONE);
			java.util.List<String> inValues = new ArrayList<String>();
			inValues.add("Self Service");
			citizenFilter.setInValues(inValues);
			filterList.addElement(citizenFilter);
			filterList.addElement(dateFilter);
			filter.setCustomFilter(filterList);
		}
		return filter;
	}
	
	/**
	 * Removes from the collection, in place, each ResponseDocumentType whose GoPro id already
	 * belongs to a local sub-document, and logs when that local copy was created. Other document
	 * types are kept. Callers then use the changed collection.
	 */
	private void removeExistingDocuments(DocumentCollectionType coll) throws GoProDataStoreException {
		try {
			if (coll != null && coll.getDocumentsCount() > 0) {
				for (DocumentBaseType  doc : coll.getDocuments()) {
					// Check against existing sub documents
					if (doc instanceof ResponseDocumentType) {
						SubDocument sub = CaseService.getSubDocumentByGoProId(doc.getID());
						if (sub != null) {
							// Remove existing item from result set
							coll.removeDocument(doc);
							logger(1, "Skipping Incoming doc[" + doc.getClass().getSimpleName() + "]: \"" + doc.getSubject() + "\". Already added: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(sub.getDateCreated())));
						}
					}
				}	
			}
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
}
