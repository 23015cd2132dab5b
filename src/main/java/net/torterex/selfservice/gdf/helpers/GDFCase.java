/*
 * Builds and reads case documents on the remote document service for self-service form cases.
 * createCaseType is the main path. It resolves the form template's name, finds the case template
 * with that subject, and loads initiation data for that template. It then overwrites subject,
 * body, number, category, status and metadata from the FormCase and its application form.
 * setCaseTypeACL fills in the owner, creator and responsible employee; createCaseType does not
 * call it. getCase and getFolder each fetch one existing document by ID.
 */
package net.torterex.selfservice.gdf.helpers;

import is.hugvit.log.Log;

import java.util.Arrays;

import net.torterex.gdf.data.ACLDocumentRefType;
import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.CategoryRefType;
import net.torterex.gdf.data.ClientBaseRefType;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.FolderType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.NameType;
import net.torterex.gdf.data.UserPrincipal;
import net.torterex.gdf.data.UserRefType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.List;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.GDFLists;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.StringUtil;

public final class GDFCase {
	private final static Log logger = SelfServiceEngine.getLogger();

	/**
	 * Fetches a case by ID without binary data. A service error is logged and treated as not
	 * found, so it returns null, as does an empty result. More than one document throws
	 * GoProDataStoreException, and a document that is not a CaseType logs a warning and returns
	 * null.
	 */
	public static CaseType getCase( DocumentService service, String caseId) throws GoProDataStoreException {
		CaseType caseType = null;
		DocumentFilterType filter = new DocumentFilterType();

		filter.setID( GDFDataHelper.GoProNullID);
		filter.setSubject( "");
		filter.addFilterDocumentID( caseId);
		filter.setLoadBinaryData( false);
		// getCaseType passes the same form type number when it requests case initiation data.
		filter.setDocumentFormType( 1005); 
		DocumentCollectionType coll = null;
		
		try {
			coll = service.getDocuments( filter, DocumentStateType.UNCHANGED);
		} catch ( GdfServiceException ex) {
			logger.error( "Error fetching parent Case: " + ex.getMessage());
		}
		
		if ( ( coll != null ) && ( coll.getDocumentsCount() > 0 ) ) {
			if ( coll.getDocumentsCount() > 1) {
				throw new GoProDataStoreException("More than 1 Case returned, expected only one!");
			}
			DocumentBaseType parentDoc = coll.getDocument( 0);
			if ( !( parentDoc instanceof CaseType ) ) {
				logger.warn( "Parent document is not a Case!");
			} else {
				caseType = ( CaseType) coll.getDocument( 0);
			}
		}		
		return caseType;
	}
	
	/**
	 * Works like getCase, but with form type 1045 and a FolderType check. It returns null on a
	 * service error, on an empty result or for a wrong document type, and throws when more than
	 * one document comes back.
	 */
	public static FolderType getFolder( DocumentService service, String folderId) throws GoProDataStoreException {
		FolderType folderType = null;
		DocumentFilterType filter = new DocumentFilterType();

		filter.setID( GDFDataHelper.GoProNullID);
		filter.setSubject( "");
		filter.addFilterDocumentID( folderId);
		filter.setLoadBinaryData( false);
		filter.setDocumentFormType( 1045); 
		DocumentCollectionType coll = null;
		
		try {
			coll = service.getDocuments( filter, DocumentStateType.UNCHANGED);
		} catch ( GdfServiceException ex) {
			logger.error( "Error fetching Folder: " + ex.getMessage());
		}
		
		if ( ( coll != null ) && ( coll.getDocumentsCount() > 0 ) ) {
			if ( coll.getDocumentsCount() > 1) {
				throw new GoProDataStoreException("More than 1 Folder returned, expected only one!");
			}
			DocumentBaseType parentDoc = coll.getDocument( 0);
			if ( !( parentDoc instanceof FolderType ) ) {
				logger.warn( "Parent document is not a Case!");
			} else {
				folderType = ( FolderType) coll.getDocument( 0);
			}
		}		
		return folderType;
	}
	
