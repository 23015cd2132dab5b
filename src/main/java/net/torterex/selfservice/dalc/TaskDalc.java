/*
 * Stores and reads task rows in the ss_tasks table over JDBC, using the connection and
 * SQL-building helpers inherited from BaseDalc. Each method opens its own connection, binds Task
 * fields to positional parameters or turns result rows into Task objects through the
 * Task(ResultSet) constructor, and closes the statement and connection in a finally block, so no
 * connection is shared between calls. The read methods join list items and users to fill in the
 * priority, category and responsible names, which are not stored in the task row. Zero completion
 * and deadline times are written as SQL NULL.
 */
package net.torterex.selfservice.dalc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.data.Task;

public class TaskDalc extends BaseDalc
{
	/**
	 * Used by the insert and update builders; the SELECT statements below spell out ss_tasks
	 * directly, so a table rename must change both.
	 */
	private static final String TBL_TASKS = "ss_tasks";
	
	public void createTask(Task task) throws SQLException
	{
		Connection con 			= null;
		PreparedStatement stmt 	= null;
		
		// The parameter indexes set below follow this array's order, so adding, removing or moving
		// a column means renumbering every set call after it.
		String[] cols 			= {"task_id", "parent_id", "topparent_id", "responsible_id",
									"createdby_id", "modifiedby_id", "startedby_id", "completedby_id",
								   "status", "priority_id", "category_id", "subject", "description",
								   "startdate", "completed", "deadline", "is_deleted", "created", "modified"};
		String sql 				= createInsertSQL(TBL_TASKS, cols);
		
		try
		{
			con 		= getConnection();
			stmt 		= con.prepareStatement(sql);
			
			stmt.setString(1, task.getId());
			stmt.setString(2, task.getParentId());
			stmt.setString(3, task.getTopParentId());
			stmt.setString(4, task.getResponsibleId());
			stmt.setString(5, task.getCreatedById());
			stmt.setString(6, task.getModifiedById());
			stmt.setString(7, task.getStartedById());
			stmt.setString(8, task.getCompletedById());
			// The status is stored as its integer code; a task with a null status fails here with
			// a NullPointerException before anything is written.
			stmt.setInt(9, task.getStatus().getCode());
			stmt.setString(10, task.getPriorityId());
			stmt.setString(11, task.getCategoryId());
			stmt.setString(12, task.getSubject());
			stmt.setString(13, task.getDescription());
			// Unlike the completion date and deadline, the start date is always written as a
			// timestamp, so a value of 0 becomes the epoch instant rather than NULL.
			stmt.setTimestamp(14, new Timestamp(task.getStartDate()));
			
			// A completion time of 0 or less means not completed and is stored as NULL; for
			// example 0 gives NULL, while a positive millisecond value gives that instant.
			if (task.getCompletedDate() > 0)
			    stmt.setTimestamp(15, new Timestamp(task.getCompletedDate()));
			else
			    stmt.setNull(15, Types.TIMESTAMP);
			
			if (task.getDeadline() > 0)
				stmt.setTimestamp(16, new Timestamp(task.getDeadline()));
			else
				stmt.setNull(16, Types.TIMESTAMP);

			// The deleted flag is kept as an integer column, 1 for true and 0 for false.
			stmt.setInt(17, task.isDeleted() ? 1 : 0);
			stmt.setTimestamp(18, new Timestamp(task.getDateCreated()));
			stmt.setTimestamp(19, new Timestamp(task.getDateModified()));
			stmt.executeUpdate();
		}
		finally
		{
			closeStatement(stmt);
			closeConnection(con);			
		}
	}
	
	public void updateTask(Task task) throws SQLException
	{
		Connection con 			= null;
		PreparedStatement stmt 	= null;
		
		// createdby_id and created are absent, so an update leaves the creator and creation time
		// as inserted; task_id is last and is bound last, at index 17, from task.getId().
		String[] cols 			= {"parent_id", "topparent_id", "responsible_id", "modifiedby_id", "startedby_id", "completedby_id",
								   "status", "priority_id", "category_id", "subject", "description",
								   "startdate", "completed", "deadline", "is_deleted", "modified", "task_id"};
		String sql 				= createUpdateSQL(TBL_TASKS, cols);
		
		try
		{
			con 	= getConnection();
			stmt 	= con.prepareStatement(sql);
			
			stmt.setString(1, task.getParentId());
			stmt.setString(2, task.getTopParentId());
			stmt.setString(3, task.getResponsibleId());
			stmt.setString(4, task.getModifiedById());
			
			stmt.setString(5, task.getStartedById());
			stmt.setString(6, task.getCompletedById());
			stmt.setInt(7, task.getStatus().getCode());
			stmt.setString(8, task.getPriorityId());
			stmt.setString(9, task.getCategoryId());
			
			stmt.setString(10, task.getSubject());
			stmt.setString(11, task.getDescription());
			
			// Here a start date of 0 or less is written as NULL, which differs from createTask.
			if (task.getStartDate() > 0)
				stmt.setTimestamp(12, new Timestamp(task.getStartDate()));
			else
				stmt.setNull(12, Types.TIMESTAMP);
			
			if (task.getCompletedDate() > 0)
				stmt.setTimestamp(13, new Timestamp(task.getCompletedDate()));
			else
				stmt.setNull(13, Types.TIMESTAMP);
			
			if (task.getDeadline() > 0)
				stmt.setTimestamp(14, new Timestamp(task.getDeadline()));
			else
				stmt.setNull(14, Types.TIMESTAMP);

			stmt.setInt(15, task.isDeleted() ? 1 : 0);
			// The modification time comes from the task as given, so the caller must set it before
			// calling.
			stmt.setTimestamp(16, new Timestamp(task.getDateModified()));

			stmt.setString(17, task.getId());
			stmt.executeUpdate();
		}
		finally
		{
			closeStatement(stmt);
			closeConnection(con);			
		}
	}		
	
