/*
 * Posts form templates to the admin form ss:formtemplate through FormsData.upload and inspects the
 * stored FormTemplate, the database and the redisplayed edit page. One test checks that a version
 * 1 upload keeps its options and dates and gets the internal edit and read XSL. Another shows that
 * each invalid setting is refused with its own error and stores nothing. The last turns schema
 * validation on through the engine cache and checks the version read from the named schema; the
 * finally block turns it off again.
 */
package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;

import org.dom4j.Document;
import org.junit.Test;

/** Uploading form templates on ss:formtemplate, version detection and validation. */
public class FormTemplateUploadTest {

	/**
	 * A minimal upper-case version 1 form with one page, section and field and no schema location;
	 * later steps derive invalid and externally bound variants from it by string replacement.
	 */
	private static final String V1_NO_SCHEMA = "<FORM><PAGES><PAGE ID=\"p1\"><SECTIONS><SECTION ID=\"s1\"><SECTIONLABEL>Owner</SECTIONLABEL>"
			+ "<FIELDS><FIELD ID=\"f1\" NAME=\"owner\" TYPE=\"TEXT\"><FIELDLABEL>Owner</FIELDLABEL><VALUE/></FIELD></FIELDS>"
			+ "</SECTION></SECTIONS></PAGE></PAGES></FORM>";

	/**
	 * Reads the error message from the page a failed upload left in the browser, so it must be
	 * called right after that upload.
	 */
	private static String error(Browser b) throws Exception {
		return TestData.xml(b).valueOf("//form/error");
	}

	@Test
	public void aVersionOneTemplateIsUploadedWithTheInternalXsl() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// FormsData.upload answers null unless the post redirects, so a non-null id means the
		// template was stored; the body is the assertion message.
		String id = FormsData.upload(admin, "Building permit", "form.xml", TestData.sample("v1/form.xml"), "description", "Permit to build",
				"min-attachments", "1", "is-payment-required", "on", "payment-amount", "150", "payment-currency", "EUR",
				"is-date-restricted", "on", "from-date", "01/01/20", "from-hour", "8", "from-minute", "30", "to-date", "12/31/40");
		assertNotNull(admin.body, id);

		FormTemplate ft = FormsData.template(id);
		assertEquals("Building permit", ft.getSubject());
		// Read from the version 1 sample itself.
		assertEquals(1.2, ft.getSchemaVersion(), 0.001);
		// The uploaded DATA file plus the internal edit and read XSL.
		assertEquals(3, ft.getTemplateFiles().size());
		assertEquals("internal-xsl-edit.xsl", ft.getFormTemplateFile(FormTemplateFile.Tag.EDIT).getFilename());
		assertEquals("internal-xsl-read.xsl", ft.getFormTemplateFile(FormTemplateFile.Tag.READ).getFilename());
		assertEquals(1, ft.getExtendedData().getRequiredAttachmentCount());
		assertEquals(150, ft.getExtendedData().getFormFeeAmount(), 0.001);
		// Index 1 is in progress because upload posts the statuses as new then in progress.
		assertEquals(TestData.CASE_IN_PROGRESS, ft.getExtendedData().getCaseStatusList().get(1).getId());
		Calendar from = Calendar.getInstance();
		// dateValidFrom is in milliseconds and is read back in the default time zone, where the
		// posted hour 8 and minute 30 must appear; the two-digit year 20 must come back as 2020.
		from.setTimeInMillis(ft.getDateValidFrom());
		assertEquals(2020, from.get(Calendar.YEAR));
		assertEquals(8, from.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, from.get(Calendar.MINUTE));
		// The current time lies between the posted start and end, so the template is usable now.
		assertTrue(ft.isWithinDateRestriction());
		// Each organisation link gets a six-character token of upper-case letters and digits.
		assertTrue(FormsData.token(id).matches("[A-Z0-9]{6}"));

