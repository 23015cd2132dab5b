/*
 * Reads an XML signature document from bytes and pulls out either its SignatureValue text or its
 * embedded X.509 certificates. Both public methods parse into the shared doc field. setNameSpaces
 * then records the root's namespace and the namespace of the root's first child, and that child's
 * prefix qualifies the XPath query. Certificates are decoded from base64, built with a
 * CertificateFactory and reordered so that signing certificates come first. Because doc and
 * namespaceUris are instance fields, concurrent calls on one instance overwrite each other's
 * document.
 */
package net.torterex.selfservice.util;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torterex.selfservice.SelfServiceException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLSignatureUtil {
    private Document doc;
    private Namespace signatureNamespace;
    /**
     * Prefix-to-URI map handed to every XPath; entries are added on each parse and never cleared,
     * so a later document that uses the same prefix replaces the earlier URI.
     */
    private Map namespaceUris = new HashMap();

    public XMLSignatureUtil()
    {
        // Registers the BouncyCastle provider for the whole JVM; Security.addProvider adds nothing
        // and returns -1 when it is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    public final String getSignedContent(byte[] signature)
            throws SelfServiceException {

        try {
            SAXReader reader = SaxReader.createReader();
            doc = reader.read(new ByteArrayInputStream(signature));
            setNameSpaces();

            String xquery = "Signature/SignatureValue";

            // With a namespaced signature element the query becomes, for example,
            // "ds:Signature/ds:SignatureValue", using the prefix found on the root's first child.
            if (signatureNamespace != null) {
                String prefix = signatureNamespace.getPrefix();
                xquery = String.format("%s:Signature/%s:SignatureValue",
                        prefix, prefix);
            }

            XPath xpath = doc.createXPath(xquery);

            xpath.setNamespaceURIs(namespaceUris);

            // The path is relative to the root element, so the Signature element is only found as
            // a direct child of the root.
            Node signedContentNode = xpath.selectSingleNode(doc
                    .getRootElement());

            // A document without a SignatureValue element yields null rather than an exception.
            if (signedContentNode == null)
                return null;

            return stripInvalidChars(signedContentNode.getText());

        } catch (DocumentException ex) {
            throw new SelfServiceException(ex);
        } catch (SAXException ex) {
            throw new SelfServiceException(ex);
        }

    }

    public List<X509Certificate> getCertificates(byte[] stream)
            throws SelfServiceException, CertificateException {

        try {
            List<X509Certificate> signatureList = new ArrayList<X509Certificate>();

            SAXReader reader = SaxReader.createReader();
            doc = reader.read(new ByteArrayInputStream(stream));
            setNameSpaces();

            String xquery = "Signature/KeyInfo/X509Data/X509Certificate";
            if (signatureNamespace != null) {
                String prefix = signatureNamespace.getPrefix();
                xquery = String
                        .format("%s:Signature/%s:KeyInfo/%s:X509Data/%s:X509Certificate",
                                prefix, prefix, prefix, prefix);
            }

            XPath xpath = doc.createXPath(xquery);

            xpath.setNamespaceURIs(namespaceUris);

            // Every matching certificate element is collected in document order before reordering.
            List certNodes = xpath.selectNodes(doc.getRootElement());

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            byte[] bytes;

            for (Iterator it = certNodes.iterator(); it.hasNext(); ) {
                Element el = (Element) it.next();

                // Whitespace and any other non-base64 characters in wrapped text are removed
                // before decoding; bytes that are not a certificate make generateCertificate throw
                // CertificateException, which propagates to the caller.
                bytes = Base64.decodeBase64(stripInvalidChars(el.getText()));

                signatureList.add((X509Certificate) cf
                        .generateCertificate(new ByteArrayInputStream(bytes)));

            }

            orderSignatureList(signatureList);

            return orderSignatureList(signatureList);
        } catch (DocumentException ex) {
            throw new SelfServiceException(ex);
        } catch (SAXException ex) {
            throw new SelfServiceException(ex);
        }

    }

    private List<X509Certificate> orderSignatureList(
            List<X509Certificate> list) {

        List<X509Certificate> orderedList = new ArrayList<X509Certificate>();

        for (X509Certificate cert : list) {

            // getKeyUsage returns null when the extension is absent; indexes 0 and 1 are the
            // digitalSignature and nonRepudiation bits.
            boolean[] keyUsage = cert.getKeyUsage();

            // Certificates with both bits are inserted at the front, so with several of them the
            // last one seen ends up first; all other certificates are appended in input order.
            if (keyUsage != null && keyUsage[0] && keyUsage[1])
                orderedList.add(0, cert);

            else if (cert.getBasicConstraints() > 1)
                orderedList.add(orderedList.size(), cert);
            else
                orderedList.add(cert);
        }

        return orderedList;
    }

    private void setNameSpaces() {
        Element root = doc.getRootElement();
        Namespace ns = root.getNamespace();

        if (ns != null)
            namespaceUris.put(ns.getPrefix(), ns.getURI());

        // "*[1]" selects the root's first child element as the signature element; a root with no
        // child elements raises a RuntimeException rather than a SelfServiceException.
        Node signatureNode = root.selectSingleNode("*[1]");

        if (signatureNode != null) {
            signatureNamespace = ((Element) signatureNode).getNamespace();

            if (signatureNamespace != null)
                namespaceUris.put(signatureNamespace.getPrefix(),
                        signatureNamespace.getURI());

        } else {
            throw new RuntimeException("Invalid XML Signature");
        }
    }

    private static String stripInvalidChars(String base64string) {
        return base64string.replaceAll("[^A-Za-z0-9+/=]", "");
    }

}
