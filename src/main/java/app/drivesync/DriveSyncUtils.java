/*
 * Keeps the app's Drive sync bookkeeping and the small control files it uses in the Drive app-data
 * area. Ids of the settings and version files, the last change id, a single warning log and a
 * settings-sync-needed flag live in the default SharedPreferences. Drive holds a root folder with
 * a warning file, a version file and a settings file. On first setup the caller finds or creates
 * the root folder, then calls createVersionFile (which also writes the warning file) and
 * createSettingsFile2. Later rounds call checkVersionFile, readSettings or restoreSettings, and
 * updateSettingsFile2. Settings travel as "name:value" text lines, and the sync format version is
 * fixed at 10. Most methods are static synchronized, so preference writes and Drive calls made
 * through them run one at a time.
 */
package app.drivesync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Property;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import app.notes2.AppLock;
import app.notes2.ProState;
import contract.FolderUris;
import contract.NoteUris;
import androidx.documentfile.provider.DocumentFile;

public abstract class DriveSyncUtils {

	/**
	 * OAuth2 scope handed to token requests. It covers only the app-data area, which is why
	 * createRootFolder2 parents the root folder under "appdata". The field is public and not
	 * final, so any code can replace it.
	 */
	public static String scope = "oauth2:https://www.googleapis.com/auth/drive.appdata";
	/**
	 * Shared state read by getTreeDocument. openBackupOutputStream reloads it from preferences
	 * before each use on API 29 and later.
	 */
	private static String treeUri;

    /**
     * Downloads and parses the settings file, then copies each parsed field into the
     * preference_sync_app_settings_* keys in one commit. An IOException from the download
     * propagates before any preference is written. The app_lock_enabled value (the dropboxUnlocked
     * field) is not copied here.
     */
    public static synchronized void restoreSettings(Context context, Drive service, File settingsFile) throws IOException {
		SyncStatus.AppSettings settings = readSettings(service, settingsFile);
				
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putBoolean("preference_sync_app_settings_has_all_pro_upgrade", settings.hasAllProUpgrade);
		prefsEditor.putBoolean("preference_sync_app_settings_has_remove_ads_upgrade", settings.hasRemoveAdsUpgrade);
		prefsEditor.putBoolean("preference_sync_app_settings_has_markup_upgrade", settings.hasMarkupUpgrade);
		prefsEditor.putBoolean("preference_sync_app_settings_has_widgets_upgrade", settings.hasWidgetsUpgrade);
		prefsEditor.putBoolean("preference_sync_app_settings_has_app_lock_upgrade", settings.hasAppLockUpgrade);
		prefsEditor.putString("preference_sync_app_settings_promotion_code", settings.promotionCode);
        prefsEditor.putInt("preference_sync_app_settings_invite_count", settings.inviteCount);
        prefsEditor.putBoolean("preference_sync_app_settings_invite_widgets_unlocked", settings.inviteWidgetsUnlocked);
        prefsEditor.putBoolean("preference_sync_app_settings_old_synchronization_unlocked", settings.oldSynchronizationUnlocked);
        prefsEditor.commit();

		// Recorded only after the settings commit, so later updateSettingsFile2 calls target this
		// same Drive file.
		storeSettingsFileId(context, settingsFile.getId());
	}

    /**
     * Streams a Drive file into a local backup zip. If no output stream can be opened, for example
     * because no backup tree is chosen on API 29 and later, nothing is written and no error is
     * raised. A FileNotFoundException is rethrown unchecked.
     */
    public static synchronized void backupFile(Drive service, File file, Context context) {
        try {

            OutputStream os = openBackupOutputStream(file.getTitle(), context);
            if (os != null)
                copyDownloadToStream(service, file, os);
        }
        catch(FileNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Copies the download into os in 1 KB chunks. This method owns both streams and closes them on
     * every path. Any IOException, including one raised while closing, is rethrown as a
     * RuntimeException.
     */
    private static synchronized void copyDownloadToStream(Drive service, File file, OutputStream os){

        try {
            InputStream is = downloadFileContent (service, file, true);

            try {
                Log.d("DriveSync", "Saving file to disk ");

                //write input to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }

                os.flush();

            } finally {
                if (is != null)
                    is.close();
            }
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            // This runs even when the download or copy failed, so callers of backupFile never
            // close the output themselves.
            try {
                if (os != null)
                    os.close();
            }
            catch(IOException e){
                throw new RuntimeException(e);
            }
        }
    }

	/**
	 * The flag is cleared after a successful settings upload or create, and set by
	 * markSettingsSyncNeeded. isSettingsSyncNeeded reads it.
	 */
	private static synchronized void setSettingsSyncNeeded(Context context, boolean needed) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putBoolean("settings_file_sync_needed", needed);
		prefsEditor.commit();
	}
	
	/**
	 * openBackupOutputStream replaces this value from the preference_backup_path_uri preference
	 * before it opens a tree, so a value set here is overwritten there.
	 */
	public static void setTreeUri(String uri) {
		treeUri = uri;
	}

	/**
	 * Falls back to the library's default root URL when no override is stored.
	 */
	public static String getDriveRootUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_google_drive_sync_root_url", Drive.DEFAULT_ROOT_URL);
	}

