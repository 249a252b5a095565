/*
 * Shows the saved note backups as a list and lets the user start a backup, restore one, or delete
 * one. From API 29 on it works in a document tree whose URI is kept in default shared preferences
 * and resolved by getBackupRoot; below that it uses the path fragment argument and reads backups
 * from its Backup/beldetor.notelist subfolder. refreshList fills folderNames and the adapter, and
 * list positions from taps and context menus index that array. Restore goes summary dialog, then
 * confirmation, then RestoreTask; backup runs BackupTask; both tasks share progressDialog, which
 * onDestroyView also dismisses.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.adapter.TextItemAdapter;
import app.drivesync.DocumentExporter;
import app.drivesync.FileExporter;
import app.drivesync.FileImporter;
import app.drivesync.NoteExporter;
import app.drivesync.NoteExporter2;
import app.drivesync.NoteImporter;
import app.drivesync.NoteImporter2;
import app.drivesync.NoteImporter3;
import app.drivesync.SyncStatus;
import app.dialog.FileSummaryDialog;
import app.dialog.SummaryDialog;
import app.dialog.SummaryTextLoader;
import androidx.fragment.app.ListFragment;
import androidx.documentfile.provider.DocumentFile;
import com.beldetor.library.CursorCache;
import com.beldetor.library.FontHelper;

public class ManageBackupFragment extends ListFragment {

    /**
     * Default shared preferences key holding the backup location's tree URI as a string;
     * getBackupRoot treats a missing or empty value as no folder chosen.
     */
    public static String BACKUP_PATH_PREF_KEY = "preference_backup_path_uri";

    /**
     * Folder names in the order the list shows them; list positions from clicks and context menus
     * index straight into this array, so it is replaced only together with the adapter, as
     * refreshList does.
     */
    private String[] folderNames = null;
    private FolderAdapter adapter = null;
    /**
     * Created and shown by each task's onPreExecute and dismissed and nulled when the task
     * finishes; onDestroyView also dismisses it so no dialog outlives the view.
     */
    private ProgressDialog progressDialog;

    /**
     * From API 29 on this is the readability of the resolved backup folder, so a call can create
     * the notelist_backups folder through getBackupRoot; below that it checks the raw path
     * argument, not its Backup subfolder.
     */
    private boolean isPathReadable() {
        if (Build.VERSION.SDK_INT >= 29) {
            DocumentFile rootFolder = getBackupRoot();

            if (rootFolder == null) {
                return false;
            } else {
                return rootFolder.canRead();
            }
        }
        String path = getArguments().getString("path");
        File folder = new File(path);

        return folder.canRead();
    }

    /**
     * The tree branch needs both read and write access, and a null root (nothing chosen,
     * unreadable tree or failed folder creation) counts as not writable. Older versions test only
     * canWrite on the argument path.
     */
    private boolean isPathWritable() {
        if (Build.VERSION.SDK_INT >= 29) {
            DocumentFile folder = getBackupRoot();

            if (folder == null) {
                return false;
            } else {
                return folder.canRead() && folder.canWrite();
            }
        }

        String path = getArguments().getString("path");
        File folder = new File(path);

        return folder.canWrite();
    }

    /**
     * Deletion here works only with file paths, which matches onCreateContextMenu hiding the
     * delete item from API 29 on.
     */
    private void confirmDeleteBackup(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_backup_title).setMessage(R.string.confirm_delete_backup_warning)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Older versions keep backups under path + "/Backup/beldetor.notelist",
                        // with one subfolder per backup. The position indexes folderNames as shown
                        // in the list.
                        String path = getArguments().getString("path") + "/Backup/" + "beldetor.notelist";
                        File folder = new File(path + "/" + folderNames[position]);

                        // If the entry is no longer a directory, nothing is deleted and the path
                        // error toast is shown instead.
                        if (folder.isDirectory()) {

                            // The backup folder and its parent path are both handed over; the list
                            // is then rebuilt so folderNames and the list positions match the disk
                            // again.
                            FileExporter.deleteFilesContaining(getActivity(), folder, path);
                            refreshList();
                        } else {
                            Toast.makeText(getActivity(), R.string.error_backup_path_problem, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Returns backup folder names, or an empty array when the backup location is missing; the
     * final order comes only from the sort at the end, so inserting at index 0 does not affect it.
     */
    private String[] listBackupFolders() {
        List<String> list = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 29) {
            DocumentFile rootFolder = getBackupRoot();

            // A null root covers every case where getBackupRoot gives up: no folder chosen, an
            // unreadable tree or failed folder creation.
            if (rootFolder == null || !rootFolder.isDirectory()) {
                return new String[]{};
            }

            for (DocumentFile file : rootFolder.listFiles()) {
                if (!file.isDirectory()) {
                    continue;
                }
                // only folders holding a backup summary are listed
                if (file.findFile("summary") != null || file.findFile("summary.txt") != null) {
                    list.add(0, file.getName());
                }
            }
        } else {
            String path = getArguments().getString("path") + "/Backup/" + "beldetor.notelist";
            File folder = new File(path);
            // Unlike the tree branch, every subfolder is listed here, whether or not it holds a
            // summary file.
            if (!folder.exists()) return new String[]{};

            for (File file : folder.listFiles()) {
                if (!file.isDirectory()) {
                    continue;
                }

                list.add(0, file.getName());
            }
        }

        // Descending string order: folders named b1, b3 and b2 come back as b3, b2, b1.
        Collections.sort(list, Collections.reverseOrder());
        return list.toArray(new String[list.size()]);
    }

    /**
     * Resolves the backup folder inside the chosen tree. Returns null if no folder was chosen or
     * it is unreadable. A root already named notelist_backups or beldetor.notelist
     * (case-insensitive) is used as is. Otherwise an existing child with either name is used, and
     * if neither exists a notelist_backups child is created.
     */
    private DocumentFile getBackupRoot() {
        // The preference is read again on each call, so a folder chosen elsewhere takes effect on
        // the next call without any state kept in this fragment.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String uriPref = sp.getString(BACKUP_PATH_PREF_KEY, "");
        DocumentFile rootFolder = null;

        if (uriPref.isEmpty()) {
            return rootFolder;
        }

        Uri uri = Uri.parse(uriPref);
        rootFolder = DocumentFile.fromTreeUri(requireActivity(), uri);

        if (rootFolder == null) {
            Toast.makeText(getActivity(), "Problem selecting folder", Toast.LENGTH_LONG).show();
            return rootFolder;
        }

        // An unreadable tree is reported as null so callers handle it the same as no folder
        // chosen.
        if (!rootFolder.canRead()) {
            rootFolder = null;
            return rootFolder;
        }

        // requireNonNull throws a NullPointerException if the provider reports no display name for
        // the root.
        if (Objects.requireNonNull(rootFolder.getName()).equalsIgnoreCase("notelist_backups")) {
            return rootFolder;
        }

        if (Objects.requireNonNull(rootFolder.getName()).equalsIgnoreCase("beldetor.notelist")) {
            return rootFolder;
        }

        // find notelist_backups folder by default
        DocumentFile backupFolder = rootFolder.findFile("notelist_backups");

        if (backupFolder != null && backupFolder.isDirectory()) {
            return backupFolder;
        }

        backupFolder = rootFolder.findFile("beldetor.notelist");
        if (backupFolder != null && backupFolder.isDirectory()) {
            return backupFolder;
        }

        // if no notelist_backups folder, create one
        backupFolder = rootFolder.createDirectory("notelist_backups");
        return backupFolder;
    }

    /**
     * Rebuilds folderNames and the adapter together, or clears the adapter when the location
     * cannot be read; the early return keeps a detached fragment from touching views.
     */
    private void refreshList() {
        if (getActivity() == null) {
            return;
        }
        TextView emptyText = (TextView) getActivity().findViewById(R.id.empty);

        // The empty view always gets the path error text but is visible only when the location is
        // unreadable, so a readable location with no backups hides it as well.
        emptyText.setText(getText(R.string.error_backup_path_problem));

        if (isPathReadable()) {
            emptyText.setVisibility(View.GONE);

            folderNames = listBackupFolders();
            adapter = new FolderAdapter(getActivity(), R.layout.manage_backup_item, folderNames);
            setListAdapter(adapter);
        } else {
            adapter = null;
            setListAdapter(null);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tree branch carries the chosen folder through SummaryTextLoader and the file branch
     * carries a path string through FileSummaryDialog; the confirm handler casts the dialog back
     * using the same API check, so both branches must change together.
     */
    private void showRestoreDialog(final int position) {
        final SummaryDialog dialog;

        if (Build.VERSION.SDK_INT >= 29) {
            dialog = new SummaryTextLoader();

            DocumentFile rootFolder = getBackupRoot();
            DocumentFile backupSummaryFolder = rootFolder
                                                    .findFile(folderNames[position]);

            // The row's folder is looked up by name in the backup root; if it is gone, the path
            // error is shown and no dialog opens.
            if (backupSummaryFolder == null) {
                Toast.makeText(getActivity(), R.string.error_backup_path_problem, Toast.LENGTH_SHORT).show();
                return;
            }

            ((SummaryTextLoader) dialog).setSummaryFile(backupSummaryFolder);
        } else {
            dialog = new FileSummaryDialog();

            String path = getArguments().getString("path") + "/Backup/" + "beldetor.notelist";

            ((FileSummaryDialog) dialog).setPath(path + "/" + folderNames[position]);
        }

        dialog.setClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog1, int which) {

                // Restoring is refused whenever a sync account is set, before any confirmation is
                // shown.
                if (SyncStatus.isSyncAccountSet(getActivity())) {
                    Toast.makeText(getActivity(), R.string.synchronized_notes_cannot_be_restored, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the file branch checks readability again at this point; the tree branch
                // uses the summary folder found when the dialog opened.
                if (Build.VERSION.SDK_INT < 29) {
                    String path = getArguments().getString("path") + "/Backup/" + "beldetor.notelist";
                    File folder = new File(path);

                    if (!folder.canRead()) {
                        Toast.makeText(getActivity(), R.string.error_backup_path_problem, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(getString(R.string.confirmation))
                        .setMessage(getString(R.string.confirm_restore_warning))
                        .setNegativeButton(getString(R.string.cancel),
                                new OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.restore),
                                new OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface confirmDialog,
                                                        int which) {
                                        RestoreTask task = new RestoreTask();
                                        String path = "";

                                        // From API 29 on, the task gets the folder through
                                        // setFolder and the path argument stays empty; below that,
                                        // the summary dialog's path goes to execute and arrives in
                                        // doInBackground as path[0].
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            DocumentFile backupSummaryFolder = ((SummaryTextLoader) dialog).getSummaryFile();
                                            task.setFolder(backupSummaryFolder);
                                        } else {
                                            path = ((FileSummaryDialog) dialog).getPath();
                                        }

                                        task.execute(path);

                                        confirmDialog.dismiss();
                                    }
                                });
                builder.create().show();
            }
        });
        dialog.show6(requireActivity());
    }

    /**
     * The row position comes from AdapterContextMenuInfo; menu info of any other type is logged
     * and the item is declined by returning false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info;

        try {
            info = (AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("ManageBackupFragment", "bad menuInfo", e);
            return false;
        }

        switch (item.getItemId()) {

            case R.id.delete_backup:
                // Writability is checked first, so the confirmation never appears for a location
                // that cannot be changed.
                if (!isPathWritable()) {
                    Toast.makeText(getActivity(),
                            R.string.error_backup_path_problem, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    confirmDeleteBackup(info.position);
                }
                return true;

            case R.id.restore_backup:
                showRestoreDialog(info.position);
                return true;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.manage_backup_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.restore_folder_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.trigger_backup:
                // BackupTask resolves its own target folder in onPreExecute, so only writability
                // is checked here.
                if (!isPathWritable()) {
                    Toast.makeText(getActivity(),
                            R.string.error_backup_path_problem, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    BackupTask task = new BackupTask();

                    task.execute();

                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps a running task's dialog from leaking its window; the tasks check
        // the field for null before using it later.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so the backup action is both hidden and
        // disabled while the location is unwritable, and it reappears once the location can be
        // written.
        if (!isPathWritable()) {
            menu.findItem(R.id.trigger_backup).setEnabled(false);
            menu.findItem(R.id.trigger_backup).setVisible(false);
        } else {
            menu.findItem(R.id.trigger_backup).setEnabled(true);
            menu.findItem(R.id.trigger_backup).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView listView = getListView();

        // The fragment builds the row context menu in onCreateContextMenu, and the list is
        // refreshed on every resume so folder changes made while away are shown.
        listView.setOnCreateContextMenuListener(this);

        refreshList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.manage_backup_item_menu, menu);

        // Delete works only on file paths, so from API 29 on, where backups live in a document
        // tree, the item is hidden.
        if (Build.VERSION.SDK_INT >= 29) {
            menu.findItem(R.id.delete_backup).setEnabled(false);
            menu.findItem(R.id.delete_backup).setVisible(false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap goes into the same restore flow as the context menu item.
        showRestoreDialog(position);
    }

    /**
     * onPreExecute on the main thread resolves the target folder and texts and shows a
     * non-cancelable dialog; doInBackground picks the exporter by API level; status callbacks
     * update the dialog text; onPostExecute reports any error and refreshes the list.
     */
    private class BackupTask extends AsyncTask<Void, Integer, Long> {
        private WeakReference contextRef;
        private String errorMessage = "";
        private String successMessage = "";
        /**
         * Written by the status listener on the worker thread and read in onProgressUpdate on the
         * main thread; publishProgress(0) only signals that new text is ready, and the integer is
         * not used.
         */
        private String progressText;
        private DocumentFile folder;

        private NoteExporter2.StatusListener progressListener = new NoteExporter2.StatusListener() {

            @Override
            public void onStatus(String statusText) {
                progressText = statusText;

                publishProgress(0);
            }
        };

        @Override
        protected Long doInBackground(Void... args) {
            NoteExporter exporter;
            if (Build.VERSION.SDK_INT >= 29) {
                exporter = new DocumentExporter();
                ((DocumentExporter) exporter).setRootFolder(folder);
            } else {
                // Below API 29 the exporter's root is the raw path argument, not the
                // Backup/beldetor.notelist folder that the list reads.
                exporter = new FileExporter();

                ((FileExporter) exporter).setRootPath(getArguments()
                        .getString("path"));
            }
            exporter.setStatusListener(progressListener);

            CursorCache cursorCache = new CursorCache(getActivity());
            try {
                exporter.export(getActivity(), cursorCache);

                // If the fragment was detached during the export, the success text is put into
                // errorMessage, so finishBackup shows it only if an activity is still present; an
                // empty message means success and shows nothing.
                if (!isAdded()) {
                    errorMessage = successMessage;
                } else {
                    errorMessage = "";
                }
            } catch (IOException e) {
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Runs after a successful export and after a caught IOException alike.
            cursorCache.clear();

            // The result is always null; finishBackup receives it but does not use it.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            finishBackup(result);

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            contextRef = new WeakReference(getActivity());
            // Resolved on the main thread before the worker starts, because getBackupRoot reads
            // preferences and can show a toast.
            folder = getBackupRoot();

            // Fetched here because the worker reads it only when the fragment is detached, and
            // getString cannot be used then.
            successMessage = getString(R.string.success_backup);

            progressDialog = new ProgressDialog(
                    ManageBackupFragment.this.getActivity(), 0);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(getString(R.string.progress_backup_pre));
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateBackupProgress(progress);
        }

        protected void updateBackupProgress(Integer[] progress) {
            super.onProgressUpdate(progress);

            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.progress_backup_pre)
                        + "\n" + progressText);
            }
        }

        protected void finishBackup(Long result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // An IOException with a null message falls back to the exception's text, so
            // errorMessage is never null here.
            if (!errorMessage.equals("") && getActivity() != null) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG)
                        .show();
            }

            // Refreshing shows the new backup folder; refreshList returns at once if the fragment
            // is detached.
            refreshList();
        }

    }

    /**
     * Applies the font preference to each row after the base adapter builds it; the preference is
     * read on every getView call, so a change shows on the next redraw.
     */
    private class FolderAdapter extends TextItemAdapter {

        public FolderAdapter(Context context, int textViewResourceId,
                             String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        protected LayoutInflater createInflater() {
            return getActivity().getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // Only the exact value light, which is also the default when the key is unset, makes
            // lightTheme true.
            boolean lightTheme = sp.getString("preference_default_font", "light").equals("light");

            FontHelper.applyTypeface(getActivity(), view, lightTheme);
            return view;
        }
    }

    /**
     * Imports a backup off the main thread in the same way as BackupTask: the importer is chosen
     * by API level, status text goes to the shared progress dialog, and errors end in a toast.
     * Unlike backup, it does not refresh the list when it finishes.
     */
    private class RestoreTask extends AsyncTask<String, Integer, Long> {

        private String errorMessage = "";
        private String successMessage = "";
        private String progressText;
        private DocumentFile folder;

        private NoteImporter2.StatusListener progressListener = new NoteImporter2.StatusListener() {

            @Override
            public void onStatus(String statusText) {
                progressText = statusText;

                publishProgress(0);
            }
        };

        @Override
        protected Long doInBackground(String... path) {
            NoteImporter importer;

            if (Build.VERSION.SDK_INT >= 29) {
                importer = new NoteImporter3();

                ((NoteImporter3) importer).setRootFolder(folder);
            } else {
                importer = new FileImporter();
            }

            // path[0] goes to whichever importer was chosen; on the tree branch it is the empty
            // string from the confirm handler, and the folder from setFolder is the source.
            importer.setStatusListener(progressListener);
            try {
                importer.importFrom(getActivity(), path[0]);

                // Same detached-fragment handling as BackupTask: the success text is reported
                // through errorMessage.
                if (!isAdded()) {
                    errorMessage = successMessage;
                } else {
                    errorMessage = "";
                }

            } catch (IOException e) {
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return null;
        }

        protected void finishRestore(Long result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (!errorMessage.equals("") && getActivity() != null) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            finishRestore(result);

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Read on the main thread so the worker never needs getString on a possibly detached
            // fragment.
            successMessage = getString(R.string.success_restore);

            progressDialog = new ProgressDialog(getActivity(), 0);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(getString(R.string.progress_restore));
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateRestoreProgress(progress);
        }

        protected void updateRestoreProgress(Integer[] progress) {
            super.onProgressUpdate(progress);

            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.progress_restore)
                        + "\n" + progressText);
            }
        }

        /**
         * Must be called before execute from API 29 on, since doInBackground passes this folder to
         * NoteImporter3.
         */
        public void setFolder(DocumentFile backupSummaryFolder) {
            this.folder = backupSummaryFolder;
        }
    }

}
