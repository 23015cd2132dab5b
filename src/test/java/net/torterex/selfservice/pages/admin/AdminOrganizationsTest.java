/*
 * Drives the organisation administration pages through a signed-in administrator browser. Results
 * are checked in two places: the returned XML or JSON pages, and the stored Organization read back
 * through ConfigService. Each test creates its own organisation under a distinct alias with
 * AdminData.organization. It then posts the edit form, uploads a logo or a PKCS#12 certificate,
 * fetches the connection file or triggers validation errors. The helpers error and with build and
 * submit variants of one form field list. The certificate helper produces the keystore bytes that
 * the signing test uploads.
 */
package net.torterex.selfservice.pages.admin;

import static net.torterex.selfservice.TestData.json;
import static net.torterex.selfservice.TestData.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.imageio.ImageIO;

import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.webservice.FormServiceAuthentication;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.json.JSONObject;
import org.junit.Test;

/** Organisations with endpoint, logo, certificate and connection file, as the seeded administrator. */
public class AdminOrganizationsTest {

	/**
	 * Checks the stored defaults, then switches the endpoint to the broker type. The edit page,
	 * the stored record and the list must all follow the change, and the test ends with a soft
	 * delete.
	 */
	@Test
	public void organisationFormStoresEndpointListsAndDeletes() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15org");
		assertEquals(RemoteGoPro.GoPro.GOPRO_NET, org.getEndpoint().getGoproType());
		assertEquals("http://localhost/gopro", org.getEndpoint().getHostname());
		assertTrue(org.isMailOptionEnabled(Organization.MailPreference.ApplicationConfirmation));

		Document doc = xml(admin.get("/web/ss:organization?edit&id=" + org.getId()));
		assertEquals("h15org", doc.valueOf("//form/field[@name='alias']"));
		assertEquals("GOPRO_NET", doc.valueOf("//form/field[@name='servertype']"));
		assertEquals("false", doc.valueOf("//static/signing"));
		assertEquals(5, doc.selectNodes("//static/datastore").size());

		// The post carries no is-enabled field, and the record is expected to come back disabled.
		// The broker type is saved without any user name or password.
		admin.post("/web/ss:organization?edit&id=" + org.getId(), "name", "Org renamed", "alias", "h15org", "servertype", "GOPRO_BROKER",
				"hostname", "broker", "broker-destination-id", "DEST-9");
		// The response body is the assertion message, so a failed redirect shows the page with its
		// form error.
		assertEquals(admin.body, 302, admin.status);
		Organization changed = ConfigService.getOrganization(org.getId());
		assertEquals("Org renamed", changed.getSubject());
		assertEquals("DEST-9", changed.getEndpoint().getBrokerDestinationId());
		assertFalse(changed.isEnabled());
		assertEquals("DEST-9", xml(admin.get("/web/ss:organization?edit&id=" + org.getId())).valueOf("//form/field[@name='broker-destination-id']"));

