/*
 * Shows a two-button confirmation dialog whose title and message default to the sync-error strings
 * and can be replaced through setText. Callers configure it with the chained setters, then call
 * showConfirmDialog, which reads the strings from the given Context at show time. Only the
 * positive button forwards to a caller listener; every way of closing, including the negative
 * button and cancel, ends in dismissal, which forwards to dismissListener when one is set.
 */
package app.dialog;

import com.beldetor.qnotelistfree.R;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;

public class ConfirmDialog2 {

    /**
     * No setter here; protected so subclasses or same-package code can assign it. Checked for null
     * when the dialog is dismissed.
     */
    protected OnDismissListener dismissListener;
    protected OnClickListener positiveListener;
    protected int titleId = R.string.sync_errors_title;
    /**
     * Resource ids, resolved only when the dialog is shown, so setText must be called before
     * showConfirmDialog to take effect.
     */
    protected int messageId = R.string.sync_errors_message;

    /**
     * Replaces the default title and message; returns this for chaining.
     */
    public ConfirmDialog2 setText(int titleId, int messageId) {
        this.titleId = titleId;
        this.messageId = messageId;
        return this;
    }

    public ConfirmDialog2 setPositiveListener(OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public void showConfirmDialog(Context context) {
        String title = context.getString(titleId);
        String positiveButton = context.getString(R.string.confirm_ok);
        String negativeButton = context.getString(R.string.confirm_cancel);
        String message = context.getString(messageId);

        Dialog dialog = new Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's listener runs before the dismiss, so it still sees the open
                        // dialog.
                        if(positiveListener != null)
                            positiveListener.onClick(dialog, which);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negativeButton, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });

        dialog.show();
    }

}
