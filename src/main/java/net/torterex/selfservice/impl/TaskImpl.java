package net.torterex.selfservice.impl;

import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ICaseEngine;
import net.torterex.selfservice.IConfigEngine;
import net.torterex.selfservice.ITaskEngine;
import net.torterex.selfservice.IUserEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.TaskDalc;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.util.BaseDocumentUtil;

import org.apache.log4j.Logger;

/**
 * A engine implementation for processing various requests related to Tasks.
 */
public class TaskImpl extends BaseImpl implements ITaskEngine {
	
    // Data access component for this engine
    protected TaskDalc dalc;
    
    // Other engines needed by this engine
    protected IConfigEngine configEngine;
    protected IUserEngine userEngine;
    protected ICaseEngine caseEngine;

    // Log4J Logger for this engine
    private static final Logger logger = Logger.getLogger(TaskImpl.class);
    
    /**
     * Create a new instance of the engine.
     * @throws SelfServiceException
     */
    public TaskImpl() throws SelfServiceException {
        // Every public method relies on the engines and data access component set up here, so they
        // are wired in at construction time.
        initialize();
    }

        /**
     * Initialize the engine by getting the other engines it needs and
     * creating its data access component.
     * @throws SelfServiceException
     */
    @Override
    protected void initialize() throws SelfServiceException {
        // The base setup runs first, before this engine fetches the engines it depends on.
        super.initialize();
        configEngine = EngineFactory.getConfigEngine();
        userEngine = EngineFactory.getUserEngine();
        caseEngine = EngineFactory.getCaseEngine();
        dalc = new TaskDalc();
    }