		// Exactly one list row carries the organisation id before the delete, and none after it.
		assertEquals(1, xml(admin.get("/web/ss:organizationlist")).selectNodes("//bird_view/*[@id='" + org.getId() + "']").size());
		admin.get("/web/ss:organizationlist?delete&id=" + org.getId());
		// Reads the reply to the delete request, which is the organisation list again.
		assertEquals(0, xml(admin).selectNodes("//bird_view/*[@id='" + org.getId() + "']").size());
		// The record is still found by id after the delete, only flagged as deleted.
		assertTrue(ConfigService.getOrganization(org.getId()).isDeleted());
	}

	@Test
	public void logoUploadIsServedAndDeleted() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15logo");
		// Uploads a 300 by 200 PNG with the full field set, so the form validates alongside the
		// logo.
		admin.postMultipart("/web/ss:organization?edit&id=" + org.getId(), "logo", "logo.png", TestData.png(300, 200), "name", "Org h15logo",
				"alias", "h15logo", "servertype", "GOPRO_NET", "hostname", "http://localhost/gopro", "username", "svc", "password", "pw", "is-enabled",
				"on");
		assertEquals(admin.body, 302, admin.status);
		Document doc = xml(admin.get("/web/ss:organization?edit&id=" + org.getId()));
		assertEquals("true", doc.valueOf("//form/field[@name='is-logo']"));
		// The logo path must contain the alias and end with the uploaded file name; the part in
		// between is not checked.
		String logoPath = doc.valueOf("//form/field[@name='logo-path']");
		assertTrue(logoPath, logoPath.startsWith("/web/files/logo-h15logo") && logoPath.endsWith("/logo.png"));
		admin.get(logoPath);
		assertEquals(200, admin.status);
		BufferedImage stored = ImageIO.read(new java.io.ByteArrayInputStream(admin.bytes));
		// With a 300 by 200 upload, the longer side must come back as 110 pixels.
		assertEquals("the logo is resized to 110 pixels", 110, Math.max(stored.getWidth(), stored.getHeight()));

		// Removing the image redirects back to the edit page, where is-logo then reads false.
		admin.get("/web/ss:organization?id=" + org.getId() + "&do=deleteimage");
		assertEquals(302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/web/ss:organization?edit&id=" + org.getId()));
		assertEquals("false", xml(admin.get("/web/ss:organization?edit&id=" + org.getId())).valueOf("//form/field[@name='is-logo']"));
	}

	/**
	 * A wrong key password and a missing file each keep the form open with an error. Only after
	 * both is the valid upload accepted.
	 */
	@Test
	public void signingCertificateIsCheckedShownAndDeleted() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15cert");
		// Shared field list for every attempt; with swaps single values. The certkey value matches
		// the password the keystore is built with.
		String[] fields = { "name", "Org h15cert", "alias", "h15cert", "servertype", "GOPRO_NET", "hostname", "http://localhost/gopro",
				"username", "svc", "password", "pw", "is-signing", "on", "certkey", "certpw" };
		byte[] p12 = certificate("certpw");

		// Same file, but certkey is replaced by a wrong password, so opening the store fails and
		// the error text starts with the certificate prefix.
		admin.postMultipart("/web/ss:organization?edit&id=" + org.getId(), "certificate", "org.p12", p12, with(fields, "certkey", "wrong"));
		assertTrue(xml(admin).valueOf("//form/error").startsWith("Error with Certificate: "));
		// An empty file name with no bytes counts as no certificate at all.
		admin.postMultipart("/web/ss:organization?edit&id=" + org.getId(), "certificate", "", new byte[0], fields);
		assertEquals("Signature file must be included", xml(admin).valueOf("//form/error"));

		admin.postMultipart("/web/ss:organization?edit&id=" + org.getId(), "certificate", "org.p12", p12, fields);
		assertEquals(admin.body, 302, admin.status);
		Organization signed = ConfigService.getOrganization(org.getId());
		assertTrue(signed.isSigning());
		// The stored key must differ from the plain password it was given.
		assertFalse("the key is stored encrypted", "certpw".equals(signed.getCertificateKey()));

		// Subject, issuer and serial come from the self-signed certificate built by certificate:
		// both names are CN=H15 Signing and the serial is 4242.
		JSONObject cert = json(admin.post("/web/ss:xml?action=certificate&oid=" + org.getId())).getJSONObject("certificate");
		assertEquals("CN=H15 Signing", cert.getString("subject"));
		assertEquals("CN=H15 Signing", cert.getString("issuer"));
		assertEquals("4242", cert.get("serial").toString());

		// Deleting the certificate clears both the signing flag and the stored certificate.
		admin.get("/web/ss:organization?id=" + org.getId() + "&do=deletecertificate");
		assertEquals(302, admin.status);
		Organization unsigned = ConfigService.getOrganization(org.getId());
		assertFalse(unsigned.isSigning());
		assertEquals(null, unsigned.getCertificate());
	}

	/**
	 * The connection file is plain XML and is parsed directly. Its token must pass the web service
	 * password check for the same organisation id.
	 */
	@Test
	public void connectionFileCarriesATokenTheWebServiceAccepts() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		Organization org = AdminData.organization(admin, "h15conn");
		admin.get("/web/ss:organization?id=" + org.getId() + "&do=form-builder-file");
		assertEquals(200, admin.status);
		Document file = DocumentHelper.parseText(admin.body);
		assertEquals(org.getId(), file.valueOf("/gopro/@id"));
		assertEquals("h15conn", file.valueOf("/gopro/alias"));
		assertEquals("http://localhost:8080/services/FormTemplateService", file.valueOf("/gopro/selfservice/endpoint"));
		assertTrue(FormServiceAuthentication.validatePassword(org.getId(), file.valueOf("/gopro/token")));
	}

	/**
	 * Each error call posts a new organisation with one field changed and reads the form error.
	 * h15dup is created first so that its alias collides.
	 */
	@Test
	public void organisationFormChecksNameAliasEmailAndDuplicateAlias() throws Exception {
		Browser admin = TestData.signInAsAdministrator();
		AdminData.organization(admin, "h15dup");
		String[] fields = { "name", "Org x", "alias", "h15other", "servertype", "GOPRO_NET", "hostname", "http://localhost/gopro", "username",
				"svc", "password", "pw" };
		assertEquals("Please enter the organisation name.", error(admin, with(fields, "name", "")));
		assertEquals("Please enter the organisation alias.", error(admin, with(fields, "alias", "")));
		// A service account with no user name or password, whose email has no valid form.
		String[] service = { "name", "Org x", "alias", "h15other", "servertype", "GOPRO_NET", "hostname", "http://localhost/gopro",
				"is-service-account", "on", "service-email", "nope" };
		assertEquals("Please enter a valid organisation email address.", error(admin, service));
		assertEquals("The alias h15dup is in use by another organization!", error(admin, with(fields, "alias", "h15dup")));
		// An empty password leaves the endpoint settings incomplete, even though name and alias
		// are valid.
		assertEquals("The endpoint settings are unsufficient", error(admin, with(fields, "password", "")));
	}

	/**
	 * Posts to the page without an id, so each call is a create attempt, and returns the form
	 * error text.
	 */
	private static String error(Browser admin, String[] fields) throws Exception {
		return xml(admin.post("/web/ss:organization", fields)).valueOf("//form/error");
	}

	/**
	 * Returns a copy of the name and value pairs with every pair called name set to value. The
	 * clone leaves the shared list unchanged for the next attempt. Example: with(fields,
	 * "certkey", "wrong") changes the last value from certpw to wrong. A name absent from the list
	 * yields a copy equal to the input.
	 */
	private static String[] with(String[] pairs, String name, String value) {
		String[] copy = pairs.clone();
		for (int i = 0; i < copy.length; i += 2) {
			if (copy[i].equals(name)) {
				copy[i + 1] = value;
			}
		}
		return copy;
	}

	/** A PKCS#12 store holding a self-signed key pair, opened by the password. */
	private static byte[] certificate(String password) throws Exception {
		// A 2048-bit RSA pair, signed with SHA256withRSA under one name used as both subject and
		// issuer, so the certificate is self-signed.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=H15 Signing");
		// Valid from one day back to 365 days ahead, where 86400000 ms is one day. The long
		// literal keeps 365 times it from overflowing int.
		Date from = new Date(System.currentTimeMillis() - 86400000L);
		Date to = new Date(System.currentTimeMillis() + 365 * 86400000L);
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(4242),
				from, to, name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty store before the entry is added.
		store.load(null, null);
		// The key entry and the whole store use the same password, so the single certkey field
		// opens both.
		store.setKeyEntry("signing", pair.getPrivate(), password.toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, password.toCharArray());
		return out.toByteArray();
	}
}
