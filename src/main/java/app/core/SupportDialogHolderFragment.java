/*
 * Same holder as the framework DialogHolderFragment, but built on the androidx DialogFragment and
 * FragmentManager. forDialog stores a non-null dialog and an optional cancel listener. onCancel
 * forwards cancellation to that listener, and onCreateDialog returns the stored dialog to the
 * fragment machinery.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportDialogHolderFragment
        extends DialogFragment {
  private Dialog dialog;
  private DialogInterface.OnCancelListener cancelListener;
  private Dialog defaultDialog;


  public static SupportDialogHolderFragment forDialog(final Dialog dialog, final DialogInterface.OnCancelListener onCancelListener) {
    final SupportDialogHolderFragment fragment = new SupportDialogHolderFragment();
    fragment.dialog = (Dialog) Preconditions.checkNotNull((Object) dialog, "Cannot display null dialog");
    // The dialog's own listeners are cleared so that cancel handling goes through the fragment's
    // onCancel rather than through callbacks set earlier on the dialog.
    dialog.setOnCancelListener((DialogInterface.OnCancelListener) null);
    dialog.setOnDismissListener((DialogInterface.OnDismissListener) null);
    // A null listener leaves cancelListener null, and onCancel then does nothing.
    if (onCancelListener != null) {
      fragment.cancelListener = onCancelListener;
    }
    return fragment;
  }


  @Override
  public void show(final FragmentManager fragmentManager, final String s) {
    // Delegates unchanged to the androidx show, which adds this fragment under the given tag.
    super.show(fragmentManager, s);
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
    // Without a held dialog, setShowsDialog(false) and a placeholder dialog built once from getActivity() are returned,
    // matching the framework variant.
    if (this.dialog == null) {
      this.setShowsDialog(false);
      if (this.defaultDialog == null) {
        // getActivity() must be non-null here or checkNotNull fails.
        this.defaultDialog = new AlertDialog.Builder((Context) Preconditions.checkNotNull(this.getActivity())).create();
      }

      dialog = this.defaultDialog;
    } else {
      dialog = this.dialog;
    }

    return dialog;
  }
}
