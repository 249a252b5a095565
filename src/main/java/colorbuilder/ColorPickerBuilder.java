/*
 * Builds the colour dialog's array before it is shown. init asks getPalette for the palette,
 * places it after slot 0, fills the trailing slots through getSavedColor, then passes everything
 * to configure. Subclasses change only the palette and the preference name, and create must call
 * init before the dialog is used.
 */
package colorbuilder;

import android.content.Context;
import android.content.res.Resources;

import com.beldetor.qnotelistfree.R;

import colorpicker.dialog.ColorPickerDialogFragment;

/**
 * Font colour picker: slot 0 is the default colour, then the app palette, then the user's custom
 * colours ("add" slots until set).
 */
public class ColorPickerBuilder extends ColorPickerDialogFragment {

    protected static final int CUSTOM_COLOR_SLOTS = 4;

    public static ColorPickerBuilder create(Context context, int theme, int titleId, int columns) {
        ColorPickerBuilder builder = new ColorPickerBuilder();
        builder.init(context, theme, titleId, columns);
        return builder;
    }

    protected void init(Context context, int theme, int titleId, int columns) {
        setDialogTheme(theme);
        int[] palette = getPalette(context.getResources());
        // For example, ten palette colours give 1 + 10 + 4 = 15 slots; slot 0 stays 0 until
        // setDefaultColor fills it.
        int[] all = new int[1 + palette.length + CUSTOM_COLOR_SLOTS];
        System.arraycopy(palette, 0, all, 1, palette.length);
        for (int i = 1 + palette.length; i < all.length; i++)
            all[i] = getSavedColor(context, i, -1);
        configure(titleId, all, 0, columns, false);
    }

    protected int[] getPalette(Resources res) {
        return new int[]{res.getColor(R.color.blue), res.getColor(R.color.cyan),
                res.getColor(R.color.deepPurple), res.getColor(R.color.indigo),
                res.getColor(R.color.lightBlue), res.getColor(R.color.lightGreen),
                res.getColor(R.color.lime), res.getColor(R.color.orange),
                res.getColor(R.color.pink), res.getColor(R.color.teal)};
    }

    /** The default colour sits in slot 0, which reports the selected position when picked. */
    public void setDefaultColor(int color) {
        // setSelectedPosition is passed the colour value itself, not a slot index.
        colors[0] = color;
        setSelectedPosition(color);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    @Override
    protected String getColorPreferenceName() {
        return "markup_font_color";
    }

    @Override
    protected boolean isCustomColorsEnabled() {
        return true;
    }

    @Override
    protected Boolean isManageButtonVisible() {
        return true;
    }
}
