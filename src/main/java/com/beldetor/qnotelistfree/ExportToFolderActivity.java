package com.beldetor.qnotelistfree;

import app.drivesync.DocumentExporter;
import app.ui.ThemedActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.beldetor.library.CursorCache;

/**
 * Exports all notes and folders as files into a folder that the user picks
 */
public class ExportToFolderActivity extends ThemedActivity {

    private static final int PICK_FOLDER_REQUEST = 10012;

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_export_to_folder);
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.export_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.export_choose_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FOLDER_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                export(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void export(Uri treeUri) {
        final DocumentExporter exporter = new DocumentExporter();
        if (!exporter.setRootFolder(DocumentFile.fromTreeUri(this, treeUri))) {
            Toast.makeText(this, R.string.path_no_permission_message, Toast.LENGTH_LONG).show();
            return;
        }
        final TextView status = findViewById(R.id.export_status);
        status.setText(R.string.export_running);
        findViewById(R.id.export_choose_folder).setEnabled(false);
        new ExportTask(exporter).execute();
    }

    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        private final DocumentExporter exporter;

        ExportTask(DocumentExporter exporter) {
            this.exporter = exporter;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            CursorCache cursorCache = new CursorCache(getApplicationContext());
            try {
                exporter.export(getApplicationContext(), cursorCache);
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                cursorCache.clear();
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (isFinishing()) return;
            ((TextView) findViewById(R.id.export_status)).setText(done ? R.string.export_done : R.string.export_failed);
            findViewById(R.id.export_choose_folder).setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
