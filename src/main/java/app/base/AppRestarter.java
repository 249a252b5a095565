/*
 * Carries a one-shot flag across an app restart: prepareRestart sets it, and the next restart call
 * from the launch screen clears it and re-initialises LocaleHelper with the application.
 */
package app.base;

import android.app.Activity;

import locale.LocaleHelper;

/**
 * Remembers that the app restarts after a settings change, so the start screen
 * applies the new language and font settings once.
 */
public class AppRestarter {

    /**
     * Static, so it holds only while the process lives.
     */
    private static boolean restartPending = false;

    /**
     * Called before the app is restarted from its launch screen
     */
    public static void prepareRestart() {
        restartPending = true;
    }

    /**
     * Called by the launch screen on every start; applies the changed settings after a restart
     */
    public static void restart(Activity activity) {
        if (restartPending) {
            // Cleared before initializing, so later starts skip the work.
            restartPending = false;
            LocaleHelper.initialize(activity.getApplication());
        }
    }
}
