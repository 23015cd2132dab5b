package net.torterex.selfservice.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.VirusFoundException;
import net.torterex.selfservice.exceptions.VirusScannerException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.VirusScanService;
import net.torterex.selfservice.util.ThreadContext;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J123, J125: attachments scanned by Debian's clamd through ClamAVImpl. The test starts its own clamd
 * on a free port with a database of one signature: a harmless marker text.
 */
public class VirusScanTest {

	private static final String MARKER = "SELFSERVICE-TEST-SIGNATURE-5E1F";
	private static Process clamd;

	@BeforeClass
	public static void startClamd() throws Exception {
		File binary = new File("/usr/sbin/clamd");
		Assume.assumeTrue("clamd is not installed", binary.canExecute());
		Path dir = Files.createTempDirectory("clamd");
		StringBuilder hex = new StringBuilder();
		for (byte b : MARKER.getBytes(StandardCharsets.US_ASCII)) {
			hex.append(String.format("%02x", b));
		}
		Files.write(dir.resolve("test.ndb"), ("Test.Signature:0:*:" + hex + "\n").getBytes(StandardCharsets.US_ASCII));
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String conf = "Foreground yes\nTCPSocket " + port + "\nTCPAddr 127.0.0.1\nDatabaseDirectory " + dir + "\nLogFile " + dir
				+ "/clamd.log\nPidFile " + dir + "/clamd.pid\n";
		Files.write(dir.resolve("clamd.conf"), conf.getBytes(StandardCharsets.US_ASCII));
		clamd = new ProcessBuilder(binary.getPath(), "-c", dir.resolve("clamd.conf").toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("stdout.log").toFile()).start();
		long until = System.currentTimeMillis() + 60000;
		while (!ping(port)) {
			if (System.currentTimeMillis() > until || !clamd.isAlive()) {
				fail("clamd did not answer: " + new String(Files.readAllBytes(dir.resolve("stdout.log")), StandardCharsets.UTF_8));
			}
			Thread.sleep(100);
		}
		TestData.actAsAdministrator();
		SelfServiceEngine.addToCache("av.enabled", "true");
		SelfServiceEngine.addToCache("av.hostname", "127.0.0.1");
		SelfServiceEngine.addToCache("av.port", String.valueOf(port));
	}

	@AfterClass
	public static void stopClamd() {
		SelfServiceEngine.removeFromCache("av.enabled");
		SelfServiceEngine.removeFromCache("av.hostname");
		SelfServiceEngine.removeFromCache("av.port");
		ThreadContext.remove();
		if (clamd != null) {
			clamd.destroy();
		}
	}

	private static boolean ping(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			out.write("zPING\0".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			byte[] answer = new byte[4];
			return in.read(answer) == 4 && "PONG".equals(new String(answer, StandardCharsets.US_ASCII));
		} catch (Exception ex) {
			return false;
		}
	}

	@Test
	public void infectedAttachmentIsRefusedAndACleanOneKept() throws Exception {
		try {
			VirusScanService.virusScan(TestData.textAttachment("infected.txt", "Text with " + MARKER + " inside."));
			fail("no virus found");
		} catch (VirusFoundException ex) {
			assertEquals("The file infected.txt contains a virus!", ex.getMessage());
		}
		VirusScanService.virusScan(TestData.textAttachment("clean.txt", "Plain text."));

		User owner = MessagingData.citizen("avowner", User.Communications.EMAIL, null);
		FormTemplate ft = TestData.createFormTemplate(MessagingData.template("Fence permit"));
		try {
			TestData.createApplication(owner, ft, MessagingData.organization().getId(), false, TestData.textAttachment("drawing.txt", "Drawing " + MARKER),
					TestData.textAttachment("notes.txt", "Notes"));
			fail("the infected attachment was taken");
		} catch (VirusScannerException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("The file drawing.txt contains a virus!"));
		}
		TestData.actAsAdministrator();
		Set<String> names = new TreeSet<String>();
		for (SubDocument doc : CaseService.getCaseDocuments(CaseService.getCasesByFormTemplate(ft.getId()).get(0).getId(), false)) {
			names.add(doc.getSubject());
		}
		assertEquals("[Fence permit, notes.txt]", names.toString());
	}
}
