package net.torterex.selfservice.pages;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.services.TaskService;

/** Data the pages show: the forms of one organisation, Page Town, and the messages, tasks and audit entries of its cases. */
final class PageData {

	private static Organization organization;

	private PageData() {
	}

	/** One enabled organisation whose documents are picked up by hand (no routing). */
	static synchronized Organization organization() throws Exception {
		if (organization == null) {
			Organization org = TestData.newOrganization("Page Town", RemoteGoPro.GoPro.BROKER_PICKUP, null);
			org.setAlias("pagetown");
			organization = TestData.createOrganization(org);
		}
		return organization;
	}

	/** An unsaved version 1 form template of the organisation. */
	static GoProFormTemplate build(String subject, String category) throws Exception {
		return TestData.newFormTemplate(subject, category, "v1", organization());
	}

	static FormTemplate template(String subject, String category, long validFrom, long validTo) throws Exception {
		GoProFormTemplate ft = build(subject, category);
		ft.setDateValidFrom(validFrom);
		ft.setDateValidTo(validTo);
		return TestData.createFormTemplate(ft);
	}

	static FormTemplate template(String subject, String category) throws Exception {
		return template(subject, category, 0, 0);
	}

	/** An application of the owner to the organisation. */
	static FormCase application(User owner, FormTemplate ft, boolean sent) throws Exception {
		return TestData.createApplication(owner, ft, organization().getId(), sent);
	}

	/** An inbox message to the user (also mailed, as the user communicates by e-mail). */
	static void message(User user, String subject) throws Exception {
		Messenger.sendMessage(user, subject, "Text of " + subject, true);
	}

	/** A task of the responsible user on a case or document; the responsible user acts on the thread. */
	static Task task(User responsible, String parentId, String subject) throws Exception {
		TestData.actAs(responsible.getId());
		Task task = new Task();
		task.setSubject(subject);
		task.setDescription("Do " + subject);
		task.setCreatedById(PortalServer.ADMIN_ID);
		task.setResponsibleId(responsible.getId());
		task.setParentId(parentId);
		task.setStatus(Task.TaskStatus.NotStarted);
		TaskService.createTask(task);
		return TaskService.getTask(task.getId());
	}

	/** Entries the audit log holds for a document and action. */
	static int audits(String documentId, String action) throws Exception {
		return Integer.parseInt(TestData.queryValue("SELECT COUNT(*) FROM ss_history WHERE document_id = ? AND action = ?", documentId, action));
	}
}
