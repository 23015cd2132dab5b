/*
 * Stores and reads user messages and announcements in the database through plain JDBC, using the
 * table-name, SQL-building and cleanup helpers inherited from BaseDalc. Each public method takes
 * its own connection from getConnection, runs one statement, and releases the statement and
 * connection in a finally block, so nothing is shared between calls. Writes map a Message or
 * Announcement field by field onto positional parameters, with booleans stored as 1 or 0 and
 * millisecond values stored as Timestamps. Reads hand each result row to the Message or
 * Announcement constructor. Announcement reads also join the target group table to decide whether
 * the announcement counts as a company announcement.
 */
package net.torterex.selfservice.dalc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.torterex.selfservice.data.Announcement;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.targetgroup.TargetGroup;

public class MessageDalc extends BaseDalc
{
    private static final String TBL_MESSAGES = "ss_messages";
    /**
     * Table name passed to the SQL builders by the announcement insert and update methods.
     */
    private static final String TBL_ANNOUNCEMENTS = "ss_announcements";

    public MessageDalc()
    {
    }

    /**
     * Inserts one new message row with every column taken from the given message, including its
     * creation and modification times.
     */
    public void createMessage(Message message) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        // The parameter indexes bound below follow this array position by position, so adding or
        // reordering a column means renumbering every setter after it.
        String cols[] =
        { "message_id", "recipient_id", "createdby_id", "parent_id",
                "subject", "body", "sender", "is_read", "is_deleted", "created",
                "modified" };

