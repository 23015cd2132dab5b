package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * A stored translation file of a form template (ss_formtranslations). The language is the display
 * name, kept in the title column, and the isocode the language code, e.g. "de".
 */
public class FormTranslation extends BaseDocument {

	private String templateId;
	private String language;
	private String isocode;
	private byte[] stream;
	// A new translation is in use until it is switched off.
	private boolean isEnabled = true;

	public FormTranslation() {}

	/**
	 * The stream is not read here: the list query does not select it, and getTranslation sets it.
	 */
	public FormTranslation(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("translation_id");
		this.templateId = rs.getString("template_id");
		this.language   = rs.getString("title");
		this.isocode    = rs.getString("isocode");
		// Only 1 counts as enabled.
		this.isEnabled  = rs.getInt("is_enabled") == 1;
	}//END: FormTranslation()

	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}

	public String getIsocode() {
		return isocode;
	}
	public void setIsocode(String isocode) {
		this.isocode = isocode;
	}

	public byte[] getStream() {
		return stream;
	}
	public void setStream(byte[] stream) {
		this.stream = stream;
	}

	public boolean isEnabled() {
		return isEnabled;
	}
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("translation");

		Dom4JUtil.addElement(el, "template_id", this.templateId);
		Dom4JUtil.addElement(el, "language", this.language);
		Dom4JUtil.addElement(el, "isocode", this.isocode);
		el.addElement("is_enabled").setText(String.valueOf(this.isEnabled));

		return el;
	}//END: getXml()

}//END: class FormTranslation
