/*
 * Checks form translation from both sides of the portal. icelandicTemplate() fetches the
 * translation template of an uploaded form and sets its language, the test fills in texts, and
 * citizenInIcelandic() uploads the file and switches a new citizen to it. The tests then read the
 * rendered form HTML from the application page and look for the translated texts. They cover a
 * saved version 2 form, the grouped options of a version 2 selection, including the translation
 * editor's numbering, and the options of a version 1 radio field.
 */
package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Version 1 and 2 forms translated, with translations on as shipped. The administrator
 * fills in the translation template of the form and uploads it; a citizen picks the language and gets
 * the form, and sends it, translated.
 */
public class FormTranslationTest {

	/** The translation template of the form, with the language set to Icelandic. */
	private static Document icelandicTemplate(Browser admin, String tid) throws Exception {
		// The template action answers the XML skeleton of every translatable text of the form,
		// keyed by section, field and option.
		admin.get("/web/ss:translationlist?template_id=" + tid + "&action=template");
		Document translation = DocumentHelper.parseText(admin.body);
		((Element) translation.selectSingleNode("//language/translation")).addAttribute("isocode", "is").setText("Icelandic");
		// The document is returned unsaved; callers fill in texts before uploading it.
		return translation;
	}

	/** Uploads the translation and returns a new citizen who has chosen it for the form. */
	private static Browser citizenInIcelandic(Browser admin, String tid, Document translation, String username) throws Exception {
		admin.get("/web/ss:translationfile?template_id=" + tid);
		// Uploads the edited file as an enabled translation for language "is".
		admin.postMultipart("/web/ss:translationfile", "translation-file", "form_is.xml", translation.asXML().getBytes("UTF-8"),
				"language-id", "is", "is-enabled", "on", "template-id", tid);
		// A redirect is the sign the upload was accepted; the body serves as the failure message.
		assertEquals(admin.body, 302, admin.status);
		// Assumes the template has exactly one translation, the one just uploaded.
		String translationId = TestData.queryValue("SELECT translation_id FROM ss_formtranslations WHERE template_id = ?", tid);

		Browser citizen = FormsData.citizen(username);
		// The language choice is per template and names both the ISO code and the translation id.
		citizen.postJson("/web/portal/webxml.xml?action=changelanguage", "{\"template_id\":\"" + tid + "\",\"iso\":\"is\",\"language_id\":\""
				+ translationId + "\"}");
		// Any other status means the citizen is still on the default language.
		assertEquals("success", new JSONObject(citizen.body).getJSONObject("data").getString("status"));
		return citizen;
	}

	@Test
	public void aChosenTranslationIsAppliedToTheRenderedAndTheSentForm() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// Upload a version 2 form so its applicant section and fullname field appear in the
		// template.
		String tid = FormsData.upload(admin, "Boat mooring", "form.xml", TestData.sample("v2/form.xml"));
		Document translation = icelandicTemplate(admin, tid);
		((Element) translation.selectSingleNode("//sections/section[@key='applicant']")).setText("Umsækjandi");
		((Element) translation.selectSingleNode("//fields/field[@key='fullname']/label")).setText("Fullt nafn");

		Browser citizen = citizenInIcelandic(admin, tid, translation, "sailor");
		String token = FormsData.token(tid);
		// The page XML carries the chosen language as an attribute and the rendered form as an
		// HTML string in formdata.
		Document page = TestData.xml(citizen.get("/web/portal/application.html?id=" + token));
		assertEquals("is", page.valueOf("//template/@language"));
		String html = page.valueOf("//template/formdata");
		assertTrue(html, html.contains("<legend>Umsækjandi</legend>"));
		assertTrue(html, html.contains(">Fullt nafn</label>"));

		// Saving passes the current language along; the redirect location ends with the new form
		// id.
		citizen.post("/web/portal/application.html?id=" + token, "form_action", "save", "current-lng", "is", "fullname", "Siggi");
		String formId = citizen.location.replaceAll(".*application\\.html\\?id=", "");
		// The language is kept per saved form as metadata.
		assertEquals("is", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'form.language.id'", formId));
		// Reopening the saved form by its id must render it in Icelandic again without another
		// language change.
		page = TestData.xml(citizen.get("/web/portal/application.html?id=" + formId));
		assertEquals("is", page.valueOf("//template/@language"));
		assertTrue(page.valueOf("//template/formdata").contains(">Fullt nafn</label>"));
	}

