/*
 * Drives a portal case through a round trip with a back office. The case is sent and routed first.
 * Then a case worker's status change, memo and file are made directly in the back office through
 * its document service. Each step polls the portal until the queue thread has brought the change
 * back, then waits for the owner's mail. The SOAP and REST tests share one sequence and differ
 * only in the back office URL. Each step runs after the previous one, so the memo and file go
 * under a case that already has its back office id.
 */
package net.torterex.selfservice.routing;

import static net.torterex.selfservice.TestData.await;
import static net.torterex.selfservice.routing.BackOffices.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.ExternalDocumentVersionType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.ws.proxy.BackOffice;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro.GoPro;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.services.CaseService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * A status change and new memos and files made in the back office come back to the portal
 * case through the queue thread, and the case owner gets the mail.
 */
public class BackOfficeUpdatesTest {

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	@Test
	public void soapStatusChangeMemoAndFileComeBackWithMail() throws Exception {
		// A fresh URL gets its own freshly seeded back office, so documents of other tests do not
		// share it.
		String url = BackOffices.open(BackOffices.url("gopro"));
		comesBack(BackOffices.organization(GoPro.GOPRO_NET, url, null), url);
	}

	@Test
	public void restStatusChangeMemoAndFileComeBackWithMail() throws Exception {
		String url = BackOffices.openRest();
		comesBack(BackOffices.organization(GoPro.GOPRO_NET, url, null), url);
	}

	private void comesBack(Organization org, String url) throws Exception {
		User owner = BackOffices.citizen();
		// routed waits until the case has its back office id; every later step addresses the back
		// office case by that id.
		final FormCase fc = EndpointRoutingTest.routed(send(org, BackOffices.template(org), owner, null));

		// The status name must match an entry of the back office's CaseStatuses list, and the
		// portal must map it to TestData.CASE_IN_PROGRESS.
		setStatus(url, fc.getGoProId(), "In progress");
		await("the new status", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TestData.CASE_IN_PROGRESS.equals(CaseService.getCase(fc.getId()).getStatusId());
			}
		});
		// The mail is awaited only after the portal shows the new status, so it is checked for a
		// change that has already arrived.
		TestData.awaitMail(owner.getEmail(), "Status update: " + fc.getSubject());

		final String memoId = caseWorkerMemo(url, fc.getGoProId(), "Your permit is ready");
		await("the memo from the back office", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return CaseService.getSubDocumentByGoProId(memoId) != null;
			}
		});
		// Looked up again because the awaited check keeps no result.
		SubDocument memo = CaseService.getSubDocumentByGoProId(memoId);
		assertTrue(memo instanceof Memo);
		assertEquals(fc.getId(), memo.getCaseId());
		assertEquals("Your permit is ready", memo.getSubject());
		assertTrue(memo.isFromGoPro());
		TestData.awaitMail(owner.getEmail(), "New message in case " + fc.getReferenceNumber());

		final String fileId = caseWorkerFile(url, fc.getGoProId(), "permit.txt", "PERMIT".getBytes("UTF-8"));
		await("the file from the back office", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return CaseService.getSubDocumentByGoProId(fileId) != null;
			}
		});
		// The portal id found through the back office id is used to fetch the attachment itself,
		// whose stream is then compared byte for byte.
		Attachment file = (Attachment) CaseService.getSubDocument(CaseService.getSubDocumentByGoProId(fileId).getId(), true);
		assertEquals("permit.txt", file.getFilename());
		assertArrayEquals("PERMIT".getBytes("UTF-8"), file.getStream());
		TestData.awaitMail(owner.getEmail(), "New document in case " + fc.getReferenceNumber());
	}

	/** A case worker sets the status of the case from the back office's case status list. */
	static void setStatus(String url, String caseId, String statusName) throws Exception {
		DocumentService service = BackOffices.service(url);
		CaseType c = (CaseType) BackOffices.document(url, caseId);
		ListValueRefType status = new ListValueRefType();
		status.setName(statusName);
		// With no matching entry the status carries only its name and no ID; with several matches
		// the last one's ID wins.
		for (ListValueType value : GDFDataHelper.getList(service, "CaseStatuses").getListEntries()) {
			if (value.getName().equals(statusName)) {
				status.setID(value.getID());
			}
		}
		c.setStatus(status);
		DocumentCollectionType coll = new DocumentCollectionType();
		coll.addDocument(c);
		// The whole case document is sent back with only its status changed.
		service.updateDocuments(coll, false, DocumentStateType.UNCHANGED);
	}

	/** A case worker writes a memo under the case and publishes it to Self Service. */
	static String caseWorkerMemo(String url, String caseId, String subject) throws Exception {
		DocumentService service = BackOffices.service(url);
		// The initiation data for the case is a collection whose first document is taken as the
		// new memo; a document of another type fails the cast.
		MemoType memo = (MemoType) service.getDocumentInitiationData(caseId, 1028, null).getDocument(0);
		memo.setSubject(subject);
		memo.setBody("Come and get it.");
		DocumentCollectionType coll = new DocumentCollectionType();
		coll.addDocument(memo);
		// Only one document was created, so its new id is the first entry of the returned array.
		String id = service.createDocuments(coll)[0];
		// Publishing is what the portal's polling relies on; the test then waits for a sub
		// document with this back office id.
		BackOffice.open(url).publish(id, "Self Service");
		return id;
	}

	/** A case worker adds a file document under the case and publishes it to Self Service. */
	static String caseWorkerFile(String url, String caseId, String filename, byte[] bytes) throws Exception {
		DocumentService service = BackOffices.service(url);
		ExternalDocumentType doc = (ExternalDocumentType) service.getDocumentInitiationData(caseId, 1025, null).getDocument(0);
		doc.setSubject(filename);
		FileAttachmentType file = new FileAttachmentType();
		file.setFileName(filename);
		// The size comes from the byte array, e.g. 6 for "PERMIT".
		file.setFileSize(bytes.length);
		file.setMimeType("text/plain");
		file.setStream(bytes);
		ExternalDocumentVersionType version = new ExternalDocumentVersionType();
		version.setAttachment(file);
		// The file travels as the attachment of the document's current version.
		doc.setCurrentVersion(version);
		DocumentCollectionType coll = new DocumentCollectionType();
		coll.addDocument(doc);
		String id = service.createDocuments(coll)[0];
		BackOffice.open(url).publish(id, "Self Service");
		return id;
	}
}
