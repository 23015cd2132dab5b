/*
 * Moves self-service cases, memos, attachments and client details between the local store and a
 * remote GoPro server over JSON/REST, and pulls back new documents and status changes. Outgoing
 * calls share one pattern: resolve the Organization, log in through getGoProUser to confirm the
 * service account, build GDF types with the REST* helper classes, then send them through
 * RestHelper. Before any case or sub-document is created, getDocumentOwner makes sure the owner
 * has individual, company and contact references in the target GoPro, creating and storing any
 * that are missing or stale. Incoming sync reads a stored timestamp per organization and document
 * kind, queries records modified after it, and moves the timestamp forward to the newest modified
 * date seen.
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

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.CompanyType;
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
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.NameType;
import net.torterex.gdf.data.PhoneNumberType;
import net.torterex.gdf.data.ReferenceType;
import net.torterex.gdf.data.UserPrincipal;
import net.torterex.gdf.data.UserType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.gdf.exceptions.GdfServiceException;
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
import net.torterex.selfservice.gdf.RestHelper;
import net.torterex.selfservice.gdf.helpers.GDFMetadata;
import net.torterex.selfservice.gdf.helpers.RESTAddress;
import net.torterex.selfservice.gdf.helpers.RESTCase;
import net.torterex.selfservice.gdf.helpers.RESTCompany;
import net.torterex.selfservice.gdf.helpers.RESTContact;
import net.torterex.selfservice.gdf.helpers.RESTExternalDocument;
import net.torterex.selfservice.gdf.helpers.RESTIndividual;
import net.torterex.selfservice.gdf.helpers.RESTMemo;
import net.torterex.selfservice.gdf.helpers.RESTPhoneNumber;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;
import org.glassfish.jersey.client.ClientConfig;
import org.json.JSONObject;

/**
 * RESTDataStore wraps the services offered by a GoPro server using JSON/REST.
 **/

public abstract class RESTDataStore extends GoProDataStore implements IGoProDataStore, ClientRequestFilter {
	private static final Logger logger = Logger.getLogger(RESTDataStore.class);
	
	public RESTDataStore() throws SelfServiceException {
	}
	
	/**
	 * Also used in the connection-check log line written by getGoProUser.
	 */
	@Override
	public String getInfo() {
		return "GoPro REST DataStore using JSON/REST";
	}
	
	/**
	 * Subclasses supply the login for an organization and return the raw server response.
	 */
	protected abstract Response authenticate(Organization organization) throws GoProDataStoreException;
	
	/**
	 * Logs in to the GoPro endpoint of the organization and returns the logged in user.
	 * @param org
	 * @return the user principal, or null if the server did not return the current user.
	 */
	protected UserPrincipal getGoProUser(Organization org) throws GoProDataStoreException {
		// Stays null unless the response body has the expected shape; testConnection turns that
		// null into false.
		UserPrincipal up = null;    
		Client client = null;
		Endpoint ep = org.getEndpoint();
		// Fails before any client is built, so the finally block below has nothing to close in
		// this case.
		if(ep == null) throw new GoProDataStoreException("No Endpoint is defined with the organization");
		logger.debug("Connection check: "+getInfo()+" : "+org.getEndpoint().getHostname()+"Client/Access/Login");
		try {
		     // A new client is built on every call and closed in the finally block, whether the
		     // call succeeds or throws.
		     ClientConfig config = new ClientConfig();
		     client = ClientBuilder.newClient(config);
		     WebTarget target = client.target(ep.getHostname());
		     // The credentials are serialized as one JSON object and posted form-encoded in a
		     // single field named credentials.
		     JSONObject job = new JSONObject();
		     job.put("_type", "UserCredentialsType");
		     job.put("username", ep.getUsername());
		     job.put("password", ep.getPassword());
		     Form form = new Form();
		     form.param("credentials", job.toString());
		     
		     Entity<Form> entity = Entity.form(form);
		     Response response = target.path("Client/Access/Login").request(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON).post(entity);
		     // Any status other than 200 is reported as bad credentials, including server errors;
		     // the exception is caught below and wrapped a second time.
		     if(response.getStatus()!=200) {
		    	 throw new GoProDataStoreException("Invalid user/pass, response from server: "+response.getStatus());
		     }           
		     JSONObject jb = toJSON(response);
		     // A principal is built only when _type is CurrentContextObject and currentuser is
		     // present; a missing subject or loginName makes getString throw, which ends up as a
		     // GoProDataStoreException.
		     if(jb.has("_type") && jb.getString("_type").equals("CurrentContextObject") && jb.has("currentuser")) {
		    	 JSONObject userObj = jb.getJSONObject("currentuser");
		    	 up = new UserPrincipal();
		    	 UserType profile = new UserType();
		    	 profile.setSubject(userObj.getString("subject"));
		    	 profile.setLoginName(userObj.getString("loginName")); 
		    	 up.setUserProfile(profile);
		     }
		} catch (Exception ex) {
			throw new GoProDataStoreException(ex);
		} finally {
			if(client!=null) client.close();
		}
		return up;
	}    

	/** 
	 * testConnection is used in the admin interface to validate the credentials used
	 **/
	@Override
	public boolean testConnection(Organization org) throws GoProDataStoreException {
		// Returns true only when the login succeeded and the server returned the current user;
		// every failure is rethrown rather than returned as false.
		try {
			UserPrincipal up = getGoProUser(org);
			return up!=null;
		} catch (Exception ex) {
			throw new GoProDataStoreException(ex);
		}
	}

