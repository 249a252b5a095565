/*
 * Holds one theme attribute id, exposed as the constant resId.
 */
package app.view;

import com.beldetor.qnotelistfree.R;

public abstract class ThemeResIds {
    public static final int resId = R.attr.notes_theme_resId;
}
