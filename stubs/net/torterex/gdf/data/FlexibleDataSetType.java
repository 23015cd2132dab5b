// Stand-in for the back office client library's FlexibleDataSetType: the result of a header query.
package net.torterex.gdf.data;

public class FlexibleDataSetType {
	private FlexibleDataTableType _data = new FlexibleDataTableType();

	public FlexibleDataTableType getData() {
		return _data;
	}
}
