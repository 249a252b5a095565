/*
 * Keeps the master password as a salted PBKDF2 hash in the default shared preferences under three
 * keys. setMasterPassword writes hash, salt and hint in one edit. checkMasterPassword rehashes a
 * candidate with the stored salt and compares the hex strings. An empty stored hash means no
 * password is set, and both checks read it that way.
 */
package app.notes2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The master password, kept in the default preferences as a salted hash that PBKDF2 derives slowly.
 */
public abstract class PasswordStore {
	private static final String HASH_KEY = "master_password_hash";
	private static final String SALT_KEY = "master_password_salt";
	private static final String HINT_KEY = "master_password_hint";

	public static boolean hasMasterPassword(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return !prefs.getString(HASH_KEY, "").equals("");
	}

	public static boolean checkMasterPassword(Context context, String password) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String hash = prefs.getString(HASH_KEY, "");
		// Without a stored hash nothing can match, so the slow hash is skipped.
		if (hash.equals("")) {
			return false;
		}
		try {
			return PasswordHasher.hash(password, prefs.getString(SALT_KEY, ""), PasswordHasher.SLOW_ALGORITHM).equals(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static void setMasterPassword(Context context, String password, String hint) {
		// A new random salt on each call, so setting the same password again stores a different
		// hash; the UUID's dashes become '0', leaving 36 hex digits.
		String salt = UUID.randomUUID().toString().replace('-', '0');
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString(HASH_KEY, PasswordHasher.hash(password, salt, PasswordHasher.SLOW_ALGORITHM));
			editor.putString(SALT_KEY, salt);
			editor.putString(HINT_KEY, hint);
			editor.commit();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
