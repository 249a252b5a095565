/*
 * Shows the licence and privacy dialog until the given version has been accepted. The accepted
 * version is stored as the int preference "eula", and later calls with that version or a lower one
 * return at once; declining finishes the activity without storing anything, so the dialog appears
 * again next time.
 */
package app.legal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldetor.qnotelistfree.R;

/**
 * Asks once for acceptance of the licence agreement and privacy policy of the given version; the
 * accepted version is kept in the "eula" preference. Declining closes the activity.
 */
public class Eula {

    public void show(final Activity activity, final int version, String eulaUrl, String privacyUrl) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing value reads as 0: with 2 stored, version 3 shows the dialog and version 2
        // returns.
        if (prefs.getInt("eula", 0) >= version) {
            return;
        }
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(activity.getString(R.string.eula_message, eulaUrl, privacyUrl))
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the version shown, not the highest seen, so a later call with a
                        // lower version also returns.
                        prefs.edit().putInt("eula", version).apply();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
