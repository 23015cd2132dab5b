/*
 * Key names of the lookup lists on the document service, passed as listType to
 * GDFDataHelper.getList. That method matches them with an EQUAL filter on the "_key" property, so
 * each string must equal the stored key exactly. GDFAddress uses COUNTRY_LIST, and GDFCase uses
 * CASE_STATUS_LIST.
 */
package net.torterex.selfservice.gdf;

/**
 * Holds only string constants and is never instantiated by the code here.
 */
public final class GDFLists {
	public static final String MEMO_STATUS_LIST = "MemoStatuses";
	public static final String EMAIL_STATUS_LIST = "EmailStatuses";
	public static final String USER_LANGUAGES_LIST = "UserLanguages";
	public static final String TIME_ZONES_LIST = "TimeZones";
	public static final String CASE_STATUS_LIST = "CaseStatuses";
	public static final String FOLDER_STATUS_LIST = "FolderStatuses";
	public static final String CASE_PRIORITY_LIST = "CasePriorities";
	public static final String DOCUMENT_STATUS_LIST = "DocumentStatuses";
	public static final String FORM_DOCUMENT_STATUS_LIST = "FormDocumentStatuses";
	public static final String DOCUMENT_TYPES_LIST = "DocumentTypes";
	public static final String MEMO_TYPES_LIST = "MemoTypes";
	public static final String REMINDER_TYPES_LIST = "ReminderTypes";
	public static final String CLIENT_STATUS_LIST = "ClientStatuses";
	public static final String COMPANY_TYPES_LIST = "CompanyTypesList";
	public static final String EVENT_TYPES_LIST = "EventTypes";
	public static final String PHASE_STATUS_LIST = "PhaseStatuses";
	public static final String PHONE_NUMBER_TYPE_LIST = "PhoneNumberTypes";
	public static final String COUNTRY_LIST = "Countries";
	public static final String JOB_TITLE_LIST = "JobTitles";
	public static final String USER_POSITIONS_LIST = "UserPositionsList";
	public static final String ORGANIZATION_UNITS_LIST = "OrganizationUnitsList";
	public static final String USER_GROUPS_LIST = "UserGroupsList";
	/**
	 * The constant's name does not repeat its key, which breaks the plural naming of the others;
	 * the key is sent exactly as written.
	 */
	public static final String DOCUMENT_DIRECTION_LIST = "enum_CommunicationCodeType";

	public static final String CASSATION_CODE_LIST = "CassationCodeList";
	public static final String REFERENCE_ROLE_LIST = "ReferenceRoleList";
	public static final String REFERENCE_STATUS_LIST = "ReferenceStatuses";
	public static final String ARCHIVE_ACTION_LIST = "ArchiveActionList";
	public static final String TASK_STATUS_LIST = "TaskStatuses";
	
}
