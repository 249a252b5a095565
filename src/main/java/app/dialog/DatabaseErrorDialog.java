/*
 * Shows a database error message together with the path of the database copy in an OK dialog;
 * whatever dismiss listener is set at dismiss time is called when it closes.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

import com.beldetor.qnotelistfree.R;

/**
 * Shows a database error with the path of the database copy; the dismiss listener is handed on.
 */
public class DatabaseErrorDialog {

    /**
     * Read when the dialog is dismissed, so it may be set before or after show.
     */
    private OnDismissListener dismissListener;
    private AlertDialog dialog;

    public void show(Activity activity, String message, String path) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.database_error_title)
                .setMessage(activity.getString(R.string.database_error_message, message, path))
                .setPositiveButton(R.string.ok, null)
                .create();
        // The wrapper looks up dismissListener at dismiss time rather than binding it when the
        // dialog is built.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dismissListener != null)
                    dismissListener.onDismiss(d);
            }
        });
        dialog.show();
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