        stSQL = this.createInsertSQL("ss_messages", cols);

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, message.getId());
            stmt.setString(2, message.getRecipientId());
            stmt.setString(3, message.getCreatedById());
            stmt.setString(4, message.getParentId());
            stmt.setString(5, message.getSubject());
            stmt.setString(6, message.getBody());
            stmt.setString(7, message.getSenderName());
            // Read and deleted flags are stored as integers, for example true becomes 1, which is
            // what the is_read = 0 and is_deleted = 0 filters elsewhere in this class compare
            // against.
            stmt.setInt(8, message.isRead() ? 1 : 0);
            stmt.setInt(9, message.isDeleted() ? 1 : 0);
            // getDateCreated is wrapped directly in a Timestamp, so it is treated as epoch
            // milliseconds.
            stmt.setTimestamp(10, new Timestamp(message.getDateCreated()));
            stmt.setTimestamp(11, new Timestamp(message.getDateModified()));
            stmt.executeUpdate();
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Looks a message up by its id and returns null when no row matches.
     */
    public Message getMessage(String messageId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Message message = null;

        stSQL = "SELECT m.message_id, m.recipient_id, m.createdby_id,"
                + " m.parent_id, m.subject, m.body, m.sender, m.is_read,"
                + " m.is_deleted, m.created, m.modified"
                + " FROM ss_messages m"
                + " WHERE m.message_id = ?";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, messageId);
            rs = stmt.executeQuery();

            // Only the first row is used; any further rows with the same id would be ignored.
            if (rs.next())
                message = new Message(rs);

            rs.close();
            return message;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Returns all messages addressed to the user, including deleted ones, since the query has no
     * is_deleted filter; the list is empty, never null, when there are none.
     */
    public List<Message> getMessages(String userId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Message> list = new ArrayList<Message>();

        stSQL = "SELECT m.message_id, m.recipient_id, m.createdby_id,"
                + " m.parent_id, m.subject, m.body, m.sender, m.is_read,"
                + " m.is_deleted, m.created, m.modified"
                + " FROM ss_messages m"
                + " WHERE m.recipient_id = ?"
                + " ORDER BY m.created DESC";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, userId);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                list.add(new Message(rs));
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
     * Same as the single-argument overload but limited to messages created at or after dateSince;
     * a message created exactly at dateSince is included because the test is >=.
     */
    public List<Message> getMessages(String userId, Date dateSince) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Message> list = new ArrayList<Message>();

        stSQL = "SELECT m.message_id, m.recipient_id, m.createdby_id,"
                + " m.parent_id, m.subject, m.body, m.sender, m.is_read,"
                + " m.is_deleted, m.created, m.modified"
                + " FROM ss_messages m"
                + " WHERE m.recipient_id = ? AND m.created >= ?"
                + " ORDER BY m.created DESC";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, userId);
            // dateSince must not be null, since getTime is called on it directly.
            stmt.setTimestamp(2, new Timestamp(dateSince.getTime()));
            rs = stmt.executeQuery();

            while (rs.next())
            {
                list.add(new Message(rs));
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
     * Rewrites every stored column of the message except its creation time, matching the row by
     * message id.
     */
    public void updateMessage(Message message) throws SQLException
    {
        Connection con = null;
        String stSQL;
        PreparedStatement stmt = null;

        // message_id comes last and is bound last, at index 10, so the id is the value that picks
        // the row to change rather than a column being changed.
        String cols[] =
        { "recipient_id", "subject", "body", "sender", "is_read", "is_deleted",
                "modified", "createdby_id", "parent_id", "message_id" };

        stSQL = this.createUpdateSQL("ss_messages", cols);

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);

            stmt.setString(1, message.getRecipientId());
            stmt.setString(2, message.getSubject());
            stmt.setString(3, message.getBody());
            stmt.setString(4, message.getSenderName());
            stmt.setInt(5, message.isRead() ? 1 : 0);
            stmt.setInt(6, message.isDeleted() ? 1 : 0);
            // Only the modification time is written; the stored creation time stays as it was
            // inserted.
            stmt.setTimestamp(7, new Timestamp(message.getDateModified()));
            stmt.setString(8, message.getCreatedById());
            stmt.setString(9, message.getParentId());

            stmt.setString(10, message.getId());
            stmt.executeUpdate();
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Flags every non-deleted message of the user as read in one statement; deleted messages keep
     * whatever read flag they had.
     */
    public void markAllMessagesRead(String userId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        stSQL = "UPDATE ss_messages SET is_read = 1"
                + " WHERE recipient_id = ? AND is_deleted = 0";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);

            stmt.setString(1, userId);
            stmt.executeUpdate();
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Counts the user's messages that are both unread and not deleted, the same set that
     * markAllMessagesRead turns to read.
     */
    public int getUnreadMessageCount(String userId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int messageCount = 0;

        stSQL = "SELECT COUNT(m.message_id) FROM ss_messages m"
                + " WHERE m.recipient_id = ? AND m.is_read = 0"
                + " AND m.is_deleted = 0";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, userId);
            rs = stmt.executeQuery();

            // COUNT yields a single row even when nothing matches, in which case the result is 0.
            if (rs.next())
                messageCount = rs.getInt(1);

            rs.close();
            return messageCount;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Inserts one announcement row, including the counts, channel flags and sent, created and
     * modified times carried by the announcement.
     */
    public void createAnnouncement(Announcement ann) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        String cols[] =
        { "announcement_id", "targetgroup_id", "subject", "body",
                "recipientcount", "is_internal", "is_email", "is_deleted",
                "sent", "created", "modified" };

        stSQL = this.createInsertSQL(TBL_ANNOUNCEMENTS, cols);

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);

            stmt.setString(1, ann.getId());
            stmt.setString(2, ann.getTargetGroupId());
            stmt.setString(3, ann.getSubject());
            stmt.setString(4, ann.getBody());
            stmt.setInt(5, ann.getRecipientCount());
            stmt.setInt(6, ann.isInternal() ? 1 : 0);
            stmt.setInt(7, ann.isEmail() ? 1 : 0);
            stmt.setInt(8, ann.isDeleted() ? 1 : 0);
            // The sent time is stored as given; getDateSent is turned into a Timestamp exactly
            // like the other two times.
            stmt.setTimestamp(9, new Timestamp(ann.getDateSent()));
            stmt.setTimestamp(10, new Timestamp(ann.getDateCreated()));
            stmt.setTimestamp(11, new Timestamp(ann.getDateModified()));
            stmt.executeUpdate();
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Rewrites the announcement's stored columns except its creation time, with announcement_id
     * bound last to pick the row.
     */
    public void updateAnnouncement(Announcement ann) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;

        String cols[] =
        { "targetgroup_id", "subject", "body", "recipientcount", "is_internal",
                "is_email", "is_deleted", "sent", "modified", "announcement_id" };

        stSQL = this.createUpdateSQL(TBL_ANNOUNCEMENTS, cols);

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);

            stmt.setString(1, ann.getTargetGroupId());
            stmt.setString(2, ann.getSubject());
            stmt.setString(3, ann.getBody());
            stmt.setInt(4, ann.getRecipientCount());
            stmt.setInt(5, ann.isInternal() ? 1 : 0);
            stmt.setInt(6, ann.isEmail() ? 1 : 0);
            stmt.setInt(7, ann.isDeleted() ? 1 : 0);
            stmt.setTimestamp(8, new Timestamp(ann.getDateSent()));
            stmt.setTimestamp(9, new Timestamp(ann.getDateModified()));
            stmt.setString(10, ann.getId());

            stmt.executeUpdate();
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Loads one announcement with its target group's name and generator, returning null if no row
     * matches.
     */
    public Announcement getAnnouncement(String announcementId) throws SQLException
    {
        String stSQL;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Announcement ann = null;

        stSQL = "SELECT a.announcement_id, a.targetgroup_id, a.subject,"
                + " a.body, a.recipientcount, a.is_internal, a.is_email,"
                + " a.is_deleted, a.sent, a.created, a.modified,"
                + " t.subject AS groupname, t.generator"
                + " FROM ss_announcements a"
                + " INNER JOIN ss_targetgroups t ON t.targetgroup_id = a.targetgroup_id"
                + " WHERE a.announcement_id = ?";

        try
        {
            con = this.getConnection();
            stmt = con.prepareStatement(stSQL);
            stmt.setString(1, announcementId);
            rs = stmt.executeQuery();

            if (rs.next())
            {
                ann = new Announcement(rs);

                // The generator text must match a Generator constant exactly; Enum.valueOf throws
                // IllegalArgumentException for any other text and NullPointerException for a null
                // column.
                TargetGroup.Generator generator = TargetGroup.Generator
                        .valueOf(rs.getString("generator"));

                // Only groups built by the CONTACTS generator mark the announcement as a company
                // announcement; every other generator leaves the flag as the constructor set it.
                if (TargetGroup.Generator.CONTACTS.equals(generator))
                {
                    ann.setCompanyAnnouncement(true);
                }
            }

            rs.close();
            return ann;
        }
        finally
        {
            this.closeStatement(stmt);
            this.closeConnection(con);
        }
    }

    /**
     * Returns every announcement, deleted ones included, joined to its target group and sorted
     * alphabetically by subject.
     */
    public List<Announcement> getAnnouncements() throws SQLException
    {
        String stSQL;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        List<Announcement> list = new ArrayList<Announcement>();

        stSQL = "SELECT a.announcement_id, a.targetgroup_id, a.subject,"
                + " a.body, a.recipientcount, a.is_internal, a.is_email,"
                + " a.is_deleted, a.sent, a.created, a.modified,"
                + " t.subject AS groupname, t.generator"
                + " FROM ss_announcements a"
                + " INNER JOIN ss_targetgroups t ON t.targetgroup_id = a.targetgroup_id"
                + " ORDER BY a.subject";

        try
        {
            con = this.getConnection();
            // A plain Statement is enough because this query takes no parameters.
            stmt = con.createStatement();
            rs = stmt.executeQuery(stSQL);

            // Applies the same generator check per row as getAnnouncement, so one row with unknown
            // generator text aborts the whole list with an exception.
            while (rs.next())
            {
                Announcement ann = new Announcement(rs);
                TargetGroup.Generator generator = TargetGroup.Generator
                        .valueOf(rs.getString("generator"));

                if (TargetGroup.Generator.CONTACTS.equals(generator))
                {
                    ann.setCompanyAnnouncement(true);
                }

                list.add(ann);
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
}
