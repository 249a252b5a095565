/*
 * Translates between the ten accent color names and the app's color resources, and derives darker
 * shades. Names resolve to either a primary or a secondary resource set. getColorName reverses
 * only the secondary set, so a name can round-trip through getNamedColorOrDefault and
 * getColorName. getDarkerNamedColor chains a name lookup into the HSV darkening step.
 */
package com.beldetor.library;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

public abstract class ColorResolver {
    //----------------------------------------------------------------------------------------------
    //  PUBLIC METHODS
    //----------------------------------------------------------------------------------------------

    public static int getNamedColor( Context context, String colorName, int defaultColor) {
        final Resources res = context.getResources();
        // defaultColor is a resource id, not a color value, because it goes through getColor like
        // the named entries.
        if ( colorName == null) {
            return res.getColor( defaultColor);
        }
        // Names are matched case-sensitively, so "blue" falls through to the default.
        if ( colorName.equals("BLUE")) {
            return res.getColor( R.color.blue);
        } else if ( colorName.equals("CYAN")) {
            return res.getColor( R.color.cyan);
        } else if ( colorName.equals("DEEP_PURPLE")) {
            return res.getColor( R.color.deepPurple);
        } else if ( colorName.equals("INDIGO")) {
            return res.getColor( R.color.indigo);
        } else if ( colorName.equals("LIGHT_BLUE")) {
            return res.getColor( R.color.lightBlue);
        } else if ( colorName.equals("LIGHT_GREEN")) {
            return res.getColor( R.color.lightGreen);
        } else if ( colorName.equals("LIME")) {
            return res.getColor( R.color.lime);
        } else if ( colorName.equals("ORANGE")) {
            return res.getColor( R.color.orange);
        } else if ( colorName.equals("PINK")) {
            return res.getColor( R.color.pink);
        } else if ( colorName.equals("TEAL")) {
            return res.getColor( R.color.teal);
        } else {
            // Any unknown name gets the same default as a null name.
            return res.getColor( defaultColor);
        }
    }
    /**
     * Unlike getNamedColor, colorName must not be null here, since equals is called on it
     * directly; unknown names map to the defaultSecondary resource.
     */
    public static int getNamedColorOrDefault( Context context, String colorName) {
        final Resources res = context.getResources();
        if ( colorName.equals("BLUE")) {
            return res.getColor( R.color.blueSecondary);
        } else if ( colorName.equals("CYAN")) {
            return res.getColor( R.color.cyanSecondary);
        } else if ( colorName.equals("DEEP_PURPLE")) {
            return res.getColor( R.color.deepPurpleSecondary);
        } else if ( colorName.equals("INDIGO")) {
            return res.getColor( R.color.indigoSecondary);
        } else if ( colorName.equals("LIGHT_BLUE")) {
            return res.getColor( R.color.lightBlueSecondary);
        } else if ( colorName.equals("LIGHT_GREEN")) {
            return res.getColor( R.color.lightGreenSecondary);
        } else if ( colorName.equals("LIME")) {
            return res.getColor( R.color.limeSecondary);
        } else if ( colorName.equals("ORANGE")) {
            return res.getColor( R.color.orangeSecondary);
        } else if ( colorName.equals("PINK")) {
            return res.getColor( R.color.pinkSecondary);
        } else if ( colorName.equals("TEAL")) {
            return res.getColor( R.color.tealSecondary);
        } else {
            return res.getColor( R.color.defaultSecondary);
        }
    }
    /**
     * The resource ids are resolved again on each call, and the int is compared against each
     * secondary color in order. The first equal one wins, so if two resources resolve to the same
     * value, the earlier name is returned.
     */
    public static String getColorName( Context context, int color) {
        final Resources res = context.getResources();
        if ( color == res.getColor( R.color.blueSecondary)) {
            return "BLUE";
        } else if ( color == res.getColor( R.color.cyanSecondary)) {
            return "CYAN";
        } else if ( color == res.getColor( R.color.deepPurpleSecondary)) {
            return "DEEP_PURPLE";
        } else if ( color == res.getColor( R.color.indigoSecondary)) {
            return "INDIGO";
        } else if ( color == res.getColor( R.color.lightBlueSecondary)) {
            return "LIGHT_BLUE";
        } else if ( color == res.getColor( R.color.lightGreenSecondary)) {
            return "LIGHT_GREEN";
        } else if ( color == res.getColor( R.color.limeSecondary)) {
            return "LIME";
        } else if ( color == res.getColor( R.color.orangeSecondary)) {
            return "ORANGE";
        } else if ( color == res.getColor( R.color.pinkSecondary)) {
            return "PINK";
        } else if ( color == res.getColor( R.color.tealSecondary)) {
            return "TEAL";
        } else {
            // The defaultSecondary color is not matched, so a name that fell back to it comes back
            // as the empty string.
            return "";
        }
    }
    /**
     * Takes a packed color value despite the parameter name. Scaling the HSV value by 0.8 keeps
     * hue and saturation; for example, value 1.0 becomes 0.8 and 0.5 becomes 0.4. HSVToColor with
     * no alpha argument returns a fully opaque color, so any input alpha is dropped.
     */
    public static int getDarkerColor( int colorId) {
        float hsv[] = new float[3];
        Color.colorToHSV( colorId, hsv);
        hsv[2] *= 0.8f; // value component
        return Color.HSVToColor( hsv);
    }
    public static int getDarkerNamedColor( Context context, String colorName, int defaultColor) {
        // The default is resolved as a resource before darkening, exactly as in getNamedColor.
        return getDarkerColor( getNamedColor( context, colorName, defaultColor));
    }
}
