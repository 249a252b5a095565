/*
 * Reads a backup's summary from a DocumentFile directory for the SummaryDialog base class, looking
 * for an entry named summary and then summary.txt. A missing entry raises IOException with the
 * invalid-backup message; otherwise the stream goes to parseSummary and is closed afterwards, even
 * if parsing throws.
 */
package app.dialog;

import com.beldetor.qnotelistfree.R;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import androidx.documentfile.provider.DocumentFile;

public class SummaryTextLoader extends SummaryDialog {
	
	private DocumentFile summaryFile;

	@Override
	protected String readSummary(Context context) throws IOException {
		DocumentFile summary = summaryFile.findFile("summary");
		if (summary == null) summary = summaryFile.findFile("summary.txt");
		if (summary == null || !summary.exists()) throw new IOException(
				context.getString(R.string.error_invalid_backup));
		InputStream is = context.getContentResolver().openInputStream(summary.getUri());
		try {
			return parseSummary(context, is);
		} finally {
			if (is != null) is.close();
		}
	}

	public DocumentFile getSummaryFile() {
		return summaryFile;
	}

	public void setSummaryFile(DocumentFile summaryFile) {
		this.summaryFile = summaryFile;
	}

}
