/*
 * Drives the form template admin pages over HTTP as the seeded administrator: the template list
 * with its organisation filter and delete, guidance entries, translation files and the translation
 * editor, and the case namer. Each test builds an organisation through the admin form and a
 * template through AdminData, then checks page XML, redirects and the stored state read back
 * through FormService. The guidances, guidanceError and upload helpers wrap the repeated lookups
 * and error posts.
 */
package net.torterex.selfservice.pages.admin;

import static net.torterex.selfservice.TestData.json;
import static net.torterex.selfservice.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.services.FormService;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Form template list and delete, guidance (+ delete), translations, case namer,
 * as the seeded administrator. The form template itself comes from the services (the form
 * template form belongs to the forms part).
 */
public class AdminFormTemplatesTest {

	/**
	 * The German translation is stored directly through FormService, so the list must show its iso
	 * code under the template's row without any upload.
	 */
	@Test
	public void formTemplateListFiltersByOrganisationShowsTranslationsAndDeletes() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15ftl");
		FormTemplate ft = AdminData.formTemplate("H15 Listed form", org);
		FormTranslation de = new FormTranslation();
		de.setTemplateId(ft.getId());
		de.setLanguage("German");
		de.setIsocode("de");
		de.setStream("<translation/>".getBytes(StandardCharsets.UTF_8));
		FormService.createTranslation(de);

		Document doc = xml(admin.get("/web/ss:formtemplatelist"));
		assertEquals("de", doc.valueOf("//bird_view/formtemplate[@id='" + ft.getId() + "']/translations/item/@iso"));
		assertEquals(org.getId(), doc.valueOf("//static/*[alias='h15ftl']/@id"));
		// Only the template made here belongs to this organisation, so the filtered list holds
		// exactly one formtemplate.
		doc = xml(admin.get("/web/ss:formtemplatelist?filter&filterkey=organization&filtervalue=" + org.getId()));
		assertEquals(1, doc.selectNodes("//bird_view/formtemplate").size());
		assertEquals("H15 Listed form", doc.valueOf("//bird_view/formtemplate/subject"));

