package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.EmailRecipient;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.filters.DocumentFilter;
import net.torterex.selfservice.filters.DocumentSearchFilter;
import net.torterex.selfservice.filters.MetaDataSearchFilter;
import net.torterex.selfservice.util.ThreadContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J27 and the search engine: keyword search over every document type behind the ACL, metadata search, document lists. */
public class SearchServiceTest {

	private String owner;
	private FormCase formCase;
	private Memo memo;

	@Before
	public void setUp() throws Exception {
		ServiceTests.asAdmin();
	}

	@After
	public void tearDown() {
		ThreadContext.remove();
	}

	/** The owner's case with one document of each kind, all naming the keyword. */
	private void makeDocuments(String keyword) throws Exception {
		owner = ServiceTests.user(keyword + "owner");
		GoProFormTemplate ft = ServiceTests.formTemplate(keyword + " permit");
		FormService.createFormTemplate(ft);
		formCase = new FormCase(ft.getId());
		formCase.setSubject("Case about " + keyword);
		formCase.setCreatedById(owner);
		formCase.setOrganizationId(ServiceTests.organization().getId());
		formCase.getMetadata().add(new MetaData("payment.receipt", "R-" + keyword));
		AccessControl acl = new AccessControl();
		acl.setEntityId(owner);
		acl.setEntityType(AccessControl.AccessControlType.USER);
		acl.setBitmask(AccessControl.Permission.WRITE.getValue());
		formCase.getAccessControlList().add(acl);
		CaseService.createCase(formCase);

		memo = new Memo();
		memo.setSubject("Question");
		memo.setBody("Is the " + keyword + " allowed?");
		add(memo);
		Attachment attachment = new Attachment();
		attachment.setSubject("Photo of the " + keyword);
		attachment.setFilename("photo.txt");
		attachment.setStream("photo".getBytes("UTF-8"));
		add(attachment);
		CompletedFormDocument form = new CompletedFormDocument();
		form.setSubject("Completed " + keyword + " form");
		form.setFilename("form.txt");
		form.setStream("form".getBytes("UTF-8"));
		add(form);
		Email email = new Email();
		email.setSubject("About the " + keyword);
		email.setBody("See attached.");
		email.getRecipients().add(new EmailRecipient(owner + "@example.com", Email.RecipientType.TO));
		add(email);
		MessageService.createMessage(new Message(owner, "Your " + keyword + " case", "It was received."));
	}

	private void add(SubDocument doc) throws Exception {
		doc.setCaseId(formCase.getId());
		doc.setCreatedById(owner);
		doc.getAccessControlList().addAll(formCase.getAccessControlList());
		CaseService.createSubDocument(doc);
	}

	/** The search the portal's search page makes. */
	private static Map<Class<?>, BaseDocument> search(String keyword) throws Exception {
		DocumentSearchFilter filter = new DocumentSearchFilter();
		filter.setSearchKeyword(keyword);
		filter.setDeletionStatus(DocumentSearchFilter.DeletionStatus.NOT_DELETED);
		filter.addDocumentType(Memo.class);
		filter.addDocumentType(CompletedFormDocument.class);
		filter.addDocumentType(Attachment.class);
		filter.addDocumentType(Email.class);
		filter.addDocumentType(FormTemplate.class);
		filter.addDocumentType(BaseCase.class);
		filter.addDocumentType(Message.class);
		Map<Class<?>, BaseDocument> found = new HashMap<Class<?>, BaseDocument>();
		for (BaseDocument doc : SearchService.searchDocuments(filter)) {
			found.put(doc.getClass(), doc);
		}
		return found;
	}

	@Test
	public void keywordSearchFindsEveryKindTheUserMaySee() throws Exception {
		makeDocuments("zebra");
		String other = ServiceTests.user("zebrastranger");

		ServiceTests.as(owner);
		Map<Class<?>, BaseDocument> found = search("Zebra");
		assertEquals(found.keySet().toString(), 7, found.size());
		assertEquals(memo.getId(), found.get(Memo.class).getId());
		assertEquals(formCase.getId(), found.get(FormCase.class).getId());
		assertTrue(found.containsKey(Attachment.class));
		assertTrue(found.containsKey(CompletedFormDocument.class));
		assertTrue(found.containsKey(Email.class));
		assertTrue(found.containsKey(Message.class));
		assertTrue(found.get(GoProFormTemplate.class) instanceof FormTemplate);

		ServiceTests.as(other);
		found = search("zebra");
		assertEquals(found.keySet().toString(), 1, found.size());
		assertTrue(found.containsKey(GoProFormTemplate.class));

		ServiceTests.asAdmin();
		CaseService.deleteSubDocument(memo.getId());
		ServiceTests.as(owner);
		assertFalse(search("zebra").containsKey(Memo.class));
	}

	@Test
	public void metadataSearchAndDocumentLists() throws Exception {
		makeDocuments("giraffe");
		MetaDataSearchFilter byReceipt = new MetaDataSearchFilter("payment.receipt", "R-giraffe");
		byReceipt.addDocumentType(FormCase.class);
		List<BaseDocument> cases = SearchService.searchDocumentsByMetadata(byReceipt);
		assertEquals(1, cases.size());
		assertEquals(formCase.getId(), cases.get(0).getId());

		DocumentFilter filter = new DocumentFilter();
		filter.setOwnerId(owner);
		filter.addDocumentType(Memo.class);
		filter.addDocumentType(ExternalDocument.class);
		List<BaseDocument> docs = SearchService.getDocuments(filter);
		assertEquals(3, docs.size());
		List<ExternalDocument> attachments = SearchService.getUserDocuments(owner);
		assertEquals(1, attachments.size());
		assertTrue(attachments.get(0) instanceof Attachment);
	}
}
