/*
 * Answers the casestatus action by writing a case's subject, numbers, status and organization
 * under the given element. For form cases with an application form it also adds the status flow
 * taken from the case XML. The id may name a case or a sub-document, and a sub-document leads to
 * its parent case.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseQuery implements IWebFormQuery {

    public void setContext(WebContext context) {
    }

    public void doAction(final Element el, final String action, final JSONObject data) throws FormQueryException {
        try {
            // case_id is read before the action is checked, so every call without it fails with a
            // wrapped JSONException.
            final String caseNumber = data.getString("case_id");
            if ("casestatus".equals(action)) {
                BaseCase bc = CaseService.getCase(caseNumber);
                if (bc == null) {
                    // No case has this id, so it is tried as a sub-document id and that
                    // sub-document's parent case is loaded instead.
                    final SubDocument sub = CaseService.getSubDocument(caseNumber, false);
                    if (sub != null) {
                        bc = CaseService.getCase(sub.getCaseId());
                    }
                }

                if (bc == null) {
                    throw new FormQueryException("The requested Case was not found.");
                }

                Dom4JUtil.addElement(el, "subject", bc.getSubject());
                Dom4JUtil.addElement(el, "casenumber", bc.getGoProCaseNumber());
                Dom4JUtil.addElement(el, "refnumber", bc.getReferenceNumber());
                
                // Status is optional; without one no status element is written.
                if(bc.getStatus() != null) {
                    Dom4JUtil.addElement(el, "status", bc.getStatus().getSubject());
                }
                
                Organization org1 = ConfigService.getOrganization(bc.getOrganizationId());
                if (org1 != null) {
                    Dom4JUtil.addElement(el, "organization", org1.getSubject());

                    // The gopro element is written for every endpoint type except BROKER_PICKUP.
                    if(!RemoteGoPro.GoPro.BROKER_PICKUP.equals(org1.getEndpoint().getGoproType())) {
                        Dom4JUtil.addElement(el, "gopro", org1.getEndpoint().getGoProTypeName());
                    }
                }

                if(bc != null) {
                    if (bc instanceof FormCase) {
                        FormCase fc = (FormCase) bc;
                        ApplicationForm form = fc.getApplicationForm();
                        if (form != null) {
                            // case_id echoes the id as requested, which may be a sub-document id
                            // rather than the case's own id.
                            el.addElement("case_id").setText(caseNumber);
                            Element xel = fc.getXml();

                            Node statusNode = xel.selectSingleNode("statusflow");
                            if (statusNode != null) {
                                // The statusflow node must be detached from the case XML before it
                                // is added, since dom4j will not add a node that already has a
                                // parent.
                                statusNode = statusNode.detach();
                                el.add(statusNode);
                            }
                        }
                    } else if(bc instanceof Case) { /* net.torterex.selfservice.data.Case */

                    }
                }
            }
        } catch (SelfServiceException ex) {
            throw new FormQueryException(ex);
        } catch (JSONException ex) {
            throw new FormQueryException(ex);
        }
    }
}
