-- Self-service portal schema for MariaDB / MySQL (InnoDB, utf8mb4).
-- Ids are 32-character GUID strings, flags is_* are 0/1.
-- Dates are DATETIME NULL: the code writes the epoch for unset dates (task start, announcement sent)
-- and admins may enter dates after 2038, both of which a MariaDB TIMESTAMP column rejects.
-- Every statement ends with a semicolon at the end of a line, so a plain splitter can run the file.

CREATE TABLE IF NOT EXISTS ss_acl (
	document_id VARCHAR(32) NOT NULL,
	entity_id VARCHAR(32) NOT NULL,
	entity_type INT NOT NULL DEFAULT 1,
	bitmask INT NOT NULL DEFAULT 0,
	INDEX ix_acl_document (document_id),
	INDEX ix_acl_entity (entity_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_addresses (
	reference_id VARCHAR(32) NOT NULL,
	streetname VARCHAR(255) NULL,
	city VARCHAR(255) NULL,
	postcode VARCHAR(32) NULL,
	state VARCHAR(255) NULL,
	country VARCHAR(255) NULL,
	INDEX ix_addresses_reference (reference_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_announcements (
	announcement_id VARCHAR(32) NOT NULL,
	targetgroup_id VARCHAR(32) NULL,
	subject VARCHAR(255) NULL,
	body MEDIUMTEXT NULL,
	recipientcount INT NOT NULL DEFAULT 0,
	is_internal INT NOT NULL DEFAULT 0,
	is_email INT NOT NULL DEFAULT 0,
	sent DATETIME NULL DEFAULT NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (announcement_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_brokerrelations (
	document_id VARCHAR(32) NULL,
	queue_id VARCHAR(32) NULL,
	gopro_id VARCHAR(64) NULL,
	transaction_id VARCHAR(64) NULL,
	organization_id VARCHAR(32) NULL,
	iteration INT NOT NULL DEFAULT 0,
	is_completed INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	INDEX ix_brokerrelations_queue (queue_id),
	INDEX ix_brokerrelations_document (document_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_cases (
	case_id VARCHAR(32) NOT NULL,
	parent_id VARCHAR(32) NULL,
	createdby_id VARCHAR(32) NULL,
	modifiedby_id VARCHAR(32) NULL,
	completedby_id VARCHAR(32) NULL,
	organization_id VARCHAR(32) NULL,
	formtemplate_id VARCHAR(32) NULL,
	casetemplate_id VARCHAR(32) NULL,
	targetgroup_id VARCHAR(32) NULL,
	company_id VARCHAR(32) NULL,
	contact_id VARCHAR(32) NULL,
	status_id VARCHAR(32) NULL,
	gopro_id VARCHAR(64) NULL,
	gopro_casenumber VARCHAR(64) NULL,
	reference_number VARCHAR(64) NULL,
	subject VARCHAR(255) NULL,
	body MEDIUMTEXT NULL,
	classname VARCHAR(255) NULL,
	responsecount INT NOT NULL DEFAULT 0,
	is_sent INT NOT NULL DEFAULT 0,
	is_fromgopro INT NOT NULL DEFAULT 0,
	is_signed INT NOT NULL DEFAULT 0,
	is_signaturepending INT NOT NULL DEFAULT 0,
	is_reopened INT NOT NULL DEFAULT 0,
	is_shared INT NOT NULL DEFAULT 0,
	is_sensitive INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	completed DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (case_id),
	INDEX ix_cases_createdby (createdby_id),
	INDEX ix_cases_parent (parent_id),
	INDEX ix_cases_gopro (gopro_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_casetemplates (
	casetemplate_id VARCHAR(32) NOT NULL,
	subject VARCHAR(255) NULL,
	description TEXT NULL,
	category_id VARCHAR(32) NULL,
	customclass VARCHAR(255) NULL,
	timelimit INT NOT NULL DEFAULT 0,
	sec_handle INT NOT NULL DEFAULT 0,
	is_system INT NOT NULL DEFAULT 0,
	is_visible INT NOT NULL DEFAULT 0,
	is_inview INT NOT NULL DEFAULT 0,
	is_secondary INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (casetemplate_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_checkouts (
	ticket_id VARCHAR(32) NOT NULL,
	document_id VARCHAR(32) NULL,
	user_id VARCHAR(32) NULL,
	checkout DATETIME NULL DEFAULT NULL,
	checkin DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (ticket_id),
	INDEX ix_checkouts_document (document_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_companies (
	company_id VARCHAR(32) NOT NULL,
	name VARCHAR(255) NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (company_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_companyreference (
	reference_id VARCHAR(32) NOT NULL,
	company_id VARCHAR(32) NULL,
	organization_id VARCHAR(32) NULL,
	gopro_company_id VARCHAR(64) NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (reference_id),
	INDEX ix_companyreference_company (company_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_config (
	config_id VARCHAR(32) NOT NULL,
	configkey VARCHAR(64) NULL,
	configvalue VARCHAR(255) NULL,
	section VARCHAR(64) NULL,
	is_visible INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (config_id),
	INDEX ix_config_key (configkey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_contactreference (
	reference_id VARCHAR(32) NOT NULL,
	user_id VARCHAR(32) NULL,
	contact_id VARCHAR(32) NULL,
	organization_id VARCHAR(32) NULL,
	gopro_id VARCHAR(64) NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (reference_id),
	INDEX ix_contactreference_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_contacts (
	contact_id VARCHAR(32) NOT NULL,
	user_id VARCHAR(32) NULL,
	company_id VARCHAR(32) NULL,
	assignedby_id VARCHAR(32) NULL,
	email VARCHAR(255) NULL,
	is_confirmed INT NOT NULL DEFAULT 0,
	is_manager INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (contact_id),
	INDEX ix_contacts_user (user_id),
	INDEX ix_contacts_company (company_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_documents (
	document_id VARCHAR(32) NOT NULL,
	case_id VARCHAR(32) NULL,
	parent_id VARCHAR(32) NULL,
	stream_id VARCHAR(32) NULL,
	createdby_id VARCHAR(32) NULL,
	modifiedby_id VARCHAR(32) NULL,
	completedby_id VARCHAR(32) NULL,
	status_id VARCHAR(32) NULL,
	gopro_id VARCHAR(64) NULL,
	subject VARCHAR(255) NULL,
	body MEDIUMTEXT NULL,
	filename VARCHAR(255) NULL,
	filesize BIGINT NOT NULL DEFAULT 0,
	mimetype VARCHAR(255) NULL,
	classname VARCHAR(255) NULL,
	savecounter INT NOT NULL DEFAULT 0,
	responsecount INT NOT NULL DEFAULT 0,
	is_sent INT NOT NULL DEFAULT 0,
	is_fromgopro INT NOT NULL DEFAULT 0,
	is_signed INT NOT NULL DEFAULT 0,
	is_signaturepending INT NOT NULL DEFAULT 0,
	is_sensitive INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	completed DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (document_id),
	INDEX ix_documents_case (case_id),
	INDEX ix_documents_parent (parent_id),
	INDEX ix_documents_gopro (gopro_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_emailattachments (
	attachment_id VARCHAR(32) NOT NULL,
	email_id VARCHAR(32) NULL,
	filename VARCHAR(255) NULL,
	filesize BIGINT NOT NULL DEFAULT 0,
	mimetype VARCHAR(255) NULL,
	stream LONGBLOB NULL,
	PRIMARY KEY (attachment_id),
	INDEX ix_emailattachments_email (email_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_emailrecipients (
	email_id VARCHAR(32) NOT NULL,
	name VARCHAR(255) NULL,
	email VARCHAR(255) NULL,
	type VARCHAR(32) NULL,
	INDEX ix_emailrecipients_email (email_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_emails (
	email_id VARCHAR(32) NOT NULL,
	case_id VARCHAR(32) NULL,
	parent_id VARCHAR(32) NULL,
	createdby_id VARCHAR(32) NULL,
	modifiedby_id VARCHAR(32) NULL,
	completedby_id VARCHAR(32) NULL,
	status_id VARCHAR(32) NULL,
	gopro_id VARCHAR(64) NULL,
	subject VARCHAR(255) NULL,
	body MEDIUMTEXT NULL,
	fromname VARCHAR(255) NULL,
	fromemail VARCHAR(255) NULL,
	savecounter INT NOT NULL DEFAULT 0,
	responsecount INT NOT NULL DEFAULT 0,
	is_sent INT NOT NULL DEFAULT 0,
	is_fromgopro INT NOT NULL DEFAULT 0,
	is_sensitive INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	completed DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (email_id),
	INDEX ix_emails_case (case_id),
	INDEX ix_emails_gopro (gopro_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_endpoints (
	organization_id VARCHAR(32) NOT NULL,
	type VARCHAR(64) NULL,
	hostname VARCHAR(255) NULL,
	username VARCHAR(255) NULL,
	password VARCHAR(255) NULL,
	brokerdestination VARCHAR(255) NULL,
	PRIMARY KEY (organization_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_extras (
	template_id VARCHAR(32) NOT NULL,
	targetgroup_id VARCHAR(32) NULL,
	cssfile VARCHAR(255) NULL,
	customclass VARCHAR(255) NULL,
	jscript VARCHAR(255) NULL,
	gopro_agent VARCHAR(255) NULL,
	gopro_alias VARCHAR(255) NULL,
	gopro_subject INT NOT NULL DEFAULT 0,
	filecount INT NOT NULL DEFAULT 0,
	fee_amount DOUBLE NOT NULL DEFAULT 0,
	fee_currency VARCHAR(32) NULL,
	pdftype VARCHAR(64) NULL,
	PRIMARY KEY (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_formfiles (
	file_id VARCHAR(32) NOT NULL,
	template_id VARCHAR(32) NULL,
	filename VARCHAR(255) NULL,
	type VARCHAR(64) NULL,
	tag VARCHAR(64) NULL,
	stream LONGBLOB NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (file_id),
	INDEX ix_formfiles_template (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_formlinks (
	link_id VARCHAR(32) NOT NULL,
	template_id VARCHAR(32) NULL,
	organization_id VARCHAR(32) NULL,
	PRIMARY KEY (link_id),
	INDEX ix_formlinks_template (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_formstatuses (
	template_id VARCHAR(32) NOT NULL,
	status_id VARCHAR(32) NOT NULL,
	listorder INT NOT NULL DEFAULT 0,
	INDEX ix_formstatuses_template (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_formtemplates (
	template_id VARCHAR(32) NOT NULL,
	subject VARCHAR(255) NULL,
	description TEXT NULL,
	category VARCHAR(255) NULL,
	classname VARCHAR(255) NULL,
	version DOUBLE NOT NULL DEFAULT 0,
	valid_from DATETIME NULL DEFAULT NULL,
	valid_to DATETIME NULL DEFAULT NULL,
	restriction INT NOT NULL DEFAULT 0,
	resendstatus_id VARCHAR(32) NULL,
	message_id VARCHAR(32) NULL,
	sec_handle INT NOT NULL DEFAULT 0,
	is_visible INT NOT NULL DEFAULT 0,
	is_memos INT NOT NULL DEFAULT 0,
	is_attachments INT NOT NULL DEFAULT 0,
	is_postsendfilter INT NOT NULL DEFAULT 0,
	is_resend INT NOT NULL DEFAULT 0,
	is_signature INT NOT NULL DEFAULT 0,
	is_sensitive INT NOT NULL DEFAULT 0,
	is_secondary INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_formtranslations (
	translation_id VARCHAR(32) NOT NULL,
	template_id VARCHAR(32) NULL,
	title VARCHAR(255) NULL,
	isocode VARCHAR(16) NULL,
	stream LONGBLOB NULL,
	is_enabled INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (translation_id),
	INDEX ix_formtranslations_template (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_guidance (
	guidance_id VARCHAR(32) NOT NULL,
	template_id VARCHAR(32) NULL,
	section_id VARCHAR(255) NULL,
	subject VARCHAR(255) NULL,
	body MEDIUMTEXT NULL,
	weblink VARCHAR(256) NULL,
	imagepath VARCHAR(255) NULL,
	is_expanded INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (guidance_id),
	INDEX ix_guidance_template (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_history (
	document_id VARCHAR(32) NULL,
	user_id VARCHAR(32) NULL,
	stamp DATETIME NULL DEFAULT NULL,
	ip VARCHAR(64) NULL,
	action VARCHAR(64) NULL,
	datatype VARCHAR(64) NULL,
	INDEX ix_history_document (document_id),
	INDEX ix_history_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_individualreference (
	reference_id VARCHAR(32) NOT NULL,
	user_id VARCHAR(32) NULL,
	organization_id VARCHAR(32) NULL,
	gopro_id VARCHAR(64) NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (reference_id),
	INDEX ix_individualreference_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_listitems (
	item_id VARCHAR(32) NOT NULL,
	list_id VARCHAR(32) NULL,
	subject VARCHAR(255) NULL,
	alias VARCHAR(64) NULL,
	status VARCHAR(32) NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (item_id),
	INDEX ix_listitems_list (list_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_lists (
	list_id VARCHAR(32) NOT NULL,
	default_id VARCHAR(32) NULL,
	subject VARCHAR(255) NULL,
	description VARCHAR(255) NULL,
	is_system INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (list_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_memos (
	memo_id VARCHAR(32) NOT NULL,
	case_id VARCHAR(32) NULL,
	parent_id VARCHAR(32) NULL,
	createdby_id VARCHAR(32) NULL,
	modifiedby_id VARCHAR(32) NULL,
	completedby_id VARCHAR(32) NULL,
	status_id VARCHAR(32) NULL,
	gopro_id VARCHAR(64) NULL,
	subject VARCHAR(255) NULL,
	body MEDIUMTEXT NULL,
	savecounter INT NOT NULL DEFAULT 0,
	responsecount INT NOT NULL DEFAULT 0,
	is_sent INT NOT NULL DEFAULT 0,
	is_fromgopro INT NOT NULL DEFAULT 0,
	is_sensitive INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	completed DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (memo_id),
	INDEX ix_memos_case (case_id),
	INDEX ix_memos_gopro (gopro_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_messages (
	message_id VARCHAR(32) NOT NULL,
	recipient_id VARCHAR(32) NULL,
	createdby_id VARCHAR(32) NULL,
	parent_id VARCHAR(32) NULL,
	subject VARCHAR(255) NULL,
	body MEDIUMTEXT NULL,
	sender VARCHAR(255) NULL,
	is_read INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (message_id),
	INDEX ix_messages_recipient (recipient_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_messagetemplates (
	template_id VARCHAR(32) NOT NULL,
	category_id VARCHAR(32) NULL,
	title VARCHAR(256) NULL,
	subject VARCHAR(256) NULL,
	description TEXT NULL,
	body MEDIUMTEXT NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_metadata (
	metadata_id VARCHAR(32) NOT NULL,
	document_id VARCHAR(32) NULL,
	user_id VARCHAR(32) NULL,
	datakey VARCHAR(64) NULL,
	datavalue MEDIUMTEXT NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (metadata_id),
	INDEX ix_metadata_document (document_id),
	INDEX ix_metadata_key (datakey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_modules (
	module_id VARCHAR(32) NOT NULL,
	name VARCHAR(255) NULL,
	alias VARCHAR(64) NULL,
	classname VARCHAR(255) NULL,
	PRIMARY KEY (module_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_organizations (
	organization_id VARCHAR(32) NOT NULL,
	subject VARCHAR(255) NULL,
	alias VARCHAR(64) NULL,
	cssfile VARCHAR(256) NULL,
	footer TEXT NULL,
	customclass VARCHAR(255) NULL,
	serviceemail VARCHAR(255) NULL,
	mailoptions INT NOT NULL DEFAULT 0,
	certificate LONGBLOB NULL,
	certkey VARCHAR(255) NULL,
	is_signature INT NOT NULL DEFAULT 0,
	is_enabled INT NOT NULL DEFAULT 0,
	is_remote INT NOT NULL DEFAULT 0,
	is_service INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (organization_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_queue (
	queue_id VARCHAR(32) NOT NULL,
	document_id VARCHAR(32) NULL,
	organization_id VARCHAR(32) NULL,
	doctype VARCHAR(64) NULL,
	iteration INT NOT NULL DEFAULT 0,
	is_processed INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (queue_id),
	INDEX ix_queue_document (document_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_queuelog (
	queue_id VARCHAR(32) NULL,
	level INT NOT NULL DEFAULT 0,
	stamp DATETIME NULL DEFAULT NULL,
	message TEXT NULL,
	stacktrace MEDIUMTEXT NULL,
	INDEX ix_queuelog_queue (queue_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_recoverytickets (
	ticket_id VARCHAR(32) NOT NULL,
	user_id VARCHAR(32) NULL,
	request_ip VARCHAR(64) NULL,
	expires DATETIME NULL DEFAULT NULL,
	is_used INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (ticket_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_secondaries (
	parent_id VARCHAR(32) NOT NULL,
	template_id VARCHAR(32) NULL,
	status_id VARCHAR(32) NULL,
	timelimit INT NOT NULL DEFAULT 0,
	INDEX ix_secondaries_parent (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_streams (
	stream_id VARCHAR(32) NOT NULL,
	stream LONGBLOB NULL,
	PRIMARY KEY (stream_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_targetgroups (
	targetgroup_id VARCHAR(32) NOT NULL,
	subject VARCHAR(255) NULL,
	description TEXT NULL,
	generator VARCHAR(255) NULL,
	classname VARCHAR(255) NULL,
	classparams TEXT NULL,
	company_id VARCHAR(32) NULL,
	runinterval INT NOT NULL DEFAULT 0,
	is_enabled INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (targetgroup_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_targetgroupusers (
	targetgroup_id VARCHAR(32) NOT NULL,
	user_id VARCHAR(32) NOT NULL,
	date_in DATETIME NULL DEFAULT NULL,
	rolename VARCHAR(255) NULL,
	INDEX ix_targetgroupusers_group (targetgroup_id),
	INDEX ix_targetgroupusers_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_tasks (
	task_id VARCHAR(32) NOT NULL,
	parent_id VARCHAR(32) NULL,
	topparent_id VARCHAR(32) NULL,
	createdby_id VARCHAR(32) NULL,
	modifiedby_id VARCHAR(32) NULL,
	responsible_id VARCHAR(32) NULL,
	startedby_id VARCHAR(32) NULL,
	completedby_id VARCHAR(32) NULL,
	priority_id VARCHAR(32) NULL,
	category_id VARCHAR(32) NULL,
	status INT NOT NULL DEFAULT 0,
	subject VARCHAR(255) NULL,
	description TEXT NULL,
	startdate DATETIME NULL DEFAULT NULL,
	deadline DATETIME NULL DEFAULT NULL,
	completed DATETIME NULL DEFAULT NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (task_id),
	INDEX ix_tasks_parent (parent_id),
	INDEX ix_tasks_responsible (responsible_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_userrolemap (
	user_id VARCHAR(32) NOT NULL,
	role_id VARCHAR(32) NOT NULL,
	INDEX ix_userrolemap_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_userroles (
	role_id VARCHAR(32) NOT NULL,
	rolename VARCHAR(64) NULL,
	description VARCHAR(255) NULL,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ss_users (
	user_id VARCHAR(32) NOT NULL,
	username VARCHAR(128) NULL,
	fullname VARCHAR(256) NULL,
	password VARCHAR(255) NULL,
	email VARCHAR(255) NULL,
	idnumber VARCHAR(64) NULL,
	certificate LONGBLOB NULL,
	homephone VARCHAR(32) NULL,
	mobilephone VARCHAR(32) NULL,
	communication VARCHAR(16) NOT NULL DEFAULT 'NONE',
	profileimage VARCHAR(255) NULL,
	lang VARCHAR(16) NULL,
	is_readonly INT NOT NULL DEFAULT 0,
	is_verified INT NOT NULL DEFAULT 0,
	is_deleted INT NOT NULL DEFAULT 0,
	created DATETIME NULL DEFAULT NULL,
	modified DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (user_id),
	INDEX ix_users_username (username),
	INDEX ix_users_email (email)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
