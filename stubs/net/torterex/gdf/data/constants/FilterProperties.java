// Stand-in for the back office client library's FilterProperties: property paths for document filters, grouped by document kind.
package net.torterex.gdf.data.constants;

/**
 * Property paths usable in a BinaryFilterExpressionType or as load columns. Form queries name them as
 * "FilterProperties.&lt;Group&gt;.&lt;FIELD&gt;" and read the value by reflection.
 */
public final class FilterProperties {

	private FilterProperties() {
	}

	/** Properties every document has. */
	public static final class Document {
		public static final String ID = "_ID";
		public static final String SUBJECT = "_subject";
		public static final String PARENT_ID = "_parentID";
		public static final String TOP_PARENT_ID = "_topParentID";
		public static final String CREATION_DATE = "_creationDate";
		public static final String MODIFIED_DATE = "_modifiedDate";
		public static final String PUBLISH_TOS = "_publishTos";
	}

	/** Individuals, contacts and companies. */
	public static final class Client {
		public static final String ID_NUMBER = "_IDNumber";
		public static final String EMAIL_ADDRESSES = "_emailAddresses";
		public static final String GROUP_ID = "_groups[CategoryRefType]._objData[CategoryType]._ID";
		public static final String CITY = "_addresses[AddressRefType]._objData[AddressType]._city";
		public static final String POST_CODE = "_addresses[AddressRefType]._objData[AddressType]._postCode";
		public static final String STREET_NAME = "_addresses[AddressRefType]._objData[AddressType]._streetName";
	}

	/** Contacts. */
	public static final class Contact {
		public static final String COMPANY_ID = "_company[CompanyRefType]._ID";
	}

	/** Back office users. */
	public static final class User {
		public static final String LOGIN_NAME = "_loginName";
		public static final String EMAIL = "_EMail";
	}

	/** Cases and folders. */
	public static final class Case {
		public static final String CASE_NUMBER = "_caseNumber";
		public static final String DOCUMENT_NUMBER = "_documentNumber";
		public static final String STATUS_NAME = "_status[ListValueRefType]._objData[ListValueType]._name";
	}

	/** Lookup lists. */
	public static final class List {
		public static final String KEY = "_key";
	}
}