		Document page = TestData.xml(admin.get("/web/ss:formtemplate?edit&id=" + id));
		assertEquals("Building permit", page.valueOf("//form/field[@name='name']"));
		assertEquals("01/01/20", page.valueOf("//form/field[@name='from-date-string']"));
		// The checkbox posted as "on" is redisplayed as "true".
		assertEquals("true", page.valueOf("//form/field[@name='is-payment-required']"));
		assertEquals("2", page.valueOf("count(//static/case-status/listitem)"));
	}

	@Test
	public void theFormIsCheckedBeforeItIsStored() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		byte[] form = TestData.sample("v1/form.xml");
		// The secondary forms option is refused for this form and no id comes back.
		assertNull(FormsData.upload(admin, "Secondary", "form.xml", form, "is-secondary-enabled", "on", "secondary-payload", "[]"));
		assertTrue(error(admin), error(admin).startsWith("You cannot use the secondary forms functionality."));
		assertNull(FormsData.upload(admin, "Unpaid", "form.xml", form, "is-payment-required", "on", "payment-amount", "0",
				"payment-currency", "EUR"));
		assertEquals("Payment amount must be greater than 0 EUR", error(admin));
		// An empty file name with no bytes counts as no file.
		assertNull(FormsData.upload(admin, "No file", "", new byte[0]));
		assertEquals("Please upload at least one form file.", error(admin));
		assertNull(FormsData.upload(admin, "", "form.xml", form));
		assertEquals("Please enter the form name.", error(admin));
		// queryValue answers null when no row matches, so none of the refused uploads left a
		// template.
		assertNull(TestData.queryValue("SELECT template_id FROM ss_formtemplates WHERE subject IN ('Secondary', 'Unpaid', 'No file')"));
	}

	@Test
	public void theSchemaVersionIsReadAndTheFormValidatedAgainstItsSchema() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		// Validation is a cached engine setting, so it is set here and reset in finally to keep it
		// off for later tests.
		SelfServiceEngine.addToCache("goproforms.xml.validate", "true");
		try {
			String v2 = FormsData.upload(admin, "Version two", "form.xml", TestData.sample("v2/form.xml"));
			assertNotNull(admin.body, v2);
			FormTemplate ft = FormsData.template(v2);
			assertEquals(2.0, ft.getSchemaVersion(), 0.001);
			// The schema file the form names is stored as metadata next to the version.
			assertEquals("gopro-forms-2.0.xsd", ft.getMetaDataByKey("schema.location").getValue());
			assertEquals("internal-xsl-edit.xsl", ft.getFormTemplateFile(FormTemplateFile.Tag.EDIT).getFilename());

			// No schema named: a version 1 form, validated against the internal schema; the stored
			// form then names the external schema.
			String bare = FormsData.upload(admin, "Unnamed schema", "form.xml", V1_NO_SCHEMA.getBytes("UTF-8"));
			assertNotNull(admin.body, bare);
			ft = FormsData.template(bare);
			// With no schema named, the version is stored as 0.
			assertEquals(0, ft.getSchemaVersion(), 0.001);
			String stored = new String(ft.getFormTemplateFile(FormTemplateFile.Tag.DATA).getStream(), "UTF-8");
			assertTrue(stored, stored.contains("noNamespaceSchemaLocation=\"http://localhost:8080/schemas/gopro-forms-1.2.xsd\""));

			// An external schema address is fetched; the program serves its own at /schemas/.
			String external = V1_NO_SCHEMA.replace("<FORM>", "<FORM xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xsi:noNamespaceSchemaLocation=\"" + PortalServer.start() + "/schemas/gopro-forms-1.2.xsd\">");
			String ext = FormsData.upload(admin, "External schema", "form.xml", external.getBytes("UTF-8"));
			assertNotNull(admin.body, ext);
			assertEquals(1.2, FormsData.template(ext).getSchemaVersion(), 0.001);

			// Removing the section ID makes the version 1 form break its schema.
			assertNull(FormsData.upload(admin, "Invalid one", "form.xml", V1_NO_SCHEMA.replace(" ID=\"s1\"", "").getBytes("UTF-8")));
			assertTrue(error(admin), error(admin).startsWith("The form file is not valid<br/>"));
			// Removing the page id makes the version 2 sample break its schema.
			String invalidV2 = new String(TestData.sample("v2/form.xml"), "UTF-8").replace("<page id=\"page1\">", "<page>");
			assertNull(FormsData.upload(admin, "Invalid two", "form.xml", invalidV2.getBytes("UTF-8")));
			assertTrue(error(admin), error(admin).startsWith("The form file is not valid<br/>"));
		} finally {
			SelfServiceEngine.addToCache("goproforms.xml.validate", "false");
		}
		assertFalse(TestData.queryValue("SELECT COUNT(*) FROM ss_formtemplates WHERE subject LIKE 'Invalid%'").equals("1"));
	}
}