	/**
	 * Grouped and ungrouped options, in any order, each get their own text in the form and in the
	 * translation editor; the group label is no option.
	 */
	@Test
	public void theGroupedOptionsOfAVersionTwoSelectionAreTranslated() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// String.replace appends the same selection at the end of every section of the sample: an
		// ungrouped option, a group of two, then another ungrouped one.
		String form = new String(TestData.sample("v2/form.xml"), "UTF-8").replace("</section>", "<selection id=\"club\" type=\"Select\"><label>Club</label>"
				+ "<option value=\"none\">None</option><optionGroup label=\"Lake clubs\"><option value=\"lake\">Lake</option>"
				+ "<option value=\"pond\">Pond</option></optionGroup><option value=\"sea\">Sea</option></selection></section>");
		String tid = FormsData.upload(admin, "Angling club", "form.xml", form.getBytes("UTF-8"));
		Document translation = icelandicTemplate(admin, tid);
		// Pairs of option value and its Icelandic text.
		String[][] texts = { { "none", "Ekkert" }, { "lake", "Vatn" }, { "pond", "Tjörn" }, { "sea", "Sjór" } };
		for (String[] text : texts) {
			((Element) translation.selectSingleNode("//fields/field[@key='club']/option[@key='" + text[0] + "']")).setText(text[1]);
		}
		((Element) translation.selectSingleNode("//fields/field[@key='club']/option[@type='group']")).setText("Vatnafélög");

		Browser citizen = citizenInIcelandic(admin, tid, translation, "angler");
		String html = TestData.xml(citizen.get("/web/portal/application.html?id=" + FormsData.token(tid))).valueOf("//template/formdata");
		for (String[] text : texts) {
			// Whitespace is stripped first, so each expected tag is written without the space:
			// <optionvalue="lake">Vatn</option>.
			assertTrue(html, html.replaceAll("\\s+", "").contains("<optionvalue=\"" + text[0] + "\">" + text[1] + "</option>"));
		}

		// the translation editor numbers the same options, and its save writes each to its key
		String id = TestData.queryValue("SELECT translation_id FROM ss_formtranslations WHERE template_id = ?", tid);
		// The editor numbers options from 1 and skips the group label: none 1, lake 2, pond 3, sea
		// 4, so option 2 holds the lake text.
		assertEquals("Vatn", TestData.xml(admin.get("/web/ss:translation?edit&id=" + id)).valueOf("//form/field[@name='club-option-2']"));
		// Option 3 is pond, so its new text must land under key pond in the downloaded file.
		admin.post("/web/ss:translation?edit&id=" + id, "template-id", tid, "club-option-3", "Tjarnir", "save-and-close", "on");
		Document file = DocumentHelper.parseText(admin.get("/web/ss:translationlist?template_id=" + tid + "&action=download&id=" + id).body);
		assertEquals("Tjarnir", file.valueOf("//fields/field[@key='club']/option[@key='pond']"));
	}

	@Test
	public void theOptionsOfAVersionOneFormAreTranslated() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// Inserts a radio field f4 with one value, alias y, text Yes, just before field f3.
		String form = new String(TestData.sample("v1/form.xml"), "UTF-8").replace("<FIELD ID=\"f3\"",
				"<FIELD ID=\"f4\" NAME=\"answer\" TYPE=\"RADIO\"><FIELDLABEL>Answer</FIELDLABEL><VALUE ALIAS=\"y\">Yes</VALUE></FIELD><FIELD ID=\"f3\"");
		String tid = FormsData.upload(admin, "Rowing club", "form.xml", form.getBytes("UTF-8"));
		Document translation = icelandicTemplate(admin, tid);
		((Element) translation.selectSingleNode("//fields/field[@key='f4']/*[@key='Yes']")).setText("Já");

		Browser citizen = citizenInIcelandic(admin, tid, translation, "rower");
		String html = TestData.xml(citizen.get("/web/portal/application.html?id=" + FormsData.token(tid))).valueOf("//template/formdata");
		// The radio label keeps the alias as its value and shows the translated text.
		assertTrue(html, html.contains("value=\"y\">Já</label>"));
	}
}
