// Stand-in for the back office client library's CaseType: a case document (form type 1005).
package net.torterex.gdf.data;

import java.util.Date;

public class CaseType extends DocumentType {
	private String _body;
	private Date _startDate;
	private String _caseNumber;
	private String _documentNumber;
	private CategoryRefType _category;
	private CaseTemplateRefType _caseTemplate;
	private boolean _personalSensitive;
	private ClientBaseRefType _involvedParty;
	private UserRefType _createdBy;
	private ACLDocumentRefType _responsibleEmployee;
	private OrganizationUnitRefType _organizationUnit;

	public void setBody(String body) {
		_body = body;
	}

	public void setCreationDate(Date creationDate) {
		_creationDate = creationDate;
	}

	public void setStartDate(Date startDate) {
		_startDate = startDate;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		_modifiedDate = modifiedDate;
	}

	public String getCaseNumber() {
		return _caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		_caseNumber = caseNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		_documentNumber = documentNumber;
	}

	public CategoryRefType getCategory() {
		return _category;
	}

	public void setCategory(CategoryRefType category) {
		_category = category;
	}

	public void setCaseTemplate(CaseTemplateRefType caseTemplate) {
		_caseTemplate = caseTemplate;
	}

	public void setPersonalSensitive(boolean personalSensitive) {
		_personalSensitive = personalSensitive;
	}

	public void setInvolvedParty(ClientBaseRefType involvedParty) {
		_involvedParty = involvedParty;
	}

	public void setCreatedBy(UserRefType createdBy) {
		_createdBy = createdBy;
	}

	public ACLDocumentRefType getResponsibleEmployee() {
		return _responsibleEmployee;
	}

	public void setResponsibleEmployee(ACLDocumentRefType responsibleEmployee) {
		_responsibleEmployee = responsibleEmployee;
	}

	public OrganizationUnitRefType getOrganizationUnit() {
		return _organizationUnit;
	}
}
