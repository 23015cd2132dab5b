/*
 * Abstract base for subdocuments that carry a file: adds size, content bytes, file name and MIME
 * type to SubDocument. loadInstance fills all metadata from a JDBC row, and the overridden
 * getBaseXml appends the file details for subclasses to build on.
 */
package net.torterex.selfservice.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.json.bind.annotation.JsonbTransient;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

public abstract class ExternalDocument extends SubDocument {
	protected long filesize;
	/**
	 * Not read by loadInstance, so the content must be supplied through setStream. Nothing ties
	 * filesize to its length.
	 */
	protected byte[] stream;
	protected String filename;
	protected String mimetype;

	public ExternalDocument() {
	}

	/**
	 * Integer flag columns map to true only for the value 1. The created and modified columns must
	 * be non-null: getTimestamp returns null for SQL NULL, and calling getTime on it throws. A
	 * null completed column leaves dateCompleted unchanged.
	 */
	public void loadInstance(ResultSet rs) throws SQLException {
		documentId = rs.getString("document_id");
		caseId = rs.getString("case_id");
		parentId = rs.getString("parent_id");
		goProId = rs.getString("gopro_id");
		createdById = rs.getString("createdby_id");
		statusId = rs.getString("status_id");
		subject = rs.getString("subject");
		body = rs.getString("body");
		isSent = rs.getInt("is_sent")==1;
		filesize = rs.getLong("filesize");
		filename = rs.getString("filename");
		mimetype = rs.getString("mimetype");
		saveCounter = rs.getInt("savecounter");
		responseCount = rs.getInt("responsecount");
		isFromGoPro = rs.getInt("is_fromgopro")==1;
		isPersonalSensitive = rs.getInt("is_sensitive")==1;
		isDeleted = rs.getInt("is_deleted")==1;
		
		dateCreated = rs.getTimestamp("created").getTime();
		dateModified = rs.getTimestamp("modified").getTime();
		Timestamp tsCompleted = rs.getTimestamp("completed");
		if (tsCompleted != null) {
			dateCompleted = tsCompleted.getTime();
		}
		modifiedById = rs.getString("modifiedby_id");
		completedById = rs.getString("completedby_id");
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public byte[] getStream() {
		return stream;
	}

	public void setStream(byte[] stream) {
		this.stream = stream;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	/**
	 * Joins the two parts with a dot, so ("report", "pdf") gives "report.pdf". A null extension
	 * gives "report.null".
	 */
	public void setFileName(String filename, String extension) {
		this.filename = filename + "." + extension;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	@Override
	@JsonbTransient
	protected Element getBaseXml(String rootName) {
		Element el = super.getBaseXml(rootName);
		el.addElement("filename").setText(filename);
		el.addElement("filesize").setText(Long.toString(filesize));
		// byteCountToDisplaySize rounds down to whole units, so 1500000 bytes shows as "1 MB".
		el.addElement("humanfilesize").addText(FileUtils.byteCountToDisplaySize(filesize));
		return el;
	}
}
