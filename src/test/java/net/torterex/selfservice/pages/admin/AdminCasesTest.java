/*
 * Drives the administrator's case template pages and the case list through /web/ss: paths. It
 * checks the form's static data, creation, editing and deletion through redirects, the validation
 * messages, and a filtered case list with its Excel export. The error helper posts the template
 * form and reads back its error text. The caseTemplate helper finds a stored template by subject,
 * because the pages do not return new ids.
 */
package net.torterex.selfservice.pages.admin;

import static net.torterex.selfservice.pages.admin.AdminData.assertExcel;
import static net.torterex.selfservice.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.CaseService;

import org.dom4j.Document;
import org.junit.Test;

/** Case templates and the case list, as the seeded administrator. */
public class AdminCasesTest {

	/**
	 * Id of the category the form lists as "General".
	 */
	private static final String CATEGORY = "1F216D31C9E6524C9375A8F3B8A0F6EE";

	@Test
	public void caseTemplateFormListAndDelete() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Document doc = xml(admin.get("/web/ss:casetemplate"));
		assertEquals("General", doc.valueOf("//static/category[@id='" + CATEGORY + "']"));

		// Fields are passed as name/value pairs; a successful save redirects to the template list.
		admin.post("/web/ss:casetemplate", "title", "H15 Permit", "description", "A permit", "category", CATEGORY, "timelimit", "14");
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:casetemplatelist"));
		// The id is not returned by the post, so the template is found by its subject.
		CaseTemplate ct = caseTemplate("H15 Permit");
		assertEquals(14, ct.getTimeLimitInDays());
		doc = xml(admin.get("/web/ss:casetemplatelist"));
		assertEquals("General", doc.valueOf("//bird_view/*[@id='" + ct.getId() + "']/category"));

		// The template is hidden directly in the database before editing. This shows that editing
		// keeps it hidden and that an empty category is stored as null.
		TestData.executeUpdate("UPDATE ss_casetemplates SET is_visible = 0 WHERE casetemplate_id = ?", ct.getId());
		assertEquals("H15 Permit", xml(admin.get("/web/ss:casetemplate?edit&id=" + ct.getId())).valueOf("//form/field[@name='title']"));
		admin.post("/web/ss:casetemplate?edit&id=" + ct.getId(), "title", "H15 Permit", "description", "Changed", "category", "", "timelimit", "0");
		assertEquals(302, admin.status);
		assertEquals("Changed", CaseService.getCaseTemplate(ct.getId()).getDescription());
		assertEquals(null, CaseService.getCaseTemplate(ct.getId()).getCategoryId());
		assertFalse(CaseService.getCaseTemplate(ct.getId()).isVisible());

		// Deletion is a GET on the list page, and the template disappears from the list that comes
		// back.
		doc = xml(admin.get("/web/ss:casetemplatelist?delete&id=" + ct.getId()));
		assertEquals(0, doc.selectNodes("//bird_view/*[@id='" + ct.getId() + "']").size());
	}

	@Test
	public void caseTemplateFormChecksTitleTimeAndTheSecondaryLicence() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// Each call posts a new template form; the first message shows that an empty title is
		// checked before the time limit.
		assertEquals("Please enter the case template name.", error(admin, "title", "", "timelimit", "3"));
		assertEquals("The time limit cannot be negative.", error(admin, "title", "H15 Neg", "timelimit", "-1"));
		assertEquals("You cannot use the secondary forms functionality. No license for that module was found or the license is no longer valid!",
				error(admin, "title", "H15 Secondary", "timelimit", "3", "is-secondary-enabled", "on", "secondary-payload", "[]"));
		// A template rejected for the secondary licence is not stored.
		assertEquals(null, caseTemplate("H15 Secondary"));
	}

	@Test
	public void caseListShowsTheCasesOfATemplateAndExports() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15cases");
		FormTemplate ft = AdminData.formTemplate("H15 Case form", org);
		User kim = AdminData.user("h15kim", "Kim Karls", true);
		FormCase fc = AdminData.formCase(ft, org, kim);

		Document doc = xml(admin.get("/web/ss:caselist"));
		assertEquals(ft.getId(), doc.valueOf("//static/organization[id='" + org.getId() + "']/templates/formtemplate/@id"));
		// The filter value joins the template id and the organisation id with a hyphen.
		String filter = "/web/ss:caselist?filter&filterkey=case&filtervalue=" + ft.getId() + "-" + org.getId();
		doc = xml(admin.get(filter));
		assertEquals(fc.getId(), doc.valueOf("//bird_view/case/@id"));
		assertEquals("Kim Karls", doc.valueOf("//bird_view/case/fullname"));
		assertEquals("Org h15cases / H15 Case form", doc.valueOf("//static/title"));
		// The filtered template is marked as selected in the static organisation data.
		assertEquals("true", doc.valueOf("//static/organization/templates/formtemplate[@id='" + ft.getId() + "']/@selected"));

		// Appending &excel to the filtered URL returns the export checked by assertExcel.
		assertExcel(admin.get(filter + "&excel"));
		admin.get("/web/ss:caselist?delete&id=" + fc.getId());
		assertEquals("the case list deletes nothing", false, CaseService.getCase(fc.getId()).isDeleted());
	}

	private static String error(Browser admin, String... fields) throws Exception {
		return xml(admin.post("/web/ss:casetemplate", fields)).valueOf("//form/error");
	}

	private static CaseTemplate caseTemplate(String title) throws Exception {
		// Scans every case template and returns the first whose subject equals the title, or null
		// when none does, so callers can also assert that a template is absent.
		for (CaseTemplate ct : CaseService.getCaseTemplates()) {
			if (title.equals(ct.getSubject())) {
				return ct;
			}
		}
		return null;
	}
}