	/**
	 * Written with commit, so the id is on disk before the method returns. disableSync resets it
	 * to "".
	 */
	public static synchronized void storeSettingsFileId(Context context, String fileId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putString("preference_google_drive_sync_settings_file_id", fileId);
		prefsEditor.commit();
	}

	/**
	 * checkVersionFile compares this id with the version file it finds before it will upgrade that
	 * file.
	 */
	public static synchronized void storeVersionFileId(Context context, String fileId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putString("preference_google_drive_sync_version_file_id", fileId);
		prefsEditor.commit();
		Log.i("DriveSyncUtils", "Storing version file id: " + fileId);
	}

	/**
	 * Returns "" when no id has been stored or after disableSync.
	 */
	public static synchronized String getSettingsFileId(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("preference_google_drive_sync_settings_file_id", "");
    }
	
	/**
	 * disableSync stores -1, which is also getLastChangeId's default, so both mean that no change
	 * id is recorded.
	 */
	public static synchronized void storeLastChangeId(Context context, long largestChangeId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putLong("preference_google_drive_sync_last_change_id", largestChangeId);
		prefsEditor.commit();
		Log.i("DriveSyncUtils", "Storing largest change: " + largestChangeId);
		
	}
	
	/**
	 * Builds one text record: a timestamp (weekday, day, month, year, 24-hour time), the app
	 * version name, the exception message, the full stack trace and the APK signature hashes. It
	 * stores the record as the warning log with the errorGeneric code. Each call replaces the
	 * previous log.
	 */
	public static  void logSyncError(Context context, Exception e) {
		final String newline = "\n";
		String logValue = "";
		              Calendar cal = Calendar.getInstance();
		                  SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
		                  String date = dateFormat.format(cal.getTime());
		                  StringWriter sw = new StringWriter();
		                  PrintWriter pw = new PrintWriter(sw);
		                  e.printStackTrace(pw);
		                  String stacktrace = sw.toString();
        String version;
        // If the version lookup fails, fixed text is used so the log is still written.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            version = "could not get app version information";
        }
		                  logValue += date + " app version " + version +  newline +
		                  e.getMessage()  + newline + stacktrace + "signatures " + getSignatureHashes(context);
		                  storeWarningLog(context, logValue, DriveSyncManager.errorGeneric);
	}
	
	/**
	 * Only one log is kept. Text and code are overwritten together in a single commit.
	 */
	public static void storeWarningLog (Context context, String log, int logCode) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putString("preference_google_drive_sync_warning_log", log);
		prefsEditor.putInt("preference_google_drive_sync_warning_log_code", logCode);
		prefsEditor.commit();
	}
	
    /**
     * Upgrades an older remote version file. The private sync_version property is set to 10,
     * updated if present or inserted if the get returned 404. The file content is then rewritten
     * as "version:10". An HTTP error other than 404 propagates before anything changes.
     */
    private static synchronized void updateVersionFile(Drive service, File file) throws IOException {
		Property versionProperty = null;
        Log.i("DriveSyncUtils", "updateGoogleDriveVersionFile()");

        try {
			versionProperty = service.properties().get(file.getId(), "notelist.beldetor.com.sync_version")
					.setVisibility("PRIVATE").execute();
			
		} catch (HttpResponseException e) {
			// A 404 means the property does not exist. versionProperty stays null, which selects
			// the insert branch below.
			if (e.getStatusCode() != 404)
				throw e;
		}
        if (versionProperty != null) {
            Log.i("DriveSyncUtils", "updating version property");
            versionProperty.setValue(String.valueOf(10));
            service.properties().update(file.getId(), "notelist.beldetor.com.sync_version", versionProperty).execute();
        } else {
            Log.i("DriveSyncUtils", "creating version property");
            versionProperty = new Property();
            versionProperty.setKey("notelist.beldetor.com.sync_version");
            versionProperty.setValue(String.valueOf(10));
            versionProperty.setVisibility("PRIVATE");

            service.properties().insert(file.getId(), versionProperty).execute();
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {

            writeVersionContent(buffer);
            ByteArrayInputStream is = new ByteArrayInputStream(buffer.toByteArray());

            try {

                InputStreamContent contentStream = new InputStreamContent("text/plain", is);
                // Sends the file metadata unchanged together with the new content.
                service.files().update(file.getId(), file, contentStream).execute();

            } finally {
                is.close();
            }

        } finally {
            buffer.close();
	    }
	}

    /**
     * Serializes the merged settings and overwrites the content of the given Drive file. The file
     * id is stored and the sync-needed flag cleared only after the upload succeeds. If the upload
     * throws, the flag stays set and a later round tries again.
     */
    public static synchronized void updateSettingsFile2(Context context, Drive service, File file, SyncStatus.AppSettings settings) throws IOException {

        Log.i("DriveSyncUtils", "updateSettingsFile()");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {

            writeSettingsContent(context, buffer, settings);
            ByteArrayInputStream is = new ByteArrayInputStream(buffer.toByteArray());

            try {

                InputStreamContent contentStream = new InputStreamContent("text/plain", is);
                service.files().update(file.getId(), file, contentStream).execute();

                DriveSyncUtils.storeSettingsFileId(context, file.getId());
                DriveSyncUtils.setSettingsSyncNeeded(context, false);

            } finally {
                is.close();
            }
        } finally {
            buffer.close();
        }
	}

	/**
	 * Returns "" when unset. storeDummyVersionId stores a non-empty placeholder instead.
	 */
	private static synchronized String getVersionFileId(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("preference_google_drive_sync_version_file_id", "");

	}

    /**
     * Writes ten "name:value\n" lines in the order parseSettingLine reads them, merging local
     * ProState with the remote settings. Example: a local invite count of 2 and a remote count of
     * 5 give "invite_count:5". getBytes uses the platform charset, which matches the readers'
     * InputStreamReader.
     */
    private static synchronized void writeSettingsContent(Context context, OutputStream buffer, SyncStatus.AppSettings settings) throws IOException {

        boolean hasAppLock = false;
        // app_lock_enabled is true if the remote file said so (read into dropboxUnlocked) or a
        // local app password exists.
        if (settings.dropboxUnlocked || AppLock.hasPassword(context)) {
            hasAppLock = true;
        }

        ProState proState = new ProState();
        proState.loadState(context);

        //load promotion code
        String promotionCode = proState.getPromotionCode();
        // A non-empty local promotion code always wins. The remote code is used only when the
        // local one is "".
        if (promotionCode.equals("")) {
            promotionCode = settings.promotionCode;
        }

        //get max invite count
        int inviteCount = proState.getInviteCount(context);
        if (inviteCount < settings.inviteCount) {
            inviteCount  = settings.inviteCount;
        }

        // These five upgrade flags come only from ProState. Values in settings are not consulted,
        // so a remote "1" is written back only if ProState reports the upgrade.
        if (proState.isLegacyProActive())
            buffer.write("has_all_pro_upgrade:1\n".getBytes());
        else
            buffer.write("has_all_pro_upgrade:0\n".getBytes());
        buffer.flush();
        if (proState.isRemoveAdsUnlocked())
            buffer.write("has_remove_ads_upgrade:1\n".getBytes());
        else
            buffer.write("has_remove_ads_upgrade:0\n".getBytes());
        buffer.flush();
        if (proState.isMarkupUnlocked())
            buffer.write("has_markup_upgrade:1\n".getBytes());
        else
            buffer.write("has_markup_upgrade:0\n".getBytes());
        buffer.flush();
        if (proState.isWidgetsUnlocked())
            buffer.write("has_widgets_upgrade:1\n".getBytes());
        else
            buffer.write("has_widgets_upgrade:0\n".getBytes());
        buffer.flush();
        if (proState.isAppLockUpgrade())
            buffer.write("has_app_lock_upgrade:1\n".getBytes());
        else
            buffer.write("has_app_lock_upgrade:0\n".getBytes());
        buffer.flush();
        buffer.write(("promotion_code:" + promotionCode + "\n").getBytes());
        buffer.flush();
		if (hasAppLock)
			buffer.write("app_lock_enabled:1\n".getBytes());
		else
			buffer.write("app_lock_enabled:0\n".getBytes());
		buffer.flush();
        buffer.write(("invite_count:" + String.valueOf(inviteCount) + "\n").getBytes());
        buffer.flush();
        // The invite-widget and old-sync flags are ORed, so once either side has them unlocked the
        // uploaded file keeps them unlocked.
        if (settings.inviteWidgetsUnlocked || proState.isInviteWidgetsUnlocked(context))
			buffer.write("invite_widgets_unlocked:1\n".getBytes());
        else
            buffer.write("invite_widgets_unlocked:0\n".getBytes());
        buffer.flush();
        if (settings.oldSynchronizationUnlocked || proState.isSynchronizationUnlocked(context))
            buffer.write("old_synchronization_unlocked:1\n".getBytes());
        else
            buffer.write("old_synchronization_unlocked:0\n".getBytes());
        buffer.flush();

  }

	/**
	 * The single line "version:10" is what readVersionFromStream parses. The same 10 goes into the
	 * sync_version property and is the reference in versionStatus.
	 */
	private static synchronized void writeVersionContent(OutputStream buffer) throws IOException {

        buffer.write(("version:" + String.valueOf(10) + "\n").getBytes());
        buffer.flush();

	}

    /**
     * The content repeats the warning file's title.
     */
    private static synchronized void writeWarningContent(OutputStream buffer) throws IOException {

        buffer.write("DO NOT ALTER THE CONTENT OF THIS FOLDER OR SUBFOLDERS".getBytes());
        buffer.flush();

    }

    /**
     * Maps one parsed line onto settings. Unknown names are ignored, so extra keys in the file
     * cause no error. Boolean fields become true only for exactly "1". invite_count uses
     * Integer.parseInt, so an empty or non-numeric value throws NumberFormatException out of
     * readSettings. app_lock_enabled lands in dropboxUnlocked, which writeSettingsContent reads
     * back for the same line.
     */
    private static synchronized void parseSettingLine(String name, String value, SyncStatus.AppSettings settings) {
		if (name.equals("has_all_pro_upgrade"))
			settings.hasAllProUpgrade = value.equals("1");
        else if (name.equals("has_remove_ads_upgrade"))
			settings.hasRemoveAdsUpgrade = value.equals("1");
        else if (name.equals("has_markup_upgrade"))
			settings.hasMarkupUpgrade = value.equals("1");
        else if (name.equals("has_widgets_upgrade"))
			settings.hasWidgetsUpgrade = value.equals("1");
        else if (name.equals("has_app_lock_upgrade"))
			settings.hasAppLockUpgrade = value.equals("1");
        else if (name.equals("promotion_code"))
			settings.promotionCode = value;
        else if (name.equals("app_lock_enabled"))
            settings.dropboxUnlocked = value.equals("1");
        else if (name.equals("invite_count"))
            settings.inviteCount = Integer.parseInt(value);
        else if (name.equals("invite_widgets_unlocked"))
            settings.inviteWidgetsUnlocked = value.equals("1");
        else if (name.equals("old_synchronization_unlocked"))
            settings.oldSynchronizationUnlocked = value.equals("1");

    }

    /**
     * Does nothing when no sync account is set, so the flag is only raised while sync is
     * configured.
     */
    public static synchronized void markSettingsSyncNeeded(Context context) {
        if (SyncStatus.isSyncAccountSet(context))
            DriveSyncUtils.setSettingsSyncNeeded(context, true);
    }

    /**
     * Returns false when the flag has never been written.
     */
    public static synchronized boolean isSettingsSyncNeeded(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("settings_file_sync_needed", false);
    }

    /**
     * Uses the first entry of fileList, so the caller must pass a non-empty list or get an
     * IndexOutOfBoundsException. The remote version comes from the private property, or from the
     * file content when the property is missing. Return values: 0 means the remote format is
     * newer; 2 means current, including after an upgrade done here; 1 is returned only when the
     * found file's id differs from the stored one.
     */
    public static synchronized int checkVersionFile(Context context, Drive service, FileList fileList) throws IOException {

        File versionFile = fileList.getItems().get(0);
        String storedId = getVersionFileId(context);
        int version = getVersionProperty(service, versionFile);
        int versionStatus;
        // -1 means the property was absent (404). A present property avoids downloading the file.
        if (version > -1) {
            versionStatus = versionStatus(version);
        }
        else {
            InputStream is = downloadFileContent(service, versionFile, true);

            try {

                versionStatus = readVersionFromStream(is);

            } finally {
                if (is != null)
                    is.close();
            }
        }

        // The id check is skipped when the remote is newer, so a 0 is returned whatever id is
        // stored.
        if (versionStatus != 0) {
            // The first time, the found file is adopted as the version file.
            if (storedId.equals(""))
                storeVersionFileId(context, versionFile.getId());
            else if (!storedId.equals(versionFile.getId())) {
                Log.i("DriveSyncUtils", "version file id does not matched stored id");
                // Returns before any upgrade, so a version file other than the recorded one is
                // never rewritten. Example: a stored id "A" and a found id "B" with an older
                // remote give 1 rather than 2.
                return 1;
            }
        }

        // Reached only when the remote is older and the id matched or was just stored. The file is
        // upgraded, then reported as current.
        if (versionStatus == 1) {

            updateVersionFile(service, versionFile);
            versionStatus = 2;

        }

        return versionStatus;
    }

    // 2: same version, 1: older remote version, 0: newer remote version
    private static synchronized int versionStatus(int currentVersion) {
        // Example: 10 gives 2, 9 gives 1 and 11 gives 0.
        if (currentVersion == 10)
            return 2;
        else if (currentVersion < 10)
            return 1;
        else
            return 0;
    }

    /**
     * Returns the versionStatus of the first "version:" line. If none is found, as in an empty
     * file, it returns 0, the same as a newer remote. A line reading "version:" with nothing after
     * it gives an empty value, and parseInt throws NumberFormatException.
     */
    private static synchronized int readVersionFromStream(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = br.readLine();

        for (; line != null; line = br.readLine()) {
            int prop_sep_pos = line.indexOf(":");
            // A colon at index 0 or 1 skips the line, so names shorter than two characters are
            // never read.
            if (prop_sep_pos > 1) {
                String name = line.substring(0, prop_sep_pos);
                String value = "";
                if (prop_sep_pos < line.length())
                    value = line.substring(prop_sep_pos + 1);

                if (name.equals("version")) {
                    return versionStatus(Integer.parseInt(value));
                }

            }
        }
        return 0;
    }


	/**
	 * Resets the same keys restoreSettings writes. It only stages the edits; disableSync commits
	 * them together with its other changes.
	 */
	private static synchronized void clearSyncedSettings(SharedPreferences.Editor prefsEditor) {
		prefsEditor.putBoolean("preference_sync_app_settings_has_all_pro_upgrade", false);
		prefsEditor.putBoolean("preference_sync_app_settings_has_remove_ads_upgrade", false);
		prefsEditor.putBoolean("preference_sync_app_settings_has_markup_upgrade", false);
		prefsEditor.putBoolean("preference_sync_app_settings_has_widgets_upgrade", false);
		prefsEditor.putBoolean("preference_sync_app_settings_has_app_lock_upgrade", false);
		prefsEditor.putString("preference_sync_app_settings_promotion_code", "");
        prefsEditor.putInt("preference_sync_app_settings_invite_count", 0);
        prefsEditor.putBoolean("preference_sync_app_settings_invite_widgets_unlocked", false);
        prefsEditor.putBoolean("preference_sync_app_settings_old_synchronization_unlocked", false);
    }

    /**
     * Creates the warning file, then a "version" text file in the root folder, then its
     * sync_version property, and finally stores the new id. If the property insert throws, the
     * file stays on Drive but its id is not stored.
     */
    public static synchronized void createVersionFile(Context context, Drive service, String rootFolderId) throws IOException {

        Log.d("DriveSyncUtils", "createGoogleDriveVersionFile");

        createWarningFile(service, rootFolderId);

        File file = new File();
        file.setTitle("version");
        file.setMimeType("text/plain");
        ParentReference parent = new ParentReference().setId(rootFolderId);
        file.setParents(Arrays.asList(parent));

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {

            writeVersionContent(buffer);
            ByteArrayInputStream is = new ByteArrayInputStream(buffer.toByteArray());

            try {

                InputStreamContent contentStream = new InputStreamContent("text/plain", is);
                File createdFile = service.files().insert(file, contentStream).execute();

                Log.i("DriveSyncUtils", "creating version property");
                Property versionProperty = new Property();
                versionProperty.setKey("notelist.beldetor.com.sync_version");
                versionProperty.setValue(String.valueOf(10));
                versionProperty.setVisibility("PRIVATE");

                service.properties().insert(createdFile.getId(), versionProperty).execute();

                storeVersionFileId(context, createdFile.getId());

            } finally {
                is.close();
            }
        } finally {
            buffer.close();
		}
	}

    /**
     * Always inserts a new folder under the app-data root and returns its id. It does no lookup;
     * findRootFolderId is the lookup.
     */
    public static synchronized String createRootFolder2(Drive service) throws IOException {
        Log.i("DriveSyncUtils", "createRootFolder()");

        File file = new File();
        file.setTitle("qnotelistfree");
        file.setMimeType("application/vnd.google-apps.folder");
        ParentReference parent = new ParentReference().setId("appdata");
        file.setParents(Arrays.asList(parent));
        file = service.files().insert(file).execute();

        return file.getId();
    }

    /**
     * Uses a fresh AppSettings, so the written values come from local ProState and the local app
     * password merged with that object's defaults. The id is stored and the sync-needed flag
     * cleared only after the insert succeeds.
     */
    public static synchronized void createSettingsFile2(Context context, Drive service, String rootFolderId) throws IOException {

        Log.d("DriveSyncUtils", "createSettingsFile()");
        File file = new File();
        file.setTitle("notelistsettings");
        file.setMimeType("text/plain");
        ParentReference parent = new ParentReference().setId(rootFolderId);
        file.setParents(Arrays.asList(parent));

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {

            writeSettingsContent(context, buffer, new SyncStatus.AppSettings());
            ByteArrayInputStream is = new ByteArrayInputStream(buffer.toByteArray());

            try {

                InputStreamContent contentStream = new InputStreamContent("text/plain", is);
                File createdFile = service.files().insert(file, contentStream).execute();

                DriveSyncUtils.storeSettingsFileId(context, createdFile.getId());
                DriveSyncUtils.setSettingsSyncNeeded(context, false);

            } finally {
                is.close();
            }

        } finally {
            buffer.close();
        }
    }

    /**
     * Creates the fixed sync account. The result of addAccountExplicitly is ignored, so the
     * Account is returned even when that call reports false. Null comes back only when an
     * exception is thrown.
     */
    public static synchronized Account createSyncAccount2(Context context) {
        Log.i("DriveSyncUtils", "createSyncAccount()");
        Account account = null;

        try {
            account = new Account("NotelistSync", "notelist.beldetor.com");

            AccountManager accountManager =
                    (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            accountManager.addAccountExplicitly(account, null, null);
        }
        catch (Exception e) {
            Log.d("DriveSyncUtils", "Error creating sync account: " + e.getMessage());
            account = null;
        }
        return account;

    }

    /**
     * Writes a text file in the root folder whose title and content carry the same notice.
     */
    private static synchronized void createWarningFile(Drive service, String rootFolderId) throws IOException {
        Log.d("DriveSyncUtils", "createWarningFile");

        File file = new File();
        file.setTitle("DO NOT ALTER THE CONTENT OF THIS FOLDER OR SUBFOLDERS");
        file.setMimeType("text/plain");
        ParentReference parent = new ParentReference().setId(rootFolderId);
        file.setParents(Arrays.asList(parent));

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {

            writeWarningContent(buffer);
            ByteArrayInputStream is = new ByteArrayInputStream(buffer.toByteArray());

            try {

                InputStreamContent contentStream = new InputStreamContent("text/plain", is);
                service.files().insert(file, contentStream).execute();

            } finally {
                is.close();
            }
        } finally {
            buffer.close();
        }
    }

	/**
	 * Tears down sync. It resets the change id, stops periodic and automatic sync and marks the
	 * provider authority not syncable for the account, clears the session, and blanks the account
	 * name, both file ids and the mirrored settings in one commit. It then cleans the local note
	 * and folder rows so a later sync starts from scratch.
	 */
	public static synchronized void disableSync(Context context, Account account) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		storeLastChangeId(context, -1);
        if (account != null) {
            ContentResolver.removePeriodicSync(account, "com.beldetor.qnotelistfree.provider.DataProvider", new Bundle());
            ContentResolver.setSyncAutomatically(account, "com.beldetor.qnotelistfree.provider.DataProvider", false);
            ContentResolver.setIsSyncable(account, "com.beldetor.qnotelistfree.provider.DataProvider", 0);
        }
		SyncSession.clearSession(context);

		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putString("preference_google_drive_sync_account", "");
		prefsEditor.putString("preference_google_drive_sync_version_file_id", "");
		prefsEditor.putString("preference_google_drive_sync_settings_file_id", "");
		clearSyncedSettings(prefsEditor);

        prefsEditor.commit();

        // Rows flagged as permanently deleted are removed before the update below. Nulling
        // sync_deleted_permanently first would leave them behind as ordinary rows.
        context.getContentResolver().delete(NoteUris.CONTENT_URI, "sync_deleted_permanently = 1", null);
        context.getContentResolver().delete(FolderUris.CONTENT_URI, "sync_deleted_permanently = 1", null);

        ContentValues cv = new ContentValues();
        cv.putNull("sync_needed");
        cv.putNull("sync_id");
        cv.putNull("sync_deleted_permanently");

        context.getContentResolver().update(FolderUris.CONTENT_URI, cv, null, null);
        context.getContentResolver().update(NoteUris.CONTENT_URI, cv, null, null);

    }
	
	/**
	 * Returns null when the file has no download URL. After the first failure it logs, waits 2 s
	 * and tries exactly once more with retry false. A second failure throws an IOException. The
	 * caller owns the returned stream and must close it.
	 */
	public static synchronized InputStream downloadFileContent (Drive service, File file, Boolean retry)  throws IOException
	{
		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
	      try {

              String url = file.getDownloadUrl();
              InputStream is = service.getRequestFactory().buildGetRequest(new GenericUrl(url)).execute().getContent();
              return is;
	      } catch (HttpResponseException e) {
	    	  if (retry) {

	    		  //try sleeping and loading again
                  Log.e("DriveSyncUtils", "Download file failed, HttpResponseException error: " + e.getMessage() + " , retrying");
                  // The sleep blocks the calling thread while it holds the class lock, so every
                  // other synchronized helper here waits as well.
                  SystemClock.sleep(2000);
	    		  return downloadFileContent(service, file, false);
	    	  } else {
	    		  String errorMessage = "Retry download file failed, HttpResponseException error: " + e.getMessage();
    			  GenericUrl url = new GenericUrl(file.getDownloadUrl());
    			  errorMessage += "\n" + file.getTitle();
    			  errorMessage += "\n" + file.getDownloadUrl();
    			  errorMessage += "\n" + url.toString();
    			  errorMessage += "\n" + String.valueOf(e.getStatusCode());
	    		  if (e.getContent() != null)
	    			  errorMessage += "\n" + e.getContent();
                  Log.e("DriveSyncUtils", errorMessage);
	    		  // The HTTP status, title, URLs and response body go into the message text.
	    		  // Callers receive a plain IOException, not an HttpResponseException.
	    		  throw new IOException(errorMessage);
	    	  }

	      } catch (IOException e) {
			  if (retry) {

				  //try sleeping and loading again
                  Log.e("DriveSyncUtils", "Download file failed, IOException error: " + e.getMessage() + " , retrying");
                  SystemClock.sleep(2000);
				  return downloadFileContent(service, file, false);
			  } else {
                  Log.e("DriveSyncUtils", "Retry download file failed, IOException error: " + e.getMessage());
				  throw e;
			  }
		  }
		} else {
			return null;
	    }
	}

    /**
     * Searches the notes folder from rootFoldersHelper for a non-trashed zip titled either exactly
     * backupFileTitle or backupFileTitle plus ".zip". It returns the first match or null. Only the
     * first page of results is read.
     */
    public static synchronized File findBackupZip(Drive service, String backupFileTitle, RootFoldersHelper rootFoldersHelper) throws IOException {
        Drive.Files.List request = service.files().list();
        String notesFolderId = rootFoldersHelper.getNotesFolderId(service);
        // escape the title for use inside a quoted query literal
        String escapedTitle = backupFileTitle == null ? null
                : backupFileTitle.replace("\\", "\\\\").replace("'", "\\'");
        String query = "mimeType = 'application/zip' AND (title = '" + escapedTitle + "' OR title = '" + escapedTitle + ".zip') AND '" + notesFolderId
                + "' in parents AND trashed = false";
        request.setQ(query);
        request.setFields("items/id,items/title,items/md5Checksum,items/downloadUrl,items/createdDate,items/modifiedDate,nextPageToken");
        FileList fileList = request.execute();
        if (fileList.getItems().size() > 0) {
            File file = fileList.getItems().get(0);
            return file;
        }
        else
            return null;
    }

    /**
     * Matches a non-trashed folder by title alone, with no parent condition. The first match wins,
     * and "" is returned when none exists.
     */
    public static synchronized String findRootFolderId(Drive service) throws IOException {
		Log.i("DriveSyncUtils", "findRootFolder()");
		
		Drive.Files.List request = service.files().list();
		request.setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'qnotelistfree' AND trashed = false");
		request.setFields("items/id");
        FileList files = request.execute();

        String rootFolderId = "";
		if (files.getItems().size() > 0) {
			com.google.api.services.drive.model.File file = files.getItems().get(0);
			rootFolderId = file.getId();
		}
		return rootFolderId;
	}

    /**
     * Returns the first non-trashed "notelistsettings" file in the root folder, or null.
     * downloadUrl is requested because downloadFileContent needs it.
     */
    public static synchronized File findSettingsFile(Drive service, String rootFolderId) throws IOException {
        Log.i("DriveSyncUtils", "findSettingsFile");

        Drive.Files.List requestFileSettings = service.files().list();
        requestFileSettings.setQ("'" + rootFolderId + "' in parents and title = 'notelistsettings' AND trashed = false");
        requestFileSettings.setFields("items/id,items/title,items/md5Checksum,items/downloadUrl");
        FileList settingsList = requestFileSettings.execute();

        if (settingsList.getItems().size() > 0) {

            File settingsFile = settingsList.getItems().get(0);
             return settingsFile;

        } else {
            return null;
        }

    }

    /**
     * No real Drive id equals this placeholder. The next checkVersionFile with a non-newer remote
     * therefore returns 1 instead of adopting the found file.
     */
    public static void storeDummyVersionId(Context context) {

        storeVersionFileId(context,"dummy text");

    }

	/**
	 * Downloads with one retry, parses, and always closes the stream.
	 */
	public static synchronized SyncStatus.AppSettings readSettings(Drive service, File settingsFile)  throws IOException
	{
		InputStream is = downloadFileContent (service, settingsFile, true);
	
	     try {
	    	 
	    	 return parseSettingsStream(is);

	    } finally {
	    	if (is != null)
	    		is.close();
	    }   
	}


	/**
	 * Splits each line at its first colon, so a value may itself contain colons. Lines with no
	 * colon, or with a name shorter than two characters, are skipped. Fields absent from the file
	 * keep their AppSettings defaults.
	 */
	private static synchronized SyncStatus.AppSettings parseSettingsStream(InputStream is) throws IOException {
		
    	 SyncStatus.AppSettings settings = new SyncStatus.AppSettings();

	    InputStreamReader isr = new InputStreamReader(is);
	    BufferedReader br = new BufferedReader(isr);
	    String line = br.readLine();

	    for (;line != null;line = br.readLine()) {
	    	int prop_sep_pos = line.indexOf(":");
	    	if (prop_sep_pos > 1) {
	    		String name = line.substring(0, prop_sep_pos);
	    		String value = "";
	    		if (prop_sep_pos < line.length())
	    			value = line.substring(prop_sep_pos + 1, line.length());
	    		parseSettingLine(name, value, settings);
	    	}
	    }   
	    return settings;
		
	}

    /**
     * Hashes each signing certificate with SHA-1 (Java's "SHA" algorithm name) and Base64-encodes
     * it. Base64.DEFAULT already ends each hash with a newline, so every hash is followed by a
     * blank line. Any failure returns "".
     */
    public static String getSignatureHashes(Context context) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Signature signature : context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures) {
                signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                builder.append(Base64.encodeToString(md.digest(), Base64.DEFAULT));
                builder.append("\n");
            }
        } catch (Exception e) {
            return "";
        }
        return builder.toString();
    }

    /**
     * Free space is the total quota minus the used quota, in bytes. A null About result is turned
     * into an IOException.
     */
    public static long getFreeSpace(Drive service) throws IOException  {
        About about = service.about().get().execute();

        if (about == null)
            throw new IOException("About request returned null");
        else
            return  about.getQuotaBytesTotal() - about.getQuotaBytesUsed();
    }

    /**
     * Returns null for an empty URI or for a tree that is missing, not a directory or not
     * writable. treeUri must not be null here; openBackupOutputStream checks that before calling.
     */
    private static DocumentFile getTreeDocument(Context context) {
        if (treeUri.isEmpty())
            return null;
        else {

            DocumentFile d = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
            if (d == null)
                return null;

            if (!(d.exists() && d.isDirectory() && d.canWrite()))
                return null;

            return d;

        }
    }

    /**
     * Returns -1 when nothing is stored, the same value disableSync writes.
     */
    public static synchronized long getLastChangeId(Context context)  {
        SharedPreferences sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong("preference_google_drive_sync_last_change_id", -1);

    }

    /**
     * On API 29 and later it creates the zip in the user-chosen document tree and returns null
     * when no tree is set or usable. On older versions it writes to a fixed folder in external
     * storage, creating the folders first; a failed mkdirs throws a RuntimeException, and an
     * existing file of the same name is overwritten. The caller owns the stream.
     */
    private static synchronized OutputStream openBackupOutputStream(String fileTitle, Context context) throws FileNotFoundException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {

            setTreeUri(PreferenceManager.getDefaultSharedPreferences(context).getString("preference_backup_path_uri", null));
            if (treeUri == null)
                return null;

            DocumentFile dir = getTreeDocument(context);
            if (dir == null)
                return null;

            DocumentFile f = dir.createFile("application/zip", "note_list_sync_error_ " + fileTitle + ".zip");
            return context.getContentResolver().openOutputStream(f.getUri());

        }
        else {

            String extStorageBackup = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/Backup/beldetor.notelist/";
            java.io.File dir = new java.io.File(extStorageBackup);

            if (!dir.exists()) {
                if (!dir.mkdirs())
                    throw new RuntimeException("Could not create directory " + dir.getPath());
            }

            java.io.File destFile = new java.io.File(dir.getPath(), "synchronization_error_ " + fileTitle + ".zip");
            return new FileOutputStream(destFile);

        }

    }

    /**
     * Returns the private sync_version property as an int, or -1 when it does not exist (404). A
     * non-numeric value makes parseInt throw NumberFormatException, and other HTTP errors
     * propagate.
     */
    private static synchronized int getVersionProperty(Drive service, File file) throws IOException {

        Property versionProperty = null;
        try {
            versionProperty = service.properties().get(file.getId(), "notelist.beldetor.com.sync_version")
                    .setVisibility("PRIVATE").execute();

        } catch (HttpResponseException e) {
            if (e.getStatusCode() != 404)
                throw e;
        }

        if (versionProperty != null){
            Log.i("DriveSyncUtils", "version property found: " + versionProperty.getValue() );
            return Integer.parseInt(versionProperty.getValue());
        } else
            return -1;

    }



}
