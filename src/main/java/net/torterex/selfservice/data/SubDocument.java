/*
 * Holds the fields shared by the document kinds attached to a case, such as emails, memos,
 * attachments and forms. It loads them from a database row and writes them into an XML element.
 * Jackson picks the concrete subclass from the _type property when reading JSON. The ResultSet
 * constructor fills the stored columns, while statusText, authorName and checkoutTicket are left
 * for callers to set afterwards. Subclasses build their XML by calling getBaseXml, which adds
 * these shared fields and the access control list to the element produced by BaseDocument.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

/**
 * The names listed here are what the _type property must hold in incoming JSON, for example "memo"
 * selects Memo.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "_type")
@JsonSubTypes({ @Type(value = Email.class, name = "email"), @Type(value = Memo.class, name = "memo"),
		@Type(value = Attachment.class, name = "attachment"),
		@Type(value = ApplicationForm.class, name = "applicationForm"),
		@Type(value = CompletedFormDocument.class, name = "completedForm"),
		@Type(value = SignedFormDocument.class, name = "signedForm") })

public abstract class SubDocument extends BaseDocument implements IAccessControlled {
	protected String caseId;
	protected String parentId;
	protected String createdById;
	protected String goProId;
	protected String statusId;
	protected String statusText;
	protected String subject;
	protected String body;
	protected long dateCompleted;
	protected String completedById;
	protected String modifiedById;
	protected boolean isSent;
	protected boolean isFromGoPro = false;
	protected boolean isPersonalSensitive = false;
	protected int responseCount = 0;
	// Starts empty, and getAccessControlList hands out this same list, so entries added through it
	// appear in the XML written by getBaseXml.
	protected List<AccessControl> accessControlList = new ArrayList<>();

	protected String authorName;
	protected int saveCounter = 0;
	protected CheckoutTicket checkoutTicket = null;
	// setParentId leaves this flag untouched; only setParentIdDirty changes it.
	private boolean isParentIdDirty = false;

	public SubDocument() {

	}

	// Integer flag columns count as true only when they hold 1, so 2 or -1 read as false. A null
	// completed timestamp leaves dateCompleted at 0.
	protected SubDocument(ResultSet rs) throws SQLException {
		super(rs);
		this.caseId = rs.getString("case_id");
		this.parentId = rs.getString("parent_id");
		this.createdById = rs.getString("createdby_id");
		this.goProId = rs.getString("gopro_id");
		this.statusId = rs.getString("status_id");
		this.subject = rs.getString("subject");
		this.body = rs.getString("body");
		this.isSent = rs.getInt("is_sent") == 1;
		this.isFromGoPro = rs.getInt("is_fromgopro") == 1;
		this.isPersonalSensitive = rs.getInt("is_sensitive") == 1;
		this.saveCounter = rs.getInt("savecounter");
		this.responseCount = rs.getInt("responsecount");
		Timestamp tsCompleted = rs.getTimestamp("completed");
		if (tsCompleted != null) {
			this.dateCompleted = tsCompleted.getTime();
		}
		this.modifiedById = rs.getString("modifiedby_id");
		this.completedById = rs.getString("completedby_id");
	}

	public SubDocument(String caseId) {
		super();
		this.caseId = caseId;
	}

	public String getCaseId() {
		return caseId;
	}

	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}

	// Falls back to caseId when no parent id is set, so parentId null and caseId "C1" returns
	// "C1". The stored parentId field itself stays null, and getBaseXml writes that raw field
	// rather than this fallback.
	public String getParentId() {
		if (this.parentId != null) {
			return this.parentId;
		} else if (this.caseId != null) {
			return this.caseId;
		}
		return null;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public void setStatusText(String s) {
		this.statusText = s;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String userId) {
		this.createdById = userId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getGoProId() {
		return goProId;
	}

	public void setGoProId(String goProId) {
		this.goProId = goProId;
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

	@Override
	public List<AccessControl> getAccessControlList() {
		return accessControlList;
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

	public boolean isFromGoPro() {
		return isFromGoPro;
	}

	public void setFromGoPro(boolean isFromGoPro) {
		this.isFromGoPro = isFromGoPro;
	}

	public int getSaveCounter() {
		return saveCounter;
	}

	public int getResponseCount() {
		return responseCount;
	}

	// True only when a ticket is attached and that ticket itself reports it is checked out; a null
	// ticket counts as not checked out.
	public boolean isCheckedOut() {
		if (this.checkoutTicket != null && checkoutTicket.isCheckedOut()) {
			return true;
		}
		return false;
	}

	public CheckoutTicket getCheckoutTicket() {
		return checkoutTicket;
	}

	public void setCheckoutTicket(CheckoutTicket checkoutTicket) {
		this.checkoutTicket = checkoutTicket;
	}

	public boolean isParentIdDirty() {
		return isParentIdDirty;
	}

	public void setParentIdDirty(boolean isParentIdDirty) {
		this.isParentIdDirty = isParentIdDirty;
	}

	// Bumps the counter in memory and returns the new value, so a document loaded with savecounter
	// 3 returns 4. Nothing is written back to the row here.
	public int incrementSaveCounter() {
		this.saveCounter++;
		return this.getSaveCounter();
	}

	// Writes direction as in for documents flagged as from GoPro and out otherwise. statusId goes
	// through String.valueOf, so a null id is written as the text null. The status element is
	// added only when StringUtil.isValid accepts statusText.
	@JsonbTransient
	@Override
	protected Element getBaseXml(String rootName) {
		Element el = super.getBaseXml(rootName);
		if (this.isFromGoPro) {
			el.addAttribute("direction", "in");
		} else {
			el.addAttribute("direction", "out");
		}

		Dom4JUtil.addElement(el, "case_id", caseId);
		Dom4JUtil.addElement(el, "parent_id", parentId);
		Dom4JUtil.addElement(el, "author_id", createdById);
		Dom4JUtil.addElement(el, "authorname", authorName);
		Dom4JUtil.addElement(el, "modifiedby_id", modifiedById);
		Dom4JUtil.addElement(el, "savecounter", String.valueOf(this.saveCounter));
		Dom4JUtil.addElement(el, "responsecount", String.valueOf(this.responseCount));

		Dom4JUtil.addElement(el, "subject", this.subject);
		Dom4JUtil.addElement(el, "is_sent", String.valueOf(isSent));
		Dom4JUtil.addElement(el, "is_sensitive", String.valueOf(isPersonalSensitive));
		Dom4JUtil.addElement(el, "status_id", String.valueOf(this.statusId));
		if (StringUtil.isValid(statusText)) {
			Dom4JUtil.addElement(el, "status", String.valueOf(this.statusText));
		}

		// Line breaks in the body become <br/> tags inside a CDATA section, so a body "a\nb" is
		// written as a<br/>b without being parsed as markup.
		if (body != null) {
			Dom4JUtil.addCDATAElement(el, "body", body.replaceAll("\\n", "<br/>"));

		}
		// Completion date and user are written only for sent documents. A sent document loaded
		// without a completed timestamp has dateCompleted 0, and that 0 is passed to the
		// formatters as it is.
		if (this.isSent) {
			el.addElement("completed").setText(LocaleUtil.formatDateShort(this.dateCompleted));
			el.addElement("completed_alt").setText(LocaleUtil.formatDate(this.dateCompleted));
			Dom4JUtil.addElement(el, "completedby_id", this.completedById);
		}
		setACLXml(el, accessControlList);
		return el;
	}

	// Returns the simple class name of the runtime subclass, for example Memo.
	@JsonProperty("_type")
	public String get_type() {
		return getClass().getSimpleName();
	}

}
