/*
 * Pairs a template id with a status id, an integer time limit and a target group, read from a
 * query row or set directly, and keeps a map of link tokens keyed by organization id. getXml
 * renders the ids and the limit as attributes and the names as child elements.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SecondaryForm {
    private String templateId;
    private String templateName;
    private String statusId;
    private String statusName;
    private String targetgroupId;
    private int timelimit = 0;
    /**
     * Every constructor creates this map empty through this(), so getLinkToken never meets a null
     * map. getLinkMap hands out this same map, so callers fill it in place.
     */
    private Map<String, String> linkMap;

    public SecondaryForm() {
        this.linkMap = new HashMap<String, String>();
    }

    public SecondaryForm(String templateId, String statusId) {
        this();
        this.templateId = templateId;
        this.statusId = statusId;
    }

    public SecondaryForm(String templateId, String statusId, int limit) {
        this();
        this.templateId = templateId;
        this.statusId = statusId;
        this.timelimit = limit;
    }

    public SecondaryForm(ResultSet rs) throws SQLException {
        this();
        this.templateId = rs.getString("template_id");
        // Template and status names only come from the row; the other constructors leave them null
        // until they are set.
        this.templateName = rs.getString("template");
        this.statusId = rs.getString("status_id");
        this.statusName = rs.getString("status");
        // getInt returns 0 for an SQL NULL, so a missing limit reads the same as the default of 0.
        this.timelimit = rs.getInt("timelimit");
        this.targetgroupId = rs.getString("targetgroup_id");
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public void setTargetgroupId(String targetgroupId) {
        this.targetgroupId = targetgroupId;
    }

    public String getStatusId() {
        return this.statusId;
    }

    public int getTimelimit() {
        return timelimit;
    }

    public void setTimelimit(int timelimit) {
        this.timelimit = timelimit;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getTargetgroupId() {
        return targetgroupId;
    }

    public Map<String, String> getLinkMap() {
        return linkMap;
    }

    public String getLinkToken(String organizationId) {
        // Returns null when no token has been stored for that organization id.
        return linkMap.get(organizationId);
    }

    @JsonIgnore
    @JsonbTransient
    public Element getXml() {
        // The link map is not written; only the ids, the limit, the names and the target group
        // appear.
        Element el = DocumentHelper.createElement("secondary");
        el.addAttribute("template_id", templateId);
        el.addAttribute("status_id", statusId);
        el.addAttribute("timelimit", String.valueOf(timelimit));
        Dom4JUtil.addElement(el, "template", templateName);
        Dom4JUtil.addElement(el, "status", statusName);
        Dom4JUtil.addElement(el, "targetgroup_id", targetgroupId);
        return el;
    }
}
