/*
 * Returns a tinted copy of a drawable resource, with an optional blend mode.
 */
package app.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints drawables with a colour state list.
 */
public class TintHelper {

    public static Drawable getTintedDrawable(Context context, int drawableRes, ColorStateList tint, PorterDuff.Mode mode) {
        // mutate() gives the drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTintList(drawable, tint);
        // A null mode keeps the drawable's default tint mode.
        if (mode != null)
            DrawableCompat.setTintMode(drawable, mode);
        return drawable;
    }
}
