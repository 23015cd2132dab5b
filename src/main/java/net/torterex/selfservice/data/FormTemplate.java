/*
 * Holds the shared state of a form template: descriptive text, a validity window, display and
 * behaviour flags, template files, guidances, translations, organizations with their link tokens,
 * and secondary form references. Concrete subclasses supply rendering, query processing and
 * validation. A database row is read by loadInstance. The lists and the link map are handed out as
 * live collections that callers fill directly. getBaseXml turns the whole state into a dom4j
 * element whose attributes and children depend on the flags and dates, while extendedData's custom
 * class name is instantiated by reflection for the hook and query accessors.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.IFormCaseProcessHookIn;
import net.torterex.selfservice.IFormQuery;
import net.torterex.selfservice.IFormTemplateRenderer;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

/**
 * Jackson writes and reads the concrete subclass under a "_type" property holding the registered
 * name, so only the two subclasses listed below can be rebuilt from JSON; the post-send filter
 * property is ignored by Jackson in both directions.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "_type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = GoProFormTemplate.class, name = "GoProFormTemplate"), 
    @JsonSubTypes.Type(value = LotusFormTemplate.class, name = "LotusFormTemplate") 
})
@JsonIgnoreProperties("isPostSendUsingViewFilter")
public abstract class FormTemplate extends BaseDocument {
  
  // Audience restriction stored as an integer in the restriction column; of maps 0, 1 and 2 back
  // to constants and returns null for any other code, e.g. of(7) is null.
  public static enum Restriction {
    NONE(0), INDIVIDUAL(1), CONTACT(2);
    private int code;
    Restriction(int c) { this.code = c; }
    public int getCode() { return this.code; } 
    public static Restriction of(int code) {
      switch (code) {
        case 0: return NONE;
        case 1: return INDIVIDUAL;
        case 2: return CONTACT;
        default: return null;
      }
    }
  }
  
  // Handling mode stored in the sec_handle column; of maps 0 and 1 to constants and returns null
  // for any other code.
  public static enum  SecondaryCaseHandling {
    CREATE_AND_LINK(0), RESPONSE(1);
    private int code;
    SecondaryCaseHandling(int c) { code = c; }
    public int getCode() { return code; }
    public static SecondaryCaseHandling of(int code) {
      switch (code) {
        case 0: return CREATE_AND_LINK;
        case 1: return RESPONSE;
        default: return null;
      }
    }
  }
  
  protected String subject;
  protected String description;
  protected String category;
  // Validity bounds in epoch milliseconds; 0 means unset, and the window only counts when both are
  // positive.
  protected long dateValidTo;
  protected long dateValidFrom;
  protected double schemaVersion;
  protected boolean isVisible = true;
  protected boolean isMemoVisible = true;
  protected boolean isAttachmentVisible = true;
  protected boolean isResendEnabled = false;
  protected boolean isSignatureRequired = false;
  protected boolean isPersonalSensitive = false;
  protected String resendStatusId = null;
  protected String messageTemplateId = null;
  // Starts as NONE, but loadInstance sets null for an unknown code; getBaseXml then skips the
  // restriction element.
  protected Restriction restriction = Restriction.NONE;
  protected FormTemplateExtras extendedData = null;
  // The getters return these lists themselves rather than copies, so callers add items directly;
  // getBaseXml writes a section only for a non-empty list.
  protected List<FormTemplateFile> templateFiles = new ArrayList<FormTemplateFile>();
  protected List<FormGuidance> guidances = new ArrayList<FormGuidance>();
  protected List<FormTranslation> translations = new ArrayList<FormTranslation>();
  // Set only through setLanguage and read only by getBaseXml, which writes it as the root's
  // language attribute when non-null.
  private String language = null;
  protected List<Organization> organizations = new ArrayList<Organization>();
  // Keys are organization ids and values are link tokens; getOrganizationByLinkToken reads it in
  // reverse.
  protected Map<String, String> linkMap = new HashMap<String, String>();
  protected boolean isFreeToSend = true;
  protected boolean isPostSendUsingViewFilter = false;
  protected boolean isSecondaryEnabled = false;
  protected SecondaryCaseHandling secondaryHandling = SecondaryCaseHandling.CREATE_AND_LINK;
  protected List<SecondaryForm> secondaryReferences = new ArrayList<SecondaryForm>();
  
  public FormTemplate() {
    super();
  }
  
  public FormTemplate(ResultSet rs) throws SQLException {
    super(rs);
  }
  
  @JsonIgnore
  @JsonbTransient
  public abstract IFormTemplateRenderer getFormRenderEngine();
  
  @JsonIgnore
  @JsonbTransient
  public abstract IFormQuery getFormQueryProcessor();
  
  @JsonIgnore
  @JsonbTransient  
  public abstract boolean validate()  throws FormTemplateException;
  
  // Fills fields from a row using the column names below. Integer flags are true only for the
  // value 1, so 0, 2 or SQL NULL (read as 0) give false. Validity dates are copied only when both
  // timestamps are non-null; otherwise the fields keep their current values, 0 on a fresh object.
  // The created and modified columns must be non-null, since getTime is called on them directly.
  // Unknown restriction or sec_handle codes leave those fields null.
  public void loadInstance(ResultSet rs) throws SQLException {
    documentId = rs.getString("template_id");
    subject = rs.getString("subject");
    description = rs.getString("description");
    category = rs.getString("category");
    isVisible = (rs.getInt("is_visible")==1);
    isMemoVisible = (rs.getInt("is_memos")==1);
    isAttachmentVisible = (rs.getInt("is_attachments")==1);
    isPostSendUsingViewFilter = (rs.getInt("is_postsendfilter")==1);
    isResendEnabled = (rs.getInt("is_resend")==1);
    isSignatureRequired = (rs.getInt("is_signature")==1);
    isPersonalSensitive = (rs.getInt("is_sensitive")==1);
    resendStatusId = rs.getString("resendstatus_id");
    messageTemplateId = rs.getString("message_id");
    Timestamp tsValidFrom = rs.getTimestamp("valid_from");
    Timestamp tsValidTo = rs.getTimestamp("valid_to");
    if (tsValidFrom != null && tsValidTo != null) {
      dateValidFrom = tsValidFrom.getTime();
      dateValidTo = tsValidTo.getTime();
    }
    isDeleted = (rs.getInt("is_deleted")==1);
    dateCreated = rs.getTimestamp("created").getTime();
    dateModified = rs.getTimestamp("modified").getTime();
    restriction = Restriction.of(rs.getInt("restriction"));
    schemaVersion = rs.getDouble("version");
    isSecondaryEnabled = (rs.getInt("is_secondary")==1);
    secondaryHandling = SecondaryCaseHandling.of(rs.getInt("sec_handle"));
  }
  
  /**
   * @return the subject
   */
  public String getSubject() {
    return subject;
  }

  /**
   * @param subject the subject to set
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * @return the category
   */
  public String getCategory() {
    return category;
  }

  /**
   * @param category the category to set
   */
  public void setCategory(String category) {
    this.category = category;
  }
  
  /**
   * @return the dateValidTo
   */
  public long getDateValidTo() {
    return dateValidTo;
  }

  /**
   * @param dateValidTo the dateValidTo to set
   */
  public void setDateValidTo(long dateValidTo) {
    this.dateValidTo = dateValidTo;
  }

  /**
   * @return the dateValidFrom
   */
  public long getDateValidFrom() {
    return dateValidFrom;
  }

  /**
   * @param dateValidFrom the dateValidFrom to set
   */
  public void setDateValidFrom(long dateValidFrom) {
    this.dateValidFrom = dateValidFrom;
  }
  
  /**
   * @return the isVisible
   */
  public boolean isVisible() {
    return isVisible;
  }
  
  /**
   * @param isVisible the isVisible to set
   */
  public void setVisible(boolean isVisible) {
    this.isVisible = isVisible;
  }

  /**
   * @return the isMemoVisible
   */
  public boolean isMemoVisible() {
    return isMemoVisible;
  }
  
  /**
   * @param isMemoVisible the isMemoVisible to set
   */
  public void setMemoVisible(boolean isMemoVisible) {
    this.isMemoVisible = isMemoVisible;
  }

  /**
   * @return the isAttachmentVisible
   */
  public boolean isAttachmentVisible() {
    return isAttachmentVisible;
  }

  /**
   * @param isAttachmentVisible the isAttachmentVisible to set
   */
  public void setAttachmentVisible(boolean isAttachmentVisible) {
    this.isAttachmentVisible = isAttachmentVisible;
  }
  
  /**
   * @return is_sensitive
   */
  public boolean isPersonalSensitive() {
    return isPersonalSensitive;
  }

  /**
   * @param isPersonalSensitive set is_sensitive
   */
  public void setPersonalSensitive(boolean isPersonalSensitive) {
    this.isPersonalSensitive = isPersonalSensitive;
  }
  
  /**
   * @return schema version
   */
  public double getSchemaVersion() {
    return schemaVersion;
  }
  
  /**
   * @param version the schema version to set
   */
  public void setSchemaVersion(double version) {
    this.schemaVersion = version;
  }
  
  /**
   * @return the templateFiles
   */
  public List<FormTemplateFile> getTemplateFiles() {
    return templateFiles;
  }
  
  // Linear search that returns the first file whose tag equals the argument, or null when none
  // matches; once validateBaseData has passed, at most one file can carry a given tag.
  public FormTemplateFile getFormTemplateFile(FormTemplateFile.Tag tag) {
    for (FormTemplateFile ff : this.templateFiles) {
      if (ff.getTag().equals(tag)) {
        return ff;
      }
    }
    return null;
  }

  // Same first-match search, keyed on the file id; null when no file has that id.
  public FormTemplateFile getFormTemplateFile(String fileId) {
    for (FormTemplateFile ff : this.templateFiles) {
      if (ff.getId().equals(fileId)) {
        return ff;
      }
    }
    return null;
  }

  /**
   * @param templateFiles the templateFiles to set
   */
  public void setTemplateFiles(List<FormTemplateFile> templateFiles) {
    this.templateFiles = templateFiles;
  }
  
  /**
   * @return the organizations
   */
  public List<Organization> getOrganizations() {
    return organizations;
  }
  
  // Builds a new set on each call, so changing it leaves organizations untouched, and duplicate
  // ids collapse to one entry.
  public Set<String> getOrganizationIds() {
    Set<String> set = new HashSet<String>();
    for (Organization o : this.organizations) {
      set.add(o.getId());
    }
    return set;
  }
  
  /**
   * @return the linkMap
   */
  public Map<String, String> getLinkMap() {
    return linkMap;
  }
  
  // Reverse lookup: scans the link map for an entry whose token equals the argument, then searches
  // organizations for that entry's id. If the id has no organization, the scan moves on to later
  // map entries. A null token or no match returns null. Cost grows with map size times
  // organization count.
  public Organization getOrganizationByLinkToken(String token) {
    if (token != null) {
      for (String organizationId : this.linkMap.keySet()) {
        if (this.linkMap.get(organizationId).equals(token)) {
          for (Organization o : this.organizations) {
            if (o.getId().equals(organizationId)) {
              return o;
            }
          }
        }
      }
    }
    return null;
  }
  
  // Direct lookup by organization id; null when the id has no token.
  public String getLinkToken(String organizationId) {
    return this.linkMap.get(organizationId);
  }
  
  /**
   * @return isFreeToSend
   */
  public boolean isFreeToSend() {
    return isFreeToSend;
  }
  
  /**
   * @param isFreeToSend set isFreeToSend
   */
  public void setFreeToSend(boolean isFreeToSend) {
    this.isFreeToSend = isFreeToSend;
  }
  
  /**
   * @return is_resend
   */
  public boolean isResendEnabled() {
    return isResendEnabled;
  }

  /**
   * @param isResendEnabled set is_resend
   */
  public void setResendEnabled(boolean isResendEnabled) {
    this.isResendEnabled = isResendEnabled;
  }

  /**
   * @return is_signature
   */
  public boolean isSignatureRequired() {
    return isSignatureRequired;
  }

  /**
   * @param isSignatureRequired set is_signature
   */
  public void setSignatureRequired(boolean isSignatureRequired) {
    this.isSignatureRequired = isSignatureRequired;
  }
  
  /**
   * @return resendstatus_id
   */
  public String getResendStatusId() {
    return resendStatusId;
  }

  /**
   * @param resendStatusId set resendstatus_id
   */
  public void setResendStatusId(String resendStatusId) {
    this.resendStatusId = resendStatusId;
  }

  /**
   * @return message_id
   */
  public String getMessageTemplateId() {
    return messageTemplateId;
  }

  /**
   * @param messageTemplateId set message_id
   */
  public void setMessageTemplateId(String messageTemplateId) {
    this.messageTemplateId = messageTemplateId;
  }
  
  /**
   * @return restriction
   */
  public Restriction getRestriction() {
    return restriction;
  }
  
  /**
   * @param restriction set restriction
   */
  public void setRestriction(Restriction restriction) {
    this.restriction = restriction;
  }
  
  /**
   * @return is_secondary
   */
  public boolean isSecondaryEnabled() {
    return isSecondaryEnabled;
  }
  
  /**
   * @param isSecondaryEnabled set is_secondary
   */
  public void setSecondaryEnabled(boolean isSecondaryEnabled) {
    this.isSecondaryEnabled = isSecondaryEnabled;
  }
  
  /**
   * @return secondaryReferences
   */
  public List<SecondaryForm> getSecondaryReferences() {
    return secondaryReferences;
  }
  
  /**
   * @return sec_handle
   */
  public SecondaryCaseHandling getSecondaryHandling() {
    return secondaryHandling;
  }
  
  /**
   * @param secondaryHandling set secondaryHandling
   */
  public void setSecondaryHandling(SecondaryCaseHandling secondaryHandling) {
    this.secondaryHandling = secondaryHandling;
  }

  /**
   * @return is_postsendfilter
   */
  public boolean isPostSendUsingViewFilter() {
    return isPostSendUsingViewFilter;
  }
  
  /**
   * @param isPostSendUsingViewFilter set is_postsendfilter
   */
  public void setPostSendUsingViewFilter(boolean isPostSendUsingViewFilter) {
    this.isPostSendUsingViewFilter = isPostSendUsingViewFilter;
  }

  /**
   * @return the guidances
   */
  public List<FormGuidance> getGuidances() {
    return guidances;
  }

  /**
   * @return formTranslations
   */
  public List<FormTranslation> getTranslations() {
    return translations;
  }
  
  // True only when both bounds are positive; e.g. from=0, to=1000 counts as unrestricted here,
  // although validateBaseData rejects that pair.
  public final boolean isDateRestricted() {
    return (dateValidTo > 0 && dateValidFrom > 0);
  }
  
  // Compares the current time strictly against both bounds, so exactly dateValidFrom or
  // dateValidTo counts as outside; e.g. from=100, to=200 accepts 101 through 199. Without a date
  // restriction, every moment is within.
  public final boolean isWithinDateRestriction() {
    if (isDateRestricted()) {
      long now = (new Date()).getTime();
      if (now > dateValidFrom && now < dateValidTo) {
        return true;
      }
      return false;
    }
    else {
      return true;
    }
  }
  
  public void  setLanguage(String currentLanguage) {
    this.language = currentLanguage;
  }
  
  /**
   * @return the extendedData
   */
  public FormTemplateExtras getExtendedData() {
    return extendedData;
  }

  /**
   * @param extendedData the extendedData to set
   */
  public void setExtendedData(FormTemplateExtras extendedData) {
    this.extendedData = extendedData;
  }

  // Adds the subclass's simple name and the schema version as attributes, then writes each flag as
  // "true"/"false" text. The deadline attribute holds raw milliseconds, while valid_from and
  // valid_to are formatted text. is_expired reflects the clock at call time, so the same template
  // can serialize differently later.
  @Override
  @JsonbTransient
  protected Element getBaseXml(String rootName) {
    
    Element el = super.getBaseXml(rootName);
    el.addAttribute("type", this.getClass().getSimpleName());
    el.addAttribute("version", String.valueOf(this.schemaVersion));
    
    if (this.isDateRestricted()) {
      el.addAttribute("expires", "true");
      el.addAttribute("deadline", String.valueOf(this.dateValidTo));
    }
    else {
      el.addAttribute("expires", "false");
    }
    if (this.language != null) {
      el.addAttribute("language", this.language);
    }
    Dom4JUtil.addElement(el, "subject", this.subject);
    Dom4JUtil.addCDATAElement(el, "description", this.description);
    Dom4JUtil.addElement(el, "category", this.category);
    Dom4JUtil.addElement(el, "is_visible", String.valueOf(this.isVisible));
    Dom4JUtil.addElement(el, "is_memos", String.valueOf(this.isMemoVisible));
    Dom4JUtil.addElement(el, "is_attachments", String.valueOf(this.isAttachmentVisible));
    Dom4JUtil.addElement(el, "is_free", String.valueOf(this.isFreeToSend));
    Dom4JUtil.addElement(el, "is_postsendfilter", String.valueOf(this.isPostSendUsingViewFilter));
    Dom4JUtil.addElement(el, "is_resend", String.valueOf(this.isResendEnabled));
    Dom4JUtil.addElement(el, "is_sensitive", String.valueOf(this.isPersonalSensitive));
    Dom4JUtil.addElement(el, "is_signature", String.valueOf(this.isSignatureRequired));
    Dom4JUtil.addElement(el, "is_secondary", String.valueOf(this.isSecondaryEnabled));
    // Each reference becomes an applications child with the template id as attribute and its name
    // as text; nothing is written while the flag is off, whatever the list holds.
    if (isSecondaryEnabled) {
      Element elSec = el.addElement("secondary");
      for (SecondaryForm sf : secondaryReferences) {
        Element elForms = elSec.addElement("applications");
        elForms.addAttribute("id", sf.getTemplateId());
        elForms.setText(sf.getTemplateName());
      }
    }
    // The resend status appears only together with enabled resending and a value that
    // StringUtil.isValid accepts.
    if (isResendEnabled && StringUtil.isValid(resendStatusId)) {
      Dom4JUtil.addElement(el, "resendstatus_id", this.resendStatusId);
    }
    if (restriction != null) {
      Dom4JUtil.addElement(el, "restriction", restriction.toString());
    }
    if (this.isDateRestricted()) {
      Dom4JUtil.addElement(el, "is_expired", String.valueOf(!this.isWithinDateRestriction()));
      // DateFormat.format receives the long boxed as a Number and treats it as epoch milliseconds.
      DateFormat df = LocaleUtil.getTimeFormat();
      Dom4JUtil.addElement(el, "valid_from", df.format(this.dateValidFrom));
      Dom4JUtil.addElement(el, "valid_to", df.format(this.dateValidTo));
    }
    if (extendedData != null) {
      // The extras arrive as their own "extras" element, added as a single child.
      el.add(extendedData.getXml());
    }
    if (templateFiles.size() > 0) {
      Element elTemplates = el.addElement("formfiles");
      for (FormTemplateFile ff : templateFiles) {
        elTemplates.add(ff.getXml());
      }
    }
    if (guidances.size() > 0) {
      Element elGuidance = el.addElement("guidances");
      for (FormGuidance fg : guidances) {
        elGuidance.add(fg.getXml());
      }
    }
    if (translations.size() > 0) {
      Element elTranslation = el.addElement("translations");
      for (FormTranslation trans : translations) {
        elTranslation.add(trans.getXml());
      }
    }
    // Walks the tokens and resolves each back to its organization; tokens with no matching
    // organization are skipped, so the mapping element can end up with no links.
    if (linkMap.size() > 0 && organizations.size() > 0) {
      Element elLinks = el.addElement("mapping");
      for (String key : linkMap.values()) {
        Organization o = getOrganizationByLinkToken(key);
        if (o != null) {
          Element elLink = elLinks.addElement("link");
          elLink.addAttribute("organization", o.getSubject());
          elLink.addAttribute("link", key);
          elLink.addAttribute("id", o.getId());
        }
      }
    }
    return el;
  }

  // Dates must be both zero or both positive with from not after to. For example, from=0, to=500
  // throws the "both dates" message, from=500, to=100 throws the ordering message, and equal
  // bounds pass. Each template file must then have non-empty content, a tag and a type, checked in
  // that order, with unique tags; the first problem stops validation with a FormTemplateException.
  protected final void validateBaseData() throws FormTemplateException {
    if ((dateValidFrom == 0 && dateValidTo == 0) || isDateRestricted()) {
      if (isDateRestricted() && dateValidFrom > dateValidTo) {
        throw new FormTemplateException("Date from must be less than date to.");
      }
    }
    else {
      throw new FormTemplateException("Both dates valid From and valid To must be defined, or leave both empty.");
    }
    Set<FormTemplateFile.Tag> checkSet = new HashSet<FormTemplateFile.Tag>();
    for (FormTemplateFile ff : this.templateFiles) {
      if (ff.getStream() == null || ff.getStream().length == 0) {
        throw new FormTemplateException("Formtemplate stream is missing");
      }
      if (ff.getTag() == null) {
        throw new FormTemplateException("Formtemplate Tag is missing");
      }
      if (ff.getType() == null) {
        throw new FormTemplateException("Formtemplate Type is missing");
      }
      // The tag has already been null-checked before it reaches the set; a second file with a tag
      // already seen throws.
      if (!checkSet.contains(ff.getTag())) {
        checkSet.add(ff.getTag());
      }
      else {
        throw new FormTemplateException("Only one Tag of each type is allowed. Duplicate tag found: " + ff.getTag().toString());
      }
    }
  }

  // First guidance whose id equals guidanceId, or null.
  public FormGuidance getGuidance(String guidanceId) {
    for (FormGuidance fg : guidances) {
      if (fg.getId().equals(guidanceId)) {
        return fg;
      }
    }
    return null; 
  }

  // Creates an instance of the class named by extendedData's custom class on every call, so each
  // call yields a fresh object. Returns null when there are no extras, the name is null or empty,
  // or the class does not implement IFormCaseProcessHookIn. A missing class or failed
  // instantiation is rethrown wrapped in an unchecked RuntimeException.
  @JsonIgnore
  @JsonbTransient
  public IFormCaseProcessHookIn getFormCaseProcessHookIn() throws RuntimeException {
    try {
      if (extendedData == null) {
        return null;
      }
      String className = extendedData.getCustomClass();
      if (className == null || "".equals(className)) {
        return null;
      }
      // Class.newInstance needs an accessible no-argument constructor and passes on any exception
      // that constructor throws, unwrapped.
      Object o = Class.forName(className).newInstance();
      if (!(o instanceof IFormCaseProcessHookIn)) {
        return null;
      }
      return (IFormCaseProcessHookIn) o;
    } 
    catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    } 
    catch (InstantiationException ex) {
      throw new RuntimeException(ex);
    } 
    catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }    
  }

  // Reads the same custom class name as getFormCaseProcessHookIn, so one class can act as both
  // hook and query processor, with a separate instance per call. Returns null unless the class
  // implements IFormQuery; it is protected and final, for use by subclasses.
  @JsonIgnore
  @JsonbTransient
  protected final IFormQuery getCustomFormQueryClass() throws RuntimeException {
    try {
      if (extendedData == null) {
        return null;
      }
      String className = extendedData.getCustomClass();
      if (className == null || "".equals(className)) {
        return null;
      }
      Object o = Class.forName(className).newInstance();
      if (!(o instanceof IFormQuery)) {
        return null;
      }
      return (IFormQuery) o;
    } 
    catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    } 
    catch (InstantiationException ex) {
      throw new RuntimeException(ex);
    } 
    catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }    
    
  }


}
