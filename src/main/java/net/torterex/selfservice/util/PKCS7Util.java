package net.torterex.selfservice.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

/**
 * Utility class to help with PKCS7 authentication processes. 
 * This class makes use of the bouncycastle library.
 *
 */
public final class PKCS7Util {
	
	/** 
	 * Constructor for PKCS7 utilities 
	 */
	public PKCS7Util() {
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Extracts the contents from a PKCS7 signed object.
	 * 
	 * @param signature The signed binary object
	 * @return The content as a String (if any)
	 * @throws CertificateException If the certificate in the PKCS7 was invalid
	 * @throws SelfServiceException If there were any other problems 
	 */
	public final String getSignedContent(byte[] signature) throws CertificateException, SelfServiceException {
        try {
			CMSSignedData signedData = new CMSSignedData(signature);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if(signedData.getSignedContent() == null) {
				return null;
			}
			signedData.getSignedContent().write(out);
			return out.toString();
		} catch (IOException ex) {
			throw new SelfServiceException(ex);
		} catch (CMSException ex) {
			throw new SelfServiceException(ex);
		} 
    }
	
    /**
     * Verifies the signature.
     * 
     * @param signature The signed binary object
     * @return TRUE if the signature verified otherwise false.
     * @throws CertificateException If the certificate in the PKCS7 was invalid
	 * @throws SelfServiceException If there were any other problems 
     */
	@SuppressWarnings("unchecked")
	public final boolean verifySignature(byte[] signature) throws CertificateException, SelfServiceException {
    	try {
    		boolean isVerified = true;
    		CMSSignedData signedData = new CMSSignedData(signature);
    	    Store certsStore = signedData.getCertificates();
    	    SignerInformationStore signersStores = signedData.getSignerInfos();
    	    
    	    // If there are no signatures supplied then we assume the message not verified
    	    if((signersStores == null) || ((signersStores.getSigners().size() == 0))) {
    	    	return false;
    	    }
    	   
    	    Iterator<SignerInformation> iter = signersStores.getSigners().iterator();
    	    
    	    while(iter.hasNext()) {
    	    	SignerInformation signer = iter.next();
    	        
    	        Collection certCollection = certsStore.getMatches(null);
                if(! certCollection.isEmpty()) {
                	
                	X509CertificateHolder cert = (X509CertificateHolder) certCollection.iterator().next();
                    isVerified &= signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
                } else {
                    // A signer without any certificate cannot be verified
                    isVerified = false;
                }
    	    }
    			
    		return isVerified;
    		
    	} catch (CMSException ex) {
    		throw new SelfServiceException(ex);
    	} catch (OperatorCreationException ex) {
    		throw new SelfServiceException(ex);
    	}
	}
    
    
    /**
     * Gets certificates in the pkcs7 signed data.
     *
     * @return The certificates as a List
     */
    @SuppressWarnings("unchecked")
    public final List<X509Certificate> getCertificates(byte[] signature) throws CertificateException, SelfServiceException {
        try {
			CMSSignedData signedData = new CMSSignedData(signature);
			List<X509Certificate> list = new ArrayList<X509Certificate>();

			for (X509CertificateHolder ch: signedData.getCertificates().getMatches(null) ) {
				X509CertificateObject object = new X509CertificateObject(ch.toASN1Structure());
				 if(! list.contains(object)) {
			            list.add(object);
			     }
			}
						
	        return list;
		} catch (CMSException ex) {
			throw new SelfServiceException(ex);
		}
    }
}
