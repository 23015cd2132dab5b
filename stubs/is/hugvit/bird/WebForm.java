// Stand-in for the host framework's form element: builds the Form and calls the open/save/delete hooks.
package is.hugvit.bird;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Element;

/**
 * GET: queryOpen, then doXML when it returns true. POST: doDelete when the request has the
 * parameter "delete", otherwise querySave and, when it returns true, doSave; then doXML unless a
 * redirect was set or the element took the response.
 */
public abstract class WebForm extends WebElementBase {

	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

	/**
	 * Declares a field; called from subclass constructors.
	 */
	protected void add(Field field) {
		fields.put(field.getName(), field);
	}

	@Override
	public void doGet(WebContext context) throws BirdException {
		Form form = new Form(context.getRequest(), fields.values());
		if (queryOpen(context, form)) {
			doXML(context, form);
		}
	}

	@Override
	public void doPost(WebContext context) throws BirdException {
		Form form = new Form(context.getRequest(), fields.values());
		if (context.getRequest().getParameter("delete") != null) {
			doDelete(context, form);
		} else if (querySave(context, form)) {
			doSave(context, form);
		}
		if (!context.isRedirect() && !context.isExclusive()) {
			doXML(context, form);
		}
	}

	public boolean queryOpen(WebContext context, Form form) throws BirdException {
		return true;
	}

	public boolean querySave(WebContext context, Form form) throws BirdException {
		return true;
	}

	public void doSave(WebContext context, Form form) throws BirdException {
	}

	public void doDelete(WebContext context, Form form) throws BirdException {
	}

	/**
	 * Writes &lt;form mode id&gt; with a &lt;field name&gt; per declared field and per other value
	 * (several values as &lt;value&gt; children), then &lt;error&gt; and &lt;message&gt;.
	 */
	protected void doXML(WebContext context, Form form) throws BirdException {
		Element el = context.getRootElement().addElement("form");
		el.addAttribute("mode", form.getMode());
		el.addAttribute("id", form.getID());

		List<String> names = new ArrayList<String>(fields.keySet());
		List<String> others = new ArrayList<String>();
		for (Iterator<?> it = form.getHashtable().keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (!fields.containsKey(name)) {
				others.add(name);
			}
		}
		Collections.sort(others);
		names.addAll(others);

		for (String name : names) {
			Element fieldEl = el.addElement("field");
			fieldEl.addAttribute("name", name);
			Field field = fields.get(name);
			if (field != null) {
				fieldEl.addAttribute("type", String.valueOf(field.getType()));
				if (field.isRequired()) {
					fieldEl.addAttribute("required", "true");
				}
			}
			Object value = form.get(name);
			if (value instanceof Vector) {
				for (Object item : (Vector<?>) value) {
					fieldEl.addElement("value").setText(item == null ? "" : item.toString());
				}
			} else if (value != null) {
				fieldEl.setText(value.toString());
			}
		}
		el.addElement("error").setText(form.getError() == null ? "" : form.getError());
		el.addElement("message").setText(form.getMessage() == null ? "" : form.getMessage());
	}
}
