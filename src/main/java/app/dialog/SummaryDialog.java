/*
 * Builds a dialog from a backup's summary. Subclasses supply the raw text through readSummary;
 * parseSummary turns the lines into localized text, and show6 offers Restore with the caller's
 * listener, or only OK with the error message when reading fails.
 */
package app.dialog;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import com.beldetor.qnotelistfree.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;

/**
 * Shows a backup's summary (version, date, folder and note counts) and offers to restore it.
 */
public abstract class SummaryDialog {

    /**
     * Set before show6; a null listener means Restore only closes the dialog.
     */
    private OnClickListener clickListener;

    protected abstract String readSummary(Context context) throws IOException;

    /** Formats the exporter's "version:", "date:", "folders:" and "notes:" lines. */
    protected String parseSummary(Context context, InputStream is) throws IOException {
        // InputStreamReader decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines without a colon are skipped; splitting is at the first colon only.
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            String key = line.substring(0, colon);
            // The value keeps any spaces after the colon: "notes: 12" gives " 12".
            String value = line.substring(colon + 1);
            // For "notes:12" the key is "notes" and "12" is formatted into summary_notes, followed
            // by a newline.
            if (key.equals("version"))
                text.append(context.getString(R.string.summary_version, value));
            else if (key.equals("date"))
                text.append(context.getString(R.string.summary_date,
                        DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(value)))));
            else if (key.equals("folders"))
                text.append(context.getString(R.string.summary_folders, value));
            else if (key.equals("notes"))
                text.append(context.getString(R.string.summary_notes, value));
            else
                continue;
            text.append('\n');
        }
        return text.toString();
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void show6(Context context) {
        Builder builder = new Builder(context).setTitle(R.string.backup_summary_title);
        try {
            builder.setMessage(readSummary(context))
                    .setPositiveButton(R.string.restore, clickListener)
                    .setNegativeButton(R.string.cancel, null);
        } catch (IOException e) {
            // A failed read shows the exception message with only OK, so a bad backup cannot be
            // restored from here.
            builder.setMessage(e.getMessage())
                    .setPositiveButton(R.string.ok, null);
        }
        builder.create().show();
    }
}
