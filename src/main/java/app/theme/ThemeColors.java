/*
 * Static helpers that read the current theme name from the default shared preferences and turn it
 * into colors, icon resources and text colors. setThemeName writes that same key.
 */
package app.theme;

import app.notes2.ColorThemes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldetor.library.ColorResolver;
import com.beldetor.qnotelistfree.R;

public abstract class ThemeColors
{
	
	public static int getPrimaryColor(Context context)
	{
		return ColorResolver.getNamedColor(context, getThemeName(context), R.color.colorPrimary);
	}
	
	
	public static int getAccentColor(Context context)
	{
		return ColorResolver.getDarkerNamedColor(context, getThemeName(context), R.color.colorPrimary);
	}
	
	
	
	public static int getThemeTint(Context context)
	{
		String theme = getThemeName(context);
		return ColorThemes.getPrimaryColor(context, theme);
	}
	
	/**
	 * forceWhite is checked first and must not be null, since it is unboxed. Otherwise DEFAULT
	 * maps to the red icon and every other name to the dark one.
	 */
	public static int getThemeIcon(Context context, Boolean forceWhite) //returns the icon drawable for the current theme
	{
		if (forceWhite)
			return R.drawable.icon_light;
		String theme = getThemeName(context);
		if (theme.equals("DEFAULT"))
			return R.drawable.icon_red;
		else
			return R.drawable.icon_dark;
		
	}
	
	public static int getThemeIconAlt(Context context, Boolean forceWhite) //returns the icon drawable for the current theme
	{
		if (forceWhite)
			return R.drawable.icon_white;
		String theme = getThemeName(context);
		if (theme.equals("DEFAULT"))
			return R.drawable.icon_red;
		else
			return R.drawable.icon_dark;
		
	}
	
	
	public static String getThemeName(Context context)
	{
		// Falls back to DEFAULT when the key has never been written.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_theme_color", "DEFAULT");
	}
	
	/**
	 * Same order as the icon methods: forced white wins, then DEFAULT gets red text and any other
	 * theme gets black.
	 */
	public static int getThemeTextColor(Context context, Boolean forceWhite)
	{
		if (forceWhite)
			return context.getResources().getColor(R.color.notes_text_inverse);
		String theme = getThemeName(context);
		if (theme.equals("DEFAULT"))
			return context.getResources().getColor(R.color.notes_text_red);
		else
			return context.getResources().getColor(R.color.notes_text_black);		
	}
	
	
	
	public static void setThemeName(Context context, String theme)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("preference_theme_color", theme);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following getThemeName already sees the new name.
		editor.apply();
	}



	
}
