/*
 * Case record that adds a target-group link and two flags to BaseCase. loadInstance lets BaseCase
 * read its columns first and then reads is_fromgopro and targetgroup_id from the same row. getXml
 * adds these values under a "case" root.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class Case extends BaseCase {
    protected boolean isFromGoPro = false;
    protected String targetGroupId = null;
    /**
     * Not read by loadInstance; it is set only through its setter and is written to XML as
     * "is_primary".
     */
    protected boolean hasChildApplications = false;
	
	public Case() {
		
	}

	@Override
	public void loadInstance(ResultSet rs) throws SQLException {
        // BaseCase must read the shared columns before the fields of this subclass are filled.
        super.loadInstance(rs);

        isFromGoPro = rs.getInt("is_fromgopro") == 1;
        targetGroupId = rs.getString("targetgroup_id");
    }

    public boolean isFromGoPro() {
        return isFromGoPro;
    }

    public void setFromGoPro(boolean isFromGoPro) {
        this.isFromGoPro = isFromGoPro;
    }

    public String getTargetGroupId() {
        return targetGroupId;
    }

    public void setTargetGroupId(String targetGroupId) {
        this.targetGroupId = targetGroupId;
    }

    public boolean isTargetGroupCase() {
        // Any non-null id, even an empty string, makes this a target-group case.
        return targetGroupId != null;
    }

    @Override
    @JsonIgnore
	@JsonbTransient
    public Element getXml() {
        Element el = super.getBaseXml("case");

        Dom4JUtil.addElement(el, "is_targetgroupcase", String.valueOf(isTargetGroupCase()));
        Dom4JUtil.addElement(el, "targetgroup_id", targetGroupId);
        Dom4JUtil.addElement(el, "is_fromgopro", String.valueOf(isFromGoPro));
        Dom4JUtil.addElement(el, "is_primary", String.valueOf(hasChildApplications));

        return el;
    }



    @Override
    public int getVisibleSubdocumentCount() {
        // Every subdocument counts as visible here, so this returns the total count from BaseCase.
        return super.getSubDocumentCount();
    }

    @Override
    public boolean isCheckOutRequired() {
        // Cases of this type can be edited without taking a checkout ticket first.
        return false;
    }

    public boolean isHasChildApplications() {
        return hasChildApplications;
    }

    public void setHasChildApplications(boolean hasChildApplications) {
        this.hasChildApplications = hasChildApplications;
    }

}
