/*
 * Counts the zip files in two Google Drive folders and sums their sizes on a background thread,
 * then hands the counts and an error code to a listener on the UI thread. runFetch reads the sync
 * account from the default shared preferences, builds a Drive client with an access token, and
 * requires the version-file check to pass before computeStats walks every result page of each
 * folder. The stats live in a field that is written on the background thread and read in
 * onPostExecute. Error codes are 0 for success, 1 for no account, 2 for a lost context or a
 * cancel, 3 for no client or an I/O error, 4 for a failed version check, 5 for out of memory and 6
 * for any other exception.
 */
package app.notes2;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import auth.AuthTokenHelper;
import app.drivesync.DriveSyncUtils;
import app.drivesync.RootFoldersHelper;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Fetches the Google Drive sync details in the background
 */
public class DriveSyncFetchTask extends AsyncTask<String, Void, Integer> {

    /**
     * The weak reference to the context used for the doInBackground task
     */
    private WeakReference contextRef;

    /**
     * Assigned only when computeStats completes and reset to null at the start of runFetch, so
     * every non-zero error code reaches the listener with null stats.
     */
    private SyncFileStats fetchedStats = null;

    /**
     * May be null, in which case handleResult delivers nothing.
     */
    private FetchResultListener listener = null;

    /**
     * Constructor for DriveSyncFetchTask
     * @param context context used to read the preferences and the Google account
     */
    public DriveSyncFetchTask(Context context, FetchResultListener listener)
    {
        // A weak reference lets the context be collected while the task runs; runFetch returns 2
        // when get() then yields null.
        this.contextRef = new WeakReference(context);
        this.listener = listener;
    }

