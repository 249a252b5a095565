/*
 * Shows an alert with a title, a message chosen by kind, and OK and Cancel buttons that call the
 * listeners set beforehand. The setters return this so they can be chained. They must run before
 * show, because the builder takes the listeners as they are at that moment. A button whose
 * listener was never set just closes the dialog.
 */
package app.permission;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface.OnClickListener;

import com.beldetor.qnotelistfree.R;

/**
 * Explains why a permission ("POST_NOTIFICATIONS" or "STORAGE") is needed.
 */
public class PermissionRationaleDialog {

    private OnClickListener positiveListener;
    private OnClickListener negativeListener;

    public PermissionRationaleDialog setPositiveListener(OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public PermissionRationaleDialog setNegativeButtonListener(OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    public void show(Activity activity, String kind) {
        // Only an exact "STORAGE" matches. Any other kind, including null, gets the notifications
        // text.
        int message = "STORAGE".equals(kind) ? R.string.permission_rationale_storage
                : R.string.permission_rationale_notifications;
        new Builder(activity)
                .setTitle(R.string.permission_rationale_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener)
                .create()
                .show();
    }
}
