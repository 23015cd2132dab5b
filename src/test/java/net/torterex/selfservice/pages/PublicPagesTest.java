/*
 * Exercises the portal pages that need no sign-in, through a Browser client against the running
 * PortalServer. It follows activation and password recovery through the mails they send, walks
 * registration past its arithmetic captcha, and covers company search, locale choice, the RSS
 * feed, the index page, and the redirects given to signed-in users. Each test builds its own data
 * through the TestData and PageData helpers and asserts on the XML page document or JSON data the
 * server returns. Because the database is shared with other tests, the index category count is
 * computed from FormService rather than fixed.
 */
package net.torterex.selfservice.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Document;
import org.json.JSONObject;
import org.junit.Test;

/** The open pages and the public data service over HTTP. */
public class PublicPagesTest {

	/**
	 * Captcha words map to values by position: index 0 is "one", so a word's value is its index
	 * plus one.
	 */
	private static final List<String> NUMBERS = Arrays.asList("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten");

	@Test
	public void activationLinkVerifiesTheUserOnceAndMailsThem() throws Exception {
		// The false flag leaves the account unconfirmed, as the "not been confirmed" recovery
		// error for a citizen created the same way shows, so the activation link has something to
		// verify.
		User user = TestData.createCitizen("pia", false);
		Browser visitor = new Browser();
		visitor.get("/web/activation.html?id=" + user.getId());
		assertEquals("success", TestData.xml(visitor).valueOf("/page/status"));
		assertTrue(UserService.getUser(user.getId()).isVerified());
		String mail = TestData.mail("pia@example.com", "Welcome to Self-Service Portal");
		assertTrue(mail, mail.contains("Your account pia is now active."));

		// A second visit with the same id returns a page with no status node, so the link works
		// only once.
		visitor.get("/web/activation.html?id=" + user.getId());
		assertNull(TestData.xml(visitor).selectSingleNode("/page/status"));
		// An id with its first character removed does not match any user either.
		visitor.get("/web/activation.html?id=" + user.getId().substring(1));
		assertNull(TestData.xml(visitor).selectSingleNode("/page/status"));
	}

	@Test
	public void recoveryRequestMailsALinkThatGivesANewPasswordOnce() throws Exception {
		TestData.createCitizen("rune");
		Browser visitor = new Browser();
		// The recovery action reads the email from a JSON body; passing visitor.body as the
		// message shows the raw response if the status check fails.
		JSONObject data = TestData.json(visitor.postJson("/web/webxml.xml?action=recovery", "{\"email\":\"rune@example.com\"}"));
		assertEquals(visitor.body, "success", data.getString("status"));
		assertEquals("A link to reset your password has been sent to your email address.", data.getString("message"));
		String request = TestData.mail("rune@example.com", "Password reset for Self-Service Portal");
		// The id in the mailed link is captured for the next step; \w+ stops at the first non-word
		// character after "id=".
		Matcher link = Pattern.compile("http://localhost:8080/web/recover.html\\?id=(\\w+)").matcher(request);
		assertTrue(request, link.find());

		// Following the link reports "true" and mails a generated password, which the pattern
		// below expects as exactly twelve non-space characters.
		visitor.get("/web/recover.html?id=" + link.group(1));
		assertEquals("true", TestData.xml(visitor).valueOf("/page/status"));
		String answer = TestData.mail("rune@example.com", "Your new password");
		Matcher password = Pattern.compile("Your new password is: (\\S{12})").matcher(answer);
		assertTrue(answer, password.find());
		// A 302 for the new password and a 401 for the old one show that the reset replaced the
		// password, not added one.
		assertEquals(302, new Browser().login("rune", password.group(1)).status);
		assertEquals(401, new Browser().login("rune", TestData.PASSWORD).status);

		// Using the same link again reports "false", so a recovery id is spent after one use.
		visitor.get("/web/recover.html?id=" + link.group(1));
		assertEquals("false", TestData.xml(visitor).valueOf("/page/status"));
		// Sunna exists but is unconfirmed, which gives a different error from an address with no
		// user at all.
		TestData.createCitizen("sunna", false);
		assertEquals("No user was found with this email address.",
				TestData.json(visitor.postJson("/web/webxml.xml?action=recovery", "{\"email\":\"nobody@example.com\"}")).getString("error"));
		assertEquals("This account has not been confirmed yet.",
				TestData.json(visitor.postJson("/web/webxml.xml?action=recovery", "{\"email\":\"sunna@example.com\"}")).getString("error"));
	}

