// Stand-in for the forms product's form node: a form held as a dom4j document.
package com.PureEdge.xfdl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.PureEdge.error.UWIException;

public class FormNodeP {

	/** {@code instance('id')} followed by an optional path inside that instance's data */
	private static final Pattern INSTANCE_PATH = Pattern.compile("instance\\('([^']*)'\\)(?:/(.+))?");

	private Document document;

	FormNodeP(Document document) {
		this.document = document;
	}

	/**
	 * Replaces the node the xpath selects with the element in {@code data}. An xpath
	 * {@code instance('id')/path} is evaluated from the root data element of the XForms
	 * instance with that id; any other xpath from the form's document.
	 *
	 * @param node unused (the whole form is searched)
	 * @param xpath the node to replace
	 * @param nsNode unused
	 * @param nsList unused
	 * @param data the new XML fragment (one element)
	 * @param flags update options of the product; not used here
	 */
	@SuppressWarnings("unchecked")
	public void updateXFormsInstance(Object node, String xpath, Object nsNode, Object nsList, byte[] data, int flags) throws UWIException {
		Node target;
		Matcher m = INSTANCE_PATH.matcher(xpath);
		if (m.matches()) {
			Element instance = (Element) document.selectSingleNode("//*[local-name()='instance'][@id='" + m.group(1) + "']");
			if (instance == null || instance.elements().isEmpty()) {
				throw new UWIException("No XForms instance with data for: " + xpath);
			}
			Element root = (Element) instance.elements().get(0);
			target = (m.group(2) == null) ? root : root.selectSingleNode(m.group(2));
		} else {
			target = document.selectSingleNode(xpath);
		}
		if (target == null || target.getParent() == null) {
			throw new UWIException("No replaceable node for: " + xpath);
		}

		Element replacement;
		try {
			replacement = DocumentHelper.parseText(new String(data, StandardCharsets.UTF_8)).getRootElement();
		} catch (DocumentException ex) {
			throw new UWIException("Invalid XML for " + xpath + ": " + ex.getMessage(), ex);
		}
		replacement.detach();

		List<Node> content = target.getParent().content();
		content.set(content.indexOf(target), replacement);
	}

	/**
	 * Writes the form as UTF-8 XML. The stream is flushed, not closed.
	 *
	 * @param out the target
	 * @param options unused
	 * @param flags write options of the product; not used here
	 */
	public void writeForm(OutputStream out, Object options, int flags) throws UWIException {
		try {
			XMLWriter writer = new XMLWriter(out, new OutputFormat());
			writer.write(document);
			writer.flush();
		} catch (IOException ex) {
			throw new UWIException("Could not write the form: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Releases the form.
	 */
	public void destroy() throws UWIException {
		document = null;
	}
}
