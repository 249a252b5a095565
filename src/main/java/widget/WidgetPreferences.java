/*
 * save writes ContentValues under the widget's prefix, load scans every entry of the file for that
 * prefix and strips it, and delete removes every key that starts with it. All three build the
 * prefix the same way, and the overloads without widgetName use "".
 */
package widget;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stores each widget's settings in the preferences file prefsName, under keys that start with the
 * widget id and, for list widgets, the list name. Values are Longs and Booleans.
 */
public class WidgetPreferences {

	private static String keyPrefix(int appWidgetId, String widgetName) {
		// Widget 7 named "list" gives "7_list_"; with "" it gives "7__", so a key such as
		// "7_list_a" is not picked up by the unnamed calls.
		return appWidgetId + "_" + widgetName + "_";
	}

	public static void save(Context context, int appWidgetId, ContentValues values, String prefsName, String widgetName) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		String prefix = keyPrefix(appWidgetId, widgetName);
		for (String key : values.keySet()) {
			Object value = values.get(key);
			// Values of any other type are not stored.
			if (value instanceof Boolean) {
				editor.putBoolean(prefix + key, (Boolean) value);
			} else if (value instanceof Long) {
				editor.putLong(prefix + key, (Long) value);
			}
		}
		// commit returns only after the write has finished.
		editor.commit();
	}

	public static void save(Context context, int appWidgetId, ContentValues values, String prefsName) {
		save(context, appWidgetId, values, prefsName, "");
	}

	/**
	 * Returns the stored values, or empty ContentValues when nothing is stored for this widget.
	 */
	public static ContentValues load(Context context, int appWidgetId, String prefsName, String widgetName) {
		ContentValues values = new ContentValues();
		String prefix = keyPrefix(appWidgetId, widgetName);
		for (Map.Entry<String, ?> entry : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll().entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				String key = entry.getKey().substring(prefix.length());
				// Only Boolean and Long entries come back, matching what save writes.
				if (entry.getValue() instanceof Boolean) {
					values.put(key, (Boolean) entry.getValue());
				} else if (entry.getValue() instanceof Long) {
					values.put(key, (Long) entry.getValue());
				}
			}
		}
		return values;
	}

	public static ContentValues load(Context context, int appWidgetId, String prefsName) {
		return load(context, appWidgetId, prefsName, "");
	}

	public static void delete(Context context, int appWidgetId, String prefsName, String widgetName) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String prefix = keyPrefix(appWidgetId, widgetName);
		// Every key with the prefix is removed, whatever its type; other widgets' keys stay.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(prefix)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public static void delete(Context context, int appWidgetId, String prefsName) {
		delete(context, appWidgetId, prefsName, "");
	}
}
