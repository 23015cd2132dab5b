/*
 * Runs CaseService against the database, calling LogService, FormService and UserService where the
 * case data needs them, with the TestData.administratorActingInEachTest rule around each test.
 * Each test makes its own citizens and cases through newCase, which ties every case to the
 * template built in setUp, so counts by owner or template only see that test's rows; only the
 * organization from ServiceTests is shared. Tests switch the actor with TestData.actAs and
 * actAsAdministrator to compare what a citizen sees with what the administrator sees. The checks
 * cover reference numbering, ACL, paging and filters, sub documents and save conflicts, check-out,
 * audit history, metadata and form case lookups.
 */
package net.torterex.selfservice.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseList;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.CheckoutTicket;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.EmailRecipient;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.filters.AuditLogFilter;
import net.torterex.selfservice.filters.CaseListFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The case engine on the database: cases, sub documents, ACL, check-out, history and the case list. */
public class CaseServiceTest {

	/**
	 * Case template created anew before each test; its id scopes getCasesByCaseTemplate and
	 * getCaseTypesInUse to the cases of that test.
	 */
	private CaseTemplate template;

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/**
	 * Runs before each test, so no two tests share a template id or template subject.
	 */
	@Before
	public void setUp() throws Exception {
		template = new CaseTemplate();
		// The nanoTime suffix gives each test a distinct subject, which
		// casesAreCreatedNumberedReadAndUpdated compares with the value getCaseTypesInUse returns.
		template.setSubject("Permit " + System.nanoTime());
		template.setVisible(true);
		CaseService.createCaseTemplate(template);
	}

	/** A case owned by the user with WRITE for that user, as the portal pages make it. */
	private Case newCase(String ownerId, String subject, long modified) throws Exception {
		Case c = new Case();
		c.setSubject(subject);
		c.setBody("Body of " + subject);
		c.setCreatedById(ownerId);
		c.setOrganizationId(ServiceTests.organization().getId());
		c.setCaseTemplateId(template.getId());
		// The caller sets the modification time, so caseListPagesSortsAndFilters can fix the sort
		// order by spacing cases an hour apart.
		c.setDateModified(modified);
		// This is the only ACL entry added here, yet casesAreCreatedNumberedReadAndUpdated reads
		// two back, so one more comes from createCase or the read.
		c.getAccessControlList().add(TestData.writeAccess(AccessControl.AccessControlType.USER, ownerId));
		CaseService.createCase(c);
		return c;
	}

	/**
	 * Turns documents into their ids, for contains checks and for assertion messages that show
	 * which ids came back when a count is wrong.
	 */
	private static List<String> ids(List<? extends BaseDocument> docs) {
		List<String> ids = new ArrayList<String>();
		for (BaseDocument doc : docs) {
			ids.add(doc.getId());
		}
		return ids;
	}

	@Test
	public void casesAreCreatedNumberedReadAndUpdated() throws Exception {
		String owner = TestData.createCitizen("caseowner").getId();
		Case first = newCase(owner, "Building permit", System.currentTimeMillis());
		Case second = newCase(owner, "Parking permit", System.currentTimeMillis());
		// A reference number is S, four digits, a dash and four more digits; substring(6) keeps
		// the last four, so S1234-0017 gives 17, and the second case must get a larger number.
		assertTrue(first.getReferenceNumber(), first.getReferenceNumber().matches("S\\d{4}-\\d{4}"));
		int number = Integer.parseInt(first.getReferenceNumber().substring(6));
		assertTrue(second.getReferenceNumber(), Integer.parseInt(second.getReferenceNumber().substring(6)) > number);

		BaseCase read = CaseService.getCase(first.getId());
		assertTrue(read instanceof Case);
		assertEquals("Building permit", read.getSubject());
		assertEquals(first.getReferenceNumber(), read.getReferenceNumber());
		// No status was set on the case, so the read shows the default status, New.
		assertEquals("New", read.getStatus().getSubject());
		assertEquals(2, read.getAccessControlList().size());

		// getCases(owner) must count exactly the two cases made above for this fresh citizen; the
		// ids go into the message for diagnosis.
		assertEquals(ids(CaseService.getCases(owner)).toString(), 2, CaseService.getCases(owner).size());
		assertEquals(2, CaseService.getCasesByCaseTemplate(template.getId(), owner).size());
		assertTrue(ids(CaseService.getCasesByOrganization(ServiceTests.organization().getId())).contains(first.getId()));
		// getCaseTypesInUse is checked while acting as the owner; it maps the template id to the
		// template subject.
		TestData.actAs(owner);
		assertEquals(template.getSubject(), CaseService.getCaseTypesInUse(owner).get(template.getId()));

		// Back to the administrator, so the update is made by, and recorded against, ADMIN_ID,
		// which the last assertion checks.
		TestData.actAsAdministrator();
		read.setSubject("Building permit, extended");
		read.setStatusId(TestData.CASE_IN_PROGRESS);
		CaseService.updateCase(read);
		BaseCase updated = CaseService.getCase(first.getId());
		assertEquals("Building permit, extended", updated.getSubject());
		assertEquals("In progress", updated.getStatus().getSubject());
		assertEquals(PortalServer.ADMIN_ID, updated.getModifiedById());
	}

