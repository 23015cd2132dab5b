package net.torterex.selfservice.routing;

import static net.torterex.selfservice.TestData.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import net.torterex.gdf.ws.proxy.BackOffice;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro.GoPro;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.services.TargetgroupService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Company search, lookups and the back office target group: read from the back
 * office of an organisation.
 */
public class BackOfficeQueryTest {

	/** The seed's target group (a category under the target group root). */
	static final String TARGET_GROUP = "Newsletter";

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/** The form query searches the back office's companies of the CompanySearch.GoPro organisation. */
	@Test
	public void companySearchSuggestsBackOfficeCompaniesWithTheirAddress() throws Exception {
		String url = BackOffices.open(BackOffices.url("gopro"));
		Organization org = BackOffices.organization(GoPro.GOPRO_CASE, url, null);
		SelfServiceEngine.addToCache("CompanySearch.GoPro", org.getAlias());
		try {
			JSONObject data = formQuery("search", new JSONObject().put("_class", "net.torterex.selfservice.webquery.GoProCompanySearchQuery").put("query", "builders"));
			assertEquals("Acme Builders", data.get("suggestions"));
			JSONObject address = data.getJSONObject("data").getJSONObject("company").getJSONObject("address");
			assertEquals("Borgartun 21", address.get("streetname"));
			assertEquals("Reykjavik", address.get("city"));
			assertEquals("Iceland", address.get("country"));
			assertEquals(105, address.get("postcode"));

			assertFalse(formQuery("search", new JSONObject().put("_class", "net.torterex.selfservice.webquery.GoProCompanySearchQuery").put("query", "nobody")).has("suggestions"));
		} finally {
			SelfServiceEngine.removeFromCache("CompanySearch.GoPro");
		}
	}

	/** Lookups by the form's link token, over SOAP and REST, filtered by FilterProperties. */
	@Test
	public void lookupFindsBackOfficeClientsByFilterProperties() throws Exception {
		String[] urls = { BackOffices.open(BackOffices.url("gopro")), BackOffices.openRest() };
		for (String url : urls) {
			Organization org = BackOffices.organization(GoPro.GOPRO_NET, url, null);
			FormTemplate ft = BackOffices.template(org);
			JSONObject query = new JSONObject().put("_class", "net.torterex.selfservice.webquery.GoProLookupQuery")
					.put("id", ft.getLinkToken(org.getId())).put("type", "Individuals")
					.put("parameters", new JSONArray().put(new JSONObject().put("key", "FilterProperties.Client.ID_NUMBER").put("value", "1203894569")));
			JSONObject item = formQuery("lookup", query).getJSONObject("item");
			assertEquals("Anna Jonsdottir", item.get("subject"));
			assertEquals("anna@example.com", item.get("email"));
			assertEquals(1009, item.get("doctype"));

			query.put("type", "Companies").put("parameters", new JSONArray());
			assertEquals("Acme Builders", formQuery("lookup", query).getJSONObject("item").get("subject"));
			query.put("type", "Nothing");
			assertTrue(formQuery("lookup", query).getString("error").contains("Invalid lookup list type specified"));
		}
	}

	/**
	 * The target group agent fills a GoProNetGroupGenerator group with the portal users
	 * of the back office's target group (SOAP and REST); an unknown back office group sends the
	 * error report.
	 */
	@Test
	public void backOfficeTargetGroupFillsThePortalGroup() throws Exception {
		for (String url : new String[] { BackOffices.open(BackOffices.url("gopro")), BackOffices.openRest() }) {
			Organization org = BackOffices.organization(GoPro.GOPRO_NET, url, null);
			User member = BackOffices.citizen();
			addToTargetGroup(url, member);
			final TargetGroup group = targetGroup(org, TARGET_GROUP);
			await("the target group's users", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return TargetgroupService.getTargetGroup(group.getId(), true).getGroupUsers().size() == 1;
				}
			});
			assertEquals(member.getId(), TargetgroupService.getTargetGroup(group.getId(), true).getGroupUsers().iterator().next().getUserId());
		}

		Organization org = BackOffices.organization(GoPro.GOPRO_NET, BackOffices.open(BackOffices.url("gopro")), null);
		TargetGroup missing = targetGroup(org, "No such group");
		TestData.awaitMail("webmaster@example.com", "Error updating Target Group: " + missing.getSubject());
	}

	/** A client of the back office in the seed's target group, with the user's e-mail address. */
	private static void addToTargetGroup(String url, User user) throws Exception {
		JSONObject individual = new JSONObject().put("_type", "IndividualType").put("_subject", user.getFullname())
				.put("_emailAddresses", new JSONArray().put(user.getEmail()))
				.put("_groups", new JSONArray().put(new JSONObject().put("_ID", "5b1f7c7e-3f5a-4d59-9a53-0c2d4b0e6a11")));
		JSONObject seed = new JSONObject().put("backOffices", new JSONArray().put(new JSONObject().put("url", url).put("documents", new JSONArray().put(individual))));
		BackOffice.load(new ByteArrayInputStream(seed.toString().getBytes("UTF-8")));
	}

	/** A class group saved on the administrator's target group page, which runs it once. */
	private static TargetGroup targetGroup(Organization org, String backOfficeGroup) throws Exception {
		String subject = "Back office group " + BackOffices.next();
		Browser admin = TestData.signInAsAdministrator();
		admin.post("/web/ss:targetgroup", "name", subject, "population", "class", "classname", "net.torterex.selfservice.data.targetgroup.GoProNetGroupGenerator",
				"classparams", "organization=" + org.getAlias() + "\ntargetgroup=" + backOfficeGroup, "is-enabled", "on", "update-interval", "24");
		assertEquals(admin.body, 302, admin.status);
		for (TargetGroup group : TargetgroupService.getTargetGroups()) {
			if (subject.equals(group.getSubject())) {
				return group;
			}
		}
		return null;
	}

	/** A form query posted to the public form query service; the answer's data object. */
	private static JSONObject formQuery(String action, JSONObject data) throws Exception {
		return TestData.json(new Browser().post("/web/webformxml.xml", "action", action, "data", data.toString()));
	}
}
