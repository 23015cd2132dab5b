/*
 * Static front for organizations, lists and list items, configuration entries, metadata, modules
 * and message templates, each call forwarding to the config engine obtained through BaseService.
 * No method adds logic of its own, so results and exceptions come straight from the engine.
 * BrokerRouter calls getOrganizations once per polling pass to resolve each entry's organization
 * and endpoint.
 */
package net.torterex.selfservice.services;

import java.util.List;
import java.util.Set;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Module;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.exceptions.OrganizationException;

/**
 * Holds no state; every method is a static one-line delegation.
 */
public class ConfigService extends BaseService 
{

	/**
	 * BrokerRouter loads this list once per pass and then resolves every entry against it.
	 */
	public static List<Organization> getOrganizations() throws SelfServiceException
	{
		return ConfigEngine().getOrganizations();
	}
	
	public static void updateOrganization(Organization org) throws SelfServiceException, OrganizationException
	{
		ConfigEngine().updateOrganization(org);
	}

	public static void deleteOrganization(String organizationId) throws SelfServiceException, OrganizationException
	{
		ConfigEngine().deleteOrganization(organizationId);
	}

	public static Organization getOrganization(String organizationId) throws SelfServiceException
	{
		return ConfigEngine().getOrganization(organizationId);
	}

	public static void createOrganization(Organization org) throws SelfServiceException, OrganizationException
	{
		ConfigEngine().createOrganization(org);
	}

	/**
	 * The data List type is written fully qualified because java.util.List is imported in this
	 * file under the same simple name.
	 */
	public static void createList(net.torterex.selfservice.data.List list) throws SelfServiceException, ConfigException
	{
		ConfigEngine().createList(list);
	}

	public static void updateList(net.torterex.selfservice.data.List list) throws SelfServiceException, ConfigException
	{
		ConfigEngine().updateList(list);
	}

	public static void deleteList(String listId) throws SelfServiceException, ConfigException
	{
		ConfigEngine().deleteList(listId);
	}

	public static void deleteListItem(String listItemId) throws ConfigException, SelfServiceException {
		ConfigEngine().deleteListItem(listItemId);
	}

	public static ListItem getListItem(String listItemId) throws ConfigException, SelfServiceException {
		return ConfigEngine().getListItem(listItemId);
	}

	public static void updateListItem(ListItem listItem) throws ConfigException, SelfServiceException {
		ConfigEngine().updateListItem(listItem);
	}

	/**
	 * Returns the application's own list type, while getLists wraps those in a java.util.List.
	 */
	public static net.torterex.selfservice.data.List getList(String listId) throws SelfServiceException
	{
		return ConfigEngine().getList(listId);
	}

	public static List<net.torterex.selfservice.data.List> getLists() throws SelfServiceException
	{
		return ConfigEngine().getLists();
	}
	
	/**
	 * Without a section every configuration entry is returned; the overload taking a section
	 * passes it to the engine to narrow the set.
	 */
	public static Set<ConfigEntry> getConfig() throws SelfServiceException
	{
		return ConfigEngine().getConfig();
	}

	public static void deleteConfig(String documentId) throws ConfigException, SelfServiceException
	{
		ConfigEngine().deleteConfig(documentId);
	}

	public static Set<ConfigEntry> getConfig(String section) throws SelfServiceException
	{
		return ConfigEngine().getConfig(section);
	}
	
	public static void createMetaData(MetaData meta) throws SelfServiceException {
		ConfigEngine().createMetaData(meta);
	}

	public static void updateMetaData(MetaData meta) throws SelfServiceException {
		ConfigEngine().updateMetaData(meta);
	}

	/**
	 * Takes several document ids at once and returns the engine's metadata for them in one call.
	 */
	public static List<MetaData> getMetaDataList(List<String> documentIds) throws SelfServiceException {
		return ConfigEngine().getMetaDataList(documentIds);
	}

	public static List<Module> getModules() throws SelfServiceException {
		return ConfigEngine().getModules();
	}

	/**
	 * Looks up a single entry by key, whereas getConfig returns sets of entries.
	 */
	public static ConfigEntry getConfigByKey(String key) throws SelfServiceException {

		return ConfigEngine().getConfigByKey(key);
	}
	
	public static void createConfig(ConfigEntry entry) throws SelfServiceException, ConfigException {
		ConfigEngine().createConfig(entry);
	}

	public static void updateConfig(ConfigEntry entry) throws ConfigException, SelfServiceException {
		ConfigEngine().updateConfig(entry);
		
	}
	
	public static void createMessageTemplate(MessageTemplate mt) throws SelfServiceException {
		ConfigEngine().createMessageTemplate(mt);
	}

	public static void updateMessageTemplate(MessageTemplate mt) throws SelfServiceException {
		ConfigEngine().updateMessageTemplate(mt);
	}
	
	public static MessageTemplate getMessageTemplate(String templateId) throws SelfServiceException {
		return ConfigEngine().getMessageTemplate(templateId);
	}
	
	public static List<MessageTemplate> getMessageTemplates() throws SelfServiceException {
		return ConfigEngine().getMessageTemplates();
	}

	public static void deleteMessageTemplate(String templateId) throws SelfServiceException {
		ConfigEngine().deleteMessageTemplate(templateId);
	}
	
}
