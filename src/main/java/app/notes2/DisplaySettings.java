/*
 * Reads display preferences from the default shared preferences on every call, with no caching.
 * Stored strings become typed values, with a fixed fallback for anything unexpected.
 */
package app.notes2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Display preferences read from the default shared preferences.
 */
public abstract class DisplaySettings {

	/**
	 * What a tap on a note in a list opens.
	 */
	public enum TapBehavior { VIEW, EDIT, ASK }

	/**
	 * Cursor window size in MB; 0 keeps the platform default.
	 */
	public static int readCursorWindowSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// The size is stored as a string, so a blank or non-numeric value such as abc is
			// caught and gives 0.
			return Integer.parseInt(prefs.getString("preference_cursor_window_size", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static TapBehavior readTapNoteBehavior(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Matching is case-sensitive, and any value other than edit or ask, such as Edit, maps to
		// VIEW.
		String value = prefs.getString("preference_tap_note_behavior", "view");
		if (value.equals("edit")) {
			return TapBehavior.EDIT;
		} else if (value.equals("ask")) {
			return TapBehavior.ASK;
		}
		return TapBehavior.VIEW;
	}

	public static boolean isDebugInfoShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_show_debug_info", false);
	}
}
