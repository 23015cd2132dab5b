/*
 * Holds the criteria for a keyword document search: document classes, deletion status, owner and
 * template ids, a date range, and lists of target group and company ids. Both constructors set the
 * deletion status to NOT_DELETED; the two-argument one also sets the owner id and the keyword.
 */
package net.torterex.selfservice.filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torterex.selfservice.data.BaseDocument;

public final class DocumentSearchFilter {
	
	/**
	 * A separate enum from DocumentFilter.DeletionStatus with the same constant names; values of
	 * one type cannot be passed where the other is expected.
	 */
	public enum DeletionStatus {
		DELETED,
		NOT_DELETED,
		ALL
	}
	
	/**
	 * Adding the same class twice keeps a single entry.
	 */
	private Set<Class<? extends BaseDocument>> documentTypes = new HashSet<>();
	private DeletionStatus deletionStatus;
	
	private String documentOwnerId;
	private String documentTemplateId;
	private String searchKeyword;
	private Date dateFrom;
	private Date dateTo;
	/**
	 * These two lists have no setter or add method; callers fill them through the getters, which
	 * return these same list objects.
	 */
	private List<String> targetgroupIds = new ArrayList<>();
	private List<String> companyIds = new ArrayList<>();
	

	
	public DocumentSearchFilter() {
		this.deletionStatus = DeletionStatus.NOT_DELETED;
	}
	
	public DocumentSearchFilter(String userId, String keyword) {
		this.deletionStatus = DeletionStatus.NOT_DELETED;
		this.documentOwnerId = userId;
		this.searchKeyword = keyword;
	}
	
	public void addDocumentType(Class<? extends BaseDocument> classType) {
		documentTypes.add(classType);
	}

	public Set<Class<? extends BaseDocument>> getDocumentTypes() {
		return documentTypes;
	}

	public DeletionStatus getDeletionStatus() {
		return deletionStatus;
	}

	public void setDeletionStatus(DeletionStatus deletionStatus) {
		this.deletionStatus = deletionStatus;
	}

	public String getDocumentOwnerId() {
		return documentOwnerId;
	}

	public void setDocumentOwnerId(String documentOwnerId) {
		this.documentOwnerId = documentOwnerId;
	}

	public String getSearchKeyword() {
		return searchKeyword;
	}

	public void setSearchKeyword(String searchKeyword) {
		this.searchKeyword = searchKeyword;
	}

	public String getDocumentTemplateId() {
		return documentTemplateId;
	}

	public void setDocumentTemplateId(String documentTemplateId) {
		this.documentTemplateId = documentTemplateId;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public List<String> getTargetgroupIds() {
		return targetgroupIds;
	}

	public List<String> getCompanyIds() {
		return companyIds;
	}

}
