package net.torterex.selfservice.routing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.torterex.broker.client.Broker;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.ws.proxy.BackOffice;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.services.UserService;

import standin.RestBackOfficeServer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Back offices seeded from scripts/backoffice-seed.json at fresh URLs, organisations whose
 * endpoint points at them, and applications, memos and attachments sent as the portal sends them.
 */
final class BackOffices {

	static final String SEED = "scripts/backoffice-seed.json";
	/** The case template of the seed; a form template of this name becomes a case from it. */
	static final String CASE_TEMPLATE = "General application";
	private static final AtomicInteger counter = new AtomicInteger();
	private static RestBackOfficeServer restServer;

	private BackOffices() {
	}

	static int next() {
		return counter.incrementAndGet();
	}

	/** Opens a back office at the base URL with the users and documents of the shipped seed. */
	static String open(String url) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode seed = (ObjectNode) mapper.readTree(new File(SEED));
		ObjectNode backOffice = (ObjectNode) seed.path("backOffices").get(0);
		backOffice.put("url", url);
		ArrayNode list = mapper.createArrayNode().add(backOffice);
		seed.set("backOffices", list);
		BackOffice.load(new ByteArrayInputStream(mapper.writeValueAsBytes(seed)));
		return url;
	}

	/** A new base URL on this host, e.g. http://localhost/gopro-3/. */
	static String url(String name) {
		return "http://localhost/" + name + "-" + next() + "/";
	}

	/** A REST back office stand-in on a free local port, seeded like the others; returns its base URL. */
	static synchronized String openRest() throws Exception {
		if (restServer == null) {
			ServerSocket socket = new ServerSocket(0);
			int port = socket.getLocalPort();
			socket.close();
			restServer = new RestBackOfficeServer(port, null);
			open(restServer.getBaseUrl());
			restServer.start();
		}
		return restServer.getBaseUrl();
	}

	/**
	 * A broker stand-in at a fresh base URL. The broker data store accepts only host names a URL
	 * validator takes (not "localhost"), so it has a domain name.
	 */
	static String openBroker() {
		String url = "http://broker.example.com/broker-" + next() + "/";
		Broker.open(url);
		return url;
	}

	static Organization organization(RemoteGoPro.GoPro type, String hostname, String brokerDestination) throws Exception {
		Organization org = TestData.newOrganization("Back office " + type + " " + next(), type, hostname);
		org.getEndpoint().setBrokerDestinationId(brokerDestination);
		return TestData.createOrganization(org);
	}

	/** A version 1 form template of the organization named as the seed's case template. */
	static FormTemplate template(Organization org) throws Exception {
		return template(org, CASE_TEMPLATE);
	}

	/** A version 1 form template of the organization whose case flow is the whole case status list. */
	static FormTemplate template(Organization org, String subject) throws Exception {
		GoProFormTemplate ft = TestData.newFormTemplate(subject, "General", "v1", org);
		TestData.setCaseFlow(ft);
		return TestData.createFormTemplate(ft);
	}

	/** A verified citizen with phone numbers, which the back office records with the individual. */
	static User citizen() throws Exception {
		User user = TestData.newCitizen("routing" + next());
		user.setHomephoneNumber("5551234");
		user.setMobilephoneNumber("8991234");
		return TestData.createUser(user);
	}

	/** A company with the user as its contact; returns the contact. */
	static Contact contact(User user) throws Exception {
		Company company = new Company();
		company.setName("Routing Builders " + next());
		Address address = new Address();
		address.setStreetName("Borgartun 21");
		address.setCity("Reykjavik");
		address.setPostcode("105");
		address.setCountry("Iceland");
		company.setAddress(address);
		UserService.createCompany(company);
		Contact contact = new Contact();
		contact.setUserId(user.getId());
		contact.setCompanyId(company.getId());
		contact.setEmail(user.getEmail());
		contact.setConfirmed(true);
		UserService.createContact(contact);
		return contact;
	}

	/**
	 * A sent application of the owner, as the form renderer saves it on send, with WRITE for the
	 * company of the contact, when given; saving it puts it in the routing queue.
	 */
	static FormCase send(Organization org, FormTemplate ft, User owner, Contact contact) throws Exception {
		FormCase fc = TestData.newApplication(owner, ft, org.getId(), true);
		if (contact != null) {
			fc.setContactId(contact.getId());
			fc.setCompanyId(contact.getCompanyId());
			fc.getAccessControlList().add(TestData.writeAccess(AccessControl.AccessControlType.COMPANY, contact.getCompanyId()));
			fc.getApplicationForm().getAccessControlList().add(TestData.writeAccess(AccessControl.AccessControlType.COMPANY, contact.getCompanyId()));
		}
		return TestData.createApplication(fc);
	}

	/** A sent memo of the case owner on the case, as the portal's memo action adds it. */
	static Memo memo(FormCase fc, String subject) throws Exception {
		Memo memo = new Memo();
		memo.setSent(true);
		memo.setCompletedById(fc.getCreatedById());
		return TestData.addSubDocument(fc, memo, subject);
	}

	/** A sent attachment of the case owner on the case. */
	static Attachment attachment(FormCase fc, String filename, String text) throws Exception {
		Attachment att = TestData.textAttachment(filename, text);
		att.setSent(true);
		att.setCompletedById(fc.getCreatedById());
		return TestData.addSubDocument(fc, att, filename);
	}

	/** The document service of the back office at the base URL, signed in as the seed's user. */
	static DocumentService service(String url) {
		return new DocumentService(url + "services/DocumentService", TestData.BACK_OFFICE_USERNAME, TestData.BACK_OFFICE_PASSWORD, false);
	}

	/** The back office's document of that id (binary data included). */
	static DocumentBaseType document(String url, String id) throws Exception {
		DocumentFilterType filter = new DocumentFilterType();
		filter.addFilterDocumentID(id);
		filter.setLoadBinaryData(true);
		DocumentCollectionType found = service(url).getDocuments(filter, DocumentStateType.UNCHANGED);
		return found.getDocumentsCount() == 1 ? found.getDocument(0) : null;
	}

	/** A property of the back office's document of that id, read by a header query (e.g. "_involvedParty._ID"). */
	static String column(String url, String id, String property) throws Exception {
		DocumentFilterType filter = new DocumentFilterType();
		filter.addFilterDocumentID(id);
		filter.setLoadDefaultColumns(false);
		filter.setLoadColumns(Arrays.asList(property));
		FlexibleDataSetType found = service(url).getDocumentHeaders(filter);
		return found.getData().getRowsCount() == 1 ? found.getData().getRow(0).getColumnValue(0) : null;
	}

	/** The id of the routing queue entry that sent the document. */
	static String queueId(String documentId) throws Exception {
		return TestData.queryValue("SELECT queue_id FROM ss_queue WHERE document_id = ?", documentId);
	}

	/** Whether the routing queue ever held an entry for the document. */
	static boolean everQueued(String documentId) throws Exception {
		return !"0".equals(TestData.queryValue("SELECT COUNT(*) FROM ss_queue WHERE document_id = ?", documentId));
	}

	/** Whether the routing queue still holds an entry for the document. */
	static boolean queued(String documentId) throws Exception {
		return !"0".equals(TestData.queryValue("SELECT COUNT(*) FROM ss_queue WHERE document_id = ? AND is_processed = 0 AND is_deleted = 0", documentId));
	}
}
