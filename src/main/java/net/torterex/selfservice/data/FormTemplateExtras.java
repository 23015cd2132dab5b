/*
 * Holds optional per-template settings: stylesheet and script paths, a custom class name, target
 * group, agent and alias values, a required attachment count, a fee amount and currency, and the
 * PDF layout type. Values come from a database row or the setters. FormTemplate keeps one instance
 * as extendedData, adds the element from getXml to its own XML, and instantiates customClass
 * reflectively for its hook and query accessors.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Extended data of a form template
 */
public class FormTemplateExtras {
  
  /**
   * PDF layout choice, parsed from the pdftype column by exact constant name; SINGLE is the
   * default.
   */
  public static enum XSLFoType {
    SINGLE, DOUBLE
  }
  
  private String targetGroupId;
  private String goproAgent;
  private String goproAlias;
  private String javascriptFilePath;
  private String cssFilePath;
  /**
   * Read from filecount; JDBC getInt gives 0 for SQL NULL, the same as this default.
   */
  private int requiredAttachmentCount = 0;
  /**
   * Fully qualified class name that FormTemplate loads by reflection; null or empty means no
   * custom hook or query class.
   */
  private String customClass;
  private boolean goproSubject = false;
  /**
   * Neither filled from the row nor written by getXml; reached only through its getter and setter.
   */
  private LinkedList<StatusListItem> caseStatusList = new LinkedList<StatusListItem>();
  /**
   * SQL NULL reads as 0 here, and getXml always writes the amount, e.g. "0.0" when no fee is set.
   */
  private double formFeeAmount = 0;
  private String formFeeCurrency;
  private XSLFoType pdfFoType = XSLFoType.SINGLE;
  
  public FormTemplateExtras() {
    this.pdfFoType = XSLFoType.SINGLE;
  }
  
  /**
   * Reads each column by name; gopro_subject is true only for the value 1.
   */
  public FormTemplateExtras(ResultSet rs) throws SQLException {
    cssFilePath = rs.getString("cssfile");
    customClass = rs.getString("customclass");
    javascriptFilePath = rs.getString("jscript");
    goproAgent = rs.getString("gopro_agent");
    goproAlias = rs.getString("gopro_alias");
    goproSubject = (rs.getInt("gopro_subject")==1);
    requiredAttachmentCount = rs.getInt("filecount");
    formFeeAmount = rs.getDouble("fee_amount");
    formFeeCurrency = rs.getString("fee_currency");
    targetGroupId = rs.getString("targetgroup_id");
    try {
      // valueOf needs the exact constant name. A NULL column raises NullPointerException and an
      // unknown or differently cased name raises IllegalArgumentException; both are caught, so
      // pdfFoType keeps its SINGLE initializer.
      pdfFoType = XSLFoType.valueOf(rs.getString("pdftype"));
    } 
    catch (Exception ex) {
      // valueOf throws exception
    }
  }

  /**
   * @return the targetGroupId
   */
  public String getTargetGroupId() {
    return targetGroupId;
  }

  /**
   * @param targetGroupId the targetGroupId to set
   */
  public void setTargetGroupId(String targetGroupId) {
    this.targetGroupId = targetGroupId;
  }
    
  /**
   * @return the cssFilePath
   */
  public String getCssFilePath() {
    return cssFilePath;
  }

  /**
   * @param cssFilePath the cssFilePath to set
   */
  public void setCssFilePath(String cssFilePath) {
    this.cssFilePath = cssFilePath;
  }

  /**
   * @return the javascriptFilePath
   */
  public final String getJavascriptFilePath() {
    return javascriptFilePath;
  }

  /**
   * @param javascriptFilePath the javascriptFilePath to set
   */
  public final void setJavascriptFilePath(String javascriptFilePath) {
    this.javascriptFilePath = javascriptFilePath;
  }
  
  /**
   * @return the goproAgent
   */
  public String getGoproAgent() {
    return goproAgent;
  }

