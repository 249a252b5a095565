/*
 * Lets the user pick a document tree with the system folder picker, hands it to a NoteExporter3
 * and runs the export in an AsyncTask. The exporter's status messages reach the status text as
 * progress updates. The choose button stays disabled from the start of the task until its result
 * is shown.
 */
package com.beldetor.qnotelistfree;

import app.ui.ThemedActivity;
import app.drivesync.NoteExporter2;
import app.drivesync.NoteExporter3;

import com.beldetor.library.CursorCache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;

/**
 * Activity exporting every note as a text file into a folder the user picks
 */
public class ExportToFolderActivity extends ThemedActivity {

  /**
   * Identifies this activity's own picker result in onActivityResult.
   */
  private static final int PICK_FOLDER_REQUEST = 10012;

  private TextView statusView;
  private View chooseButton;

  @Override
  protected void setupMessageView() {
    setContentView(R.layout.activity_export_to_folder);
  }

  @Override
  protected CharSequence getTitleText() {
    return getString(R.string.pref_export_to_folder);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    statusView = findViewById(R.id.export_to_folder_status);
    chooseButton = findViewById(R.id.export_to_folder_choose);
    chooseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER_REQUEST);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    if (requestCode == PICK_FOLDER_REQUEST && resultCode == Activity.RESULT_OK) {
      // A missing intent or URI gives a null folder, which is still handed to setRootFolder to
      // accept or refuse.
      Uri uri = resultData != null ? resultData.getData() : null;
      DocumentFile folder = uri != null ? DocumentFile.fromTreeUri(this, uri) : null;
      NoteExporter3 exporter = new NoteExporter3();
      // A false result shows the no-permission message, and no export starts.
      if (!exporter.setRootFolder(folder)) {
        statusView.setText(R.string.export_to_folder_no_permission);
        return;
      }
      // The task gets the application context for its reads and strings; as an inner class, it
      // still updates this activity's views.
      new ExportTask(getApplicationContext(), exporter).execute();
    } else {
      super.onActivityResult(requestCode, resultCode, resultData);
    }
  }

  /**
   * Runs the exporter off the main thread and shows its status text; an IOException's message is
   * shown when the export fails.
   */
  private class ExportTask extends AsyncTask<Void, String, String> {
    private final Context context;
    private final NoteExporter3 exporter;

    ExportTask(Context context, NoteExporter3 exporter) {
      this.context = context;
      this.exporter = exporter;
    }

    @Override
    protected void onPreExecute() {
      chooseButton.setEnabled(false);
    }

    @Override
    protected String doInBackground(Void... args) {
      // Set on the worker thread; publishProgress hands each status to onProgressUpdate on the
      // main thread.
      exporter.setStatusListener(new NoteExporter2.StatusListener() {
        @Override
        public void onStatus(String statusText) {
          publishProgress(statusText);
        }
      });
      CursorCache cursorCache = new CursorCache(context);
      try {
        exporter.export(context, cursorCache);
        // Returned only when the export finishes without an IOException; other exceptions are not
        // caught here.
        return context.getString(R.string.export_to_folder_success);
      } catch (IOException e) {
        // The failure text is the exception's message, which may be null.
        return e.getMessage();
      } finally {
        // Runs on success and on failure alike, so the cache is cleared either way.
        cursorCache.clear();
      }
    }

    @Override
    protected void onProgressUpdate(String... status) {
      statusView.setText(status[0]);
    }

    @Override
    protected void onPostExecute(String result) {
      statusView.setText(result);
      // Re-enabled after the result is shown, which allows another export.
      chooseButton.setEnabled(true);
    }
  }
}
