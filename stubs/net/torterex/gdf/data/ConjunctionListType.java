// Stand-in for the back office client library's ConjunctionListType: expressions that must all hold (AND).
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

public class ConjunctionListType extends FilterExpressionType {
	private List<FilterExpressionType> _elements = new ArrayList<FilterExpressionType>();

	public List<FilterExpressionType> getElements() {
		return _elements;
	}

	public void setElements(List<? extends FilterExpressionType> elements) {
		_elements = new ArrayList<FilterExpressionType>(elements);
	}

	public void addElement(FilterExpressionType element) {
		_elements.add(element);
	}
}
