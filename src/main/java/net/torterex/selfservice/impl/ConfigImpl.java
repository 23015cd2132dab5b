/*
 * Validates and stores configuration entries, lists with their items, organizations, metadata and
 * message templates, passing every read and write to a ConfigDalc. SQLException is rethrown as
 * SelfServiceException, and IllegalArgumentException from the validation helpers becomes
 * ConfigException or OrganizationException depending on the record type. Configs, lists,
 * organizations and message templates are deleted by setting their deleted flag and saving them
 * again. Most writes stamp dateModified with the current time and record an audit entry through
 * logAction after the store call. Lists and organizations carry metadata, which is written with
 * createMetaData or updateMetaData and read back with setMetaData.
 */
package net.torterex.selfservice.impl;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.torterex.selfservice.IConfigEngine;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.ConfigDalc;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.List;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Module;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.datastore.ServiceCache;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.exceptions.OrganizationException;
import net.torterex.selfservice.util.BaseDocumentUtil;

/**
 * Implements IConfigEngine on top of BaseImpl, whose helpers throwIfNull, throwIfNotValid,
 * assertStringLength, checkDocumentId and logAction do the shared validation and audit work for
 * every method below.
 */
public class ConfigImpl extends BaseImpl implements IConfigEngine{
	
	
	/**
	 * The single store object behind every method; it is assigned only in initialize.
	 */
	protected ConfigDalc dalc;
	
	/**
	 * Calls initialize so that dalc exists before any engine method can run; a failure there
	 * leaves no usable instance.
	 */
	public ConfigImpl() throws SelfServiceException {
		initialize();
	}
	
	@Override
	protected void initialize() throws SelfServiceException{
		// Base setup runs before the ConfigDalc is created, keeping the parent's initialization
		// ahead of this class's own.
		super.initialize();
		dalc = new ConfigDalc();
	}

