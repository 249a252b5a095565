/*
 * Sets Roboto typefaces on the text views of a view tree. applyTypeface walks the tree depth-first
 * and picks a font name for each leaf from its type, the darkTheme flag and, for plain text views,
 * the current typeface style. loadTypeface turns that name into a Typeface through the asset path
 * table, creating each one only on first use and reusing it afterwards from a static cache shared
 * by all callers.
 */
package com.beldetor.library;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public abstract class FontHelper 
{

	private static Map<String, String> fontAssetPaths = new HashMap<String, String>();

	static {
		fontAssetPaths.put("Light", "fonts/Roboto-Light.ttf");
		fontAssetPaths.put("Regular", "fonts/Roboto-Regular.ttf");
		fontAssetPaths.put("Bold", "fonts/Roboto-Medium.ttf");
		fontAssetPaths.put("Thin", "fonts/Roboto-Thin.ttf");
	}

	/**
	 * Keyed by font name, not by Context: the first Context passed in loads the asset, and every
	 * later call gets that same Typeface back.
	 */
	private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	private static Typeface getRegularOrBoldTypeface(Context c, boolean darkTheme) {
		if (darkTheme)
			return loadTypeface(c, "Regular");
		else
			return loadTypeface(c, "Bold");
	}

	private static Typeface getThinOrLightTypeface(Context c, boolean thin) {
		if (thin)
			return loadTypeface(c, "Thin");
		else
			return loadTypeface(c, "Light");
	}
	
	/**
	 * Light theme gives Regular, or Bold when the current style is exactly BOLD; dark theme gives
	 * Light, or Regular for bold. BOLD_ITALIC is a different style value and gets the non-bold
	 * choice, as does a null typeface.
	 */
	private static Typeface getTypefaceForStyle(Context activity, Typeface orig, boolean darkTheme) {
		String selectedFont = "Regular";
		if (darkTheme)
			selectedFont = "Light";

		if (orig != null) {
			if (orig.getStyle() == Typeface.BOLD) {
				if (darkTheme)
					selectedFont = "Regular";
				else
					selectedFont = "Bold";
			}
		}

		return loadTypeface(activity, selectedFont);
	}

	private static Typeface loadTypeface(Context context, String name) {
		String fontPath = fontAssetPaths.get(name);

		if (!typefaceCache.containsKey(name)) {
			typefaceCache.put(name, Typeface.createFromAsset(context.getAssets(), fontPath));
		}

		return typefaceCache.get(name);
	}

	/**
	 * ViewGroups are only descended into, never styled themselves. The four custom types are
	 * tested before TextView, so a custom view that is also a TextView gets its own rule instead
	 * of the style-based one.
	 */
	public static void applyTypeface(Context c, View v, boolean darkTheme) {

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				applyTypeface(c, child, darkTheme);
			}
		} else {

			if (v instanceof ThinTextView) {
				ThinTextView tv = (ThinTextView) v;
				tv.setTypeface(getThinOrLightTypeface(c, darkTheme));
			} else if (v instanceof ThinEditText) {
				ThinEditText et = (ThinEditText) v;
				et.setTypeface(getThinOrLightTypeface(c, darkTheme));
			} else if (v instanceof BoldTextView) {
				BoldTextView btv = (BoldTextView) v;
				btv.setTypeface(getRegularOrBoldTypeface(c, darkTheme));
			} else if (v instanceof BoldButton) {
				BoldButton bb = (BoldButton) v;
				// Passes false instead of darkTheme, so buttons get the "Bold" (Medium) font in
				// both themes.
				bb.setTypeface(getRegularOrBoldTypeface(c, false));
			} else if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setTypeface(getTypefaceForStyle(c, tv.getTypeface(), darkTheme));
			}
		}
	}

}
