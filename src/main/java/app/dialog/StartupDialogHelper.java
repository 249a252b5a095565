/*
 * Shows a dialog asking the user to choose the start screen, once, unless its preference flag is
 * cleared. Whether it has been shown is kept in the default SharedPreferences under
 * startup_screen_update_dialog_shown; the flag is written right after the dialog is shown, not
 * when a button is pressed. Each button stores its choice in preference_startup_screen, then
 * starts Splash_Activity and finishes the calling Activity, so the context passed in must be an
 * Activity.
 */
package app.dialog;

import com.beldetor.qnotelistfree.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldetor.qnotelistfree.Splash_Activity;

public class StartupDialogHelper {

    public void showStartupDialog(final Context context) {
        // Try to extract resources from current package
        final String packagename = context.getPackageName();
        Resources res;
        // Button labels come from the package's own Resources; if the package cannot be found the
        // method gives up without showing anything or setting the flag.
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

        if(!prefs.getBoolean("startup_screen_update_dialog_shown", false)) {

            String title = context
                    .getString(R.string.startup_title);
            String message = context
                    .getString(R.string.startup_message);

            // An empty message string means there is nothing to show; returning here leaves the
            // flag unset, so the check repeats on the next call.
            if (message.equals(""))
                return;

            Dialog dialog = new android.app.AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                            res.getString(R.string.startup_home),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    // Stored as the string "1" for the home button; commit writes
                                    // synchronously, so the value is saved before the splash
                                    // activity is launched.
                                    edit.putString("preference_startup_screen", "1");
                                    edit.commit();
                                    Intent intent = new Intent(context,
                                            Splash_Activity.class);
                                    // CLEAR_TOP removes any activities above an existing
                                    // Splash_Activity in the task, and NEW_TASK is added on top of
                                    // it, allowing a start from a context outside an activity
                                    // task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    ((Activity) context).finish();

                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(
                            res.getString(R.string.startup_folders),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    // Stored as "2" for the folders button; otherwise this path
                                    // matches the home button's.
                                    edit.putString("preference_startup_screen", "2");
                                    edit.commit();
                                    Intent intent = new Intent(context,
                                            Splash_Activity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    ((Activity) context).finish();

                                    dialog.dismiss();
                                }
                            }).create();
            dialog.show();

            // Set the startup_screen_update_dialog_shown preference to true
            // so the dialog will not be shown again
            SharedPreferences.Editor edit = prefs.edit();
            // Uses apply, which writes asynchronously, unlike the synchronous commit in the button
            // handlers.
            edit.putBoolean("startup_screen_update_dialog_shown", true);
            edit.apply();
        }

    }
}
