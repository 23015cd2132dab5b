/*
 * Keeps target groups and their user memberships in the database through plain JDBC and the
 * helpers inherited from BaseDalc. Group rows are written and read whole, and the read methods add
 * a count of member users whose user rows are not flagged deleted. Memberships live in a link
 * table keyed by group and user. They can be added, removed or tested one at a time, or reconciled
 * in bulk by updateTargetGroupUsers, which removes one list and inserts another in two
 * transactions run in a fixed order. Apart from that bulk method, each call opens its own
 * connection and closes it in a finally block.
 */
package net.torterex.selfservice.dalc;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;

public class TargetGroupDalc extends BaseDalc
{
    public TargetGroupDalc()
    {
    }

    /**
     * Inserts one target group row built from every field of the group.
     */
    public void createTargetGroup(TargetGroup group) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        String cols[] =
        { "targetgroup_id", "subject", "description", "generator", "classname",
                "classparams", "company_id", "runinterval", "is_enabled",
                "is_deleted", "created", "modified" };

        // Positions in the column array above decide the parameter indexes below, so the two must
        // change together.
        stSQL = this.createInsertSQL("ss_targetgroups", cols);

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, group.getId());
            stmt.setString(2, group.getSubject());
            stmt.setString(3, group.getDescription());
            // The generator is saved as its text form, which the announcement reader in
            // MessageDalc parses back with Generator.valueOf, so the two must stay compatible.
            stmt.setString(4, group.getGenerator().toString());
            stmt.setString(5, group.getClassName());
            stmt.setString(6, group.getClassParameters());
            stmt.setString(7, group.getCompanyId());
            // The update hour interval is stored in the runinterval column.
            stmt.setInt(8, group.getUpdateHourInterval());
            stmt.setInt(9, group.isEnabled() ? 1 : 0);
            stmt.setInt(10, group.isDeleted() ? 1 : 0);
            stmt.setTimestamp(11, new Timestamp(group.getDateCreated()));
            stmt.setTimestamp(12, new Timestamp(group.getDateModified()));
            stmt.executeUpdate();
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Loads one group with its member count and returns null when the id is unknown.
     */
    public TargetGroup getTargetGroup(String targetgroupId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TargetGroup group = null;

        stSQL = "SELECT t.targetgroup_id, t.subject, t.description, t.generator,"
                + " t.classname, t.classparams, t.company_id, t.runinterval, t.is_enabled, t.created,"
                + " t.modified, t.is_deleted,"
                + "(SELECT COUNT(tu.user_id) FROM ss_targetgroupusers tu "
                + "INNER JOIN ss_users u ON u.user_id = tu.user_id "
                + "WHERE tu.targetgroup_id = t.targetgroup_id AND u.is_deleted = 0) AS usercount"
                + " FROM ss_targetgroups t WHERE t.targetgroup_id = ?";
        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, targetgroupId);
            rs = stmt.executeQuery();

            if (rs.next())
            {
                group = new TargetGroup(rs);
                group.setTargetGroupUserCount(rs.getInt("usercount"));
            }

            rs.close();
            return group;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Rewrites every stored column of the group except its creation time and member list, matching
     * the row by targetgroup_id, which is bound last at index 11.
     */
    public void updateTargetGroup(TargetGroup group) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        String cols[] =
        { "subject", "description", "generator", "classname", "classparams",
                "company_id", "runinterval", "is_enabled", "is_deleted", "modified", "targetgroup_id" };

        stSQL = this.createUpdateSQL("ss_targetgroups", cols);

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);

            stmt.setString(1, group.getSubject());
            stmt.setString(2, group.getDescription());
            stmt.setString(3, group.getGenerator().toString());
            stmt.setString(4, group.getClassName());
            stmt.setString(5, group.getClassParameters());
            stmt.setString(6, group.getCompanyId());
            stmt.setInt(7, group.getUpdateHourInterval());
            stmt.setInt(8, group.isEnabled() ?  1 : 0);
            stmt.setInt(9, group.isDeleted() ?  1 : 0);
            stmt.setTimestamp(10, new Timestamp(group.getDateModified()));
            stmt.setString(11, group.getId());
            
            stmt.executeUpdate();
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Returns every group, disabled and deleted ones included, each with the same live member
     * count as getTargetGroup, sorted by subject.
     */
    public List<TargetGroup> getTargetGroups() throws SQLException
    {
        String stSQL;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        List<TargetGroup> list = new ArrayList<TargetGroup>();

        stSQL = "SELECT t.targetgroup_id, t.subject, t.description, t.generator,"
                + " t.classname, t.classparams, t.company_id, t.runinterval, t.is_enabled, t.created,"
                + " t.modified, t.is_deleted,"
                + "(SELECT COUNT(tu.user_id) FROM ss_targetgroupusers tu"
                + " INNER JOIN ss_users u ON u.user_id = tu.user_id"
                + " WHERE tu.targetgroup_id = t.targetgroup_id AND u.is_deleted = 0) AS usercount"
                + " FROM ss_targetgroups t ORDER BY t.subject";

        try
        {
            con = this.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(stSQL);

            while (rs.next())
            {
                TargetGroup group = new TargetGroup(rs);
                group.setTargetGroupUserCount(rs.getInt("usercount"));

                list.add(group);
            }

            rs.close();
            return list;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Inserts a single membership row for the group and user named inside the TargetGroupUser.
     */
    public void createTargetGroupUser(TargetGroupUser user) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        String cols[] =
        { "targetgroup_id", "user_id", "date_in", "rolename" };

        stSQL = this.createInsertSQL("ss_targetgroupusers", cols);

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, user.getTargetGroupId());
            stmt.setString(2, user.getUserId());
            stmt.setTimestamp(3, new Timestamp(user.getJoinDate()));

            // A missing role name is written as an explicit SQL NULL of type VARCHAR.
            if (user.getRolename() == null)
                stmt.setNull(4, java.sql.Types.VARCHAR);
            else
                stmt.setString(4, user.getRolename());

            stmt.executeUpdate();
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Lists the members of one group together with each user's full name and email, skipping users
     * whose user row is flagged deleted.
     */
    public List<TargetGroupUser> getTargetGroupUsers(String targetGroupId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TargetGroupUser> list = new ArrayList<TargetGroupUser>();

        stSQL = "SELECT e.targetgroup_id, e.user_id, e.date_in, e.rolename, u.fullname, u.email"
                + " FROM ss_targetgroupusers e"
                + " INNER JOIN ss_targetgroups t ON t.targetgroup_id = e.targetgroup_id"
                + " INNER JOIN ss_users u ON u.user_id = e.user_id"
                + " WHERE t.targetgroup_id = ? AND u.is_deleted = 0";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, targetGroupId);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                TargetGroupUser u = new TargetGroupUser(rs);
                u.setFullname(rs.getString("fullname"));
                u.setEmail(rs.getString("email"));
                list.add(u);
            }

            rs.close();
            return list;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Reconciles a group's membership: first deletes each user id in removedUsers, then inserts a
     * row for every entry of currentUsers, always under the groupId argument rather than each
     * entry's own group id.
     */
    public void updateTargetGroupUsers(String groupId,
            Set<TargetGroupUser> currentUsers, List<String> removedUsers)
            throws SQLException
    {
        Connection con = null;
        String stSQL;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;

        try
        {
            // removals and inserts are committed in two separate transactions
            con = this.startTransaction();

            stSQL = "DELETE FROM ss_targetgroupusers WHERE targetgroup_id = ? AND user_id = ?";

            stmt = con.prepareStatement(stSQL);

            // All deletions go into one batch, so they run together when executeBatch is called.
            for (String userId : removedUsers)
            {
                stmt.setString(1, groupId);
                stmt.setString(2, userId);
                stmt.addBatch();
            }
            
            stmt.executeBatch();
            // Once this commit succeeds the removals are permanent; a later failure while
            // inserting rolls back only the second transaction.
            this.commitTransaction();
            con.close();
            // Clearing the reference after closing matters: if starting the second transaction
            // throws, the catch block sees null and skips rollback, and the finally block does not
            // close the first connection again.
            con = null;
            
            con = this.startTransaction();
            
            String cols[] =
            { "targetgroup_id", "user_id", "date_in", "rolename" };

            stSQL = this.createInsertSQL("ss_targetgroupusers", cols);

            stmt2 = con.prepareStatement(stSQL);

            // Every entry is inserted as a new row; nothing here checks whether that user is
            // already linked to the group.
            for(TargetGroupUser user : currentUsers)
            {
                stmt2.setString(1, groupId);
                stmt2.setString(2, user.getUserId());
                stmt2.setTimestamp(3, new Timestamp(user.getJoinDate()));
                stmt2.setString(4, user.getRolename());
                stmt2.addBatch();                
            }

            stmt2.executeBatch();
            this.commitTransaction();
        }
        catch (BatchUpdateException ex)
        {
            con.rollback();
            throw ex;
        }
        catch (SQLException ex)
        {
            // con is null when the failure happened before either transaction got a connection or
            // between the two transactions.
            if (con != null)
                con.rollback();
            throw ex;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeStatement(stmt2);
            this.closeConnection(con);
        }
    }

    /**
     * Returns the enabled, non-deleted groups the user belongs to, sorted by subject; the member
     * count is not filled in here.
     */
    public List<TargetGroup> getTargetGroupsByUser(String userId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TargetGroup> list = new ArrayList<TargetGroup>();

        stSQL = "SELECT t.targetgroup_id, t.subject, t.description, t.generator,"
                + " t.classname, t.classparams, t.company_id, t.runinterval, t.is_enabled, t.created,"
                + " t.modified, t.is_deleted FROM ss_targetgroups t"
                + " INNER JOIN ss_targetgroupusers u ON u.targetgroup_id = t.targetgroup_id"
                + " WHERE u.user_id = ? AND t.is_enabled = 1 AND t.is_deleted = 0 ORDER BY t.subject";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, userId);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                TargetGroup group = new TargetGroup(rs);

                list.add(group);
            }

            rs.close();
            return list;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Reports true when at least one link row joins the user to the group; the group's enabled or
     * deleted flags are not checked.
     */
    public boolean isInTargetGroup(String userId, String targetgroupId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isInGroup = false;

        stSQL = "SELECT COUNT(e.targetgroup_id) AS counter FROM ss_targetgroupusers e"
                + " WHERE e.user_id = ? AND e.targetgroup_id = ?";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, userId);
            stmt.setString(2, targetgroupId);
            rs = stmt.executeQuery();

            if (rs.next())
                isInGroup = rs.getInt(1) > 0;

            rs.close();
            return isInGroup;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Deletes the user's link row for the group and returns true only when exactly one row was
     * removed, so zero rows gives false.
     */
    public boolean removeUserFromTargetGroup(String userId, String targetgroupId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        try
        {
            con = this.getConnection();
            stSQL = "DELETE FROM ss_targetgroupusers WHERE targetgroup_id = ? AND user_id = ?";
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, targetgroupId);
            stmt.setString(2, userId);

            return stmt.executeUpdate() == 1;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Links the user to the group with the current time as join date and no role name, returning
     * true when one row was inserted.
     */
    public boolean addUserToTargetGroup(String userId, String targetgroupId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        String cols[] =
        { "targetgroup_id", "user_id", "date_in", "rolename" };

        stSQL = this.createInsertSQL("ss_targetgroupusers", cols);

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, targetgroupId);
            stmt.setString(2, userId);
            stmt.setTimestamp(3, new Timestamp(new Date().getTime()));
            stmt.setNull(4, java.sql.Types.VARCHAR);
            return stmt.executeUpdate() == 1;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

}
