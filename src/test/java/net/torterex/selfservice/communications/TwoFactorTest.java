/*
 * Starts a local AuthyServer that writes each code it sends as a line to a file, and points the
 * portal's two-factor API URL at it through the engine cache. The test enables two-factor for a
 * citizen, signs in again and finds portal pages redirected until a code is given. It then
 * requests codes by three channels, fails with a wrong token, succeeds with the right one and logs
 * out. The finally block stops the server and deletes the code file whether or not the assertions
 * pass.
 */
package net.torterex.selfservice.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import standin.AuthyServer;

/** Two-factor sign-in through AuthyImpl and the authy-java client against the service stand-in. */
public class TwoFactorTest {

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/**
	 * Posts the JSON string as the form field data and returns the data object of the reply; any
	 * status other than 200 fails, with the body as the message.
	 */
	private static JSONObject twoFactor(Browser browser, String json) throws Exception {
		browser.post("/web/twofactor.html", "data", json);
		assertEquals(browser.body, 200, browser.status);
		return new JSONObject(browser.body).getJSONObject("data");
	}

	/** While the second factor is pending, a portal page redirects to the two-factor page. */
	private static void assertHeld(Browser browser) throws Exception {
		browser.get("/web/portal/home.html");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.endsWith("/web/twofactor.html"));
	}

	@Test
	public void enableSignInHeldUntilTheCodeFromTheFileAndLogOut() throws Exception {
		Path codes = Files.createTempDirectory("twofactor").resolve("twofactor-codes.txt");
		// Port 0 lets the server choose its own port, which getPort then reports for the API URL.
		AuthyServer service = new AuthyServer(0, codes.toString());
		service.start();
		try {
			User user = MessagingData.citizen("tfauser", User.Communications.EMAIL, "5551212");
			SelfServiceEngine.addToCache("security.twofactor.apiurl", "http://localhost:" + service.getPort());
			Browser browser = new Browser().login("tfauser", TestData.PASSWORD);
			// Before enabling, the user has no two-factor reference, so an otp request is answered
			// with this error.
			assertEquals("Two factor user reference was not found!", twoFactor(browser, "{\"otp\":true}").getString("error"));

			// Enabling stores the flag and the service's user id as the user's metadata; that id
			// later prefixes each line in the code file.
			browser.postJson("/web/portal/webxml.xml?action=twofactor-enable", "{\"countrycode\":\"354\"}");
			assertEquals(browser.body, "success", new JSONObject(browser.body).getJSONObject("data").getString("status"));
			User enabled = UserService.getUser(user.getId());
			assertEquals("true", enabled.getMetaDataByKey("authentication.twofactor").getValue());
			int authyId = Integer.parseInt(enabled.getMetaDataByKey("twofactor.userid").getValue());

			// A new sign-in, made after enabling, is held at the two-factor page.
			browser = new Browser().login("tfauser", TestData.PASSWORD);
			assertHeld(browser);
			// Each of the three types is accepted, even with the mixed case of VOICE, and each
			// request adds one line to the code file, so three lines follow.
			for (String type : new String[] { "sms", "VOICE", "email" }) {
				assertTrue(type, twoFactor(browser, "{\"otp\":true,\"type\":\"" + type + "\"}").getBoolean("status"));
			}
			List<String> lines = Files.readAllLines(codes, StandardCharsets.UTF_8);
			assertEquals(3, lines.size());
			// Each line holds the service user id, the type and the code, separated by tabs; the
			// third line comes from the email request.
			String[] last = lines.get(2).split("\t");
			assertEquals(String.valueOf(authyId), last[0]);
			assertEquals("email", last[1]);
			String code = last[2];
			// The wrong token is picked so that it always differs from the real code.
			JSONObject wrong = twoFactor(browser, "{\"token\":\"" + (code.equals("1234567") ? "7654321" : "1234567") + "\"}");
			assertFalse(wrong.getBoolean("status"));
			// authy-java 1.5 throws on the service's 401, so the reply carries the exception's message
			assertEquals("com.authy.AuthyException: Invalid token", wrong.getString("error"));
			assertHeld(browser);
			// Only the right code lifts the hold, after which the home page answers 200.
			assertTrue(twoFactor(browser, "{\"token\":\"" + code + "\"}").getBoolean("status"));
			assertEquals(200, browser.get("/web/portal/home.html").status);

			// Logging out ends the session, so the same page then answers 403.
			assertTrue(twoFactor(browser, "{\"logout\":true}").getBoolean("status"));
			browser.get("/web/portal/home.html");
			assertEquals(403, browser.status);
		} finally {
			service.stop();
			Files.delete(codes);
		}
	}
}
