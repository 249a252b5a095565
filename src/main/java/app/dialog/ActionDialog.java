/*
 * Shows a dialog saying rich-text markup is locked. Unlock dismisses it and calls the caller's
 * listener, Cancel only closes it.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

import com.beldetor.qnotelistfree.R;

/**
 * Tells that rich-text markup is locked; "Unlock" hands on to the caller's action.
 */
public class ActionDialog {

    public void show(Activity activity, final View.OnClickListener unlockListener) {
        new Builder(activity)
                .setTitle(R.string.markup_locked_title)
                .setMessage(R.string.markup_locked_message)
                .setPositiveButton(R.string.unlock, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // With no listener, Unlock just closes the dialog; the listener gets a
                        // null view, not the button.
                        if (unlockListener != null)
                            unlockListener.onClick(null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
}
