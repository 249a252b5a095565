/*
 * Keeps the first-start time in the given preferences and turns the time since then into whole
 * days.
 */
package trial;

import android.content.SharedPreferences;

/**
 * Counts the days of the trial from the first start of the app
 */
public class TrialHelper {

    private static final String FIRST_START_KEY = "trial_first_start_date";

    /**
     * Returns the number of whole days since the first start; the first call stores it
     */
    public static int getTrialDays(SharedPreferences prefs) {
        long now = System.currentTimeMillis();
        long firstStart = prefs.getLong(FIRST_START_KEY, 0);
        // 0 stands for unset, so the first call stores now and returns 0.
        if (firstStart == 0) {
            firstStart = now;
            prefs.edit().putLong(FIRST_START_KEY, firstStart).apply();
        }
        // Integer division rounds down: 36 hours give 1.
        return (int) ((now - firstStart) / (24L * 60 * 60 * 1000));
    }
}
