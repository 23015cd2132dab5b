/*
 * Builds a GDF case from a self-service form case, for sending to a remote organization, and fills
 * in its parties. createCaseType finds the form template, matches it by name to a remote case
 * template, and starts from that template's initiation data. It then sets subject, numbers,
 * category and metadata, with setMetaData copying the form's own metadata through
 * GDFMetadata.setMetadata. setCaseTypeACL is called on its own and sets the involved party, the
 * creator and, when none is set, the responsible employee.
 */
package net.torterex.selfservice.gdf.helpers;

import java.util.List;

import net.torterex.gdf.data.ACLDocumentRefType;
import net.torterex.gdf.data.CaseTemplateType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.CategoryRefType;
import net.torterex.gdf.data.ClientBaseRefType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.NameType;
import net.torterex.gdf.data.UserPrincipal;
import net.torterex.gdf.data.UserRefType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.RestHelper;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.StringUtil;

public class RESTCase {
	
	/**
	 * Throws SelfServiceException when the case has no form or its template is unknown, and
	 * GoProDataStoreException when no remote case template matches the name.
	 */
	public static CaseType createCaseType(Organization targetOrganization, FormCase fc) throws GoProDataStoreException, SelfServiceException {

		ApplicationForm form = fc.getApplicationForm();
		if (form == null) {
			throw new SelfServiceException("The application form for the case is missing.");
		}

		// Find the form template
		FormTemplate formTemplate = FormService.getFormTemplate(fc.getFormtemplateId(), false);
		if (formTemplate == null) {
			throw new SelfServiceException("The form template for the Form Case was not found!");
		}

		// Name of the Case Template
		String formTemplateName = formTemplate.getExtendedData() != null ? formTemplate.getExtendedData().getGoproAlias() : null;
		// The template's GoPro alias wins over its subject whenever the alias is valid.
		if (!StringUtil.isValid(formTemplateName)) {
			formTemplateName = formTemplate.getSubject();
		}

		// Go over case templates
		List<CaseTemplateType> caseTemplateList = RestHelper.getCaseTemplates(targetOrganization);
		String templateId = getCaseTemplateId(caseTemplateList, formTemplateName);
		if (templateId == null) {
			throw new GoProDataStoreException(String.format("The Case Template \"%s\" was not found in the remote GoPro.", formTemplateName));
		}

		// The returned initiation data already carries the case template's defaults, so the later
		// steps only override fields.
		CaseType myCase = (CaseType) RestHelper.getDocumentInitiationData(targetOrganization, 1005, null, templateId);
		FormTemplateExtras ext = formTemplate.getExtendedData();
		// The case template's subject is kept only when the extras ask for it and the template
		// actually supplies one; otherwise the form case subject is used.
		if (ext != null && ext.isGoproSubject() && StringUtil.isValid(myCase.getSubject())) {
			// keep the subject from the case template
		}
		else {
			myCase.setSubject(fc.getSubject());
		}		
		myCase.setBody("");
		// number point to getGoProCaseNumber()
		if (StringUtil.isValid(fc.getGoProCaseNumber())) {
			// A known GoPro case number is used as both case number and document number; otherwise
			// the case number is blanked.
			myCase.setCaseNumber(fc.getGoProCaseNumber());
			myCase.setDocumentNumber(fc.getGoProCaseNumber());
		} else {
			myCase.setCaseNumber("");
		}
		// Default to the Self Service category
		if (myCase.getCategory() == null) {
			// The category fallback applies only when the template gave none, and the ID is reset
			// to GoProNullID in this same branch.
			CategoryRefType category = new CategoryRefType();
			category.setName("Self Service");
			myCase.setCategory(category);
			myCase.setID(GDFDataHelper.GoProNullID);
		}

		// Set Meta data values
		MetaDataType mt = new MetaDataType();
		mt.setName("SelfServiceCaseNumber");
		mt.setValueType(MetaValueType.STRING);
		mt.setValue(fc.getReferenceNumber());
		myCase.addMetaDataEntry(mt);

		// Set Agent
		if (formTemplate.getExtendedData() != null && StringUtil.isValid(formTemplate.getExtendedData().getGoproAgent())) {
			MetaDataType ma = new MetaDataType();
			ma.setName("$GoProWebServicesAgent");
			ma.setValueType(MetaValueType.STRING);
			ma.setValue(formTemplate.getExtendedData().getGoproAgent());
			myCase.addMetaDataEntry(ma);
		}

		// Aðgangur/Sensitive personal
		myCase.setPersonalSensitive(fc.isPersonalSensitive());

		// Runs after the SelfServiceCaseNumber and agent entries are added, so form metadata with
		// the same key, ignoring case or hyphens, overwrites that entry instead of adding another.
		setMetaData(myCase, form);
		return myCase;
	}

