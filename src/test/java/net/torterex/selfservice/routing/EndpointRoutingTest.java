package net.torterex.selfservice.routing;

import static net.torterex.selfservice.TestData.await;
import static net.torterex.selfservice.routing.BackOffices.attachment;
import static net.torterex.selfservice.routing.BackOffices.column;
import static net.torterex.selfservice.routing.BackOffices.document;
import static net.torterex.selfservice.routing.BackOffices.memo;
import static net.torterex.selfservice.routing.BackOffices.queued;
import static net.torterex.selfservice.routing.BackOffices.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro.GoPro;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.UserService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Applications, memos and attachments sent in the portal reach the back office of
 * each endpoint type through the queue thread as the program starts it.
 */
public class EndpointRoutingTest {

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/**
	 * GOPRO_NET over SOAP, a company case (individual, company and contact go first), then a
	 * profile change.
	 */
	@Test
	public void goProNetSoapRoutesCompanyCaseMemoAndAttachment() throws Exception {
		String url = BackOffices.open(BackOffices.url("gopro"));
		Organization org = BackOffices.organization(GoPro.GOPRO_NET, url, null);
		profileChangeReachesTheBackOffice(routes(org, url, true), org, url);
	}

	/** GOPRO_NET whose hostname ends /rest/restservices/: the same over HTTP to the REST back office. */
	@Test
	public void goProNetRestRoutesCompanyCaseMemoAndAttachment() throws Exception {
		String url = BackOffices.openRest();
		Organization org = BackOffices.organization(GoPro.GOPRO_NET, url, null);
		profileChangeReachesTheBackOffice(routes(org, url, true), org, url);
	}

	/** GOPRO_CASE (services/DocumentService). */
	@Test
	public void goProCaseRoutesCaseMemoAndAttachment() throws Exception {
		String url = BackOffices.open(BackOffices.url("domino"));
		routes(BackOffices.organization(GoPro.GOPRO_CASE, url, null), url, false);
	}

	/** GOPRO_PORTAL (services/DocumentService). */
	@Test
	public void goProPortalRoutesCaseMemoAndAttachment() throws Exception {
		String url = BackOffices.open(BackOffices.url("portal"));
		routes(BackOffices.organization(GoPro.GOPRO_PORTAL, url, null), url, false);
	}

	/**
	 * GOPRO_BROKER sends the clients and the case (then the memo and the file) to the
	 * broker, which delivers them to the destination; the broker router gives them their back
	 * office ids when the routing has finished.
	 */
	@Test
	public void goProBrokerRoutesCompanyCaseMemoAndAttachmentToTheDestination() throws Exception {
		String url = BackOffices.open(BackOffices.url("destination"));
		routes(BackOffices.organization(GoPro.GOPRO_BROKER, BackOffices.openBroker(), url), url, true);
	}

	/** BROKER_PICKUP queues nothing; the case and its documents wait to be picked up. */
	@Test
	public void brokerPickupQueuesNothing() throws Exception {
		Organization org = BackOffices.organization(GoPro.BROKER_PICKUP, null, null);
		FormCase fc = send(org, BackOffices.template(org), BackOffices.citizen(), null);
		Memo memo = memo(fc, "Picked up later");
		assertFalse(BackOffices.everQueued(fc.getId()));
		assertFalse(BackOffices.everQueued(memo.getId()));
		assertNull(CaseService.getCase(fc.getId()).getGoProId());
	}

	/**
	 * A case (of the user, or of the user as a company's contact), a memo and an attachment: each
	 * reaches the back office, with the client records, and the case gets its back office id and
	 * case number.
	 */
	private User routes(Organization org, String url, boolean company) throws Exception {
		User owner = BackOffices.citizen();
		Contact contact = company ? BackOffices.contact(owner) : null;
		FormCase fc = routed(send(org, BackOffices.template(org), owner, contact));
		CaseType remote = (CaseType) document(url, fc.getGoProId());
		assertEquals(fc.getSubject(), remote.getSubject());
		assertNotNull(fc.getGoProCaseNumber());
		assertEquals(column(url, fc.getGoProId(), "_caseNumber"), fc.getGoProCaseNumber());
		assertTrue(hasMeta(remote, "SelfServiceId", fc.getId()));
		String client = column(url, fc.getGoProId(), "_involvedParty._ID");
		String individual = client;
		if (company) {
			assertTrue(document(url, client) instanceof ContactType);
			assertEquals(UserService.getCompany(contact.getCompanyId()).getName(), column(url, column(url, client, "_company._ID"), "_subject"));
			individual = column(url, client, "_personalInformation._ID");
		}
		assertEquals(owner.getEmail(), ((IndividualType) document(url, individual)).getEmailAddress(0));

		Memo memo = routed(memo(fc, "A question"));
		assertTrue(document(url, memo.getGoProId()) instanceof MemoType);
		assertEquals("A question", column(url, memo.getGoProId(), "_subject"));
		assertEquals(fc.getGoProId(), column(url, memo.getGoProId(), "_parentID"));
		Attachment att = routed(attachment(fc, "notes.txt", "some notes"));
		ExternalDocumentType remoteFile = (ExternalDocumentType) document(url, att.getGoProId());
		assertEquals(fc.getGoProId(), column(url, att.getGoProId(), "_topParentID"));
		assertArrayEquals("some notes".getBytes("UTF-8"), remoteFile.getCurrentVersion().getAttachment().getStream());
		return owner;
	}

	/**
	 * A changed profile of a user the back office knows is queued (a CONTACT entry) and updates
	 * the user's individual there.
	 */
	private void profileChangeReachesTheBackOffice(User owner, Organization org, String url) throws Exception {
		final User user = UserService.getUser(owner.getId());
		user.setFullname("Gudrun Changed");
		UserService.updateUser(user);
		assertTrue(BackOffices.everQueued(user.getId()));
		await("the changed individual", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !queued(user.getId());
			}
		});
		String individual = UserService.getUser(user.getId()).getGoProIndividualReference(org.getId()).getGoproId();
		assertEquals("Gudrun Changed", column(url, individual, "_subject"));
	}

	/** Waits until the queue thread (and the broker router) has given the case its back office id. */
	static FormCase routed(final FormCase fc) throws Exception {
		await("the case reaches the back office", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return CaseService.getCase(fc.getId()).getGoProId() != null;
			}
		});
		assertFalse(queued(fc.getId()));
		return (FormCase) CaseService.getCase(fc.getId());
	}

	@SuppressWarnings("unchecked")
	static <T extends SubDocument> T routed(final T doc) throws Exception {
		await("the document reaches the back office", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return CaseService.getSubDocument(doc.getId(), false).getGoProId() != null;
			}
		});
		assertFalse(queued(doc.getId()));
		return (T) CaseService.getSubDocument(doc.getId(), false);
	}

	static boolean hasMeta(net.torterex.gdf.data.DocumentBaseType doc, String name, String value) {
		for (MetaDataType meta : doc.getMetaDataEntries()) {
			if (name.equals(meta.getName()) && value.equals(meta.getValue())) {
				return true;
			}
		}
		return false;
	}
}
