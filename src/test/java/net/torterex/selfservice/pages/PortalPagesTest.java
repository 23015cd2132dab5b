/*
 * Runs the citizen portal pages through an in-process Browser and checks the XML each page
 * returns, read with XPath under /page/ss, /page/form and /page/filter. Most tests build their own
 * citizens, form templates, cases, messages and tasks through TestData and PageData, then sign in
 * and request a page. The assertions cover what each page lists, paging at 15 items, filters and
 * sorting, redirects to mycases, applications or home, the 403 answer for visitors, audit entries,
 * profile saving, Excel and PDF export, and two users loading one page in parallel. The only
 * shared state in the class is the DAY constant.
 */
package net.torterex.selfservice.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jxl.Cell;
import jxl.Workbook;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.EmailRecipient;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Document;
import org.junit.Test;

/** The portal pages over HTTP for a signed-in citizen, and the rules they rest on. */
public class PortalPagesTest {

	/**
	 * Milliseconds in a day: 24 * 3600 = 86,400 as int, then times 1000L gives 86,400,000 as a
	 * long. Tests use it to build validity windows such as now - 3 * DAY to now - DAY, which ended
	 * a day ago.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * The home page must show only the signed-in user's own case, message and task, plus the user
	 * element that PortalPageController adds.
	 */
	@Test
	public void homeShowsTheUsersLatestCasesMessagesAndTasks() throws Exception {
		User hanna = TestData.createCitizen("hanna");
		User other = TestData.createCitizen("oskar");
		FormTemplate ft = PageData.template("Parking card", "Permits");
		FormCase own = PageData.application(hanna, ft, true);
		// A case of another citizen on the same template; the count of 1 below proves the home
		// page filters by user.
		PageData.application(other, ft, true);
		PageData.message(hanna, "Your card is ready");
		PageData.task(hanna, own.getId(), "Confirm the address");

		// signIn gives a Browser holding the session; xml parses the response body so XPath can be
		// run on it.
		Document page = TestData.xml(TestData.signIn(hanna).get("/web/portal/home.html"));
		assertEquals(1, page.selectNodes("/page/ss/case").size());
		assertEquals(own.getId(), page.valueOf("/page/ss/case/@id"));
		assertEquals("Parking card", page.valueOf("/page/ss/case/subject_short"));
		assertEquals("Your card is ready", page.valueOf("/page/ss/message/subject"));
		assertEquals("Confirm the address", page.valueOf("/page/ss/task/subject"));
		// the controller's user element
		assertEquals("hanna", page.valueOf("/page/ss/user/username"));
		assertEquals("citizen", page.valueOf("/page/ss/user/role"));
		// The one message created for hanna above is counted in the user status.
		assertEquals("1", page.valueOf("/page/ss/user/status/messages"));
		assertEquals("home.html", page.valueOf("/page/ss/@page"));
	}

	/**
	 * A browser that never signed in is refused on protected pages, yet the portal index redirects
	 * it to the public site index instead of answering 403.
	 */
	@Test
	public void portalPagesAnswer403WithoutAPrincipal() throws Exception {
		Browser visitor = new Browser();
		assertEquals(403, visitor.get("/web/portal/home.html").status);
		assertEquals(403, visitor.get("/web/portal/profile.html").status);
		assertEquals(302, visitor.get("/web/portal/index.html").status);
		assertTrue(visitor.location.endsWith("/web/index.html"));
	}

	/**
	 * The applications page lists a template only if its validity window contains now and it is
	 * visible.
	 */
	@Test
	public void applicationsListOpenFormsByOrganisationAndCategory() throws Exception {
		FormTemplate open = PageData.template("Boat permit", "Permits");
		// Valid from three days ago until one day ago, so already expired when the page is built.
		PageData.template("Old boat permit", "Permits", System.currentTimeMillis() - 3 * DAY, System.currentTimeMillis() - DAY);
		// Built, switched to invisible and only then stored, so the hidden flag is in place when
		// it is saved.
		GoProFormTemplate hidden = PageData.build("Hidden permit", "Permits");
		hidden.setVisible(false);
		TestData.createFormTemplate(hidden);

		Document page = TestData.xml(TestData.signIn(TestData.createCitizen("ivar")).get("/web/portal/applications.html"));
		// Templates are grouped under the test organization's alias and then under their category
		// name.
		String category = "/page/ss/organization[alias='pagetown']/category[@name='Permits']";
		// The link token depends on the organization id, so it is computed with the same
		// organization the page uses.
		assertEquals(open.getLinkToken(PageData.organization().getId()), page.valueOf(category + "/formtemplate[subject='Boat permit']/@linktoken"));
		assertNull(page.selectSingleNode(category + "/formtemplate[subject='Old boat permit']"));
		assertNull(page.selectSingleNode(category + "/formtemplate[subject='Hidden permit']"));
	}

