// Stand-in for the host framework's per-request context of one page element.
package is.hugvit.bird;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Built by the host for each element of the page it serves. Attributes are request attributes, so
 * they survive a forward. The element's parameters come from its bird_element row. After the
 * element ran, the host reads the redirect and exclusive state.
 */
public class WebContext {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final BirdSession session;
	private final String pageName;
	private final Properties elementParams;
	private final Document document;
	private String redirectPage;
	private String redirectQuery;
	private String redirectURL;
	private boolean exclusive;

	public WebContext(HttpServletRequest request, HttpServletResponse response, BirdSession session, String pageName,
			Properties elementParams, Document document) {
		this.request = request;
		this.response = response;
		this.session = session;
		this.pageName = pageName;
		this.elementParams = elementParams == null ? new Properties() : elementParams;
		this.document = document;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * The response for an element that writes it itself; the host then writes no page.
	 */
	public HttpServletResponse getResponseExclusive() {
		exclusive = true;
		return response;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	/**
	 * Root of the page's XML data document.
	 */
	public Element getRootElement() {
		return document.getRootElement();
	}

	public BirdSession getSession() {
		return session;
	}

	public String getPageName() {
		return pageName;
	}

	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	/**
	 * The element's configured parameter, or null.
	 */
	public String getParameter(String name) {
		return elementParams.getProperty(name);
	}

	public String getParameter(String name, String def) {
		return elementParams.getProperty(name, def);
	}

	public int getParameterInt(String name, int def) {
		String value = elementParams.getProperty(name);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	public boolean isUserInRole(String role) {
		return request.isUserInRole(role);
	}

	/**
	 * Redirect to a host page (e.g. "portal/home.html" or "ss:userlist") instead of rendering.
	 */
	public void setRedirectPage(String page) {
		setRedirectPage(page, null);
	}

	/**
	 * Redirect to a host page with a query string (e.g. "edit&amp;id=..").
	 */
	public void setRedirectPage(String page, String query) {
		redirectPage = page;
		redirectQuery = query;
	}

	/**
	 * Redirect to a URL, absolute or relative to the page.
	 */
	public void setRedirectURL(String url) {
		redirectURL = url;
	}

	public String getRedirectPage() {
		return redirectPage;
	}

	public String getRedirectQuery() {
		return redirectQuery;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	/**
	 * True when a redirect page or URL was set.
	 */
	public boolean isRedirect() {
		return redirectPage != null || redirectURL != null;
	}
}