	/**
	 * Builds a new, unsaved case from a FormCase. A missing application form or form template
	 * throws SelfServiceException. A missing case template or empty initiation data throws
	 * GoProDataStoreException. Errors from the service calls propagate as GdfServiceException.
	 */
	public final static CaseType createCaseType(DocumentService docService, FormCase fc) throws GoProDataStoreException, GdfServiceException, SelfServiceException {

		// Get the Application Form for this Case.
		ApplicationForm form = fc.getApplicationForm();
		if (form == null) {
			throw new SelfServiceException("The application form for the case is missing.");
		}
		FormTemplate formTemplate = FormService.getFormTemplate(fc.getFormtemplateId(), false);
		if (formTemplate == null) {
			throw new SelfServiceException("The form template for the Form Case was not found!");
		}
		// The template alias wins when it is valid. Otherwise the template subject is used; for
		// example, an empty alias falls back to the subject.
		String formTemplateName = (formTemplate.getExtendedData() != null) ? formTemplate.getExtendedData().getGoproAlias() : null;
		if (!StringUtil.isValid(formTemplateName)) {
			formTemplateName = formTemplate.getSubject();
		}

		// Get the Template document id for the Child Case Type associated with the Form Template on GoPro.
		String templateId = getCaseTemplateId(docService, formTemplateName);

		// Get the Case Initiation Data for the given Case Template.
		CaseType mycase = getCaseType(docService, templateId);

		// Set Subject.
		FormTemplateExtras ext = formTemplate.getExtendedData();
		// The subject from the template is kept only when the extended data asks for it and that
		// subject is valid. In every other case, including missing extended data, the FormCase
		// subject replaces it.
		if (!(ext != null && ext.isGoproSubject() && StringUtil.isValid(mycase.getSubject()))) {
			mycase.setSubject( fc.getSubject());
		}

		// Nullify the body text.
		mycase.setBody("");

		// Set the case number on the document.
		if (StringUtil.isValid(fc.getGoProCaseNumber())) {
			// A valid case number is copied into both the case number and the document number.
			// Otherwise only the case number is blanked, and the document number from the
			// initiation data stays as it was.
			mycase.setCaseNumber(fc.getGoProCaseNumber());
			mycase.setDocumentNumber(fc.getGoProCaseNumber());
		} else {
			mycase.setCaseNumber("");
		}

		// Check if the category on the document is empty.
		if (mycase.getCategory() == null) {
			// Applied only when the template supplied no category. The ID reset happens only on
			// this path.
			CategoryRefType category = new CategoryRefType();

			// Set Self Service category.
			category.setName("Self Service");
			mycase.setCategory(category);

			// Nullify the ID.
			mycase.setID( GDFDataHelper.GoProNullID);
		}

		// Set the Self Service specific meta data.
		MetaDataType mt = new MetaDataType();
		// Records the self-service reference number on the case under a fixed metadata name.
		mt.setName("SelfServiceCaseNumber");
		mt.setValueType(MetaValueType.STRING);
		mt.setValue(fc.getReferenceNumber());
		mycase.addMetaDataEntry(mt);

		// Set the GoPro Webservices Agent if defined.
		if ((formTemplate.getExtendedData() != null) && StringUtil.isValid(formTemplate.getExtendedData().getGoproAgent())) {
			// Added only when the template's extended data names a valid agent, so cases from
			// other templates carry no such entry.
			MetaDataType ma = new MetaDataType();
			ma.setName("$GoProWebServicesAgent");
			ma.setValueType(MetaValueType.STRING);
			ma.setValue(formTemplate.getExtendedData().getGoproAgent());
			mycase.addMetaDataEntry(ma);
		}
		mycase.setPersonalSensitive(fc.isPersonalSensitive());
		
		// Resolve and set the status.
		ListType goproStatusList = GDFDataHelper.getList(docService, GDFLists.CASE_STATUS_LIST);
		// Maps the local status to the remote Case status list. The local item is looked up by the
		// form case's status ID, then matched remotely by its subject first and its alias second.
		// If the local item is missing, nothing happens; if no remote entry matches, a warning is
		// logged and the template's status stays.
		List statusList = ConfigService.getList(StatusList.CASES);
		StatusListItem statusItem = (StatusListItem)statusList.getListItem(fc.getStatusId());
		if (statusItem != null) {
			ListValueType lvt = GDFDataHelper.getListValueType(Arrays.asList(statusItem.getSubject(), statusItem.getAlias()), goproStatusList);
			if (lvt != null) {
				ListValueRefType lStatus = new ListValueRefType();
				lStatus.setID(lvt.getID());
				lStatus.setName(lvt.getName());
				mycase.setStatus(lStatus);
			} else {
				logger.warn("The GoPro Case Template does not have the Case Status: " + statusItem.getSubject());
			}
		}

		// Store Application Form data in case.
		setMetaData(mycase, form);
		GDFMetadata.setMetadata(fc, mycase);
		
		return mycase;
	}
	
