/*
 * Maps a note colour name to drawable resources through three parallel arrays, which must keep the
 * same order and length. indexOf finds the name's position in NAMES, and that same position picks
 * the entry in BACKGROUNDS or BUTTONS. A miss gives -1, which the getters turn into the default
 * drawable.
 */
package app.notes2;

import android.content.Context;

import com.beldetor.library.ColorResolver;
import com.beldetor.qnotelistfree.R;

/**
 * Drawables and colours for the note colour names (BLUE, CYAN, ...); null, "" or an unknown name
 * gives the default.
 */
public abstract class ColorThemes {

	/**
	 * Boolean preference: the colour themes are unlocked.
	 */
	public static final String colorsUnlockedKey = "preference_colors_unlocked";

	private static final String[] NAMES = { "BLUE", "CYAN", "DEEP_PURPLE", "INDIGO", "LIGHT_BLUE",
			"LIGHT_GREEN", "LIME", "ORANGE", "PINK", "TEAL" };

	private static final int[] BACKGROUNDS = { R.drawable.note_background_blue, R.drawable.note_background_cyan,
			R.drawable.note_background_deep_purple, R.drawable.note_background_indigo,
			R.drawable.note_background_light_blue, R.drawable.note_background_light_green,
			R.drawable.note_background_lime, R.drawable.note_background_orange, R.drawable.note_background_pink,
			R.drawable.note_background_teal };

	private static final int[] BUTTONS = { R.drawable.note_button_blue, R.drawable.note_button_cyan,
			R.drawable.note_button_deep_purple, R.drawable.note_button_indigo, R.drawable.note_button_light_blue,
			R.drawable.note_button_light_green, R.drawable.note_button_lime, R.drawable.note_button_orange,
			R.drawable.note_button_pink, R.drawable.note_button_teal };

	/**
	 * Exact, case-sensitive match. equals is called on the array entry, so a null name falls
	 * through to -1 without an exception. LIME gives 6.
	 */
	private static int indexOf(String colorName) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(colorName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Background drawable of a note in the given colour.
	 */
	public static int getThemeDrawableId(String colorName) {
		int i = indexOf(colorName);
		// ORANGE gives index 7, which selects note_background_orange; lower-case orange misses and
		// gets the default.
		return i < 0 ? R.drawable.note_background_default : BACKGROUNDS[i];
	}

	/**
	 * Button drawable for a note in the given colour.
	 */
	public static int getThemeStyleId(String colorName) {
		int i = indexOf(colorName);
		return i < 0 ? R.drawable.note_button_default : BUTTONS[i];
	}

	/**
	 * Unlike the drawable lookups, the colour goes through ColorResolver, with colorPrimary as the
	 * fallback resource.
	 */
	public static int getPrimaryColor(Context context, String theme) {
		return ColorResolver.getNamedColor(context, theme, R.color.colorPrimary);
	}
}
