/*
 * Prepares session attributes for the form pages before the request continues. An "id" of exactly
 * six characters is treated as a link token that opens a new form from a LotusFormTemplate for one
 * organization. Any other id is treated as the id of an existing application form to reopen. Each
 * case removes the other case's attributes, so the two stay exclusive. A lookup failure becomes a
 * ServletException, and the chain is then not called.
 */
package net.torterex.selfservice.servlets;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.LotusFormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.StringUtil;

public class LotusFormFilter implements Filter {

    public void init(FilterConfig config) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        try {

            String requestId = request.getParameter("id");

            HttpSession session = ((HttpServletRequest) request).getSession();

            // Without a valid id the session is left untouched.
            if (StringUtil.isValid(requestId)) {

                // A six-character id is treated as a form template link token,
                // anything else as a sub document id
                if (requestId.length() == 6) {

                    // Example: the id "AB12CD" is looked up as a token. If no Lotus template or no
                    // organization matches it, application_id is still removed, but earlier
                    // template_id and organization_id values remain.
                    FormTemplate template = FormService.getFormTemplateByToken(requestId);
                    Organization org = null;
                    if (template instanceof LotusFormTemplate) {
                        org = template.getOrganizationByLinkToken(requestId);
                        if (org != null) {

                            session.setAttribute("is_new", "true");
                            session.setAttribute("template_id", template.getId());
                            session.setAttribute("organization_id", org.getId());
                        }
                    }

                    // Remove any existing form ID
                    session.removeAttribute("application_id");

                } else {

                    // Example: the id "1234567" loads a sub document. Only an ApplicationForm sets
                    // application_id, but the new-form attributes are cleared either way.
                    SubDocument doc = CaseService.getSubDocument(requestId, false);
                    if (doc instanceof ApplicationForm) {
                        ApplicationForm form = (ApplicationForm) doc;
                        if (form != null) {
                            session.setAttribute("application_id", form.getId());
                        }
                    }

                    // Remove any application parameters
                    session.removeAttribute("organization_id");
                    session.removeAttribute("template_id");
                    session.removeAttribute("is_new");
                }
            }

            chain.doFilter(request, response);
        } catch (SelfServiceException ex) {
            throw new ServletException(ex);

        }
    }
}
