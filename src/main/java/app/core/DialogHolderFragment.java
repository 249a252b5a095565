/*
 * Wraps a prebuilt Dialog in a framework DialogFragment so the fragment manager shows and manages
 * it. forDialog stores a non-null dialog and an optional cancel listener, and strips the dialog's
 * own cancel and dismiss listeners. The fragment's onCancel then forwards cancellation to the
 * stored listener, and onCreateDialog hands the stored dialog back.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class DialogHolderFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog defaultDialog;

    public static DialogHolderFragment forDialog(final Dialog dialog, final DialogInterface.OnCancelListener onCancelListener) {
        final DialogHolderFragment fragment = new DialogHolderFragment();
        fragment.dialog = (Dialog) Preconditions.checkNotNull((Object) dialog, "Cannot display null dialog");
        // The dialog's own listeners are cleared so that cancel handling goes through the
        // fragment's onCancel rather than through callbacks set earlier on the dialog.
        dialog.setOnCancelListener((DialogInterface.OnCancelListener) null);
        dialog.setOnDismissListener((DialogInterface.OnDismissListener) null);
        if (onCancelListener != null) {
            fragment.cancelListener = onCancelListener;
        }
        return fragment;
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        Dialog dialog;
        // With no held dialog, as when the fragment was made without forDialog, the fragment stops
        // showing as a dialog. It returns one blank AlertDialog, built once per fragment from the
        // activity.
        if (this.dialog == null) {
            this.setShowsDialog(false);
            if (this.defaultDialog == null) {
                this.defaultDialog = new AlertDialog.Builder((Context) Preconditions.checkNotNull(this.getActivity())).create();
            }
            dialog = this.defaultDialog;
        } else {
            dialog = this.dialog;
        }
        return dialog;
    }

    @Override
    public void show(final FragmentManager fragmentManager, final String s) {
        super.show(fragmentManager, s);
    }
}
