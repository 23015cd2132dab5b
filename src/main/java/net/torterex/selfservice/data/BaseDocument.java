/*
 * Abstract base for persisted documents, holding the id, deleted flag, creation and modification
 * times in epoch milliseconds, a metadata list and an in-memory dirty flag. A subclass is filled
 * either by the no-argument constructor, which stamps both times with the current time, or by the
 * ResultSet constructor, which reads the shared columns; the shown subclasses then assign
 * documentId from their own id column. Each subclass renders itself through getXml, which starts
 * from getBaseXml and can add access-control entries through setACLXml. compareTo orders documents
 * newest first.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

// Polymorphic JSON (de)serialization by the "_type" property
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "_type",
        visible = true
)

@JsonSubTypes({
        // A "_type" value missing from this list is not resolved to a class, so a new document
        // kind needs an entry here for Jackson to read it polymorphically.
        @JsonSubTypes.Type(value = Announcement.class, name = "Announcement"),
        @JsonSubTypes.Type(value = BaseCase.class, name = "BaseCase"),
        @JsonSubTypes.Type(value = CaseTemplate.class, name = "CaseTemplate"),
        @JsonSubTypes.Type(value = Company.class, name = "Company"),
        @JsonSubTypes.Type(value = ConfigEntry.class, name = "ConfigEntry"),
        @JsonSubTypes.Type(value = FormTemplate.class, name = "FormTemplate"),
        @JsonSubTypes.Type(value = FormTemplateFile.class, name = "FormTemplateFile"),
        @JsonSubTypes.Type(value = TargetGroup.class, name = "TargetGroup")
})


public abstract class BaseDocument implements Comparable<BaseDocument> {
	// Neither constructor sets this; the subclass constructors assign it from their own id column.
	protected String documentId;
	protected boolean isDeleted;
	// Epoch milliseconds from Date.getTime or a JDBC Timestamp, written raw as XML attributes and
	// formatted as child elements.
	protected long dateCreated;
	protected long dateModified;
	// Left out of JSON; Contact.setEmail raises it when the email changes.
	@JsonIgnore
	protected boolean isDirty = false;

    // Starts as an empty non-null list and is not filled by the ResultSet constructor.
    protected List<MetaData> metadata = new ArrayList<>();

    protected BaseDocument() {
        isDeleted = false;
        // New documents get identical created and modified values, taken from one clock reading.
        dateCreated = new Date().getTime();
        dateModified = dateCreated;
	}

    // Only is_deleted equal to 1 counts as deleted; created and modified must be non-null, since
    // getTimestamp returns null for SQL NULL and getTime would then throw.
    protected BaseDocument(ResultSet rs) throws SQLException {
        isDeleted = rs.getInt("is_deleted") == 1;
        dateCreated = rs.getTimestamp("created").getTime();
        dateModified = rs.getTimestamp("modified").getTime();
    }

	@JsonIgnore
	@JsonbTransient
    public abstract Element getXml();

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	public long getDateModified() {
		return dateModified;
	}

	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}

	public String getId() {
		return documentId;
	}

	public void setId(String documentId) {
		this.documentId = documentId;
	}

    protected boolean isDirty() {
        return isDirty;
    }

    protected void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    public List<MetaData> getMetadata() {
        return metadata;
    }

    /**
     * If metadata exists for the document then returns the MetaData object with the given key.
     * @param key
     * @return Null if no metadata exists, or does not have a metadata with the given key.
     */
    final public MetaData getMetaDataByKey(String key) {
        if(metadata == null || metadata.size() < 1)
            return null;
        
        // Returns the first entry whose key equals the argument, so later entries with a duplicate
        // key are never returned.
        for(MetaData m : metadata) {
            if(m.getKey().equals(key))
                return m;
        }
        return null;
    }

    @JsonbTransient
    protected Element getBaseXml(String rootName) {
        // The type attribute is the runtime class name, so a Case gets type "Case" under a root
        // element named "case"; times appear both as raw milliseconds and in three formats from
        // LocaleUtil.
        Element el = DocumentHelper.createElement(rootName);

        el.addAttribute("type", this.getClass().getSimpleName());
        el.addAttribute("id", documentId);
        el.addAttribute("created", String.valueOf(dateCreated));
        el.addAttribute("modified", String.valueOf(dateModified));


        el.addElement("deleted").setText(String.valueOf(isDeleted));
        el.addElement("created").setText(LocaleUtil.formatDateShort(dateCreated));
        el.addElement("created_alt").setText(LocaleUtil.formatDate(dateCreated));
        el.addElement("created_sortable").setText(LocaleUtil.formatDateAsSortable(dateCreated));
        el.addElement("modified").setText(LocaleUtil.formatDateShort(dateModified));
        el.addElement("modified_alt").setText(LocaleUtil.formatDate(dateModified));
        el.addElement("modified_sortable").setText(LocaleUtil.formatDateAsSortable(dateModified));

        // If any metadata exists, append it to the document XML.
        if(metadata.size() > 0) {
            Element elMeta = el.addElement("metadatalist");
            for(MetaData m : metadata)
                elMeta.add(m.getXml());
        }

        return el;
    }

    // Appends one element per access-control entry to parent, adding localized labels from the
    // "portal.common" bundle where that bundle has them.
    protected void setACLXml(Element parent, List<AccessControl> accessControlList) {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common");

        for(AccessControl acl : accessControlList) {
            Element elAcl = acl.getXml();
            // The key is built from the lower-cased entity type, so a type printing as GROUP looks
            // up "acl.type.group"; with no such key, no typename element is added.
            if(rb.containsKey("acl.type." + acl.getEntityType().toString().toLowerCase()))
                elAcl.addElement("typename").setText(rb.getString("acl.type." + acl.getEntityType().toString().toLowerCase()));
                
            
            // The label falls back to the number itself: mask 1 maps to the read text and 2 or 3
            // to the write text, while any other mask, say 4, or a missing key leaves "4".
            String accessText = String.valueOf(acl.getBitmask());
            if(acl.getBitmask() == 1 && rb.containsKey("acl.read"))
                accessText = rb.getString("acl.read");
            else if((acl.getBitmask() == 2 || acl.getBitmask() == 3) && rb.containsKey("acl.write"))
                accessText = rb.getString("acl.write");
            elAcl.addElement("accessmaskname").setText(accessText);
            parent.add(elAcl);
        }
    }

    @Override
    public int compareTo(BaseDocument o) {
        // Ordering is by creation time, descending: with this created at 2000 and o at 1000 the
        // result is -1, so this sorts first; equal times give 0.
        if(o.getDateCreated() < getDateCreated())
            return -1;
        if(o.getDateCreated() > getDateCreated())
            return 1;
        return 0;
    }
}