	@Test
	public void anotherUserDoesNotSeeTheCaseUntilGranted() throws Exception {
		String owner = TestData.createCitizen("aclowner").getId();
		String other = TestData.createCitizen("acloutsider").getId();
		Case c = newCase(owner, "Private matter", System.currentTimeMillis());
		Memo memo = TestData.addSubDocument(c, new Memo(), "Note");

		// The outsider gets null from getCase and getSubDocument, not an exception, and the case
		// is absent from the outsider's list.
		TestData.actAs(other);
		assertNull(CaseService.getCase(c.getId()));
		assertFalse(ids(CaseService.getCases()).contains(c.getId()));
		assertNull(CaseService.getSubDocument(memo.getId(), false));
		TestData.actAs(owner);
		assertEquals(c.getId(), CaseService.getCase(c.getId()).getId());
		// The owner's WRITE entry from newCase covers the memo too, so it is listed as a case
		// document.
		assertEquals(1, CaseService.getCaseDocuments(c.getId(), false).size());

		AccessControl read = new AccessControl(c.getId(), other, AccessControl.AccessControlType.USER);
		// Only the READ bit is granted, with no WRITE.
		read.setBitmask(AccessControl.Permission.READ.getValue());
		CaseService.createAccessControlEntry(read);
		TestData.actAs(other);
		assertEquals(c.getId(), CaseService.getCase(c.getId()).getId());
		// READ on the case opens the case itself but no documents: the outsider gets an empty
		// document list.
		assertTrue(CaseService.getCaseDocuments(c.getId(), false).isEmpty());
	}

