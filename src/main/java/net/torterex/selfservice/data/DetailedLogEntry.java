/*
 * Audit log entry that also carries the user's full name and the document title, read from the
 * doctitle and fullname columns of the same row. getXml extends the parent's element with these
 * two values.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class DetailedLogEntry extends AuditLogEntry {
    private String userFullname;
    private String documentName;

    public DetailedLogEntry() {

    }

    public DetailedLogEntry(ResultSet rs) throws SQLException {
        // The parent reads its columns from the row before the two display columns are read here.
        super(rs);
        documentName = rs.getString("doctitle");
        userFullname = rs.getString("fullname");

    }

    public String getUserFullname() {
        return userFullname;
    }

    public String getDocumentName() {
        return documentName;
    }

    @Override
    @JsonIgnore
	@JsonbTransient
    public Element getXml() {
        // The parent's element is reused, so title and fullname are added after its children.
        Element el = super.getXml();

        Dom4JUtil.addElement(el,"title", documentName);
        Dom4JUtil.addElement(el,"fullname",userFullname);

        return el;
    }
}
