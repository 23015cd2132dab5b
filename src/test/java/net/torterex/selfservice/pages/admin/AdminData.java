package net.torterex.selfservice.pages.admin;

import static org.junit.Assert.assertEquals;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.ConfigService;

/**
 * Data the admin tests work on: organisations made through the admin form, and version 2 form
 * templates and their cases, which come from the forms part, made through the services.
 */
final class AdminData {

	private AdminData() {
	}

	/** An Excel download's answer: the workbook's magic bytes under the Excel content type. */
	static void assertExcel(Browser b) {
		assertEquals(200, b.status);
		assertEquals("application/vnd.ms-excel", b.contentType);
		assertEquals((byte) 0xD0, b.bytes[0]);
		assertEquals((byte) 0xCF, b.bytes[1]);
	}

	/** A citizen of that full name, verified or awaiting confirmation. */
	static User user(String username, String fullname, boolean verified) throws Exception {
		User user = TestData.newCitizen(username);
		user.setFullname(fullname);
		user.setVerified(verified);
		return TestData.createUser(user);
	}

	/** An enabled organisation with a back-office endpoint, made through the admin form. */
	static Organization organization(Browser admin, String alias) throws Exception {
		admin.post("/web/ss:organization", "name", "Org " + alias, "alias", alias, "servertype", "GOPRO_NET", "hostname",
				"http://localhost/gopro", "username", "svc", "password", "pw", "is-enabled", "on", "ApplicationConfirmation", "on");
		assertEquals(admin.body, 302, admin.status);
		for (Organization o : ConfigService.getOrganizations()) {
			if (alias.equals(o.getAlias())) {
				return o;
			}
		}
		throw new AssertionError("organisation " + alias + " not stored");
	}

	/** A version 2 form template linked to the organisation. */
	static FormTemplate formTemplate(String subject, Organization org) throws Exception {
		return TestData.createFormTemplate(TestData.newFormTemplate(subject, "Admin", "v2", org));
	}

	/** A draft application of the owner to the organisation. */
	static FormCase formCase(FormTemplate ft, Organization org, User owner) throws Exception {
		return TestData.createApplication(owner, ft, org.getId(), false);
	}
}
