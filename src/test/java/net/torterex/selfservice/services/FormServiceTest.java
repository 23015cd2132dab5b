/*
 * Runs FormService against the database, creating a fresh template per test from
 * ServiceTests.formTemplate, saving it and reading it back. The tests check what the service
 * stored or derived: the three template files, the extended data and case statuses, organisation
 * link tokens, guidance, translations and secondary-form references. Earlier tests leave rows
 * behind in the shared database, so list results are checked for containing an id rather than
 * compared whole.
 */
package net.torterex.selfservice.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.SecondaryForm;
import net.torterex.selfservice.exceptions.FormTemplateException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The form engine on the database: templates with extras, files and links, guidance, translations, secondary forms. */
public class FormServiceTest {

	/**
	 * JUnit applies this rule around every test method; TestData builds it, and the service calls
	 * below run as the acting user it sets up.
	 */
	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/**
	 * Keeps list order and gives an empty list for no templates, so tests can ask whether an id is
	 * among those a service call returned.
	 */
	private static List<String> ids(List<FormTemplate> templates) {
		List<String> ids = new ArrayList<String>();
		for (FormTemplate ft : templates) {
			ids.add(ft.getId());
		}
		return ids;
	}

	/**
	 * Round-trips a template with fee, alias and attachment count, then checks its link token, the
	 * lookups by id, token and organisation, a dirty-file update and a soft delete.
	 */
	@Test
	public void templatesKeepFilesExtrasStatusesAndLinks() throws Exception {
		String orgId = ServiceTests.organization().getId();
		GoProFormTemplate ft = ServiceTests.formTemplate("Dog licence");
		ft.getExtendedData().setGoproAlias("DOG");
		ft.getExtendedData().setFormFeeAmount(12.5);
		ft.getExtendedData().setFormFeeCurrency("EUR");
		ft.getExtendedData().setRequiredAttachmentCount(1);
		// Creating the template sets the id that every later lookup in this test reads from ft.
		FormService.createFormTemplate(ft);

		FormTemplate read = FormService.getFormTemplate(ft.getId(), true);
		// The concrete subclass survives storage; the read is not narrowed to the base type.
		assertTrue(read instanceof GoProFormTemplate);
		assertEquals("Dog licence", read.getSubject());
		// Three is the file count the refusal test below shows to be required.
		assertEquals(3, read.getTemplateFiles().size());
		assertArrayEquals(ft.getFormTemplateFile(FormTemplateFile.Tag.DATA).getStream(),
				read.getFormTemplateFile(FormTemplateFile.Tag.DATA).getStream());
		assertEquals("DOG", read.getExtendedData().getGoproAlias());
		assertEquals(12.5, read.getExtendedData().getFormFeeAmount(), 0.001);
		assertEquals("EUR", read.getExtendedData().getFormFeeCurrency());
		// The case flow from ServiceTests puts New first and In progress second, and the read
		// resolves each status's subject as well as its id.
		assertEquals(TestData.CASE_NEW, read.getExtendedData().getCaseStatusList().get(0).getId());
		assertEquals("In progress", read.getExtendedData().getCaseStatusList().get(1).getSubject());

		// Because the template was created with the test organisation, a link token already exists
		// in the map under that organisation's id.
		String token = read.getLinkMap().get(orgId);
		assertTrue(token, token.matches("[A-Z0-9]{6}"));
		// Asking for a link that already exists returns the same token instead of making a second
		// one.
		assertEquals(token, FormService.createFormTemplateLink(ft.getId(), orgId));
		assertEquals(ft.getId(), FormService.getFormTemplateByToken(token).getId());
		// An unknown token gives null rather than an exception.
		assertNull(FormService.getFormTemplateByToken("NOSUCH"));
		assertEquals("form.xml", FormService.getFormTemplateFile(ft.getId(), FormTemplateFile.Tag.DATA, false).getFilename());
		assertTrue(ids(FormService.getFormTemplates()).contains(ft.getId()));
		assertTrue(ids(FormService.getFormTemplates(orgId)).contains(ft.getId()));

		FormTemplateFile data = read.getFormTemplateFile(FormTemplateFile.Tag.DATA);
		// The new bytes are paired with the dirty flag before the update; the re-read checks that
		// these bytes, not the old ones, are stored.
		data.setStream("<FORM/>".getBytes("UTF-8"));
		data.setDirty(true);
		read.setSubject("Dog licence 2024");
		FormService.updateFormTemplate(read);
		FormTemplate updated = FormService.getFormTemplate(ft.getId(), true);
		assertEquals("Dog licence 2024", updated.getSubject());
		assertArrayEquals("<FORM/>".getBytes("UTF-8"), updated.getFormTemplateFile(FormTemplateFile.Tag.DATA).getStream());

		// Delete is soft: the template can still be read by id with isDeleted set, but
		// getFormTemplates no longer lists it.
		FormService.deleteFormTemplate(ft.getId());
		assertTrue(FormService.getFormTemplate(ft.getId(), false).isDeleted());
		assertFalse(ids(FormService.getFormTemplates()).contains(ft.getId()));
	}

