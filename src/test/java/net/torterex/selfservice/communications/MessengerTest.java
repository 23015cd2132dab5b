/*
 * Calls Messenger and MessageHelper directly and reads the results back from the inbox table, the
 * test mail server and provider files. providerFile points the sms or bank provider at a new temp
 * file through the engine cache, so each check sees only the lines written during its own test.
 * The tests cover channel choice with placeholder replacement, the organisation's mail options,
 * the mail sent when a case returns to its resend status, and the zip attached to an exported
 * case.
 */
package net.torterex.selfservice.communications;

import static net.torterex.selfservice.TestData.mail;
import static net.torterex.selfservice.communications.MessagingData.citizen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.util.CaseExportUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Messenger's channels and organisation mail options, Translator's placeholders, the
 * case-reopened mail and the exported case's zip.
 */
public class MessengerTest {

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/** Points the provider stand-in of the sms or bank config section at a new file of this test. */
	private static Path providerFile(String key) throws Exception {
		// A new temp file on every call keeps lines from other tests out of readAllLines; the path
		// goes into the engine cache under the config key that the provider reads.
		Path file = Files.createTempFile(key, ".txt");
		SelfServiceEngine.addToCache(key, file.toString());
		return file;
	}

	@Test
	public void eachChannelDeliversTheTranslatedMessage() throws Exception {
		User byMail = citizen("msgmail", User.Communications.EMAIL, null);
		// With the last argument true the HTML body goes out as mail. Placeholders are replaced in
		// both subject and body, and the newline turns into <br/>, as the next assertion shows.
		assertTrue(Messenger.sendMessage(byMail, "Hello [user.fullname]", "<b>Dear</b> resident of [address.city]\n[web.title]", true));
		String mail = mail("msgmail@example.com", "Hello Full msgmail");
		assertTrue(mail, mail.contains("<b>Dear</b> resident of Town<br/>Self-Service Portal"));
		// A mailed message is also stored in the user's inbox under its translated subject.
		assertEquals("Hello Full msgmail", MessageService.getMessages(byMail.getId()).get(0).getSubject());

		Path sms = providerFile("sms.file");
		User bySms = citizen("msgsms", User.Communications.SMS, "5551234");
		// With false the tags are stripped, so the provider line is the mobile number, a tab and
		// "Code for Full msgsms"; no inbox message is stored for this channel.
		assertTrue(Messenger.sendMessage(bySms, "Code", "<b>Code</b> for [user.fullname]", false));
		assertEquals(Arrays.asList("5551234\tCode for Full msgsms"), Files.readAllLines(sms, StandardCharsets.UTF_8));
		assertTrue(MessageService.getMessages(bySms.getId()).isEmpty());

		Path bank = providerFile("bank.file");
		User byBank = citizen("msgbank", User.Communications.BANK, null);
		assertTrue(Messenger.sendMessage(byBank, "Statement", "Statement ready", true));
		// A bank line holds the type, the username, the portal title and the body, separated by
		// tabs.
		assertEquals(Arrays.asList("message\tmsgbank\tSelf-Service Portal\tStatement ready"), Files.readAllLines(bank, StandardCharsets.UTF_8));

		User silent = citizen("msgnone", User.Communications.NONE, "5559999");
		// The NONE channel returns false but still stores the message in the inbox. No mail
		// arrives, and the total of two lines, one from each earlier send, shows no sms or bank
		// line was added either.
		assertFalse(Messenger.sendMessage(silent, "Quiet", "Only in the inbox", true));
		assertEquals(1, MessageService.getMessages(silent.getId()).size());
		assertNull(mail("msgnone@example.com", "Quiet"));
		assertEquals(2, Files.readAllLines(bank, StandardCharsets.UTF_8).size() + Files.readAllLines(sms, StandardCharsets.UTF_8).size());
	}

	@Test
	public void organisationMailOptionsChooseMailWithServiceCopyOrText() throws Exception {
		User user = citizen("msgorg", User.Communications.EMAIL, "5554321");
		Path sms = providerFile("sms.file");
		Organization org = new Organization();
		org.setServiceAccountEnabled(true);
		org.setServiceAccountEmail("service@msgtown.example.com");
		// With the service account enabled, the CaseStatusUpdates mail goes to the user and a
		// blind copy goes to the service address, which makes two received messages.
		assertTrue(Messenger.sendMessage(user, new SimpleMessage("Your case", "Case news"), true, org, Organization.MailPreference.CaseStatusUpdates, null));
		// delivered to the user and, as a blind copy with the same headers, to the service account
		assertEquals(2, TestData.mailCount("msgorg@example.com", "Your case"));

		// an organisation that does not mail this kind of news sends a text message instead
		org.setMailOptions(Organization.MailPreference.ApplicationConfirmation.getValue());
		// The mail options now hold only ApplicationConfirmation, so CaseStatusUpdates news goes
		// by text to the user's mobile instead, and the mail count stays at 2.
		assertTrue(Messenger.sendMessage(user, new SimpleMessage("Your case", "Case news by text"), false, org, Organization.MailPreference.CaseStatusUpdates, null));
		assertEquals(Arrays.asList("5554321\tCase news by text"), Files.readAllLines(sms, StandardCharsets.UTF_8));
		assertEquals(2, TestData.mailCount("msgorg@example.com", "Your case"));
	}

