/*
 * Shows the change log text in an OK dialog on the context given at construction.
 */
package app.dialogs;

import android.app.AlertDialog.Builder;
import android.content.Context;

import com.beldetor.qnotelistfree.R;

/**
 * Shows the app's change log.
 */
public class ChangelogDialog {

    private final Context context;

    public ChangelogDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new Builder(context)
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_text)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    public void showFullLog() {
        // Shows the same text as show.
        show();
    }
}
