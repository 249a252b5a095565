/*
 * Shows an OK dialog saying the calendar is a Pro feature that can be tried.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;

import com.beldetor.qnotelistfree.R;

/**
 * Tells that the calendar is a Pro feature that can be tried for now.
 */
public class TrialDialog {

    public void show2(Activity activity) {
        new Builder(activity)
                .setTitle(R.string.calendar_trial_title)
                .setMessage(R.string.calendar_trial_message)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }
}
