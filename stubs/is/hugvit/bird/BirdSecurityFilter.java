// Stand-in for the host framework's login: keeps the signed-in principal in the HTTP session and answers getUserPrincipal/isUserInRole.
package is.hugvit.bird;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Mapped before every other filter. The principal that BirdServlet's login stored under
 * {@link #PRINCIPAL} is the request's user; its roles are the principal's roles.
 */
public class BirdSecurityFilter implements Filter {

	public static final String PRINCIPAL = "bird.principal";

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
			@Override
			public Principal getUserPrincipal() {
				HttpSession session = getSession(false);
				try {
					return session == null ? null : (Principal) session.getAttribute(PRINCIPAL);
				} catch (IllegalStateException ex) {
					return null;
				}
			}

			@Override
			public boolean isUserInRole(String role) {
				Principal principal = getUserPrincipal();
				if (principal instanceof BirdUserPrincipal) {
					for (String r : ((BirdUserPrincipal) principal).getRoles()) {
						if (r.equalsIgnoreCase(role)) {
							return true;
						}
					}
				}
				return false;
			}
		}, response);
	}
}
