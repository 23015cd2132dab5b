// Stand-in for the back office client library's ListValueType: one entry of a lookup list.
package net.torterex.gdf.data;

public class ListValueType {
	private String _ID;
	private String _name;
	private String _alias;

	public String getID() {
		return _ID;
	}

	public String getName() {
		return _name;
	}

	public String getAlias() {
		return _alias;
	}
}
