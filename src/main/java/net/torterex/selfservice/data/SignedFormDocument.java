/*
 * Treats an external document as a signed form whose mimetype records the signature format, PKCS#7
 * or XML signature. getSignedDocumentType maps the mimetype back to that format, and the
 * certificate and signed-content getters use it to pick the matching utility for the stored
 * stream. The mimetype must therefore hold one of the two known values before either getter is
 * called. getCertificateDataAsXml renders the certificates as one XML element with one child per
 * certificate.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.util.CertificateDetails;
import net.torterex.selfservice.util.PKCS7Util;
import net.torterex.selfservice.util.XMLSignatureUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SignedFormDocument extends ExternalDocument {

    public enum SignedDocumentType {PKCS7, XML_SIGNATURE};

    /**
     * Both utilities are static, so every instance of this class shares them.
     */
    private static final PKCS7Util pkcs7Util = new PKCS7Util();
    private static final XMLSignatureUtil xmldigsigUtil = new XMLSignatureUtil();
    private static final String MIMETYPE_PKCS7 = "application/pkcs7-signed-data";
    private static final String MIMETYPE_XMLDIGSIG = "application/xml";

    public SignedFormDocument() {
        super();
        // Without an explicit type, the document defaults to PKCS#7.
        this.mimetype = getMimetype(SignedDocumentType.PKCS7);
        this.isFromGoPro = false;
    }

    public SignedFormDocument(SignedDocumentType type) {
        super();
        this.mimetype = getMimetype(type);
        this.isFromGoPro = false;
    }

    public final boolean verifySignature() throws CertificateException, SelfServiceException {
        // TODO implement this on signature type
        if (stream != null) {
            throw new SelfServiceException("Not Implemented");
        } else {
            return false;
        }
    }

    @JsonIgnore
    @JsonbTransient
    public final java.util.List<java.security.cert.X509Certificate> getCertificates() throws CertificateException, SelfServiceException {
        // The type is resolved before the stream check, so an unrecognised mimetype throws even
        // when there is no stream. With no stream the result is an empty list, not null.
        SignedDocumentType t = this.getSignedDocumentType();
        if (stream != null) {
            if (SignedDocumentType.PKCS7.equals(t)){
                return pkcs7Util.getCertificates(stream);
            } else if (SignedDocumentType.XML_SIGNATURE.equals(t)) {
                return xmldigsigUtil.getCertificates(stream);
            }
        }
        return new ArrayList<>();
    }

    @JsonIgnore
    @JsonbTransient
    public final String getSignedContent() throws CertificateException, SelfServiceException {
        SignedDocumentType t = this.getSignedDocumentType();
        if (stream != null) {
            if (SignedDocumentType.PKCS7.equals(t)){
                return pkcs7Util.getSignedContent(stream);
            } else if (SignedDocumentType.XML_SIGNATURE.equals(t)) {
                return xmldigsigUtil.getSignedContent(stream);
            }
        }
        // Null when there is no stream, unlike getCertificates, which returns an empty list.
        return null;
    }

    @JsonIgnore
    @JsonbTransient
    public Element getCertificateDataAsXml() throws CertificateException, SelfServiceException {
        // With no certificates the result is an empty certificates element; otherwise each
        // certificate adds one child built by CertificateDetails.
        Element el = DocumentHelper.createElement("certificates");
        java.util.List<java.security.cert.X509Certificate> certificates = getCertificates();
        for (java.security.cert.X509Certificate x : certificates) {
            CertificateDetails cde = new CertificateDetails(x);
            el.add(cde.getXml());
        }
        return el;
    }

    public String getExtension(SignedDocumentType type) {
        if (SignedDocumentType.PKCS7.equals(type)) {
            return "p7s";
        } else if (SignedDocumentType.XML_SIGNATURE.equals(type)) {
            return "xml";
        } else {
            throw new RuntimeException("Extension not configured for " + type.toString());
        }
    }

    /**
     * Both constructors call this, and its two constants are the only values getSignedDocumentType
     * accepts back.
     */
    public String getMimetype(SignedDocumentType type) {
        if (SignedDocumentType.PKCS7.equals(type)) {
            return MIMETYPE_PKCS7;
        } else if (SignedDocumentType.XML_SIGNATURE.equals(type)) {
            return MIMETYPE_XMLDIGSIG;
        } else {
            throw new RuntimeException("Mimetype not configured for " + type.toString());
        }
    }

    public SignedDocumentType getSignedDocumentType() {
        // Reverse of getMimetype: "application/pkcs7-signed-data" gives PKCS7 and
        // "application/xml" gives XML_SIGNATURE. Any other mimetype, including null, throws a
        // RuntimeException.
        if (MIMETYPE_PKCS7.equals(mimetype)) {
            return SignedDocumentType.PKCS7;
        } else if (MIMETYPE_XMLDIGSIG.equals(mimetype)) {
            return SignedDocumentType.XML_SIGNATURE;
        } else {
            throw new RuntimeException(String.format("Mimetype %s is not a Signed document format!", mimetype));
        }
    }

    @Override
    @JsonIgnore
    @JsonbTransient
    public Element getXml() {
        // Only the base fields appear, under a signedformdocument element; certificate data comes
        // from getCertificateDataAsXml.
        Element el = super.getBaseXml("signedformdocument");
        return el;
    }
}
