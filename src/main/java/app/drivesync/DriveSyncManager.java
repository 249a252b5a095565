/*
 * Runs one two-way synchronization of the local folder and note tables with Google Drive.
 * synchronize refuses to start while another live session exists, then builds an authorized Drive
 * client and checks free space and the version file under the root folder. After that it pulls
 * server changes and then pushes local ones. The last change id is loaded at construction, updated
 * by the pull and passed to the push; -1 forces a full pull. Network and JSON failures drop the
 * client and retry once after two seconds, and failures are reported through notifications and
 * warning or error strings kept in shared preferences.
 */
package app.drivesync;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.SetupGoogleDriveSynchronizationActivity;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import app.core.IntentBearingException;
import auth.AuthTokenHelper;
import auth.AuthorizationException;
import contract.FolderUris;
import contract.NoteUris;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One instance holds the Drive client, cached token and session across the first attempt and its
 * retry, so the retry reuses the session that the first call started.
 */
public class DriveSyncManager {
	
	/**
	 * Codes stored beside the warning log text: 0 marks an empty warning log (written by
	 * clearWarningLog), and the other values tag the kind of failure passed to storeWarningLog.
	 */
	public static int warningLogCode = 0;
	public static int errorSpace = 1;
	public static int errorAuthorization = 2;
	public static int errorOutOfMemory = 3;
	public static int errorConnection = 4;
	public static int errorDriveService = 5;
	public static int errorGeneric = 6;
	
	public static String syncVersionKey = "sync_version";
	
	public static String charsetName = "UTF-8";

    // folder columns
	public final static String[] itemsProjection = new String[] {
			"_id",
			"title",
			"icon",
			"created_date",
			"modified_date",
			"guid",
			"isarchive",
			"sync_needed",
			"sync_id",
			"sync_checksum",
			"sync_deleted_permanently",
			"sync_failed_checksum"
	};
	/**
	 * Id-only projection for performPushSync's folder queries, so the cursors handed to the push
	 * sync carry nothing but _id.
	 */
	public final static String[] itemIdProjection = new String[] { 
			"_id" 
	};

	// note columns
	public final static String[] notesProjection = new String[] {
            "_id",
            "title",
            "textcontent",
            "folder",
            "priority",
            "progress",
            "deleted",
            "restore_folder_icon",
            "restore_folder_title",
            "completed_date",
            "created_date",
            "modified_date",
            "guid",
            "folder_guid",
            "restore_folder_isarchive",
            "textcontent_markup",
            "sync_needed",
            "sync_id",
            "sync_checksum",
            "sync_deleted_permanently",
            "auto_save_note",
            "planned_date",
            "auto_save_note_guid",
            "background_color",
            "note_edited_dated",
            "sync_failed_checksum",
    };
	/**
	 * Id-only projection for the note export and delete queries in performPushSync.
	 */
	public final static String[] noteIdProjection = new String[] {
		"_id" 
	};

	// reminder columns
	public final static String[] reminderProjection = new String[] {
			"_id",
			"guid",
			"notification_sound",
			"notification_vibrate",
			"reminder_date",
			"reminder_offset",
			"reminder_offset_type",
			"reminder_offset_unit",
			"modified_date",
			"created_date",
			"snooze",
			"shown",
			"dismissed_date"
	};

	/**
	 * Free space must be strictly greater than 1024*1024*4 = 4,194,304 bytes; at exactly that
	 * amount hasEnoughSpace reports false.
	 */
	private static long minFreeSpace = 1024*1024*4; // 4MB
	
	private final Context context; 
	private final ContentResolver contentResolver;
	private Drive drive;
	/**
	 * Drive change id the next pull starts from; -1 means there is no baseline, so performGetSync
	 * runs a full sync. It is loaded in both constructors and persisted after every pull and by
	 * resetSync.
	 */
	private long largestChangeId;
	/**
	 * Null or empty makes synchronize disable sync and return ET_NOACCOUNTSET.
	 */
	private String accountName = null;
	/**
	 * Token behind the current client; kept so that a 401 can invalidate it through
	 * AuthTokenHelper.clearToken, and emptied when the first attempt's session ends.
	 */
	private String authToken = ""; // cache the authToken
	/**
	 * Created fresh per attempt in synchronize and nulled in its finally, so cached folder ids
	 * never outlive one attempt.
	 */
	private RootFoldersHelper rootFolders = null;
	/**
	 * Set only by a first (non-retry) call; the retry reuses it, and the pull and push receive it
	 * so they can detect expiry.
	 */
	private SyncSession session = null;
	/**
	 * Every notification here uses this one channel and notification id 0, so a new failure notice
	 * replaces the previous one.
	 */
	private final String channelId = "NotelistSync";
    private final String channelName = "NotelistSync";
	
