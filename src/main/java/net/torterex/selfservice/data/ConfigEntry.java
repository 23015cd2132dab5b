package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

/**
 * One stored configuration value (ss_config). Entries are equal when their keys are equal
 * ignoring case, so a set holds at most one entry per key.
 */
public class ConfigEntry extends BaseDocument {

	private String key;
	private String value;
	private String section;
	// New entries are listed on the admin config pages unless hidden on purpose.
	private boolean isVisible = true;

	public ConfigEntry() {}

	/**
	 * A transient entry with no id or section, for a key defined by the engine.
	 */
	public ConfigEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public ConfigEntry(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("config_id");
		this.key        = rs.getString("configkey");
		this.value      = rs.getString("configvalue");
		this.section    = rs.getString("section");
		// Only 1 counts as visible.
		this.isVisible  = rs.getInt("is_visible") == 1;
	}//END: ConfigEntry()

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	public String getSection() {
		return section;
	}
	public void setSection(String section) {
		this.section = section;
	}

	public boolean isVisible() {
		return isVisible;
	}
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	/**
	 * Keys compare ignoring case, as every key lookup in the engine does. Two entries without a
	 * key are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ConfigEntry))
			return false;
		String other = ((ConfigEntry) o).key;
		return key == null ? other == null : key.equalsIgnoreCase(other);
	}

	/**
	 * Folds each character the way String.equalsIgnoreCase compares it, so keys equal ignoring
	 * case get the same hash.
	 */
	@Override
	public int hashCode() {
		if (key == null)
			return 0;
		int h = 0;
		for (int i = 0; i < key.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
		return h;
	}

	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("config");

		Dom4JUtil.addElement(el, "key", this.key);
		Dom4JUtil.addElement(el, "value", this.value);
		Dom4JUtil.addElement(el, "section", this.section);
		el.addElement("is_visible").setText(String.valueOf(this.isVisible));

		return el;
	}//END: getXml()

}//END: class ConfigEntry
