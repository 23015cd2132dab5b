// Stand-in helper of the back office stand-in: reads and writes document properties by their back office names ("_subject", "_status[ListValueRefType]._objData[ListValueType]._name").
package net.torterex.gdf.ws.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A path is a dot-separated list of property names; a "[Type]" suffix only names the type and
 * "_objData" steps from a reference to the referenced data, which the stand-in keeps in the
 * reference itself. Multi-valued properties give one value per element.
 */
final class PropertyPath {
	private static final String DATA_PACKAGE = "net.torterex.gdf.data";

	interface Visitor {
		void visit(Object dataObject);
	}

	private PropertyPath() {
	}

	/**
	 * All non-null values the path reaches from the object, empty when a property does not exist.
	 */
	static List<Object> values(Object root, String path) {
		List<Object> current = Collections.singletonList(root);
		for (String segment : path.split("\\.")) {
			String name = segment.replaceFirst("\\[.*\\]$", "");
			if ("_objData".equals(name)) {
				continue;
			}
			List<Object> next = new ArrayList<Object>();
			for (Object o : current) {
				Field f = field(o.getClass(), name);
				Object value = (f != null) ? read(o, f) : null;
				if (value instanceof Collection) {
					for (Object item : (Collection<?>) value) {
						if (item != null) {
							next.add(item);
						}
					}
				} else if (value != null) {
					next.add(value);
				}
			}
			current = next;
		}
		return current;
	}

	static Object get(Object bean, String name) {
		return read(bean, requiredField(bean.getClass(), name));
	}

	static void set(Object bean, String name, Object value) {
		Field f = requiredField(bean.getClass(), name);
		try {
			f.set(bean, value);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Calls the visitor for the object and every data object reachable through its fields.
	 */
	static void visit(Object o, Visitor visitor) {
		if (o instanceof Collection) {
			for (Object item : (Collection<?>) o) {
				visit(item, visitor);
			}
		} else if (o != null && !o.getClass().isEnum() && o.getClass().getPackage() != null && DATA_PACKAGE.equals(o.getClass().getPackage().getName())) {
			visitor.visit(o);
			for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						visit(read(o, f), visitor);
					}
				}
			}
		}
	}

	private static Object read(Object bean, Field f) {
		try {
			return f.get(bean);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Field requiredField(Class<?> c, String name) {
		Field f = field(c, name);
		if (f == null) {
			throw new IllegalArgumentException(c.getSimpleName() + " has no property " + name);
		}
		return f;
	}

	/**
	 * The declared field of that name in the class or a superclass, matched exactly first and then
	 * ignoring case.
	 */
	private static Field field(Class<?> c, String name) {
		Field match = null;
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
				if (match == null && f.getName().equalsIgnoreCase(name)) {
					match = f;
				}
			}
		}
		if (match != null) {
			match.setAccessible(true);
		}
		return match;
	}
}
