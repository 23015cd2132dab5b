/*
 * Static front for case, sub-document, template, checkout and access-control operations, each
 * forwarding to the case engine obtained through BaseService. Apart from one method, every call
 * passes its arguments and results straight through, so behaviour on missing ids or null input is
 * decided by the engine. The exception is createSubDocument, which virus-scans attachments before
 * the engine stores them. BrokerRouter uses getCase and getSubDocument to load documents whose
 * GoPro id it has just learned.
 */
package net.torterex.selfservice.services;

import java.util.Hashtable;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.CaseList;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.CheckoutTicket;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.IAccessControlled;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.filters.CaseListFilter;

/**
 * Declares no state, and every method is static, so callers use the class directly without an
 * instance.
 */
public class CaseService extends BaseService {

	public static final void createCase(BaseCase bc) throws SelfServiceException, CaseException {
		CaseEngine().createCase(bc);
	}

	/**
	 * BrokerRouter calls this with the document id confirmed by the broker and then sets the GoPro
	 * id on the returned case.
	 */
	public static final BaseCase getCase(String caseId) throws SelfServiceException {
		return CaseEngine().getCase(caseId);
	}
	
	/**
	 * Looks up a case by the destination id recorded after routing; the organization id is passed
	 * to the engine along with it.
	 */
	public static final BaseCase getCaseByGoProId(String goproDocumentId, String organizationId) throws SelfServiceException {
		return CaseEngine().getCaseByGoProId(goproDocumentId, organizationId);
	}

	/**
	 * The includeStream flag is passed through; BrokerRouter passes false because it only changes
	 * the GoPro id.
	 */
	public static SubDocument getSubDocument(String documentId, boolean includeStream) throws SelfServiceException {
		return CaseEngine().getSubDocument(documentId, includeStream);
	}

	public static SubDocument getSubDocumentByGoProId(String goproDocumentId) throws SelfServiceException {
		return CaseEngine().getSubDocumentByGoProId(goproDocumentId);
	}

	/**
	 * The scan runs first, so if VirusScanService throws, the engine never receives the
	 * attachment. Sub documents that are not Attachment instances are stored without a scan.
	 */
	public static void createSubDocument(SubDocument doc) throws CaseException, SelfServiceException {
		if (doc instanceof Attachment) {
			VirusScanService.virusScan((Attachment) doc);
		}
		
		CaseEngine().createSubDocument(doc);
	}

	public static List<BaseCase> getCases() throws SelfServiceException {
		return CaseEngine().getCases();
	}

	/**
	 * One of three getCases overloads: none filters nothing here, the userId form narrows by user,
	 * and the filtered form returns a CaseList rather than a plain list.
	 */
	public static List<BaseCase> getCases(String userId) throws SelfServiceException {
		return CaseEngine().getCases(userId);
	}

	public static CaseList getCases(String userId, CaseListFilter filter) throws SelfServiceException {
		return CaseEngine().getCases(userId, filter);
	}
	
	public static List<FormCase> getCasesByFormTemplate(String userId, String templateId) throws SelfServiceException {
		return CaseEngine().getCasesByFormTemplate(userId, templateId);
	}

	public static List<FormCase> getCasesByFormTemplate(String templateId) throws SelfServiceException {
		return CaseEngine().getCasesByFormTemplate(templateId);
	}

	/**
	 * Takes the template id before the user id, the reverse of getCasesByFormTemplate(userId,
	 * templateId), so swapped arguments still compile.
	 */
	public static List<BaseCase> getCasesByCaseTemplate(String templateId, String userId) throws SelfServiceException {
		return CaseEngine().getCasesByCaseTemplate(templateId, userId);
	}
	
	public static List<BaseCase> getCasesByOrganization(String organizationId) throws SelfServiceException {
		return CaseEngine().getCasesByOrganization(organizationId);
	}

	public static List<BaseCase> getCasesByCompany(String companyId) throws SelfServiceException {
		return CaseEngine().getCasesByCompany(companyId);
	}

	public static ExternalDocument getExternalDocument(String documentId, boolean includeStream) throws SelfServiceException {
		return CaseEngine().getExternalDocument(documentId, includeStream);
	}

