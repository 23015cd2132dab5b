/*
 * Checks two administration features against back offices started by BackOffices. The first is the
 * connection test of the checkconnection action for each endpoint type. The second is the routing
 * trace page of a case sent through the broker. The rule makes the administrator act in each test,
 * start signs the browser in before each one, and check wraps the connection fields in the JSON
 * data parameter.
 */
package net.torterex.selfservice.routing;

import static net.torterex.selfservice.routing.BackOffices.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro.GoPro;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Test connection and routing trace, from the administration pages. */
public class BackOfficeAdminTest {

	/**
	 * Administrator browser, signed in fresh before each test.
	 */
	private Browser admin;

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	@Before
	public void start() throws Exception {
		admin = TestData.signInAsAdministrator();
	}

	/** ss:xml action checkconnection signs in at the back office of each endpoint type. */
	@Test
	public void checkConnectionPerEndpointType() throws Exception {
		// One SOAP back office serves the GOPRO_NET, GOPRO_CASE and GOPRO_PORTAL checks; the REST
		// and broker services are opened separately.
		String soap = BackOffices.open(BackOffices.url("gopro"));
		assertEquals("{\"status\":\"success\"}", check("GOPRO_NET", soap, TestData.BACK_OFFICE_PASSWORD));
		assertEquals("{\"status\":\"success\"}", check("GOPRO_NET", BackOffices.openRest(), TestData.BACK_OFFICE_PASSWORD));
		assertEquals("{\"status\":\"success\"}", check("GOPRO_CASE", soap, TestData.BACK_OFFICE_PASSWORD));
		assertEquals("{\"status\":\"success\"}", check("GOPRO_PORTAL", soap, TestData.BACK_OFFICE_PASSWORD));
		assertEquals("{\"status\":\"success\"}", check("GOPRO_BROKER", BackOffices.openBroker(), ""));
		// The pick-up type has nothing to connect to and reports failed.
		assertEquals("{\"status\":\"failed\"}", check("BROKER_PICKUP", "", ""));

		// Wrong passwords and unanswered addresses yield error texts instead of the failed status.
		assertTrue(check("GOPRO_NET", soap, "wrong").contains("Invalid user name or password"));
		assertTrue(check("GOPRO_NET", BackOffices.openRest(), "wrong").contains("\"error\""));
		assertTrue(check("GOPRO_CASE", BackOffices.url("nothing"), TestData.BACK_OFFICE_PASSWORD).contains("No security service answers at"));
		assertTrue(check("GOPRO_BROKER", "http://broker.example.com/none/", "").contains("No broker service answers at"));
	}

	/** The routing trace of a case sent through the broker. */
	@Test
	public void routeShowsTheBrokerTransitsOfASentCase() throws Exception {
		String url = BackOffices.open(BackOffices.url("destination"));
		Organization org = BackOffices.organization(GoPro.GOPRO_BROKER, BackOffices.openBroker(), url);
		User owner = BackOffices.citizen();
		FormCase fc = EndpointRoutingTest.routed(send(org, BackOffices.template(org), owner, null));

		// The route page is looked up by the queue entry id of the case, not by the case id.
		admin.get("/web/ss:route?id=" + BackOffices.queueId(fc.getId()));
		assertEquals(admin.body, 200, admin.status);
		// Three routing nodes are expected in the trace of the broker route.
		assertEquals(3, count(admin.body, "<routingnode"));
		assertTrue(admin.body, admin.body.contains("<name>Self Service</name>"));
		assertTrue(admin.body, admin.body.contains("<routeinfo confirmed=\"true\">"));
		assertTrue(admin.body, admin.body.contains("<doctype>CaseType</doctype>"));
		assertTrue(admin.body, admin.body.contains("<casenumber>" + fc.getGoProCaseNumber() + "</casenumber>"));
		assertTrue(admin.body, admin.body.contains("<caseowner>" + owner.getFullname() + "</caseowner>"));
		assertTrue(admin.body, admin.body.contains("<goprohost>" + url + "</goprohost>"));
	}

	/**
	 * Builds the data JSON with the fixed back-office user name and posts it as form fields. The
	 * reply is returned as JSON text so callers can compare strings.
	 */
	private String check(String type, String host, String password) throws Exception {
		JSONObject data = new JSONObject();
		data.put("type", type);
		data.put("host", host);
		data.put("user", TestData.BACK_OFFICE_USERNAME);
		data.put("pass", password);
		return TestData.json(admin.post("/web/ss:xml", "action", "checkconnection", "data", data.toString())).toString();
	}

	/**
	 * Counts occurrences of part, restarting one character after each match, so overlapping
	 * matches count: count("aaa", "aa") is 2.
	 */
	static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