	/**
	 * Creates the case in the organization's GoPro and returns the new GoPro id, or a response
	 * folder id when the parent's template asks for secondary cases to become responses. The owner
	 * references are ensured first, then the login is checked, the client reference is chosen, the
	 * CaseType is built with its ACL, any parent case is resolved, and the record is created last.
	 * Every exception is printed and wrapped in a GoProDataStoreException.
	 */
	@Override
	public String createCase(BaseCase bc) throws GoProDataStoreException {
		try {
            String goproCaseId = null;

            Organization destination = ConfigService.getOrganization(bc.getOrganizationId());
            // Must run before the reference lookups below, since it creates any missing individual
            // or contact reference and adds it to the user's in-memory reference list.
            User user = getDocumentOwner(bc.getCreatedById(), bc, destination);

            UserPrincipal up = getGoProUser(destination);
            if(up==null || up.getUserProfile()==null) throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");

            /* Each document needs to create an ACL entity based on the client reference **/
            GoProClientBaseReference clientRef = null;
            // Company cases use the contact reference keyed by the case's contact id; when none
            // exists, the code only logs if the local contact was deleted, and the null check
            // further down still throws.
            if(bc.isCompanyCase()) {
                clientRef = user.getGoProContactReference(destination.getId(), bc.getContactId());
                if(clientRef == null) {
                    Contact deletedContact = UserService.getContact(bc.getContactId());
                    if(deletedContact!=null && deletedContact.isDeleted()) {
                        logger(1, "User has been removed as a contact: "+user.getFullname()+". Link user back to the company to complete case creation!");
                    }
                }
            } else {
                clientRef = user.getGoProIndividualReference(destination.getId());
            }

            if(clientRef==null) {
                    throw new SelfServiceException("The GoPro Contact/Individual reference for user "+user.getId()+" was not found!");
            }

            // The case must be a FormCase here; any other BaseCase fails with a
            // ClassCastException, which the outer catch wraps.
            CaseType caseType = RESTCase.createCaseType(destination, (FormCase)bc);        
            RESTCase.setCaseTypeACL(caseType, user, up, clientRef, destination);

            // For GOPRO_NET endpoints the modified date is cleared before the record is sent.
            if(RemoteGoPro.GoPro.GOPRO_NET.equals(destination.getEndpoint().getGoproType())) {
            	caseType.setModifiedDate(null);
            }
            
			boolean isLinkedCase = false;
			boolean isResponseFolder = false;
			String linkedParentCaseId = null;

            // A FormCase with a parent id is a secondary case. The parent must already be sent and
            // carry a GoPro id, or creation stops. The handling mode comes from the parent's form
            // template when the parent is a FormCase, and from its case template otherwise. A mode
            // other than CREATE_AND_LINK or RESPONSE leaves both flags false, so the case is
            // created with no link.
            if(bc instanceof FormCase) {
                if(((FormCase)bc).getParentId()!=null) {
                    String parentCaseId = ((FormCase)bc).getParentId();
                    logger.debug("Current case is a secondary case. Parent Case Id: "+parentCaseId);
                    BaseCase parentCase = CaseService.getCase(parentCaseId);
                    if(parentCase!=null) {
        			if(!parentCase.isSent() || parentCase.getGoProId()==null) 
        				throw new SelfServiceException("The parent Case: "+parentCase.getSubject()+" has not yet been created in GoPro.");
        			FormTemplate.SecondaryCaseHandling handling = FormTemplate.SecondaryCaseHandling.CREATE_AND_LINK;
        			if(parentCase instanceof FormCase){
        				String formTemplateId = ((FormCase)parentCase).getFormtemplateId();
        				FormTemplate ft = FormService.getFormTemplate(formTemplateId, false);
        				handling = ft.getSecondaryHandling();
        			} else {
        				CaseTemplate ct = CaseService.getCaseTemplate(parentCase.getCaseTemplateId());
        				handling = ct.getSecondaryHandling();
        			}

        			if(FormTemplate.SecondaryCaseHandling.CREATE_AND_LINK.equals(handling)) {
        				logger.debug("Secondary case handling: Create and link cases together");
        				isLinkedCase = true;
        				linkedParentCaseId = parentCase.getGoProId();
        			} else if(FormTemplate.SecondaryCaseHandling.RESPONSE.equals(handling)) {
        				logger.debug("Secondary case handling: Create as a response under parent Case");
        				linkedParentCaseId = parentCase.getGoProId();
        				isResponseFolder = true;
        			} 
                    } else {
			throw new SelfServiceException("Invalid parent Case ID! Parent Case not found, id: "+parentCaseId);
                    }
                }
            }
            
            // The response path creates only a folder under the parent case and returns its id; no
            // case record is created in GoPro.
            if(isResponseFolder) {
                String folderId = createGoProResponseFolder(destination, linkedParentCaseId, caseType, bc.getId());
                logger.debug("Created placeholder folder for secondary application. Folder Id: "+folderId);
                return folderId;
            }

            /** Create the actual record in the Destination GoPro **/
            goproCaseId = RestHelper.createCase(destination, caseType);
            if(isLinkedCase) {
                if(createGoProCaseReference(destination, linkedParentCaseId, goproCaseId))
                    logger.debug("Created reference to Parent Case in GoPro");
            }

            logger.info("Case Created: id: "+ goproCaseId );
            return goproCaseId;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new GoProDataStoreException(ex);
		}
	}

