/*
 * Holds string constants grouped by feature area. Most are dotted configuration key names such as
 * web.title, goproforms.v1.xsl.read or mail.port. Two are XSLT transformer factory class names,
 * and four are module display names. Nothing here reads, validates or supplies defaults for the
 * values behind these keys. Each string must match the stored key exactly, so changing a value
 * stops existing entries from being found under it. Only the key names are held here: no
 * configured value, password or API key appears in this class.
 */
package net.torterex.selfservice;

/**
 * This class contains centralised constants used for configuration keys.
 * 
 */
public final class ConfigConstants
{
	// XSLT Transformers
	public static final String TRANSFORMER_SAXON												= "net.sf.saxon.TransformerFactoryImpl";
	/**
	 * Unlike the keys below, both TRANSFORMER_ values are fully qualified TransformerFactory class
	 * names from the Saxon and Xalan libraries. This is the form JAXP accepts in
	 * TransformerFactory.newInstance(String, ClassLoader) or in the
	 * javax.xml.transform.TransformerFactory system property. A misspelt class name only fails
	 * when the factory is created.
	 */
	public static final String TRANSFORMER_XALAN												= "org.apache.xalan.processor.TransformerFactoryImpl";
	
	// Go-Pro! Web Engine
	public static final String WEB_TITLE														= "web.title";
	public static final String WEB_DOMAIN														= "web.domain";
	public static final String WEB_WEBMASTER													= "web.webmaster";
	/**
	 * Constant names and key strings do not always match. The RECORDCOUNT_ constants map to
	 * web.viewcount.* and CASE_REF_SEQUENCE maps to web.casenumber.format, so search configuration
	 * data by the string value, not by the constant name.
	 */
	public static final String RECORDCOUNT_HOME													= "web.viewcount.home";
	public static final String RECORDCOUNT_MYCASES												= "web.viewcount.mycases";
	public static final String RECORDCOUNT_TASKS												= "web.viewcount.tasks";
	public static final String RECORDCOUNT_MESSAGES												= "web.viewcount.messages";
	public static final String WEB_COMMUNICATIONS												= "web.communications";
	public static final String WEB_SECURITY_CSFR												= "web.security.csfr";
	public static final String CASE_REF_SEQUENCE												= "web.casenumber.format";
	public static final String CASE_REF_SEQUENCE_RESET											= "web.casenumber.reset";
	public static final String VIEWS_ENABLE_METADATA											= "web.views.metadata";
	
	// Form engine
	public static final String GOPRO_FORMS_V1_INTERNAL_SCHEMA									= "goproforms.v1.schema.internal";
	public static final String GOPRO_FORMS_V1_EXTERNAL_SCHEMA									= "goproforms.v1.schema.external";
	public static final String GOPRO_FORMS_V1_READ_XSL											= "goproforms.v1.xsl.read";
	public static final String GOPRO_FORMS_V1_EDIT_XSL											= "goproforms.v1.xsl.edit";
	public static final String GOPRO_FORMS_V2_INTERNAL_SCHEMA									= "goproforms.v2.schema.internal";
	public static final String GOPRO_FORMS_V2_EXTERNAL_SCHEMA									= "goproforms.v2.schema.external";
	public static final String GOPRO_FORMS_V2_READ_XSL											= "goproforms.v2.xsl.read";
	public static final String GOPRO_FORMS_V2_EDIT_XSL											= "goproforms.v2.xsl.edit";
	public static final String GOPRO_FORMS_VALIDATE												= "goproforms.xml.validate";
	public static final String GOPRO_FORMS_XSL_OVERRIDE											= "goproforms.xsl.override";
	/**
	 * This is another name-to-key mismatch: the constant is stored under goproforms.x509.signing.
	 */
	public static final String GOPRO_FORMS_CLIENT_DIGITAL_SIGNATURE								= "goproforms.x509.signing";
	public static final String GOPRO_FORMS_TRANSLATIONS_ENABLED									= "goproforms.translations";
	public static final String GOPRO_FORMS_AUTO_TRANSLATE										= "goproforms.translate.auto";
	public static final String GOPRO_FORMS_PAYMENTS												= "goproforms.payments";
	public static final String GOPRO_FORMS_SHARING												= "goproforms.sharing";
	public static final String GOPRO_FORMS_ENFORCE_METVALUETYPE									= "goproforms.metatype.enforce";
	
	// Security engine
	public static final String TWOFACTOR_ENABLED												= "security.twofactor.enabled";
	public static final String TWOFACTOR_API_KEY												= "security.twofactor.apikey";
	