	@Test
	public void caseListPagesSortsAndFilters() throws Exception {
		String owner = TestData.createCitizen("listowner").getId();
		long now = System.currentTimeMillis();
		// Modification times an hour apart fix the order oldest, middle, newest.
		Case oldest = newCase(owner, "Oldest", now - 3 * 3600000L);
		Case middle = newCase(owner, "Middle", now - 2 * 3600000L);
		Case newest = newCase(owner, "Newest", now - 3600000L);

		// Start row 0 and at most two rows, newest first; getTotalRecordCount still reports all
		// three cases, not the page size.
		CaseListFilter filter = new CaseListFilter(0, 2);
		filter.setRowFilterEnabled(true);
		filter.setSortDescending(true);
		CaseList page = CaseService.getCases(owner, filter);
		assertEquals(3, page.getTotalRecordCount());
		assertEquals(ids(page.getList()).toString(), newest.getId(), page.getList().get(0).getId());
		assertEquals(middle.getId(), page.getList().get(1).getId());
		// Starting at row 2 in descending order leaves the third case, the oldest.
		filter.setStartRow(2);
		assertEquals(oldest.getId(), CaseService.getCases(owner, filter).getList().get(0).getId());
		// row numbers above 127 are bound whole
		filter.setStartRow(1);
		filter.setMaxRows(200);
		// From row 1 only two of the three cases remain, however large maxRows is.
		assertEquals(2, CaseService.getCases(owner, filter).getList().size());
		// A new filter sorts ascending, so the oldest case comes first.
		filter = new CaseListFilter();
		assertEquals(oldest.getId(), CaseService.getCases(owner, filter).getList().get(0).getId());

		middle = (Case) CaseService.getCase(middle.getId());
		middle.setStatusId(TestData.CASE_IN_PROGRESS);
		CaseService.updateCase(middle);
		filter = new CaseListFilter();
		// The status is given by its alias "inprogress"; after the query the filter's list holds
		// the status id instead, as the assertion below shows, so getCases rewrites the list in
		// place.
		filter.getStatusList().add("inprogress");
		filter.setCaseTemplateId(template.getId());
		CaseList inProgress = CaseService.getCases(owner, filter);
		assertEquals(1, inProgress.getTotalRecordCount());
		assertEquals(middle.getId(), inProgress.getList().get(0).getId());
		assertEquals(TestData.CASE_IN_PROGRESS, filter.getStatusList().get(0));

		// deleteCase marks the case deleted but getCase still returns it; a default filter then
		// counts two cases, and setDeleted(true) brings the count back to three.
		CaseService.deleteCase(oldest.getId());
		assertTrue(CaseService.getCase(oldest.getId()).isDeleted());
		assertEquals(2, CaseService.getCases(owner, new CaseListFilter()).getTotalRecordCount());
		filter = new CaseListFilter();
		filter.setDeleted(true);
		assertEquals(3, CaseService.getCases(owner, filter).getTotalRecordCount());
	}

	@Test
	public void memosAttachmentsAndEmailsBelongToTheCase() throws Exception {
		String owner = TestData.createCitizen("docowner").getId();
		Case c = newCase(owner, "Documents", System.currentTimeMillis());
		Memo memo = new Memo();
		memo.setBody("When is the decision due?");
		// The test later finds this memo by the same id written without hyphens, and the
		// attachment below by its id with hyphens added, so lookups by back office id match either
		// form.
		memo.setGoProId("0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0");
		TestData.addSubDocument(c, memo, "Question");
		Attachment attachment = new Attachment();
		// Read back, the name is drawing.pdf, so the Windows path in front is dropped on save.
		attachment.setFilename("C:\\plans\\drawing.pdf");
		attachment.setStream("%PDF-1.4 drawing".getBytes("UTF-8"));
		attachment.setGoProId("11112222333344445555666677778888");
		TestData.addSubDocument(c, attachment, "Drawing");
		Email email = new Email();
		email.setBody("Your permit is granted.");
		email.setFromName("Clerk");
		email.setFromEmail("clerk@example.com");
		email.getRecipients().add(new EmailRecipient("Owner", "docowner@example.com", Email.RecipientType.TO));
		TestData.addSubDocument(c, email, "Decision");

		TestData.actAs(owner);
		List<SubDocument> docs = CaseService.getCaseDocuments(c.getId(), false);
		assertEquals(3, docs.size());
		// The case's response count matches its three sub documents: a memo, an attachment and an
		// email.
		assertEquals(3, CaseService.getCase(c.getId()).getResponseCount());
		// With true the attachment comes back with its bytes; getExternalDocument with false
		// returns it with a null stream.
		Attachment read = (Attachment) CaseService.getSubDocument(attachment.getId(), true);
		assertEquals("drawing.pdf", read.getFilename());
		assertArrayEquals("%PDF-1.4 drawing".getBytes("UTF-8"), read.getStream());
		assertNull(CaseService.getExternalDocument(attachment.getId(), false).getStream());
		Email mail = CaseService.getEmail(email.getId(), false);
		assertEquals("clerk@example.com", mail.getFromEmail());
		assertEquals("docowner@example.com", mail.getRecipients().get(0).getEmailaddress());
		assertEquals(memo.getId(), CaseService.getSubDocumentByGoProId("0F1E2D3C4B5A69788796A5B4C3D2E1F0").getId());
		assertEquals(attachment.getId(), CaseService.getSubDocumentByGoProId("11112222-3333-4444-5555-666677778888").getId());
		assertEquals(2, CaseService.getSubdocuments(owner).size());

		// Both copies are read at the same version; edited is then saved twice, so stale is two
		// saves behind.
		Memo stale = (Memo) CaseService.getSubDocument(memo.getId(), false);
		Memo edited = (Memo) CaseService.getSubDocument(memo.getId(), false);
		edited.setBody("When is the decision due? Please answer.");
		CaseService.updateSubDocument(edited);
		CaseService.updateSubDocument(edited);
		stale.setBody("Older text");
		try {
			// Saving the outdated copy must throw SaveConflictException, and the stored body stays
			// the text of the last good save.
			CaseService.updateSubDocument(stale);
			fail("a copy older than two saves overwrote them");
		} catch (SaveConflictException expected) {
		}
		assertEquals("When is the decision due? Please answer.", CaseService.getSubDocument(memo.getId(), false).getBody());
		// deleteSubDocument marks the memo deleted; getSubDocument still returns it, flagged.
		CaseService.deleteSubDocument(memo.getId());
		assertTrue(CaseService.getSubDocument(memo.getId(), false).isDeleted());
	}

