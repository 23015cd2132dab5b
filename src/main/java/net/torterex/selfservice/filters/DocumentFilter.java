/*
 * Collects the criteria for a document lookup: which document classes to include, a deletion
 * status, several owner and template ids, a signed-only flag, and created, modified, completed and
 * signing-completed date ranges. Callers add at least one document type, set one or more ids or
 * the signed flag, and call validate before the filter is used. getExternalDocumentTypes narrows
 * the chosen types to the three classes it names. Every date and id starts null, and the deletion
 * status starts at NOT_DELETED.
 */
package net.torterex.selfservice.filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.util.StringUtil;

public class DocumentFilter {
	
	public enum DeletionStatus {
		DELETED,
		NOT_DELETED,
		ALL
	}
	
	/**
	 * A HashSet of classes, so adding the same class twice keeps one entry, and iteration order is
	 * not fixed.
	 */
	private Set<Class<? extends BaseDocument>> documentTypes = new HashSet<>();
	
	private DeletionStatus deletionStatus;
	
	private String ownerId;
	private String companyId;

	private String formTemplateId;
	private String caseTemplateId;
	private String organizationId;
	private String targetgroupId;
	private Date createdDateFrom;
	private Date createdDateTo;
	private Date modifiedDateFrom;
	private Date modifiedDateTo;
	private Date completedDateFrom;
	private Date completedDateTo;
	private boolean isSigned = false;
	
	private Date signingCompletedDateFrom;
	private Date signingCompletedDateTo;
	
	public DocumentFilter() {
		super();
		// Starts at NOT_DELETED instead of null, so callers that never set it still get a defined
		// status.
		deletionStatus = DeletionStatus.NOT_DELETED;
	}


	
	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getFormTemplateId() {
		return formTemplateId;
	}

	public void setFormTemplateId(String formTemplateId) {
		this.formTemplateId = formTemplateId;
	}

	public String getCaseTemplateId() {
		return caseTemplateId;
	}

	public void setCaseTemplateId(String caseTemplateId) {
		this.caseTemplateId = caseTemplateId;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}



	/**
	 * Never returns false: it either returns true or throws IllegalArgumentException. Document
	 * types are checked first. Then the signed flag alone is enough; otherwise at least one of the
	 * six ids must pass StringUtil.isValid. The date ranges play no part.
	 */
	public boolean validate() throws IllegalArgumentException {
		if (documentTypes.isEmpty()) {
			throw new IllegalArgumentException("No document type has been selected for the filter");
		}
		// Example: one type added and setSigned(true) with every id null returns true; the same
		// filter with the flag false throws.
		if (isSigned()) {
			return true;
		} else {
			// The ids are checked in the order ownerId, companyId, formTemplateId, caseTemplateId,
			// organizationId, targetgroupId, and the first valid one ends the loop.
			String[] lookupIds = {ownerId, companyId, formTemplateId, caseTemplateId, organizationId, targetgroupId};
			for(String id : lookupIds) {
				if (StringUtil.isValid(id)) {
					return true;
				}
			}
						
			throw new IllegalArgumentException("No lookup type has been defined. Use ownerId, companyId, casetemplateId, formtemplate, organizationId or targetgroupId");
		}
	}

	public Set<Class<? extends BaseDocument>> getDocumentTypes() {
		return documentTypes;
	}
	
	public void addDocumentType(Class<? extends BaseDocument> classType) {
		documentTypes.add(classType);
	}

	public DeletionStatus getDeletionStatus() {
		return deletionStatus;
	}

	public void setDeletionStatus(DeletionStatus deletionStatus) {
		this.deletionStatus = deletionStatus;
	}

	public String getTargetgroupId() {
		return targetgroupId;
	}

	public void setTargetgroupId(String targetgroupId) {
		this.targetgroupId = targetgroupId;
	}

	public Date getCreatedDateFrom() {
		return createdDateFrom;
	}

	public void setCreatedDateFrom(Date createdDateFrom) {
		this.createdDateFrom = createdDateFrom;
	}

	public Date getCreatedDateTo() {
		return createdDateTo;
	}

	public void setCreatedDateTo(Date createdDateTo) {
		this.createdDateTo = createdDateTo;
	}

	public Date getModifiedDateFrom() {
		return modifiedDateFrom;
	}

	public void setModifiedDateFrom(Date modifiedDateFrom) {
		this.modifiedDateFrom = modifiedDateFrom;
	}

	public Date getModifiedDateTo() {
		return modifiedDateTo;
	}

	public void setModifiedDateTo(Date modifiedDateTo) {
		this.modifiedDateTo = modifiedDateTo;
	}



	public Date getCompletedDateFrom() {
		return completedDateFrom;
	}



	public void setCompletedDateFrom(Date completedDateFrom) {
		this.completedDateFrom = completedDateFrom;
	}



	public Date getCompletedDateTo() {
		return completedDateTo;
	}



	public void setCompletedDateTo(Date completedDateTo) {
		this.completedDateTo = completedDateTo;
	}



	public Date getSigningCompletedDateFrom() {
		return signingCompletedDateFrom;
	}



	public void setSigningCompletedDateFrom(Date signingCompletedDateFrom) {
		this.signingCompletedDateFrom = signingCompletedDateFrom;
	}



	public Date getSigningCompletedDateTo() {
		return signingCompletedDateTo;
	}



	public void setSigningCompletedDateTo(Date signingCompletedDateTo) {
		this.signingCompletedDateTo = signingCompletedDateTo;
	}



	public boolean isSigned() {
		return isSigned;
	}



	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}



	/**
	 * Builds a new list on each call, so changing it does not touch the filter. The match uses
	 * equals on the exact class, so a subclass of one of the three named classes is left out. The
	 * list order follows the HashSet and is not fixed.
	 */
	public List<Class<? extends BaseDocument>> getExternalDocumentTypes() {
		List<Class<? extends BaseDocument>> list = new ArrayList<>();
		for(Class<? extends BaseDocument> clazz : documentTypes) {
			if (clazz.equals(ApplicationForm.class) || clazz.equals(Attachment.class) || clazz.equals(CompletedFormDocument.class)) {
				list.add(clazz);
			}
		}
		return list;
	}
	
	
}
