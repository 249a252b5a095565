/*
 * Shows the credits text in an OK dialog on the context given at construction.
 */
package app.dialogs;

import android.app.AlertDialog.Builder;
import android.content.Context;

import com.beldetor.qnotelistfree.R;

/**
 * Shows the credits for the libraries and art the app uses.
 */
public class CreditsDialog {

    private final Context context;

    public CreditsDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new Builder(context)
                .setTitle(R.string.credits_title)
                .setMessage(R.string.credits_text)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }
}
