/*
 * Exercises the /file servlet using one shared setup: a sent application of the admin with a text
 * attachment, and a signed-in admin browser. Tests cover downloading and inline viewing of the
 * attachment, the completed form PDF, an e-mail attachment, a zip of the whole case, the localized
 * script strings, and refusal for a citizen without access. Audit counts are read from ss_history
 * through a polling helper because the entries may appear only after the response.
 */
package net.torterex.selfservice.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.EmailRecipient;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;

import org.junit.BeforeClass;
import org.junit.Test;

/** FileServlet at /file serves a case's files to the users who may read them. */
public class FileServletTest {

	private static User admin;
	/**
	 * A sent case shared by all tests; some tests add documents to it.
	 */
	private static FormCase sent;
	private static Attachment attachment;
	private static Browser browser;

	@BeforeClass
	public static void setUp() throws Exception {
		TestData.actAsAdministrator();
		admin = UserService.getUser(PortalServer.ADMIN_ID);
		FormTemplate template = PageData.template("Fishing quota", "Harbour");
		sent = PageData.application(admin, template, true);
		// The attachment body is "Text of catch.txt", which the first test expects back verbatim.
		attachment = PortalActionsTest.attachment(sent, "catch.txt");
		browser = TestData.signInAsAdministrator();
	}

	@Test
	public void attachmentIsDownloadedOrShown() throws Exception {
		browser.get("/file?type=file&id=" + attachment.getId());
		assertEquals("Text of catch.txt", browser.body);
		// By default the file is sent as an attachment, with a tab between "attachment;" and the
		// filename.
		assertEquals("[attachment;\tfilename=\"catch.txt\"]", browser.headers("Content-Disposition").toString());
		assertEquals(1, audits(attachment.getId(), "DOWNLOAD", 1));
		// With the force parameter the file is served inline: a text/plain type and no
		// Content-Disposition header.
		browser.get("/file?type=file&force&id=" + attachment.getId());
		assertTrue(browser.contentType.startsWith("text/plain"));
		assertTrue(browser.headers("Content-Disposition").isEmpty());
	}

	@Test
	public void completedFormAndEmailAttachment() throws Exception {
		CompletedFormDocument pdf = new CompletedFormDocument();
		pdf.setFormtemplateId(sent.getFormtemplateId());
		pdf.setFilename("quota.pdf");
		pdf.setMimetype("application/pdf");
		pdf.setStream("%PDF-1.4 quota".getBytes("UTF-8"));
		// The size is set from the stream bytes before the document is added to the case.
		pdf.setFilesize(pdf.getStream().length);
		TestData.addSubDocument(sent, pdf, "Fishing quota");
		browser.get("/file?type=completed&id=" + sent.getId());
		assertEquals("%PDF-1.4 quota", browser.body);
		assertEquals("[attachment;\tfilename=\"quota.pdf\"]", browser.headers("Content-Disposition").toString());

		Email email = new Email();
		email.setFromName("Harbour office");
		email.setFromEmail("office@example.com");
		email.getRecipients().add(new EmailRecipient("admin@localhost", Email.RecipientType.TO));
		TestData.addSubDocument(sent, email, "Your quota");
		// e-mails and their attachments come from the back office; the attachment row is written as it stores them
		TestData.executeUpdate("INSERT INTO ss_emailattachments (attachment_id, email_id, filename, filesize, mimetype, stream) VALUES (?, ?, ?, ?, ?, ?)",
				"H14MAILATTACHMENT", email.getId(), "terms.txt", 5, "text/plain", "Terms".getBytes("UTF-8"));
		// An e-mail attachment is addressed by its own id together with the id of the e-mail it
		// belongs to.
		browser.get("/file?type=emailattachment&parent=" + email.getId() + "&id=H14MAILATTACHMENT");
		assertEquals("Terms", browser.body);
		assertEquals(1, audits("H14MAILATTACHMENT", "DOWNLOAD", 1));
	}

	@Test
	public void caseIsZippedWithItsFiles() throws Exception {
		browser.get("/file?type=case&id=" + sent.getId());
		assertEquals("application/zip", browser.contentType);
		List<String> names = new ArrayList<String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(browser.bytes));
		// Entry names are collected until getNextEntry returns null at the end of the archive.
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			names.add(entry.getName());
		}
		assertTrue(names.toString(), names.toString().contains("catch.txt"));
		// Zipping the case writes one DOWNLOAD entry against the case id.
		assertEquals(1, PageData.audits(sent.getId(), "DOWNLOAD"));
	}

	@Test
	public void localizedScriptStrings() throws Exception {
		browser.get("/file?type=strings");
		assertTrue(browser.contentType.startsWith("text/javascript"));
		// The strings are served as a script that defines the Trans object.
		assertTrue(browser.body.startsWith("var Trans = {items: {\n"));
		assertTrue(browser.body.contains("\"js.memoadded\":\"The message has been added to the case.\""));
	}

	/** The audit entries of the document; servlet and filter write them after the answer, so this waits up to 2 s for the expected count. */
	static int audits(String documentId, String action, int expected) throws Exception {
		// Polls up to 20 more times at 100 ms, about 2 s, and stops once the count reaches
		// expected; for example, an entry written after 250 ms is seen after three sleeps. The
		// last count is returned even if still short, so the caller's assertion shows the real
		// number.
		int count = PageData.audits(documentId, action);
		for (int i = 0; i < 20 && count < expected; i++) {
			Thread.sleep(100);
			count = PageData.audits(documentId, action);
		}
		return count;
	}

	@Test
	public void usersWhoMayNotReadGetNothing() throws Exception {
		Browser citizen = TestData.signIn(TestData.createCitizen("h14finn"));
		// The current count is a baseline, because earlier tests may already have downloaded this
		// attachment.
		int downloads = PageData.audits(attachment.getId(), "DOWNLOAD");
		citizen.get("/file?type=file&id=" + attachment.getId());
		// The citizen who may not read the attachment gets an empty body.
		assertArrayEquals(new byte[0], citizen.bytes);
		// Waiting for baseline plus one and still getting baseline shows that no download entry
		// was written.
		assertEquals(downloads, audits(attachment.getId(), "DOWNLOAD", downloads + 1));
		citizen.get("/file?type=case&id=" + sent.getId());
		// A zip of a case the citizen may not read fails with status 500.
		assertEquals(500, citizen.status);
	}
}
