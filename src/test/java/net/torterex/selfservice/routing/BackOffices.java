package net.torterex.selfservice.routing;

import static org.junit.Assert.fail;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.util.UID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import net.torterex.broker.client.Broker;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.ws.proxy.BackOffice;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.dalc.UserDalc;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;
import net.torterex.selfservice.util.ThreadContext;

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
	static final String USER = "selfservice";
	static final String PASSWORD = "selfservice";
	/** The case template of the seed; a form template of this name becomes a case from it. */
	static final String CASE_TEMPLATE = "General application";
	static final String FORM = "<FORM><PAGES><PAGE ID=\"p1\"><SECTIONS><SECTION ID=\"s1\"><FIELDS>"
			+ "<FIELD ID=\"f1\" NAME=\"fullname\" TYPE=\"TEXT\"><FIELDLABEL>Name</FIELDLABEL><VALUE>Jon Doe</VALUE></FIELD>"
			+ "</FIELDS></SECTION></SECTIONS></PAGE></PAGES></FORM>";
	static final String CASE_STATUSES = "00ED1DFEB2098F050000012274E564AF";
	private static final AtomicInteger counter = new AtomicInteger();
	private static RestBackOfficeServer restServer;

	private BackOffices() {
	}

	/** Starts the program; services called from this thread act as the administrator. */
	static void start() throws Exception {
		PortalServer.start();
		BirdUserPrincipal principal = new BirdUserPrincipal();
		principal.setUserId(PortalServer.ADMIN_ID);
		principal.setName("admin");
		ThreadContext.setCurrentUser(principal);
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
		int n = next();
		Organization org = new Organization();
		org.setSubject("Back office " + type + " " + n);
		org.setAlias("bo" + n);
		Endpoint endpoint = new Endpoint();
		endpoint.setGoproType(type);
		endpoint.setHostname(hostname);
		endpoint.setUsername(USER);
		endpoint.setPassword(PASSWORD);
		endpoint.setBrokerDestinationId(brokerDestination);
		org.setEndpoint(endpoint);
		ConfigService.createOrganization(org);
		return ConfigService.getOrganization(org.getId());
	}

	/** A GoPro form template of the organization named as the seed's case template. */
	static FormTemplate template(Organization org) throws Exception {
		return template(org, CASE_TEMPLATE);
	}

	static FormTemplate template(Organization org, String subject) throws Exception {
		GoProFormTemplate ft = new GoProFormTemplate();
		ft.setSubject(subject);
		ft.setCategory("General");
		ft.setSchemaVersion(1.2);
		FormTemplateExtras extras = new FormTemplateExtras();
		// The case flow: the statuses a case of the template may have, from the case status list.
		for (ListItem item : ConfigService.getList(CASE_STATUSES).getListItems()) {
			extras.getCaseStatusList().add((StatusListItem) item);
		}
		ft.setExtendedData(extras);
		ft.getTemplateFiles().add(new FormTemplateFile(null, "form.xml", FormTemplateFile.Type.XML, FormTemplateFile.Tag.DATA, FORM.getBytes("UTF-8")));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "read.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.READ, "<x/>".getBytes("UTF-8")));
		ft.getTemplateFiles().add(new FormTemplateFile(null, "edit.xsl", FormTemplateFile.Type.XSL, FormTemplateFile.Tag.EDIT, "<x/>".getBytes("UTF-8")));
		ft.getOrganizations().add(org);
		FormService.createFormTemplate(ft);
		return FormService.getFormTemplate(ft.getId(), false);
	}

	/**
	 * A verified citizen with an address and phone numbers. UserService.createUser stops at the
	 * licence check, so the row is written by the user dalc.
	 */
	static User citizen() throws Exception {
		int n = next();
		User user = new User();
		user.setId(UID.getUID());
		user.setUsername("routing" + n);
		user.setFullname("Gudrun Routing" + n);
		user.setEmail("routing" + n + "@example.com");
		user.setPassword(PBKDF2PasswordUtil.hashPassword("Citizen123!"));
		user.setVerified(true);
		user.setHomephoneNumber("5551234");
		user.setMobilephoneNumber("8991234");
		Address address = new Address();
		address.setStreetName("Laugavegur 7");
		address.setCity("Reykjavik");
		address.setPostcode("101");
		address.setCountry("Iceland");
		user.setAddress(address);
		user.setCommunication(User.Communications.EMAIL);
		user.getUserRoles().add(UserService.getUserRole("D82C9C303767DFE8AA6BF50DCF119748"));
		new UserDalc().createUser(user);
		return UserService.getUser(user.getId());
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
	 * A sent application of the owner, as the form renderer saves it on send: the case with its
	 * application form, WRITE for the owner (and the company of the contact, when given); saving
	 * it puts it in the routing queue.
	 */
	static FormCase send(Organization org, FormTemplate ft, User owner, Contact contact) throws Exception {
		return save(org, ft, owner, contact, true);
	}

	/** An application saved without sending it. */
	static FormCase draft(Organization org, FormTemplate ft, User owner) throws Exception {
		return save(org, ft, owner, null, false);
	}

	private static FormCase save(Organization org, FormTemplate ft, User owner, Contact contact, boolean sent) throws Exception {
		FormCase fc = new FormCase(ft);
		fc.setOrganizationId(org.getId());
		fc.setCreatedById(owner.getId());
		fc.setModifiedById(owner.getId());
		fc.setSent(sent);
		if (sent) {
			fc.setDateCompleted(System.currentTimeMillis());
			fc.setCompletedById(owner.getId());
		}
		fc.getAccessControlList().add(write(AccessControl.AccessControlType.USER, owner.getId()));
		if (contact != null) {
			fc.setContactId(contact.getId());
			fc.setCompanyId(contact.getCompanyId());
			fc.getAccessControlList().add(write(AccessControl.AccessControlType.COMPANY, contact.getCompanyId()));
		}
		ApplicationForm form = new ApplicationForm();
		form.setFormtemplateId(ft.getId());
		form.setSubject(ft.getSubject());
		form.setStream(FORM.getBytes("UTF-8"));
		form.setFileName(ft.getSubject(), "xml");
		form.setMimetype("text/xml");
		form.setSent(sent);
		if (sent) {
			form.setCompletedById(owner.getId());
		}
		form.getAccessControlList().addAll(fc.getAccessControlList());
		fc.addSubDocument(form);
		CaseService.createCase(fc);
		return (FormCase) CaseService.getCase(fc.getId());
	}

	/** A sent memo of the case owner on the case, as the portal's memo action adds it. */
	static Memo memo(FormCase fc, String subject) throws Exception {
		Memo memo = new Memo();
		memo.setCaseId(fc.getId());
		memo.setSubject(subject);
		memo.setBody("Body of " + subject);
		memo.setSent(true);
		memo.setCreatedById(fc.getCreatedById());
		memo.setModifiedById(fc.getCreatedById());
		memo.setCompletedById(fc.getCreatedById());
		memo.getAccessControlList().addAll(fc.getAccessControlList());
		CaseService.createSubDocument(memo);
		return memo;
	}

	/** A sent attachment of the case owner on the case. */
	static Attachment attachment(FormCase fc, String filename, byte[] bytes) throws Exception {
		Attachment att = new Attachment();
		att.setCaseId(fc.getId());
		att.setSubject(filename);
		att.setFilename(filename);
		att.setMimetype("text/plain");
		att.setStream(bytes);
		att.setFilesize(bytes.length);
		att.setSent(true);
		att.setCreatedById(fc.getCreatedById());
		att.setCompletedById(fc.getCreatedById());
		att.getAccessControlList().addAll(fc.getAccessControlList());
		CaseService.createSubDocument(att);
		return att;
	}

	private static AccessControl write(AccessControl.AccessControlType type, String id) {
		AccessControl acl = new AccessControl();
		acl.setEntityId(id);
		acl.setEntityType(type);
		acl.setBitmask(AccessControl.Permission.WRITE.getValue());
		return acl;
	}

	/** The document service of the back office at the base URL, signed in as the seed's user. */
	static DocumentService service(String url) {
		return new DocumentService(url + "services/DocumentService", USER, PASSWORD, false);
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

	/** Polls the condition (the queue thread runs every 2 seconds in tests) for up to 60 seconds. */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(250);
		}
		fail("Timed out waiting for: " + what);
	}

	/** The id of the routing queue entry that sent the document. */
	static String queueId(String documentId) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT queue_id FROM ss_queue WHERE document_id = ?");
			stmt.setString(1, documentId);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	/** Whether the routing queue ever held an entry for the document. */
	static boolean everQueued(String documentId) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) FROM ss_queue WHERE document_id = ?");
			stmt.setString(1, documentId);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} finally {
			con.close();
		}
	}

	/** Whether the routing queue still holds an entry for the document. */
	static boolean queued(String documentId) throws Exception {
		Connection con = PortalServer.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) FROM ss_queue WHERE document_id = ? AND is_processed = 0 AND is_deleted = 0");
			stmt.setString(1, documentId);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} finally {
			con.close();
		}
	}
}
