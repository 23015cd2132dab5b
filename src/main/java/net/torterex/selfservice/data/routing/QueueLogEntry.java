/*
 * Records one log message for a routing queue entry at level INFO, WARN or ERROR, optionally with
 * a stack trace. Entries are created from a message or an exception with the current time, or
 * reloaded from a row where the level is stored as its number. getXml renders them as a log
 * element.
 */
package net.torterex.selfservice.data.routing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class QueueLogEntry {

    /**
     * The numbers 1 to 3 are what the level column stores and what the XML level attribute shows;
     * the ResultSet constructor maps them back.
     */
    public enum Level {
        INFO(1),
        WARN(2),
        ERROR(3);
        
        private int level;
        
        private Level(int c) {
            this.level = c;
        }
        
        public int getLevel() {
            return this.level;
        }
    }
    
    private String queueId;
    private Level logLevel;
    private long   timestamp;
    private String message;
    private String stacktrace;
    
    public QueueLogEntry(String queueId, Level level, String message) {
        this.queueId = queueId;
        this.logLevel = level;
        this.message = message;
        // Stamped with the construction time in milliseconds since the epoch.
        this.timestamp = new Date().getTime();
    }
    
    public QueueLogEntry(String queueId, Level level, Exception ex) {
        this.queueId = queueId;
        this.logLevel = level;
        this.timestamp = new Date().getTime();
        // The message may be null for exceptions created without one; the stack trace is still
        // kept.
        this.message = ex.getMessage();
        setStacktrace(ex);
    }
    
    public QueueLogEntry(ResultSet rs) throws SQLException {
        this.queueId = rs.getString("queue_id");
        this.message = rs.getString("message");
        this.timestamp = rs.getTimestamp("stamp").getTime();
        this.stacktrace = rs.getString("stacktrace");
        // Values other than 1, 2 or 3 match no branch and leave logLevel null.
        int iLevel = rs.getInt("level");
        if (iLevel == Level.ERROR.getLevel()) {
            this.logLevel = Level.ERROR;
        } else if (iLevel == Level.WARN.getLevel()) {
            this.logLevel = Level.WARN;
        } else if (iLevel == Level.INFO.getLevel()) {
            this.logLevel = Level.INFO;
        }
    }
    
    public String getQueueId() {
        return queueId;
    }
    
    public Level getLogLevel() {
        return logLevel;
    }
    
    public String getMessage() {
        return message;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public String getStacktrace() {
        return stacktrace;
    }
    
    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }
    
    /**
     * A null exception leaves any earlier stack trace unchanged. Otherwise the full trace,
     * including causes as printStackTrace prints them, is captured into one string.
     */
    public void setStacktrace(Exception ex) {
        if (ex != null) {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            this.stacktrace = result.toString();
        }
    }
    
    /**
     * The level appears both as number and as name, e.g. level 2 and type WARN. The stack trace
     * goes into CDATA, so its line breaks and angle brackets survive without escaping.
     */
    public Element getXml() {
        Element el = DocumentHelper.createElement("log");
        el.addAttribute("id", queueId);
        el.addAttribute("level", String.valueOf(logLevel.getLevel()));
        el.addAttribute("type", logLevel.toString());
        Dom4JUtil.addElement(el, "message", message);
        Dom4JUtil.addCDATAElement(el, "stacktrace", stacktrace);
        return el;
    }
}
