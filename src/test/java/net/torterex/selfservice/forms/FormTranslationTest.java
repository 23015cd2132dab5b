package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * J117: a version 2 form translated. The administrator fills in the translation template of the
 * form and uploads it; a citizen picks the language and gets the form, and sends it, translated.
 */
public class FormTranslationTest {

	@After
	public void translationsOff() {
		SelfServiceEngine.addToCache("goproforms.translations", "false");
	}

	@Test
	public void aChosenTranslationIsAppliedToTheRenderedAndTheSentForm() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		SelfServiceEngine.addToCache("goproforms.translations", "true");
		String tid = FormsData.upload(admin, "Boat mooring", "form.xml", TestData.sample("v2/form.xml"));

		admin.get("/web/ss:translationlist?template_id=" + tid + "&action=template");
		Document translation = DocumentHelper.parseText(admin.body);
		((Element) translation.selectSingleNode("//language/translation")).addAttribute("isocode", "is").setText("Icelandic");
		((Element) translation.selectSingleNode("//sections/section[@key='applicant']")).setText("Umsækjandi");
		((Element) translation.selectSingleNode("//fields/field[@key='fullname']/label")).setText("Fullt nafn");
		admin.get("/web/ss:translationfile?template_id=" + tid);
		admin.postMultipart("/web/ss:translationfile", "translation-file", "boat_is.xml", translation.asXML().getBytes("UTF-8"),
				"language-id", "is", "is-enabled", "on", "template-id", tid);
		assertEquals(admin.body, 302, admin.status);
		String translationId = TestData.queryValue("SELECT translation_id FROM ss_formtranslations WHERE template_id = ?", tid);

		Browser citizen = FormsData.citizen("sailor");
		citizen.postJson("/web/portal/webxml.xml?action=changelanguage", "{\"template_id\":\"" + tid + "\",\"iso\":\"is\",\"language_id\":\""
				+ translationId + "\"}");
		assertEquals("success", new JSONObject(citizen.body).getJSONObject("data").getString("status"));
		String token = FormsData.token(tid);
		Document page = TestData.xml(citizen.get("/web/portal/application.html?id=" + token));
		assertEquals("is", page.valueOf("//template/@language"));
		String html = page.valueOf("//template/formdata");
		assertTrue(html, html.contains("<legend>Umsækjandi</legend>"));
		assertTrue(html, html.contains(">Fullt nafn</label>"));

		citizen.post("/web/portal/application.html?id=" + token, "form_action", "save", "current-lng", "is", "fullname", "Siggi");
		String formId = citizen.location.replaceAll(".*application\\.html\\?id=", "");
		assertEquals("is", TestData.queryValue("SELECT datavalue FROM ss_metadata WHERE document_id = ? AND datakey = 'form.language.id'", formId));
		page = TestData.xml(citizen.get("/web/portal/application.html?id=" + formId));
		assertEquals("is", page.valueOf("//template/@language"));
		assertTrue(page.valueOf("//template/formdata").contains(">Fullt nafn</label>"));
	}
}
