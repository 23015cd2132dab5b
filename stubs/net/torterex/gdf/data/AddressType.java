// Stand-in for the back office client library's AddressType: a postal address of a client.
package net.torterex.gdf.data;

public class AddressType {
	private String _ID;
	private String _streetName;
	private String _streetNumber;
	private String _postCode;
	private String _city;
	private String _state;
	private ListValueRefType _country;

	public void setID(String id) {
		_ID = id;
	}

	public String getStreetName() {
		return _streetName;
	}

	public void setStreetName(String streetName) {
		_streetName = streetName;
	}

	public String getStreetNumber() {
		return _streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		_streetNumber = streetNumber;
	}

	public String getPostCode() {
		return _postCode;
	}

	public void setPostCode(String postCode) {
		_postCode = postCode;
	}

	public String getCity() {
		return _city;
	}

	public void setCity(String city) {
		_city = city;
	}

	public void setState(String state) {
		_state = state;
	}

	public ListValueRefType getCountry() {
		return _country;
	}

	public void setCountry(ListValueRefType country) {
		_country = country;
	}
}
