/*
 * Reads an X509 certificate's subject and issuer distinguished names into separate fields and
 * lists. It can also render them as a dom4j element, together with the serial number, signature
 * algorithm and validity period. The constructor runs inspect, which parses both names through
 * parse and setValue and then fills in a missing subject serial number. After that, the getters
 * and getXml only read the stored fields.
 */
package net.torterex.selfservice.util;

import is.hugvit.util.Util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class CertificateDetails {

	/**
	 * Tells setValue which set of fields, subject or issuer, a parsed attribute belongs to.
	 */
	private enum Selector {
		SUBJECT, ISSUER
	}

	/**
	 * Only these keys are kept. parse matches keys against the exact enum names, so other keys
	 * such as L or ST, and lower-case keys, are logged and skipped.
	 */
	private enum X509Attribute {
		CN, OU, O, C, SERIALNUMBER
	}

	// Subject properties.
	private String subjectCommonName;
	private String subjectSerialNumber;
	private String subjectOrganizationName;
	private String subjectCountry;
	/**
	 * A name can hold several organizational units, so each one is added in order. The
	 * single-valued fields keep the last value seen.
	 */
	private List<String> subjectOrganizationUnits = new ArrayList<String>();

	// Issuer properties.
	private String issuerCommonName;
	private String issuerSerialNumber;
	private String issuerOrganizationName;
	private String issuerCountry;
	private List<String> issuerOrganizationUnits = new ArrayList<String>();

	private X509Certificate certificate;
	private static final Logger logger = Logger.getLogger(CertificateDetails.class);

	/**
	 * With a null certificate nothing is parsed: the strings stay null, the lists stay empty, and
	 * getXml returns a bare certificate element.
	 */
	public CertificateDetails(X509Certificate cert) {
		if (cert != null) {
			certificate = cert;
			inspect();
		}
	}

	public final String getSubjectCommonName() {
		return subjectCommonName;
	}

	public final String getSubjectSerialNumber() {
		return subjectSerialNumber;
	}

	public final String getSubjectOrganizationName() {
		return subjectOrganizationName;
	}

	public final String getSubjectCountry() {
		return subjectCountry;
	}

	public final List<String> getSubjectOrganizationUnits() {
		return subjectOrganizationUnits;
	}

	public final String getIssuerCommonName() {
		return issuerCommonName;
	}

	public final String getIssuerSerialNumber() {
		return issuerSerialNumber;
	}

	public final String getIssuerOrganizationName() {
		return issuerOrganizationName;
	}

	public final String getIssuerCountry() {
		return issuerCountry;
	}

	public final List<String> getIssuerOrganizationUnits() {
		return issuerOrganizationUnits;
	}

	/**
	 * Return a plain XML representation of the certificate details.
	 * 
	 * @return
	 */
	public final Element getXml() {
		Element el = DocumentHelper.createElement("certificate");

		if (certificate != null) {
			// Add basic certificate information.
			addAttribute(el, "serial", certificate.getSerialNumber().toString());
			addAttribute(el, "algo", certificate.getSigAlgName());

			// Validity dates are passed to LocaleUtil as epoch milliseconds for formatting.
			Dom4JUtil.addElement(el, "validFrom", LocaleUtil.formatDateShort(certificate.getNotBefore().getTime()));
			Dom4JUtil.addElement(el, "validTo", LocaleUtil.formatDateShort(certificate.getNotAfter().getTime()));

			// Add subject details.
			Element elSubject = el.addElement("subject");
			// addAttribute drops empty values, so the XML gets attributes only for parts the
			// parsed names actually contained.
			addAttribute(elSubject, "cn", subjectCommonName);
			addAttribute(elSubject, "o", subjectOrganizationName);
			addAttribute(elSubject, "c", subjectCountry);
			addAttribute(elSubject, "serial", subjectSerialNumber);

			for (String ou : subjectOrganizationUnits) {
				elSubject.addElement("ou").setText(ou);
			}

			// Add issuer details.
			Element elIssuer = el.addElement("issuer");
			addAttribute(elIssuer, "cn", issuerCommonName);
			addAttribute(elIssuer, "o", issuerOrganizationName);
			addAttribute(elIssuer, "c", issuerCountry);
			addAttribute(elIssuer, "serial", issuerSerialNumber);

			for (String ou : issuerOrganizationUnits) {
				elIssuer.addElement("ou").setText(ou);
			}
		}

		return el;
	}

	private void inspect() {
		if (certificate != null) {
			String subjectString = certificate.getSubjectDN().getName();
			String issuerString = certificate.getIssuerDN().getName();

			if (subjectString != null) {
				parse(subjectString, Selector.SUBJECT);
			}
			if (issuerString != null) {
				parse(issuerString, Selector.ISSUER);
			}

			// If the subject serial number is empty, fall back to the certificate serial number.
			if (!StringUtil.isValid(subjectSerialNumber)) {
				// The fallback uses the certificate's own serial number in upper-case hexadecimal,
				// so a serial of 255 gives "FF".
				subjectSerialNumber = certificate.getSerialNumber().toString(16).toUpperCase();
			}
		}
	}

	private void parse(String s, Selector selector) {
		// Each comma-separated part is split on "=" and handled according to how many pieces it
		// yields; a part with any other count is ignored.
		StringTokenizer tok = new StringTokenizer(s, ",");
		while (tok.hasMoreElements()) {
			String line = tok.nextToken().trim();

			List list = Util.splitList(line, "=");
			if (list.size() == 2) {
				try {
					// valueOf throws for keys outside X509Attribute; the catch turns that into an
					// info log line and moves on to the next part.
					X509Attribute att = X509Attribute.valueOf((String) list.get(0));
					String value = (String) list.get(1);

					if (value != null) {
						setValue(selector, att, value);
					}
				} catch (Exception ex) {
					logger.info("Unsupported attribute: " + list.get(0));
				}
			} else if (list.size() == 3) {
				// A trailing "+ SERIALNUMBER" may follow the value; strip it.
				try {
					// Three pieces arise when a second attribute is joined with "+", as in
					// "CN=Name + SERIALNUMBER=123". The middle piece holds the first value with
					// the joined key attached, which is cut off; the third piece is not used.
					X509Attribute att = X509Attribute.valueOf((String) list.get(0));
					String value = (String) list.get(1);

					if (value != null) {
						value = value.replace("+ SERIALNUMBER", "").trim();
						setValue(selector, att, value);
					}
				} catch (Exception ex) {
					logger.info("Unsupported attribute: " + list.get(0));
				}
			}
		}
	}

	private final void setValue(Selector selector, X509Attribute att, String value) {
		if (selector.equals(Selector.ISSUER)) {
			switch (att) {
				case C:
					issuerCountry = value;
					break;
				case CN:
					issuerCommonName = value;
					break;
				case O:
					issuerOrganizationName = value;
					break;
				case SERIALNUMBER:
					issuerSerialNumber = value;
					break;
				case OU:
					issuerOrganizationUnits.add(value);
					break;
			}
		} else if (selector.equals(Selector.SUBJECT)) {
			switch (att) {
				case C:
					subjectCountry = value;
					break;
				case CN:
					subjectCommonName = value;
					break;
				case O:
					subjectOrganizationName = value;
					break;
				case SERIALNUMBER:
					subjectSerialNumber = value;
					break;
				case OU:
					subjectOrganizationUnits.add(value);
					break;
			}
		}
	}

	/**
	 * Add attribute only if the key and value are non-empty.
	 * 
	 * @param el
	 * @param key
	 * @param value
	 */
	private final void addAttribute(Element el, String key, String value) {
		// A missing part therefore leaves no attribute at all, rather than an empty one.
		if (StringUtil.isValid(key) && StringUtil.isValid(value)) {
			el.addAttribute(key, value);
		}
	}
}
