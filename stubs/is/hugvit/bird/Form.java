// Stand-in for the host framework's form data: request values, uploads, mode and id of one form request.
package is.hugvit.bird;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

/**
 * Holds every request parameter (a String, or a Vector of Strings when it has several values) and
 * every uploaded file part (in getHtFiles: field name to Object[]{filename, contentType, size,
 * bytes}, or a Vector of them for several files). The mode comes from the parameters: no "id"
 * is create, "edit" and "id" is edit, "id" alone is open.
 */
public class Form {

	private static final int CREATE = 0;
	private static final int OPEN = 1;
	private static final int EDIT = 2;

	private final Hashtable<String, Object> values = new Hashtable<String, Object>();
	private final Hashtable<String, Object> files = new Hashtable<String, Object>();
	private final int mode;
	private final String id;
	private String error;
	private String message;

	/**
	 * Reads the request. The files of a multipart request are those BirdSecurityFilter read.
	 */
	@SuppressWarnings("unchecked")
	public Form(HttpServletRequest request, Collection<Field> fields) throws BirdException {
		List<FileItem> uploads = (List<FileItem>) request.getAttribute(BirdSecurityFilter.FILES);
		if (uploads != null) {
			readFiles(uploads);
		}
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			String[] v = entry.getValue();
			if (v.length == 1) {
				values.put(entry.getKey(), v[0]);
			} else if (v.length > 1) {
				Vector<String> vector = new Vector<String>();
				for (String s : v) {
					vector.add(s);
				}
				values.put(entry.getKey(), vector);
			}
		}
		for (Field field : fields) {
			if (field.getType() == Field.LIST && values.get(field.getName()) instanceof String) {
				Vector<String> vector = new Vector<String>();
				vector.add((String) values.get(field.getName()));
				values.put(field.getName(), vector);
			}
		}

		String formId = request.getParameter("id");
		if (formId == null || formId.length() == 0) {
			this.id = null;
			this.mode = CREATE;
		} else {
			this.id = formId;
			this.mode = request.getParameter("edit") != null ? EDIT : OPEN;
		}
	}

	@SuppressWarnings("unchecked")
	private void readFiles(List<FileItem> uploads) {
		for (FileItem item : uploads) {
			Object[] upload = new Object[] { item.getName(), item.getContentType(), Integer.valueOf((int) item.getSize()), item.get() };
			Object previous = files.get(item.getFieldName());
			if (previous == null) {
				files.put(item.getFieldName(), upload);
			} else {
				Vector<Object> vector;
				if (previous instanceof Vector) {
					vector = (Vector<Object>) previous;
				} else {
					vector = new Vector<Object>();
					vector.add(previous);
				}
				vector.add(upload);
				files.put(item.getFieldName(), vector);
			}
		}
	}

	public boolean isCreate() {
		return mode == CREATE;
	}

	public boolean isOpen() {
		return mode == OPEN;
	}

	public boolean isEdit() {
		return mode == EDIT;
	}

	/**
	 * "create", "open" or "edit".
	 */
	public String getMode() {
		return mode == EDIT ? "edit" : mode == OPEN ? "open" : "create";
	}

	public String getID() {
		return id;
	}

	/**
	 * The raw value: a String, a Vector or whatever was put; null when absent.
	 */
	public Object get(String name) {
		return values.get(name);
	}

	public boolean contains(String name) {
		return values.containsKey(name);
	}

	/**
	 * The value as text, "" when missing; the first value of a Vector.
	 */
	public String getString(String name) {
		Object value = values.get(name);
		if (value instanceof Vector) {
			Vector<?> v = (Vector<?>) value;
			value = v.isEmpty() ? null : v.get(0);
		}
		return value == null ? "" : value.toString();
	}

	/**
	 * The value as text, def when missing or empty.
	 */
	public String getString(String name, String def) {
		String s = getString(name);
		return s.length() == 0 ? def : s;
	}

	/**
	 * True for a Boolean true or the texts "on", "true" and "1"; an absent checkbox is false.
	 */
	public boolean getBoolean(String name) {
		Object value = values.get(name);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		String s = getString(name);
		return "on".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	/**
	 * The value as a number, 0 when missing or not a number.
	 */
	public int getInt(String name) {
		Object value = values.get(name);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(getString(name).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * All values of a multi-value field; null when absent.
	 */
	public Vector getVector(String name) {
		Object value = values.get(name);
		if (value == null || value instanceof Vector) {
			return (Vector) value;
		}
		Vector<Object> v = new Vector<Object>();
		v.add(value);
		return v;
	}

	/**
	 * Sets a value to show; null removes it.
	 */
	public void put(String name, Object value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	public void put(Hashtable<String, String> map) {
		values.putAll(map);
	}

	/**
	 * The live map of values.
	 */
	public Hashtable getHashtable() {
		return values;
	}

	public Enumeration keys() {
		return values.keys();
	}

	public Hashtable getHtFiles() {
		return files;
	}

	/**
	 * The content of the uploaded file (the last one when several were sent), or null when no file
	 * was chosen.
	 */
	public InputStream getInputStream(String name) throws IOException {
		Object[] upload = getUpload(name);
		if (upload == null) {
			return null;
		}
		byte[] bytes = (byte[]) upload[3];
		if (bytes.length == 0 && ((String) upload[0]).length() == 0) {
			return null;
		}
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * The client's name of the uploaded file, or null.
	 */
	public String getFilename(String name) {
		Object[] upload = getUpload(name);
		return upload == null ? null : (String) upload[0];
	}

	private Object[] getUpload(String name) {
		Object value = files.get(name);
		if (value instanceof Vector) {
			Vector<?> v = (Vector<?>) value;
			value = v.isEmpty() ? null : v.lastElement();
		}
		return (Object[]) value;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
