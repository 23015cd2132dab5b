/*
 * Adds the id of the form template behind a completed form to an ExternalDocument. loadInstance
 * lets the parent read its columns and then reads formtemplate_id from the same row. getXml writes
 * that id under a "completedformdocument" root.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class CompletedFormDocument extends ExternalDocument {
    private String formtemplateId;

    public CompletedFormDocument() {
    }
    @Override
    public void loadInstance(ResultSet rs) throws SQLException {
        // The parent's columns must be loaded before this subclass reads its own.
        super.loadInstance(rs);
        formtemplateId = rs.getString("formtemplate_id");
    }


    public String getFormtemplateId() {
        return formtemplateId;
    }

    public void setFormtemplateId(String formTemplateId) {
        this.formtemplateId = formTemplateId;
    }
    
    @Override
    @JsonIgnore
	@JsonbTransient
    public Element getXml() {
        Element el = super.getBaseXml("completedformdocument");
        Dom4JUtil.addElement(el, "formtemplate_id", formtemplateId);
        return el;
    }
}
