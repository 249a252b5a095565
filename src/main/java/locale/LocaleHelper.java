/*
 * Reads the language and font scale from the default preferences and copies the current resource
 * configuration. It overrides only the values that are set and writes the result back to the
 * context's resources.
 */
package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language and font scale chosen in the settings to the app's resources.
 */
public abstract class LocaleHelper {

	/**
	 * "preference_language" holds a language code ("" or "default" keeps the system language);
	 * "preference_font_scale" holds a scale such as "1.0" ("" keeps the system scale).
	 */
	public static void initialize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String language = prefs.getString("preference_language", "");
		String fontScale = prefs.getString("preference_font_scale", "");

		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		if (!language.equals("") && !language.equals("default")) {
			Locale locale = new Locale(language);
			// Also changes the JVM-wide default locale, not just these resources.
			Locale.setDefault(locale);
			config.setLocale(locale);
		}
		if (!fontScale.equals("")) {
			try {
				// "1.25" scales text by 1.25; unparsable text keeps the copied system scale.
				config.fontScale = Float.parseFloat(fontScale);
			} catch (NumberFormatException e) {
				// keep the system scale
			}
		}
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
