/*
 * Ties a user id and request IP to an expiry instant and a used flag, either created now or read
 * from a database row; isExpired compares the current time with the stored expiry.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javax.json.bind.annotation.JsonbTransient;

import org.dom4j.Element;

public class RecoveryTicket extends BaseDocument {
    private static final int DEFAULT_TICKET_VALIDITY_HOURS = 12; // validity in hours
    private String userId;
    private String requestIp;
    private long expiryDate;
    private boolean isUsed;

    public RecoveryTicket(String userId, String requestIp) {
        this.userId = userId;
        this.requestIp = requestIp;
        this.isUsed = false;
        Calendar cal = Calendar.getInstance();
        // Expiry defaults to 12 hours after creation: a ticket made at 09:00 expires at 21:00 the
        // same day.
        cal.add(Calendar.HOUR, DEFAULT_TICKET_VALIDITY_HOURS);
        this.expiryDate = cal.getTimeInMillis();
    }

    public RecoveryTicket(String userId, String requestIp, int ticketLifeTime) {
        this(userId, requestIp);
        // The lifetime here is in minutes and replaces the default only when it is positive. A
        // value of 30 gives an expiry 30 minutes from now, while 0 or less keeps the 12 hours.
        if (ticketLifeTime > 0) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, ticketLifeTime);
            expiryDate = cal.getTimeInMillis();
        }
    }

    public RecoveryTicket(ResultSet rs) throws SQLException {
        super(rs);
        this.documentId = rs.getString("ticket_id");
        this.userId = rs.getString("user_id");
        this.requestIp = rs.getString("request_ip");
        this.expiryDate = rs.getTimestamp("expires").getTime();
        this.isUsed = rs.getInt("is_used") == 1;
    }

    public String getUserId() {
        return userId;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setUsed(boolean used) {
        this.isUsed = used;
    }

    public final boolean isExpired() {
        // Only a time strictly later than the expiry instant counts as expired, so the ticket is
        // still valid at the exact millisecond it expires.
        return new Date().getTime() > this.expiryDate;
    }

    @Override
    @JsonIgnore
    @JsonbTransient
    public Element getXml() {
        Element el = getBaseXml("recovery_ticket");
        return el;
    }
}
