package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MessageTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.OrganizationException;
import net.torterex.selfservice.util.ThreadContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J139 and the config engine: config rows, lists, message templates, organisations, metadata. */
public class ConfigServiceTest {

	private static final String CASE_STATUSES = "00ED1DFEB2098F050000012274E564AF";
	private static final String MESSAGE_CATEGORY = "50B18E43811D06686FF4E096175EBD4B";

	@Before
	public void setUp() throws Exception {
		ServiceTests.asAdmin();
	}

	@After
	public void tearDown() {
		ThreadContext.remove();
	}

	@Test
	public void engineStartReadsTheFileThenTheConfigRows() throws Exception {
		assertEquals("Self-Service Portal", SelfServiceEngine.getConfig("web.title"));
		assertEquals("net.torterex.selfservice.pages.portal.HomePage", SelfServiceEngine.getConfig("home.html"));
		assertEquals(PortalServer.ADMIN_ID, SelfServiceEngine.getConfig("agent.manager.id"));
		assertEquals("net.torterex.selfservice.impl.CaseImpl", SelfServiceEngine.getConfig("net.torterex.selfservice.ICaseEngine"));

		boolean dbKey = false;
		for (ConfigEntry entry : ConfigService.getConfig("pages")) {
			dbKey |= "home.html".equals(entry.getKey()) && "pages".equals(entry.getSection());
		}
		assertTrue(dbKey);
		boolean fileKey = false;
		for (ConfigEntry entry : ConfigService.getConfig("web.locale")) {
			fileKey |= "web.locale.list".equals(entry.getKey()) && "en_GB".equals(entry.getValue());
		}
		assertTrue(fileKey);
	}

	@Test
	public void configRowsAreCreatedUpdatedDeletedAndRevived() throws Exception {
		ConfigEntry entry = new ConfigEntry("servicetest.setting", "first");
		entry.setSection("servicetest");
		ConfigService.createConfig(entry);
		assertEquals("first", ConfigService.getConfigByKey("SERVICETEST.SETTING").getValue());
		assertEquals(1, ConfigService.getConfig("servicetest").size());
		try {
			ConfigService.createConfig(new ConfigEntry("servicetest.setting", "again"));
			fail("duplicate key accepted");
		} catch (SelfServiceException ex) {
			assertEquals("Key servicetest.setting is already defined", ex.getMessage());
		}
		entry.setValue("second");
		ConfigService.updateConfig(entry);
		assertEquals("second", ConfigService.getConfigByKey("servicetest.setting").getValue());
		ConfigService.deleteConfig(entry.getId());
		assertNull(ConfigService.getConfigByKey("servicetest.setting"));
		ConfigEntry revived = new ConfigEntry("servicetest.setting", "third");
		ConfigService.createConfig(revived);
		assertEquals(entry.getId(), ConfigService.getConfigByKey("servicetest.setting").getId());
		assertEquals("third", ConfigService.getConfigByKey("servicetest.setting").getValue());
	}

	@Test
	public void listsAndListItems() throws Exception {
		net.torterex.selfservice.data.List statuses = ConfigService.getList(CASE_STATUSES);
		assertTrue(statuses instanceof StatusList);
		assertEquals("New", statuses.getDefaultListItem().getSubject());
		assertEquals(4, statuses.getListItems().size());
		try {
			ConfigService.deleteList(CASE_STATUSES);
			fail("system list deleted");
		} catch (SelfServiceException ex) {
			assertEquals("System lists cannot be deleted", ex.getMessage());
		}

		net.torterex.selfservice.data.List colours = new net.torterex.selfservice.data.List();
		colours.setSubject("Colours");
		colours.addListItem(new ListItem("Red", "red"));
		colours.addListItem(new ListItem("Blue", "blue"));
		ConfigService.createList(colours);
		net.torterex.selfservice.data.List read = ConfigService.getList(colours.getId());
		assertEquals(2, read.getListItems().size());
		boolean listed = false;
		for (net.torterex.selfservice.data.List l : ConfigService.getLists()) {
			listed |= l.getId().equals(colours.getId());
		}
		assertTrue(listed);
		try {
			net.torterex.selfservice.data.List copy = new net.torterex.selfservice.data.List();
			copy.setSubject("colours");
			ConfigService.createList(copy);
			fail("duplicate list name accepted");
		} catch (SelfServiceException ex) {
			assertEquals("A list named colours already exists!", ex.getMessage());
		}

		ListItem red = read.getListItems().get(0);
		red.setSubject("Crimson");
		ConfigService.updateListItem(red);
		assertEquals("Crimson", ConfigService.getListItem(red.getId()).getSubject());
		read.addListItem(new ListItem("Green", "green"));
		ConfigService.updateList(read);
		assertEquals(3, ConfigService.getList(colours.getId()).getListItems().size());
		ConfigService.deleteListItem(red.getId());
		assertEquals(2, ConfigService.getList(colours.getId()).getItemCount(false));
		ConfigService.deleteList(colours.getId());
		assertNull(ConfigService.getList(colours.getId()));
	}

