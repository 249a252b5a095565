/*
 * Keeps the app's language code and font scale in static fields, set in onCreate from the default
 * locale and refreshed in onConfigurationChanged, so code without a context can read them.
 */
package com.beldetor.actionbarcompat;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

public class AdvancedApplication extends Application {
	
	public static Boolean configChanged = false;
	public static String language;
	public static float fontScale;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		language = newConfig.locale.getLanguage();
		fontScale = getResources().getConfiguration().fontScale;
		configChanged = false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		language = Locale.getDefault().getLanguage();
		fontScale = getResources().getConfiguration().fontScale;
	}
}
