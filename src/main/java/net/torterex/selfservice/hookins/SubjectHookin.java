/*
 * Sets the subject of a form case, and of completed-form subdocuments, from the form template and
 * the submitted form data before they are saved. For a form case, doPreSave finds the field named
 * in the constructor or by the config key namehookin.<template id>, parses the application form's
 * stored bytes as XML, and reads that field's value with an XPath query. The shape of that query
 * depends on the template's schema version. The value either replaces the template subject or is
 * appended to it after " / ", as isTemplatePrefix decides. For a completed-form subdocument, the
 * template subject becomes both its subject and its PDF file name.
 */
package net.torterex.selfservice.hookins;

import java.util.HashMap;
import java.util.Map;

import net.torterex.selfservice.IFormCaseProcessHookIn;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.HookInException;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.FormService;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;

public class SubjectHookin implements IFormCaseProcessHookIn {

    /**
     * Field whose value becomes the subject. When null it is read from config on each doPreSave
     * until a lookup returns a value, which is then kept, so later cases handled by this instance
     * reuse it even if their template ID differs.
     */
    private String fieldName = null;
    /**
     * True appends the field value to the template subject; false replaces the subject with it.
     */
    private boolean isTemplatePrefix = false;

    /**
     * With no arguments the field name comes from per-template configuration, and the value
     * replaces the subject.
     */
    public SubjectHookin()
    {
    }

    public SubjectHookin(String fieldname, boolean isTemplatePrefix)
    {
        fieldName = fieldname;
        this.isTemplatePrefix = isTemplatePrefix;
    }

    /**
     * Leaves the subject unchanged when no field name is configured, the form has no data, the
     * template is not found or the field node is missing. If the node exists but its trimmed text
     * is empty, the subject is reset to the plain template subject.
     */
    @Override
    public void doPreSave(FormCase formCase) throws HookInException {
        try {
            if (fieldName == null) {
                fieldName = SelfServiceEngine.getConfig("namehookin." + formCase.getFormtemplateId());
            }
            if (fieldName != null) {
                ApplicationForm form = formCase.getApplicationForm();
                if (form != null) {
                    byte[] data = form.getStream();
                    if (data != null && data.length > 0) {
                        Document doc = FormsUtil.createDocument(data);
                        if (doc != null) {
                            FormTemplate ft = FormService.getFormTemplate(formCase.getFormtemplateId(), false);
                            if (ft != null) {
                                Node valueNode = null;

                                // Schema 2.0 and later stores fields as gpf-namespaced elements
                                // with an id attribute and a value child, so the gpf prefix must
                                // be bound before the query runs. Older forms use FIELD elements
                                // with a NAME attribute and a VALUE child.
                                if (ft.getSchemaVersion() >= 2.0) {
                                    Map<String, String> uris = new HashMap<String, String>();
                                    uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");
                                    // With fieldName "fullName" the query becomes
                                    // //gpf:*[@id='fullName']/gpf:value, which matches a value
                                    // child of any gpf element with that id anywhere in the
                                    // document.
                                    String xpathQuery = "//gpf:*[@id='" + fieldName + "']/gpf:value";    
                                    XPath xpath = doc.createXPath(xpathQuery);
                                    xpath.setNamespaceURIs(uris);
                                    // Only the first match is used; when nothing matches,
                                    // valueNode stays null and the subject is not touched.
                                    valueNode = xpath.selectSingleNode(doc.getRootElement());
                                } else {
                                    String xpath = "//FIELD[@NAME='" + fieldName + "']/VALUE";    
                                    valueNode = doc.selectSingleNode(xpath);
                                }

                                if (valueNode != null) {
                                    String caseSubject = ft.getSubject();
                                    String valueText = valueNode.getText().trim();
                                    if (!"".equals(valueText)) {
                                        if (isTemplatePrefix) {
                                            // For example, a template subject "Application" and a
                                            // field value "42" give the subject "Application /
                                            // 42".
                                            caseSubject = ft.getSubject() + " / " + valueText;
                                        } else {
                                            caseSubject = valueText;
                                        }

                                    }
                                    formCase.setSubject(caseSubject);
                                }
                            }
                        }
                    }
                }
            }
        } catch (FormException ex) {
            // Both checked exception types are wrapped, so callers only ever see HookInException.
            throw new HookInException(ex);
        }
        catch (SelfServiceException ex) {
            throw new HookInException(ex);
        }
    }

    /**
     * Only CompletedFormDocument subdocuments change: the parent case's template subject becomes
     * their subject and also their file name with a pdf extension. Other subdocument types, or a
     * missing template, leave the document as it is.
     */
    @Override
    public void doPreSave(SubDocument doc, FormCase parentCase) throws HookInException {
        try {
            if (doc instanceof CompletedFormDocument)
            {
                FormTemplate ft = FormService.getFormTemplate(parentCase.getFormtemplateId(), false);
                if( ft != null ) {

                    doc.setSubject(ft.getSubject());
                    ((CompletedFormDocument)doc).setFileName(ft.getSubject(), "pdf");
                }
            }
            
        } catch (SelfServiceException ex) {
            throw new HookInException(ex);
        }
    }

    @Override
    public void doPostSave(FormCase formCase) throws HookInException {
        // not used
    }

    @Override
    public void doPostSave(SubDocument doc, FormCase parentCase) throws HookInException {
        // not used
    }

    @Override
    public void doPreSend(FormCase fc, RecordAction ra) throws HookInException {
        // not used
    }

    @Override
    public void doPreSend(SubDocument sd, FormCase fc, RecordAction ra) throws HookInException {
        // not used
    }

    @Override
    public void doPostSend(FormCase fc, RecordAction ra) throws HookInException {
        // not used
    }

    @Override
    public void doPostSend(SubDocument sd, FormCase fc, RecordAction ra) throws HookInException {
        // not used
    }


}