	/**
	 * Returns null when no row has this id; otherwise only the first matching row is read.
	 */
	public Task getTask(String taskId) throws SQLException
	{
		Connection con 			= null;
		PreparedStatement stmt 	= null;
		ResultSet rs 			= null;
		Task task 				= null;

		// The same column list appears in all four queries, and Task(ResultSet) reads these
		// columns, so a change to one query must be mirrored in the others. The LEFT OUTER JOINs
		// keep a task whose priority, category or responsible user has no match, with the joined
		// name then null.
		String sql = "SELECT t.task_id, t.parent_id, t.topparent_id, t.responsible_id, u.fullname AS responsibleName, "
					+ "t.createdby_id, t.modifiedby_id, t.startedby_id, t.completedby_id, t.status, "
					+ "t.priority_id, t.category_id, t.subject, t.description, t.startdate, t.completed, "
					+ "t.deadline, t.is_deleted, t.created, t.modified, l1.subject AS priorityName, "
					+ "l2.subject AS categoryName "
					+ "FROM ss_tasks t "
					+ "LEFT OUTER JOIN ss_listitems l1 ON l1.item_id = t.priority_id "
					+ "LEFT OUTER JOIN ss_listitems l2 ON l2.item_id = t.category_id "
					+ "LEFT OUTER JOIN ss_users u ON u.user_id = t.responsible_id "
					+ "WHERE t.task_id = ?";

		try
		{
			con = getConnection();
			stmt = con.prepareStatement( sql );
			stmt.setString(1, taskId);
			rs = stmt.executeQuery( );
			
			if ( rs.next( ) )
			{				
				task = new Task(rs);
				task.setPrioritySubject(rs.getString("priorityName"));
				task.setCategorySubject(rs.getString("categoryName"));
				task.setResponsibleName(rs.getString("responsibleName"));
			}
			
			// On the success path the result set is closed here; on an exception, closing the
			// statement in the finally block also closes its result set under JDBC rules.
			rs.close( );
			return task;
		}
		finally
		{
			closeStatement( stmt );	
			closeConnection( con );			
		}		
	}	

	/**
	 * Returns an empty list when the user is responsible for no tasks.
	 */
	public List<Task> getTasksByResponsibleUser(String responsibleUserId) throws SQLException
	{
		Connection con 			= null;
		PreparedStatement stmt 	= null;
		ResultSet rs 			= null;
		List<Task> list 		= new ArrayList<Task>();

		String sql = "SELECT t.task_id, t.parent_id, t.topparent_id, t.responsible_id, u.fullname AS responsibleName, "
					+ "t.createdby_id, t.modifiedby_id, t.startedby_id, t.completedby_id, t.status, "
					+ "t.priority_id, t.category_id, t.subject, t.description, t.startdate, t.completed, "
					+ "t.deadline, t.is_deleted, t.created, t.modified, l1.subject AS priorityName, "
					+ "l2.subject AS categoryName "
					+ "FROM ss_tasks t "
					+ "LEFT OUTER JOIN ss_listitems l1 ON l1.item_id = t.priority_id "
					+ "LEFT OUTER JOIN ss_listitems l2 ON l2.item_id = t.category_id "
					+ "LEFT OUTER JOIN ss_users u ON u.user_id = t.responsible_id "
					+ "WHERE t.responsible_id = ? ";

		try
		{
			con 				= getConnection();
			// The ORDER BY is chosen per database, so the connection is obtained before the
			// statement is prepared. For SQL Server the CASE maps a NULL deadline to 1 and any
			// other to 0; elsewhere the boolean expression deadline IS NULL sorts false before
			// true. Either way deadlines 5, 2 and NULL come out as 2, 5, NULL, with ties broken by
			// subject.
			boolean isMSSQL 	= ("Microsoft SQL Server".equalsIgnoreCase(getSqlServiceType(con)));

			// Tasks without a deadline are listed last
			if (isMSSQL)
				sql += "ORDER BY CASE WHEN t.deadline IS NULL THEN 1 ELSE 0 END ASC, t.deadline ASC, t.subject";
			else
				sql += "ORDER BY t.deadline IS NULL ASC, t.deadline ASC, t.subject";
			
			stmt = con.prepareStatement( sql );
			stmt.setString(1, responsibleUserId);
			rs = stmt.executeQuery( );
			
			while ( rs.next( ) )
			{
				Task task = new Task(rs);
				task.setPrioritySubject(rs.getString("priorityName"));
				task.setCategorySubject(rs.getString("categoryName"));
				task.setResponsibleName(rs.getString("responsibleName"));
				
				list.add(task);
			}
			
			rs.close( );
			return list;
		}
		finally
		{
			closeStatement( stmt );	
			closeConnection( con );			
		}		
	}		
	
