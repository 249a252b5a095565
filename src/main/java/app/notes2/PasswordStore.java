/*
 * Keeps the master password as a SHA-256 hex hash, a random salt and a hint in the default
 * preferences. Setting the password stores all three in one commit. Checking re-hashes the
 * candidate with the stored salt and compares the hex strings. An empty stored hash means no
 * password is set.
 */
package app.notes2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The master password, kept as a salted hash in the default preferences like the app lock PIN.
 */
public abstract class PasswordStore {
	private static final String HASH_KEY = "master_password_hash";
	private static final String SALT_KEY = "master_password_salt";
	private static final String HINT_KEY = "master_password_hint";

	public static boolean hasMasterPassword(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty hash marks "none set", and checkMasterPassword then rejects every password.
		return !prefs.getString(HASH_KEY, "").equals("");
	}

	public static boolean checkMasterPassword(Context context, String password) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String hash = prefs.getString(HASH_KEY, "");
		if (hash.equals("")) {
			return false;
		}
		try {
			return PasswordHasher.hash(password, prefs.getString(SALT_KEY, ""), "SHA-256").equals(hash);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this only turns the checked exception
			// into an unchecked one.
			throw new RuntimeException(e);
		}
	}

	public static void setMasterPassword(Context context, String password, String hint) {
		// A fresh salt is made on every call: a random UUID string with its dashes replaced by
		// '0'. Changing the password therefore also changes the salt.
		String salt = UUID.randomUUID().toString().replace('-', '0');
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString(HASH_KEY, PasswordHasher.hash(password, salt, "SHA-256"));
			editor.putString(SALT_KEY, salt);
			editor.putString(HINT_KEY, hint);
			// commit writes synchronously, so a check right after this call sees the new hash and
			// salt together.
			editor.commit();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
