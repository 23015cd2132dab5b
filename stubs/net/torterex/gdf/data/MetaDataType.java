// Stand-in for the back office client library's MetaDataType: a named, typed metadata value on a document.
package net.torterex.gdf.data;

import net.torterex.gdf.data.types.MetaValueType;

public class MetaDataType {
	private String _name;
	private String _value;
	private MetaValueType _valueType;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	public void setValueType(MetaValueType valueType) {
		_valueType = valueType;
	}
}