	/**
	 * Sets the involved party from the client reference ID and the user's full name, and sets
	 * created-by to that name alone. A responsible employee is set from the principal's profile
	 * only when the case has none. For a portal endpoint, it is also required that no organization
	 * unit is set; for example, a portal case with a unit keeps no default responsible.
	 */
	public final static void setCaseTypeACL(CaseType caseType, User user, UserPrincipal up, GoProClientBaseReference ref, Endpoint endpoint) {
		// Set the Case owner.
		ClientBaseRefType clientRef = new ClientBaseRefType();
		clientRef.setID(ref.getGoproId());
		clientRef.setName(user.getFullname());
		caseType.setInvolvedParty(clientRef);

		// Set Created by.
		UserRefType userRef = new UserRefType();
		userRef.setName(user.getFullname());
		caseType.setCreatedBy(userRef);

		// Set Responsible.
		if (caseType.getResponsibleEmployee() == null) {
			boolean setDefaultResponsible = true;
			if (RemoteGoPro.GoPro.GOPRO_PORTAL.equals(endpoint.getGoproType())) {
				setDefaultResponsible = (caseType.getOrganizationUnit() == null); 
			}
			if (setDefaultResponsible) {
				ACLDocumentRefType acl = new ACLDocumentRefType();
				acl.setID(up.getUserProfile().getID());
				NameType nt = up.getUserProfile().getName();
				// The display name is first name, one space, then last name.
				acl.setName(nt.getFirstName() + " " + nt.getLastName());
				caseType.setResponsibleEmployee(acl);
			}
		}
	}
	
	/**
	 * Reloads the application form by its ID through CaseService and copies its metadata onto the
	 * case. A null or non-ApplicationForm result throws, since instanceof is false for null. The
	 * form's case ID is then stored twice, under SELFSERVICE_ID and under COMMUNITY_ID.
	 */
	public final static void setMetaData(CaseType caseType, ApplicationForm form) throws SelfServiceException {
		// Get the Application Form.
		ExternalDocument appForm = CaseService.getExternalDocument(form.getId(), false);
		if (!(appForm instanceof ApplicationForm)) {
			throw new SelfServiceException("The application form for the Case for not found!");
		}
		// Add all meta data to the Case.
		GDFMetadata.setMetadata(appForm, caseType);

		// Add the unique case ID metadata value
		MetaDataType mt = new MetaDataType();
		mt.setName( GDFDataHelper.SELFSERVICE_ID);
		mt.setValueType(MetaValueType.STRING);
		mt.setValue(form.getCaseId());
		caseType.addMetaDataEntry(mt);

		// Add the unique case ID for Community
		MetaDataType mt2 = new MetaDataType();
		mt2.setName( GDFDataHelper.COMMUNITY_ID);
		mt2.setValueType(MetaValueType.STRING);
		mt2.setValue(form.getCaseId());
		caseType.addMetaDataEntry(mt2);
	}
	
	/**
	 * Requests initiation data with no parent, form type 1005 and the template ID in the category
	 * position. A null or empty collection throws. With several documents the first is used,
	 * unlike GDFDataHelper.getDocumentInitiationData, which requires exactly one.
	 */
	private final static CaseType getCaseType(DocumentService docService, String templateId) throws GdfServiceException, GoProDataStoreException {
		DocumentCollectionType dc = docService.getDocumentInitiationData(null, 1005, templateId);
		if ((dc == null) || (dc.getDocumentsCount() == 0)) {
			throw new GoProDataStoreException("The Document initiation data for the Case is invalid.");
		}
		return (CaseType)dc.getDocument(0);
	}
	
	/**
	 * Looks up headers of case templates whose subject equals caseTypeName and returns the ID of
	 * the first row. No rows throws GoProDataStoreException; several rows log a warning and still
	 * use the first.
	 */
	private final static String getCaseTemplateId(DocumentService docService, String caseTypeName) throws GdfServiceException, GoProDataStoreException {
		DocumentFilterType caseTypeFilter = createCaseTemplateFilter(caseTypeName);
		FlexibleDataSetType fds = docService.getDocumentHeaders(caseTypeFilter);
		if ((fds == null) || (fds.getData().getRowsCount() == 0)) {
			throw new GoProDataStoreException("The Case Template \"" + caseTypeName + "\" does not exists in the remote GoPro.");
		}
		if (fds.getData().getRowsCount() > 1) {
			logger.warn("More than 1 Case Template Types found with the name " + caseTypeName);
		}
		return fds.getData().getRow(0).getID();
	}
	
	/**
	 * Filters non-deleted, non-hidden documents of form type 1033 by an exact "_subject" match.
	 */
	private final static DocumentFilterType createCaseTemplateFilter(String caseTypeName) {
		DocumentFilterType filter = new DocumentFilterType();
		filter.setID( GDFDataHelper.GoProNullID);
		filter.setSubject("");
		filter.setDocumentFormType(1033);
		filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
		filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);

		// Filter on the Case Template subject.
		BinaryFilterExpressionType subjectFilter = new BinaryFilterExpressionType();
		subjectFilter.setPropertyName("_subject");
		subjectFilter.setValue(caseTypeName);
		subjectFilter.setOperator(FilterOperatorType.EQUAL);
		filter.setCustomFilter(subjectFilter);
		return filter;
	}
}
