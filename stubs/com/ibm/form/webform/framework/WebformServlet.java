// Stand-in for the forms product's servlet base class: holds the template cache and names the served form in response headers.
package com.ibm.form.webform.framework;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WebformServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final TemplateManager templateManager = new TemplateManager();

	public TemplateManager getTemplateManager() {
		return templateManager;
	}

	public void setTemplateId(HttpServletResponse res, String templateId) {
		res.setHeader("X-Form-Template-Id", templateId);
	}

	/**
	 * Names the file in a Content-Disposition header; a null name sets nothing.
	 */
	public void setFilename(HttpServletResponse res, String filename) {
		if (filename != null) {
			res.setHeader("Content-Disposition", "inline; filename=\"" + filename.replace("\"", "") + "\"");
		}
	}

	public void setFormName(HttpServletResponse res, String formName) {
		res.setHeader("X-Form-Name", formName);
	}

	/**
	 * @return the last segment of the request's path info, or null when there is none
	 */
	public String getFilename(HttpServletRequest req) {
		String path = req.getPathInfo();
		if (path == null || path.endsWith("/")) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
