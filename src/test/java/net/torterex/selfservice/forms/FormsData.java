package net.torterex.selfservice.forms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.services.FormService;

/**
 * Data the form tests work on: one organisation (remote form templates on) and form templates
 * uploaded through the admin form ss:formtemplate as the seeded administrator.
 */
final class FormsData {

	private static Organization organization;

	private FormsData() {
	}

	/** A new verified citizen, signed in. */
	static Browser citizen(String username) throws Exception {
		return TestData.signIn(TestData.createCitizen(username));
	}

	/** The organisation of the form tests, with remote form templates enabled. */
	static synchronized Organization organization() throws Exception {
		if (organization == null) {
			// Routed to a GoPro NET back office, so sent cases get a queue entry; disabled, so the
			// routing thread leaves the entries waiting instead of calling a back office.
			Organization org = TestData.newOrganization("Forms Municipality", RemoteGoPro.GoPro.GOPRO_NET, "http://localhost/forms-gopro/");
			org.setEnabled(false);
			org.setRemoteTemplatesEnabled(true);
			organization = TestData.createOrganization(org);
		}
		return organization;
	}

	/** Another organisation (not routed); returns its id. */
	static String otherOrganization(String subject, boolean remote) throws Exception {
		Organization org = TestData.newOrganization(subject, RemoteGoPro.GoPro.BROKER_PICKUP, "http://localhost/pickup/");
		org.setRemoteTemplatesEnabled(remote);
		return TestData.createOrganization(org).getId();
	}

	/**
	 * Uploads a GoPro form template with the internal read and edit XSL through ss:formtemplate and
	 * returns its id; extra is further name/value pairs of the form.
	 */
	static String upload(Browser admin, String name, String formFile, byte[] form, String... extra) throws Exception {
		List<String> pairs = new ArrayList<String>(Arrays.asList("name", name, "category", "Permits", "formtype", "GoProFormTemplate",
				"is-internal-xsl", "on", "is-visible", "on", "organizations", organization().getId(), "statuses", TestData.CASE_NEW,
				"statuses", TestData.CASE_IN_PROGRESS, "pdf-version", "single", "filetag1", "DATA", "filetype1", "XML", "saveaction", "save"));
		pairs.addAll(Arrays.asList(extra));
		admin.postMultipart("/web/ss:formtemplate", "file1", formFile, form, pairs.toArray(new String[pairs.size()]));
		if (admin.status != 302) {
			return null;
		}
		return admin.location.replaceAll(".*[?&]id=([0-9A-F]{32}).*", "$1");
	}

	/** The link token of a template for the form tests' organisation. */
	static String token(String templateId) throws Exception {
		return TestData.queryValue("SELECT link_id FROM ss_formlinks WHERE template_id = ? AND organization_id = ?", templateId,
				organization().getId());
	}

	static FormTemplate template(String templateId) throws Exception {
		TestData.actAsAdministrator();
		return FormService.getFormTemplate(templateId, true);
	}
}
