/*
 * Holds one file that belongs to a form template: its name, its format (Type), its role (Tag) and
 * its raw bytes, and renders these as a dom4j element. Objects are built either from explicit
 * values or from a JDBC row. The row constructor does not read the file content, so the bytes stay
 * null until setStream is called. getXml reports a size only once bytes are present.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

public final class FormTemplateFile extends BaseDocument {
	
	public enum Type {
        XFDL, //lotus form template
        XML,
        XSL
	}
	
	public enum Tag {
        DATA, //the data file
        READ,
        EDIT
	}
	
	private String   filename;
	private Type     type;
	private Tag      tag;
	private byte[]   stream; //file content
	
	/**
	 * Starts false and changes only through setDirty; none of the other setters touch it.
	 */
	private boolean isDirty = false; 

	public FormTemplateFile() {}
	
	public FormTemplateFile(String id, String filename, Type type, Tag tag) {
		super();
		this.documentId = id;
		this.filename   = filename;
		this.type       = type;
		this.tag        = tag;
	}//END: FormTemplateFile()
	
	public FormTemplateFile(String id, String filename, Type type, Tag tag, byte[] file) {
		super();
		this.documentId = id;
		this.filename   = filename;
		this.type       = type;
		this.tag        = tag;
		this.stream     = file;
	}//END: FormTemplateFile()
	
	/**
	 * The type and tag columns are upper-cased before valueOf, so a stored "xfdl" becomes XFDL. A
	 * value that matches no constant throws IllegalArgumentException, and a null column throws
	 * NullPointerException. The stream is not loaded here.
	 */
	public FormTemplateFile(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("file_id");
		this.filename   = rs.getString("filename");
		this.type       = Type.valueOf(rs.getString("type").toUpperCase());
        this.tag        = Tag.valueOf(rs.getString("tag").toUpperCase());
	}//END: FormTemplateFile()
	
	public final String getFilename() {
		return this.filename;
	}//END: getFilename
	public final void setFilename(String filename) {
		this.filename = filename;
	}//END: setFilename
	
	public final Tag getTag() {
		return this.tag;
	}//END: getTag
	public final void setTag(Tag tag) {
		this.tag = tag;
	}//END: setTag
	
	public final Type getType() {
		return this.type;
	}//END: getType
	public final void setType(Type type) {
		this.type = type;
	}//END: setType
		
	public final byte[] getStream() {
		return this.stream;
	}//END: getStream
	public final void setStream(byte[] stream) {
		this.stream = stream;
	}//END: setStream
	
	@Override
    public final boolean isDirty() {
    	return this.isDirty;
    }//END: isDirty
	@Override
    public final void setDirty(boolean isDirty) {
    	this.isDirty = isDirty;
    }//END: setDirty

	@Override
	@JsonIgnore
    @JsonbTransient
	public Element getXml() {
		Element el = this.getBaseXml("formtemplatefile");	
		
		el.addElement("filename").setText(this.filename);
		// Both tag and type must be set before this is called, because toString on a null value
		// throws NullPointerException.
		el.addElement("tag").setText(this.tag.toString());
		el.addElement("type").setText(this.type.toString());
		// The byte count is shown in human-readable form; for example, 2048 bytes becomes "2 KB".
		if (this.getStream() != null)
		    Dom4JUtil.addElement(el, "filesize", FileUtils.byteCountToDisplaySize(this.stream.length));
		
		return el;
	}//END: getXml
	
}//END:class
