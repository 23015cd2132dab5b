package net.torterex.selfservice;

import java.util.List;

import net.torterex.selfservice.data.Task;

/**
 * The interface for managing the task engine. It supports tasks using only Tasks stored for use in Announcments and Messages as 
 * part of the tasks associated with Tasks themselves, those tasks can be seen in the normal way in the tasks lists.
 *
 */
public interface ITaskEngine {

	/**
	 * Create a task using the supplied object.
	 * @param task
	 * @throws SelfServiceException 
	 */
	public void createTask(Task task) throws SelfServiceException;

	/**
	 * Update a task using the supplied object.
	 * @param task
	 * @throws SelfServiceException 
	 */
	public void updateTask(Task task) throws SelfServiceException;

	/**
	 * Returns the task referenced by the supplied id.
	 * @param taskId
	 * @return Task matching the id
	 * @throws SelfServiceException 
	 */
	public Task getTask(String taskId) throws SelfServiceException;

	/**
	 * Deletes the supplied task referenced by the supplied id.
	 * @param taskId
	 * @throws SelfServiceException 
	 */
	public void deleteTask(String taskId) throws SelfServiceException;

	/**
	 * Returns a list of all tasks in the task list
	 * @return All tasks in list
	 * @throws SelfServiceException 
	 */
	public List<Task> getTasks() throws SelfServiceException;
	
	/**
	 * Get all tasks currently on the server for a specific user
	 * @param userId
	 * @return Tasks for the user
	 * @throws SelfServiceException 
	 */
	public List<Task> getTasksByResponsibleUser(String userId) throws SelfServiceException;
	
	/**
	 * Get all tasks that has a specific extranet document as a parent
	 * @param parentDocumentId ExtranetDocument id
	 * @return Tasks connected to the parent
	 * @throws SelfServiceException
	 */
	public List<Task> getTasksByParentDocument(String parentDocumentId) throws SelfServiceException;
}