  /**
   * @param goproAgent the goproAgent to set
   */
  public void setGoproAgent(String goproAgent) {
    this.goproAgent = goproAgent;
  }

  /**
   * @return the goproAlias
   */
  public String getGoproAlias() {
    return goproAlias;
  }

  /**
   * @param goproAlias the goproAlias to set
   */
  public void setGoproAlias(String goproAlias) {
    this.goproAlias = goproAlias;
  }
  
  /**
   * @return goproSubject
   */
  public boolean isGoproSubject() {
    return goproSubject;
  }
  
  /**
   * @param goproSubject set goproSubject
   */
  public void setGoproSubject(boolean goproSubject) {
    this.goproSubject = goproSubject;
  }
  
  /**
   * @return formFeeAmount
   */
  public double getFormFeeAmount() {
    return formFeeAmount;
  }
  
  /**
   * @param formFeeAmount set formFeeAmount
   */
  public void setFormFeeAmount(double formFeeAmount) {
    this.formFeeAmount = formFeeAmount;
  }
  
  /**
   * @return formFeeCurrency
   */
  public String getFormFeeCurrency() {
    return formFeeCurrency;
  }
  
  /**
   * @param formFeeCurrency set formFeeCurrency
   */
  public void setFormFeeCurrency(String formFeeCurrency) {
    this.formFeeCurrency = formFeeCurrency;
  }

  /**
   * @return the requiredAttachmentCount
   */
  public int getRequiredAttachmentCount() {
    return requiredAttachmentCount;
  }

  /**
   * @param requiredAttachmentCount the requiredAttachmentCount to set
   */
  public void setRequiredAttachmentCount(int requiredAttachmentCount) {
    this.requiredAttachmentCount = requiredAttachmentCount;
  }

  /**
   * @return the customClass
   */
  public String getCustomClass() {
    return customClass;
  }

  /**
   * @param customClass the customClass to set
   */
  public void setCustomClass(String customClass) {
    this.customClass = customClass;
  }
  
  /**
   * @return the pdf Foformat (FoType)
   */
  public XSLFoType getPdfFoType() {
    return pdfFoType;
  }

  /**
   * @param pdfFoType set the pdf format
   */
  public void setPdfFoType(XSLFoType pdfFoType) {
    this.pdfFoType = pdfFoType;
  }

  public LinkedList<StatusListItem> getCaseStatusList() {
    return caseStatusList;
  }

  public void setCaseStatusList(LinkedList<StatusListItem> caseStatusList) {
    this.caseStatusList = caseStatusList;
  }

  /**
   * Builds a detached extras element for FormTemplate.getBaseXml to attach. Count and amount are
   * always written, while feecurrency and pdftype are skipped when null; pdftype can only be null
   * after setPdfFoType(null). goproSubject and caseStatusList are not written.
   */
  @JsonbTransient
  @JsonIgnore
  public Element getXml() {
    Element el = DocumentHelper.createElement("extras");
    Dom4JUtil.addCDATAElement(el, "csspath", this.cssFilePath);
    Dom4JUtil.addElement(el, "customclass", this.customClass);
    Dom4JUtil.addCDATAElement(el, "javascript", this.javascriptFilePath);
    Dom4JUtil.addElement(el, "targetgroup_id", this.targetGroupId);
    Dom4JUtil.addElement(el, "agent", this.goproAgent);
    Dom4JUtil.addElement(el, "alias", this.goproAlias);
    Dom4JUtil.addElement(el, "filecount", String.valueOf(this.requiredAttachmentCount));
    Dom4JUtil.addElement(el, "feeamount", String.valueOf(this.formFeeAmount));
    if (formFeeCurrency != null) {
      Dom4JUtil.addElement(el, "feecurrency", String.valueOf(this.formFeeCurrency));
    }
    if (this.pdfFoType != null) {
      Dom4JUtil.addElement(el, "pdftype", this.pdfFoType.toString());
    }
    return el;
  }
  
}
