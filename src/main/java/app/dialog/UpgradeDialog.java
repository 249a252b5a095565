/*
 * Shows an OK dialog saying the old subscription now gives the Pro features.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;

import com.beldetor.qnotelistfree.R;

/**
 * Tells that the old subscription has been upgraded to the Pro features.
 */
public class UpgradeDialog {

    public void show(Activity activity) {
        new Builder(activity)
                .setTitle(R.string.old_subscription_upgrade_title)
                .setMessage(R.string.old_subscription_upgrade_message)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }
}