	public static Email getEmail(String documentId, boolean includeStream) throws SelfServiceException {
		return CaseEngine().getEmail(documentId, includeStream);
	}

	public static void updateCase(BaseCase bc) throws CaseException, SelfServiceException {
		CaseEngine().updateCase(bc);
	}

	/**
	 * Declares SaveConflictException as well as CaseException, letting callers tell a conflicting
	 * save apart from other case errors.
	 */
	public static void updateSubDocument(SubDocument doc) throws CaseException, SaveConflictException, SelfServiceException {
		CaseEngine().updateSubDocument(doc);
	}

	/**
	 * A separate engine call from updateSubDocument, so a status change goes through its own path.
	 */
	public static void updateSubdocumentStatus(SubDocument doc) throws SelfServiceException {
		CaseEngine().updateSubdocumentStatus(doc);
	}

	public static List<SubDocument> getCaseDocuments(String caseId, boolean includeStream) throws SelfServiceException {
		return CaseEngine().getCaseDocuments(caseId, includeStream);
	}

	public static void deleteSubDocument(String documentId) throws CaseException, SaveConflictException, SelfServiceException {
		CaseEngine().deleteSubDocument(documentId);
	}

	public static void deleteCase(String caseId) throws CaseException, SaveConflictException, SelfServiceException {
		CaseEngine().deleteCase(caseId);
	}

	public static Hashtable<String, String> getCaseTypesInUse(String userId) throws SelfServiceException {
		return CaseEngine().getCaseTypesInUse(userId);
	}
	
	public static List<SubDocument> getSubdocuments(String userId) throws SelfServiceException {
		return CaseEngine().getSubdocuments(userId);
	}
	
	public static void createCaseTemplate(CaseTemplate ct) throws CaseException, SelfServiceException {
		CaseEngine().createCaseTemplate(ct);
	}

	public static void updateCaseTemplate(CaseTemplate ct) throws CaseException, SelfServiceException {
		CaseEngine().updateCaseTemplate(ct);
	}

	public static CaseTemplate getCaseTemplate(String caseTemplateId) throws SelfServiceException {
		return CaseEngine().getCaseTemplate(caseTemplateId);
	}

	public static List<CaseTemplate> getCaseTemplates() throws SelfServiceException {
		return CaseEngine().getCaseTemplates();
	}
	
	public static List<CaseTemplate> getPrimaryCaseTemplates() throws SelfServiceException {
		return CaseEngine().getPrimaryCaseTemplates();
	}

	public static void deleteCaseTemplate(String caseTemplateId) throws CaseException, SelfServiceException {
		CaseEngine().deleteCaseTemplate(caseTemplateId);
	}

	/**
	 * The copyResponseDocuments flag is passed to the engine, and the engine's String result is
	 * returned as is.
	 */
	public static String cloneCase(String caseId, boolean copyResponseDocuments) throws SelfServiceException, CaseException {
		return CaseEngine().cloneCase(caseId, copyResponseDocuments);
	}
	
	/**
	 * Checkout is tied to a user id, while checkInDocument takes only the document id and reports
	 * its outcome as a boolean.
	 */
	public static CheckoutTicket checkOutDocument(String documentId, String userId) throws SelfServiceException {
		return CaseEngine().checkOutDocument(documentId, userId);
	}
	
	public static boolean checkInDocument(String documentId) throws SelfServiceException {
		return CaseEngine().checkInDocument(documentId);
	}
	
	public static List<SubDocument> getCheckedOutDocuments() throws SelfServiceException {
		return CaseEngine().getCheckedOutDocuments();
	}
	
	/**
	 * Accepts any IAccessControlled document, so cases and sub documents implementing it share one
	 * update path.
	 */
	public static void updateAccessControl(IAccessControlled doc) throws SelfServiceException {
		CaseEngine().updateAccessControl(doc);
	}
	
	public static void createAccessControlEntry(AccessControl acl) throws SelfServiceException {
		CaseEngine().createAccessControlEntry(acl);
	}
	
	public static List<BaseCase> getCasesByParentId(String parentId) throws SelfServiceException {
		return CaseEngine().getCasesByParentId(parentId);
	}
	
	public static void updateCaseStatus(BaseCase bc) throws SelfServiceException {
		CaseEngine().updateCaseStatus(bc);
	}
	
}
