/*
 * Adds an ACTIVE, COMPLETED or LOCKED status to a list item. The status is read from a row by its
 * name and added as a status child to the list item's XML.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

public class StatusListItem extends ListItem {
    public enum Status {ACTIVE, COMPLETED, LOCKED};

    private Status status;

    public StatusListItem() {
        this.status = Status.ACTIVE;
    }

    public StatusListItem(String subject, String alias) {
        // Only the no-argument constructor defaults the status to ACTIVE; this one leaves it null
        // until setStatus is called.
        super(subject, alias);
    }

    public StatusListItem(String subject, String alias, Status status) {
        super(subject, alias);
        this.status = status;
    }

    public StatusListItem(ResultSet rs) throws SQLException {
        super(rs);
        // The column must hold an exact constant name: "ACTIVE" works, while "active" throws
        // IllegalArgumentException.
        this.status = Status.valueOf(rs.getString("status"));
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    @JsonIgnore
    @JsonbTransient
    public org.dom4j.Element getXml() {
        org.dom4j.Element el = super.getXml();
        Dom4JUtil.addElement(el, "status", status.toString());
        return el;
    }
}