	@Override
	public void createConfig(ConfigEntry entry) throws ConfigException, SelfServiceException{
		throwIfNull(entry, "Config entry is null");
		
		try {
			throwIfNotValid(entry.getKey(), "Config key is missing");
			throwIfNotValid(entry.getValue(), "Config value is missing");
			
			//check length
			assertStringLength(entry.getKey(), 64);
			assertStringLength(entry.getValue(), 255);
			assertStringLength(entry.getSection(), 64);
			
			ConfigEntry deletedEntry = null;
			
			//check duplicate
			Set<ConfigEntry> config = dalc.getConfig(true);
			// The set is loaded with true, unlike getConfig() which passes false, and this loop
			// checks isDeleted. A live match aborts with SelfServiceException, which neither catch
			// clause wraps. If several deleted entries share the key, the last one iterated is
			// revived.
			for (ConfigEntry ce : config){
				if (ce.getKey().equalsIgnoreCase(entry.getKey())){
					if (ce.isDeleted()){
						deletedEntry = ce;
					}else{
						throw new SelfServiceException("Key " + entry.getKey() + " is already defined");
					}
				}
			}
			
			if (deletedEntry != null){
				deletedEntry.setDeleted(false);
				deletedEntry.setValue(entry.getValue());
				deletedEntry.setSection(entry.getSection());
				
				// Revival goes through updateConfig, so the entry is validated again, gets a fresh
				// dateModified and is logged as UPDATE rather than CREATE. The incoming entry
				// object itself is not stored.
				updateConfig(deletedEntry);
				
			}else{
				// Only the new-record path calls checkDocumentId.
				checkDocumentId(entry);
				
				dalc.createConfig(entry);
				
				logAction(entry.getId(), AuditLogEntry.DataType.CONFIG, AuditLogEntry.Action.CREATE);
			}
		} catch (IllegalArgumentException ex) {
			// Validation failures reach the caller as ConfigException, keeping them apart from
			// storage errors.
			throw new ConfigException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public void createList(List list) throws ConfigException, SelfServiceException{
		throwIfNull(list, "List is null");
		
		try {
			throwIfNotValid(list.getSubject(), "The list name is missing");
			assertStringLength(list.getSubject(), 255);
			assertStringLength(list.getDescription(), 255);
			
			// checkDocumentId runs before the duplicate check, which compares list ids to skip the
			// list itself.
			checkDocumentId(list);
			
			if (isDuplicate(list)){
				throw new SelfServiceException("A list named " + list.getSubject() + " already exists!");
			}
			
			dalc.createList(list);
			// Each item is tied to this list's id before createListItem, which requires a parent
			// list id.
			for (ListItem item : list.getListItems()){
				item.setListId(list.getId());
				createListItem(item);
			}
			
			createMetaData(list, dalc);
			
			logAction(list.getId(), AuditLogEntry.DataType.LIST, AuditLogEntry.Action.CREATE);
		} catch (IllegalArgumentException ex) {
			throw new ConfigException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public void deleteConfig(String configEntryId) throws ConfigException, SelfServiceException{
		Set<ConfigEntry> set = getConfig();
		for (ConfigEntry ce : set){
			if (ce.getId().equals(configEntryId)){
				ce.setDeleted(true);
				ce.setDateModified(new Date().getTime());
				updateConfig(ce);
				
				logAction(ce.getId(), AuditLogEntry.DataType.CONFIG, AuditLogEntry.Action.DELETE);
			}
		}
	}
	
	@Override
	public void deleteList(String listId) throws ConfigException, SelfServiceException{
		List list = getList(listId);
		
		if (list == null){
			throw new SelfServiceException("Invalid List Id");
		}
		
		if (list.isSystemList()){
			throw new SelfServiceException("System lists cannot be deleted");
		}
		
		list.setDeleted(true);
		updateList(list);
		
		logAction(listId, AuditLogEntry.DataType.LIST, AuditLogEntry.Action.DELETE);
	}
	
	@Override
	public void deleteListItem(String listItemId) throws ConfigException, SelfServiceException{
		ListItem item = getListItem(listItemId);
		if (item == null){
			throw new ConfigException("Invalid listitem Id");	
		}
		
		List parentList = getList(item.getListId());
		if (parentList == null){
			throw new ConfigException("The parent List of the ListItem was not found");
		}
		
		//if the item is the only one left, and it is a statuslist, reject it
		java.util.List<ListItem> parentListItems = parentList.getListItems();
		// Items already deleted are dropped, so the count and the choice of a new default consider
		// live items only.
		parentListItems.removeIf(ListItem::isDeleted);
		
		// A status list with one live item rejects the request, while a plain list may drop to
		// zero items.
		if (parentList instanceof StatusList && parentListItems.size() <= 1){
			//cannot delete the single item of a Status list
			throw new ConfigException("At least 1 status item must be available in the Status list.");
		}
		
		//update the default item in the parent list
		if (parentList.getDefaultId() != null && parentList.getDefaultId().equals(item.getId())){
			// With live items [A, B, C] and A as the default, deleting A skips get(0) and makes B
			// the default; deleting default B makes A the default. With only the item itself left,
			// the default is cleared.
			if (parentListItems.size() > 1){
				//set a new default
				ListItem newDefaultItem = parentListItems.get(0);
				if (newDefaultItem.getId().equals(item.getId())){
					newDefaultItem = parentListItems.get(1);
				}
				parentList.setDefaultId(newDefaultItem.getId());
				
				updateList(parentList);			
			}else{
				//this will be the single item, so no default...
				parentList.setDefaultId(null);
				updateList(parentList);			
			}
		}
		
		// The overload taking a ListItem does the actual removal after the parent list has been
		// saved, so a failure here leaves the parent's new default in place.
		deleteListItem(item);
	}
	
	@Override
	public Set<ConfigEntry> getConfig() throws SelfServiceException{
		
		try {
			return dalc.getConfig(false);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
		
	}
	
	@Override
	public Set<ConfigEntry> getConfig(String section) throws SelfServiceException{
		Set<ConfigEntry> set = getConfig();
		Set<ConfigEntry> sectionSet = new HashSet<ConfigEntry>();
		
		try {
			java.util.List<String> configKeys = SelfServiceEngine.getConfigKeys(section);
			for (String key : configKeys){
				sectionSet.add(new ConfigEntry(key, SelfServiceEngine.getConfig(key)));
			}
					
		} catch (Exception e) {
		}
		
		if (isValid(section)){
			for (ConfigEntry ce : set){
				if (section.equalsIgnoreCase(ce.getSection())) {
					sectionSet.add(ce);
				}
			}
		}
		
		return sectionSet;
	}
	
	@Override
	public synchronized ConfigEntry getConfigByKey(String key) throws SelfServiceException{
		if (key.equalsIgnoreCase("case.serial.number")){
			try {
				return dalc.getRefNumber();
			} catch (SQLException ex) {
				throw new SelfServiceException(ex);
			}
		}
		
		Set<ConfigEntry> set = getConfig();
		for (ConfigEntry ce : set){
			if (ce.getKey().equalsIgnoreCase(key)){
				return ce;
			}
		}
		
		return null;
	}
	
	@Override
	public List getList(String listId) throws SelfServiceException{
		
		try {
			boolean isStatusList = StatusList.isStatusList(listId);
			List list = dalc.getList(listId, isStatusList);
			
			if (list != null){
				setMetaData(list, dalc, false);
			}
			
			return list;
			
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
		
	}
	
	@Override
	public java.util.List<List> getLists() throws SelfServiceException{
		try {
			return dalc.getLists();
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
		
	}
	
	@Override
	public java.util.List<MetaData> getMetaDataList(java.util.List<String> documentIds) throws SelfServiceException{
		try {
			return dalc.getMetData(documentIds);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public void updateConfig(ConfigEntry entry) throws ConfigException, SelfServiceException{
		throwIfNull(entry, "Config entry is null");
		
		try {
			throwIfNotValid(entry.getKey(), "Config key is missing");
			throwIfNotValid(entry.getValue(), "Config value is missing");
			
			//check length
			assertStringLength(entry.getKey(), 64);
			assertStringLength(entry.getValue(), 255);
			assertStringLength(entry.getSection(), 64);
			
			entry.setDateModified(new Date().getTime());
			
			dalc.updateConfig(entry);
			
			logAction(entry.getId(), AuditLogEntry.DataType.CONFIG, AuditLogEntry.Action.UPDATE);
			
		} catch (IllegalArgumentException ex) {
			throw new ConfigException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public void updateList(List list) throws ConfigException, SelfServiceException{
		throwIfNull(list, "List is null");
		
		try {
			throwIfNotValid(list.getSubject(), "The list name is missing");
			assertStringLength(list.getSubject(), 255);
			assertStringLength(list.getDescription(), 255);
			
			if (isDuplicate(list)){
				throw new SelfServiceException("A list named " + list.getSubject() + " already exists!");
			}
			
			list.setDateModified(new Date().getTime());
			
			//special check for status lists:
			if (list instanceof StatusList) {
				// A status list whose getItemCount(false) is zero is rejected before any item is
				// written.
				if (list.getItemCount(false) == 0) {
					throw new ConfigException("Status List must contain at least 1 status item");
				}
			}
			
			// save the listitems
			for (ListItem item : list.getListItems()){
				if (item.isDirty() && item.isDeleted()){
					deleteListItem(item);
				}else if (item.getId() != null && item.isDirty()){
					updateListItem(item);
				}else if (item.getId() == null){
					item.setListId(list.getId());
					createListItem(item);
				}
			}
			
			//updated default item, if needed
			ListItem defaultItem = list.getDefaultListItem();
			if (defaultItem != null && defaultItem.isDeleted()){
				java.util.List<ListItem> listItems = list.getListItems();
				BaseDocumentUtil.removeDeletedDocuments(listItems);
				if (listItems.size() > 0){
					list.setDefaultId(listItems.get(0).getId());
				}
			}
			
			// The list row is written only after its items and default id are settled.
			dalc.updateList(list);
			
			updateMetaData(list, dalc);
			
			logAction(list.getId(), AuditLogEntry.DataType.LIST, AuditLogEntry.Action.UPDATE);
		} catch (IllegalArgumentException ex) {
			throw new ConfigException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
		
	}
	
	@Override
	public void createOrganization(Organization org) throws OrganizationException, SelfServiceException{
		throwIfNull(org, "Organization is null");
		
		try {
			throwIfNotValid(org.getSubject(), "Organization name is missing");
			throwIfNotValid(org.getAlias(), "Organization alias is missing");
			
			assertStringLength(org.getSubject(), 128);
			assertStringLength(org.getAlias(), 64);
			assertStringLength(org.getCssFile(), 256);
			assertStringLength(org.getCertificateKey(), 64);
			
			checkDocumentId(org);
			
			throwIfNull(org.getEndpoint(), "Endpoint setting are not set");
			if (!org.getEndpoint().validate()){
				throw new OrganizationException("The endpoint settings are unsufficient");
			}
			
			//remove any whitespace and special chars
			org.setAlias(org.getAlias().replaceAll("[^a-zA-Z0-9]+", "").replace("", ""));
			
			// Loads every organization with its metadata, so the uniqueness check costs one full
			// read per create.
			java.util.List<Organization> orgList = getOrganizations();
			if (isDuplicateOrganizationAlias(orgList, org)){
				throw new OrganizationException("The alias " + org.getAlias() + " is in use by another organization!");
			}
			
			dalc.createOrganization(org);
			createMetaData(org, dalc);
			
			logAction(org.getId(), AuditLogEntry.DataType.ORGANIZATION, AuditLogEntry.Action.CREATE);
			
		} catch (IllegalArgumentException ex) {
			throw new OrganizationException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
		
	}
	
	@Override
	public void deleteOrganization(String organizationId) throws OrganizationException, SelfServiceException{
		Organization org = getOrganization(organizationId);
		if (org != null){
			org.setDeleted(true);
			updateOrganization(org);
			logAction(org.getId(), AuditLogEntry.DataType.ORGANIZATION, AuditLogEntry.Action.DELETE);
			
			// remove from cache
			ServiceCache.remove(org.getId());
		}else{
			throw new OrganizationException("Invalid organization Id");
		}
	}
	
	@Override
	public Organization getOrganization(String organizationId) throws SelfServiceException{
		try {
			Organization o = dalc.getOrganization(organizationId);
			
			//add the meta data
			if (o != null){
				setMetaData(o, dalc, false);
			}
			
			return o;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} catch (IOException ex) {
			throw new SelfServiceException("Error loading certificate: " + ex.getMessage());
		}
		
	}
	
	@Override
	public java.util.List<Organization> getOrganizations() throws SelfServiceException{
		
		try {
			java.util.List<Organization> list = dalc.getOrganizations();
			
			//add the meta data
			for (Organization o : list){
				setMetaData(o, dalc, false);
			}
			
			return list;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void updateOrganization(Organization org) throws OrganizationException, SelfServiceException{
		throwIfNull(org, "Organization is null");
		
		try {
			throwIfNotValid(org.getSubject(), "Organization name is missing");
			throwIfNotValid(org.getAlias(), "Organization alias is missing");
			
			assertStringLength(org.getSubject(), 128);
			assertStringLength(org.getAlias(), 64);
			assertStringLength(org.getCssFile(), 256);
			assertStringLength(org.getCertificateKey(), 64);
			
			//remove any whitespace and special chars
			org.setAlias(org.getAlias().replaceAll("[^a-zA-Z0-9]+", "").replace("", ""));
			
			throwIfNull(org.getEndpoint(), "Endpoint setting are not set");
			if (!org.getEndpoint().validate()){
				throw new OrganizationException("The endpoint setting are unsufficient");
			}
			
			java.util.List<Organization> orgList = getOrganizations();
			// The organization's own stored record is skipped by the id comparison, so keeping an
			// unchanged alias passes.
			if (isDuplicateOrganizationAlias(orgList, org)){
				throw new OrganizationException("The alias " + org.getAlias() + " is in use by another organization!");
			}
			
			org.setDateModified(new Date().getTime());
			
			dalc.updateOrganization(org);
			updateMetaData(org, dalc);
			
			logAction(org.getId(), AuditLogEntry.DataType.ORGANIZATION, AuditLogEntry.Action.UPDATE);
			
			//remove from the cache
			ServiceCache.remove(org.getId());
			
		} catch (IllegalArgumentException ex) {
			throw new OrganizationException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
		
	}

	
	@Override
	public void createMetaData(MetaData metaData) throws SelfServiceException{
		try {
			boolean isCompleted = false;
			throwIfNull(metaData, "Metadata cannot be null");
			throwIfNotValid(metaData.getReferenceId(), "The metadata document reference is missing");
			throwIfNotValid(metaData.getKey(), "The metadata key is missing");
			throwIfNotValid(metaData.getValue(), "The metadata value is missing");
			
			assertStringLength(metaData.getKey(), 64);
			
			// checkDocumentId runs even when the update path is taken, on an object that is then
			// not stored.
			checkDocumentId(metaData);
			
			//if there is already a metadata entry with this key, update that one instead
			if (metaData.isDirty()){
				MetaData existingMeta = dalc.findMetaDataEntry(metaData.getReferenceId(), metaData.getKey());
				if (existingMeta != null){
					existingMeta.setValue(metaData.getValue());
					updateMetaData(existingMeta);
					isCompleted = true;
				}
			}
			
			if (!isCompleted){
				dalc.createMetaDataEntry(metaData);
				logAction(metaData.getId(), AuditLogEntry.DataType.METADATA, AuditLogEntry.Action.CREATE);
			}
	
		} catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
		
	}
	
	@Override
	public void updateMetaData(MetaData metaData) throws SelfServiceException{
		try {
			throwIfNull(metaData, "Metadata cannot be null");
			throwIfNotValid(metaData.getId(), "The metadata Id is missing");
			throwIfNotValid(metaData.getReferenceId(), "The metadata document reference is missing");
			throwIfNotValid(metaData.getKey(), "The metadata key is missing");
			throwIfNotValid(metaData.getValue(), "The metadata value is missing");
			
			metaData.setDateModified(new Date().getTime());
			dalc.updateMetadataEntry(metaData);
			if (!metaData.getKey().startsWith("sync.")){
				logAction(metaData.getId(), AuditLogEntry.DataType.METADATA, AuditLogEntry.Action.UPDATE);
			}
		} catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public java.util.List<Module> getModules() throws SelfServiceException{
		try {
			return dalc.getModules();
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public void createMessageTemplate(MessageTemplate mt) throws SelfServiceException{
		try {
			throwIfNull(mt, "Message template cannot be null");
			throwIfNotValid(mt.getTitle(), "The title is missing");
			throwIfNotValid(mt.getCategoryId(), "The category Id is missing");
			throwIfNotValid(mt.getSubject(), "The subject is missing");
			throwIfNotValid(mt.getBody(), "The template body is missing");
			
			assertStringLength(mt.getSubject(), 256);
			assertStringLength(mt.getTitle(), 256);
			
			checkDocumentId(mt);
			
			dalc.createMessageTemplate(mt);
		} catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public void updateMessageTemplate(MessageTemplate mt) throws SelfServiceException{
		try {
			throwIfNull(mt, "Message template cannot be null");
			throwIfNotValid(mt.getTitle(), "The title is missing");
			throwIfNotValid(mt.getCategoryId(), "The category Id is missing");
			throwIfNotValid(mt.getSubject(), "The subject is missing");
			throwIfNotValid(mt.getBody(), "The template body is missing");
			
			assertStringLength(mt.getSubject(), 256);
			assertStringLength(mt.getTitle(), 256);
			
			mt.setDateModified(new Date().getTime());
			
			dalc.updateMessageTemplate(mt);
		} catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public MessageTemplate getMessageTemplate(String templateId) throws SelfServiceException{
		try {
			return dalc.getMessageTemplate(templateId);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public java.util.List<MessageTemplate> getMessageTemplates() throws SelfServiceException{
		try {
			return dalc.getMessageTemplates();
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public void deleteMessageTemplate(String templateId) throws SelfServiceException{
		try {
			MessageTemplate mt = getMessageTemplate(templateId);
			if (mt == null){
				throw new SelfServiceException("Invalid message template Id");
			}else{
				//set the mt deleted item, and update
				mt.setDeleted(true);
				mt.setDateModified(new Date().getTime());
				
				dalc.updateMessageTemplate(mt);
			}
			
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	
	/**
	 * The caller must set the parent list id first, as createList and updateList do. A
	 * StatusListItem also needs a base status.
	 */
	private void createListItem(ListItem item) throws ConfigException, SelfServiceException{
		throwIfNull(item, "List item is null");
		
		try {
			throwIfNotValid(item.getSubject(), "List item subject is missing");
			throwIfNotValid(item.getAlias(), "List item alias is missing");
			throwIfNotValid(item.getListId(), "The parent list Id is missing");
			
			assertStringLength(item.getSubject(), 128);
			assertStringLength(item.getAlias(), 64);
			
			if (item instanceof StatusListItem){
				StatusListItem.Status status = ((StatusListItem)item).getStatus();
				throwIfNull(status, "Base status for Status List item cannot be null");
			}
			checkDocumentId(item);
			
			dalc.createListItem(item);
			
			logAction(item.getId(), AuditLogEntry.DataType.LISTITEM, AuditLogEntry.Action.CREATE);
			
		} catch (IllegalArgumentException ex) {
			throw new ConfigException(ex);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
		
	}
	
	/**
	 * delete a listItem from the database
	 * @param item
	 * @throws SelfServiceException
	 */
	private void deleteListItem(ListItem item) throws SelfServiceException{
		// Stamps dateModified before the store removal and does no parent-list checks; the String
		// overload and updateList decide when this is called.
		throwIfNull(item, "List item is null");
		
		try {
			item.setDateModified(new Date().getTime());
			dalc.deleteListItem(item);
			logAction(item.getId(), AuditLogEntry.DataType.LISTITEM, AuditLogEntry.Action.DELETE);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

	@Override
	public ListItem getListItem(String listItemId) throws SelfServiceException{
		try {
			return dalc.getListItem(listItemId);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	@Override
	public void updateListItem(ListItem listItem) throws SelfServiceException{
		try {
			throwIfNotValid(listItem.getSubject(), "List item subject is missing");
			throwIfNotValid(listItem.getAlias(), "List item alias is missing");
			
			assertStringLength(listItem.getSubject(), 128);
			assertStringLength(listItem.getAlias(), 64);
			
			dalc.updateListItem(listItem);
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	/*
	 * Checks if another list with this subject already exists.
	 * We don't check for lists that are marked as deleted
	 */
	private boolean isDuplicate(List list) throws SelfServiceException{
		// Names compare case-insensitively, so a live list "Priorities" blocks a new "priorities".
		// A deleted list's name may be reused.
		java.util.List<List> lists = getLists();
		for (List l : lists) {
			if (!l.getId().equals(list.getId()) && !l.isDeleted()) {
				if (l.getSubject().equalsIgnoreCase(list.getSubject())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/*
	 * Checks if another organization with this alias already exists
	 */
	private boolean isDuplicateOrganizationAlias(java.util.List<Organization> orglist, Organization o){
		// Deleted organizations are skipped, so their aliases can be taken again; aliases compare
		// case-insensitively.
		for (Organization org : orglist){
			if (!org.isDeleted() && !org.getId().equals(o.getId())){
				if (org.getAlias().equalsIgnoreCase(o.getAlias())){
					return true;
				}
			}
		}
		
		return false;
	}
}
