// Stand-in for the host framework's page servlet: serves pages from their bird_page/bird_element rows, files, and the login post.
package is.hugvit.bird;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.ITwoFactorAuthProvider;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Mapped at /web/*. A page /web/&lt;name&gt; runs the elements of its bird_element rows in order:
 * init, then doGet or doPost, for one request at a time per element. The answer is a redirect
 * when an element asked for one, nothing more when an element took the response, and otherwise
 * the page's XML data document (the host renders no templates).
 * /web/files/&lt;name&gt;/&lt;filename&gt; serves the latest version of a file. A POST to
 * /web/login with username and password signs in through the realm named by the context parameter
 * bird.realm and then redirects to the parameter page (default index.html); a user whose metadata
 * authentication.twofactor is true is then held on the two-factor page (see BirdSecurityFilter)
 * until the second factor is given. Once an element's init has committed the response (e.g. a
 * 403), the page stops there. A page whose roles
 * column is set sends a visitor who is not signed in to index.html and answers 403 to a user
 * without one of them.
 */
public class BirdServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Map<String, WebElementBase> elements = new HashMap<String, WebElementBase>();

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		BirdSession session = (BirdSession) getServletContext().getAttribute(BirdHost.SESSION);
		try {
			if (path.length() == 0) {
				res.sendRedirect(req.getContextPath() + "/web/index.html");
			} else if (path.equals("login") && "POST".equals(req.getMethod())) {
				login(req, res);
			} else if (path.startsWith("files/")) {
				sendFile(session, path.substring(6), res);
			} else {
				servePage(session, path, req, res);
			}
		} catch (BirdException ex) {
			throw new ServletException(ex);
		} catch (SQLException ex) {
			throw new ServletException(ex);
		}
	}

	private void login(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		Principal principal;
		try {
			DefaultRealm realm = (DefaultRealm) Class.forName(getServletContext().getInitParameter("bird.realm")).newInstance();
			principal = realm.authenticate(req.getParameter("username"), req.getParameter("password"));
		} catch (ReflectiveOperationException ex) {
			throw new ServletException(ex);
		}
		if (principal == null) {
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login failed");
			return;
		}
		HttpSession session = req.getSession(true);
		session.setAttribute(BirdSecurityFilter.PRINCIPAL, principal);
		try {
			MetaData twoFactor = UserService.getUserByUsername(principal.getName()).getMetaDataByKey(ITwoFactorAuthProvider.MetaUserIsEnabled);
			if (twoFactor != null && !twoFactor.isDeleted() && "true".equalsIgnoreCase(twoFactor.getValue())) {
				session.setAttribute(ITwoFactorAuthProvider.SessionAuthPending, Boolean.TRUE);
			}
		} catch (SelfServiceException ex) {
			throw new ServletException(ex);
		}
		String page = req.getParameter("page");
		res.sendRedirect(req.getContextPath() + "/web/" + (page == null || page.length() == 0 ? "index.html" : page));
	}

	private void sendFile(BirdSession session, String path, HttpServletResponse res) throws BirdException, IOException {
		int slash = path.indexOf('/');
		BirdFile file = session.getDatabase().getFileByName(slash < 0 ? path : path.substring(0, slash));
		if (file == null || file.getBody() == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = getServletContext().getMimeType(file.getFilename());
		res.setContentType(type == null ? "application/octet-stream" : type);
		InputStream in = file.getBody();
		OutputStream out = res.getOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
	}

	private void servePage(BirdSession session, String page, HttpServletRequest req, HttpServletResponse res)
			throws BirdException, SQLException, IOException, ServletException {
		Connection con = session.getDatabase().connect();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT title, roles FROM bird_page WHERE id = ?");
			stmt.setString(1, page);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND, page);
				return;
			}
			if (!isAllowed(rs.getString("roles"), req)) {
				if (req.getUserPrincipal() == null) {
					res.sendRedirect(req.getContextPath() + "/web/index.html");
				} else {
					res.sendError(HttpServletResponse.SC_FORBIDDEN, page);
				}
				return;
			}
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("page").addAttribute("name", page).addAttribute("title", rs.getString("title"));
			req.setAttribute("bird.connection", con);

			stmt = con.prepareStatement("SELECT id, classname, params FROM bird_element WHERE page_id = ? ORDER BY position");
			stmt.setString(1, page);
			rs = stmt.executeQuery();
			List<String[]> rows = new ArrayList<String[]>();
			while (rs.next()) {
				rows.add(new String[] { rs.getString("id"), rs.getString("classname"), rs.getString("params") });
			}
			if (rows.isEmpty()) {
				listPages(con, root, req);
			}
			for (String[] row : rows) {
				Properties params = new Properties();
				if (row[2] != null) {
					params.load(new StringReader(row[2]));
				}
				WebContext context = new WebContext(req, res, session, page, params, doc);
				WebElementBase element = getElement(row[0], row[1]);
				// the element keeps the request's state in its fields from init to its handler
				synchronized (element) {
					element.init(context);
					if (res.isCommitted()) {
						// the element refused the request in init (e.g. sendError 403)
						return;
					}
					if (!context.isExclusive() && !context.isRedirect()) {
						if ("POST".equals(req.getMethod())) {
							element.doPost(context);
						} else {
							element.doGet(context);
						}
					}
				}
				if (context.isExclusive()) {
					return;
				}
				if (context.isRedirect()) {
					redirect(context, req, res);
					return;
				}
			}
			if (res.isCommitted()) {
				// the element answered itself (e.g. res.sendRedirect)
				return;
			}
			res.setContentType("text/xml; charset=UTF-8");
			XMLWriter writer = new XMLWriter(res.getOutputStream(), OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.flush();
		} catch (ReflectiveOperationException ex) {
			throw new ServletException(ex);
		} finally {
			con.close();
		}
	}

	/**
	 * One instance per bird_element row, shared by all requests, as the elements expect (their
	 * init is synchronized, and a form keeps what queryOpen read for the doSave that follows).
	 */
	private WebElementBase getElement(String id, String className) throws ReflectiveOperationException {
		synchronized (elements) {
			WebElementBase element = elements.get(id);
			if (element == null || !element.getClass().getName().equals(className)) {
				element = (WebElementBase) Class.forName(className).newInstance();
				elements.put(id, element);
			}
			return element;
		}
	}

	private static boolean isAllowed(String roles, HttpServletRequest req) {
		if (roles == null || roles.trim().length() == 0) {
			return true;
		}
		for (String role : roles.split(",")) {
			if (req.isUserInRole(role.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A page without elements (the admin start page) lists the pages the user may open.
	 */
	private static void listPages(Connection con, Element root, HttpServletRequest req) throws SQLException {
		ResultSet rs = con.createStatement().executeQuery("SELECT id, title, roles FROM bird_page ORDER BY id");
		Element pages = root.addElement("pages");
		while (rs.next()) {
			if (rs.getString("roles") != null && rs.getString("roles").length() > 0 && isAllowed(rs.getString("roles"), req)) {
				pages.addElement("page").addAttribute("id", rs.getString("id")).addText(rs.getString("title") == null ? "" : rs.getString("title"));
			}
		}
	}

	private static void redirect(WebContext context, HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (res.isCommitted()) {
			return;
		}
		if (context.getRedirectPage() != null) {
			String query = context.getRedirectQuery();
			res.sendRedirect(req.getContextPath() + "/web/" + context.getRedirectPage() + (query == null ? "" : "?" + query));
		} else {
			res.sendRedirect(context.getRedirectURL());
		}
	}
}
