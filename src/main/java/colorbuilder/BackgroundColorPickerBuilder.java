/*
 * Variant of ColorPickerBuilder that supplies the Secondary palette colours and its own preference
 * name, keeping its settings apart from the font colour picker's. The base init still lays out the
 * default slot, then this palette, then the custom slots.
 */
package colorbuilder;

import android.content.Context;
import android.content.res.Resources;

import com.beldetor.qnotelistfree.R;

/**
 * Font background colour picker: the lighter palette and its own custom colours.
 */
public class BackgroundColorPickerBuilder extends ColorPickerBuilder {

    /**
     * Must build through init so that the overridden getPalette is the one used when the colour
     * array is assembled.
     */
    public static BackgroundColorPickerBuilder create(Context context, int theme, int titleId, int columns) {
        BackgroundColorPickerBuilder builder = new BackgroundColorPickerBuilder();
        builder.init(context, theme, titleId, columns);
        return builder;
    }

    @Override
    protected int[] getPalette(Resources res) {
        return new int[]{res.getColor(R.color.blueSecondary), res.getColor(R.color.cyanSecondary),
                res.getColor(R.color.deepPurpleSecondary), res.getColor(R.color.indigoSecondary),
                res.getColor(R.color.lightBlueSecondary), res.getColor(R.color.lightGreenSecondary),
                res.getColor(R.color.limeSecondary), res.getColor(R.color.orangeSecondary),
                res.getColor(R.color.pinkSecondary), res.getColor(R.color.tealSecondary)};
    }

    @Override
    protected String getColorPreferenceName() {
        // Differs from ColorPickerBuilder's name, so the two pickers keep their settings under
        // separate keys.
        return "markup_background_color";
    }
}
