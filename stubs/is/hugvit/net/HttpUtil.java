// Stand-in for the host framework's HTTP helpers.
package is.hugvit.net;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * scheme://host[:port], the port left out when it is the scheme's default.
	 */
	public static String getServerURL(HttpServletRequest req) {
		String scheme = req.getScheme();
		int port = req.getServerPort();
		StringBuilder sb = new StringBuilder(scheme).append("://").append(req.getServerName());
		if (port > 0 && !(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))) {
			sb.append(':').append(port);
		}
		return sb.toString();
	}

	/**
	 * Base URL of the page servlet: server URL, context path and servlet path ("/web").
	 */
	public static String getServletURL(HttpServletRequest req) {
		String servletPath = req.getServletPath();
		if (servletPath == null || servletPath.length() == 0) {
			servletPath = "/web";
		}
		return getServerURL(req) + req.getContextPath() + servletPath;
	}

	public static String getCookieValue(HttpServletRequest req, String name) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public static void addCookie(HttpServletResponse res, String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		res.addCookie(cookie);
	}
}
