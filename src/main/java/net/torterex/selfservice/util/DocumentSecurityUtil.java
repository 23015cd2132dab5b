/*
 * Decides whether a user may read or write a document. validatePermission lets administrators
 * through at once. It then sends READ to a membership check on the document's access control list,
 * or a recipient check for messages, and sends WRITE to a level check, throwing
 * DocumentSecurityException on denial. getDocumentPermission is public as well and computes the
 * highest ACL level the user gets through user, company, group or role entries. Any document type
 * these checks do not cover is denied.
 */
package net.torterex.selfservice.util;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.IAccessControlled;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.exceptions.DocumentSecurityException;

public class DocumentSecurityUtil {
	
	/**
	 * Null arguments, and any permission other than READ or WRITE, raise SelfServiceException. A
	 * failed check raises DocumentSecurityException naming the username and the document id.
	 */
	public static final void validatePermission(BaseDocument doc, User user, AccessControl.Permission permission) throws DocumentSecurityException, SelfServiceException{
		
		if(doc == null || user == null || permission == null)
			throw new SelfServiceException("Invalid document, user or permission parameter.");
		
		if(user.isInRole(UserRole.ADMINISTRATOR)){
			return;
		}
		
		switch(permission){
			case READ:
				if(!validateReadPermission(doc, user)){
					throw new DocumentSecurityException("Read access denied for user: " +user.getUsername() + " on document: " + doc.getId());
				}
				break;			
			case WRITE:
				if(!validateWritePermission(doc, user)){
					throw new DocumentSecurityException("Write access denied for user: " +user.getUsername() + " on document: " + doc.getId());
				}				
				break;
			default:
				throw new SelfServiceException("Unsupported Permission type: " + permission.toString());
		}
	}
	
	/**
	 * For access-controlled documents, any matching ACL entry grants read, whatever its bitmask. A
	 * Message is readable only by its recipient, and every other document type is denied.
	 */
	private static final boolean validateReadPermission(BaseDocument doc, User user) throws SelfServiceException{
		
		if(doc instanceof IAccessControlled){
			return isInAccessControlList( ((IAccessControlled) doc).getAccessControlList(), user);
			
		} else if(doc instanceof Message){
			Message message = (Message)doc;
			if(user.getId().equals(message.getRecipientId())){
				return true;
			}
		}
		 	
		return false; // default behavior is to deny access!
	}
	
	/**
	 * Access-controlled documents need a WRITE-level entry through getDocumentPermission. A User
	 * record is writable by that same user, or by a cloud manager whose id equals the record's
	 * AccountManagerId metadata value.
	 */
	private static final boolean validateWritePermission(BaseDocument doc, User user) {
		
		if(doc instanceof IAccessControlled){
			return getDocumentPermission(AccessControl.Permission.WRITE, user, (IAccessControlled) doc);
		
		}else if(doc instanceof User){
			User userEntry = (User)doc;
			if(userEntry.getId().equals(user.getId())){
				return true;
			}
			// check if this user is account manager
			else if(user.isInRole(UserRole.CLOUDMANAGER)){
				MetaData m = doc.getMetaDataByKey("AccountManagerId");
				
				if(m != null && user.getId().equals(m.getValue())){
					return true;
				}
			}
		}

		return false; // default behavior is to deny access!
	}
	
	// Returns true if the user may delete the document: an unsent sub document created by the user
	private static final boolean validateDeletePermission(IAccessControlled doc, User user){
		if( doc instanceof SubDocument ){
			SubDocument sub = (SubDocument)doc;
			
			// Application forms and completed form documents are never deletable here, even by
			// their creator.
			if( !(sub instanceof ApplicationForm) && !(sub instanceof CompletedFormDocument) ){
				if(!sub.isSent() && sub.getCreatedById().equals(user.getId())){
					return true;
				}
			}
		}
		
		return false;
	}
	
	// Always permits access
	private static final boolean validateSubDocumentPermission(SubDocument doc, BaseCase parentCase, User user) throws SelfServiceException{
		return true;
	}

	/**
	 * Returns true if user is part of access control list
	 * @param list AccessControlList to verify
	 * @param user User object
	 * @return boolean: true if user is part of ACL, otherwise false
	 */
	private static boolean isInAccessControlList(List<AccessControl> list, User user){

		// USER entries match on the user id, GROUP entries on target group membership, COMPANY
		// entries on company contact, and ROLE entries on the user holding the role named by the
		// entity id. The first match returns true.
		for(AccessControl acl : list){
			if(AccessControl.AccessControlType.USER.equals(acl.getEntityType()) && acl.getEntityId().equals(user.getId())){
				return true;
			}

			if(AccessControl.AccessControlType.GROUP.equals(acl.getEntityType()) ){
				if(user.isInTargetGroup(acl.getEntityId())){
					return true;
				}
				
			}else if(AccessControl.AccessControlType.COMPANY.equals(acl.getEntityType()) ){
				if(user.isContactForCompany(acl.getEntityId())){
					return true;
				}
				
			}else if(AccessControl.AccessControlType.ROLE.equals(acl.getEntityType()) && user.isInRole(acl.getEntityId())){
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Utility method for reviewing document permissions. 
	 */
	public static final boolean getDocumentPermission(AccessControl.Permission permission, User user, IAccessControlled document){
		
		// A null user, or a WRITE request from a read-only restricted user, is refused before the
		// list is examined.
		if (user == null) {
			return false;
			
		}else if(AccessControl.Permission.WRITE.equals(permission) && user.isReadOnlyRestricted()){
			return false;
		}
		
		// Starts at NONE and keeps the highest bitmask among the entries that match the user by
		// id, company, group or role. For example, a USER entry at READ plus a GROUP entry at
		// WRITE for one of the user's groups leaves the WRITE value.
		int currentAclLevel = AccessControl.Permission.NONE.getValue();
		
		AccessControl acl;
		for(int i=0; i < document.getAccessControlList().size(); i++){
			 acl = document.getAccessControlList().get(i);
			 
			 if (AccessControl.AccessControlType.USER.equals(acl.getEntityType())){
				 if (user.getId().equals(acl.getEntityId())){
					 if(acl.getBitmask() > currentAclLevel)
						 currentAclLevel = acl.getBitmask();
				 }
				 
			 }else if (AccessControl.AccessControlType.COMPANY.equals(acl.getEntityType())){
				 if (user.isContactForCompany(acl.getEntityId())){
					 if(acl.getBitmask() > currentAclLevel)
						 currentAclLevel = acl.getBitmask();
				 }
				 
			 }else if (AccessControl.AccessControlType.GROUP.equals(acl.getEntityType())){
				 if (user.isInTargetGroup(acl.getEntityId())){
					 if(acl.getBitmask() > currentAclLevel)
						 currentAclLevel = acl.getBitmask();
				 }
				 
			 }else if (AccessControl.AccessControlType.ROLE.equals(acl.getEntityType())){
				 if (user.isInRole(acl.getEntityId())){
					 if(acl.getBitmask() > currentAclLevel)
						 currentAclLevel = acl.getBitmask();
				 } 
			 }
		}
		
		// Levels are compared as numbers, so a held level at or above the requested one passes. A
		// document with no matching entry stays at NONE, which still satisfies a NONE request.
		return (currentAclLevel >= permission.getValue());
	}
}
