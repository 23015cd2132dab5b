/*
 * Renders a printable password page for one user. doGet reads the uid and pw parameters and builds
 * a small dom4j form document with the user's full name, username, the given password and address.
 * transformDocument turns that document into HTML with the selfservice/xml-password.xsl stylesheet
 * under WEB-INF. If no user matches uid, doGet returns without writing a response.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WebUserPassword extends WebElementBase {

	private static final String XSL_TEMPLATE = "selfservice/xml-password.xsl";

	/**
	 * Set from the request parameters on each doGet and read within that same call.
	 */
	private String userId;
	private String password;

	@Override
	public void doGet(WebContext context) throws BirdException {

		try {

			this.userId = context.getRequest().getParameter("uid");
			this.password = context.getRequest().getParameter("pw");
			User user = UserService.getUser(userId);
			if (user == null) {
				return;
			}

			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("form");

			root.addElement("fullname").setText(user.getFullname());
			root.addElement("username").setText(user.getUsername());
			root.addElement("password").setText(password);
			root.addElement("address").setText(user.getAddress().getStreetName());
			// The state element joins postcode and city with a space; for example, postcode 101
			// and city X give "101 X".
			root.addElement("state").setText(user.getAddress().getPostcode() + " " + user.getAddress().getCity());

			HttpServletResponse res = context.getResponseExclusive();
			res.setContentType("text/html; charset=" + SelfServiceEngine.getEncoding() + "");

			BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());
			// The transformed HTML is written as UTF-8 bytes and the stream is closed after this
			// single write.
			out.write(transformDocument(doc).getBytes("UTF-8"));
			out.close();
		} catch (Exception ex) {
			throw new BirdException(ex);
		}
	}

	private String transformDocument(Document doc) throws Exception {

		// The stylesheet is loaded from the servlet context and closed in finally. The dom4j
		// document is serialized to UTF-8 bytes and parsed again as the XML source, and the Saxon
		// factory is requested by class name.
		InputStream in = SelfServiceEngine.getContext().getResourceAsStream("/WEB-INF/" + WebUserPassword.XSL_TEMPLATE);
		try {
			Source sXsl = new StreamSource(in);
			Source sXml = new StreamSource(new ByteArrayInputStream(doc.asXML().getBytes("UTF-8")));

			StringWriter strWriter = new StringWriter();
			TransformerFactory tFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", null);
			Transformer transformer = tFactory.newTransformer(sXsl);
			transformer.transform(sXml, new StreamResult(strWriter));
			return strWriter.toString();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
