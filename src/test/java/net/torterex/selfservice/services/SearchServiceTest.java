/*
 * Runs SearchService over a case that makeDocuments fills with one document of each kind, all
 * naming one keyword, plus an inbox message and a template whose subject carries it. Search
 * results are folded into a map keyed by concrete class, so the tests see which kinds were found,
 * not how many of each. Visibility is checked by switching the acting user between the owner, a
 * stranger and the administrator.
 */
package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torterex.selfservice.TestData;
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
import net.torterex.selfservice.filters.DocumentFilter;
import net.torterex.selfservice.filters.DocumentSearchFilter;
import net.torterex.selfservice.filters.MetaDataSearchFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The search engine: keyword search over every document type behind the ACL, metadata search, document lists. */
public class SearchServiceTest {

	/**
	 * These three fields are set by makeDocuments and read by the tests after it.
	 */
	private String owner;
	private FormCase formCase;
	private Memo memo;

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/** The owner's case with one document of each kind, all naming the keyword. */
	private void makeDocuments(String keyword) throws Exception {
		// Each test passes its own keyword, so documents left by the other test do not match its
		// searches.
		owner = TestData.createCitizen(keyword + "owner").getId();
		GoProFormTemplate ft = ServiceTests.formTemplate(keyword + " permit");
		FormService.createFormTemplate(ft);
		formCase = new FormCase(ft.getId());
		formCase.setSubject("Case about " + keyword);
		formCase.setCreatedById(owner);
		formCase.setOrganizationId(ServiceTests.organization().getId());
		// The receipt key and value are what the metadata search looks up.
		formCase.getMetadata().add(new MetaData("payment.receipt", "R-" + keyword));
		formCase.getAccessControlList().add(TestData.writeAccess(AccessControl.AccessControlType.USER, owner));
		CaseService.createCase(formCase);

		memo = new Memo();
		memo.setBody("Is the " + keyword + " allowed?");
		TestData.addSubDocument(formCase, memo, "Question");
		TestData.addSubDocument(formCase, TestData.textAttachment("photo.txt", "photo"), "Photo of the " + keyword);
		CompletedFormDocument form = new CompletedFormDocument();
		form.setFilename("form.txt");
		form.setStream("form".getBytes("UTF-8"));
		TestData.addSubDocument(formCase, form, "Completed " + keyword + " form");
		Email email = new Email();
		email.setBody("See attached.");
		email.getRecipients().add(new EmailRecipient(owner + "@example.com", Email.RecipientType.TO));
		TestData.addSubDocument(formCase, email, "About the " + keyword);
		// The message subject carries the keyword, so inbox messages are among the hits too.
		MessageService.createMessage(new Message(owner, "Your " + keyword + " case", "It was received."));
	}

	/** The search the portal's search page makes. */
	private static Map<Class<?>, BaseDocument> search(String keyword) throws Exception {
		// Hits are keyed by runtime class, so a second hit of the same class replaces the first.
		DocumentSearchFilter filter = new DocumentSearchFilter();
		filter.setSearchKeyword(keyword);
		// Deleted documents are left out, which the memo check after deletion relies on.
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

	/**
	 * The owner finds all seven kinds; a stranger finds only the template; a deleted memo drops
	 * out.
	 */
	@Test
	public void keywordSearchFindsEveryKindTheUserMaySee() throws Exception {
		makeDocuments("zebra");
		String other = TestData.createCitizen("zebrastranger").getId();

		TestData.actAs(owner);
		// The capital letter still matches the lower-case keyword in the stored text.
		Map<Class<?>, BaseDocument> found = search("Zebra");
		// Seven kinds: memo, attachment, completed form, e-mail, form case, message and template.
		assertEquals(found.keySet().toString(), 7, found.size());
		assertEquals(memo.getId(), found.get(Memo.class).getId());
		assertEquals(formCase.getId(), found.get(FormCase.class).getId());
		assertTrue(found.containsKey(Attachment.class));
		assertTrue(found.containsKey(CompletedFormDocument.class));
		assertTrue(found.containsKey(Email.class));
		assertTrue(found.containsKey(Message.class));
		// The template is keyed by its runtime class even though FormTemplate was the type asked
		// for.
		assertTrue(found.get(GoProFormTemplate.class) instanceof FormTemplate);

		TestData.actAs(other);
		found = search("zebra");
		// The case ACL grants only the owner, so the stranger sees nothing from the case and not
		// the owner's message.
		assertEquals(found.keySet().toString(), 1, found.size());
		assertTrue(found.containsKey(GoProFormTemplate.class));

		// The memo is deleted as the administrator, then the owner searches again.
		TestData.actAsAdministrator();
		CaseService.deleteSubDocument(memo.getId());
		TestData.actAs(owner);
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
		// The owner has three documents across memos and external documents.
		assertEquals(3, docs.size());
		// Of the owner's external documents, getUserDocuments returns one, the attachment.
		List<ExternalDocument> attachments = SearchService.getUserDocuments(owner);
		assertEquals(1, attachments.size());
		assertTrue(attachments.get(0) instanceof Attachment);
	}
}