    /**
     * Lists the non-trashed files titled version directly under the root folder and returns true
     * only when at least one exists and DriveSyncUtils.checkVersionFile returns 2; runFetch turns
     * every other outcome into code 4.
     */
    private boolean hasVersionFile(Context context, Drive mService, RootFoldersHelper rootFolderHelper) throws IOException
    {
        {
            // Find version file
            String rootFolderId = rootFolderHelper.getRootFolderId(mService);
            // List the version file
            Drive.Files.List request = mService.files().list();
            // The root folder id is placed between single quotes in the query, and the fields mask
            // limits each item to id, title, checksum and download URL.
            request.setQ("\'" + rootFolderId + "\' in parents " + "and title = \'version\' AND trashed = false");
            request.setFields("items/id,items/title,items/md5Checksum,items/downloadUrl");

            FileList fileList = request.execute();
            if (fileList.getItems().size() > 0) {
                int result = DriveSyncUtils.checkVersionFile(context, mService, fileList);
                if (result == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the .zip files of both folders and sums their sizes
     * @return the collected stats
     */
    private SyncFileStats computeStats(Drive mService, RootFoldersHelper rootFolderHelper) throws DriveSyncCanceledException, IOException
    {
        // This local shadows the field of the same name; runFetch stores the returned object in
        // the field.
        SyncFileStats fetchedStats = new SyncFileStats();
        FileTally fileTallyOne = tallyFirstFolder(mService, rootFolderHelper);
        // The first folder fills otherCount and the second fills count, while totalSize adds both
        // folders; for example 3 files of 100 bytes and 2 of 50 bytes give totalSize 400.
        fetchedStats.otherCount = fileTallyOne.count;
        fetchedStats.totalSize = fileTallyOne.totalSize;

        FileTally fileTallySecond = tallySecondFolder(mService, rootFolderHelper);
        fetchedStats.count = fileTallySecond.count;
        fetchedStats.totalSize = fetchedStats.totalSize + fileTallySecond.totalSize;

        return fetchedStats;
    }

    /**
     * Counts the .zip files of the folders folder
     * @return the count of files not trashed and the total size
     * @throws DriveSyncCanceledException
     */
    private FileTally tallyFirstFolder(Drive mService, RootFoldersHelper rootFolderHelper) throws DriveSyncCanceledException, IOException
    {
        // Each item adds 1 to count only if it is not trashed, but its size is always added, so
        // totalSize can include trashed files that count leaves out.
        FileTally fileTally = new FileTally();
        FileList fileList = listFilesPage(mService, rootFolderHelper, null);
        do {
            for (int i = 0; i < fileList.getItems().size(); i++) {
                // Cancellation is polled once per item, so a cancel takes effect mid-page and
                // surfaces to runFetch as code 2.
                if (this.isCancelled()) {
                    throw new DriveSyncCanceledException();
                }
                if (!fileList.getItems().get(i).getLabels().getTrashed()) {
                    fileTally.count++;
                }
                fileTally.totalSize += fileList.getItems().get(i).getFileSize();
            }
            // A null or empty page token ends the loop; otherwise the next page is requested with
            // that token, so a listing of three pages costs three requests.
            if ((fileList.getNextPageToken() != null) && (fileList.getNextPageToken().length() > 0)) {
                fileList = listFilesPage(mService, rootFolderHelper, fileList.getNextPageToken());
            }else
            {
                fileList = null;
            }
        }while(fileList != null);

        return fileTally;
    }

    /**
     * Counts the .zip files of the notes folder
     * @return the count of files not trashed and the total size
     * @throws DriveSyncCanceledException
     */
    private FileTally tallySecondFolder(Drive mService, RootFoldersHelper rootFolderHelper) throws DriveSyncCanceledException, IOException
    {
        FileTally fileTally = new FileTally();
        // Same walk as tallyFirstFolder, but the pages come from listFilesPageAlt, which lists the
        // folder given by getNotesFolderId.
        FileList fileList = listFilesPageAlt(mService, rootFolderHelper, null);
        do {
            for (int i = 0; i < fileList.getItems().size(); i++) {
                if (this.isCancelled()) {
                    throw new DriveSyncCanceledException();
                }
                if (!fileList.getItems().get(i).getLabels().getTrashed()) {
                    fileTally.count++;
                }
                fileTally.totalSize += fileList.getItems().get(i).getFileSize();
            }
            if ((fileList.getNextPageToken() != null) && (fileList.getNextPageToken().length() > 0)) {
                fileList = listFilesPageAlt(mService, rootFolderHelper, fileList.getNextPageToken());
            }else
            {
                fileList = null;
            }
        }while(fileList != null);

        return fileTally;
    }

    /**
     * Builds and runs one page request for zip files whose parent is the getFoldersFolderId
     * folder, ordered by creation date; a null or empty nextPageId requests the first page.
     */
    private FileList listFilesPage(Drive mService, RootFoldersHelper rootFolderHelper,String nextPageId) throws IOException
    {
        Drive.Files.List request = mService.files().list();
        if ((nextPageId != null) && (nextPageId.length() > 0)) {
            request.setPageToken(nextPageId);
        }
        // The query does not exclude trashed files, which is why labels/trashed is requested and
        // checked by the caller; the folder id is looked up again on every page.
        request.setQ("mimeType = 'application/zip' AND '" + rootFolderHelper.getFoldersFolderId(mService) + "' in parents");
        request.setFields("items/id,items/title,items/fileSize,items/labels/trashed,nextPageToken");
        request.setOrderBy("createdDate");
        FileList fileList = request.execute();
        return fileList;
    }

    /**
     * Identical to listFilesPage except that the parent folder comes from getNotesFolderId.
     */
    private FileList listFilesPageAlt(Drive mService, RootFoldersHelper rootFolderHelper,String nextPageId) throws IOException
    {
        Drive.Files.List request = mService.files().list();
        if ((nextPageId != null) && (nextPageId.length() > 0)) {
            request.setPageToken(nextPageId);
        }
        request.setQ("mimeType = 'application/zip' AND '" + rootFolderHelper.getNotesFolderId(mService) + "' in parents");
        request.setFields("items/id,items/title,items/fileSize,items/labels/trashed,nextPageToken");
        request.setOrderBy("createdDate");

        FileList fileList = request.execute();
        return fileList;
    }

    /**
     * Running totals for one folder: the number of non-trashed items and the byte size of every
     * listed item.
     */
    private class FileTally
    {
        private int count = 0;
        private long totalSize = 0;
    }

    /**
     * Extends Throwable rather than Exception, so the outer catch (Exception) in runFetch would
     * not catch it; runFetch catches it explicitly and returns 2.
     */
    public class DriveSyncCanceledException extends Throwable
    {
        public String getMessage()
        {
            return "DriveSyncFetchStatusDetailsTask canceled";
        }
    }

    /**
     * The interface to be implemented by the caller for receiving the results asynchronously
     */
    public interface FetchResultListener {
        /**
         * Called on the UI thread with null stats whenever errorCode is not 0.
         */
        void onFetched(SyncFileStats fetchedStats, int errorCode);
    }

    /**
     * Gets an OAuth token for the account (type com.google) and builds a Drive client against the
     * root URL from DriveSyncUtils; any exception, including a failure to get the token, yields
     * null, which runFetch reports as 3.
     */
    private Drive buildDriveService(Context context, String accountId)
    {
        try {
            final GoogleCredential credential = new GoogleCredential();
            credential.setAccessToken(AuthTokenHelper.getToken(context, new Account(accountId, "com.google"), DriveSyncUtils.scope));
            Drive svc = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                    new JacksonFactory(),
                    credential)
                    .setHttpRequestInitializer(new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest request) throws IOException {
                            // A custom initializer replaces the credential that was passed to the
                            // builder, so the credential is applied here to attach the token, and
                            // then 20-second connect and read timeouts are set.
                            credential.initialize(request);
                            request.setConnectTimeout(20 * 1000);
                            request.setReadTimeout(20 * 1000);
                        }
                    }).setRootUrl(DriveSyncUtils.getDriveRootUrl(context)).build();
            return svc;
        }catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Starts to asynchronously Fetch the Details in the background
     * @return an error code as Integer for any errors that could arise
     */
    protected Integer runFetch(String...params)
    {
        fetchedStats = null;
        Context context = (Context) contextRef.get();
        if (context == null) return 2;
        try {
            SharedPreferences prefSharedePref = PreferenceManager.getDefaultSharedPreferences(context);

            String accountName = prefSharedePref.getString("preference_google_drive_sync_account", "");
            // An unset preference reads as the empty default, so the task stops with 1 before any
            // network call.
            if (accountName.equals("")) return 1; // No Google Drive account set

            Drive mService = buildDriveService(context, accountName);

            if (mService == null) return 3;

            try {
                Log.i("DriveSy.FetchTask", "Fetching Google Drive Sync details");
                RootFoldersHelper rootFolderHelper = new RootFoldersHelper();

                if (!hasVersionFile(context, mService, rootFolderHelper)) return 4; // Version file check failed

                fetchedStats = computeStats(mService, rootFolderHelper);

            } catch (IOException e) {
                return 3;
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, which the outer catch (Exception) would miss, so
                // it is mapped to 5 here.
                return 5;
            } catch (DriveSyncCanceledException e) {
                return 2; // Canceled
            }
        }catch (Exception e)
        {
            // Catches runtime exceptions from any step above, including reading preferences, and
            // returns 6.
            return 6; // Error occurred while fetching the details
        }
        return 0; // success
    }

    @Override
    protected Integer doInBackground(String... params) {
        return runFetch(params);
    }

    protected void handleResult(Integer resultCode)
    {
        super.onPostExecute(resultCode);
        // AsyncTask already sends a cancelled task to onCancelled instead of onPostExecute, so
        // this check matters only when handleResult is called directly.
        if (!isCancelled()) {
            if (listener != null) {
                listener.onFetched(fetchedStats, resultCode);
            }
        }
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        handleResult(resultCode);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * count holds the non-trashed zips in the getNotesFolderId folder, otherCount those in the
     * getFoldersFolderId folder, and totalSize the bytes of all listed zips in both.
     */
    public class SyncFileStats
    {
        public int count = 0;
        public int otherCount = 0;
        public long totalSize = 0;
    }
}
