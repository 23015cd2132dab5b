/*
 * Checks the configuration of SelfServiceEngine and ConfigService against the database, with the
 * administrator acting in each test. Values are read from the config file and from config rows,
 * and the tests create, update, delete and revive rows, build lists and list items, validate
 * organisation aliases and broker endpoints, and store metadata against a reference id. Each test
 * makes its own rows under fresh keys, subjects or companies, except the first, which reads what
 * engine start loaded.
 */
package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.OrganizationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The rules of the config engine: config rows, lists, organisation aliases and endpoints, metadata. */
public class ConfigServiceTest {

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	@Test
	public void engineStartReadsTheFileThenTheConfigRows() throws Exception {
		// These keys come from both sources the engine reads at start, the config file and the
		// config rows.
		assertEquals("Self-Service Portal", SelfServiceEngine.getConfig("web.title"));
		assertEquals("net.torterex.selfservice.pages.portal.HomePage", SelfServiceEngine.getConfig("home.html"));
		assertEquals(PortalServer.ADMIN_ID, SelfServiceEngine.getConfig("agent.manager.id"));
		assertEquals("net.torterex.selfservice.impl.CaseImpl", SelfServiceEngine.getConfig("net.torterex.selfservice.ICaseEngine"));

		boolean dbKey = false;
		// home.html must be a database row in the pages section.
		for (ConfigEntry entry : ConfigService.getConfig("pages")) {
			dbKey |= "home.html".equals(entry.getKey()) && "pages".equals(entry.getSection());
		}
		assertTrue(dbKey);
		boolean fileKey = false;
		// Looking up web.locale yields the file's web.locale.list entry, a key that only starts
		// with the argument.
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
		// The upper case key finds the row stored in lower case, so key lookup ignores case.
		assertEquals("first", ConfigService.getConfigByKey("SERVICETEST.SETTING").getValue());
		assertEquals(1, ConfigService.getConfig("servicetest").size());
		entry.setValue("second");
		ConfigService.updateConfig(entry);
		assertEquals("second", ConfigService.getConfigByKey("servicetest.setting").getValue());
		ConfigService.deleteConfig(entry.getId());
		assertNull(ConfigService.getConfigByKey("servicetest.setting"));
		// Creating a deleted key again revives the old row: same id, new value.
		ConfigEntry revived = new ConfigEntry("servicetest.setting", "third");
		ConfigService.createConfig(revived);
		assertEquals(entry.getId(), ConfigService.getConfigByKey("servicetest.setting").getId());
		assertEquals("third", ConfigService.getConfigByKey("servicetest.setting").getValue());
	}

	@Test
	public void listsAndListItems() throws Exception {
		net.torterex.selfservice.data.List statuses = ConfigService.getList(TestData.CASE_STATUSES);
		assertTrue(statuses instanceof StatusList);
		// The case status list comes back as a StatusList with New as its default and four items.
		assertEquals("New", statuses.getDefaultListItem().getSubject());
		assertEquals(4, statuses.getListItems().size());

		// Written in full because java.util.List is imported under the same simple name.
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

		ListItem red = read.getListItems().get(0);
		red.setSubject("Crimson");
		// updateListItem saves one item alone; updateList below saves the item added to the list.
		ConfigService.updateListItem(red);
		assertEquals("Crimson", ConfigService.getListItem(red.getId()).getSubject());
		read.addListItem(new ListItem("Green", "green"));
		ConfigService.updateList(read);
		assertEquals(3, ConfigService.getList(colours.getId()).getListItems().size());
		ConfigService.deleteListItem(red.getId());
		// After deleting one of three items, getItemCount(false) must give two.
		assertEquals(2, ConfigService.getList(colours.getId()).getItemCount(false));
		ConfigService.deleteList(colours.getId());
		assertNull(ConfigService.getList(colours.getId()));
	}

	@Test
	public void organisationAliasIsNormalisedAndUniqueAndABrokerEndpointNeedsItsDestination() throws Exception {
		Organization org = TestData.newOrganization("Harbour Office", RemoteGoPro.GoPro.GOPRO_BROKER, "http://localhost/broker/");
		// Stored as harbouroffice, lower case with the space and punctuation removed.
		org.setAlias("harbour office!");
		try {
			// A broker endpoint without a destination id is refused with this exact message.
			ConfigService.createOrganization(org);
			fail("broker endpoint without destination accepted");
		} catch (OrganizationException ex) {
			assertEquals("The endpoint settings are unsufficient", ex.getMessage());
		}
		org.getEndpoint().setBrokerDestinationId("HARBOUR");
		ConfigService.createOrganization(org);
		Organization read = ConfigService.getOrganization(org.getId());
		assertEquals("harbouroffice", read.getAlias());
		assertEquals(RemoteGoPro.GoPro.GOPRO_BROKER, read.getEndpoint().getGoproType());
		assertEquals("HARBOUR", read.getEndpoint().getBrokerDestinationId());

		Organization twin = TestData.newOrganization("Twin", RemoteGoPro.GoPro.BROKER_PICKUP, null);
		// HarbourOffice differs from the stored alias only in case, and is still refused as in
		// use.
		twin.setAlias("HarbourOffice");
		try {
			ConfigService.createOrganization(twin);
			fail("duplicate alias accepted");
		} catch (OrganizationException ex) {
			assertEquals("The alias HarbourOffice is in use by another organization!", ex.getMessage());
		}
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
		// Same key and reference with the dirty flag: createMetaData replaces the existing row, so
		// the list still holds one entry, now logo-3.
		ConfigService.createMetaData(same);
		list = ConfigService.getMetaDataList(Arrays.asList(documentId));
		assertEquals(1, list.size());
		assertEquals("logo-3", list.get(0).getValue());
		// The company read back carries the same metadata value.
		assertEquals("logo-3", UserService.getCompany(documentId).getMetaDataByKey("image.id").getValue());
	}
}