	/**
	 * application.html takes either a template link token, which opens a new form, or the id of an
	 * existing application form, which opens that draft for editing.
	 */
	@Test
	public void applicationPageShowsTheFormOfATokenOrAnApplication() throws Exception {
		User jon = TestData.createCitizen("jon");
		FormTemplate ft = PageData.template("Garden waste", "Services");
		String token = ft.getLinkToken(PageData.organization().getId());
		FormCase draft = PageData.application(jon, ft, false);
		Browser browser = TestData.signIn(jon);

		Document page = TestData.xml(browser.get("/web/portal/application.html?id=" + token));
		assertEquals("Garden waste", page.valueOf("/page/ss/template/formtemplate/subject"));
		assertEquals("Page Town", page.valueOf("/page/ss/template/organization/subject"));
		// The form data is passed as the failure message so a mismatch shows what was prefilled;
		// the check expects the citizen's full name written into the form.
		assertTrue(page.valueOf("/page/ss/template/formdata"), page.valueOf("/page/ss/template/formdata").contains("value=\"Full jon\""));
		assertEquals("true", page.valueOf("/page/ss/@is-submit-enabled"));
		assertEquals("true", page.valueOf("/page/ss/@tasks-enabled"));

		// The id here is the draft's application form, not the case, yet the page answers with the
		// case id.
		page = TestData.xml(browser.get("/web/portal/application.html?id=" + draft.getApplicationForm().getId()));
		assertEquals(draft.getId(), page.valueOf("/page/ss/case/@id"));
		assertEquals("false", page.valueOf("/page/ss/template/@readonly"));
		assertEquals("true", page.valueOf("/page/ss/@edit"));
		assertEquals("false", page.valueOf("/page/ss/@checkout-required"));

		// With no id the page sends the user back to the list of applications.
		assertTrue(browser.get("/web/portal/application.html").location.endsWith("/web/portal/applications.html"));
		// A valid token with an unknown pid sends the user to mycases instead of the form.
		assertTrue(browser.get("/web/portal/application.html?id=" + token + "&pid=NOSUCHCASE").location.endsWith("/web/portal/mycases.html"));
		// An expired template's token leads back to applications, as the list page would not show
		// it either.
		FormTemplate expired = PageData.template("Late waste", "Services", System.currentTimeMillis() - 3 * DAY, System.currentTimeMillis() - DAY);
		browser.get("/web/portal/application.html?id=" + expired.getLinkToken(PageData.organization().getId()));
		assertTrue(browser.location, browser.location.endsWith("/web/portal/applications.html"));
	}

