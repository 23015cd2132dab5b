package net.torterex.selfservice.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.IPDFSigningProvider;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.exceptions.SigningException;

import org.apache.log4j.Logger;
import org.jasypt.util.text.BasicTextEncryptor;

/**
 * Utility class for cryptographic functions.
 *
 */
public class SignatureUtil {
	private static final Logger logger = Logger.getLogger(SignatureUtil.class);

	/**
	 * Simple validation method. Takes the given PKCS 12 certificate and tries
	 * to get the keypair and certificate chain. If either throw an exception, the
	 * certificate will be invalid and a SelfServiceException is thrown.
	 *
	 * @param in InputStream
	 * @param key String
	 * @return boolean
	 * @throws SelfServiceException
	 */
	public static boolean validateCertificate(InputStream in, String key) throws SelfServiceException {
		// we need the keypair, is this a private certificate or not?
		// should throw an exception if not valid
		try {
			// Never returns false. Any load or key failure is rethrown as SelfServiceException, so
			// the return value only signals success.
			KeyStore ks = KeyStore.getInstance("pkcs12");
			// The same password opens the store and the private key. A null key throws
			// NullPointerException here.
			ks.load(in, key.toCharArray());
			// Only the first alias is checked. A store with no entries makes nextElement throw
			// NoSuchElementException, which is not wrapped.
			String alias = ks.aliases().nextElement();
			// A wrong key password raises UnrecoverableKeyException here.
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias, key.toCharArray());
			if (privateKey == null || ks.getCertificateChain(alias) == null) {
				throw new SelfServiceException("The certificate does not contain a private key and certificate chain.");
			}
		} catch (NoSuchAlgorithmException ex) {
			throw new SelfServiceException(ex);
		} catch (KeyStoreException ex) {
			throw new SelfServiceException(ex);
		} catch (CertificateException ex) {
			throw new SelfServiceException(ex);
		} catch (IOException ex) {
			throw new SelfServiceException(ex);
		} catch (UnrecoverableKeyException ex) {
			throw new SelfServiceException(ex);
		}
		return true;
	}

	/**
	 * Takes a byte array and converts it into an input stream and then calls
	 * the validateCertificate(InputStream, key) method.
	 *
	 * @param certificate byte[]
	 * @param key String
	 * @return boolean
	 * @throws SelfServiceException
	 */
	public static boolean validateCertificate(byte[] certificate, String key) throws SelfServiceException {
		// validate the certificate by attemping to get the keypair
		InputStream in = new ByteArrayInputStream(certificate);
		return validateCertificate(in, key);
	}

	/**
	 * Gets the X509Certificate from the organization.
	 * @param org Organization
	 * @return Certificate
	 * @throws SelfServiceException
	 */
	public static X509Certificate getCertificate(Organization org) throws SelfServiceException {
		try {
			// The certificate password is stored encrypted under this configured secret and is
			// decrypted before the store is opened.
			String cryptKey = SelfServiceEngine.getConfig("crypto.secret");

			if (cryptKey == null) {
				throw new SelfServiceException("No crypto key exists in the config file!");
			}

			String certificateKey = decryptString(org.getCertificateKey(), cryptKey);

			InputStream certIn = new ByteArrayInputStream(org.getCertificate());

			// next get the certificate...
			KeyStore ks = KeyStore.getInstance("pkcs12");
			ks.load(certIn, certificateKey.toCharArray());
			// Only the first alias is used, and the cast requires that entry to hold an X.509
			// certificate.
			String alias = ks.aliases().nextElement();
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			return cert;
		} catch (IOException ex) {
			throw new SelfServiceException(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new SelfServiceException(ex);
		} catch (CertificateException ex) {
			throw new SelfServiceException(ex);
		} catch (KeyStoreException ex) {
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * Signs a document with the certificate stored in the organization object,
	 * using the configured PDF signing provider.
	 *
	 * @param pdfFile byte[]
	 * @param org Organization
	 * @return byte[]
	 * @throws SigningException
	 */
	public static byte[] signDocument(byte[] pdfFile, Organization org) throws SigningException {
            try {
                // get the implementation of the PDF Signer
                String signerProviderClass = SelfServiceEngine.getConfig(IPDFSigningProvider.class.getName());

                // Signing runs only if ModuleHelper reports the configured class available;
                // otherwise it fails with SigningException.
                if (ModuleHelper.isClassAvailable(signerProviderClass)) {// is the class that defines the pdf signer available to us?
                    IPDFSigningProvider signer = EngineFactory.getCustomEngine(IPDFSigningProvider.class);

                        return signer.signDocument(pdfFile, org);
                } else {
                    throw new SigningException("The Self Service PDF Signing module is not available.");
                }
            } catch (SelfServiceException ex) {
                // Any SelfServiceException raised while finding or running the provider is
                // rethrown as SigningException.
                throw new SigningException(ex);
            }
	}

	/**
	 * Encrypts a String with the given password key.
	 *
	 * @return String
	 * @param plainText String
	 * @param passKey String
	 */
	public static final String encryptString(String plainText, String passKey) {
		// jasypt password-based encryption uses a random salt, so encrypting the same text twice
		// gives different output. Compare values by decrypting them, not by their encrypted text.
		BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
		textEncryptor.setPassword(passKey);

		return textEncryptor.encrypt(plainText);
	}

	/**
	 * Decrypts the String with the given password key.
	 *
	 * @return String
	 * @param cryptedText String
	 * @param passKey String
	 */
	public static final String decryptString(String cryptedText, String passKey) {
		BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
		textEncryptor.setPassword(passKey);

		// Needs the passKey that encryptString used. With any other key, jasypt throws a runtime
		// exception instead of returning text.
		return textEncryptor.decrypt(cryptedText);
	}
}
