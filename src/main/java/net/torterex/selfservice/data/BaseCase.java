/*
 * Holds the state shared by case types: header fields, signing and sending flags, the ordered
 * status flow, subdocuments and access control entries. loadInstance fills the fields from a
 * database row, getStatus and isLocked resolve the current step against the flow, and getBaseXml
 * extends the inherited XML with all of this, nesting each subdocument's XML and finishing with
 * the status flow. Subclasses supply the visible subdocument count and the check-out rule, and
 * JSON carries a _type property naming the concrete class.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

/**
 * Jackson writes the subtype name FormCase or Case into _type and uses it to pick the class when
 * reading; visible=true also passes that property on to the bean.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "_type", visible = true)
@JsonSubTypes( {
	@JsonSubTypes.Type(value = FormCase.class, name = "FormCase" ),
	@JsonSubTypes.Type(value = net.torterex.selfservice.data.Case.class, name = "Case" )
})
public abstract class BaseCase extends BaseDocument implements IAccessControlled {
	protected String createdById, caseTemplateId, organizationId, goproId, goproAlias, goproCaseNumber, referenceNumber;
	protected String statusId, subject, body, statusText, completedById, modifiedById;
	protected long dateCompleted;
	protected boolean isSent, isSigned = false, isSignaturePending = false, isReOpened = false, isPersonalSensitive = false;
	// subDocumentCount is a fallback stored count, used only while subDocuments is empty.
	protected int responseCount = 0, subDocumentCount = 0;
	protected LinkedList<StatusListItem> caseFlow = new LinkedList<>();
	protected StatusListItem status = null;
	protected String contactId = null, companyId = null;
	protected java.util.List<AccessControl> accessControlList = new ArrayList<>();
	protected java.util.List<SubDocument> subDocuments = new ArrayList<>();
	
	// Fills inherited and own fields straight from the row without calling a super loader; created
	// and modified must be non-null or getTime() throws, while a null completed leaves
	// dateCompleted unchanged. goproAlias and statusText are not read here and keep whatever was
	// set elsewhere.
	public void loadInstance(ResultSet rs) throws SQLException {
		documentId = rs.getString("case_id");
		
		createdById = rs.getString("createdby_id");
		caseTemplateId = rs.getString("casetemplate_id");
		organizationId = rs.getString("organization_id");
		contactId = rs.getString("contact_id");
		companyId = rs.getString("company_id");
		goproId = rs.getString("gopro_id");
		goproCaseNumber = rs.getString("gopro_casenumber");
		referenceNumber = rs.getString("reference_number");
		statusId = rs.getString("status_id");
		subject = rs.getString("subject");
		body = rs.getString("body");
		isSent = rs.getInt("is_sent")==1;
		isSigned = rs.getInt("is_signed")==1;
		isSignaturePending = rs.getInt("is_signaturepending")==1;
		isReOpened = rs.getInt("is_reopened")==1;
		isPersonalSensitive = rs.getInt("is_sensitive")==1;
		responseCount = rs.getInt("responsecount");
		isDeleted = rs.getInt("is_deleted")==1;
		
		dateCreated = rs.getTimestamp("created").getTime();
		dateModified = rs.getTimestamp("modified").getTime();
		Timestamp tsCompleted = rs.getTimestamp("completed");
		if (tsCompleted!=null) this.dateCompleted = tsCompleted.getTime(); 
		modifiedById = rs.getString("modifiedby_id");
		completedById = rs.getString("completedby_id");
	}
	
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setStatus(StatusListItem status) {
		this.status = status;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	public String getCreatedById() {
		return this.createdById;
	}

	public void setCreatedById(String userId) {
		this.createdById = userId;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getCaseTemplateId() {
		return caseTemplateId;
	}

	public void setCaseTemplateId(String caseTemplateId) {
		this.caseTemplateId = caseTemplateId;
	}
	
	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	
	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public boolean isSent() {
		return isSent;
	}

	public void setSent(boolean isSent) {
		this.isSent = isSent;
	}
	
	public boolean isPersonalSensitive() {
		return isPersonalSensitive;
	}

	public void setPersonalSensitive(boolean isPersonalSensitive) {
		this.isPersonalSensitive = isPersonalSensitive;
	}

	public boolean isSigned() {
		return isSigned;
	}

	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}
	
	public boolean isSignaturePending() {
		return isSignaturePending;
	}

	public void setSignaturePending(boolean isSignaturePending) {
		this.isSignaturePending = isSignaturePending;
	}

	public boolean isReOpened() {
		return isReOpened;
	}

	public void setReOpened(boolean isReOpened) {
		this.isReOpened = isReOpened;
	}

	public String getGoProId() {
		return goproId;
	}

	public void setGoProId(String goProId) {
		this.goproId = goProId;
	}

	// An explicitly set status wins; otherwise the caseFlow item whose id equals statusId is
	// returned, e.g. flow A,B,C with statusId B gives B, and a null statusId or no match gives
	// null.
	public StatusListItem getStatus() {
		if (status!=null) return status;
		for (StatusListItem sli : caseFlow) {
			if (sli.getId().equals(this.statusId)) return sli;
		}
		return null;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}
	
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getGoProAlias() {
		return goproAlias;
	}

	public void setGoProAlias(String goProAlias) {
		this.goproAlias = goProAlias;
	}

	public String getGoProCaseNumber() {
		return goproCaseNumber;
	}

	public void setGoProCaseNumber(String goproCaseNumber) {
		this.goproCaseNumber = goproCaseNumber;
	}

	public long getDateCompleted() {
		return dateCompleted;
	}

	public void setDateCompleted(long dateCompleted) {
		this.dateCompleted = dateCompleted;
	}

	public String getCompletedById() {
		return completedById;
	}

	public void setCompletedById(String completedById) {
		this.completedById = completedById;
	}

	public String getModifiedById() {
		return modifiedById;
	}

	public void setModifiedById(String modifiedById) {
		this.modifiedById = modifiedById;
	}

	public java.util.List<SubDocument> getSubDocuments() {
		return subDocuments;
	}

	public void addSubDocument(SubDocument doc) {
		subDocuments.add(doc);
	}

	public LinkedList<StatusListItem> getCaseFlow() {
		return caseFlow;
	}

	public void setCaseFlow(LinkedList<StatusListItem> caseFlow) {
		this.caseFlow = caseFlow;
	}
	
	// The loaded list size wins when it is non-empty, otherwise the stored count is used: a count
	// of 5 with no loaded documents gives 5, and with two loaded documents gives 2.
	public int getSubDocumentCount() {
		if (subDocuments.size()>0) return getSubDocuments().size();
		return subDocumentCount;
	}

	public void setSubDocumentCount(int documentCount) {
		this.subDocumentCount = documentCount;
	}
	
	public int getResponseCount() {
		return responseCount;
	}

	public abstract int getVisibleSubdocumentCount();
	public abstract boolean isCheckOutRequired();
	
	// Any non-null companyId, including an empty string, makes this a company case.
	public boolean isCompanyCase() {
		return (companyId!=null);
	}
	
	// Locked only when the resolved status carries the LOCKED state; no resolvable status means
	// unlocked.
	public boolean isLocked() {
		StatusListItem status = this.getStatus();
		if (status!=null) {
			return StatusListItem.Status.LOCKED.equals(status.getStatus());
		} 
		return false;
	}

	@Override
	public java.util.List<AccessControl> getAccessControlList() {
		return accessControlList;
	}
	
	// Builds a new list on each call, keeping only subdocuments that are Memo instances, in their
	// stored order.
	public java.util.List<Memo> getMemos() {
		java.util.List<Memo> memoList = new ArrayList<>();
		for (SubDocument doc : subDocuments) {
			if (doc instanceof Memo) memoList.add((Memo)doc);
		}
		return memoList;
	}
	
	@Override
	@JsonIgnore @JsonbTransient
	protected Element getBaseXml(String rootName) {
		// The root's type attribute holds the runtime class's simple name, which tells a FormCase
		// from a Case in the output.
		Element el = super.getBaseXml(rootName);
		el.addAttribute("type", this.getClass().getSimpleName());
		
		Dom4JUtil.addElement(el, "subject", subject);
		Dom4JUtil.addElement(el, "organization_id", organizationId);
		Dom4JUtil.addElement(el, "casetemplate_id", caseTemplateId);
		Dom4JUtil.addElement(el, "user_id", createdById);
		// String.valueOf turns a null modifier id into the text null, unlike the other fields,
		// which are passed as they are.
		Dom4JUtil.addElement(el, "modifiedby_id", String.valueOf(modifiedById));
		Dom4JUtil.addElement(el, "gopro_id", goproId);
		Dom4JUtil.addElement(el, "company_id", companyId);
		Dom4JUtil.addElement(el, "casenumber", goproCaseNumber);
		Dom4JUtil.addElement(el, "refnumber", referenceNumber);
		Dom4JUtil.addElement(el, "is_sent", String.valueOf(isSent));
		Dom4JUtil.addElement(el, "is_signed", String.valueOf(isSigned));
		Dom4JUtil.addElement(el, "is_signaturepending", String.valueOf(isSignaturePending));
		Dom4JUtil.addElement(el, "is_reopened", String.valueOf(isReOpened));
		Dom4JUtil.addElement(el, "responsecount", String.valueOf(responseCount));
		Dom4JUtil.addElement(el, "is_companycase", String.valueOf(isCompanyCase()));
		Dom4JUtil.addElement(el, "is_locked", String.valueOf(isLocked()));
		Dom4JUtil.addElement(el, "is_sensitive", String.valueOf(isPersonalSensitive));
		Dom4JUtil.addElement(el, "status_id", statusId);
		// Uses the status field, not getStatus(), so a status found only through caseFlow adds no
		// status element unless a non-empty statusText is set.
		if (status!=null) {
			Dom4JUtil.addElement(el, "status", status.getSubject());
		} else if (statusText!=null && !statusText.equals("")){
			Dom4JUtil.addElement(el, "status", statusText);
		}
		
		// Completion details appear only for a sent case with a completion stamp above zero.
		if (isSent && dateCompleted>0) {
			el.addElement("completed").setText(LocaleUtil.formatDateShort(dateCompleted));
			el.addElement("completed_alt").setText(LocaleUtil.formatDate(dateCompleted));
			Dom4JUtil.addElement(el, "completedby_id", completedById);
		}
		if (body!=null) {
			// Each newline in the body becomes a <br/> tag inside the CDATA text.
			Dom4JUtil.addCDATAElement(el, "body", body.replaceAll("\\n", "<br/>"));
		}
		if (subDocuments.size()>0) {
			Element subEl = el.addElement("documents");
			for (SubDocument subDoc : subDocuments) {
				subEl.add(subDoc.getXml());
			}
		}
		// The access control entries and then the status flow are added last, after the nested
		// documents.
		setACLXml(el, accessControlList);
		this.createCaseFlowElement(el);
		
		return el;
	}
	
	// Writes one status element per flow item in flow order: items before the one matching
	// statusId get process done, the match is selected and current, and later items are
	// unfinished; if nothing matches, every item is done.
	private void createCaseFlowElement(Element root) {
		if (caseFlow != null && caseFlow.size() > 0) {
			Element elStatus = root.addElement("statusflow");
			String lastStatus = "";
			String previous = "";
			boolean proceessDone = true;
			for (StatusListItem listItem : caseFlow) {
				Element els = elStatus.addElement("status");
				els.setText(listItem.getSubject());		
				if (listItem.getId().equals(this.statusId)){
					els.addAttribute("selected", "true");
					els.addAttribute("process", "current");
					proceessDone = false;
				} else {
					if (proceessDone) {
						els.addAttribute("process", "done");
					}
					else {
						els.addAttribute("process", "unfinished");
					}
				}
				
				
				// Each element after the first names the previous item's subject in laststatus and
				// that item's process value in previous: for flow A,B,C at B, B gets laststatus A
				// and previous done, and C gets laststatus B and previous current; an empty
				// subject on one item leaves the next without laststatus.
				if (!"".equals(lastStatus)) els.addAttribute("laststatus", lastStatus);
				if (!"".equals(previous)) {
					els.addAttribute("previous", previous);
				}
				previous = els.attributeValue("process");
				
				lastStatus = listItem.getSubject();
			}
		}
	}
}