	@Test
	public void templateWithoutItsThreeFilesIsRefused() throws Exception {
		GoProFormTemplate ft = ServiceTests.formTemplate("Incomplete");
		// Dropping index 2 leaves two of the three files, which the service refuses with the exact
		// message checked below.
		ft.getTemplateFiles().remove(2);
		try {
			FormService.createFormTemplate(ft);
			fail("template without edit file accepted");
		} catch (FormTemplateException ex) {
			assertEquals("3 formtemplate files are required with Example Forms", ex.getMessage());
		}
	}

	@Test
	public void guidanceAndTranslations() throws Exception {
		GoProFormTemplate ft = ServiceTests.formTemplate("Fishing permit");
		FormGuidance guidance = new FormGuidance();
		guidance.setSectionId("applicant");
		guidance.setSubject("Who applies");
		guidance.setBody("The angler applies.");
		// Guidance added before creation is saved together with the template.
		ft.getGuidances().add(guidance);
		FormService.createFormTemplate(ft);
		FormGuidance stored = FormService.getFormTemplate(ft.getId(), false).getGuidances().get(0);
		assertEquals("The angler applies.", stored.getBody());
		stored.setBody("The angler or a guardian applies.");
		stored.setExpanded(true);
		// updateGuidance saves the guidance alone, without an update of the template.
		FormService.updateGuidance(stored);
		assertEquals("The angler or a guardian applies.", FormService.getFormTemplate(ft.getId(), false).getGuidances().get(0).getBody());

		FormTranslation german = new FormTranslation();
		german.setTemplateId(ft.getId());
		german.setLanguage("Deutsch");
		german.setIsocode("de");
		german.setStream("applicant=Antragsteller".getBytes("UTF-8"));
		FormService.createTranslation(german);
		// The second translation differs in language name and gives the same iso code in another
		// case; it is still refused, and the message names the refused translation's language.
		FormTranslation copy = new FormTranslation();
		copy.setTemplateId(ft.getId());
		copy.setLanguage("German");
		copy.setIsocode("DE");
		copy.setStream("x=y".getBytes("UTF-8"));
		try {
			FormService.createTranslation(copy);
			fail("second translation for one language accepted");
		} catch (SelfServiceException ex) {
			assertEquals("The language German has already been created for this form template.", ex.getMessage());
		}
		// The refused translation left nothing behind: one translation remains.
		assertEquals(1, FormService.getTranslations(ft.getId()).size());
		// createTranslation set the id on the object passed in, which is used here to read it
		// back.
		FormTranslation read = FormService.getTranslation(german.getId());
		assertEquals("Deutsch", read.getLanguage());
		assertArrayEquals("applicant=Antragsteller".getBytes("UTF-8"), read.getStream());
		read.setEnabled(true);
		read.setStream("applicant=Antragstellerin".getBytes("UTF-8"));
		FormService.updateTranslation(read);
		assertTrue(FormService.getTranslation(german.getId()).isEnabled());
		// Without a template id the list spans all templates, so it holds at least this one.
		assertTrue(FormService.getTranslations().size() >= 1);
	}

	/**
	 * A primary template referencing a secondary one stores the reference with resolved names and
	 * time limit and is the only one of the two listed as primary.
	 */
	@Test
	public void secondaryFormsAreLinkedToThePrimary() throws Exception {
		GoProFormTemplate secondary = ServiceTests.formTemplate("Inspection report");
		// The secondary starts with no organisation; the check further down finds the test
		// organisation on it once the primary is created.
		secondary.getOrganizations().clear();
		FormService.createFormTemplate(secondary);
		GoProFormTemplate primary = ServiceTests.formTemplate("Building permit");
		primary.setSecondaryEnabled(true);
		// The reference holds the secondary's id, the status In progress and the number 14, which
		// reads back as the time limit.
		primary.getSecondaryReferences().add(new SecondaryForm(secondary.getId(), TestData.CASE_IN_PROGRESS, 14));
		FormService.createFormTemplate(primary);

		SecondaryForm reference = FormService.getFormTemplate(primary.getId(), false).getSecondaryReferences().get(0);
		assertEquals(secondary.getId(), reference.getTemplateId());
		assertEquals("Inspection report", reference.getTemplateName());
		assertEquals("In progress", reference.getStatusName());
		assertEquals(14, reference.getTimelimit());
		assertTrue(FormService.getFormTemplate(secondary.getId(), false).getOrganizationIds().contains(ServiceTests.organization().getId()));
		// getPrimaryFormTemplates lists the primary but leaves out the template that is used only
		// as a secondary.
		List<String> primaries = ids(FormService.getPrimaryFormTemplates());
		assertTrue(primaries.contains(primary.getId()));
		assertFalse(primaries.contains(secondary.getId()));
	}
}
