// Stand-in for the back office client library's PhoneNumberType: a typed phone number of a client.
package net.torterex.gdf.data;

public class PhoneNumberType {
	private String _ID;
	private String _number;
	/** Not "_type": that name is the JSON type discriminator. */
	private ListValueRefType _numberType;

	public void setID(String id) {
		_ID = id;
	}

	public void setNumber(String number) {
		_number = number;
	}

	public void setType(ListValueRefType type) {
		_numberType = type;
	}
}
