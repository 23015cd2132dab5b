/*
 * Represents a case created from a form template. It tracks the template id, shared and primary
 * flags, whether new memos and attachments are allowed, and a parent case id. The inherited
 * subDocuments list holds the application form and the documents generated for it, and the
 * accessors find each one by its runtime type. Building a case from a FormTemplate copies the memo
 * and attachment visibility, the subject and the case flow. The visible-document count and the
 * checkout rule are worked out from the sent, signed, shared and company flags.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * Jackson writes the logical type name into a "_type" property and, being visible, passes it
 * through to the object as well, so subtypes can be told apart when JSON is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "_type", visible=true)
public class FormCase extends BaseCase { 
	public static final String CASETEMPLATE_ID = "00278849E25F336B0000012E156D54D9";
	
	protected String formtemplateId;
	protected boolean isShared = false;
	protected boolean isPrimaryApplication = false;
	/**
	 * Both availability flags default to true. The template constructor overwrites them;
	 * loadInstance does not.
	 */
	protected boolean isNewMemoAvailable=true;
	protected boolean isNewAttachmentAvailable=true;
	protected String parentId;
	
	public FormCase() { 
		
	}
	
	public FormCase(String formtemplateId) {
		this.formtemplateId = formtemplateId;
	}
	
	public FormCase(FormTemplate template) {
		this.formtemplateId = template.getId();
		this.isNewMemoAvailable = template.isMemoVisible();
		this.isNewAttachmentAvailable = template.isAttachmentVisible();
		this.subject = template.getSubject();
		// caseFlow is replaced only when the template has extended data; otherwise the inherited
		// value stays.
		if (template.getExtendedData() != null) {
			this.caseFlow = template.getExtendedData().getCaseStatusList();
		}
	}
	
	/**
	 * Runs the base loader first. isPrimaryApplication and the memo and attachment flags are not
	 * read from the row, so a loaded case keeps false, true and true.
	 */
	@Override
	public void loadInstance(ResultSet rs) throws SQLException {
		super.loadInstance(rs);
		formtemplateId = rs.getString("formtemplate_id");
		isShared = rs.getInt("is_shared")==1;
		parentId = rs.getString("parent_id");
	}	

	public String getFormtemplateId() {
		return formtemplateId;
	}

	public void setFormtemplateId(String formtemplateId) {
		this.formtemplateId = formtemplateId;
	}
	
	/**
	 * Returns the first ApplicationForm in list order, or null if there is none.
	 */
	public ApplicationForm getApplicationForm() {
		for (SubDocument doc : subDocuments) {
			if (doc instanceof ApplicationForm) {
				return (ApplicationForm)doc;
			}
		}
		return null;
	}
	
	/**
	 * Removing every existing ApplicationForm before adding means that, after the call, the given
	 * form is the only one in the list.
	 */
	public void setApplicationForm(ApplicationForm form) {
		// remove any applicationform found
		Iterator<SubDocument> it = subDocuments.iterator();
		while(it.hasNext()) {
			SubDocument doc = it.next();
			if (doc instanceof ApplicationForm) {
				it.remove();
			}
		}
		addSubDocument(form); // add the new or updated one
	}
	
	public CompletedFormDocument getCompletedFormDocument() {
		for (SubDocument doc : subDocuments) {
			// Deleted completed forms are skipped, so the first non-deleted one is returned.
			if (doc instanceof CompletedFormDocument && doc.isDeleted() == false) { // do not return deleted completed forms
				return (CompletedFormDocument)doc;
			}
		}
		return null;
	}
	
	/**
	 * Returns null whenever isSigned is false, even if a SignedFormDocument is present in the
	 * list.
	 */
	public SignedFormDocument getSignedFormDocument() {
		if (isSigned) {
			for (SubDocument doc : subDocuments) {
				if (doc instanceof SignedFormDocument) {
					return (SignedFormDocument)doc;
				}
			}
		}
		return null;
	}

	public boolean isNewMemoAvailable() {
		return isNewMemoAvailable;
	}

	public void setNewMemoAvailable(boolean isNewMemoAvailable) {
		this.isNewMemoAvailable = isNewMemoAvailable;
	}


	public boolean isNewAttachmentAvailable() {
		return isNewAttachmentAvailable;
	}

	public void setNewAttachmentAvailable(boolean isNewAttachmentAvailable) {
		this.isNewAttachmentAvailable = isNewAttachmentAvailable;
	}
	
	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("case");
		Dom4JUtil.addElement(el, "formtemplate_id", formtemplateId);
		Dom4JUtil.addElement(el, "is_attachment", String.valueOf(isNewAttachmentAvailable));
		Dom4JUtil.addElement(el, "is_memo", String.valueOf(isNewMemoAvailable));
		Dom4JUtil.addElement(el, "is_shared", String.valueOf(this.isShared));
		Dom4JUtil.addElement(el, "is_primary", String.valueOf(this.isPrimaryApplication));
		Dom4JUtil.addElement(el, "parent_id", this.parentId);
		
		return el;
	}

	/**
	 * Example: 5 subdocuments on a sent and signed case gives 5 - 1 - 1 - 1 = 2. With no
	 * subdocuments the result is clamped to 0 rather than going negative.
	 */
	@Override
	public int getVisibleSubdocumentCount() {
		int totalCount = super.getSubDocumentCount();
		totalCount--; // subtract applicationform
		// sent and signed cases each hold one more hidden subdocument
		if (isSent) {
			totalCount--;
		}
		if (isSigned) {
			totalCount--;
		}
		if (totalCount < 0) {
			return 0;
		}
		return totalCount;
	}

	/**
	 * Example: a shared case not yet sent needs checkout. Once isSent is true, or if the case is
	 * neither shared nor a company case, it does not.
	 */
	@Override
	public boolean isCheckOutRequired() {
		// shared and company cases must be checked out until they are sent
		if (isShared() || isCompanyCase()) {
			if (isSent) {
				return false;
			}
			return true;
		}
		return false;
	}

	public boolean isShared() {
		return isShared;
	}

	public void setShared(boolean isShared) {
		this.isShared = isShared;
	}
	
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setPrimaryApplication(boolean isPrimaryApplication) {
		this.isPrimaryApplication = isPrimaryApplication;
	}	
}
