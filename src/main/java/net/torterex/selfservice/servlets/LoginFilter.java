/*
 * Writes an audit LOGIN entry for the authenticated user after the rest of the chain has run. The
 * user is looked up by principal name, and the client's remote address is recorded as the IP. An
 * entry is written on every request that has a principal and passes through this filter. Failures
 * are only logged, so the response is never affected.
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

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.UserService;

public class LoginFilter implements Filter {

    public void init(FilterConfig config) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        
        // Important, call chain so everything gets done before filtering (i.e. authentication)
        chain.doFilter(request, response);

        // Log user login
        if (req.getUserPrincipal() != null) {
            try {
                User user = UserService.getUserByUsername(req.getUserPrincipal().getName());
                if (user != null) {
                    AuditLogEntry entry = new AuditLogEntry();
                    entry.setAction(AuditLogEntry.Action.LOGIN);
                    entry.setDataType(AuditLogEntry.DataType.USER);
                    entry.setUserId(user.getId());
                    // The user's own id doubles as the document id, since the logged object is the
                    // user.
                    entry.setDocumentId(user.getId());
                    entry.setIp(request.getRemoteAddr());
                    LogService.createLogEntry(entry);
                }
            } catch (Exception ex) {
                // Only the message is logged, without a stack trace, and the chain has already
                // produced the response.
                SelfServiceEngine.getLogger().error(ex.getMessage());
            }
        }
    }
}