	// SMTP Related
	public static final String SMTP_HOSTNAME													= "mail.hostname";
	public static final String SMTP_PORT														= "mail.port";
	public static final String SMTP_USERNAME													= "mail.username";
	public static final String SMTP_PASSWORD													= "mail.password";
	public static final String SMTP_SENDER_EMAIL												= "mail.sender";
	public static final String SMTP_SENDER_NAME													= "mail.sendername";
	public static final String SMTP_ENCRYPTION													= "mail.encryption";
	
	// Parameter list/storage
	public static final String PARAMS_ENABLED													= "params.enabled";
	public static final String PARAMS_LIST														= "params.list";
	public static final String PARAMS_STORAGE													= "params.storage";
	
	// Virus Scanning
	public static final String AV_ENABLED														= "av.enabled";
	public static final String AV_HOSTNAME														= "av.hostname";
	public static final String AV_PORT															= "av.port";
	public static final String AV_TIMEOUT														= "av.timeout";
	
	// Tasks & notifications
	public static final String TASKS_ENABLED													= "tasks.enabled";
	public static final String TASKS_NOTIFICATIONS												= "tasks.notify";
	/**
	 * The unit is part of the key string, hours here and days for data.retention.days. This class
	 * does no unit conversion or range check.
	 */
	public static final String TASKS_REMINDER_HOURS												= "tasks.reminder.hours";
	
	// Data retention
	public static final String DATA_RETENTION_ENABLED											= "data.retention.enabled";
	public static final String DATA_RETENTION_DAYS												= "data.retention.days";
	
	// Localisation
	public static final String LOCALE_LANGUAGE													= "web.locale.language";
	public static final String LOCALE_DATEFORMAT												= "web.locale.dateformat";
	public static final String LOCALE_DATEFORMAT_SHORT											= "web.locale.shortdateformat";
	public static final String LOCALE_USER_CHANGEABLE											= "web.locale.user.option";
	public static final String LOCALE_LIST														= "web.locale.list";
	public static final String LOCALE_BASEPATH													= "web.locale.filepath";
	
	// Registration, login and password reset keys
	public static final String REGISTRATION_ENABLED												= "registration.enabled";
	public static final String REGISTRATION_COMPANIES											= "registration.enable.companies";
	/**
	 * The stored key is registration.sendpasswordtobank, which differs from the constant name.
	 */
	public static final String REGISTRATION_BANKPASS											= "registration.sendpasswordtobank";
	public static final String REGISTRATION_EMAIL_ACTIVATION									= "registration.emailactivation";
	public static final String REGISTRATION_ADMIN_CONFIRMATION									= "registration.administrator.confirmation";
	public static final String REGISTRATION_REQUIRE_ADDRESS										= "registration.require.address";
	public static final String REGISTRATION_CONTACT_CONFIRMATION								= "registration.contact.confirmation";
	public static final String RESET_LINK_TTL													= "resetlink.ttl";
	
	// Various meta mappings
	public static final String BROKER_SELFSERVICE_ID											= "broker.selfservice.id";
	public static final String QUEUE_IGNORE_LIST												= "queue.ignorelist";
	public static final String DATASTORE_FORCE_NEW_CONTACTS									= "datastore.force.contacts";
	public static final String AGENT_CASE_REMINDER_HOURS										= "agent.casereminder.hours";
	
	// Agent settings
	public static final String AGENTS_ACTIVATED													= "agent.schedules.active";
	/**
	 * The stored key ends in maxrounds, not in retries as the constant name suggests.
	 */
	public static final String AGENT_DATASTORE_MAX_RETRIES										= "agent.datastore.maxrounds";
	public static final String AGENT_CHECKOUT_MAX_HOURS											= "agent.checkout.maxhours";
	public static final String AGENT_MANAGER_ID													= "agent.manager.id";
	
	// Municipality specific
	public static final String MUNICIPALITY_ENABLED												= "municipality.enabled";
	public static final String MUNICIPALITY_IDNUMBERS											= "municipality.numbers";
	
	// Meta case status "Submitted/Not submitted" on the caselist page
	public static final String Meta_CaseStatus_Submitted										= "caselist.submitted";
	public static final String Meta_CaseStatus_NotSubmitted										= "caselist.notsubmitted";
	
	// Module names
	public static final String MODULE_SELFSERVICE												= "Self Service Module";
	public static final String MODULE_COLLABORATION												= "Collaboration Module";
	public static final String MODULE_SECONDARY_APPLICATIONS									= "Secondary Applications Module";
	public static final String MODULE_SIGNING													= "Signing Module";
}
