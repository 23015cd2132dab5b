package net.torterex.selfservice.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.torterex.selfservice.data.User;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The legacy password hash: hex SHA-256 of the UTF-8 password. New passwords are hashed with
 * PBKDF2PasswordUtil; this one is kept for upgrading stored hashes on login.
 */
public final class PasswordUtil {

	private PasswordUtil() {
	}

	/**
	 * @param password clear text password
	 * @return the legacy hash of the password
	 */
	public static String encryptPassword(String password) {
		return DigestUtils.sha256Hex(password);
	}

	/**
	 * @return true if the user's stored password is the legacy hash of the given password
	 */
	public static boolean matchesPassword(String password, User user) {
		if (password == null || user == null || user.getPassword() == null) {
			return false;
		}
		return MessageDigest.isEqual(user.getPassword().getBytes(StandardCharsets.UTF_8),
				encryptPassword(password).getBytes(StandardCharsets.UTF_8));
	}
}
