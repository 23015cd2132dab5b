// Stand-in for the host framework's login and upload reading: keeps the signed-in principal in the HTTP session, answers getUserPrincipal/isUserInRole, holds a session whose second factor is pending on the two-factor page, and reads multipart form posts.
package is.hugvit.bird;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.ITwoFactorAuthProvider;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Mapped before every other filter. The principal that BirdServlet's login stored under
 * {@link #PRINCIPAL} is the request's user; its roles are the principal's roles. While the session
 * holds {@link ITwoFactorAuthProvider#SessionAuthPending}, every request but one for
 * {@link #TWOFACTOR_PAGE} is redirected there. A multipart/form-data post is read here, before any
 * filter asks for a parameter: its fields become request parameters and its files (FileItem) the
 * request attribute {@link #FILES}; while it is read, a new instance of the class named by the init
 * parameter upload.listener (a ProgressListener) is kept in the session under {@link #LISTENER}.
 * The init parameter upload.maxfilesize limits each file's size in bytes.
 */
public class BirdSecurityFilter implements Filter {

	public static final String PRINCIPAL = "bird.principal";
	public static final String FILES = "bird.files";
	public static final String LISTENER = "LISTENER";
	public static final String TWOFACTOR_PAGE = "/web/twofactor.html";

	private FilterConfig config;

	public void init(FilterConfig config) {
		this.config = config;
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpSession session = req.getSession(false);
		if (session != null && Boolean.TRUE.equals(session.getAttribute(ITwoFactorAuthProvider.SessionAuthPending))
				&& !req.getRequestURI().equals(req.getContextPath() + TWOFACTOR_PAGE)) {
			((HttpServletResponse) response).sendRedirect(req.getContextPath() + TWOFACTOR_PAGE);
			return;
		}
		String contentType = req.getContentType();
		final Map<String, String[]> params = req.getDispatcherType() == DispatcherType.REQUEST && contentType != null
				&& contentType.toLowerCase().startsWith("multipart/form-data") ? readMultipart(req) : null;
		chain.doFilter(new HttpServletRequestWrapper(req) {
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

			@Override
			public Map<String, String[]> getParameterMap() {
				return params == null ? super.getParameterMap() : params;
			}

			@Override
			public String[] getParameterValues(String name) {
				return params == null ? super.getParameterValues(name) : params.get(name);
			}

			@Override
			public String getParameter(String name) {
				String[] values = getParameterValues(name);
				return values == null ? null : values[0];
			}

			@Override
			public Enumeration<String> getParameterNames() {
				return Collections.enumeration(getParameterMap().keySet());
			}
		}, response);
	}

	private Map<String, String[]> readMultipart(HttpServletRequest req) throws IOException, ServletException {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(Integer.MAX_VALUE, null));
		upload.setHeaderEncoding("UTF-8");
		upload.setFileSizeMax(Long.parseLong(config.getInitParameter("upload.maxfilesize")));
		HttpSession session = req.getSession();
		try {
			ProgressListener listener = (ProgressListener) Class.forName(config.getInitParameter("upload.listener")).newInstance();
			upload.setProgressListener(listener);
			session.setAttribute(LISTENER, listener);
			List<FileItem> items = upload.parseRequest(req);
			Map<String, String[]> params = new HashMap<String, String[]>(req.getParameterMap());
			List<FileItem> files = new ArrayList<FileItem>();
			for (FileItem item : items) {
				if (item.isFormField()) {
					String[] values = params.get(item.getFieldName());
					values = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
					values[values.length - 1] = item.getString("UTF-8");
					params.put(item.getFieldName(), values);
				} else {
					files.add(item);
				}
			}
			req.setAttribute(FILES, files);
			return params;
		} catch (ReflectiveOperationException ex) {
			throw new ServletException(ex);
		} catch (FileUploadException ex) {
			throw new ServletException(ex);
		} finally {
			session.removeAttribute(LISTENER);
		}
	}
}
