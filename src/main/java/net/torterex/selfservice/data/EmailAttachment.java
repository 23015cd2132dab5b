/*
 * Carries the metadata of one e-mail attachment read from a row, with the file bytes set
 * separately, and renders that metadata as an XML element that never includes the bytes.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A file attached to a stored e-mail (ss_emailattachments).
 */
public class EmailAttachment {

	private String attachmentId;
	private String fileName;
	private long fileSize;
	private String mimeType;
	/**
	 * Stays null until setStream is called; getXml leaves it out either way.
	 */
	private byte[] stream;

	/**
	 * The stream is not read here; the data layer loads it separately when asked to.
	 */
	public EmailAttachment(ResultSet rs) throws SQLException {
		attachmentId = rs.getString("attachment_id");
		fileName     = rs.getString("filename");
		// JDBC getLong returns 0 for an SQL NULL, so a missing size reads as 0.
		fileSize     = rs.getLong("filesize");
		mimeType     = rs.getString("mimetype");
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getStream() {
		return stream;
	}
	public void setStream(byte[] stream) {
		this.stream = stream;
	}

	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = DocumentHelper.createElement("attachment");
		el.addAttribute("id", attachmentId);
		Dom4JUtil.addElement(el, "filename", fileName);
		// A long is never null, so the size is always written, for example "0" when none was
		// stored.
		el.addElement("filesize").setText(String.valueOf(fileSize));
		Dom4JUtil.addElement(el, "mimetype", mimeType);
		return el;
	}
}
