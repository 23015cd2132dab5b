/*
 * Runs on each request in its chain. First it applies a requested UI language by setting a locale
 * cookie and a request attribute. Then, when external parameters are enabled in configuration and
 * the request has an empty "ref" parameter, it copies whitelisted request parameters into the HTTP
 * session or into stored user metadata. Configuration is re-read on every request into static
 * fields that all requests through this class share. Parameter names and values are stripped to
 * letters, digits, underscores and whitespace before they are stored, and the request always
 * continues down the chain afterwards.
 */
package net.torterex.selfservice.servlets;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;

public class ExternalParamFilter implements Filter {

    private static Logger logger = Logger.getLogger(ExternalParamFilter.class);
    /**
     * Names of accepted parameters, from the comma-separated "params.list" setting. An empty
     * setting splits to a single empty string, so no non-empty parameter name matches.
     */
    private static List<String> validParamsKeys = new ArrayList<String>();
    private static boolean paramsEnabled = false;
    /**
     * Expected to be "session" or "metadata", compared ignoring case. With any other value,
     * matching parameters are read and sanitized but stored nowhere.
     */
    private static String paramsStorage = "session";

    public void init(FilterConfig config) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        // Language handling runs for every request, whatever the params.enabled switch says.
        doLanguageFilter(request, response);

        // Load these properties from configuration
        paramsEnabled = Boolean.valueOf(SelfServiceEngine.getConfig("params.enabled", "false"));
        validParamsKeys = Arrays.asList((SelfServiceEngine.getConfig("params.list", "")).split(","));
        paramsStorage = SelfServiceEngine.getConfig("params.storage", "session");

        String doRequest = request.getParameter("ref");

        // Capture runs only when "ref" is present and empty, e.g. "?ref=&campaign=x" with campaign
        // whitelisted. "?ref=1", or no "ref" at all, skips it.
        if (paramsEnabled && doRequest != null && "".equals(doRequest)) {

            HttpServletRequest req = (HttpServletRequest) request;
            HttpSession session = ((HttpServletRequest) request).getSession();

            Enumeration<String> params = req.getParameterNames();
            while (params.hasMoreElements()) {
                String paramKey = params.nextElement();
                // Only configured keys are accepted, the "ref" marker itself is skipped
                if (!"ref".equals(paramKey) && validParamsKeys.contains(paramKey)) {
                    String value = req.getParameter(paramKey);
                    // Make sure we sanitize the values before using them in code or saving them
                    paramKey = paramKey.replaceAll("[^a-zA-Z0-9_\\s]", "");
                    // The whitelist check above uses the raw name, so stripping only changes names
                    // that contain other characters. Example: the value "a-b<1>" becomes "ab1",
                    // and a value made only of stripped characters becomes an empty string before
                    // the StringUtil.isValid check.
                    value = value.toString().replaceAll("[^a-zA-Z0-9_\\s]", "");

                    if (StringUtil.isValid(paramKey) && StringUtil.isValid(value)) {
                        // If checking from session (default behavior)
                        if ("session".equalsIgnoreCase(paramsStorage)) {
                            session.setAttribute(paramKey, value);
                        } else if ("metadata".equalsIgnoreCase(paramsStorage)) {
                            // Get user principal
                            Principal principal = req.getUserPrincipal();
                            // Metadata storage needs a BirdUserPrincipal to supply the user id,
                            // which is both owner and reference id. For any other or missing
                            // principal the parameter is not stored at all, not even in the
                            // session.
                            if (principal instanceof BirdUserPrincipal) {
                                try {
                                    String userId = ((BirdUserPrincipal) principal).getUserId();
                                    MetaData m = new MetaData(paramKey, value, userId);
                                    m.setReferenceId(userId);
                                    m.setDirty(true);
                                    // Important, add this after the 3 setters above
                                    ConfigService.createMetaData(m);
                                    // Save into session as well
                                    session.setAttribute(paramKey, value);

                                } catch (SelfServiceException ex) {
                                    // A failed metadata write is only logged. The session
                                    // attribute for this parameter is then not set, and the loop
                                    // goes on with the remaining parameters.
                                    logger.error(ex);
                                }
                            }
                        }

                    }
                }

            }



        }

        chain.doFilter(request, response);
    }

    /**
     * Checks the "lang" parameter against the available locales. An accepted value is stored as a
     * cookie for later requests and as a request attribute, so the current request already sees
     * it.
     */
    private void doLanguageFilter(ServletRequest request, ServletResponse response) {
        String languageParam = request.getParameter("lang");
        if (StringUtil.isValid(languageParam)) {
            String requestedLanguage = languageParam.trim();
            logger.debug("Request for specific language: " + requestedLanguage);
            if (LocaleUtil.isAvailableLocale(requestedLanguage)) {

                HttpServletRequest req = (HttpServletRequest) request;
                HttpServletResponse resp = (HttpServletResponse) response;
                

                Cookie cookie = new Cookie("locale", requestedLanguage);
                cookie.setPath(request.getServletContext().getContextPath());
                // Integer.MAX_VALUE seconds is roughly 68 years.
                cookie.setMaxAge(Integer.MAX_VALUE); // Never expire

                // Send it to client (and thus back to server)
                resp.addCookie(cookie);

                req.setAttribute("locale", requestedLanguage);

                logger.debug("Language cookie set to: " + requestedLanguage);

            } else {
                // No cookie is sent, so any locale cookie the client already holds stays in
                // effect.
                logger.warn("Request for unsupported locale: " + requestedLanguage);
            }
        }
        
    }
}
