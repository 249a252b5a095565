/*
 * Activity base that adds theme-colour overrides and app-lock handling. The primary and status-bar
 * colours come from an override when one is set (non-zero); otherwise they use the default blue or
 * ThemeColors, and applyThemeColor and applyStatusBarColor set or clear the overrides from a
 * colour name. For app lock, onPause records the unlock time unless the lock screen was being
 * shown, and onResume starts LockActivity when the lock has expired. onCreate can also lock once
 * right away, and that choice survives recreation through the saved bundle.
 */
package app.ui;

import app.base.BaseActivity;
import app.notes2.AppLock;
import app.theme.ThemeColors;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.beldetor.qnotelistfree.LockActivity;
import com.beldetor.qnotelistfree.R;
import com.beldetor.library.ColorResolver;

/**
 * Light weight activity base class for themed activities
 *
 */
public abstract class ThemedActivity extends BaseActivity {

    /**
     * Set in onResume when the lock has expired, so the pause caused by LockActivity covering this
     * one does not record a fresh unlock time.
     */
    private boolean lockScreenShown = false;
    /**
     * Zero means no override; the same convention applies to statusBarColorOverride.
     */
    private int primaryColorOverride = 0;
    private int statusBarColorOverride = 0;

    /**
     * Returns if the app should be locked right away when this activity
     * is created. Returns false by default.
     */
    protected boolean isAppLockExempt() {
        return false;
    }

    /**
     * Returns if we should be launching a lock screen when the
     * app lock has expired.
     */
    protected boolean shouldLaunchLockScreen() {
        return true;
    }

    /**
     * Gets the primary color
     */
    @Override
    protected int getPrimaryColor() {
        // An override from applyThemeColor takes precedence over both default sources.
        if (primaryColorOverride != 0) {
            return primaryColorOverride;
        }
        if (BaseActivity.usesDefaultThemeColor(this)) {
            return getResources().getColor(R.color.theme_primary_blue);
        } else {
            return ThemeColors.getPrimaryColor(this);
        }
    }

    /**
     * Gets the status bar colour
     */
    @Override
    protected int getStatusBarColor() {
        if (statusBarColorOverride != 0) {
            return statusBarColorOverride;
        }
        if (BaseActivity.usesDefaultThemeColor(this)) {
            return getResources().getColor(R.color.theme_primary_blue);
        } else {
            return ThemeColors.getAccentColor(this);
        }
    }

    /**
     * Applies the named color as primary color, or the default one for an empty name,
     * and updates the status bar color to match.
     */
    protected void applyThemeColor(String newColorName) {
        String val = newColorName;
        if (val.equals("")) {
            // The override is cleared before getPrimaryColor runs, so the default or ThemeColors
            // value is used.
            primaryColorOverride = 0;
            setThemeColor(getPrimaryColor());
        } else {
            // Names that do not resolve fall back to sand_brown, as passed here.
            primaryColorOverride = ColorResolver.getNamedColor(this, newColorName, R.color.sand_brown);
            setThemeColor(primaryColorOverride);
        }
        // The status bar follows the same name, so an empty name clears both overrides.
        applyStatusBarColor(val);
    }

    /**
     * Sets the status bar to the darker variant of the named color,
     * or the default status bar color for an empty name.
     */
    protected void applyStatusBarColor(String newColorName) {
        int color;
        if (newColorName.equals("")) {
            statusBarColorOverride = 0;
            color = getStatusBarColor();
        } else {
            // A darker shade of the named colour, with the same sand_brown fallback.
            color = ColorResolver.getDarkerNamedColor(this, newColorName, R.color.sand_brown);
            statusBarColorOverride = color;
        }

        Window window = getWindow();
        // The window must draw system bar backgrounds for the status bar colour to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    private boolean appLockIgnored = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore whether the first time app lock is ignored
        if (savedInstanceState != null
                && savedInstanceState.containsKey("first_time_app_lock_ignore")) {
            appLockIgnored = savedInstanceState.getBoolean("first_time_app_lock_ignore");
        }

        // Locks immediately only when a password exists, isAppLockExempt returns true and this
        // instance has not already done so. The flag is saved in onSaveInstanceState so recreating
        // the activity does not lock again.
        if (AppLock.hasPassword(this) && isAppLockExempt() && !appLockIgnored) {
            AppLock.lockNow(this);
            appLockIgnored = true;
        }
    }

    /**
     * Keep track of when this activity was paused, unless the
     * lock screen was shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Recording the time on each pause lets isLockExpired measure from when the user left.
        if (AppLock.hasPassword(this) && !lockScreenShown) {
            AppLock.recordUnlockTime(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lockScreenShown is set even when shouldLaunchLockScreen is false, so the expired time is
        // still not overwritten on the next pause.
        if (AppLock.isLockExpired(this)) {
            lockScreenShown = true;
            if (shouldLaunchLockScreen()) {
                Intent i = new Intent(this, LockActivity.class);
                startActivity(i);
            }
        } else {
            lockScreenShown = false;
        }
    }

    /**
     * Logs and rethrows an IllegalStateException with the activity class name
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before calling super, so the value is already in the bundle if super succeeds; a
        // failure is logged and rethrown with this activity's class name.
        outState.putBoolean("first_time_app_lock_ignore", appLockIgnored);
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            Log.e("NotelistLockedFrag...ty", "onSaveInstanceState in " + this.getClass().getName());
            throw new IllegalStateException("onSaveInstanceState in " + this.getClass().getName(), e);
        }
    }

}
