/*
 * Drives the form template SOAP service end to end through a JAX-WS Dispatch client built from its
 * WSDL. client() fixes the HTTP Basic credentials, and call() wraps a hand-written payload in its
 * operation element, sets the matching SOAPAction and parses the reply into a dom4j Document. The
 * first test creates a template, reads it back by list, by id and by files, updates it and asks
 * for a PDF preview, checking the database along the way. The second test checks the fault
 * messages for a wrong token, a wrong password and an organisation with remote templates off.
 */
package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;

import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * The form template web service at /services/FormTemplateService, called by a JAX-WS client
 * from its WSDL with HTTP Basic credentials: the organisation id and the token of the organisation's
 * connection file.
 */
public class FormTemplateServiceTest {

	/**
	 * Target namespace of the WSDL; service, port, operation wrappers and SOAPAction values are
	 * all built from it.
	 */
	private static final String NS = "http://gopro/selfservice/formtemplateservice/";

	private static Dispatch<Source> client(String username, String password) throws Exception {
		// Service.create fetches the WSDL from the running portal, so the server must be up before
		// any client is made.
		Service service = Service.create(new URL(PortalServer.start() + "/services/FormTemplateService?wsdl"), new QName(NS, "FormTemplateService"));
		// PAYLOAD mode sends and receives only the body's child element, so callers never build
		// the SOAP envelope themselves.
		Dispatch<Source> dispatch = service.createDispatch(new QName(NS, "FormTemplateServicePort"), Source.class, Service.Mode.PAYLOAD);
		// The JAX-WS username and password properties become the HTTP Basic Authorization header
		// on every invoke of this dispatch.
		dispatch.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, username);
		dispatch.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
		return dispatch;
	}

	/** Calls an operation with the payload inside its wrapper element; returns the response payload. */
	private static Document call(Dispatch<Source> client, String operation, String payload) throws Exception {
		// One dispatch serves several operations, so the SOAPAction is rewritten before each call;
		// without it the server could not tell which operation the payload is for.
		client.getRequestContext().put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
		client.getRequestContext().put(BindingProvider.SOAPACTION_URI_PROPERTY, NS + operation);
		// The payload is spliced in as raw XML, so callers must pass well-formed, already escaped
		// markup; for example "getFormTemplates" with "" sends an empty tns:getFormTemplates
		// element.
		String request = "<tns:" + operation + " xmlns:tns=\"" + NS + "\">" + payload + "</tns:" + operation + ">";
		Source response = client.invoke(new StreamSource(new StringReader(request)));
		StringWriter out = new StringWriter();
		// An identity transformer serialises the response Source to text so that dom4j can parse
		// it for XPath checks.
		TransformerFactory.newInstance().newTransformer().transform(response, new StreamResult(out));
		return DocumentHelper.parseText(out.toString());
	}

	/**
	 * Builds one templateFiles element with zero timestamps, not deleted, and the content
	 * Base64-encoded, as the service expects inside a template.
	 */
	private static String file(String filename, String tag, String type, byte[] content) {
		return "<templateFiles><dateCreated>0</dateCreated><dateModified>0</dateModified><deleted>false</deleted><filename>" + filename
				+ "</filename><stream>" + Base64.encodeBase64String(content) + "</stream><tag>" + tag + "</tag><type>" + type + "</type></templateFiles>";
	}

	/** The organisation's token, from the connection file ss:organization hands out. */
	private static String token(String organizationId) throws Exception {
		// The administrator downloads the organisation's connection file; its /gopro/token value
		// is the password remote calls use.
		Browser admin = TestData.signInAsAdministrator().get("/web/ss:organization?do=form-builder-file&id=" + organizationId);
		return DocumentHelper.parseText(admin.body).valueOf("/gopro/token");
	}

	@Test
	public void anOrganisationCreatesListsAndGetsItsTemplates() throws Exception {
		String orgId = FormsData.organization().getId();
		// The organisation id and its token serve both as Basic credentials and as the
		// authenticate payload.
		Dispatch<Source> client = client(orgId, token(orgId));
		call(client, "authenticate", "<username>" + orgId + "</username><password>" + token(orgId) + "</password>");

		String template = "<template><category>Permits</category><description>From the form builder</description><subject>Remote permit</subject>"
				+ file("form.xml", "DATA", "XML", TestData.sample("v2/form.xml")) + file("edit.xsl", "EDIT", "XSL", TestData.sample("v2/edit.xsl"))
				+ "<visible>true</visible></template>";
		// The new template id is read by local name, since the result element carries the service
		// namespace.
		String id = call(client, "createFormTemplate", template).valueOf("//*[local-name()='createFormTemplateResult']");
		// Ids are 32 upper-case hex characters.
		assertTrue(id, id.matches("[0-9A-F]{32}"));
		// A stored version of "2" is turned into "2.0" before comparing, so either database form
		// passes.
		assertEquals("2.0", TestData.queryValue("SELECT version FROM ss_formtemplates WHERE template_id = ?", id).replaceAll("^2$", "2.0"));
		// No statuses are sent in the payload, yet the stored list must be new then in progress,
		// ordered by listorder.
		assertEquals(TestData.CASE_NEW + "," + TestData.CASE_IN_PROGRESS,
				TestData.queryValue("SELECT GROUP_CONCAT(status_id ORDER BY listorder) FROM ss_formstatuses WHERE template_id = ?", id));

		Document list = call(client, "getFormTemplates", "");
		assertEquals("Remote permit", list.valueOf("//*[local-name()='getFormtemplatesResult'][id='" + id + "']/subject"));
		Document one = call(client, "getFormTemplate", "<templateId>" + id + "</templateId>");
		assertEquals("From the form builder", one.valueOf("//description"));
		assertEquals("edit.xsl", one.valueOf("//templateFiles[tag='EDIT']/filename"));
		// Only DATA and EDIT were sent, so the READ file falls back to the internal read XSL.
		assertEquals("internal-xsl-read.xsl", one.valueOf("//templateFiles[tag='READ']/filename"));
		Document files = call(client, "getFormTemplateFiles", "<templateId>" + id + "</templateId>");
		assertEquals(new String(TestData.sample("v2/form.xml"), "UTF-8"),
				new String(Base64.decodeBase64(files.valueOf("//*[tag='DATA']/stream")), "UTF-8"));

		// The update sends just the id and a READ file; the check below shows that file replaces
		// the internal one.
		call(client, "updateFormTemplate", "<template><id>" + id + "</id>" + file("read.xsl", "READ", "XSL", TestData.sample("v2/read.xsl"))
				+ "</template>");
		assertEquals("read.xsl", TestData.queryValue("SELECT filename FROM ss_formfiles WHERE template_id = ? AND tag = 'READ'", id));

		// The preview takes a Base64 version 1 form and answers a Base64 document whose first
		// bytes must be the PDF signature.
		String pdf = call(client, "getPdfPreview", "<data>" + Base64.encodeBase64String(TestData.sample("v1/form.xml")) + "</data>")
				.valueOf("//*[local-name()='getPdfPreviewResult']");
		assertEquals("%PDF-", ApplicationFormTest.pdfStart(Base64.decodeBase64(pdf)));
	}

	@Test
	public void aWrongTokenOrAClosedOrganisationIsRefused() throws Exception {
		String orgId = FormsData.organization().getId();
		try {
			// Dropping the token's first four characters leaves a wrong password for the Basic
			// header.
			call(client(orgId, token(orgId).substring(4)), "getFormTemplates", "");
			fail();
		} catch (SOAPFaultException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Authentication failed!"));
		}
		try {
			// Here the Basic password is wrong and the authenticate payload carries another wrong
			// password.
			call(client(orgId, "x"), "authenticate", "<username>" + orgId + "</username><password>wrong</password>");
			fail();
		} catch (SOAPFaultException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Authentication failed!"));
		}

		// This organisation is created with remote templates off, so even its correct token is
		// refused with a different message.
		String closedId = FormsData.otherOrganization("Closed Municipality", false);
		try {
			call(client(closedId, token(closedId)), "getFormTemplates", "");
			fail();
		} catch (SOAPFaultException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Remote access for this organization has been disabled!"));
		}
	}
}