	/**
	 * A reader whom the document queries find but the page's access check refuses is redirected to
	 * mycases and an ILLEGAL_DOCUMENT_ACCESS audit is written against the document.
	 */
	@Test
	public void documentPagesAuditAndRedirectAReaderTheAccessCheckRefuses() throws Exception {
		User owner = TestData.createCitizen("kari");
		User former = TestData.createCitizen("lars");
		FormTemplate ft = PageData.template("Noise complaint", "Services");
		FormCase draft = PageData.application(owner, ft, false);
		FormCase sent = PageData.application(owner, ft, true);
		Memo memo = TestData.addSubDocument(sent, new Memo(), "Private note");
		// lars is still a member of a group that was switched off: the documents' queries find
		// them through the group's access entry, the page's access check (enabled groups) refuses
		TestData.actAsAdministrator();
		TargetGroup group = new TargetGroup();
		group.setSubject("Former tenants");
		group.setGenerator(TargetGroup.Generator.MANUAL);
		group.setEnabled(false);
		TargetgroupService.createTargetGroup(group);
		TargetgroupService.addUserToTargetGroup(former.getId(), group.getId());
		// READ entries go on the draft case, its application form, the sent case and the memo, so
		// each page below can find its document through the group.
		for (String id : new String[] { draft.getId(), draft.getApplicationForm().getId(), sent.getId(), memo.getId() }) {
			AccessControl acl = new AccessControl(id, group.getId(), AccessControl.AccessControlType.GROUP);
			acl.setBitmask(AccessControl.Permission.READ.getValue());
			CaseService.createAccessControlEntry(acl);
		}
		Browser browser = TestData.signIn(former);

		// Each pair is a page request and the id the audit is expected on; for the application
		// form page that is the draft case id, not the form id.
		String[][] pages = { { "application.html?id=" + draft.getApplicationForm().getId(), draft.getId() }, { "case.html?id=" + sent.getId(), sent.getId() },
				{ "memo.html?id=" + memo.getId(), memo.getId() } };
		for (String[] page : pages) {
			browser.get("/web/portal/" + page[0]);
			assertEquals(page[0], 302, browser.status);
			assertTrue(browser.location, browser.location.endsWith("/web/portal/mycases.html"));
			// Exactly one audit per page, so each refused request writes a single entry.
			assertEquals(page[0], 1, PageData.audits(page[1], "ILLEGAL_DOCUMENT_ACCESS"));
		}
		// without any access entry the document is not found: redirect, nothing audited
		Browser stranger = TestData.signIn(TestData.createCitizen("mats"));
		assertTrue(stranger.get("/web/portal/case.html?id=" + sent.getId()).location.endsWith("/web/portal/mycases.html"));
		// Still 1: the stranger's request found nothing, so it added no audit to the one left by
		// lars.
		assertEquals(1, PageData.audits(sent.getId(), "ILLEGAL_DOCUMENT_ACCESS"));
		// The owner gets the same memo page with 200, so the refusal above comes from the reader's
		// access, not from the page.
		assertEquals(200, TestData.signIn(owner).get("/web/portal/memo.html?id=" + memo.getId()).status);
	}

	/**
	 * A sent case is shown with its subdocuments, template and tasks; a draft case is not shown
	 * but redirected to its application form.
	 */
	@Test
	public void casePageShowsASentCaseAndSendsADraftToItsForm() throws Exception {
		User mia = TestData.createCitizen("mia");
		FormTemplate ft = PageData.template("Street party", "Events");
		FormCase draft = PageData.application(mia, ft, false);
		FormCase sent = PageData.application(mia, ft, true);
		TestData.addSubDocument(sent, new Memo(), "Guest list");
		Task task = PageData.task(mia, sent.getId(), "Pay the fee");
		Browser browser = TestData.signIn(mia);

		Document page = TestData.xml(browser.get("/web/portal/case.html?id=" + sent.getId()));
		assertEquals("Street party", page.valueOf("/page/ss/case/subject"));
		assertEquals("Page Town", page.valueOf("/page/ss/case/organization"));
		// The case template subject is Application for a case created from a form.
		assertEquals("Application", page.valueOf("/page/ss/casetemplate/subject"));
		assertEquals("Guest list", page.valueOf("/page/ss/subdocuments/subdocument/subject"));
		assertEquals(ft.getId(), page.valueOf("/page/ss/formtemplate/@id"));
		assertEquals(task.getId(), page.valueOf("/page/ss/tasks/task/@id"));

		browser.get("/web/portal/case.html?id=" + draft.getId());
		assertTrue(browser.location, browser.location.endsWith("application.html?id=" + draft.getApplicationForm().getId()));
		// An unknown case id ends on mycases instead of an error page.
		assertTrue(browser.get("/web/portal/case.html?id=NOSUCHCASE").location.endsWith("/web/portal/mycases.html"));
	}

