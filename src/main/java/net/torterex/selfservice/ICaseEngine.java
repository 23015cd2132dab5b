/*
 * Declares the case operations: create, read, update and delete for cases, their sub-documents and
 * case templates, plus document check-out and check-in and access-control entries.
 * EngineFactory.getCaseEngine looks up the implementing class name under this interface's fully
 * qualified name and instantiates it on every call. An implementation therefore needs an
 * accessible no-argument constructor and cannot count on instance state surviving between factory
 * calls. Write methods declare CaseException, and some also declare SaveConflictException.
 */
package net.torterex.selfservice;

import java.util.Hashtable;
import java.util.List;

import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.CaseList;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.CheckoutTicket;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.IAccessControlled;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.filters.CaseListFilter;

/**
 * This interface defines the functionality that is exposed in the Case Engine.
 * This interface can be override to extend functionality. Custom interface
 * classes must inherit this interface class and then be pointed to in the
 * configuration under this interface's fully qualified name.
 * 
 */
public interface ICaseEngine
{
	public void createCase(BaseCase baseCase) throws CaseException, SelfServiceException;

	public void updateCase(BaseCase baseCase) throws CaseException, SelfServiceException;

	/**
	 * deleteCase, updateSubDocument and deleteSubDocument declare SaveConflictException.
	 * createCase and updateCase do not, so callers of those two are not forced to handle it.
	 */
	public void deleteCase(String caseId) throws CaseException, SaveConflictException, SelfServiceException;

	public BaseCase getCase(String caseId) throws SelfServiceException;

	public BaseCase getCaseByGoProId(String goproId, String userId) throws SelfServiceException;

	/**
	 * There are three getCases overloads: all cases, the cases of one user, and a filtered form
	 * that returns a CaseList wrapper instead of a plain List.
	 */
	public List<BaseCase> getCases() throws SelfServiceException;

	public List<BaseCase> getCases(String userId) throws SelfServiceException;

	public CaseList getCases(String userId, CaseListFilter filter) throws SelfServiceException;

	public List<FormCase> getCasesByFormTemplate(String goproId) throws SelfServiceException;

	public List<FormCase> getCasesByFormTemplate(String goproId, String dueToContactId) throws SelfServiceException;

	public List<BaseCase> getCasesByOrganization(String goproId) throws SelfServiceException;

	public List<BaseCase> getCasesByCaseTemplate(String testName, String directionId) throws SelfServiceException;

	/**
	 * The includeObsolete flag, here and on getSubDocument, getExternalDocument and getEmail,
	 * selects whether obsolete records are returned too. getMemo and getSubdocuments take no such
	 * flag.
	 */
	public List<SubDocument> getCaseDocuments(String caseId, boolean includeObsolete) throws SelfServiceException;

	public void createSubDocument(SubDocument subDocument) throws CaseException, SelfServiceException;

	public void updateSubDocument(SubDocument subDocument) throws CaseException, SaveConflictException, SelfServiceException;

	/**
	 * This method is separate from updateSubDocument and declares only SelfServiceException, so a
	 * status change cannot report a CaseException or a save conflict.
	 */
	public void updateSubdocumentStatus(SubDocument subDocument) throws SelfServiceException;
	
	public void deleteSubDocument(String subDocumentId) throws CaseException, SaveConflictException, SelfServiceException;

	public SubDocument getSubDocument(String subDocumentId, boolean includeObsolete) throws SelfServiceException;

	public List<SubDocument> getSubdocuments(String parentDocumentId) throws SelfServiceException;
	
	public SubDocument getSubDocumentByGoProId(String goproId) throws SelfServiceException;

	public ExternalDocument getExternalDocument(String externalDocumentId, boolean includeObsolete) throws SelfServiceException;

	public Memo getMemo(String memoId) throws SelfServiceException;

	public Email getEmail(String emailId, boolean includeObsolete) throws SelfServiceException;

	/**
	 * The result is returned as a Hashtable, which cannot hold null keys or values.
	 */
	public Hashtable<String, String> getCaseTypesInUse(String organizationId) throws SelfServiceException;

	public void createCaseTemplate(CaseTemplate caseTemplate) throws CaseException, SelfServiceException;
	
	public void updateCaseTemplate(CaseTemplate caseTemplate) throws CaseException, SelfServiceException;

	public CaseTemplate getCaseTemplate(String caseTemplateGoProId) throws SelfServiceException;

	public List<CaseTemplate> getCaseTemplates() throws SelfServiceException;

	public void deleteCaseTemplate(String caseTemplateId) throws CaseException, SelfServiceException;

	public String cloneCase(String oldCaseId, boolean includeFitems) throws SelfServiceException, CaseException;

	/**
	 * checkOutDocument returns a CheckoutTicket, while checkInDocument takes a sub-document id and
	 * reports its outcome only as a boolean. getCheckedOutDocuments returns sub-documents.
	 */
	public CheckoutTicket checkOutDocument(String documentId, String userRoED) throws SelfServiceException;

	public boolean checkInDocument(String subDocumentId) throws SelfServiceException;

	public List<SubDocument> getCheckedOutDocuments() throws SelfServiceException;

	public List<BaseCase> getCasesByCompany(String contactRoED) throws SelfServiceException;

	public void updateAccessControl(IAccessControlled accessControlled) throws SelfServiceException;

	public void createAccessControlEntry(AccessControl access) throws SelfServiceException;

	public void purgeContactAccessControl(Contact contact) throws SelfServiceException;

	public List<BaseCase> getCasesByParentId(String parentCaseId) throws SelfServiceException;

	public List<CaseTemplate> getPrimaryCaseTemplates() throws SelfServiceException;
	
	/**
	 * updateCaseStatus stands apart from updateCase and, like updateSubdocumentStatus, declares no
	 * CaseException.
	 */
	public void updateCaseStatus(BaseCase baseCase) throws SelfServiceException;
}
