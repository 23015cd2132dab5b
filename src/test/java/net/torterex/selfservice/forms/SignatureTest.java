/*
 * Checks two signing paths end to end against the running portal, using one self-signed RSA
 * certificate made in the class setup and shared by every helper. The first test sends version 1
 * forms as new citizens and wraps each stored form XML either in a PKCS#7 envelope or in an
 * enveloped XML signature. Each signature is stored as the case's signed sub-document, and the
 * test checks that the application page lists the certificate's subject, issuer and serial. The
 * second test registers PDFSigningProvider from the standin package as the IPDFSigningProvider and
 * gives a signing organisation a PKCS#12 file holding the same key. It then verifies the detached
 * CMS signature appended to the completed PDF and to the template's PDF download. The @After hook
 * puts the provider setting back after each test.
 */
package net.torterex.selfservice.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.torterex.selfservice.IPDFSigningProvider;
import net.torterex.selfservice.PortalServer;
import net.torterex.selfservice.PortalServer.Browser;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SignedFormDocument;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.util.SignatureUtil;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.dom4j.Document;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PDFSigningProvider;

/**
 * The certificate details of a client-signed form (PKCS#7 and XML signature) on the
 * application page. The completed PDF of an organisation that signs, signed through the
 * configured IPDFSigningProvider (the stand-in of the absent Signing Module) with the organisation's
 * certificate.
 */
public class SignatureTest {

	/**
	 * The key pair and certificate are created once before all tests; every signature in this
	 * class is made with this private key and checked against this certificate.
	 */
	private static KeyPair keys;
	private static X509Certificate certificate;

	@BeforeClass
	public static void createCertificate() throws Exception {
		// The server is started here so both tests can sign in and request pages.
		PortalServer.start();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		// The same name is used as subject and issuer and the certificate is signed with its own
		// key, so it is self-signed; the page test later reads CN, O and C back from it.
		X500Name name = new X500Name("CN=Signe Signer, O=Forms Test, C=IS");
		Date now = new Date();
		// Validity runs from one day (86400000 ms) before now to 365 days after; the serial 4242
		// is the value the page must show as @serial.
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(4242), new Date(now.getTime() - 86400000L),
				new Date(now.getTime() + 365 * 86400000L), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
		// The holder is converted to a JCA X509Certificate, the form the CMS builder, XML DSig
		// KeyInfo and PKCS#12 key store all accept.
		certificate = new JcaX509CertificateConverter().getCertificate(holder);
	}

	/** A version 1 form sent by a new citizen; returns the browser and the ids of the form and its case. */
	private static String[] sentForm(String username) throws Exception {
		// Each call uploads its own template titled "Signed " plus the username, so the template
		// id found here picks out this call's case alone.
		String tid = FormsData.upload(TestData.signInAsAdministrator(), "Signed " + username, "form.xml", TestData.sample("v1/form.xml"));
		Browser citizen = FormsData.citizen(username);
		// The citizen sends the form through its token link, filling field f1.
		citizen.post("/web/portal/application.html?id=" + FormsData.token(tid), "form_action", "send", "f1", "Signe Signer");
		String caseId = TestData.queryValue("SELECT case_id FROM ss_cases WHERE formtemplate_id = ?", tid);
		// Within the case, the application form is the document whose class name ends in
		// ApplicationForm.
		String formId = TestData.queryValue("SELECT document_id FROM ss_documents WHERE case_id = ? AND classname LIKE '%ApplicationForm'", caseId);
		// Index 0 is the form document id and index 1 the case id; the test indexes the array in
		// that order.
		return new String[] { formId, caseId };
	}

	/** Stores the signature of a sent case and marks the case signed, as the signing module does. */
	private static void sign(String caseId, SignedFormDocument signature) throws Exception {
		// The case service calls below run as administrator on this thread.
		TestData.actAsAdministrator();
		FormCase fc = (FormCase) CaseService.getCase(caseId);
		// The file name is the case subject with the extension that belongs to the signature's
		// type.
		signature.setFileName(fc.getSubject(), signature.getExtension(signature.getSignedDocumentType()));
		// The size is taken from the stream, so callers must set the stream before calling this.
		signature.setFilesize(signature.getStream().length);
		signature.setSent(true);
		TestData.addSubDocument(fc, signature, fc.getSubject() + " - signed");
		// The sub-document is added first, then the case is flagged signed and saved.
		fc.setSigned(true);
		CaseService.updateCase(fc);
	}