	/**
	 * Memo, attachment and email pages each show one subdocument together with the case it belongs
	 * to.
	 */
	@Test
	public void memoAttachmentAndEmailPagesShowOneDocumentOfTheCase() throws Exception {
		User nora = TestData.createCitizen("nora");
		FormCase sent = PageData.application(nora, PageData.template("Tree felling", "Services"), true);
		Memo memo = TestData.addSubDocument(sent, new Memo(), "Tree memo");
		Attachment file = new Attachment();
		file.setStream("a photo".getBytes("UTF-8"));
		file.setFilename("tree.txt");
		file.setMimetype("text/plain");
		TestData.addSubDocument(sent, file, "Tree photo");
		Email email = new Email();
		email.setFromName("Case worker");
		email.setFromEmail("worker@example.com");
		email.getRecipients().add(new EmailRecipient("nora@example.com", Email.RecipientType.TO));
		TestData.addSubDocument(sent, email, "Tree answer");
		Browser browser = TestData.signIn(nora);

		Document page = TestData.xml(browser.get("/web/portal/memo.html?id=" + memo.getId()));
		assertEquals("Tree memo", page.valueOf("/page/ss/subdocument/subject"));
		assertEquals(sent.getId(), page.valueOf("/page/ss/case/@id"));
		page = TestData.xml(browser.get("/web/portal/attachment.html?id=" + file.getId()));
		assertEquals("Tree photo", page.valueOf("/page/ss/subdocument/subject"));
		assertEquals("tree.txt", page.valueOf("/page/ss/subdocument/filename"));
		page = TestData.xml(browser.get("/web/portal/email.html?id=" + email.getId()));
		assertEquals("Tree answer", page.valueOf("/page/ss/subdocument/subject"));
		// Opening the memo once writes one READ audit on it.
		assertEquals(1, PageData.audits(memo.getId(), "READ"));
		// The attachment page refuses a memo id and redirects, so each page only accepts its own
		// document type.
		assertTrue(browser.get("/web/portal/attachment.html?id=" + memo.getId()).location.endsWith("/web/portal/mycases.html"));
	}

	/**
	 * Sixteen sent cases and one draft give 17 cases; at 15 per page that is 2 pages, with cases
	 * 16 and 17 on the second.
	 */
	@Test
	public void myCasesPagesAndFiltersTheUsersCases() throws Exception {
		User olaf = TestData.createCitizen("olaf");
		FormTemplate ft = PageData.template("Bin order", "Services");
		FormTemplate other = PageData.template("Bin repair", "Services");
		for (int i = 0; i < 16; i++) {
			PageData.application(olaf, ft, true);
		}
		FormCase draft = PageData.application(olaf, other, false);
		Browser browser = TestData.signIn(olaf);

		Document page = TestData.xml(browser.get("/web/portal/mycases.html"));
		assertEquals("17", page.valueOf("/page/ss/pager/@total"));
		assertEquals("2", page.valueOf("/page/ss/pager/@size"));
		assertEquals(15, page.selectNodes("/page/ss/case").size());
		page = TestData.xml(browser.get("/web/portal/mycases.html?page=2"));
		// The second page starts at 16, so start is counted from 1.
		assertEquals("16", page.valueOf("/page/ss/pager/@start"));
		assertEquals(2, page.selectNodes("/page/ss/case").size());

		// view=1 leaves only the draft, and the chosen view is echoed in the filter element.
		page = TestData.xml(browser.get("/web/portal/mycases.html?view=1"));
		assertEquals(1, page.selectNodes("/page/ss/case").size());
		assertEquals(draft.getId(), page.valueOf("/page/ss/case/@id"));
		assertEquals("1", page.valueOf("/page/filter/@view"));
		page = TestData.xml(browser.get("/web/portal/mycases.html?type=" + other.getId()));
		assertEquals("Bin repair", page.valueOf("/page/filter/@template"));
		assertEquals(draft.getId(), page.valueOf("/page/ss/case/@id"));
		// The type filter leaves one case, and no pager element is written for it.
		assertNull(page.selectSingleNode("/page/ss/pager"));
		page = TestData.xml(browser.get("/web/portal/mycases.html?sort=Title&dir=desc"));
		// Sorted by title descending, Bin repair comes before Bin order because r sorts after o.
		assertEquals("Bin repair", page.valueOf("/page/ss/case[1]/subject"));
	}