		// Deleting answers with the list page without the template, while the stored template
		// stays with its deleted flag set.
		doc = xml(admin.get("/web/ss:formtemplatelist?delete&id=" + ft.getId()));
		assertEquals(0, doc.selectNodes("//bird_view/formtemplate[@id='" + ft.getId() + "']").size());
		assertTrue(FormService.getFormTemplate(ft.getId(), false).isDeleted());
	}

	@Test
	public void guidanceIsCreatedEditedCheckedAndDeleted() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		FormTemplate ft = AdminData.formTemplate("H15 Guided form", AdminData.organization(admin, "h15gd"));

		// Opening the form with template_id fills the template-id field and lists the sections and
		// icons to pick from; normalize-space trims the icon title before comparing.
		Document doc = xml(admin.get("/web/ss:guidance?template_id=" + ft.getId()));
		assertEquals(ft.getId(), doc.valueOf("//form/field[@name='template-id']"));
		assertEquals("Applicant", doc.valueOf("//static/section[@id='applicant']"));
		assertEquals("Info", doc.valueOf("normalize-space(//static/icon[@value='icon-info']/@title)"));

		// A new guidance redirects back to the template's edit page at its guidance anchor, and
		// the new entry is then the template's only live guidance.
		admin.post("/web/ss:guidance", "template-id", ft.getId(), "subject", "How to apply", "description", "Fill in the form",
				"section-id", "applicant", "image-path", "icon-info");
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:formtemplate?edit&id=" + ft.getId() + "#guidance"));
		String guidanceId = guidances(ft).get(0).getId();

		// The edit form is opened with both the guidance id and the template id as tid.
		doc = xml(admin.get("/web/ss:guidance?edit&id=" + guidanceId + "&tid=" + ft.getId()));
		assertEquals("How to apply", doc.valueOf("//form/field[@name='subject']"));
		// The edit post adds a weblink, which the stored guidance returns as its URL link.
		admin.post("/web/ss:guidance?edit&id=" + guidanceId, "template-id", ft.getId(), "subject", "How to apply", "description",
				"Fill in every page", "weblink", "http://localhost/help");
		assertEquals(admin.body, 302, admin.status);
		assertEquals("http://localhost/help", guidances(ft).get(0).getUrlLink());

		// Each error post leaves only one of subject or text empty, so the reported error names
		// that field.
		assertEquals("Please enter a subject.", guidanceError(admin, ft.getId(), "", "D"));
		assertEquals("Please enter the guidance text.", guidanceError(admin, ft.getId(), "S", ""));

		// The delete action takes template and guidance ids from the query string with no data
		// body; an id that matches no guidance gives the Invalid guidance Id error.
		json(admin.post("/web/ss:xml?action=deleteguidance&tid=" + ft.getId() + "&gid=" + guidanceId));
		assertTrue(guidances(ft).isEmpty());
		assertEquals("Invalid guidance Id", json(admin.post("/web/ss:xml?action=deleteguidance&tid=" + ft.getId() + "&gid=none"))
				.getString("error"));
	}

	@Test
	public void translationsAreUploadedListedToggledDownloadedAndDeleted() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		FormTemplate ft = AdminData.formTemplate("H15Translated", AdminData.organization(admin, "h15tr"));

		// With action=template the list answers with a bare translation skeleton of the template's
		// sections and field labels, parsed straight from the body; its bytes become the file for
		// every upload below.
		admin.get("/web/ss:translationlist?template_id=" + ft.getId() + "&action=template");
		assertEquals(200, admin.status);
		Document template = DocumentHelper.parseText(admin.body);
		assertEquals("Applicant", template.valueOf("//sections/section[@key='applicant']"));
		assertEquals("Full name", template.valueOf("//fields/field[@key='fullname']/label"));

		byte[] file = admin.bytes;
		// the upload form is opened first, as the admin does; its element keeps the template
		admin.get("/web/ss:translationfile?template_id=" + ft.getId());
		// An empty language is reported as a missing title, and an empty file as invalid; neither
		// upload is stored.
		assertEquals("Please enter a title.", upload(admin, ft, "", file));
		assertEquals("The translation file is not valid.", upload(admin, ft, "de", new byte[0]));
		// A valid, enabled upload redirects to the template's translation list.
		admin.postMultipart("/web/ss:translationfile?template_id=" + ft.getId(), "translation-file", "de.xml", file, "language-id", "de",
				"is-enabled", "on", "template-id", ft.getId());
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:translationlist?template_id=" + ft.getId()));
		// Uploading again as DE is refused as a duplicate of de, so the language check ignores
		// case.
		assertEquals("A translation file for this language already exists.", upload(admin, ft, "DE", file));

		Document doc = xml(admin.get("/web/ss:translationlist?template_id=" + ft.getId()));
		String translationId = doc.valueOf("//bird_view/*[1]/@id");
		assertEquals(FormService.getTranslations(ft.getId()).get(0).getId(), translationId);

		// The status action flips the enabled flag and redirects; the file was uploaded enabled,
		// so one flip leaves it disabled.
		admin.get("/web/ss:translationlist?action=status&id=" + translationId);
		assertEquals(302, admin.status);
		assertEquals(false, FormService.getTranslation(translationId).isEnabled());
		// Download returns the stored file, which is the skeleton uploaded above, so its applicant
		// section is still there.
		admin.get("/web/ss:translationlist?action=download&id=" + translationId);
		assertEquals(200, admin.status);
		assertEquals("Applicant", DocumentHelper.parseText(admin.body).valueOf("//sections/section[@key='applicant']"));

		// Unlike the template delete, deleting a translation removes it: getTranslation then
		// returns null.
		admin.get("/web/ss:translationlist?delete&id=" + translationId);
		assertEquals(302, admin.status);
		assertEquals(null, FormService.getTranslation(translationId));
	}

	@Test
	public void translationEditorCreatesATranslationFromItsFields() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		FormTemplate ft = AdminData.formTemplate("H15 Edited translation", AdminData.organization(admin, "h15te"));

		// The editor form lists the template's sections and the languages to choose from, with
		// French under the fr id; an empty language-id is reported as a missing title.
		Document doc = xml(admin.get("/web/ss:translation?template_id=" + ft.getId()));
		assertEquals(ft.getId(), doc.valueOf("//form/field[@name='template-id']"));
		assertEquals("Applicant", doc.valueOf("//static//sections/section[@key='applicant']"));
		assertEquals("French", doc.valueOf("//static/languages/language[@id='fr']"));
		assertEquals("Please enter a title.", xml(admin.post("/web/ss:translation", "template-id", ft.getId(), "language-id", ""))
				.valueOf("//form/error"));

		// Posting only a language creates the translation and redirects to the template's
		// translation list, where it is the first entry.
		admin.post("/web/ss:translation", "template-id", ft.getId(), "language-id", "fr");
		assertEquals(admin.body, 302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:translationlist?template_id=" + ft.getId()));
		FormTranslation fr = FormService.getTranslations(ft.getId()).get(0);
		assertEquals("fr", fr.getIsocode());
		doc = xml(admin.get("/web/ss:translation?edit&id=" + fr.getId()));
		assertEquals("fr", doc.valueOf("//form/field[@name='language-id']"));
	}

	@Test
	public void caseNamerStoresTheNamingFieldAndPrefix() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		FormTemplate ft = AdminData.formTemplate("H15 Named form", AdminData.organization(admin, "h15cn"));

		// The case namer offers the template's fields in a section tree and marks fullname as
		// valid for naming.
		Document doc = xml(admin.get("/web/ss:casenamer?template_id=" + ft.getId()));
		assertEquals("true", doc.valueOf("//static/tree/section[@label='Applicant']/field[@id='fullname']/@is-valid"));

		// Saving stores the chosen field and the prefix flag as template metadata under
		// ComputedCaseNameHookin and ComputedCaseNamePrefix, then redirects to the template's case
		// namer anchor; reopening the form shows both values.
		admin.post("/web/ss:casenamer", "template-id", ft.getId(), "field-id", "fullname", "is-prefix", "on");
		assertEquals(302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:formtemplate?edit&id=" + ft.getId() + "#casenamer"));
		FormTemplate named = FormService.getFormTemplate(ft.getId(), false);
		assertEquals("fullname", named.getMetaDataByKey("ComputedCaseNameHookin").getValue());
		assertEquals("true", named.getMetaDataByKey("ComputedCaseNamePrefix").getValue());

		doc = xml(admin.get("/web/ss:casenamer?template_id=" + ft.getId()));
		assertEquals("fullname", doc.valueOf("//form/field[@name='field-id']"));
		assertEquals("true", doc.valueOf("//form/field[@name='is-prefix']"));
	}

	/**
	 * Reads the template's guidances and drops those flagged deleted, so after the delete the list
	 * reads empty.
	 */
	private static List<FormGuidance> guidances(FormTemplate ft) throws Exception {
		List<FormGuidance> list = FormService.getFormTemplate(ft.getId(), false).getGuidances();
		list.removeIf(FormGuidance::isDeleted);
		return list;
	}

	/**
	 * Posts the guidance form for a template with the given subject and text and returns the form
	 * error the page shows.
	 */
	private static String guidanceError(Browser admin, String templateId, String subject, String description) throws Exception {
		return xml(admin.post("/web/ss:guidance?template_id=" + templateId, "template-id", templateId, "subject", subject, "description",
				description)).valueOf("//form/error");
	}

	/**
	 * Posts a translation file named t.xml without the enabled flag and returns the form error
	 * from the response the browser now holds.
	 */
	private static String upload(Browser admin, FormTemplate ft, String language, byte[] file) throws Exception {
		admin.postMultipart("/web/ss:translationfile?template_id=" + ft.getId(), "translation-file", "t.xml", file, "language-id", language,
				"template-id", ft.getId());
		return xml(admin).valueOf("//form/error");
	}
}
