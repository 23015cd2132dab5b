// Stand-in for the back office client library's CompanyType: a company client record (form type 1008).
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

public class CompanyType extends DocumentBaseType {
	private List<AddressType> _addresses = new ArrayList<AddressType>();

	public int getAddressesCount() {
		return _addresses.size();
	}

	public void setAddress(int index, AddressType address) {
		_addresses.set(index, address);
	}

	public void addAddress(AddressType address) {
		_addresses.add(address);
	}
}
