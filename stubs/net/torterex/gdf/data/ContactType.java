// Stand-in for the back office client library's ContactType: a person at a company (form type 1010), kept under the company.
package net.torterex.gdf.data;

import java.util.ArrayList;
import java.util.List;

public class ContactType extends DocumentBaseType {
	private String _IDNumber;
	private List<String> _emailAddresses = new ArrayList<String>();
	private IndividualRefType _personalInformation;
	private CompanyRefType _company;

	public void setIDNumber(String idNumber) {
		_IDNumber = idNumber;
	}

	public void addEmailAddress(String emailAddress) {
		_emailAddresses.add(emailAddress);
	}

	public void removeAllEmailAddresses() {
		_emailAddresses.clear();
	}

	public void setPersonalInformation(IndividualRefType personalInformation) {
		_personalInformation = personalInformation;
	}

	public void setCompany(CompanyRefType company) {
		_company = company;
	}
}
