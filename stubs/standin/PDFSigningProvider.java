// Stand-in for the Signing Module's PDF signer (IPDFSigningProvider; the shipped config names the absent module's class, so only a run that sets that key to this class signs): signs a PDF with the organisation's certificate as a detached PKCS#7 signature appended to the file.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.IPDFSigningProvider;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.SigningException;
import net.torterex.selfservice.util.SignatureUtil;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Opens the organisation's PKCS#12 certificate (its password decrypted with crypto.secret, as
 * SignatureUtil keeps it) and signs the document bytes with its key (SHA256withRSA). The result is
 * the document followed by the line {@value #MARKER} and the Base64 DER of a detached CMS
 * signature of the document with the certificate chain, then a closing %%EOF line; PDF readers
 * ignore the added comment lines.
 */
public class PDFSigningProvider implements IPDFSigningProvider {

	public static final String MARKER = "%SelfServiceSignature:";

	@Override
	public byte[] signDocument(byte[] content, Organization organization) throws SigningException {
		if (organization.getCertificate() == null || organization.getCertificateKey() == null) {
			throw new SigningException("The organization " + organization.getSubject() + " has no signing certificate.");
		}
		try {
			char[] password = SignatureUtil.decryptString(organization.getCertificateKey(), SelfServiceEngine.getConfig("crypto.secret"))
					.toCharArray();
			KeyStore ks = KeyStore.getInstance("pkcs12");
			ks.load(new ByteArrayInputStream(organization.getCertificate()), password);
			String alias = ks.aliases().nextElement();
			PrivateKey key = (PrivateKey) ks.getKey(alias, password);
			List<X509Certificate> chain = new ArrayList<X509Certificate>();
			for (Certificate c : ks.getCertificateChain(alias)) {
				chain.add((X509Certificate) c);
			}

			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), chain.get(0)));
			generator.addCertificates(new JcaCertStore(chain));
			CMSSignedData signature = generator.generate(new CMSProcessableByteArray(content), false);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(content);
			out.write(("\n" + MARKER + Base64.encodeBase64String(signature.getEncoded()) + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
			return out.toByteArray();
		} catch (IOException ex) {
			throw new SigningException(ex);
		} catch (GeneralSecurityException ex) {
			throw new SigningException(ex);
		} catch (OperatorCreationException ex) {
			throw new SigningException(ex);
		} catch (CMSException ex) {
			throw new SigningException(ex);
		}
	}
}