	/**
	 * Receives human-readable progress text; callers may pass null, which performPushSync checks
	 * before sending its own message.
	 */
	public static interface ProgressListener {
		public void onProgress(String message);
	}

	/**
	 * Reads the account from default shared preferences; a missing key gives an empty name, which
	 * synchronize treats as no account.
	 */
	public DriveSyncManager(Context context, ContentResolver contentResolver) {
		this.context = context;
		this.contentResolver = contentResolver;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.accountName = prefs.getString("preference_google_drive_sync_account", "");
		this.largestChangeId = DriveSyncUtils.getLastChangeId(context);
	}

    /**
     * Takes the account directly instead of reading it from preferences; the change id is still
     * loaded from storage.
     */
    public DriveSyncManager(Context context, ContentResolver contentResolver, String accountName) {
        this.context = context;
        this.contentResolver = contentResolver;
        this.accountName = accountName;
        this.largestChangeId = DriveSyncUtils.getLastChangeId(context);
    }

    /**
	 * Check the version file on the server, creating it or resetting the sync when needed.
	 * @return False if the version on the server cannot be used.
	 */
	private boolean checkVersionFile() throws IOException {
		// Returns true when the sync may continue. The version file is either accepted, accepted
		// after a reset, or created.
		Log.i("NotelistDriveSyc", "checkVersionFile");

		// Resolving the root folder may create it on Drive, so a first sync creates the root
		// folder here.
		String rootFolderId = this.rootFolders.getRootFolderId(drive);
		Drive.Files.List requestLIst = drive.files().list();
		// Looks only for a non-trashed file titled version directly under the root folder.
		requestLIst.setQ("'" + rootFolderId + "' in parents and title = 'version' AND trashed = false");
		requestLIst.setFields("items/id,items/title,items/md5Checksum,items/downloadUrl");
		FileList list = requestLIst.execute();
		if (list.getItems().size() > 0) {
			// check if version is ours
			int checkVersionResult = DriveSyncUtils.checkVersionFile(context, drive, list);
			// A result of 1 resets all local sync state and re-runs the check against the same
			// listing, without querying Drive again. A 0, whether at first or after the reset,
			// means the server version is unusable; any other value lets the sync go on.
			if (checkVersionResult == 1) {
				// reset sync and check again
                resetSync();
				checkVersionResult = DriveSyncUtils.checkVersionFile(context, drive, list);
			}
			
			if (checkVersionResult == 0) {
				return false;
			}
			return true;
		} else {
			// create a version file with our version
			DriveSyncUtils.createVersionFile(context, drive, rootFolderId);
			// When no version file was found, local sync ids are cleared after one is created, so
			// every folder and note is flagged for upload and the pull starts from scratch.
			this.resetSync();
			return true;
		}
	}
	