	@Test
	public void documentsAreCheckedOutAndIn() throws Exception {
		String owner = TestData.createCitizen("checkoutowner").getId();
		Case c = newCase(owner, "Checkout", System.currentTimeMillis());
		Attachment attachment = new Attachment();
		attachment.setFilename("draft.txt");
		attachment.setStream("draft".getBytes("UTF-8"));
		TestData.addSubDocument(c, attachment, "Draft");

		CheckoutTicket ticket = CaseService.checkOutDocument(attachment.getId(), owner);
		assertTrue(ticket.isCheckoutSuccess());
		// While the owner holds the document, a second check-out fails and its ticket names the
		// owner as the holder.
		CheckoutTicket again = CaseService.checkOutDocument(attachment.getId(), PortalServer.ADMIN_ID);
		assertFalse(again.isCheckoutSuccess());
		assertEquals(owner, again.getUserId());
		assertTrue(ids(CaseService.getCheckedOutDocuments()).contains(attachment.getId()));
		assertTrue(CaseService.checkInDocument(attachment.getId()));
		// Checking in a document that is not checked out returns false.
		assertFalse(CaseService.checkInDocument(attachment.getId()));
		assertFalse(ids(CaseService.getCheckedOutDocuments()).contains(attachment.getId()));
	}

	@Test
	public void historyAndAuditLogRecordTheCase() throws Exception {
		String owner = TestData.createCitizen("historyowner").getId();
		Case c = newCase(owner, "History", System.currentTimeMillis());
		BaseCase read = CaseService.getCase(c.getId());
		// The case is saved unchanged, and the history must still hold an UPDATE entry next to the
		// CREATE.
		CaseService.updateCase(read);

		List<AuditLogEntry.Action> actions = new ArrayList<AuditLogEntry.Action>();
		for (AuditLogEntry entry : LogService.getCaseHistory(c.getId()).getEntries()) {
			actions.add(entry.getAction());
		}
		assertTrue(actions.toString(), actions.contains(AuditLogEntry.Action.CREATE));
		assertTrue(actions.toString(), actions.contains(AuditLogEntry.Action.UPDATE));

		AuditLogFilter filter = new AuditLogFilter();
		filter.addDataType(AuditLogEntry.DataType.CASE);
		filter.addAction(AuditLogEntry.Action.CREATE);
		// The administrator acted when newCase ran, so the CREATE is filed under ADMIN_ID though
		// the case's createdById is the citizen.
		filter.addUserId(PortalServer.ADMIN_ID);
		boolean found = false;
		for (AuditLogEntry entry : LogService.getAuditLog(filter).getEntries()) {
			found |= c.getId().equals(entry.getDocumentId());
		}
		assertTrue(found);
	}