	@Test
	public void registrationAsksTheCaptchaSumAndStopsAtTheLicence() throws Exception {
		Browser visitor = new Browser();
		// The register page advertises, as attributes on /page/ss, that registration, company
		// choice and the captcha are switched on.
		Document page = TestData.xml(visitor.get("/web/register.html"));
		assertEquals("true", page.valueOf("/page/ss/@enabled"));
		assertEquals("true", page.valueOf("/page/ss/@companies"));
		assertEquals("true", page.valueOf("/page/ss/@captcha"));
		Matcher question = Pattern.compile("What is (\\w+) plus (\\w+)\\?").matcher(page.valueOf("/page/ss/captcha/text"));
		assertTrue(visitor.body, question.find());
		// Both words are turned back into numbers; for "What is three plus five?" the indexes are
		// 2 and 4, and 2 + 4 + 2 = 8.
		int sum = NUMBERS.indexOf(question.group(1)) + NUMBERS.indexOf(question.group(2)) + 2;

		// The first post sends sum + 1 so that the captcha check fails; the error carries a focus
		// naming the field to highlight.
		JSONObject form = new JSONObject().put("username", "nina").put("fullname", "Nina Jones").put("email", "nina@example.com")
				.put("email2", "nina@example.com").put("password", "secret1").put("password2", "secret1").put("address", "Main Street 2")
				.put("usercity", "Town").put("usercountry", "Iceland").put("userpostcode", "101").put("userrole", "individual")
				.put("captcha-challenge", page.valueOf("/page/ss/captcha/challenge")).put("captcha-response", String.valueOf(sum + 1));
		JSONObject data = TestData.json(visitor.postJson("/web/webxml.xml?action=register", form.toString()));
		assertEquals("The answer to the question is wrong.", data.getString("error"));
		assertEquals("captcha-response", data.getString("focus"));

		// With the right answer the captcha passes, and the mismatched password2 is reported next
		// with focus on password.
		form.put("captcha-response", String.valueOf(sum)).put("password2", "other");
		data = TestData.json(visitor.postJson("/web/webxml.xml?action=register", form.toString()));
		assertEquals("The passwords do not match.", data.getString("error"));
		assertEquals("password", data.getString("focus"));

		// Even a fully valid form is stopped by the user licence limit in this setup: no redirect
		// is given and no user "nina" is stored.
		data = TestData.json(visitor.postJson("/web/webxml.xml?action=register", form.put("password2", "secret1").toString()));
		assertEquals(visitor.body, "The registered user count has exceeded the current licence.", data.getString("error"));
		assertFalse(data.has("redirect"));
		assertNull(UserService.getUserByUsername("nina"));
	}

	@Test
	public void companySearchSuggestsMatchingCompanies() throws Exception {
		// Creating the company needs administrator rights; the search itself is done by an
		// anonymous visitor.
		TestData.actAsAdministrator();
		Company company = new Company();
		company.setName("Zephyr Builders");
		UserService.createCompany(company);
		Browser visitor = new Browser();
		// The response echoes the query, puts the matching name in suggestions, and puts the
		// company id under data.company.
		JSONObject data = TestData.json(visitor.postJson("/web/webxml.xml?action=companysearch&query=zephyr", "{}"));
		assertEquals("zephyr", data.getString("query"));
		assertEquals("Zephyr Builders", data.getString("suggestions"));
		assertEquals(company.getId(), data.getJSONObject("data").getJSONObject("company").getString("id"));
		// A query that matches nothing leaves out the suggestions key entirely.
		assertFalse(TestData.json(visitor.postJson("/web/webxml.xml?action=companysearch&query=nothing", "{}")).has("suggestions"));
	}

	@Test
	public void languageChoiceSetsTheLocaleCookieOnlyForListedLocales() throws Exception {
		Browser visitor = new Browser();
		// Only locales in the server's list get a cookie: en_GB sets locale=en_GB, while fr_FR
		// sets no locale cookie.
		visitor.postJson("/web/webxml.xml?action=lang", "{\"locale\":\"en_GB\"}");
		assertTrue(visitor.headers("Set-Cookie").toString(), visitor.headers("Set-Cookie").toString().contains("locale=en_GB"));
		visitor.postJson("/web/webxml.xml?action=lang", "{\"locale\":\"fr_FR\"}");
		assertFalse(visitor.headers("Set-Cookie").toString().contains("locale="));
		// A post without an action parameter is answered with "Invalid request.".
		assertEquals("Invalid request.", TestData.json(visitor.postJson("/web/webxml.xml", "{}")).getString("error"));
	}

	@Test
	public void rssListsOrganisationsAndTheirOpenForms() throws Exception {
		FormTemplate open = PageData.template("Dog licence", "Animals");
		// One day in milliseconds, 24 × 3600 × 1000 = 86,400,000.
		long day = 24 * 3600 * 1000L;
		// The Cat census window ran from three days ago to one day ago, so it has closed and must
		// be missing from the organisation's feed.
		PageData.template("Cat census", "Animals", System.currentTimeMillis() - 3 * day, System.currentTimeMillis() - day);
		// The link token depends on the organisation, and the feed item must use the one for Page
		// Town.
		String token = open.getLinkToken(PageData.organization().getId());
		// The base URL is needed because the feed holds absolute links.
		String base = PortalServer.start();

		Browser reader = new Browser();
		Document feed = TestData.xml(reader.get("/web/rss.xml"));
		assertTrue(reader.contentType, reader.contentType.startsWith("application/xml"));
		assertEquals("Self-Service Portal", feed.valueOf("/rss/channel/title"));
		// With no parameter the feed lists organisations, each linking to its own feed through the
		// organization key.
		assertEquals(base + "/web/rss.xml?organization=pagetown", feed.valueOf("/rss/channel/item[title='Page Town']/link"));

		feed = TestData.xml(reader.get("/web/rss.xml?organization=pagetown"));
		assertEquals(base + "/web/portal/application.html?id=" + token, feed.valueOf("/rss/channel/item[title='Dog licence']/link"));
		assertNull(feed.selectSingleNode("/rss/channel/item[title='Cat census']"));
		// An unknown organisation key falls back to the organisation list instead of an empty
		// feed.
		feed = TestData.xml(reader.get("/web/rss.xml?organization=elsewhere"));
		assertNotNull(feed.selectSingleNode("/rss/channel/item[title='Page Town']"));
	}

