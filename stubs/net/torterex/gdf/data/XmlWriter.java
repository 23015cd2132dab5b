// Stand-in helper for the back office client library's toXMLString(): writes a data object's fields as XML for trace logging.
package net.torterex.gdf.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One element per object named after its class, one child per non-null field named after the field
 * without its leading underscore. File contents are shown by length only.
 */
final class XmlWriter {

	private XmlWriter() {
	}

	static String toXMLString(Object bean) {
		Element root = DocumentHelper.createElement(bean.getClass().getSimpleName());
		writeFields(root, bean);
		return root.asXML();
	}

	private static void writeFields(Element el, Object bean) {
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(c);
		}
		Collections.reverse(chain);
		try {
			for (Class<?> c : chain) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers())) {
						continue;
					}
					f.setAccessible(true);
					Object value = f.get(bean);
					if (value != null) {
						addValue(el, f.getName().replaceFirst("^_", ""), value);
					}
				}
			}
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void addValue(Element parent, String name, Object value) {
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				if (item != null) {
					addValue(parent, name, item);
				}
			}
		} else if (value instanceof byte[]) {
			parent.addElement(name).addAttribute("length", String.valueOf(((byte[]) value).length));
		} else if (value instanceof Date) {
			parent.addElement(name).setText(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format((Date) value));
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Enum) {
			parent.addElement(name).setText(String.valueOf(value));
		} else {
			Element child = parent.addElement(name);
			child.addAttribute("type", value.getClass().getSimpleName());
			writeFields(child, value);
		}
	}
}
