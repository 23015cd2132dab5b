/*
 * Represents a task row, with its status kept as a three-valued enum, and renders it as a task XML
 * element for display. The ResultSet constructor reads the stored columns and converts timestamps
 * to epoch milliseconds, leaving 0 for a missing deadline or completion date. The responsible,
 * priority and category names are not read from the row and only arrive through their setters.
 * getXml builds on BaseDocument's base element and adds localized status text and several date
 * formats.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ResourceBundle;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

public class Task extends BaseDocument {
	/**
	 * Each status carries the integer code read from the status column.
	 */
	public enum TaskStatus {

		NotStarted(0), InProgress(1), Completed(2);

		private int code;

		private TaskStatus(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Maps a stored code back to its status; any code other than 0, 1 or 2 yields null, for
		 * example 5 gives null.
		 */
		public static TaskStatus of(int code) {
			switch (code) {
			case 0:
				return NotStarted;
			case 1:
				return InProgress;
			case 2:
				return Completed;
			default:
				return null;
			}
		}

	}

	private String parentId;
	private String topParentId;
	private String subject;
	private String description;
	private String createdById;
	private String responsibleId;
	/**
	 * Display names for responsible, priority and category are filled by callers and written into
	 * the XML next to their ids.
	 */
	private String responsibleName;
	private String modifiedById;
	private String startedById;
	private String completedById;
	/**
	 * Null when the row held a code that TaskStatus.of does not recognise.
	 */
	private TaskStatus status;
	private String priorityId;
	private String prioritySubject;
	private String categoryId;
	private String categorySubject;
	/**
	 * Epoch milliseconds; deadline and completedDate use 0 to mean not set.
	 */
	private long startDate;
	private long completedDate;
	private long deadline;

	public Task() {}

	/**
	 * documentId is assigned from task_id after the superclass constructor has run, so this column
	 * decides the id. startdate must be non-null because getTime is called on it directly, whereas
	 * null deadline and completed timestamps just leave those fields at 0.
	 */
	public Task(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("task_id");
		this.parentId = rs.getString("parent_id");
		this.topParentId = rs.getString("topparent_id");
		this.createdById = rs.getString("createdby_id");
		this.responsibleId = rs.getString("responsible_id");
		this.modifiedById = rs.getString("modifiedby_id");
		this.startedById = rs.getString("startedby_id");
		this.completedById = rs.getString("completedby_id");
		this.status = TaskStatus.of(rs.getInt("status"));
		this.priorityId = rs.getString("priority_id");
		this.categoryId = rs.getString("category_id");
		this.subject = rs.getString("subject");
		this.description = rs.getString("description");
		this.startDate = rs.getTimestamp("startdate").getTime();
		Timestamp deadlineStamp = rs.getTimestamp("deadline");
		if (deadlineStamp != null) {
			this.deadline = deadlineStamp.getTime();
		}
		Timestamp completedStamp = rs.getTimestamp("completed");
		if (completedStamp != null) {
			this.completedDate = completedStamp.getTime();
		}
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTopParentId() {
		return topParentId;
	}

	public void setTopParentId(String topParentId) {
		this.topParentId = topParentId;
	}

	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	public String getResponsibleId() {
		return responsibleId;
	}

	public void setResponsibleId(String responsibleId) {
		this.responsibleId = responsibleId;
	}

	public String getModifiedById() {
		return modifiedById;
	}

	public void setModifiedById(String modifiedById) {
		this.modifiedById = modifiedById;
	}

	public String getStartedById() {
		return startedById;
	}

	public void setStartedById(String startedById) {
		this.startedById = startedById;
	}

	public String getCompletedById() {
		return completedById;
	}

	public void setCompletedById(String completedById) {
		this.completedById = completedById;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	/**
	 * Compares from the constant side, so a null status returns false instead of throwing.
	 */
	public boolean isCompleted() {
		return TaskStatus.Completed.equals(this.status);
	}

	public String getPriorityId() {
		return priorityId;
	}

	public void setPriorityId(String priorityId) {
		this.priorityId = priorityId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getPrioritySubject() {
		return prioritySubject;
	}

	public void setPrioritySubject(String prioritySubject) {
		this.prioritySubject = prioritySubject;
	}

	public String getCategorySubject() {
		return categorySubject;
	}

	public void setCategorySubject(String categorySubject) {
		this.categorySubject = categorySubject;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(long completedDate) {
		this.completedDate = completedDate;
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public String getResponsibleName() {
		return responsibleName;
	}

	public void setResponsibleName(String responsibleName) {
		this.responsibleName = responsibleName;
	}
	
	/**
	 * status must be set before this is called, because its name is written out and also used to
	 * build the lookup key.
	 */
	@Override
	@JsonbTransient
	@JsonIgnore
	public Element getXml() {
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common");
		// The root element is named task and carries whatever BaseDocument.getBaseXml adds before
		// the task fields follow.
		Element el = super.getBaseXml("task");
		Dom4JUtil.addElement(el, "subject", subject);
		Dom4JUtil.addCDATAElement(el, "description", description);
		Dom4JUtil.addElement(el, "parent_id", parentId);
		Dom4JUtil.addElement(el, "topparent_id", topParentId);		
		Dom4JUtil.addElement(el, "createby_id", createdById);
		Dom4JUtil.addElement(el, "responsible_id", responsibleId);
		Dom4JUtil.addElement(el, "responsible", responsibleName);
		Dom4JUtil.addElement(el, "status", this.status.toString());
		Dom4JUtil.addElement(el, "category", categorySubject);
		Dom4JUtil.addElement(el, "category_id", categoryId);
		Dom4JUtil.addElement(el, "priority", prioritySubject);
		Dom4JUtil.addElement(el, "priority_id", priorityId);
		// The status text key is the lower-cased enum name, so InProgress looks up
		// task.status.inprogress in the portal.common bundle. Without that key, the raw name
		// InProgress is written.
		if(rb.containsKey("task.status."+this.status.toString().toLowerCase())){
			Dom4JUtil.addElement(el, "statustext", rb.getString("task.status."+this.status.toString().toLowerCase()));
		}else{
			Dom4JUtil.addElement(el, "statustext", this.status.toString());
		}	
						
		// startDate is written unconditionally, while the deadline and completion dates below are
		// written only when positive, since 0 is what the constructor leaves for a null timestamp.
		el.addElement("startdate").setText(LocaleUtil.formatDateShort(startDate));
		el.addElement("startdate_alt").setText(LocaleUtil.formatDate(startDate));	
		
		// Only the deadline also gets a sortable form, produced by
		// LocaleUtil.formatDateAsSortable.
		if(deadline > 0){
			el.addElement("deadline").setText(LocaleUtil.formatDateShort(deadline));
			el.addElement("deadline_alt").setText(LocaleUtil.formatDate(deadline));
			el.addElement("deadline_sortable").setText(LocaleUtil.formatDateAsSortable(deadline));
		}
		if(completedDate > 0){
			el.addElement("completed").setText(LocaleUtil.formatDateShort(completedDate));
			el.addElement("completed_alt").setText(LocaleUtil.formatDate(completedDate));
		}
		
		
		return el;
	}

	
}
