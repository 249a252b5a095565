/*
 * Computes one digest over the UTF-8 salt bytes followed by the UTF-8 password bytes and returns
 * it as lower-case hex, two characters per byte.
 */
package app.notes2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Salted password hashes, stored as lower-case hex.
 */
public abstract class PasswordHasher {

	public static String hash(String password, String salt, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		digest.update(salt.getBytes(StandardCharsets.UTF_8));
		byte[] bytes = digest.digest(password.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
