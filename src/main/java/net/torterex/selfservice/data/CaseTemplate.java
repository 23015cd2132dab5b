/*
 * Template from which cases are created, holding subject, description, category, time limit,
 * visibility flags, secondary-form settings and an optional hook class name. New templates take
 * their defaults from the no-argument constructor, and stored ones come from the ResultSet
 * constructor, which leaves categoryName and secondaryReferences for the caller to fill.
 * getCaseProcessHookIn loads the named class through reflection and creates it, and getXml renders
 * the template under a "casetemplate" root.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.ICaseProcessHookIn;
import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class CaseTemplate extends BaseDocument {

	private String subject;
    private String description;
    private String categoryId;
    /**
     * Not read from the row; it is set through setCategoryName and used only by getXml, as CDATA.
     */
    private String categoryName;
    private int timeLimitInDays;
    private boolean isSystemTemplate;
    private boolean isVisible;
    private boolean isVisibleInDefaultView;
    private String customClass;

    protected boolean isSecondaryEnabled = false;
    /**
     * New templates default to CREATE_AND_LINK; the ResultSet constructor replaces this with the
     * value converted from sec_handle.
     */
    protected FormTemplate.SecondaryCaseHandling secondaryHandling = FormTemplate.SecondaryCaseHandling.CREATE_AND_LINK;
    /**
     * Secondary form references of the template.
     */
    protected List<SecondaryForm> secondaryReferences = new ArrayList<SecondaryForm>();


	/**
	 * New templates are visible and shown in the default view, are not system templates, and have
	 * a time limit of 0.
	 */
	public CaseTemplate() {
        timeLimitInDays = 0;
        this.isSystemTemplate = false;
        this.isVisible = true;
        this.isVisibleInDefaultView = true;
	}

    /**
     * Each flag is true only when its column holds 1; any other integer reads as false.
     */
    public CaseTemplate(ResultSet rs) throws SQLException {
        super(rs);

        documentId = rs.getString("casetemplate_id");
        subject = rs.getString("subject");
        description = rs.getString("description");
        categoryId = rs.getString("category_id");
        timeLimitInDays = rs.getInt("timelimit");
        isVisible = rs.getInt("is_visible") == 1;
        isSystemTemplate = rs.getInt("is_system") == 1;
        isVisibleInDefaultView = rs.getInt("is_inview") == 1;
        isSecondaryEnabled = rs.getInt("is_secondary") == 1;
        secondaryHandling = FormTemplate.SecondaryCaseHandling.of(rs.getInt("sec_handle"));
        customClass = rs.getString("customclass");
        
    }

	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public int getTimeLimitInDays() {
		return timeLimitInDays;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

    public boolean isVisibleInDefaultView() {
		return isVisibleInDefaultView;
	}

	public void setVisibleInDefaultView(boolean isVisibleInDefaultView) {
		this.isVisibleInDefaultView = isVisibleInDefaultView;
	}

	public void setTimeLimitInDays(int timeLimitInDays) {
		this.timeLimitInDays = timeLimitInDays;
	}

    

	public boolean isSystemTemplate() {
		return isSystemTemplate;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setSystemTemplate(boolean isSystemTemplate) {
		this.isSystemTemplate = isSystemTemplate;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isSecondaryEnabled() {
		return isSecondaryEnabled;
	}

	public void setSecondaryEnabled(boolean isSecondaryEnabled) {
		this.isSecondaryEnabled = isSecondaryEnabled;
	}

	public FormTemplate.SecondaryCaseHandling getSecondaryHandling() {
		return secondaryHandling;
	}

	public void setSecondaryHandling(
			FormTemplate.SecondaryCaseHandling secondaryHandling) {
		this.secondaryHandling = secondaryHandling;
	}

	public List<SecondaryForm> getSecondaryReferences() {
		return secondaryReferences;
	}

    public String getCustomClass() {
        return customClass;
    }

    public void setCustomClass(String customClass) {
        this.customClass = customClass;
    }

    @JsonIgnore
	@JsonbTransient
    public ICaseProcessHookIn getCaseProcessHookIn() throws RuntimeException {
        try {
            if(customClass == null)
                return null;
            String className = customClass;
            if(className == null || "".equals(className))
                return null;
            
            Object o = Class.forName(className).newInstance();
            // A class that loads but does not implement ICaseProcessHookIn yields null rather than
            // an error.
            if(!(o instanceof ICaseProcessHookIn))
                return null;
            return (ICaseProcessHookIn) o;
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

	
	@Override
	@JsonIgnore
	@JsonbTransient
    public Element getXml() {
        Element el = super.getBaseXml("casetemplate");

        Dom4JUtil.addElement(el, "subject", subject);
        // Description and category are written as CDATA, so markup in them is not parsed as XML.
        Dom4JUtil.addCDATAElement(el, "description", description);
        Dom4JUtil.addElement(el, "timelimit", String.valueOf(timeLimitInDays));
        Dom4JUtil.addElement(el, "visible", String.valueOf(isVisible));
        Dom4JUtil.addElement(el, "system", String.valueOf(isSystemTemplate));
        Dom4JUtil.addElement(el, "inview", String.valueOf(isVisibleInDefaultView));
        Dom4JUtil.addElement(el, "customclass", customClass);
        Dom4JUtil.addCDATAElement(el, "category", categoryName);

        Dom4JUtil.addElement(el, "is_secondary", String.valueOf(isSecondaryEnabled));
        // The secondary element is written only when secondary forms are enabled. Each reference
        // becomes one "applications" element with the template id as attribute and the template
        // name as text; an empty reference list leaves an empty "secondary" element.
        if(isSecondaryEnabled) {
            Element elSec = el.addElement("secondary");
            for(SecondaryForm sf : secondaryReferences) {
                Element elForms = elSec.addElement("applications");
                elForms.addAttribute("id",sf.getTemplateId());
                elForms.setText(sf.getTemplateName());
            }
        }
        

        return el;
    }
	
	

}