	/**
	 * Returns the stored bytes of the application form, read as administrator; these are the bytes
	 * that get signed.
	 */
	private static byte[] formXml(String formId) throws Exception {
		TestData.actAsAdministrator();
		return CaseService.getExternalDocument(formId, true).getStream();
	}

	@Test
	public void theCertificateOfAPkcs7OrAnXmlSignedFormIsShown() throws Exception {
		String[] pkcs7 = sentForm("pkcs7signer");
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The signer info uses SHA256withRSA with the test key and names the test certificate.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), certificate));
		// The certificate is also embedded in the CMS structure, which gives the page a
		// certificate to show.
		generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		SignedFormDocument p7s = new SignedFormDocument(SignedFormDocument.SignedDocumentType.PKCS7);
		// Passing true encapsulates the form XML inside the signed data, so the .p7s holds both
		// content and signature.
		p7s.setStream(generator.generate(new CMSProcessableByteArray(formXml(pkcs7[0])), true).getEncoded());
		sign(pkcs7[1], p7s);

		// The owning citizen signs in and opens the page by form document id; the reply is parsed
		// so XPath can read the certificate attributes.
		Document page = TestData.xml(TestData.signIn("pkcs7signer", TestData.PASSWORD).get("/web/portal/application.html?id=" + pkcs7[0]));
		assertEquals("Signe Signer", page.valueOf("/page/ss/certificates/certificate/subject/@cn"));
		assertEquals("Forms Test", page.valueOf("/page/ss/certificates/certificate/subject/@o"));
		// The issuer CN equals the subject CN because the certificate is self-signed.
		assertEquals("Signe Signer", page.valueOf("/page/ss/certificates/certificate/issuer/@cn"));
		assertEquals("4242", page.valueOf("/page/ss/certificates/certificate/@serial"));

		String[] xml = sentForm("xmlsigner");
		org.w3c.dom.Document form = signedXml(formXml(xml[0]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transform serialises the signed DOM, including the inserted Signature
		// element, to bytes.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(form), new StreamResult(out));
		SignedFormDocument xmlSignature = new SignedFormDocument(SignedFormDocument.SignedDocumentType.XML_SIGNATURE);
		xmlSignature.setStream(out.toByteArray());
		sign(xml[1], xmlSignature);

		page = TestData.xml(TestData.signIn("xmlsigner", TestData.PASSWORD).get("/web/portal/application.html?id=" + xml[0]));
		assertEquals("Signe Signer", page.valueOf("/page/ss/certificates/certificate/subject/@cn"));
		assertEquals("IS", page.valueOf("/page/ss/certificates/certificate/subject/@c"));
	}

	/** The form with an enveloped XML signature (X.509 key info) as its first child. */
	private static org.w3c.dom.Document signedXml(byte[] formXml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The XML DSig DOM API needs a namespace-aware parse.
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(formXml));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The URI "" references the whole document; the enveloped transform leaves the Signature
		// element out of the SHA-256 digest, so inserting it does not change what was digested.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// Inclusive canonicalization is paired with the RSA-SHA256 signature method identified by
		// its URI.
		SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The KeyInfo carries the certificate as X509Data, which gives the page the subject and
		// issuer to read.
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
		// The signature is inserted into the root element just before its current first child.
		DOMSignContext context = new DOMSignContext(keys.getPrivate(), doc.getDocumentElement(), doc.getDocumentElement().getFirstChild());
		context.setDefaultNamespacePrefix("ds");
		// Signing computes the digests and writes the Signature element into doc in place, so the
		// same document is returned.
		fac.newXMLSignature(signedInfo, keyInfo).sign(context);
		return doc;
	}

	@After
	public void signingModuleOff() {
		// After each test the provider setting is put back to the class name
		// net.torterex.selfservice.signing.PDFSigningProvider, so the test provider is not used by
		// later tests.
		SelfServiceEngine.addToCache(IPDFSigningProvider.class.getName(), "net.torterex.selfservice.signing.PDFSigningProvider");
	}

	@Test
	public void theCompletedPdfOfASigningOrganisationIsSignedWithItsCertificate() throws Exception {
		// The Signing Module is not installed; its stand-in signs.
		SelfServiceEngine.addToCache(IPDFSigningProvider.class.getName(), PDFSigningProvider.class.getName());
		// Loading with null creates an empty PKCS#12 store.
		KeyStore p12 = KeyStore.getInstance("pkcs12");
		p12.load(null, null);
		// The key is stored under the alias "org" with the password "orgpass" and a chain of the
		// single test certificate.
		p12.setKeyEntry("org", keys.getPrivate(), "orgpass".toCharArray(), new Certificate[] { certificate });
		ByteArrayOutputStream certificateFile = new ByteArrayOutputStream();
		// The store is written with the same password; these bytes become the organisation's
		// certificate file.
		p12.store(certificateFile, "orgpass".toCharArray());

		Organization org = TestData.newOrganization("Signing Municipality", RemoteGoPro.GoPro.BROKER_PICKUP, "http://localhost/pickup/");
		org.setSigning(true);
		org.setCertificate(certificateFile.toByteArray());
		// The key password is kept encrypted with the configured crypto.secret value.
		org.setCertificateKey(SignatureUtil.encryptString("orgpass", SelfServiceEngine.getConfig("crypto.secret")));
		org = TestData.createOrganization(org);

		Browser admin = TestData.signInAsAdministrator();
		// The template is uploaded linked to the new organisation, and ss_formlinks then gives the
		// link token for that template and organisation pair.
		String tid = FormsData.upload(admin, "Signed certificate of residence", "form.xml", TestData.sample("v1/form.xml"), "organizations", org.getId());
		String token = TestData.queryValue("SELECT link_id FROM ss_formlinks WHERE template_id = ? AND organization_id = ?", tid, org.getId());
		Browser citizen = FormsData.citizen("resident");
		citizen.post("/web/portal/application.html?id=" + token, "form_action", "send", "f1", "Resident");
		String caseId = TestData.queryValue("SELECT case_id FROM ss_cases WHERE formtemplate_id = ?", tid);
		// The citizen downloads the completed PDF of the case, and the admin downloads the
		// template's PDF for the organisation; both must carry a valid signature.
		assertVerified(citizen.get("/file?type=completed&id=" + caseId).bytes);

		assertVerified(admin.get("/web/ss:formtemplate?download&tid=" + tid + "&type=pdf&oid=" + org.getId()).bytes);
	}

	/** A PDF with the stand-in signer's detached signature of its content, made with the test certificate. */
	private static void assertVerified(byte[] pdf) throws Exception {
		assertEquals("%PDF-", ApplicationFormTest.pdfStart(pdf));
		// ISO-8859-1 maps each byte to exactly one char, so string indices here equal byte offsets
		// in pdf.
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		// The last newline followed by MARKER is taken; marker is the index of that newline.
		int marker = text.lastIndexOf("\n" + PDFSigningProvider.MARKER);
		// Greater than zero requires that the marker line was found and is not at the very start.
		assertTrue(marker > 0);
		// The Base64 text runs from just after MARKER to the next newline; for example, with the
		// newline at 1000 and a 5-character MARKER, it starts at 1006.
		String signature = text.substring(marker + 1 + PDFSigningProvider.MARKER.length(), text.indexOf('\n', marker + 1));
		// The signed content is every byte before the marker's newline.
		byte[] content = java.util.Arrays.copyOf(pdf, marker);
		// The detached CMS signature is joined with that content so it can be verified.
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), Base64.decodeBase64(signature));
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		// The first signer must verify against the test certificate's public key.
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
	}
}
