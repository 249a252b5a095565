/*
 * Common setup of every activity. onCreate runs a fixed sequence: the subclass sets its content in
 * setupMessageView, the action bar gets an up button and the title, the bar and status bar are
 * coloured from ThemeColors through overridable getters, and onContentReady runs last. Window
 * focus changes are passed on to fragments that implement OnWindowFocusChangedListener.
 */
package app.base;

import app.theme.ThemeColors;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.beldetor.library.FontHelper;
import com.beldetor.qnotelistfree.R;

/**
 * Base class of all activities: layout hook, title, theme and status bar colours
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Returns whether the default theme colour is selected
     */
    public static boolean usesDefaultThemeColor(Context context) {
        String theme = ThemeColors.getThemeName(context);
        // Both DEFAULT and an empty name count as the default theme.
        return theme.equals("DEFAULT") || theme.equals("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so the content, and a toolbar with id R.id.toolbar, exists before
        // setThemeColor looks for it.
        setupMessageView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        CharSequence title = getTitleText();
        if (title != null) {
            setTitle(title);
        }
        // Subclasses can change the colours by overriding getPrimaryColor or getStatusBarColor
        // instead of setThemeColor.
        setThemeColor(getPrimaryColor());
        applyStatusBarColor(getStatusBarColor());
        // Called after the colours are applied, so subclasses see the finished chrome.
        onContentReady();
    }

    /**
     * Sets the content view of the activity; called by onCreate
     */
    protected void setupMessageView() {
    }

    /**
     * Called at the end of onCreate, once the content is set up
     */
    protected void onContentReady() {
    }

    /**
     * Returns the title of the activity, or null to leave it as it is
     */
    protected CharSequence getTitleText() {
        // By default the current title is returned and set again unchanged.
        return getTitle();
    }

    protected int getPrimaryColor() {
        return ThemeColors.getPrimaryColor(this);
    }

    protected int getStatusBarColor() {
        return ThemeColors.getAccentColor(this);
    }

    /**
     * Colours the action bar and the toolbar with the given colour
     */
    protected void setThemeColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        // Colours the toolbar view too when the layout has one, as well as the action bar.
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    protected void applyStatusBarColor(int color) {
        // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    /**
     * Applies the font chosen in the settings to the view and its children
     */
    protected void applyFonts(View view) {
        boolean lightFonts = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("preference_default_font", "light").equals("light");
        FontHelper.applyTypeface(this, view, lightFonts);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only fragments in this activity's fragment manager are reached, not their child
        // fragments.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OnWindowFocusChangedListener) {
                ((OnWindowFocusChangedListener) fragment).onWindowFocusChanged(hasFocus);
            }
        }
    }
}