	/**
	 * Empties the stored error text; commit writes synchronously, so the cleared state is on disk
	 * before synchronize moves on.
	 */
	private void clearErrorLog() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("preference_google_drive_sync_error_log", "");
		editor.commit();
	}
	
	/**
	 * Empties the warning text and resets its code to warningLogCode (0).
	 */
	private void clearWarningLog() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("preference_google_drive_sync_warning_log", "");
		editor.putInt("preference_google_drive_sync_warning_log_code", warningLogCode);
		editor.commit();
	}
	
	/**
	 * Outcome of createDriveService: on success, drive is set; on failure, intent is non-null only
	 * when the user can recover by acting on it.
	 */
	class DriveAuthResult {
		public boolean success = false;
		public Drive drive = null;
		public Intent intent = null;
		
		public DriveAuthResult(boolean success, Drive drive) {
			this(success, drive, null);
		}
		
		public DriveAuthResult(boolean success, Drive drive, Intent intent) {
			this.success = success;
			this.drive = drive;
			this.intent = intent;
		}
	}
	
	/**
	 * Builds the Drive client once and reuses it afterwards; synchronize sets drive to null after
	 * network or JSON errors, so the next call here fetches a new token.
	 */
	private DriveAuthResult createDriveService() {
		// authorize this lazy way first
		if (drive == null) {
			try {
				GoogleCredential credential = new GoogleCredential();
				Account account = new Account(accountName, "com.google");
				// Fetching the token may throw the recoverable or authorization exceptions handled
				// below.
				authToken = AuthTokenHelper.getToken(context, account, DriveSyncUtils.scope);
				credential.setAccessToken(authToken); // cache token so we have it after
				final GoogleCredential credentialFinal = credential;
				
				// The custom initializer replaces the credential as the request initializer. It
				// therefore calls credential.initialize first to keep the auth header, and only
				// then adds the one-minute timeouts.
				drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credential)
									.setHttpRequestInitializer(new HttpRequestInitializer() {   
										public void initialize(HttpRequest httpRequest) throws IOException {
											credentialFinal.initialize(httpRequest);
											httpRequest.setConnectTimeout(60000); // 1 minute
											httpRequest.setReadTimeout(60000);
										}
									})
									.setRootUrl(DriveSyncUtils.getDriveRootUrl(context))
									.build();
				return new DriveAuthResult(true, drive);
			} catch (Exception ex) {
				Log.e("NotelistDriveSyc", "Failed to get token: " + accountName);
				// Recoverable failure: posts a notification that launches the exception's intent,
				// records a connection warning and hands the intent back, so synchronize can
				// return ET_USERRECOVERABLE.
				if (ex instanceof IntentBearingException) {
					IntentBearingException auth = (IntentBearingException) ex;
					
					try {
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						int icon = android.R.drawable.ic_dialog_alert;
						CharSequence tickerText = "Note list synchronization failed";
						CharSequence contentTitle = "Note list synchronization failed";
						CharSequence contentText = "Could not connect to server";
						int importance = android.app.NotificationManager.IMPORTANCE_LOW;
						Intent intent = auth.getIntent();
						// NEW_TASK is needed because the activity is started from a non-activity
						// context through the pending intent.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);
						int currentapiVersion = android.os.Build.VERSION.SDK_INT;
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
						// Notification channels exist only from API 26 (O); older versions build
						// the notification without one.
						if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
							NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
							notificationChannel.enableLights(true);
							notificationChannel.setLightColor(Color.RED);
							notificationChannel.enableVibration(true);
							notificationChannel.setVibrationPattern(new long[]{
									100, 200, 300, 400, 500, 400, 300, 200, 400
							});
							notificationManager.createNotificationChannel(notificationChannel);
						}
						Context mCtx = context;
						NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx, channelId)
								.setSmallIcon(icon)
								.setTicker(tickerText)
								.setContentTitle(contentTitle)
								.setContentText(contentText)
								.setContentIntent(contentIntent)
								.setAutoCancel(true);
						notificationManager.notify(0, builder.build());
						
						DriveSyncUtils.storeWarningLog(context, contentText.toString(), DriveSyncManager.errorConnection);
					} catch (Exception innerEx)  {
						Log.e("NotelistDriveSyc", "Failed to create error notification: " + innerEx.getMessage());
						innerEx.printStackTrace();
					}
					
					return new DriveAuthResult(false, null, auth.getIntent());
				} else if (ex instanceof AuthorizationException ) {
                    // authorization failed, disable sync
                    try {
                        // An authorization failure turns sync off for the sync account and points
                        // the notification at the setup screen. No intent is returned, so
                        // synchronize reports a plain failure.
                        Account account = DriveSyncUtils.createSyncAccount2(context);
                        DriveSyncUtils.disableSync(context, account);

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        int icon = android.R.drawable.ic_dialog_alert;
                        CharSequence tickerText = "Note list synchronization failed";
                        CharSequence contentTitle = "Note list synchronization failed";
                        CharSequence contentText = "Authorization failed, synchronization disabled";
                        int importance = android.app.NotificationManager.IMPORTANCE_LOW;
                        Intent intent = new Intent(context, SetupGoogleDriveSynchronizationActivity.class);
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                            notificationChannel.enableLights(true);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.enableVibration(true);
                            notificationChannel.setVibrationPattern(new long[]{
                                    100, 200, 300, 400, 500, 400, 300, 200, 400
                            });
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                                .setSmallIcon(icon)
                                .setTicker(tickerText)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true);
                        notificationManager.notify(0, builder.build());
                    } catch (Exception innerEx)  {
                        Log.e("NotelistDriveSyc", "Failed to create error notification 'Authorization error': " + innerEx.getMessage());
                        innerEx.printStackTrace();
                    }

                    return new DriveAuthResult(false, null);
                } else {
					// Any other failure is only logged and stored as a Drive-service warning.
					DriveSyncUtils.storeWarningLog(context, "Failed to create Drive Service: " + ex.getMessage(), DriveSyncManager.errorDriveService);
					Log.e("NotelistDriveSyc", "Failed to create Drive Service: " + ex.getMessage());
					ex.printStackTrace();

					return new DriveAuthResult(false, null);
				}
			}
		} else {
			return new DriveAuthResult(true, this.drive);
		}
	}
	
	/**
	 * Pulls server changes into the local database. The returned change id becomes the new
	 * baseline and is persisted at once, so the next run starts from it even if the push later
	 * fails.
	 */
	private void performGetSync(ProgressListener progressListener) throws IOException, SyncSessionExpiredException {
		Log.i("NotelistDriveSyc", "performGetSync");
		
		// Shares this attempt's root folder cache and session, so an expiry during the pull
		// surfaces as SyncSessionExpiredException.
		NotelistDriveSync sync = new NotelistDriveSync(context, drive, contentResolver, this.rootFolders, this.session);
		if (largestChangeId == -1) {
			// do full sync
			largestChangeId = sync.performFullSync(progressListener);
		} else { 
			// do sync of changes
			largestChangeId = sync.syncChanges(largestChangeId, progressListener);
		}
		
		DriveSyncUtils.storeLastChangeId(context, largestChangeId);
	}
	
	/**
	 * Pushes local changes after the pull, starting from the change id that performGetSync has
	 * just updated.
	 */
	private void performPushSync(ProgressListener progressListener) throws IOException, SyncSessionExpiredException {
		Log.i("NotelistDriveSyc", "performPushSync");
		
		DrivePushSync sync = new DrivePushSync(context, drive, contentResolver, this.rootFolders, this.session);
		
		sync.syncDatabase(largestChangeId);

        // Selects rows awaiting upload that are not marked for permanent deletion; a null flag
        // counts as not deleted.
        String folderSelection = "sync_needed = 1 AND ((sync_deleted_permanently is null) OR (sync_deleted_permanently = 0))";
        Uri folderUri = FolderUris.CONTENT_URI;
	    
	    // get all changed folders and write to drive
        Cursor cursor = contentResolver.query(folderUri, itemIdProjection, folderSelection, null, null);
        // The query may return null, so the close is guarded; the finally keeps the cursor closed
        // when an export throws.
        try {
            sync.exportFolders(cursor, progressListener);
        } finally {
            if (cursor != null) cursor.close();
        }

        // Columns here carry the notes table prefix, unlike in the folder query.
        String noteSelection = "notes.sync_needed = 1 AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))";
        Uri noteUri = NoteUris.CONTENT_URI;
        
	    // get all changed notes and write to drive
        cursor = contentResolver.query(noteUri, noteIdProjection, noteSelection, null, null);
        try {
            sync.exportNotes(cursor, progressListener);
        } finally {
            if (cursor != null) cursor.close();
        }
        
        if (progressListener != null) progressListener.onProgress(context.getString(R.string.update_databasestart));
        // remove permanently deleted notes
        cursor = contentResolver.query(noteUri, noteIdProjection, "notes.sync_needed = 1 AND notes.sync_deleted_permanently = 1", null, null);
        try {
            sync.deleteNotes(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
        
        // remove permanently deleted folders
        cursor = contentResolver.query(folderUri, itemIdProjection, "sync_needed = 1 AND sync_deleted_permanently = 1", null, null);
        try {
            sync.deleteFolders(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

	/**
	 * Reads free space on Drive. When it is not above minFreeSpace, posts a notification that
	 * opens a store listing and records a space warning before returning false.
	 */
	private boolean hasEnoughSpace(Drive drive) throws IOException {
		long freeSpace = DriveSyncUtils.getFreeSpace(drive);

		boolean enoughSpace = (freeSpace > minFreeSpace);
		
		if (!enoughSpace) {
			// add warning message
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.beldetor.qnotelistfree"));

			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	        
	        int icon = android.R.drawable.ic_dialog_alert;
	        CharSequence tickerText = context.getString(R.string.preference_googledrivesync_warning_outofspace_tickertext);
	        CharSequence contentTitle = context.getString(R.string.preference_googledrivesync_warning_outofspace_tickertext);
	        CharSequence contentText = context.getString(R.string.preference_googledrivesync_warning_outofspace);
			int importance = android.app.NotificationManager.IMPORTANCE_LOW;

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.enableVibration(true);
				notificationChannel.setVibrationPattern(new long[]{
						100, 200, 300, 400, 500, 400, 300, 200, 400
				});
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
			Context mCtx = context;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx, channelId)
					.setContentIntent(contentIntent)
					.setSmallIcon(icon)
					.setTicker(tickerText)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setAutoCancel(true);
			mNotificationManager.notify(0, builder.build());
			
			DriveSyncUtils.storeWarningLog(context, context.getString(R.string.preference_googledrivesync_warning_outofspace), DriveSyncManager.errorSpace);
		}
		
		return enoughSpace;
	}

    /**
     * Start the synchronization.
     * @param performRetries True when this call is itself the retry; no session is started and no further retry is done
     * @param progressListener Listener that receives progress updates
     * @return SyncResult with the state of the sync result and possible error messages
     */
    public SyncResult2 synchronize(boolean performRetries, ProgressListener progressListener) {
		// Starts as a failure. Only the full path through checkVersionFile, pull and push sets
		// success, unless a retry's result replaces this object.
		SyncResult2 syncResult = new SyncResult2(false);

        // Only the first attempt manages the session; the retry runs inside the session the first
        // call started.
        if (!performRetries) {
            // not a retry, check if a session is running
            SyncSession otherSession = SyncSession.loadSession(context);
            if (otherSession != null) {
                Log.d("NotelistDriveSyc", "Sync session already running " + otherSession.getSessionId());
                // A leftover expired session is ignored and replaced. A live one aborts with
                // ET_OTHERSESSIONALLREADYRUNNING, and since that return comes before the try
                // below, the finally does not clear the other session.
                if (otherSession.isExpired()) {
                    Log.d("NotelistDriveSyc", "Previous session " + otherSession.getSessionId() + " expired");
                } else {
                    // other session running and active, this is not our session
                    return new SyncResult2(false, SyncResult2.ErrorType.ET_OTHERSESSIONALLREADYRUNNING);
                }
            }

            // no active session, create a new one
            this.session = SyncSession.startNewSession(context);
            Log.d("NotelistDriveSyc", "New sync session started " + this.session.getSessionId());
        }

        // The outer try/finally clears the session and token for the first attempt on every return
        // path; the inner catch records any Exception not handled further in.
        try {
        try {
            // Without an account, sync is disabled and the notification points the user at the
            // setup screen.
            if (this.accountName == null || this.accountName.equals("")) {
                try {
                    Account account = DriveSyncUtils.createSyncAccount2(this.context);
                    DriveSyncUtils.disableSync(this.context, account);

                    NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    int icon = android.R.drawable.ic_dialog_alert;
                    CharSequence tickerText = "Note list synchronization failed";
                    CharSequence contentTitle = "Note list synchronization failed";
                    CharSequence contentText = "Account no longer available, synchronization disabled";
                    int importance = android.app.NotificationManager.IMPORTANCE_LOW;
                    Intent intent = new Intent(this.context, SetupGoogleDriveSynchronizationActivity.class);
                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                    PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[]{
                                100, 200, 300, 400, 500, 400, 300, 200, 400
                        });
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId)
                            .setSmallIcon(icon)
                            .setTicker(tickerText)
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true);
                    notificationManager.notify(0, builder.build());
                } catch (Exception innerEx)  {
                    Log.e("NotelistDriveSyc", "Failed to create error notification 'Account no longer available': " + innerEx.getMessage());
                    innerEx.printStackTrace();
                }

                return new SyncResult2(false, SyncResult2.ErrorType.ET_NOACCOUNTSET);
            }

            // Drive is null on the first attempt and after a retry-triggering error. A recoverable
            // auth failure hands its intent back through the result.
            if (this.drive == null) {
                DriveAuthResult result = createDriveService();
                if (!result.success) {
                    if (result.intent != null) {
                        // user needs to re-authorize, return the intent
                        return new SyncResult2(false, SyncResult2.ErrorType.ET_USERRECOVERABLE, result.intent);
                    } else {
                        return new SyncResult2(false);
                    }
                }
                this.drive = result.drive;
            }

            if (this.drive != null) {
                Log.i("NotelistDriveSyc", "Performing synchronization, largest change id: " + String.valueOf(largestChangeId));

                try {
                    if (false) {
                        // keeps the RemoteException handler below legal
                        throw (RemoteException) null;
                    }
                    // Space is checked before the version check and any data transfer, so a full
                    // Drive stops the sync with ET_NOTENOUGHSPACEONSERVER.
                    if (!hasEnoughSpace(this.drive)) {
                        return new SyncResult2(false, SyncResult2.ErrorType.ET_NOTENOUGHSPACEONSERVER);
                    }

                    // Fresh folder id cache for this attempt; it is nulled in the finally below.
                    this.rootFolders = new RootFoldersHelper();

                    // Order matters here. checkVersionFile may reset sync and set largestChangeId
                    // to -1, which the pull then turns into a full sync, and the pull's new change
                    // id is what the push receives.
                    if (checkVersionFile()) {

                        // get changes from the server
                        performGetSync(progressListener);

                        // push local changes to the server
                        performPushSync(progressListener);

                        // The logs and the last-sync date are touched only after both directions
                        // succeed.
                        clearErrorLog();
                        clearWarningLog();

                        saveLastSyncDate();

                        syncResult.success = true;
                    } else {
                        // An unusable server version stops the sync with a notification and a
                        // stored warning, and success stays false.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        int icon = android.R.drawable.ic_dialog_alert;
                        CharSequence tickerText = context.getString(R.string.preference_googledrivesync_warning_toomanynotes_tickertext);
                        CharSequence contentTitle = context.getString(R.string.preference_googledrivesync_warning_toomanynotes_tickertext);
                        CharSequence contentText = context.getString(R.string.preference_googledrivesync_warning_toomanynotes);
                        int importance = android.app.NotificationManager.IMPORTANCE_LOW;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.beldetor.qnotelistfree"));
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                            notificationChannel.enableLights(true);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.enableVibration(true);
                            notificationChannel.setVibrationPattern(new long[]{
                                    100, 200, 300, 400, 500, 400, 300, 200, 400
                            });
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                                .setContentIntent(contentIntent)
                                .setSmallIcon(icon)
                                .setTicker(tickerText)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setAutoCancel(true);
                        notificationManager.notify(0, builder.build());

                        DriveSyncUtils.storeWarningLog(context, context.getString(R.string.preference_googledrivesync_warning_toomanynotes), DriveSyncManager.errorAuthorization);
                    }
				} catch (SyncSessionExpiredException sEx) {
					// Because session is set to null, the finally below skips clearSession and
					// leaves authToken as it is; the result remains a failure.
					Log.e("NotelistDriveSyc", "Synchronize failed, sync session expired " + this.session.getSessionId());
					
					// session expired, drop it
					this.session = null;
				} catch (GoogleJsonResponseException jEx) {
					jEx.printStackTrace();
					
					Log.e("NotelistDriveSyc", "Synchronize failed, GoogleJsonResponseException error: " + jEx.getMessage());
					// A 401 invalidates the cached token, so the retry's createDriveService
					// fetches a new one. ET_401 survives only when this call is itself the retry,
					// since the first attempt takes the retry's result instead.
					if (jEx.getDetails() != null && jEx.getDetails().getCode() == 401) {
						// 401 error, clear authorisation token
						if (!this.authToken.equals("")) {
							// clear cached token
							Log.d("NotelistDriveSyc", "Clearing token");
							AuthTokenHelper.clearToken(context, this.authToken);
							this.authToken = "";
						}
						syncResult.errorType = SyncResult2.ErrorType.ET_401;
					}
					// Dropping the client makes the next createDriveService call rebuild it.
					this.drive = null;
					// On the first attempt this waits two seconds and runs once more as the retry.
					// The retry never retries; it records the error instead.
					if (!performRetries) {
						SystemClock.sleep(2000);
						Log.i("NotelistDriveSyc", "Synchronization retry.");
						syncResult = synchronize(true, progressListener);
					
						clearErrorLog();
					} else {
						DriveSyncUtils.logSyncError(this.context, jEx);
					}
				} catch (IOException ioex) {
					ioex.printStackTrace();
					
					Log.e("NotelistDriveSyc", "Synchronize failed, IOException error: " + ioex.getMessage());
					// Same single-retry scheme as above, for I/O failures that are not JSON error
					// responses.
					this.drive = null;
					if (!performRetries) {
						SystemClock.sleep(2000);
						Log.i("NotelistDriveSyc", "Synchronization retry.");
						syncResult = this.synchronize(true, progressListener);
					
						clearErrorLog();
					} else {
						DriveSyncUtils.logSyncError(this.context, ioex);
					}
				} catch (OutOfMemoryError ooMEx) {
					// OutOfMemoryError is an Error, not an Exception, so without this clause it
					// would escape the outer catch. It is recorded as a warning and not retried.
					ooMEx.printStackTrace();
					
					Log.e("NotelistDriveSyc", "Synchronize failed, OutOfMemoryError");
					DriveSyncUtils.storeWarningLog(this.context, "Synchronize failed, OutOfMemoryError", DriveSyncManager.errorOutOfMemory);
				} catch (RemoteException reEx) {
					reEx.printStackTrace();
					
					Log.e("NotelistDriveSyc", "Synchronize failed, RemoteException error: " + reEx.getMessage());
					DriveSyncUtils.logSyncError(this.context, reEx);
				} finally {
					// Clears the per-attempt folder cache on every exit, including returns from
					// inside the try.
					this.rootFolders = null;
				}
			} else {
				return new SyncResult2(false);
			}
        } catch (Exception uncaughtEx) {
            // log (uncaught) exception to shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Builds one entry from a timestamp, the app version and the full stack trace,
            // replacing any earlier error log text.
            StringBuilder sb = new StringBuilder("");

            Calendar rightNow = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
            String currentDateTimeString = format.format(rightNow.getTime());
            sb.append(currentDateTimeString);

            StringWriter errors = new StringWriter();
            uncaughtEx.printStackTrace(new PrintWriter(errors));
            String stackTrace = errors.toString();

            // Fallback text for when the package lookup fails; that failure is ignored so the
            // entry is still written.
            String versionName = "could not get app version information";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                // ignore
            }

            sb.append(" app version " + versionName).append(": " + stackTrace);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("preference_google_drive_sync_error_log", sb.toString());
            editor.commit();
        }

		Log.i("NotelistDriveSyc", "Done performing synchronization");

		return syncResult;
        } finally {
		// Only the first attempt clears the stored session, after its retry has returned, so the
		// retry never ends the session early.
		if (!performRetries) {
            // clear session
            if (this.session != null) {
                this.session = null;
                SyncSession.clearSession(this.context);

                // clear cached token as well
                this.authToken = "";
            }
        }
        }
	}
	
	/**
	 * Stores the current time in milliseconds as the last successful sync; it is called only on
	 * the success path.
	 */
	private void saveLastSyncDate() {
		Calendar rightNow = Calendar.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("preference_google_drive_sync_last_successfull_sync_date", rightNow.getTimeInMillis());
		editor.commit();
	}
	
	/**
	 * Forgets all server state. Baseline -1 forces the next pull to be full, the stored version
	 * file id is emptied, settings are flagged, and every folder and note row loses its sync id
	 * and checksum and is flagged for upload.
	 */
	private void resetSync() {
		Log.i("NotelistDriveSyc", "resetSync");
		this.largestChangeId = -1;
		DriveSyncUtils.storeLastChangeId(this.context, largestChangeId);

        // clear version file id
        DriveSyncUtils.storeVersionFileId(this.context, "");
		
		// mark settings for sync
		DriveSyncUtils.markSettingsSyncNeeded(context);

		// clear folder sync ids and checksums
		ContentValues contentValues = new ContentValues();
		contentValues.put("sync_needed", 1);
		contentValues.putNull("sync_id");
		contentValues.putNull("sync_checksum");
		// A null selection updates every row of the folder table.
		contentResolver.update(FolderUris.CONTENT_URI, contentValues, null, null);

		// note
		contentValues = new ContentValues();
		contentValues.put("sync_needed", 1);
		contentValues.putNull("sync_id");
		contentValues.putNull("sync_checksum");
		// Same reset for every note row.
		contentResolver.update(NoteUris.CONTENT_URI, contentValues, null, null);
	}
}
