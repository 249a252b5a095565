package app.notes2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes, stored as lower-case hex. A PBKDF2 algorithm name derives the hash
 * slowly, for passwords; any other name is a single digest pass.
 */
public abstract class PasswordHasher {

	/** PBKDF2 with HMAC-SHA1, the PBKDF2 form on every Android version the app runs on. */
	public static final String SLOW_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final int ITERATIONS = 1300000;

	public static String hash(String password, String salt, String algorithm) throws NoSuchAlgorithmException {
		byte[] bytes;
		if (algorithm.startsWith("PBKDF2")) {
			try {
				bytes = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray(),
						salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 256)).getEncoded();
			} catch (InvalidKeySpecException e) {
				throw new NoSuchAlgorithmException(e);
			}
		} else {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
			bytes = digest.digest(password.getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