	/**
	 * Fetches the current GoPro record, overwrites the subject, completed date, status and
	 * metadata from the local case, and sends it back. It returns whatever RestHelper's update
	 * call returns.
	 */
	@Override
	public String updateCase(BaseCase bc) throws GoProDataStoreException {
		try {
			Organization destination = ConfigService.getOrganization(bc.getOrganizationId());
			UserPrincipal up = getGoProUser(destination);
        	if(up==null || up.getUserProfile()==null) throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");
        	
        	// A null case result for a secondary FormCase may mean its GoPro id belongs to a
        	// response folder made by createCase, so that folder is tried before giving up.
        	DocumentBaseType type = RestHelper.getCase(destination, bc.getGoProId());
			if(type==null)  {
				if( (bc instanceof FormCase) && ((FormCase)bc).getParentId()!=null) {
					//check for known folder, maybe a secondary case with response folder?
					FolderType folderType = RestHelper.getFolder(destination, bc.getGoProId());
					if(folderType==null)  {
						throw new SelfServiceException("The Case or Folder to be updated was not found in the target GoPro.  Record Id: "+bc.getGoProId());
					} else {
						type = folderType;
					}
				} else {
					throw new SelfServiceException("The Case to be updated was not found in the target GoPro.  CaseId: "+bc.getGoProId());
				}
			}
        	((DocumentType)type).setCompletedDate(new Date(bc.getDateCompleted()));
        	((DocumentType)type).setSubject(bc.getSubject());

        	//update status of the case.
        	String lookupListType = (type instanceof CaseType) ? "CaseStatuses" : "FolderStatuses";
        	ListType goproStatusList = RestHelper.getList(destination, lookupListType);
    		List statusList = ConfigService.getList(StatusList.CASES);
        	// The local status is matched against the GoPro list by its subject or its alias. With
        	// no match the list's default value is used, and failing that the status is left
        	// unchanged and a warning is logged. An unknown local status id leaves the status
        	// untouched.
        	StatusListItem statusItem = (StatusListItem)statusList.getListItem(bc.getStatusId());
        	if(statusItem!=null) {
        		ListValueType listType = GDFDataHelper.getListValueType(Arrays.asList(statusItem.getSubject(), statusItem.getAlias() ), goproStatusList);
        		if(listType!=null) {
        			ListValueRefType lStatus = new ListValueRefType();
                	lStatus.setID(listType.getID());
                	lStatus.setName(listType.getName());
    				((DocumentType)type).setStatus(lStatus);
        		} else {
        			if((goproStatusList!=null) && (goproStatusList.getDefaultValue()!=null)) {
        				((DocumentType)type).setStatus(goproStatusList.getDefaultValue());
        			} else {
        				logger(2, "The GoPro Case Template does not have the Case Status: "+statusItem.getSubject()+".  And the default status could not be set!");
        			}
        		}
        	}

        	// Old metadata is removed before it is rebuilt from the local case, so entries that no
        	// longer apply are not sent back; history entries are also stripped before the update.
        	RestHelper.cleanUpMetadata((DocumentType)type); //remove original metadata entries
        	GDFMetadata.updateMetadata(bc, type);
			
			((DocumentType)type).removeAllHistoryEntries();

			// Only cases and folders can be updated; any other type ends in a GdfServiceException,
			// which is wrapped like the other failures.
			if(type instanceof CaseType)  {
				return RestHelper.updateCase(destination, (CaseType)type);
			} else if(type instanceof FolderType)  {
				return RestHelper.updateFolder(destination, (FolderType)type);
			}
			throw new GdfServiceException("Invalid document type from server");
		}catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	
	/**
	 * Creates a memo or external document in GoPro under the case or a response, and returns the
	 * new GoPro id. Any other SubDocument kind gets no id, which ends in the no-ID exception.
	 */
	@Override
	public String createSubDocument(SubDocument doc, BaseCase parent) throws GoProDataStoreException {
        try {
            String goproDocumentId = null;

            // The case's GoPro id is the default parent. When the document's parent id differs
            // from its case id, the parent is another local sub-document whose GoPro id must
            // already exist. For example, case id C1 with parent id R7 sends the document under
            // R7's GoPro id.
            String parentId = parent.getGoProId();
            if(doc.getParentId()!=null && !doc.getParentId().equals(doc.getCaseId())) {
                    SubDocument parentResponse = CaseService.getSubDocument(doc.getParentId(), false);
                    if(parentResponse != null && StringUtil.isValid(parentResponse.getGoProId())) {
                            parentId = parentResponse.getGoProId();
                    } else {
                            throw new SelfServiceException("Parent Response document was not found, or has not been created in the Target GoPro.");
                    }
            }

            Organization destination = ConfigService.getOrganization(parent.getOrganizationId());
            // Ensures the creator has individual, company and contact references in this GoPro
            // before the ACL is built.
            User user = getDocumentOwner(doc.getCreatedById(), parent, destination);            
            GoProClientBaseReference clientRef = null;
            // The contact reference is used only when the user is a contact of the owning company;
            // otherwise the individual reference is used, even for a company case.
            if(parent.isCompanyCase() && user.isContactForCompany(parent.getCompanyId())) {
                Contact contact = user.getContactByCompanyId(parent.getCompanyId());
                if(contact==null) throw new SelfServiceException("User is not a contact for the company which owns the Case!");
                clientRef = user.getGoProContactReference(parent.getOrganizationId(), contact.getId());
            } else {
                clientRef = user.getGoProIndividualReference(destination.getId());
            }
            
            if(clientRef==null) {
                    throw new SelfServiceException("The GoPro Contact Reference for user "+user.getId()+" was not found!");
            }

            // The memo and external document branches match step for step. Agent metadata is added
            // only when the parent is a FormCase, and the originator, when set, is copied as the
            // involved party.
            if(doc instanceof Memo) {
                    /** Each document needs to create an ACL entity based on the client reference **/
                    MemoType memoType = RESTMemo.createMemoType(destination, parentId, (Memo)doc, user, clientRef);
                    memoType.setParentID(parentId);

                    if(parent instanceof FormCase) {
                            MetaDataType mAgent = getAgentData(doc, (FormCase)parent);
                            if(mAgent!=null) memoType.addMetaDataEntry(mAgent);
                    }
                    
                    if(memoType.getOriginator()!=null) {
                            memoType.setInvolvedParty(memoType.getOriginator());
                    }
                    
                    goproDocumentId = RestHelper.createMemo(destination, memoType);
            
            } else if(doc instanceof ExternalDocument) {
                    ExternalDocumentType externalDocType = RESTExternalDocument.createExternalDocumentType(destination, parentId, (ExternalDocument)doc, user, clientRef);
                    externalDocType.setParentID(parentId);

                    if(parent instanceof FormCase) {
                            MetaDataType mAgent = getAgentData(doc, (FormCase)parent);
                            if(mAgent!=null) externalDocType.addMetaDataEntry(mAgent);
                    }
                    
                    if(externalDocType.getOriginator()!=null) {
                            externalDocType.setInvolvedParty(externalDocType.getOriginator());
                    }
                    
                    goproDocumentId = RestHelper.createExternalDocument(destination, externalDocType);
            }

            // Also covers a SubDocument that is neither a memo nor an external document, since no
            // branch above sets the id for it.
            if(goproDocumentId==null) throw new GoProDataStoreException("Error creating document, no ID returned from GoPro");
        
            return goproDocumentId;
		}  catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (UserException ex) {
			throw new GoProDataStoreException(ex);
		}
	}

	/**
	 * Collects attachments and memos changed in GoPro since their separately stored sync times,
	 * then moves each time forward to the newest modified date among the documents returned. A
	 * failure to store the times is only logged, so the list is still returned and the next run
	 * queries the same window again.
	 */
	@Override
	public java.util.List<? extends SubDocument> getIncomingDocuments(Organization org) throws GoProDataStoreException {
		try {
			java.util.List<SubDocument> incomingList = new ArrayList<SubDocument>();
			
			/** Attachments and memos are tracked with separate sync times */
			long lastAttachmentSynchronization = getLastSyncTime(GoProDataStore.LocalType.ATTACHMENT, org);
			long lastMemoSynchronization = getLastSyncTime(GoProDataStore.LocalType.MEMO, org);
			
			// Used only to format the log lines.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			logger(1, "["+org.getSubject()+"] Memo query: last modified used: "+df.format(new Date(lastMemoSynchronization)));
			logger(1, "["+org.getSubject()+"] Attachment query: last modified used: "+df.format(new Date(lastAttachmentSynchronization)));
			
			/** External Docs/Attachments **/
			java.util.List<ExternalDocument> attachmentList = getIncomingAttachments(org, lastAttachmentSynchronization);
			logger(1, "Incoming attachments for: "+org.getSubject()+": "+attachmentList.size());
			if(attachmentList.size()>0) {
				incomingList.addAll(attachmentList);

				// Only documents actually returned count here. If every queried document already
				// exists locally the list is empty and the time stays put. The time only moves
				// forward: stored 1000 and newest 1500 gives 1500, while a newest of 900 keeps
				// 1000.
				long nextAttachmentTimeFilter = getNewestDocumentDate(attachmentList);		
				logger.debug(String.format("Of %d incoming docs: highest last modified: %s", attachmentList.size(), df.format(new Date(nextAttachmentTimeFilter))));
				logger.debug(String.format("Current metadata date: %s", df.format(new Date(lastAttachmentSynchronization))));
				if(nextAttachmentTimeFilter > lastAttachmentSynchronization) {
					lastAttachmentSynchronization = nextAttachmentTimeFilter;
					logger.debug("## Attachment date updated ##");
				}				
			}
			
			/* Memos */
			java.util.List<Memo> memoList = getIncomingMemos(org, lastMemoSynchronization);
			if(memoList.size()>0) {
				logger(1, "Incoming memos for : "+org.getSubject()+" : "+memoList.size());
				incomingList.addAll(memoList);

				long nextMemoTimeFilter = getNewestDocumentDate(memoList);
				if(nextMemoTimeFilter > lastMemoSynchronization) {
					lastMemoSynchronization = nextMemoTimeFilter;
				}
			}
			
			try {
				updateSyncTime(GoProDataStore.LocalType.ATTACHMENT, org, lastAttachmentSynchronization);
				updateSyncTime(GoProDataStore.LocalType.MEMO, org, lastMemoSynchronization);
			} catch (SelfServiceException ex) {
				logger(3, "Error updating Sync time: "+ex.getMessage());
			}
			
			return incomingList;
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	}
	

	/**
	 * Runs three queries, for form types 1005, 1045 and 1003, each for records modified after its
	 * own sync time. The rows go to populateUpdatedDocuments, which fills the returned map of
	 * local documents to status values and reports the latest date seen. Each sync time is written
	 * only when it moved forward.
	 */
	@Override
	public Map<BaseDocument, String> getStatusUpdates(Organization org) throws GoProDataStoreException {
		try {
			Map<BaseDocument, String> updateMap = new HashMap<BaseDocument, String>();

			UserPrincipal up = getGoProUser(org);
			if(up==null || up.getUserProfile()==null) throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");
			
			long lastCaseSynchronization = getLastSyncTime(GoProDataStore.LocalType.CASE, org);
			long lastFolderSynchronization = getLastSyncTime(GoProDataStore.LocalType.FOLDER, org);
			long lastReponseSynchronization = getLastSyncTime(GoProDataStore.LocalType.RESPONSE_DOCUMENTS, org);			
			Calendar calCaseSync = Calendar.getInstance();
			calCaseSync.setTimeInMillis(lastCaseSynchronization);
			Calendar calFolderSync = Calendar.getInstance();
			calFolderSync.setTimeInMillis(lastFolderSynchronization);
			Calendar calResponseSync = Calendar.getInstance();
			calResponseSync.setTimeInMillis(lastReponseSynchronization);			
			
			logger(0, org.getSubject()+ " status update check: Cases: Last modified: "+ calCaseSync.getTime().toGMTString());
			logger(0, org.getSubject()+ " status update check: Folders: Last modified: "+ calFolderSync.getTime().toGMTString());
			logger(0, org.getSubject()+ " status update check: Responses: Last modified: "+ calResponseSync.getTime().toGMTString());
			
			// Only the status name and modified date columns are loaded, sorted oldest first, with
			// at most 10000 rows returned.
			DocumentFilterType filter = new DocumentFilterType();
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");
			filter.setDocumentFormType(1005);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
			filter.setLoadDefaultColumns(false);
			filter.setLoadColumns(Arrays.asList("_status[ListValueRefType]._objData[ListValueType]._name", "_modifiedDate"));
			filter.setSortColumn("_modifiedDate"); 
			filter.setSortDescending(false); 
			filter.setStartRow(0);
			filter.setRowsCount(10000);
			
			//setup the filter based on the modified dates set on the organization.
			BinaryFilterExpressionType dateFilter = new BinaryFilterExpressionType();
			dateFilter.setPropertyName("_modifiedDate");
			dateFilter.setOperator(FilterOperatorType.GREATER);
			dateFilter.setValue(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(calCaseSync.getTime()));
			filter.setCustomFilter(dateFilter);

            if(logger.isTraceEnabled()) logger.trace(filter.toXMLString());
            
            FlexibleDataSetType results = RestHelper.query(org, filter);
            long nextCaseSynchronization = lastCaseSynchronization;
			if(results!=null && results.getData()!=null && results.getData().getRowsCount()>0) {
				Date latestCaseDate = populateUpdatedDocuments(updateMap, results.getData().getRows(), org);
				if(latestCaseDate!=null && latestCaseDate.getTime()>nextCaseSynchronization) nextCaseSynchronization = latestCaseDate.getTime();
			}
			
			//check for folder updates
			filter.setDocumentFormType(1045);
			filter.setLoadColumns(Arrays.asList("_status[ListValueRefType]._objData[ListValueType]._name", "_modifiedDate"));
			dateFilter.setPropertyName("_modifiedDate");
			dateFilter.setValue(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(calFolderSync.getTime()));
			filter.setCustomFilter(dateFilter);

            if(logger.isTraceEnabled()) logger.trace(filter.toXMLString());
            
            results = RestHelper.query(org, filter);
            long nextFolderSynchronization = lastFolderSynchronization;
			if(results!=null && results.getData()!=null && results.getData().getRowsCount()>0) {
				Date latestFolderDate = populateUpdatedDocuments(updateMap, results.getData().getRows(), org);
				if(latestFolderDate!=null && latestFolderDate.getTime()>nextFolderSynchronization) nextFolderSynchronization = latestFolderDate.getTime();
			}
			
			//check for response updates
			filter = new DocumentFilterType();
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");
			filter.setDocumentFormType(1003);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
			filter.setLoadDefaultColumns(false);
			filter.setLoadColumns(Arrays.asList("_status[ListValueRefType]._objData[ListValueType]._name", "_modifiedDate"));
			filter.setSortColumn("_modifiedDate"); 
			filter.setSortDescending(false); 
			dateFilter = new BinaryFilterExpressionType();
			dateFilter.setPropertyName("_modifiedDate");
			dateFilter.setOperator(FilterOperatorType.GREATER);
			dateFilter.setValue(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(calResponseSync.getTime()));
			filter.setCustomFilter(dateFilter);
			
            if(logger.isTraceEnabled()) logger.trace(filter.toXMLString());
            
            results = RestHelper.query(org, filter);
            long nextResponseSynchronization = lastReponseSynchronization;
			if(results!=null && results.getData()!=null && results.getData().getRowsCount()>0) {
				Date latestReponseDate = populateUpdatedDocuments(updateMap, results.getData().getRows(), org);
				if(latestReponseDate!=null && latestReponseDate.getTime() > nextResponseSynchronization) nextResponseSynchronization = latestReponseDate.getTime();
			}
			
			// Unlike getIncomingDocuments, a failure to store a sync time here is rethrown, and
			// the collected map is lost.
			if(nextCaseSynchronization>lastCaseSynchronization) 
				updateSyncTime(GoProDataStore.LocalType.CASE, org, nextCaseSynchronization);
			if(nextFolderSynchronization>lastFolderSynchronization) 
				updateSyncTime(GoProDataStore.LocalType.FOLDER, org, nextFolderSynchronization);
			if(nextResponseSynchronization>lastReponseSynchronization) 
				updateSyncTime(GoProDataStore.LocalType.RESPONSE_DOCUMENTS, org, nextResponseSynchronization);

			return updateMap;
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} 
	}
	
	/**
	 * Returns the case number of a GoPro case. For a response folder the case number of its top parent is returned.
	 */
	@Override
	public String getCaseNumber(String goproCaseId, Organization org) throws GoProDataStoreException {
		String goproCaseNumber = null;

		UserPrincipal up = getGoProUser(org);
		if(up==null || up.getUserProfile()==null) throw new GoProDataStoreException("The GoPro user that Self Service uses was not found!");		
		
		// Queries form type 1005 by id and loads both the case number and document number columns.
		DocumentFilterType filter = new DocumentFilterType();
		filter.setID(GDFDataHelper.GoProNullID);
		filter.setSubject("");
		filter.setDocumentFormType(1005);
		filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
		filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
		filter.setLoadDefaultColumns(false);
		filter.setLoadColumns(Arrays.asList("_caseNumber", "_documentNumber"));
		filter.addFilterDocumentID(goproCaseId);
		filter.setStartRow(0);
		filter.setRowsCount(10);

		FlexibleDataSetType results = RestHelper.query(org, filter);
		if((results!=null) && ((results.getData()!=null) && (results.getData().getRowsCount()>0))){
			for(FlexibleDataRowType row : results.getData().getRows()) {
				// The last non-empty value across all rows and columns wins. If the columns come
				// back in the requested order, a non-empty _documentNumber replaces _caseNumber.
				for(String caseNumer : row.getColumnValues()) {
					if(StringUtil.isValid(caseNumer)) goproCaseNumber = caseNumer;
				}
			}
		} else {
			// When no form type 1005 row matches, the id is looked up as form type 1045. Exactly
			// one row must match, and its _topParentID is then resolved by calling this method
			// again. Any other row count gives null.
			filter = new DocumentFilterType();
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");
			filter.setDocumentFormType(1045);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
			filter.setLoadDefaultColumns(false);
			filter.setLoadColumns(Arrays.asList("_topParentID"));
			filter.addFilterDocumentID(goproCaseId);
			results = RestHelper.query(org, filter);
			if(results!=null && results.getData()!=null && results.getData().getRowsCount()==1) {
				//this is a response folder - pull caseNumber from parent
				return getCaseNumber(results.getData().getRow(0).getColumnValue(0), org);
			}
		}	
		return goproCaseNumber;
	}
	
	/**
	 * Pushes user details to the GoPro record behind the reference. Individual references get the
	 * name, email, phones, address and photo rewritten, while contact references get only the
	 * email. Returns the individual update result or the contact's GoPro id. Returns null when the
	 * record or the matching contact is not found, or when the reference is of another kind.
	 */
	@Override
	public String updateContact(User contact, GoProClientBaseReference ref) throws GoProDataStoreException {
		try {
			Organization destination = ConfigService.getOrganization(ref.getOrganizationId());
			if(ref instanceof GoProIndividualReference) {
				IndividualType ind = RestHelper.getIndividual(destination, ref.getGoproId());
				if(ind!=null) {
					ind.setSubject(contact.getFullname());
					NameType name = new NameType();
					name.setFirstName(contact.getFirstName());
					name.setLastName(contact.getLastName());
					name.setMiddleName(contact.getMiddleName());
					name.setInitials(contact.getInitials());
					ind.setName(name);
					
					// Email addresses and phone numbers are replaced, not merged. The address
					// replaces the existing one only when there is exactly one; with none or
					// several, a new address is appended.
					ind.removeAllEmailAddresses();
					ind.addEmailAddress(contact.getEmail());
					ind.removeAllPhoneNumbers();
					java.util.List<PhoneNumberType> numberList = RESTPhoneNumber.createPhoneNumberTypes(destination, contact.getHomephoneNumber(), contact.getMobilephoneNumber());
					for(PhoneNumberType pnt : numberList) {
						ind.addPhoneNumber(pnt);
					}

					AddressType addressType = RESTAddress.createAddressType(destination, contact.getAddress());
					if(ind.getAddressesCount()==1) {
						ind.setAddress(0, addressType);
					} else {
						ind.addAddress(addressType);
					}
					
					//update the profile photo
					try {
						if(StringUtil.isValid(contact.getProfileImage())) {
							String filename = "profile-"+contact.getUsername();
							BirdFile profileFile = SelfServiceEngine.getBirdSession().getDatabase().getFileByName(filename);
							if(profileFile!=null) {
								byte[] image = IOUtils.toByteArray(profileFile.getBody());
								FileAttachmentType ft = new FileAttachmentType();
								ft.setEncoding("UTF-8");
								ft.setFileName(FilenameUtils.getName(contact.getProfileImage()));
								ft.setFileSize(image.length);
								ft.setMimeType("image/"+FilenameUtils.getExtension(ft.getFileName()).toLowerCase());
								ft.setStream(image);
								ind.setPhoto(ft);
							}
						}
					} catch (Exception ex) {
						logger(2, "Could not retrieve profile image: "+ex.getMessage());
					}
					
					return RestHelper.updateIndividual(destination, ind);
				}
			} else if(ref instanceof GoProContactReference) {
				ContactType contactType = RestHelper.getContact(destination, ref.getGoproId());
				if(contactType!=null) {
					Contact updatedContact = null;
					// The local contact is matched by the reference's contact id. Its email
					// replaces all addresses on the record, so a contact with no email leaves the
					// record with none.
					for(Contact ct : contact.getContactList()) {
						if(ct.getId().equals(((GoProContactReference)ref).getContactId())) {
							updatedContact = ct;
							break;
						}
					}
					if(updatedContact!=null) {
						contactType.removeAllEmailAddresses();
						if(updatedContact.getEmail()!=null) {
							contactType.addEmailAddress(updatedContact.getEmail());
						}
						RestHelper.updateContact(destination, contactType);
						return contactType.getID();
					}	
				}
			}
			return null;
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}
	} 
	
	/* ================================================================= */

    protected String createRequestUrl(Organization org, String path) {
		return org.getEndpoint().getHostname()+path;
    }
    
    /**
     * Reads the whole body as a String; a response entity can be read only once, so this must be
     * the only read of the body.
     */
    private JSONObject toJSON(Response response) {
        String jsonString = response.readEntity(String.class);
        JSONObject job = new JSONObject(jsonString);
        return job;
    }
    
	  /**
	   * This method ensures the document owner has a GoPro reference in the
	   * target GoPro.  The GoPro reference may be either an Individual record
	   * or a contact person.  References will be created as necessary, so the
	   * caller can assume the references exist.
	   *  
	   * @param userId Document owner user Id
	   * @return The document owner user.
	   * @throws GoProDataStoreException
	   * @throws UserException
	   * @throws SelfServiceException
	   */
	    private User getDocumentOwner(String userId, BaseCase bc, Organization organization) 
	      throws GoProDataStoreException, UserException, SelfServiceException 
	    {
	    	// Only the user is loaded here; the references are then checked against the live
	    	// GoPro.
	    	User user = UserService.getUser(userId);

	    	if(user==null) throw new SelfServiceException("The document owner user account was not found.");
	        

	        // A stale individual reference is marked deleted, stored, and removed from the
	        // in-memory list. A fresh one is then made below, so later lookups on the user find
	        // only the new reference.
	        GoProIndividualReference goProIndividual = user.getGoProIndividualReference(organization.getId());
	        /* Verify that target GoPro Individual reference is still valid */
	        if((goProIndividual!=null) && (!isClientReferenceStillValid(organization, goProIndividual))) {
	        	/* Referenced record is missing from target GoPro, mark the reference as deleted */
	            logger(1, "Referenced client was not found in the target GoPro, a new one will be created.");
	            goProIndividual.setDeleted(true);
	            UserService.updateGoProClientReference(goProIndividual);
	            user.getGoproClientReferences().remove(goProIndividual);
	            goProIndividual = null;
	        }
	        if(goProIndividual==null) {
	        	// A new individual reference is stored and added to the user's list, which lets
	        	// callers read it straight away. The record is then fetched back to add the user's
	        	// email only if it has none, and to set the address under the same one-address
	        	// rule as updateContact.
	        	String goproIndividualId = RESTIndividual.createIndividual(organization, user);
	        	goProIndividual = new GoProIndividualReference();
	            goProIndividual.setUserId(user.getId());
	            goProIndividual.setGoproId(goproIndividualId);
	            goProIndividual.setOrganizationId(organization.getId());
	            UserService.createGoProClientReference(goProIndividual);
	            user.getGoproClientReferences().add(goProIndividual);
	            
	            /* add email + home address to GoPro record */
				IndividualType ind = RestHelper.getIndividual(organization, goproIndividualId);
				if(ind.getEmailAddressesCount()==0) {
					ind.addEmailAddress(user.getEmail());
				}
				
				AddressType addressType = RESTAddress.createAddressType(organization, user.getAddress());
				if(ind.getAddressesCount()==1) {
					ind.setAddress(0, addressType);
				} else {
					ind.addAddress(addressType);
				}
				
				RestHelper.updateIndividual(organization, ind);
				logger.info("Updated existing individual record in GoPro");
	        }
	        
	        /** If this is a contact type of case, we need to check for a contact/company reference */
	        if(bc.isCompanyCase() && user.isContactForCompany(bc.getCompanyId())) {
                Company com = UserService.getCompany(bc.getCompanyId());
                GoProCompanyReference companyRef = com.getGoProCompanyReference(organization.getId());
                /* Verify that target GoPro Company reference is still valid */
                if((companyRef!=null) && (!isCompanyReferenceStillValid(organization, companyRef))) {
                    /* Referenced record is missing from target GoPro, create it again */
                    logger(1, "Referenced company ("+com.getName()+") was not found in the target GoPro, a new one will be created.");
                    
                    String newGoProCompanyId = RESTCompany.createCompany(organization, com);
                    companyRef.setGoproCompanyId(newGoProCompanyId);
                    UserService.updateGoProCompanyReference(companyRef);
                }
                if(companyRef==null) {
                        String goproCompanyId = RESTCompany.createCompany(organization, com);
                        companyRef = new GoProCompanyReference();
                        companyRef.setCompanyId(com.getId());
                        companyRef.setGoproCompanyId(goproCompanyId);
                        companyRef.setOrganizationId(organization.getId());
                        UserService.createGoProCompanyReference(companyRef);
                        com.getGoproCompanyReferences().add(companyRef);
                }
	            
                // The contact is required even when both references exist, because its id keys the
                // contact reference.
                Contact contact = user.getContactByCompanyId(bc.getCompanyId());
	            if(contact==null) throw new SelfServiceException("Contact entry is missing or has been deleted for company: "+bc.getCompanyId());
                	String contactId = contact.getId();
               	
                    /** Verify that target GoPro Contact reference is still valid */
                    GoProContactReference contactRef = user.getGoProContactReference(organization.getId(), contactId);
                    if((contactRef!=null) && (!isClientReferenceStillValid(organization, contactRef))) {
                    	/* Referenced record is missing from target GoPro!
	                     * For self service, we want to delete the reference so it can be created again. */
	                    logger(1, "Referenced contact was not found in the target GoPro, a new one will be created.");
	                    contactRef.setDeleted(true);
	                    UserService.updateGoProClientReference(contactRef);
	                    user.getGoproClientReferences().remove(contactRef);
	                    contactRef = null;
                    }
	                if(contactRef==null) {
	                	// The new GoPro contact is built from the individual and company
	                	// references set up above, so both steps must run first.
	                	String goproContactId = RESTContact.createContact(organization, user, com, goProIndividual, companyRef);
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
	     * This method looks up the company object in the GoPro destination
	     * using the Id provided in the parameter.
	     * @param organization
	     * @param ref
	     * @return true if the company was found in the destination GoPro
	     * @throws GoProDataStoreException
	     */
	    protected boolean isCompanyReferenceStillValid(Organization organization, GoProCompanyReference ref) throws GoProDataStoreException {
	    	CompanyType company = RestHelper.getCompany(organization, ref.getGoproCompanyId());
	        return company!=null;
	    }
	    
	    /**
	     * This method performs a query on the GoPro destination looking for a client object
	     * using the Id provided in the parameter.
	     * @param organization
	     * @param client
	     * @return true if the client was found in the destination GoPro
	     * @throws GoProDataStoreException
	     */
	    protected boolean isClientReferenceStillValid(Organization organization, GoProClientBaseReference client) throws GoProDataStoreException {
	        //make a query to GoPro to check for the existence of the reference
	        DocumentFilterType filter = new DocumentFilterType();
	        // The record id is checked under form type 1009 for individual references and 1010 for
	        // contact references, excluding deleted records. Only exactly one matching row counts
	        // as valid.
	        filter.addFilterDocumentID(client.getGoproId());
	    	if(client instanceof GoProIndividualReference) {
	            filter.setDocumentFormType(1009);
	    	} else if (client instanceof GoProContactReference) {
	    		filter.setDocumentFormType(1010);
	    	}
	        filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
	        FlexibleDataSetType dataset = RestHelper.query(organization, filter);

	        return dataset.getData().getRowsCount() == 1;
	    }
	    
	    /**
	     * This method creates two reference objects in GoPro, linking the parent case
	     * and the case to each other.
	     */
	    protected boolean createGoProCaseReference(Organization org, String parentCaseId, String caseId)  throws GoProDataStoreException {   	
	
	    	// Two one-way references are created, one whose initiation data is based on the parent
	    	// and points at the child, then one based on the child and pointing at the parent. The
	    	// method returns true only when both ids come back; a first link is not removed when
	    	// the second fails.
	    	ReferenceType ref = (ReferenceType)RestHelper.getDocumentInitiationData(org, 1004, parentCaseId, null);
	        DocumentBaseRefType childRef = new DocumentBaseRefType();
	        childRef.setID(caseId);
	        ref.setInternalDocument(childRef);
	        DocumentCollectionType coll = new DocumentCollectionType();
	        coll.addDocument(ref);
	        String createLink1 = RestHelper.createReference(org, ref);	        
	        
	        ref = (ReferenceType)RestHelper.getDocumentInitiationData(org, 1004, caseId, null);
	        childRef = new DocumentBaseRefType();
	        childRef.setID(parentCaseId);
	        ref.setInternalDocument(childRef);
	        coll = new DocumentCollectionType();
	        coll.addDocument(ref);
	        String createLink2 = RestHelper.createReference(org, ref);

	        return (createLink1!=null) && (createLink2!=null);
	    }

	    /**
	     * This method creates a response folder under the parent case in GoPro, holding the subject and metadata of the case.
	     * @param organization
	     * @param parentCaseId the GoPro id of the parent case.
	     * @param caseType
	     * @param localCaseId stored as a metadata tag so that updates to this case can be easily obtained.
	     * @return the GoPro id of the created folder
	     * @throws GoProDataStoreException
	     */
	    protected String createGoProResponseFolder(Organization organization, String parentCaseId, CaseType caseType, String localCaseId) throws GoProDataStoreException {    
	        
	    	// The folder takes its initiation data with the parent case as its parent and reuses
	    	// the case subject.
	    	FolderType folder = (FolderType)RestHelper.getDocumentInitiationData(organization, 1045, parentCaseId, null);
	        folder.setSubject(caseType.getSubject());
	        
	        /** add reference metadata entry, this is the id of the case in self service, used when updating the case.  */
	        MetaDataType meta = new MetaDataType();
	        meta.setName("SelfServiceId");
	        meta.setValue(localCaseId);
	        meta.setValueType(MetaValueType.STRING);
	        folder.addMetaDataEntry(meta);

	        // Any SelfServiceId entry already on the case is skipped, so the folder carries
	        // exactly one, the local case id added above; getParentCase reads this key.
	        for(MetaDataType me : caseType.getMetaDataEntries()) {
	            if(!me.getName().equals("SelfServiceId")) folder.addMetaDataEntry(me);
	        }
	        
	        return RestHelper.createFolder(organization, folder);
	    }  

	    /**
	     * Agent data from the form template is added as a metadata entry to the memo/attachments
	     * @param sub
	     * @param parentCase
	     * @return the agent metadata entry, or null if the form template has no agent
		 * @throws SelfServiceException 
	     */
		protected MetaDataType getAgentData(SubDocument sub, FormCase parentCase) throws SelfServiceException {
			// The agent comes from the form template's extended data; a null or empty agent gives
			// no entry.
			MetaDataType ma = null;
			
			String formtemplateId = parentCase.getFormtemplateId();
			FormTemplate ft = FormService.getFormTemplate(formtemplateId, false);

			/* The parent Case must be a FormCase when this method is called. */
			if(ft.getExtendedData()!=null) {
				String agent = ft.getExtendedData().getGoproAgent();
				if(agent!=null && !"".equals(agent)) {
					ma = new MetaDataType();
					ma.setName("$GoProWebServicesAgent");
	                ma.setValueType(MetaValueType.STRING);
					ma.setValue(agent);
				}
			}
			return ma;
		}
	    
		/**
		 * Queries form type 1025 documents modified since the sync time and published to Self
		 * Service, then keeps the rows of that type. Documents whose GoPro id already exists
		 * locally are skipped, and the rest are fetched with their content. An Attachment is built
		 * only when the local parent case is found and the file stream is non-empty; documents
		 * without a stream are dropped without logging.
		 */
		private final java.util.List<ExternalDocument> getIncomingAttachments(Organization organization, long lastSyncTime) throws GoProDataStoreException, GdfServiceException {
	        
	        try {
		        List statusList = ConfigService.getList(StatusList.ATTACHMENTS);
	        	java.util.List<ExternalDocument> attachmentList = new ArrayList<ExternalDocument>();
	            Calendar cal = Calendar.getInstance();
	            cal.setTimeInMillis(lastSyncTime);
	            DocumentFilterType filter = getIncomingDocumentsHeaderFilter(cal, 1025);
	
	            if(logger.isTraceEnabled()) {
	            	logger.trace("## Get incoming documents filter ###");
	            	logger.trace(filter.toXMLString());
	            }
	            
	            FlexibleDataSetType attachmentDocs = RestHelper.query(organization, filter);
	            if(attachmentDocs!=null && attachmentDocs.getData()!=null && attachmentDocs.getData().getRowsCount()>0) {
	                java.util.List<String> attachmentIdlist = new ArrayList<String>();
	                for(FlexibleDataRowType row : attachmentDocs.getData().getRows()) {
	                	if(row.getDocumentType() == 1025) {
	                		attachmentIdlist.add(row.getID());
	                	}
	                }
	                    
	                for(String attachmentID : attachmentIdlist) {
	                    SubDocument existingDoc = CaseService.getSubDocumentByGoProId(attachmentID);
	                    if (existingDoc!=null) {
	                        //document exists, skip...
	                    } else { 
	                        ExternalDocumentType externalDoc = RestHelper.getExternalDocument(organization, attachmentID, true);
	                        
	                        if (externalDoc!=null) {
	                            ExternalDocumentVersionType version = externalDoc.getCurrentVersion();
	                            FileAttachmentType fileData = null;
	                            if(version!=null) {
	                            	fileData = version.getAttachment();
	                            }

	                            /** FindParent Case */
	                            BaseCase parentCase = this.getParentCase(externalDoc.getTopParentID(), organization);
	                            if(parentCase!=null) {
	                                String parentId = null;
					boolean isParentUnResolved = false;
					                	boolean isSecondaryParent = false;
	                                // When the direct parent is not the case itself, a local
	                                // sub-document with that GoPro id is tried first, and it
	                                // counts as a secondary parent when it belongs to another
	                                // case. Otherwise resolveSecondaryParentId is asked. A
	                                // resolved id is treated as secondary, and an unresolved one
	                                // keeps the raw GoPro id. A SelfServiceException leaves the
	                                // values found so far and processing continues.
	                                if(externalDoc.getParentID()!=null && !externalDoc.getParentID().equals(parentCase.getGoProId())) {
	                                        try {
	                                            SubDocument parentDocument = CaseService.getSubDocumentByGoProId(externalDoc.getParentID());
	                                            if(parentDocument!=null) {
	                                                parentId = parentDocument.getId();
							                                if(!parentDocument.getCaseId().equals(parentCase.getId())) {
	                                                   isSecondaryParent = true;
	                                                }
	                                            } else {
	                                                String resolvedId = this.resolveSecondaryParentId(parentCase, externalDoc);
	                                                if(resolvedId!=null) {
	                                                    logger.info("Resolved secondary parentId: "+resolvedId);
	                                                    parentId = resolvedId;
							                    	isSecondaryParent = true;
	                                                } else {
	                                                	parentId = externalDoc.getParentID();
	                                                }
						                   			isParentUnResolved = true;
	                                            }
	                                        } catch (SelfServiceException e) {
							}
	                                }
	                                
	                                byte[] stream = (fileData!=null) ? fileData.getStream() : null;
	                                if((stream!=null) && (stream.length>0)) {
	                                    Attachment in = new Attachment();
	                                    // For a secondary parent, the case id comes from the
	                                    // parent when that id is a case, otherwise from the parent
	                                    // sub-document's case. If neither is found, the case id
	                                    // stays unset.
	                                    if(isSecondaryParent) {
	                                    	in.setParentId(parentId);                                    	
	                                    	BaseCase bcParent= CaseService.getCase(parentId);
	                                    	if(bcParent!=null) {
	                                    		in.setCaseId(bcParent.getId());
	                                    	} else {
		       	                                SubDocument subParent = CaseService.getSubDocument(parentId, false);
		       	                                if(subParent!=null) {
		       	                                	in.setCaseId(subParent.getCaseId());
		       	                                }
	                                    	}
	                                    } else {
	                                    	in.setCaseId(parentCase.getId());
	                                    	// The dirty flag only takes effect on this branch,
	                                    	// where a parent that could not be resolved still
	                                    	// holds its raw GoPro id.
	                                    	if(parentId!=null) {
	                                    		in.setParentId(parentId);
	                                    		in.setParentIdDirty(isParentUnResolved);
	                                    	}
	                                    }
	                                    logger.debug("Secondary: CaseId: "+in.getCaseId() +" parentId: "+in.getParentId());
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
	                                    
	                                    if(externalDoc.getStatus()!=null) {
	                        				// The GoPro status name is mapped to a local id from
	                        				// the attachments status list.
	                        				in.setStatusId(getStatusId(statusList, externalDoc.getStatus().getName()));
	                                	}
	                                    // The creator is copied only when the parent case is a
	                                    // Case; otherwise it is left unset.
	                                    if(parentCase instanceof Case) {
	                                        in.setCreatedById(parentCase.getCreatedById());
	                                    }
	                                    
	                                    attachmentList.add(in);
	                                } 
	                            } else {
	                                logger(2, "No Parent Case was found for the incoming attachment. GoPro Id: "+externalDoc.getTopParentID());
	                            }
	                        }
	                    }
	                }
	            }
	            
	            return attachmentList;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            throw new GoProDataStoreException(ex);
	        }
		}
		
		/**
		 * Mirrors getIncomingAttachments for form type 1028 memos, using the same parent
		 * resolution and case id rules. Unlike attachments, a memo needs no content to be kept,
		 * and the query result is used without a null check.
		 */
		private java.util.List<Memo> getIncomingMemos(Organization organization, long lastSyncTime) throws GoProDataStoreException, GdfServiceException {
			try {
		        List statusList = ConfigService.getList(StatusList.MEMOS);

	            java.util.List<Memo> memoList = new ArrayList<Memo>();
	            Calendar cal = Calendar.getInstance();
	            cal.setTimeInMillis(lastSyncTime);
	            DocumentFilterType filter = getIncomingDocumentsHeaderFilter(cal, 1028);
	
	            FlexibleDataSetType memoDocs = RestHelper.query(organization, filter);
	            if(memoDocs.getData().getRowsCount()>0) {
	                java.util.List<String> memoIdlist = new ArrayList<String>();
	                for(FlexibleDataRowType row : memoDocs.getData().getRows()) {
	                    if(row.getDocumentType() == 1028) {
	                        memoIdlist.add(row.getID());
	                    }
	                }
	                    
	                for(String memoId : memoIdlist) {

	                	SubDocument sub = CaseService.getSubDocumentByGoProId(memoId);
	                	
	                	if(sub!=null) {
	                		logger.info(String.format("Memo %s, already exists.  Skipping memo.", sub.getSubject()));
	                	} else {
	                       MemoType memoDoc = RestHelper.getMemo(organization, memoId);              
	                       if (memoDoc!=null) {
	                                BaseCase parentCase = this.getParentCase(memoDoc.getTopParentID(), organization);
	                                String parentId = null;
					boolean isParentUnResolved = false;
	                                if (parentCase!=null) {
						                	boolean isSecondaryParent = false;
	                                        if(memoDoc.getParentID()!=null && !memoDoc.getParentID().equals(parentCase.getGoProId())) {
	                                        	logger.debug("Check for parent other than the Case.");
	                                            try {
	                                                SubDocument parentDocument = CaseService.getSubDocumentByGoProId(memoDoc.getParentID());
	                                                if(parentDocument!=null) {
	                                                    parentId = parentDocument.getId();
							                                if(!parentDocument.getCaseId().equals(parentCase.getId())) isSecondaryParent = true;
	                                                } else {
		                                                String resolvedId = this.resolveSecondaryParentId(parentCase, memoDoc);
		                                                if(resolvedId!=null) {
		                                                    logger.debug("Resolved secondary parentId: "+resolvedId);
		                                                    parentId = resolvedId;
								                    	isSecondaryParent = true;
	                                                    } else {
	                                                    	parentId = memoDoc.getParentID();
	                                                    }
							                   			isParentUnResolved = true;
	                                            }
	                                        } catch (SelfServiceException e) {
	                                            //unresolved parent!
							}
	                                    } //parent override
	                                    
	                                    Memo in = new Memo();
		                                // Same case id and parent assignment as for attachments,
		                                // and the dirty flag again applies only on the
		                                // non-secondary branch.
		                                if(isSecondaryParent) {
		                                	in.setParentId(parentId);                                    	
		                                	BaseCase bcParent= CaseService.getCase(parentId);
		                                	if(bcParent!=null) {
		                                		in.setCaseId(bcParent.getId());
		                                	} else {
		       	                                SubDocument subParent = CaseService.getSubDocument(parentId, false);
		       	                                if(subParent!=null) {
		       	                                	in.setCaseId(subParent.getCaseId());
		       	                                }
		                                	}
		                                } else {
		                                	in.setCaseId(parentCase.getId());
		                                	if(parentId!=null) {
		                                		in.setParentId(parentId);
		                                		in.setParentIdDirty(isParentUnResolved);
		                                	}
		                                }                             
	                                    logger.debug("Secondary: CaseId: "+in.getCaseId() +" parentId: "+in.getParentId());

	                                    in.setFromGoPro(true);
	                                    in.setGoProId(memoDoc.getID());
	                                    in.setSent(true);
	                                    in.setSubject(memoDoc.getSubject());
	                                    in.setBody(memoDoc.getBody());
	                                    in.setDateCreated(memoDoc.getCreationDate().getTime());
	                                    in.setDateModified(memoDoc.getModifiedDate().getTime());

	                                    if(memoDoc.getStatus()!=null) {
	                        				in.setStatusId(getStatusId(statusList, memoDoc.getStatus().getName()));
	                                	}
	                                    if(parentCase instanceof Case) {
	                                        in.setCreatedById(parentCase.getCreatedById());
	                                    }
	                                    
	                                    memoList.add(in);
	                                }
	                        }
	                    }
	                }
	            }// if(memoDocs.getDataRows)
	            return memoList;
	        } catch (SelfServiceException ex) {
	            throw new GoProDataStoreException(ex);
	        }
		}
	
		/**
		 * Finds the local case for a GoPro document id by a local search first, then by fetching
		 * the GoPro case and reading the first non-empty CommunityId or SelfServiceId metadata
		 * value as a local case id. Returns null when the id is empty or when either lookup fails.
		 */
		private BaseCase getParentCase(String goproDocumentId, Organization org) throws GoProDataStoreException {
			try {
				if(!StringUtil.isValid(goproDocumentId)) {
					logger(2, "GetParentCase: The specified gopro document Id is null ");
					return null;
				}
				BaseCase bc = CaseService.getCaseByGoProId(goproDocumentId, org.getId());

				if(bc!=null) {
					logger(1,"Found parent Case with local search");
					return bc;
				}
				
				CaseType caseType = RestHelper.getCase(org, goproDocumentId);
				
				if(caseType != null) {
					String localCaseId = null;
					for(MetaDataType meta : caseType.getMetaDataEntries()) {
						if("CommunityId".equals(meta.getName()) || "SelfServiceId".equals(meta.getName())) {
							if(StringUtil.isValid(meta.getValue())) {
								localCaseId = meta.getValue();
								break;
							}
						}
					}
					if(localCaseId!=null) { 
						bc = CaseService.getCase(localCaseId);
						if(bc!=null) {
							logger(1,"Found Parent Case with remote GoPro Lookup");
							return bc;
						}
					}
				}
			}catch (SelfServiceException ex) {
	            throw new GoProDataStoreException(ex);
	        }
			return null;
		}
	
		/**
		 * Builds the shared header filter for non-deleted, non-hidden records of one form type,
		 * sorted oldest first by modified date.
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
			dateFilter.setOperator(FilterOperatorType.GREATER);
			dateFilter.setValue(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(lastModified));
			
			/* Note: documents other than cases must also be published to the "Self Service" list item */
			if(docType == 1005) {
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
}
