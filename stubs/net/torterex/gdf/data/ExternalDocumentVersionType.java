// Stand-in for the back office client library's ExternalDocumentVersionType: one version of a file document, holding the file.
package net.torterex.gdf.data;

import java.util.Date;

public class ExternalDocumentVersionType {
	private String _ID;
	private String _subject;
	private Date _creationDate;
	private UserRefType _createdBy;
	private FileAttachmentType _attachment;

	public void setID(String id) {
		_ID = id;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public void setCreationDate(Date creationDate) {
		_creationDate = creationDate;
	}

	public void setCreatedBy(UserRefType createdBy) {
		_createdBy = createdBy;
	}

	public FileAttachmentType getAttachment() {
		return _attachment;
	}

	public void setAttachment(FileAttachmentType attachment) {
		_attachment = attachment;
	}
}
