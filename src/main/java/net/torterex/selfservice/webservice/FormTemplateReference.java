/*
 * Carries a form template's fields between the form template web service and its callers, as a
 * bean with a setter for each field. The files list starts empty, and getFormTemplateFile scans it
 * in order, returning the first file whose tag equals the one asked for.
 */
package net.torterex.selfservice.webservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.torterex.selfservice.data.FormTemplateFile;

/**
 * A form template as the form template web service sends and receives it.
 */
public class FormTemplateReference {

	private String id;

	private String subject;

	private String category;

	private String description;

	/**
	 * A new reference stays hidden until setVisible(true) is called.
	 */
	private boolean visible = false;

	/**
	 * Starts empty, so a lookup on a fresh reference gives null instead of failing;
	 * getFormTemplateFile needs this list to be non-null.
	 */
	private List<FormTemplateFile> templateFiles = new ArrayList<FormTemplateFile>();

	private Date dateCreated;

	private Date dateModified;

	public FormTemplateReference() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public List<FormTemplateFile> getTemplateFiles() {
		// Returns the list itself, so adding to it changes this reference.
		return templateFiles;
	}

	public void setTemplateFiles(List<FormTemplateFile> templateFiles) {
		this.templateFiles = templateFiles;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateModified() {
		return dateModified;
	}

	public void setDateModified(Date dateModified) {
		this.dateModified = dateModified;
	}

	/**
	 * @return the first template file with the given tag, or null
	 */
	public FormTemplateFile getFormTemplateFile(FormTemplateFile.Tag tag) {
		for (FormTemplateFile ff : templateFiles) {
			// equals is called on the given tag, so tag must not be null; files without a tag
			// never match.
			if (tag.equals(ff.getTag())) {
				return ff;
			}
		}
		return null;
	}
}
