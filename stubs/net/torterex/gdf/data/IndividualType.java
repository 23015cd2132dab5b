// Stand-in for the back office client library's IndividualType: a person client record (form type 1009).
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Person record whose list fields start empty, grow through add methods and are cleared whole;
 * filter paths such as "_IDNumber" name these fields directly.
 */
public class IndividualType extends DocumentBaseType {
	private NameType _name;
	private String _IDNumber;
	private boolean _visible;
	private List<String> _emailAddresses = new ArrayList<String>();
	private List<PhoneNumberType> _phoneNumbers = new ArrayList<PhoneNumberType>();
	private List<AddressType> _addresses = new ArrayList<AddressType>();
	private FileAttachmentType _photo;
	private OrganizationUnitRefType _organizationUnit;
	private List<CategoryRefType> _groups = new ArrayList<CategoryRefType>();

	public NameType getName() {
		return _name;
	}

	public void setName(NameType name) {
		_name = name;
	}

	public String getIDNumber() {
		return _IDNumber;
	}

	public void setIDNumber(String idNumber) {
		_IDNumber = idNumber;
	}

	public void setVisible(boolean visible) {
		_visible = visible;
	}

	public int getEmailAddressesCount() {
		return _emailAddresses.size();
	}

	public String getEmailAddress(int index) {
		return _emailAddresses.get(index);
	}

	public void addEmailAddress(String emailAddress) {
		_emailAddresses.add(emailAddress);
	}

	public void removeAllEmailAddresses() {
		_emailAddresses.clear();
	}

	public void addPhoneNumber(PhoneNumberType phoneNumber) {
		_phoneNumbers.add(phoneNumber);
	}

	public void removeAllPhoneNumbers() {
		_phoneNumbers.clear();
	}

	public int getAddressesCount() {
		return _addresses.size();
	}

	public AddressType getAddress(int index) {
		return _addresses.get(index);
	}

	public void setAddress(int index, AddressType address) {
		_addresses.set(index, address);
	}

	public void addAddress(AddressType address) {
		_addresses.add(address);
	}

	public void setPhoto(FileAttachmentType photo) {
		_photo = photo;
	}

	public OrganizationUnitRefType getOrganizationUnit() {
		return _organizationUnit;
	}
}
