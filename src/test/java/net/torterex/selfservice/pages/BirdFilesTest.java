/*
 * Tests how host files are stored and listed, through the portal's profile page and the
 * organisation admin page. One test uploads profile images as a new citizen and checks three
 * things: the served width, the private flag in bird_file, and that a second upload keeps the same
 * file id. The other test inserts bird_file rows directly and checks which of them the
 * organisation page offers.
 */
package net.torterex.selfservice.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;

import org.junit.Test;

/** BirdUtil creates, finds and lists the host's files (profile images, custom style sheets). */
public class BirdFilesTest {

	@Test
	public void profileImageIsResizedIntoAPrivateBirdFileAndReplacedInPlace() throws Exception {
		User ida = TestData.createCitizen("h14ida");
		Browser browser = TestData.signIn(ida);
		// A 300×200 image is uploaded; it is expected back 140 pixels wide.
		upload(browser, TestData.png(300, 200));
		User user = UserService.getUser(ida.getId());
		// The file id kept in the profileimage.id metadata ties the user to the bird_file row.
		String fileId = user.getMetaDataByKey("profileimage.id").getValue();
		assertTrue(user.getProfileImage(), user.getProfileImage().startsWith("files/profile-h14ida/"));
		assertEquals(140, width(browser.get("/web/" + user.getProfileImage()).bytes));
		// The stored row is flagged private (isprivate = 1).
		assertEquals("1", TestData.queryValue("SELECT isprivate FROM bird_file WHERE id = ?", fileId));

		// a second image replaces the body of the same file; one narrower than 140 pixels is kept as it is
		upload(browser, TestData.png(100, 80));
		user = UserService.getUser(ida.getId());
		// The same id after the second upload shows the body was replaced in the existing row
		// rather than in a new one.
		assertEquals(fileId, user.getMetaDataByKey("profileimage.id").getValue());
		assertEquals(100, width(browser.get("/web/" + user.getProfileImage()).bytes));
	}

	@Test
	public void customStyleSheetsAreOfferedToOrganizations() throws Exception {
		// The server is started here because these rows are written straight to the database
		// before any request.
		PortalServer.start();
		TestData.executeUpdate("INSERT INTO bird_page (id, title) VALUES ('h14custom', 'custom')");
		// There are three rows in one folder: a public style sheet, a public script, and a style
		// sheet flagged private.
		TestData.executeUpdate("INSERT INTO bird_file (id, name, filename, folder, type, isprivate, body, version) VALUES "
				+ "('H14CSS', 'h14css', 'harbour.css', 'h14custom', 'ATTACHMENT', NULL, 'body{}', 1), "
				+ "('H14JS', 'h14js', 'harbour.js', 'h14custom', 'ATTACHMENT', NULL, 'x', 1), "
				+ "('H14HIDDEN', 'h14hidden', 'hidden.css', 'h14custom', 'ATTACHMENT', 1, 'body{}', 1)");
		String page = TestData.signInAsAdministrator().get("/web/ss:organization").body;
		assertTrue(page, page.contains("<file>files/h14css/harbour.css</file>"));
		// The script and the private style sheet must both be absent, so only the public .css file
		// is listed.
		assertTrue(!page.contains("harbour.js") && !page.contains("hidden.css"));
	}

	private static void upload(Browser browser, byte[] image) throws Exception {
		// The image is posted as a multipart field together with every profile field.
		browser.postMultipart("/web/portal/profile.html", "profile-upload", "me.png", image, "fullname", "Ida", "email", "h14ida@example.com",
				"streetname", "Main Street 1", "city", "Town", "state", "South", "postcode", "101", "country", "Iceland", "communication", "EMAIL");
		// The success message confirms the whole profile post was accepted.
		assertTrue(browser.body, browser.body.contains("<message>Your profile has been updated.</message>"));
	}

	private static int width(byte[] image) throws Exception {
		// Decodes the served bytes with ImageIO and returns the width in pixels.
		return ImageIO.read(new ByteArrayInputStream(image)).getWidth();
	}
}