	@Test
	public void statusBackToTheResendStatusReopensTheCaseAndMailsTheOwner() throws Exception {
		User owner = citizen("msgreopen", User.Communications.EMAIL, null);
		GoProFormTemplate ft = MessagingData.template("Boat mooring");
		// The flow runs from new to in progress, and resending is enabled with new as the resend
		// status, so a later move back to new counts as reopening.
		TestData.setCaseFlow(ft, TestData.CASE_NEW, TestData.CASE_IN_PROGRESS);
		ft.setResendEnabled(true);
		ft.setResendStatusId(TestData.CASE_NEW);
		FormTemplate template = TestData.createFormTemplate(ft);
		CompletedFormDocument pdf = new CompletedFormDocument();
		pdf.setSubject("Boat mooring.pdf");
		pdf.setFilename("Boat mooring.pdf");
		pdf.setStream("%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		// The case is created already sent and carrying a completed PDF; reopening must clear
		// both.
		FormCase fc = TestData.createApplication(owner, template, MessagingData.organization().getId(), true, pdf);
		fc.setStatusId(TestData.CASE_IN_PROGRESS);
		CaseService.updateCaseStatus(fc);
		// Moving forward to in progress must not send the reopened mail.
		assertNull(mail("msgreopen@example.com", "Case reopened"));

		fc.setStatusId(TestData.CASE_NEW);
		// Returning to the resend status marks the case unsent and removes its completed document.
		// It also mails the owner the reference number and case link, and files an inbox message
		// whose parent is the case.
		CaseService.updateCaseStatus(fc);
		FormCase reopened = (FormCase) CaseService.getCase(fc.getId());
		assertFalse(reopened.isSent());
		assertNull(reopened.getCompletedFormDocument());
		String mail = mail("msgreopen@example.com", "Case reopened: Boat mooring");
		assertTrue(mail, mail.contains("(" + fc.getReferenceNumber() + ") has been reopened"));
		assertTrue(mail, mail.contains("http://localhost:8080/web/portal/case.html?id=" + fc.getId()));
		List<Message> inbox = MessageService.getMessages(owner.getId());
		assertEquals(fc.getId(), inbox.get(0).getParentId());
	}
	@Test
	public void exportedCaseIsMailedAsAZipOfItsDocuments() throws Exception {
		User owner = citizen("msgexport", User.Communications.EMAIL, null);
		FormCase fc = TestData.createApplication(owner, TestData.createFormTemplate(MessagingData.template("Slipway use")), MessagingData.organization().getId(), true,
				TestData.textAttachment("mooring plan.txt", "plan"));
		// CaseExportUtil builds the zip file of the case's documents that is then mailed as the
		// attachment.
		File zip = CaseExportUtil.getCaseFiles(fc.getId(), false, owner);
		assertTrue(MessageHelper.sendExportedCase("archive@example.com", owner, fc, zip));

		MimeMessage mail = null;
		// The exported mail is found by its subject, the reference number; if several match, the
		// last one received is kept.
		for (MimeMessage m : PortalServer.mail.getReceivedMessages()) {
			if (fc.getReferenceNumber().equals(m.getSubject())) {
				mail = m;
			}
		}
		// The zip is the second body part, and its file name is the reference number with .zip
		// appended.
		BodyPart part = ((Multipart) mail.getContent()).getBodyPart(1);
		assertEquals(fc.getReferenceNumber() + ".zip", part.getFileName());
		// Entry names are collected in a sorted set and matched as a substring, so any folder
		// prefix inside the zip does not affect the check.
		Set<String> entries = new TreeSet<String>();
		try (ZipInputStream in = new ZipInputStream(part.getInputStream())) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				entries.add(entry.getName());
			}
		}
		assertTrue(entries.toString(), entries.toString().contains("mooring plan.txt"));
		try {
			// A null file is refused with a SelfServiceException that carries a fixed message.
			MessageHelper.sendExportedCase("archive@example.com", owner, fc, null);
			fail("a missing file was mailed");
		} catch (SelfServiceException ex) {
			assertEquals("The file is null. Possibly ACL issues on documents.", ex.getMessage());
		}
	}
}
