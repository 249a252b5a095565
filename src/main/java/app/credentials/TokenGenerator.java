/*
 * Produces a Base64 string from 16 bytes of SecureRandom output, used as a per-client token.
 */
package app.credentials;

import android.util.Base64;

import java.security.SecureRandom;

public abstract class TokenGenerator {
    private static final SecureRandom random = new SecureRandom();

    public static String generateToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, 11);
    }
}
