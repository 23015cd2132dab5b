package net.torterex.selfservice.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.User;

import org.apache.commons.codec.binary.Hex;

/**
 * Class to hash password with the PBKDF2 function
 */
public class PBKDF2PasswordUtil {
	
	private final static int iterations = 5555;
	private final static int keyLength = 512;
	private final static String pepper = "PEPPER_PLACEHOLDER";
	
	/**
	 * Method that hashes a password using PBKDF2 method
	 * @param password clear text password as string
	 * @return a hash of the password as string
	 * @throws SelfServiceException if the algorithm or provided key is not valid
	 */
	public static String hashPassword(String password) throws SelfServiceException {
		try {
			
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
			
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), pepper.getBytes(), iterations, keyLength);
			SecretKey key = skf.generateSecret(spec);

			byte[] res = key.getEncoded();

			return Hex.encodeHexString(res);
			
		} catch (NoSuchAlgorithmException ex) {
			throw new SelfServiceException(ex);
		} catch (InvalidKeySpecException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	public static boolean isValid(String s) {
		return s.matches("[a-fA-F0-9]{128}");
	}
	
	public static boolean matchesPassword(String password, User user) throws SelfServiceException {
		if(password == null || user == null) {
			return false;
		}
		return MessageDigest.isEqual(user.getPassword().getBytes(), hashPassword(password).getBytes());
	}

}