	/**
	 * Matches on parent_id only, not topparent_id, so only direct children of the given document
	 * are returned.
	 */
	public List<Task> getTasksByParentDocument(String parentId) throws SQLException
	{
		Connection con 			= null;
		PreparedStatement stmt 	= null;
		ResultSet rs 			= null;
		List<Task> list 		= new ArrayList<Task>();
		
		String sql = "SELECT t.task_id, t.parent_id, t.topparent_id, t.responsible_id, u.fullname AS responsibleName, "
					+ "t.createdby_id, t.modifiedby_id, t.startedby_id, t.completedby_id, t.status, "
					+ "t.priority_id, t.category_id, t.subject, t.description, t.startdate, t.completed, "
					+ "t.deadline, t.is_deleted, t.created, t.modified, l1.subject AS priorityName, "
					+ "l2.subject AS categoryName "
					+ "FROM ss_tasks t "
					+ "LEFT OUTER JOIN ss_listitems l1 ON l1.item_id = t.priority_id "
					+ "LEFT OUTER JOIN ss_listitems l2 ON l2.item_id = t.category_id "
					+ "LEFT OUTER JOIN ss_users u ON u.user_id = t.responsible_id "
					+ "WHERE t.parent_id = ? ORDER BY t.deadline, t.subject";

		try
		{
			con = getConnection();
			stmt = con.prepareStatement( sql );
			stmt.setString(1, parentId);
			rs = stmt.executeQuery( );
			
			while ( rs.next( ) )
			{
				Task task = new Task(rs);
				task.setPrioritySubject(rs.getString("priorityName"));
				task.setCategorySubject(rs.getString("categoryName"));
				task.setResponsibleName(rs.getString("responsibleName"));
				
				list.add(task);
			}
			
			rs.close( );
			return list;
		}
		finally
		{
			closeStatement( stmt );	
			closeConnection( con );			
		}		
	}		
	
	/**
	 * Returns every row, deleted ones included, since there is no WHERE clause; a plain Statement
	 * is enough because the query takes no parameters.
	 */
	public List<Task> getTasks() throws SQLException
	{
		Connection con 				= null;
		Statement stmt 				= null;
		ResultSet rs 					= null;
		List<Task> list 			= new ArrayList<Task>();

		String sql = "SELECT t.task_id, t.parent_id, t.topparent_id, t.responsible_id, u.fullname AS responsibleName, "
					+ "t.createdby_id, t.modifiedby_id, t.startedby_id, t.completedby_id, t.status, "
					+ "t.priority_id, t.category_id, t.subject, t.description, t.startdate, t.completed, "
					+ "t.deadline, t.is_deleted, t.created, t.modified, l1.subject AS priorityName, "
					+ "l2.subject AS categoryName "
					+ "FROM ss_tasks t "
					+ "LEFT OUTER JOIN ss_listitems l1 ON l1.item_id = t.priority_id "
					+ "LEFT OUTER JOIN ss_listitems l2 ON l2.item_id = t.category_id "
					+ "LEFT OUTER JOIN ss_users u ON u.user_id = t.responsible_id "
					+ "ORDER BY t.deadline, t.subject";
		
		try
		{
			con = getConnection();
			stmt = con.createStatement( );
			rs = stmt.executeQuery( sql );
			
			while ( rs.next( ) )
			{
				Task task = new Task(rs);
				task.setPrioritySubject(rs.getString("priorityName"));
				task.setCategorySubject(rs.getString("categoryName"));
				task.setResponsibleName(rs.getString("responsibleName"));
				
				list.add(task);
			}
			
			rs.close( );
			return list;
		}
		finally
		{
			closeStatement( stmt );	
			closeConnection( con );			
		}	
	}					
}
