/*
 * Scans text attachments through VirusScanService directly and then through case creation. A
 * direct scan of an infected file throws VirusFoundException naming the file, while a clean file
 * passes. During application creation the same finding arrives as a VirusScannerException, and the
 * case is kept with its form document and only the clean attachment.
 */
package net.torterex.selfservice.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;
import java.util.TreeSet;

import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.VirusFoundException;
import net.torterex.selfservice.exceptions.VirusScannerException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.VirusScanService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * With the shipped settings, attachments are scanned through ClamAVImpl by Debian's clamd,
 * which the start command's script starts with a database of one signature, the EICAR test file.
 */
public class VirusScanTest {

	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	@Test
	public void infectedAttachmentIsRefusedAndACleanOneKept() throws Exception {
		try {
			VirusScanService.virusScan(TestData.textAttachment("infected.txt", EICAR));
			fail("no virus found");
		} catch (VirusFoundException ex) {
			assertEquals("The file infected.txt contains a virus!", ex.getMessage());
		}
		// Returning without an exception is the whole check for a clean file.
		VirusScanService.virusScan(TestData.textAttachment("clean.txt", "Plain text."));

		User owner = MessagingData.citizen("avowner", User.Communications.EMAIL, null);
		FormTemplate ft = TestData.createFormTemplate(MessagingData.template("Fence permit"));
		try {
			TestData.createApplication(owner, ft, MessagingData.organization().getId(), false, TestData.textAttachment("drawing.txt", EICAR),
					TestData.textAttachment("notes.txt", "Notes"));
			fail("the infected attachment was taken");
		} catch (VirusScannerException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("The file drawing.txt contains a virus!"));
		}
		// Makes the administrator the acting user again before the case documents are read.
		TestData.actAsAdministrator();
		Set<String> names = new TreeSet<String>();
		// The template's first case is the one whose creation threw; its documents are the form,
		// named after the template, and notes.txt, without the infected drawing.
		for (SubDocument doc : CaseService.getCaseDocuments(CaseService.getCasesByFormTemplate(ft.getId()).get(0).getId(), false)) {
			names.add(doc.getSubject());
		}
		assertEquals("[Fence permit, notes.txt]", names.toString());
	}
}
