package net.torterex.selfservice;

import java.util.Set;

import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.List;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Module;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.exceptions.OrganizationException;

/**
 * This interface defines the functionality that is exposed in the Config
 * Engine. This interface can be override to extend functionality. Custom
 * interface classes must inherit this interface class and then be pointed to
 * in the configuration under this interface's fully qualified name.
 * 
 */
public interface IConfigEngine
{
	/**
	 * "List" in this interface is net.torterex.selfservice.data.List from the import, not
	 * java.util.List. That is why collection return types are written out as java.util.List.
	 */
	public Set<ConfigEntry> getConfig() throws SelfServiceException;

	/**
	 * This is the same ConfigEntry type as above, written fully qualified.
	 */
	public Set<net.torterex.selfservice.data.ConfigEntry> getConfig(String servicename) throws SelfServiceException;
	
	public ConfigEntry getConfigByKey(String keyName) throws SelfServiceException;

	public void createConfig(ConfigEntry config) throws ConfigException, SelfServiceException;

	public void updateConfig(ConfigEntry config) throws ConfigException, SelfServiceException;

	public void deleteConfig(String keyName) throws ConfigException, SelfServiceException;

	public void createList(List list) throws ConfigException, SelfServiceException;

	public void updateList(List list) throws ConfigException, SelfServiceException;

	public void deleteList(String listId) throws ConfigException, SelfServiceException;

	public void deleteListItem(String listItemId) throws ConfigException, SelfServiceException;

	public ListItem getListItem(String listItemId) throws ConfigException, SelfServiceException;

	public void updateListItem(ListItem listItem) throws ConfigException, SelfServiceException;

	public List getList(String listId) throws SelfServiceException;

	/**
	 * Returns a java.util.List whose elements are data List objects.
	 */
	public java.util.List<List> getLists() throws SelfServiceException;

	public void createOrganization(Organization organization) throws OrganizationException, SelfServiceException;

	public void updateOrganization(Organization organization) throws OrganizationException, SelfServiceException;

	public void deleteOrganization(String organizationId) throws OrganizationException, SelfServiceException;

	public Organization getOrganization(String d_id) throws SelfServiceException;

	public java.util.List<Organization> getOrganizations() throws SelfServiceException;
	
	public void createMetaData(MetaData meta) throws SelfServiceException;
	
	public void updateMetaData(MetaData meta) throws SelfServiceException;
	
	public java.util.List<Module> getModules() throws SelfServiceException;

	public void createMessageTemplate(MessageTemplate template) throws SelfServiceException;
	
	public void updateMessageTemplate(MessageTemplate template) throws SelfServiceException;
	
	public MessageTemplate getMessageTemplate(String templateId) throws SelfServiceException;
	
	public java.util.List<MessageTemplate> getMessageTemplates() throws SelfServiceException;
	
	/**
	 * Deletion takes templateKey, while getMessageTemplate takes templateId.
	 */
	public void deleteMessageTemplate(String templateKey) throws SelfServiceException;
	
	public java.util.List<MetaData> getMetaDataList(java.util.List<String> categories) throws SelfServiceException;
}
