package app.view;

/**
 * Exposes the theme attribute id as a single shared constant.
 */
public abstract class ThemeResIds {
    public static final int resId = R.attr.notes_theme_resId;
}