    /**
     * Create a Task.
     *
     * @param task The Task.
     * @throws SelfServiceException Problem with creating the Task.
     */
    @Override
    public void createTask(Task task) throws SelfServiceException {
        throwIfNull(task, "Task cannot be null");
        try {
            throwIfNotValid(task.getSubject(), "The task subject is missing");
            throwIfNotValid(task.getCreatedById(), "The task author Id is missing");
            assertStringLength(task.getSubject(), 255);

            // A zero timestamp counts as unset, so both creation and start default to "now" in
            // epoch milliseconds. Each reads its own Date, so the two values can differ by a
            // millisecond.
            if (task.getDateCreated() == 0) {
                task.setDateCreated(new Date().getTime());
            }
            
            if (task.getStartDate() == 0) {
                task.setStartDate(new Date().getTime());
            }
            
            checkDocumentId(task);
            
            // A new task never keeps an empty modifier; the creator is recorded as the first
            // modifier.
            if(!isValid(task.getModifiedById())){
                task.setModifiedById(task.getCreatedById());
            }
            
            //If parentId is valid then getCase returns BaseCase object
            if(isValid(task.getParentId())){
                // The parent may be a case or a sub-document. If neither is found, only a warning
                // is logged and creation still goes ahead.
                BaseCase bc = caseEngine.getCase(task.getParentId());

                // parentId not found. probably invalid reference or signing request
                if (bc == null) {
                    // let's check the subdocuments
                    SubDocument sub = caseEngine.getSubDocument(task.getParentId(), false);
                    if (sub == null) {
                        logger.warn("Parent Id not found. Possible invalid reference or signing request.");
                    }
                }
            }
            
            // Unlike the parent, a top parent that is not an existing case aborts the creation.
            if(isValid(task.getTopParentId())){
                BaseCase bc = caseEngine.getCase(task.getTopParentId());
                if (bc == null) {
                    throw new SelfServiceException("Invalid Top Parent Id. The Case was not found!");
                }
            }
            
            //If resposible user id is valid then it exists
            //If resposible is not valid then it's set to createdby user
            if(!isValid(task.getResponsibleId())){
                
                // An empty responsible id falls back to the creator.
                task.setResponsibleId(task.getCreatedById());
            }
            else{
                // The responsible id may name a user or a contact. A contact id is replaced by
                // that contact's user id. If neither is found, creation fails.
                User respUser = userEngine.getUser(task.getResponsibleId());
                if(respUser == null){
                    //If we have contact id, get the user id from Contact object
                    Contact respContact = userEngine.getContact(task.getResponsibleId());
                    if(respContact == null){
                        throw new SelfServiceException("The responsible user was not found!");
                    }
                    task.setResponsibleId(respContact.getUserId());
                }
            }
            
            //we have to ensure that task category is valid
            //we also have to set default category if empty
            validateTaskCategory(task);
            
            //we have to ensure that priority is valid
            //we also have to set default priority if empty
            validateTaskPriority(task);

            // create the document!
            dalc.createTask(task);

            //create the metadata for this task.
            super.createMetaData(task, dalc);

            // The audit entry is written only after the task and its metadata are stored, so a
            // failure in any earlier step leaves no CREATE entry.
            logAction(task.getId(), AuditLogEntry.DataType.TASK, AuditLogEntry.Action.CREATE);
        } catch (IllegalArgumentException ex) {
            // Argument errors and database errors both reach callers as SelfServiceException.
            throw new SelfServiceException(ex);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }
    
    /**
     * Update a Task.
     *
     * @param task The Task.
     * @throws SelfServiceException Problem with updating the Task.
     */
    @Override
    public void updateTask(Task task) throws SelfServiceException {
        throwIfNull(task, "Task cannot be null");
        try {
            // Unlike createTask, the creator id is not checked here, and neither are parent or top
            // parent references.
            throwIfNotValid(task.getId(), "The task Id is missing");
            throwIfNotValid(task.getSubject(), "The task subject is missing");
            assertStringLength(task.getSubject(), 255);

            //we have to ensure that task category is valid
            //we also have to set default category if empty
            validateTaskCategory(task);
            
            //we have to ensure that priority is valid
            //we also have to set default priority if empty
            validateTaskPriority(task);

            //If resposible is not valid then it's set to createdby user
            if(!isValid(task.getResponsibleId())){
                // This is the same fallback as in createTask: an empty responsible id takes the
                // creator id.
                task.setResponsibleId(task.getCreatedById());
            }

            //we are not checking parent/topparent references here

            task.setDateModified(new Date().getTime());

            // update the task!
            dalc.updateTask(task);

            //update metadata of the task
            updateMetaData(task, dalc);

            // The audit entry follows the stored update and the metadata update.
            logAction(task.getId(), AuditLogEntry.DataType.TASK, AuditLogEntry.Action.UPDATE);
        } catch (IllegalArgumentException ex) {
            throw new SelfServiceException(ex);
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Get a Task.
     *
     * @param taskId The Task id.
     * @return The Task.
     * @throws SelfServiceException Problem with getting the Task.
     */
    @Override
    public Task getTask(String taskId) throws SelfServiceException {
        try {
            // An unknown id yields null rather than an exception. Metadata is attached only to a
            // task that was found.
            Task task = dalc.getTask(taskId);
            //get metadata and attach to this task instance
            if (task != null) {
                setMetaData(task, dalc);
            }
            return task;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Delete a Task.
     *
     * @param taskId The Task id.
     * @throws SelfServiceException Problem with deleting the Task.
     */
    @Override
    public void deleteTask(String taskId) throws SelfServiceException {
        // Deletion is a soft delete: the task is flagged and saved through updateTask. Full update
        // validation runs, DateModified is set, and an UPDATE audit entry is written before the
        // DELETE entry.
        Task task = getTask(taskId);

        if (task != null) {
            task.setDeleted(true);
            updateTask(task);
            logAction(task.getId(), AuditLogEntry.DataType.TASK, AuditLogEntry.Action.DELETE);
        } else {
            // Here an unknown id is an error, unlike getTask, which returns null.
            throw new SelfServiceException("Invalid Task Id");
        }
    }

    /**
     * Get a list of all tasks.
     *
     * @return A list of tasks.
     * @throws SelfServiceException Problem with listing the task.
     */
    @Override
    public List<Task> getTasks() throws SelfServiceException {
        try {
            // Unlike the other list methods, this one attaches no metadata.
            List<Task> tasks = dalc.getTasks();
            return tasks;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Search The list of tasks belonging to a responsible user.
     *
     * @param responsibleUserId The id of the responsible user.
     * @return A list of tasks.
     * @throws SelfServiceException Problem with list task search.
     */
    @Override
    public List<Task> getTasksByResponsibleUser(String responsibleUserId) throws SelfServiceException {
        try {
            // Metadata for the whole result is loaded in one batch rather than one query per task.
            List<Task> tasks = dalc.getTasksByResponsibleUser(responsibleUserId);
            //get metadata and attach to this task instance
            setTaskMetadata(tasks);
            return tasks;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }
    
    /**
     * Get The list of tasks belonging to a document/case. 
     * The document can be Case or SubDocument.
     *
     * @param parentId The id of a document that is connected to a task.
     * @return A list of tasks.
     * @throws SelfServiceException Problem with list task search.
     */
    @Override
    public List<Task> getTasksByParentDocument(String parentId) throws SelfServiceException {
        try {
            List<Task> tasks = dalc.getTasksByParentDocument(parentId);
            //get metadata and attach to this task instance
            setTaskMetadata(tasks);
            return tasks;
        } catch (SQLException ex) {
            throw new SelfServiceException(ex);
        }
    }
    
    /**
     * We have a Category list inside the List table.
     * It's ID is: 527DDC43A963ADAB000001426FD2551F
     * We have to ensure that category Id is valid.
     *
     * @param task Task to check for valid category
     * @throws SelfServiceException
     */
    private void validateTaskCategory(Task task) throws SelfServiceException{
        
        //this is the ID for Task Category List
        net.torterex.selfservice.data.List statusList = configEngine.getList(StatusList.TASK_CATEGORIES);
        // A category id that the list does not contain is replaced by the list's default entry. A
        // missing list also falls back to the default.
        if (statusList != null) {
            ListItem item = statusList.getListItem(task.getCategoryId());
            if (item == null) {
                task.setCategoryId(getDefaultListEntry(StatusList.TASK_CATEGORIES));
            }
        } else {
            task.setCategoryId(getDefaultListEntry(StatusList.TASK_CATEGORIES));
        }
    }
    
    /**
     * We have a Priority list inside the List table.
     * It's ID is: 38A8EC5A82CC072E000001426FD1BB50
     * We have to ensure that priority Id is valid.
     *
     * @param task Task to check for valid priority
     * @throws SelfServiceException
     */
    private void validateTaskPriority(Task task) throws SelfServiceException{
        
        //this is the ID for the Task Priority List
        net.torterex.selfservice.data.List statusList = configEngine.getList(StatusList.TASK_PRIORITIES);
        // Priority follows the same rule as category: an id not found in the list is replaced by
        // the list's default entry.
        if (statusList != null) {
            ListItem item = statusList.getListItem(task.getPriorityId());
            if (item == null) {
                task.setPriorityId(getDefaultListEntry(StatusList.TASK_PRIORITIES));
            }
        } else {
            task.setPriorityId(getDefaultListEntry(StatusList.TASK_PRIORITIES));
        }
    }
    
    /**
     * A get method to retrieve the default entryId for a ListeId
     * @param listId
     * @return
     * @throws SelfServiceException
     */
    private String getDefaultListEntry(String listId) throws SelfServiceException
    {
        // The list is fetched again by id rather than reused from the caller.
        net.torterex.selfservice.data.List list = configEngine.getList(listId);
        return list.getDefaultId();
    }
    
    /**
     * Loads metadata for all the given tasks with a single query. Each entry is then appended to
     * the task whose id equals the entry's reference id. Every returned reference id is expected
     * to match a task in the list.
     */
    private void setTaskMetadata(List<Task> list) throws SQLException
    {
        Vector<String> collectionIds = BaseDocumentUtil.getCollectionIds(list);
        
        //now get a list of all metadata belonging to these submit ids
        List<MetaData> metadataList = dalc.getMetData(collectionIds);
        Hashtable<String, Task> bucket = new Hashtable<String, Task>();

	        //move the item into a hashtable
	        for (Task task : list) {
	            // Keyed by task id. A later task with the same id replaces an earlier one in the
	            // table.
	            bucket.put(task.getId(), task);
	        }

        //now iterate 
        for (MetaData meta : metadataList) 
        {
            // Entries are appended, so metadata already present on a task is kept.
            bucket.get(meta.getReferenceId()).getMetadata().add(meta);
        }
    }
}