	/** Two users loading the same page at once each get a page built from their own request. */
	@Test
	public void twoUsersLoadingMyCasesAtOnceEachGetTheirOwnPage() throws Exception {
		// Two threads, one per user, so both users' requests run at the same time.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (String name : new String[] { "ulla", "vidar" }) {
			final User user = TestData.createCitizen(name);
			final Browser browser = TestData.signIn(user);
			answers.add(pool.submit(new Callable<String>() {
				public String call() throws Exception {
					for (int i = 0; i < 30; i++) {
						Document page = TestData.xml(browser.get("/web/portal/mycases.html"));
						// Any page built for the wrong page name or the wrong user is returned as
						// XML, so the failing page appears in the assertion message.
						if (!"mycases.html".equals(page.valueOf("/page/ss/@page")) || !user.getUsername().equals(page.valueOf("/page/ss/user/username"))) {
							return page.asXML();
						}
					}
					// An empty string means all 30 pages matched this browser's user.
					return "";
				}
			}));
		}
		// shutdown accepts no new tasks but lets both submitted ones finish; get below waits for
		// each result.
		pool.shutdown();
		for (Future<String> answer : answers) {
			assertEquals("", answer.get());
		}
	}

	/**
	 * The export defaults to an Excel workbook read with jxl; out=pdf switches it to PDF.
	 */
	@Test
	public void myCasesExportWritesTheCaseListAsExcelOrPdf() throws Exception {
		User petra = TestData.createCitizen("petra");
		FormCase sent = PageData.application(petra, PageData.template("Snow clearing", "Services"), true);
		Browser browser = TestData.signIn(petra);
		browser.get("/web/portal/mycasesexport.html");
		assertEquals(200, browser.status);
		Workbook workbook = Workbook.getWorkbook(new ByteArrayInputStream(browser.bytes));
		Cell cell = workbook.getSheet(0).findCell("Snow clearing");
		assertNotNull(cell);
		// The reference number sits in the column just left of the subject cell.
		assertEquals(sent.getReferenceNumber(), workbook.getSheet(0).getCell(cell.getColumn() - 1, cell.getRow()).getContents());
		assertNotNull(workbook.getSheet(0).findCell("Case number"));

		browser.get("/web/portal/mycasesexport.html?out=pdf");
		assertEquals("application/pdf", browser.contentType);
		// A PDF body starts with the %PDF header.
		assertTrue(browser.body.startsWith("%PDF"));
	}

	/**
	 * Sixteen unread messages fill one page of 15 and a second page of 1; view=all shows all 16
	 * with no pager.
	 */
	@Test
	public void inboxPagesTheMessagesAndMarksThemRead() throws Exception {
		User rut = TestData.createCitizen("rut");
		for (int i = 1; i <= 16; i++) {
			PageData.message(rut, "Notice " + i);
		}
		assertEquals(16, MessageService.getUnreadMessageCount(rut.getId()));
		Browser browser = TestData.signIn(rut);
		Document page = TestData.xml(browser.get("/web/portal/inbox.html"));
		assertEquals(15, page.selectNodes("/page/ss/messages/message").size());
		assertEquals("16", page.valueOf("/page/ss/pager/@total"));
		// The status shows 16 in the same response after which the unread count is 0.
		assertEquals("16", page.valueOf("/page/ss/user/status/messages"));
		// Loading the inbox marked every message read, including the one on page 2 not yet shown.
		assertEquals(0, MessageService.getUnreadMessageCount(rut.getId()));
		page = TestData.xml(browser.get("/web/portal/inbox.html?page=2"));
		assertEquals(1, page.selectNodes("/page/ss/messages/message").size());
		page = TestData.xml(browser.get("/web/portal/inbox.html?view=all"));
		assertEquals(16, page.selectNodes("/page/ss/messages/message").size());
		assertNull(page.selectSingleNode("/page/ss/pager"));
	}

	/**
	 * The task page lists the user's tasks with a counter per status, filters by status number and
	 * can forward to the task's parent case.
	 */
	@Test
	public void taskPageListsFiltersAndForwardsToTheParent() throws Exception {
		User sara = TestData.createCitizen("sara");
		FormCase sent = PageData.application(sara, PageData.template("Dog walk", "Events"), true);
		Task open = PageData.task(sara, sent.getId(), "Sign the form");
		Task done = PageData.task(sara, sent.getId(), "Read the rules");
		done.setStatus(Task.TaskStatus.Completed);
		TaskService.updateTask(done);
		Browser browser = TestData.signIn(sara);

		Document page = TestData.xml(browser.get("/web/portal/task.html"));
		assertEquals(2, page.selectNodes("/page/ss/task").size());
		assertEquals("1", page.valueOf("/page/ss/statuslist/status[@name='Completed']/@counter"));
		// status=2 selects the completed task only.
		page = TestData.xml(browser.get("/web/portal/task.html?status=2"));
		assertEquals(done.getId(), page.valueOf("/page/ss/task/@id"));
		assertEquals(1, page.selectNodes("/page/ss/task").size());

		browser.get("/web/portal/task.html?forward=parent&id=" + open.getId());
		assertTrue(browser.location, browser.location.endsWith("/web/portal/case.html?id=" + sent.getId()));
		// Forwarding to the parent also moves the open task to InProgress.
		assertEquals(Task.TaskStatus.InProgress, TaskService.getTask(open.getId()).getStatus());
	}

	/**
	 * The profile form saves fields and a picture, rejects an invalid email without saving
	 * anything, and a deleteimage action clears the picture and redirects.
	 */
	@Test
	public void profileSavesTheUserAndPictureAndRefusesABadField() throws Exception {
		User tina = TestData.createCitizen("tina");
		Browser browser = TestData.signIn(tina);
		Document page = TestData.xml(browser.get("/web/portal/profile.html"));
		assertEquals("tina@example.com", page.valueOf("/page/form/field[@name='email']"));
		assertEquals("Town", page.valueOf("/page/form/field[@name='city']"));
		assertEquals("EMAIL", page.valueOf("/page/ss/communications/item[@key='EMAIL']/@key"));

		// Name and value pairs in order; index 1 is the full name value and index 3 the email
		// value.
		String[] fields = { "fullname", "Tina Smith", "email", "not-an-address", "streetname", "Hill 3", "city", "Ville", "state", "North",
				"postcode", "200", "country", "Iceland", "communication", "EMAIL" };
		page = TestData.xml(browser.post("/web/portal/profile.html", fields));
		assertEquals("Please enter a valid email address.", page.valueOf("/page/form/error"));
		// After the validation error the stored email is still the old one.
		assertEquals("tina@example.com", UserService.getUser(tina.getId()).getEmail());

		fields[3] = "tina.smith@example.com";
		// The picture is sent as the profile-upload part of a multipart post together with the
		// same fields.
		page = TestData.xml(browser.postMultipart("/web/portal/profile.html", "profile-upload", "me.png", TestData.png(300, 200), fields));
		assertEquals("Your profile has been updated.", page.valueOf("/page/form/message"));
		User saved = UserService.getUser(tina.getId());
		assertEquals("Tina Smith", saved.getFullname());
		assertEquals("tina.smith@example.com", saved.getEmail());
		assertEquals("Ville", saved.getAddress().getCity());
		// The saved picture is stored under a folder named after the username.
		assertTrue(saved.getProfileImage(), saved.getProfileImage().startsWith("files/profile-tina/"));

		fields[1] = "Tina S";
		// form_action is appended after the pairs, so the post carries every field plus the
		// action.
		browser.post("/web/portal/profile.html", append(fields, "form_action", "deleteimage"));
		assertTrue(browser.location, browser.location.endsWith("/web/portal/profile.html"));
		assertNull(UserService.getUser(tina.getId()).getProfileImage());
	}

	/**
	 * Search returns only the signed-in user's cases and their subdocuments; the other citizen's
	 * matching case is left out.
	 */
	@Test
	public void searchFindsTheUsersOwnDocuments() throws Exception {
		User ulla = TestData.createCitizen("ulla");
		User vera = TestData.createCitizen("vera");
		FormCase own = PageData.application(ulla, PageData.template("Quokka permit", "Animals"), true);
		TestData.addSubDocument(own, new Memo(), "Quokka food");
		PageData.application(vera, PageData.template("Quokka licence", "Animals"), true);
		Browser browser = TestData.signIn(ulla);

		Document page = TestData.xml(browser.get("/web/portal/search.html?s=quokka"));
		assertEquals("quokka", page.valueOf("/page/ss/results/@keyword"));
		assertEquals(own.getId(), page.valueOf("/page/ss/results/case/@id"));
		assertEquals(1, page.selectNodes("/page/ss/results/case").size());
		assertEquals("Quokka food", page.valueOf("/page/ss/results/subdocument/subject"));
		page = TestData.xml(browser.get("/web/portal/search.html?s=qu"));
		// A two-letter keyword gives no case results.
		assertNull(page.selectSingleNode("/page/ss/results/case"));
	}

	/**
	 * A contact flagged as manager sees the company and its contacts; a contact without the flag
	 * is redirected home.
	 */
	@Test
	public void contactManagerSeesTheCompanyContactsOthersGoHome() throws Exception {
		User boss = TestData.createCitizen("walrusboss");
		User clerk = TestData.createCitizen("walrusclerk");
		TestData.actAsAdministrator();
		Company company = new Company();
		company.setName("Walrus Works");
		UserService.createCompany(company);
		UserService.createContact(contact(boss, company, true));
		UserService.createContact(contact(clerk, company, false));

		Document page = TestData.xml(TestData.signIn(boss).get("/web/portal/contactmanager.html"));
		assertEquals("Walrus Works", page.valueOf("/page/ss/manager/company/name"));
		// Both confirmed contacts, manager included, are listed.
		assertEquals(2, page.selectNodes("/page/ss/manager/company/contacts/user").size());
		assertEquals("true", page.valueOf("/page/ss/user/is-contact-manager"));
		Browser other = TestData.signIn(clerk);
		assertTrue(other.get("/web/portal/contactmanager.html").location.endsWith("/web/portal/home.html"));
	}

	/**
	 * Logout redirects to the portal index, writes a LOGOUT audit on the user id, and the next
	 * protected request is refused.
	 */
	@Test
	public void logoutAuditsAndEndsTheSession() throws Exception {
		User will = TestData.createCitizen("will");
		Browser browser = TestData.signIn(will);
		browser.get("/web/portal/logout.html");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.endsWith("/web/portal/index.html"));
		assertEquals(1, PageData.audits(will.getId(), "LOGOUT"));
		assertEquals(403, browser.get("/web/portal/home.html").status);
	}

	/**
	 * A signed-in user going to the portal index is sent home; a page mapped only to
	 * PortalPageController gets just its user element.
	 */
	@Test
	public void portalIndexGoesHomeAndAnUnmappedPageGetsTheControllerOnly() throws Exception {
		User xena = TestData.createCitizen("xena");
		Browser browser = TestData.signIn(xena);
		assertTrue(browser.get("/web/portal/index.html").location.endsWith("/web/portal/home.html"));

		// The page and its single element are inserted straight into the tables the portal reads
		// its page map from.
		TestData.executeUpdate("INSERT INTO bird_page (id, title, pagetype_id, template, roles) VALUES (?, ?, ?, ?, ?)", "portal/help.html", "Help",
				"portal", "portal", "");
		TestData.executeUpdate("INSERT INTO bird_element (id, page_id, position, classname) VALUES (?, ?, ?, ?)", "portal/help.html/0",
				"portal/help.html", 0, "net.torterex.selfservice.webelement.PortalPageController");
		Document page = TestData.xml(browser.get("/web/portal/help.html"));
		assertEquals(200, browser.status);
		assertEquals("help.html", page.valueOf("/page/ss/@page"));
		assertEquals("xena", page.valueOf("/page/ss/user/username"));
		// Exactly one child under ss, so the controller adds nothing besides the user element.
		assertEquals(1, page.selectNodes("/page/ss/*").size());
	}

	/**
	 * Builds a confirmed contact linking a user to a company, with the manager flag as given.
	 */
	private static Contact contact(User user, Company company, boolean manager) {
		Contact contact = new Contact();
		contact.setUserId(user.getId());
		contact.setCompanyId(company.getId());
		contact.setManager(manager);
		contact.setConfirmed(true);
		return contact;
	}

	/**
	 * Returns a new array with the pairs first and the extra values after them; the input array is
	 * left unchanged.
	 */
	private static String[] append(String[] pairs, String... more) {
		String[] all = new String[pairs.length + more.length];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		return all;
	}
}
