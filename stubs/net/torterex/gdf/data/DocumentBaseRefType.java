// Stand-in for the back office client library's DocumentBaseRefType: a reference to another record by id and name.
package net.torterex.gdf.data;

public class DocumentBaseRefType {
	protected String _ID;
	protected String _name;

	public String getID() {
		return _ID;
	}

	public void setID(String id) {
		_ID = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}
}
