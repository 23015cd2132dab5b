// Stand-in for the back office client library's BinaryFilterExpressionType: "property operator value" (or "property CONTAINSONE values").
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

import net.torterex.gdf.data.types.FilterOperatorType;

public class BinaryFilterExpressionType extends FilterExpressionType {
	private String _propertyName;
	private FilterOperatorType _operator;
	private Object _value;
	private List<String> _inValues = new ArrayList<String>();

	public String getPropertyName() {
		return _propertyName;
	}

	public void setPropertyName(String propertyName) {
		_propertyName = propertyName;
	}

	public FilterOperatorType getOperator() {
		return _operator;
	}

	public void setOperator(FilterOperatorType operator) {
		_operator = operator;
	}

	/**
	 * A String or a java.util.Date (an ISO-8601 text when the filter came as JSON).
	 */
	public Object getValue() {
		return _value;
	}

	public void setValue(Object value) {
		_value = value;
	}

	public List<String> getInValues() {
		return _inValues;
	}

	public void setInValues(List<String> inValues) {
		_inValues = new ArrayList<String>(inValues);
	}

	public void addInValue(String inValue) {
		_inValues.add(inValue);
	}
}
