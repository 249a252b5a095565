/*
 * Abstracts the view lookup, resource, theme, string and context access a screen offers, so
 * callers need not depend on Activity directly.
 */
package app.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

public interface ViewHost {

    View findViewById(int id);
    Resources getResources();
    TypedArray obtainStyledAttributes(int set, int[] attrs);
    Resources.Theme getTheme();
    ViewGroup getRootView();
    Context getContext();
    String getString(int resId);
}
