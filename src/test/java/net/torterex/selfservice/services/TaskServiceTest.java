/*
 * Runs TaskService: a task on a plain case is created, read back, listed by responsible user and
 * by parent, updated and soft-deleted, and a task whose top parent case does not exist is refused.
 * A priority that is not found and a category left unset come back as the fixed ids held in the
 * constants.
 */
package net.torterex.selfservice.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The task engine: tasks on a case, their defaults, lists by responsible user and parent, soft delete. */
public class TaskServiceTest {

	/**
	 * The priority and category ids a created task is expected to carry when none usable is given.
	 */
	private static final String DEFAULT_PRIORITY = "5DEEBAD0931ECA01A6D724667C4145A1";
	private static final String DEFAULT_CATEGORY = "EDAE23151D1464896892B72522C997E1";

	@Rule
	public final TestRule administrator = TestData.administratorActingInEachTest();

	/**
	 * The clerk is both creator of the case and responsible for the task, so the task shows up in
	 * the clerk's list.
	 */
	@Test
	public void tasksOnACase() throws Exception {
		String clerk = TestData.createCitizen("taskclerk").getId();
		CaseTemplate template = new CaseTemplate();
		template.setSubject("Inspection");
		CaseService.createCaseTemplate(template);
		Case c = new Case();
		c.setSubject("Inspect the harbour");
		c.setCreatedById(clerk);
		c.setOrganizationId(ServiceTests.organization().getId());
		c.setCaseTemplateId(template.getId());
		CaseService.createCase(c);

		Task task = new Task();
		task.setSubject("Visit the site");
		task.setDescription("Check the pier.");
		task.setCreatedById(PortalServer.ADMIN_ID);
		task.setResponsibleId(clerk);
		task.setParentId(c.getId());
		task.setTopParentId(c.getId());
		task.setStatus(Task.TaskStatus.NotStarted);
		// This priority id matches nothing, and the read-back shows it replaced by
		// DEFAULT_PRIORITY.
		task.setPriorityId("not a priority");
		// The deadline is one day, 86400000 ms, from now.
		task.setDeadline(System.currentTimeMillis() + 86400000L);
		task.getMetadata().add(new MetaData("user.reminder", "true"));
		TaskService.createTask(task);

		Task read = TaskService.getTask(task.getId());
		assertEquals("Visit the site", read.getSubject());
		assertEquals(DEFAULT_PRIORITY, read.getPriorityId());
		assertEquals(DEFAULT_CATEGORY, read.getCategoryId());
		assertEquals(Task.TaskStatus.NotStarted, read.getStatus());
		assertEquals("true", read.getMetaDataByKey("user.reminder").getValue());
		assertEquals(task.getId(), TaskService.getTasksByResponsibleUser(clerk).get(0).getId());
		// The responsible-user list loads task metadata too, not only the single read.
		assertEquals("true", TaskService.getTasksByResponsibleUser(clerk).get(0).getMetaDataByKey("user.reminder").getValue());
		assertEquals(task.getId(), TaskService.getTasksByParentDocument(c.getId()).get(0).getId());

		read.setStatus(Task.TaskStatus.InProgress);
		read.setStartedById(clerk);
		// Updating the status from NotStarted to InProgress is stored and read back.
		TaskService.updateTask(read);
		assertEquals(Task.TaskStatus.InProgress, TaskService.getTask(task.getId()).getStatus());
		boolean listed = false;
		for (Task t : TaskService.getTasks()) {
			listed |= t.getId().equals(task.getId());
		}
		assertTrue(listed);
		// Deletion is soft: the task stays readable with isDeleted set.
		TaskService.deleteTask(task.getId());
		assertTrue(TaskService.getTask(task.getId()).isDeleted());
	}

	@Test
	public void aTaskNeedsAnExistingTopCase() throws Exception {
		Task task = new Task();
		task.setSubject("Orphan");
		task.setCreatedById(PortalServer.ADMIN_ID);
		task.setStatus(Task.TaskStatus.NotStarted);
		// No case has this id, so createTask throws SelfServiceException with the message checked
		// below.
		task.setTopParentId("00000000000000000000000000000001");
		try {
			TaskService.createTask(task);
			fail("task under a missing case accepted");
		} catch (SelfServiceException ex) {
			assertEquals("Invalid Top Parent Id. The Case was not found!", ex.getMessage());
		}
	}
}