	@Test
	public void messageTemplates() throws Exception {
		MessageTemplate mt = new MessageTemplate();
		mt.setTitle("Reminder");
		mt.setCategoryId(MESSAGE_CATEGORY);
		mt.setSubject("Your case");
		mt.setBody("Your case is waiting.");
		ConfigService.createMessageTemplate(mt);
		MessageTemplate read = ConfigService.getMessageTemplate(mt.getId());
		assertEquals("Your case is waiting.", read.getBody());
		assertEquals("General", listed(mt.getId()).getCategoryName());
		read.setBody("Your case is still waiting.");
		ConfigService.updateMessageTemplate(read);
		assertEquals("Your case is still waiting.", ConfigService.getMessageTemplate(mt.getId()).getBody());
		ConfigService.deleteMessageTemplate(mt.getId());
		assertNull(ConfigService.getMessageTemplate(mt.getId()));
		assertTrue(listed(mt.getId()).isDeleted());
	}

	private static MessageTemplate listed(String templateId) throws Exception {
		for (MessageTemplate mt : ConfigService.getMessageTemplates()) {
			if (mt.getId().equals(templateId)) {
				return mt;
			}
		}
		return null;
	}

	@Test
	public void organisationsAndEndpoints() throws Exception {
		Organization org = new Organization();
		org.setSubject("Harbour Office");
		org.setAlias("harbour office!");
		Endpoint endpoint = new Endpoint();
		endpoint.setGoproType(RemoteGoPro.GoPro.GOPRO_BROKER);
		endpoint.setHostname("http://localhost/broker/");
		org.setEndpoint(endpoint);
		try {
			ConfigService.createOrganization(org);
			fail("broker endpoint without destination accepted");
		} catch (OrganizationException ex) {
			assertEquals("The endpoint settings are unsufficient", ex.getMessage());
		}
		endpoint.setBrokerDestinationId("HARBOUR");
		ConfigService.createOrganization(org);
		Organization read = ConfigService.getOrganization(org.getId());
		assertEquals("harbouroffice", read.getAlias());
		assertEquals(RemoteGoPro.GoPro.GOPRO_BROKER, read.getEndpoint().getGoproType());
		assertEquals("HARBOUR", read.getEndpoint().getBrokerDestinationId());

		Organization twin = new Organization();
		twin.setSubject("Twin");
		twin.setAlias("HarbourOffice");
		Endpoint pickup = new Endpoint();
		pickup.setGoproType(RemoteGoPro.GoPro.BROKER_PICKUP);
		twin.setEndpoint(pickup);
		try {
			ConfigService.createOrganization(twin);
			fail("duplicate alias accepted");
		} catch (OrganizationException ex) {
			assertEquals("The alias HarbourOffice is in use by another organization!", ex.getMessage());
		}

		read.setSubject("Harbour and Docks");
		read.setEndpoint(pickup);
		ConfigService.updateOrganization(read);
		Organization updated = ConfigService.getOrganization(org.getId());
		assertEquals("Harbour and Docks", updated.getSubject());
		assertEquals(RemoteGoPro.GoPro.BROKER_PICKUP, updated.getEndpoint().getGoproType());
		boolean listed = false;
		for (Organization o : ConfigService.getOrganizations()) {
			listed |= o.getId().equals(org.getId());
		}
		assertTrue(listed);
		ConfigService.deleteOrganization(org.getId());
		assertTrue(ConfigService.getOrganization(org.getId()).isDeleted());
	}

	@Test
	public void metadataIsInsertedAndUpdated() throws Exception {
		Company company = new Company();
		company.setName("Logo Makers");
		UserService.createCompany(company);
		String documentId = company.getId();
		MetaData meta = new MetaData("image.id", "logo-1");
		meta.setReferenceId(documentId);
		ConfigService.createMetaData(meta);
		List<MetaData> list = ConfigService.getMetaDataList(Arrays.asList(documentId));
		assertEquals(1, list.size());
		assertEquals("logo-1", list.get(0).getValue());

		meta.setValue("logo-2");
		ConfigService.updateMetaData(meta);
		assertEquals("logo-2", ConfigService.getMetaDataList(Arrays.asList(documentId)).get(0).getValue());
		MetaData same = new MetaData("image.id", "logo-3");
		same.setReferenceId(documentId);
		same.setDirty(true);
		ConfigService.createMetaData(same);
		list = ConfigService.getMetaDataList(Arrays.asList(documentId));
		assertEquals(1, list.size());
		assertEquals("logo-3", list.get(0).getValue());
		assertEquals("logo-3", UserService.getCompany(documentId).getMetaDataByKey("image.id").getValue());
	}
}
