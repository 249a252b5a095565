/*
 * Supplies SummaryDialog with the text of the "summary" file inside the backup folder held in
 * path.
 */
package app.dialog;

import com.beldetor.qnotelistfree.R;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the summary file of a backup folder given by path.
 */
public class FileSummaryDialog extends SummaryDialog {

    private String path;

    @Override
    protected String readSummary(Context context) throws IOException {
        // path should be set before show6; with a null parent, File resolves "summary" against the
        // working directory.
        File summary = new File(path, "summary");
        if (!summary.exists())
            throw new IOException(context.getString(R.string.error_invalid_backup));
        InputStream is = new FileInputStream(summary);
        try {
            return parseSummary(context, is);
        } finally {
            // The stream is closed even when parsing throws.
            is.close();
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
