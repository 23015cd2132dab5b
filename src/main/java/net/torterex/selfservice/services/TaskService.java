/*
 * Provides task create, read, update, delete and list operations as static wrappers around the
 * engine from the inherited TaskEngine(), with SelfServiceException as the only declared failure.
 */
package net.torterex.selfservice.services;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Task;

public class TaskService extends BaseService {

  public static void createTask(Task task) throws SelfServiceException {
    TaskEngine().createTask(task);
  }

  public static void updateTask(Task task) throws SelfServiceException {
    TaskEngine().updateTask(task);
  }

  public static Task getTask(String taskId) throws SelfServiceException {
    return TaskEngine().getTask(taskId);
  }

  public static void deleteTask(String taskId) throws SelfServiceException {
    TaskEngine().deleteTask(taskId);
  }

  public static List<Task> getTasks() throws SelfServiceException {
    return TaskEngine().getTasks();
  }

  /**
   * The two filtered lists select by responsible user id and by parent document id respectively;
   * getTasks takes no criterion at all.
   */
  public static List<Task> getTasksByResponsibleUser(String responsibleUserId) throws SelfServiceException {
    return TaskEngine().getTasksByResponsibleUser(responsibleUserId);
  }

  public static List<Task> getTasksByParentDocument(String parentId) throws SelfServiceException {
    return TaskEngine().getTasksByParentDocument(parentId);
  }

}
