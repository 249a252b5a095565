/*
 * Gates the app behind a password kept as a salted SHA-256 hash in the default shared preferences,
 * and tracks an in-memory unlock time for timeout checks. setPassword makes a salt and
 * savePassword stores the hash and the salt. unlock re-hashes the entry with the stored salt
 * through verifyPassword and, on a match, stamps the current time. isLockExpired compares that
 * stamp with the timeout preference, and lockNow zeroes it so the next check reports expired. The
 * unlock time lives only in a static field, so it starts at zero in every new process.
 */
package app.notes2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.UUID;

public abstract class AppLock {
	private static String TIMEOUT_KEY = "preference_app_lock_timeout";
	private static String HASH_KEY = "app_unlock_hash";
	private static String SALT_KEY = "app_unlock_salt";

	private static Long lastUnlockTime = Long.valueOf(0);

	public static boolean verifyPassword(Context context, String testPass) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String salt = prefs.getString(SALT_KEY, "");

		String hash;
		try {
			hash = PasswordHasher.hash(testPass, salt, "SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		String compareHash = prefs.getString(HASH_KEY, "");
		return hash.equals(compareHash);
	}

	public static boolean hasPassword(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String hash = prefs.getString(HASH_KEY, "");
		// An empty stored hash, which is what clearPassword writes, counts as no password.
		return !hash.equals("");
	}

	/**
	 * Checks to see if app lock is timed out.
	 */
	public static boolean isLockExpired(Context context) {
		if (!hasPassword(context)) {
			return false;
		}

		Calendar currentTime = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long millisNow = currentTime.getTimeInMillis();
		// The preference holds seconds as a string, so the default "60" gives 60000 ms. A
		// non-numeric stored value makes parseInt throw NumberFormatException.
		long timeoutMillis = Integer.parseInt(prefs.getString(TIMEOUT_KEY, "60"))
				* 1000;
		long lastUnlock = lastUnlockTime;

		// A negative gap means the wall clock is now behind the stamp, and that is treated as
		// expired too. Example: unlocked at 1000000 and checked at 1061001 with a 60 s timeout,
		// the gap of 61001 exceeds 60000, so this returns true.
		return ((millisNow - lastUnlock) > timeoutMillis || (millisNow - lastUnlock) < 0);
	}

	/**
	 * Clears Apps Lock Password only upon successful verification of current password
	 */
	public static boolean clearPassword(Context context, String password) {
		if (PasswordStore.checkMasterPassword(context, password)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(HASH_KEY, "");
			editor.commit();

			return true;
		}
		return false;
	}

	/**
	 * Resets the last unlock time, thus requiring the password again.
	 */
	public static void lockNow(Context context) {
		setUnlockTime(context, 0L);
	}

	/**
	 * Set the password after generating a random salt
	 */
	public static void setPassword(Context context, String password) {
		try {
			// A random UUID string has 36 characters, and swapping its hyphens for '0' keeps that
			// length with no separators.
			String salt = UUID.randomUUID().toString().replace('-', '0');
			savePassword(context, password, salt, "SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves the password hash together with the given salt
	 */
	private static void savePassword(Context context, String password, String salt, String algorithm) throws NoSuchAlgorithmException {
		String hash = PasswordHasher.hash(password, salt, algorithm);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(HASH_KEY, hash);
		editor.putString(SALT_KEY, salt);
		editor.commit();
	}

	/**
	 * Try to open up the app using password
	 */
	public static boolean unlock(Context context, String enteredPassword) {
		if (verifyPassword(context, enteredPassword)) {
			recordUnlockTime(context);
			return true;
		} else {
			return false;
		}
	}

	public static void recordUnlockTime(Context context) {
		Calendar currentTime = Calendar.getInstance();

		long millisNow = currentTime.getTimeInMillis();
		setUnlockTime(context, millisNow);
	}

	/**
	 * Only the static field changes and the context goes unused, so the unlock time is never
	 * persisted.
	 */
	private static void setUnlockTime(Context context, long newUnlockTime) {
		lastUnlockTime = newUnlockTime;
	}
}
