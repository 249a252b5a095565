/*
 * Shows a one-time widget trial notice with a single OK button that only dismisses. The
 * widget_trial_dialog_shown flag in the default SharedPreferences gates it and is set right after
 * the dialog is shown, so the notice appears once even if the user never taps OK.
 */
package app.dialog;

import com.beldetor.qnotelistfree.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class WidgetTrialDialog {

    public void showWidgetTrialDialog(final Context context) {

        // Try to extract resources from current package
        final String packagename = context.getPackageName();
        Resources res;
        // The OK label comes from the package Resources; a lookup failure returns without showing
        // the dialog or setting the flag.
        try {
            res = context
                    .getPackageManager()
                    .getResourcesForApplication(packagename);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        if(!prefs.getBoolean("widget_trial_dialog_shown", false)) {

            String title = context
                    .getString(R.string.widget_trial_title);
            String message = context
                    .getString(R.string.widget_trial_message);

            // An empty message returns before the flag is set, so a later call checks again.
            if (message.equals(""))
                return;

            Dialog dialog = new android.app.AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                            res.getString(R.string.widget_trial_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .create();
            dialog.show();

            // Set the "widget_trial_dialog_shown" preference to true
            // so the dialog will not be shown again
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("widget_trial_dialog_shown", true);
            // commit writes synchronously, so the flag is saved before this method returns.
            edit.commit();
        }

    }
}