	/**
	 * Reloads the stored form by id and throws if it is not an ApplicationForm. After copying the
	 * form's metadata, it appends SelfServiceId and CommunityId, both set to the form's case id.
	 */
	private static void setMetaData(CaseType caseType, ApplicationForm form) throws SelfServiceException {
		ExternalDocument appForm = CaseService.getExternalDocument(form.getId(), false);
		if (appForm instanceof ApplicationForm) {
			GDFMetadata.setMetadata(appForm, caseType);
			MetaDataType mt = new MetaDataType();
			mt.setName("SelfServiceId");
			mt.setValueType(MetaValueType.STRING);
			mt.setValue(form.getCaseId());
			caseType.addMetaDataEntry(mt);
			MetaDataType mt2 = new MetaDataType();
			mt2.setName("CommunityId");
			mt2.setValueType(MetaValueType.STRING);
			mt2.setValue(form.getCaseId());
			caseType.addMetaDataEntry(mt2);
		} else {
			throw new SelfServiceException("The application form for the Case for not found!");
		}
	}

	/**
	 * The first case template whose subject equals the name, ignoring case, wins; the result is
	 * null when none does.
	 */
	private static String getCaseTemplateId(List<CaseTemplateType> caseTemplateList, String formTemplateName) {
		for (CaseTemplateType caseTemplate : caseTemplateList) {
			if (formTemplateName.equalsIgnoreCase(caseTemplate.getSubject())) {
				return caseTemplate.getID();
			}
		}
		return null;
	}


	/****************************************************************************************************************************************************************
	 * ACL
	 ****************************************************************************************************************************************************************/

	public static void setCaseTypeACL(CaseType caseType, User user, UserPrincipal up, GoProClientBaseReference ref, Organization destination) {
		// Set the involved party
		ClientBaseRefType clientRef = new ClientBaseRefType();
		// The involved party points at the user's GoPro client record by its ID and shows the
		// user's full name; createdBy gets only a name.
		clientRef.setID(ref.getGoproId());
		clientRef.setName(user.getFullname());
		caseType.setInvolvedParty(clientRef);

		// CreatedBy - Creates a new UserRefType
		UserRefType userRef = new UserRefType();
		userRef.setName(user.getFullname());
		caseType.setCreatedBy(userRef);

		// Default responsible employee
		if (caseType.getResponsibleEmployee() == null) {
			boolean setDefaultResponsible = true;
			if (RemoteGoPro.GoPro.GOPRO_PORTAL.equals(destination.getEndpoint().getGoproType())) {
				// Only when the case has no organization unit
				setDefaultResponsible = caseType.getOrganizationUnit() == null;
			}

			if (setDefaultResponsible) {
				ACLDocumentRefType acl = new ACLDocumentRefType();
				// The default is the principal's user profile, named as "first last".
				acl.setID(up.getUserProfile().getID());
				NameType nt = up.getUserProfile().getName();
				acl.setName(nt.getFirstName() + " " + nt.getLastName());
				caseType.setResponsibleEmployee(acl);
			}
		}
	}

}