	@Test
	public void indexShowsTheFormCategoriesAndReadsThePortalsOwnFeed() throws Exception {
		FormTemplate ft = PageData.template("Fishing permit", "Leisure");
		String base = PortalServer.start();
		// The index page's RssReader element is pointed at the portal's own feed by rewriting its
		// params, given as newline-separated key=value lines; exactly one row must match, or the
		// page would not read this feed.
		assertEquals(1, TestData.executeUpdate("UPDATE bird_element SET params = ? WHERE page_id = ? AND classname = ?",
				"id=forms\nurl=" + base + "/web/rss.xml\ndateformat=yyyy-MM-dd'T'HH:mm:ss", "index.html", "net.torterex.selfservice.webelement.RssReader"));
		Browser visitor = new Browser();
		Document page = TestData.xml(visitor.get("/web/index.html"));
		assertEquals(200, visitor.status);
		// at most six categories, picked at random when there are more (other tests' templates)
		Set<String> categories = new HashSet<String>();
		// The loop applies the index page's rule for listed categories: a non-empty category,
		// visible, not deleted, inside its date restriction, and no target group. Categories are
		// compared in lower case so that differing case counts once.
		for (FormTemplate template : FormService.getFormTemplates()) {
			boolean targeted = template.getExtendedData() != null && template.getExtendedData().getTargetGroupId() != null
					&& template.getExtendedData().getTargetGroupId().length() > 0;
			if (template.getCategory() != null && template.getCategory().length() > 0 && template.isVisible() && !template.isDeleted()
					&& template.isWithinDateRestriction() && !targeted) {
				categories.add(template.getCategory().toLowerCase());
			}
		}
		assertEquals(Math.min(6, categories.size()), page.selectNodes("/page/formtemplates/category").size());
		// Leisure is certain to be on the page only when every category fits within the six shown.
		if (categories.size() <= 6) {
			assertEquals(ft.getLinkToken(PageData.organization().getId()),
					page.valueOf("/page/formtemplates/category[@name='Leisure']/formtemplate[subject='Fishing permit']/@link"));
		}
		assertNotNull(page.selectSingleNode("/page/rss-feeds/feed/channel[@id='forms']/item[title='Page Town']"));
		// The feed's ISO-style dates come back reformatted as dd/MM/yyyy HH:mm on the page.
		assertTrue(page.valueOf("/page/rss-feeds/feed/channel/item/ssDate").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		// every page carries the common strings and the server settings
		assertEquals("My cases", page.valueOf("/page/loc/nav.mycases"));
		assertEquals(base + "/web", page.valueOf("/page/server/baseurl"));
		assertEquals("en_GB", page.valueOf("/page/server/locale/list"));
		assertEquals("en", page.valueOf("/page/loc/@iso"));
		assertEquals("true", page.valueOf("/page/loc/@ltr"));
		assertEquals("%d/%m/%Y", page.valueOf("/page/server/dateformatdhtmlx"));
		assertTrue(page.valueOf("/page/server/dateformat"), page.valueOf("/page/server/dateformat").startsWith("dd/MM/y"));
		assertEquals("en_GB", page.valueOf("/page/server/locale/@selected"));
		// An anonymous visitor gets an empty authenticated attribute, not "false".
		assertEquals("", page.valueOf("/page/ss/@authenticated"));
	}

	@Test
	public void openPagesSendSignedInUsersToTheirStartPage() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// A signed-in administrator opening the index is redirected to the admin start page.
		admin.get("/web/index.html");
		assertEquals(302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/admin/bird_index.html"));

		Browser citizen = TestData.signIn(TestData.createCitizen("olga"));
		assertTrue(citizen.get("/web/index.html").location.endsWith("/web/portal/home.html"));
		assertTrue(citizen.get("/web/register.html").location.endsWith("/web/portal/home.html"));
		// The activation page, unlike index and register, still serves a signed-in citizen with
		// 200 and marks the page as authenticated.
		citizen.get("/web/activation.html");
		assertEquals(200, citizen.status);
		assertEquals("true", TestData.xml(citizen).valueOf("/page/ss/@authenticated"));
	}
}