	@Test
	public void caseMetadataIsInsertedAndUpdated() throws Exception {
		String owner = TestData.createCitizen("metaowner").getId();
		Case c = new Case();
		c.setSubject("Metadata");
		c.setCreatedById(owner);
		c.setOrganizationId(ServiceTests.organization().getId());
		c.setCaseTemplateId(template.getId());
		// Metadata in the list before createCase is stored with the case.
		c.getMetadata().add(new MetaData("payment.amount", "100"));
		CaseService.createCase(c);

		BaseCase read = CaseService.getCase(c.getId());
		assertEquals("100", read.getMetaDataByKey("payment.amount").getValue());
		read.getMetaDataByKey("payment.amount").setValue("250");
		// The changed entry is marked dirty and the new currency entry is only added to the list;
		// after updateCase a fresh read shows both values.
		read.getMetaDataByKey("payment.amount").setDirty(true);
		read.getMetadata().add(new MetaData("payment.currency", "EUR"));
		CaseService.updateCase(read);
		BaseCase again = CaseService.getCase(c.getId());
		assertEquals("250", again.getMetaDataByKey("payment.amount").getValue());
		assertEquals("EUR", again.getMetaDataByKey("payment.currency").getValue());
	}

	@Test
	public void formCasesByTemplateParentCompanyAndGoProId() throws Exception {
		GoProFormTemplate ft = ServiceTests.formTemplate("Pet permit");
		FormService.createFormTemplate(ft);
		String owner = TestData.createCitizen("formowner").getId();
		Company company = new Company();
		company.setName("Pets Ltd");
		UserService.createCompany(company);
		Contact contact = new Contact(owner, company.getId());
		contact.setConfirmed(true);
		UserService.createContact(contact);
		String orgId = ServiceTests.organization().getId();

		FormCase parent = new FormCase(ft.getId());
		parent.setSubject("Pet permit for Rex");
		parent.setCreatedById(owner);
		parent.setOrganizationId(orgId);
		parent.setCompanyId(company.getId());
		parent.setContactId(contact.getId());
		parent.setGoProId("A1B2C3D4-E5F6-0718-293A-4B5C6D7E8F90");
		// The parent carries a COMPANY write entry and a company id, and getCasesByCompany must
		// find it.
		parent.getAccessControlList().add(TestData.writeAccess(AccessControl.AccessControlType.COMPANY, company.getId()));
		CaseService.createCase(parent);
		FormCase child = new FormCase(ft.getId());
		child.setSubject("Pet permit for Rex, addendum");
		child.setCreatedById(owner);
		child.setOrganizationId(orgId);
		// The child points at the parent, so getCasesByParentId returns it as the first case.
		child.setParentId(parent.getId());
		CaseService.createCase(child);

		assertEquals(2, CaseService.getCasesByFormTemplate(owner, ft.getId()).size());
		assertEquals(ids(CaseService.getCasesByParentId(parent.getId())).toString(), child.getId(), CaseService.getCasesByParentId(parent.getId()).get(0).getId());
		assertTrue(ids(CaseService.getCasesByCompany(company.getId())).contains(parent.getId()));
		assertEquals(parent.getId(), CaseService.getCaseByGoProId("A1B2C3D4-E5F6-0718-293A-4B5C6D7E8F90", orgId).getId());
		// Lookup by back office id works with the organization id and with null in its place.
		assertEquals(parent.getId(), CaseService.getCaseByGoProId("A1B2C3D4-E5F6-0718-293A-4B5C6D7E8F90", null).getId());
		FormCase read = (FormCase) CaseService.getCase(parent.getId());
		// A new form case reads back with two case flow entries and the status CASE_NEW.
		assertEquals(2, read.getCaseFlow().size());
		assertEquals(TestData.CASE_NEW, read.getStatusId());

		TestData.actAs(owner);
		CaseListFilter filter = new CaseListFilter();
		// With the secondary filter off, one of the template's two cases is counted.
		filter.setSecondary(false);
		filter.setFormTemplateId(ft.getId());
		assertEquals(ids(CaseService.getCases(owner, filter).getList()).toString(), 1, CaseService.getCases(owner, filter).getTotalRecordCount());
		assertEquals("Pet permit", CaseService.getCaseTypesInUse(owner).get(ft.getId()));
	}
}
