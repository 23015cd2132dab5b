/*
 * Tracks who collaborates on a case by keeping metadata records on it and adding access control
 * entries to the case, its application form and its sub documents. An invitation is an INVITE_KEY
 * record holding the invitee's email, plus an INVITE_DATA record whose JSON carries that email,
 * the invite record's id as "ref", and optional "submit" and "access" settings. checkInvitations
 * turns matching invitations into USER_KEY and SUBMIT_KEY records and ACL entries, then notifies
 * both parties. removeCollaborator takes that access away again. The instance methods work on the
 * case passed to the constructor, and getUserList pairs each active USER_KEY record with its case
 * ACL entry to build Collaborator views.
 */
package net.torterex.selfservice.util;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ICollaborationLookupProvider;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.filters.MetaDataSearchFilter;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.SearchService;
import net.torterex.selfservice.services.UserService;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class CollaborationHelper {
	
	
	public static final String SUBMIT_KEY = "collaboration.submit";
	public static final String USER_KEY = "collaboration.user";
	public static final String INVITE_KEY = "collaboration.invite";
	public static final String INVITE_DATA = "collaboration.invite.data";
	
	private static final Logger logger = Logger.getLogger(CollaborationHelper.class);
	
	/**
	 * The case that every instance method reads; removeCollaborator also modifies it and saves it.
	 */
	private BaseCase baseCase;
	
	public CollaborationHelper(BaseCase bc) {
		baseCase = bc;
	}
	
	/**
	 * Matches any USER_KEY record for the user, including records already flagged deleted, so a
	 * collaborator who was removed earlier still counts here. A null userId throws
	 * NullPointerException.
	 */
	public boolean isCollaborationUser(String userId){
		for(MetaData meta : baseCase.getMetadata()){
			if(USER_KEY.equals(meta.getKey()) && userId.equals(meta.getUserId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only while a non-deleted INVITE_KEY record holds exactly this email. This comparison is
	 * case-sensitive, whereas checkInvitations matches invite emails ignoring case.
	 */
	public boolean isPendingInvitation(String inviteEmail){
		for(MetaData meta : baseCase.getMetadata()){
			if(INVITE_KEY.equals(meta.getKey()) && !meta.isDeleted() && meta.getValue().equals(inviteEmail)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false and changes nothing when the user has no USER_KEY record. Otherwise the user's
	 * USER_KEY and SUBMIT_KEY records are only flagged deleted, while ACL entries carrying the
	 * user's id are removed from the case, its application form and every sub document, and each
	 * is saved through CaseService. A CaseException from any save is rethrown as
	 * SelfServiceException, and saves made before it stay in place.
	 */
	public boolean removeCollaborator(String userId) throws SelfServiceException {
		try {
			if(!isCollaborationUser(userId)){
				return false;
			}
			
			for(MetaData meta : baseCase.getMetadata()){
				if(USER_KEY.equals(meta.getKey()) && userId.equals(meta.getUserId()) && !meta.isDeleted()){
					meta.setDeleted(true);
				}
				
				if(SUBMIT_KEY.equals(meta.getKey()) && userId.equals(meta.getUserId()) && !meta.isDeleted()){
					meta.setDeleted(true);
				}
			}
			
			// Entries are matched by entity id alone, whatever their entity type. Removal goes
			// through the iterator so the list can shrink while it is being walked.
			Iterator<AccessControl> it = baseCase.getAccessControlList().iterator();
			while(it.hasNext()){
				AccessControl acl = it.next();
				if(acl.getEntityId().equals(userId)){
					it.remove();
				}
			}
			
			// update the case
			CaseService.updateCase(baseCase);
			
			// remove from application form
			ApplicationForm form = ((FormCase) baseCase).getApplicationForm();
			
			// The cast requires the helper to have been built for a FormCase. Any other case type
			// throws ClassCastException here, after the case itself has already been updated.
			it = form.getAccessControlList().iterator();
			while(it.hasNext()){
				AccessControl acl = it.next();
				if(acl.getEntityId().equals(userId)){
					it.remove();
				}
			}
			
			CaseService.updateAccessControl(form);
			
			// remove from all subdocuments
			List<SubDocument> caseDocuments = CaseService.getCaseDocuments(baseCase.getId(), false);
			for(SubDocument sub : caseDocuments){
				it = sub.getAccessControlList().iterator();
				while(it.hasNext()){
					AccessControl acl = it.next();
					if(acl.getEntityId().equals(userId)){
						it.remove();
					}
				}
				
				CaseService.updateAccessControl(sub);
			}
			
			return true;
			
		} catch (CaseException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	/**
	 * Accepts every open invitation addressed to the user's email across form cases. The work runs
	 * between ImpersonationUtil.impersonate and destroy, with destroy in the finally block so it
	 * runs even when a step throws. Case, communication and message exceptions are rethrown as
	 * SelfServiceException, and cases processed before the failure keep their changes.
	 */
	public static void checkInvitations(User user) throws SelfServiceException {
		try {
			
			ImpersonationUtil.impersonate();
			
			// The search covers the invite key with the user's email and is limited to FormCase.
			// Results are still checked below, so deleted documents and non-FormCase documents are
			// skipped.
			MetaDataSearchFilter filter = new MetaDataSearchFilter(CollaborationHelper.INVITE_KEY, user.getEmail());
			filter.addDocumentType(FormCase.class);
			
			List<BaseDocument> documentList = SearchService.searchDocumentsByMetadata(filter);
			
			logger.debug(String.format("Metadata search found %d invite records for email %s", documentList.size(), user.getEmail()));
			
			for(BaseDocument doc : documentList){
				if((doc instanceof FormCase) && !doc.isDeleted()){
					// The case is reloaded by id so that the metadata and ACL lists changed below
					// belong to the full case. A null result is skipped.
					BaseCase bc = CaseService.getCase(doc.getId());
					
					if(bc != null){
						logger.debug(String.format("Case %s has been shared ..", bc.getSubject()));
						
						for(MetaData meta : bc.getMetadata()){
							// The email match ignores case here, so an invite stored in upper case
							// still matches a lower-case address. A case may hold several invites,
							// and each matching one is processed.
							if(INVITE_KEY.equals(meta.getKey()) && user.getEmail().equalsIgnoreCase(meta.getValue())){
								logger.debug(String.format("Found the invite key on email %s ", meta.getValue()));
								
								// 1) Create a metadata record: collaboration.user on form case
								// 2) Set the permission level in the metadata
								// 3) Add a new ACL that matches the permission level
								// 4) Cascade the read access to all the sub documents (parent->child)
								// 5) Notify the invited user and the case owner
								
								meta.setDeleted(true);
								
								// The invite record has already been flagged deleted even if no
								// INVITE_DATA matches it; in that branch this method saves
								// nothing.
								MetaData metaConfiguration = findCollaborationData(meta, bc.getMetadata());
								if(metaConfiguration != null){
									JSONObject json = new JSONObject(metaConfiguration.getValue());
									
									// Missing settings default to no submit right and read access.
									boolean submit = json.has("submit") ? json.getBoolean("submit") : false;
									String access = json.has("access") ? json.getString("access") : "read";
									
									// delete the invite data, no longer relevant
									metaConfiguration.setDeleted(true);
									
									// add new metadata to identify the user
									MetaData mUser = new MetaData(USER_KEY, user.getFullname(), user.getId());
									// The user record stores the invitee's full name as its value
									// and the invitee's id as its user id. The submit record
									// stores "true" or "false", which isSubmitEnabled reads back
									// later.
									MetaData mSubmit = new MetaData(SUBMIT_KEY, String.valueOf(submit), user.getId());
									
									mUser.setReferenceId(bc.getId());
									mSubmit.setReferenceId(bc.getId());
									
									// Both records are tied to the case through the reference id
									// and are created directly through ConfigService, not through
									// the case update.
									ConfigService.createMetaData(mUser);
									ConfigService.createMetaData(mSubmit);
									
									// add access control for user and set the correct permission
									AccessControl acl = new AccessControl(bc.getId(), user.getId());
									acl.setEntityType(AccessControl.AccessControlType.USER);
									// Only the exact string "write" grants WRITE, so values such
									// as "Write" or "edit" give READ.
									acl.setBitmask("write".equals(access) ? AccessControl.Permission.WRITE.getValue() : AccessControl.Permission.READ.getValue());
									
									// One AccessControl instance is added to the case list, to the
									// application form list and, further below, to every sub
									// document list.
									bc.getAccessControlList().add(acl);
									
									ApplicationForm applicationForm = ((FormCase) bc).getApplicationForm();
									applicationForm.getAccessControlList().add(acl);
									
									CaseService.updateCase(bc);
									CaseService.updateAccessControl(applicationForm);
									
									
									// apply read access to all subdocuments
									List<SubDocument> caseDocuments = CaseService.getCaseDocuments(bc.getId(), false);
									// Sub documents always get READ, whatever access the
									// invitation chose; this is done with setBitmask on that same
									// acl instance.
									acl.setBitmask(AccessControl.Permission.READ.getValue());
									for(SubDocument sub : caseDocuments){
										sub.getAccessControlList().add(acl);
										CaseService.updateAccessControl(sub);
									}
									
									// prepare the notifications
									User caseOwner = UserService.getUser(bc.getCreatedById());
									ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", caseOwner.getLocale());
									
									// notify the invited user
									String participantSubject = rb.getString("collaboration.invitation.subject");
									// Translator fills the invitee's template from the owner and
									// the case, and fills the owner's template from the invitee
									// and the case.
									String participantBody = Translator.translate( Arrays.asList(new BaseDocument[]{caseOwner, bc}), rb.getString("collaboration.invite"));
									Messenger.sendMessage(user, participantSubject, participantBody, true);
									
									// notify the case owner
									String ownerSubject = rb.getString("collaboration.accepted.subject");
									String ownerBody = Translator.translate( Arrays.asList(new BaseDocument[]{user, bc}), rb.getString("collaboration.accepted.body"));
									Messenger.sendMessage(caseOwner, ownerSubject, ownerBody, true);
									
								}else{
									logger.warn("Found invite key, but no invite data for email: " + user.getEmail());
								}
							}
						}
					}
				}
			}
		} catch (CaseException ex) {
			throw new SelfServiceException(ex);
		} catch (CommunicationException ex) {
			throw new SelfServiceException(ex);
		} catch (MessageException ex) {
			throw new SelfServiceException(ex);
		}finally{
			ImpersonationUtil.destroy();
		}
	}
	
	/**
	 * Lists active collaborators only. Each non-deleted USER_KEY record needs a case ACL entry
	 * with the same id; otherwise a warning is logged and the record is left out. The shown name
	 * comes from the ACL entry's referenced entity rather than from the metadata value, and the
	 * date is when the USER_KEY record was created. A case with no such records gives an empty
	 * list.
	 */
	public List<Collaborator> getUserList(){
		List<Collaborator> list = new ArrayList<Collaborator>();
		
		for(MetaData meta : baseCase.getMetadata()){
			if(USER_KEY.equals(meta.getKey()) && !meta.isDeleted()){
				
				String userId = meta.getUserId();
				AccessControl acl = findAccessControl(userId, baseCase.getAccessControlList());
				
				if(acl != null){
					boolean isSubmit = isSubmitEnabled(userId, baseCase.getMetadata());
					Collaborator coll = new Collaborator(acl, meta.getDateCreated(), isSubmit);
					list.add(coll);
				}else{
					logger.warn(String.format("Could not find ACL entry for Collaborator on case %s for user %s", baseCase.getId(), userId));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * When a provider class is configured under the ICollaborationLookupProvider class name, its
	 * restrictions are returned as they are. If loading it fails with SelfServiceException, the
	 * error is logged and, as in the unconfigured case, a new empty list is returned.
	 */
	public List<CollaborationRestriction> getRestrictions(){
		if(SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()) != null){
			try {
				logger.info("Invoking custom collaboration class: " + SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()));
				ICollaborationLookupProvider customLookup = EngineFactory.getCustomEngine(ICollaborationLookupProvider.class);
				return customLookup.getRestrictions();
			} catch (SelfServiceException ex) {
				logger.error(ex);
			}
		}
		
		return new ArrayList<CollaborationRestriction>();
	}
	
	
	/**
	 * Reads the first non-deleted SUBMIT_KEY record for the user. Boolean.valueOf gives true only
	 * for "true" in any letter case, so "yes", a null value and a missing record all give false.
	 */
	private boolean isSubmitEnabled(String userId, List<MetaData> metaList){
		for(MetaData meta : metaList ){
			if(meta.getUserId() != null && meta.getUserId().equals(userId) && SUBMIT_KEY.equals(meta.getKey()) && !meta.isDeleted()){
				return Boolean.valueOf(meta.getValue());
			}
		}
		return false;
	}
	
	/**
	 * Returns the first entry whose entity id equals the user id, of any entity type, or null if
	 * there is none.
	 */
	private AccessControl findAccessControl(String userId, List<AccessControl> aclList){
		for(AccessControl acl : aclList){
			if(acl.getEntityId().equals(userId)){
				return acl;
			}
		}
		return null;
	}
	
	/**
	 * An INVITE_DATA record matches only when its JSON has both "email" and "ref", the email
	 * equals the invite value exactly (case-sensitive), and ref equals the invite record's id. For
	 * example, an invite with id m1 matches data whose ref is "m1" and whose email is the same
	 * string. Records with invalid JSON are logged and skipped, and null is returned when nothing
	 * fits.
	 */
	private static MetaData findCollaborationData(MetaData inviteMeta, List<MetaData> metadataList){
		for(MetaData meta : metadataList ){
			if(INVITE_DATA.equals(meta.getKey()) && !meta.isDeleted()){
				try {
					JSONObject json = new JSONObject(meta.getValue());
					String email = json.has("email") ? json.getString("email") : null;
					String refId = json.has("ref") ? json.getString("ref") : null;
					
					if(email != null && refId != null){
						if(email.equals(inviteMeta.getValue()) && refId.equals(inviteMeta.getId())){
							return meta;
						}
					}
					
				} catch (JSONException ex) {
					logger.error("Invalid JSON payload for entry: " + meta.getId());
				}
			}
		}
		return null;
	}
	
	
	/**
	 * One collaborator, built either from a case ACL entry or, through the second constructor,
	 * from the case owner. As a non-static inner class it needs a CollaborationHelper instance to
	 * be created.
	 */
	public class Collaborator {
		
		private String userId;
		private String fullname;
		private int permission;
		private boolean canSubmit = false;
		private long dateCreated;
		
		
		public String getFullname(){
			return fullname;
		}




		public boolean isCanSubmit() {
			return canSubmit;
		}


		/**
		 * Permission is the ACL bitmask as stored, and fullname is null when the entry has no
		 * referenced entity.
		 */
		public Collaborator(AccessControl acl, long dateCreated, boolean submit){
			userId = acl.getEntityId();
			fullname = acl.getEntityReference() != null ? acl.getEntityReference().getName() : null;
			permission = acl.getBitmask();
			this.dateCreated = dateCreated;
			canSubmit = submit;
		}
		
		/**
		 * The owner is shown with WRITE permission and the submit right, with the case creation
		 * date as the added date.
		 */
		public Collaborator(User caseOwner, BaseCase bc) {
			userId = caseOwner.getId();
			fullname = caseOwner.getFullname();
			permission = AccessControl.Permission.WRITE.getValue();
			dateCreated = bc.getDateCreated();
			canSubmit = true;
		}


		public String getUserId(){
			return userId;
		}
		
		/**
		 * Builds a detached element with id, name, submit, permission and added children, where
		 * added is formatted with LocaleUtil.formatDateShort. The annotations keep this getter out
		 * of Jackson and JSON-B output.
		 */
		@JsonIgnore @JsonbTransient
		public Element getXml(){
			Element el = DocumentHelper.createElement("collaborator");
			el.addElement("id").setText(userId);
			el.addElement("name").setText(fullname);
			el.addElement("submit").setText(String.valueOf(canSubmit));
			el.addElement("permission").setText(String.valueOf(permission));
			el.addElement("added").setText(LocaleUtil.formatDateShort(dateCreated));
			
			return el;
		}
	}
	
	/**
	 * A restriction tied to one template id. The field initializers are always overwritten by the
	 * constructor.
	 */
	public class CollaborationRestriction {
		
		private String templateId;
		private boolean readOnlyRestriction = false;
		private boolean inheritAccess = true;

		public CollaborationRestriction(String templateId, boolean readonly, boolean inherit){
			this.templateId = templateId;
			this.readOnlyRestriction = readonly;
			this.inheritAccess = inherit;
		}

		
		public String getTemplateId() {
			return templateId;
		}


		public boolean isReadOnlyRestriction() {
			return readOnlyRestriction;
		}

		public boolean isInheritAccess() {
			return inheritAccess;
		}
		
		/**
		 * Renders id, readonly and inherit children, and like the collaborator element it is kept
		 * out of JSON output.
		 */
		@JsonIgnore @JsonbTransient
		public Element getXml(){
			Element el = DocumentHelper.createElement("restriction");
			el.addElement("id").setText(templateId);
			el.addElement("readonly").setText(String.valueOf(readOnlyRestriction));
			el.addElement("inherit").setText(String.valueOf(inheritAccess));
			
			return el;
		}
	}
	
	
}
