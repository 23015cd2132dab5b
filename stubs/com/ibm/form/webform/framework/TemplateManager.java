// Stand-in for the forms product's form template cache: keeps each template's XFDL bytes in a map by id.
package com.ibm.form.webform.framework;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class TemplateManager {

	private final Map<String, byte[]> templates = new ConcurrentHashMap<String, byte[]>();

	public boolean isFormTemplateInstalled(String id) {
		return templates.containsKey(id);
	}

	/**
	 * Reads the template to its end and keeps it under the id; the stream is not closed.
	 */
	public void addFormTemplate(String id, InputStream xfdl) throws TemplateManagerException {
		try {
			templates.put(id, IOUtils.toByteArray(xfdl));
		} catch (IOException ex) {
			throw new TemplateManagerException("Could not read form template " + id, ex);
		}
	}
}
