/*
 * Shows a one-button notice dialog built from the sync-notice title and message and the shared
 * info OK label. Closing it by the button or by cancelling both end in dismiss; the button first
 * forwards to positiveListener, and the dismiss listener forwards to dismissListener, each only if
 * non-null. Neither listener has a setter here.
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

public class NoticeDialog {

    protected OnDismissListener dismissListener;
    protected OnClickListener positiveListener;

    public void showNoticeDialog(Context context) {
        String title = context.getString(R.string.sync_notice_title);
        String positiveButton = context.getString(R.string.info_ok);
        String message = context.getString(R.string.sync_notice_message);

        Dialog dialog = new Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs before dismiss, so the listener's handling happens while the dialog
                        // is still showing.
                        if(positiveListener != null)
                            positiveListener.onClick(dialog, which);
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
        // Set on the created dialog rather than the builder; it relays every dismissal, whichever
        // path caused it.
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
