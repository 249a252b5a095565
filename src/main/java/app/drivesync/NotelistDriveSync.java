/*
 * Pulls notes, folders and app settings from a Drive account into the local content provider,
 * either by a full listing or by replaying the Drive change feed from a saved change id. Each note
 * or folder is a zip file named by its guid; its MD5 is checked against Drive's checksum before
 * the "meta", "note.txt", "markup" and "reminders" entries are parsed into ContentValues. Those
 * values are then inserted or merged into existing rows, with conflict rules based on the
 * sync_needed, sync_id, title and modified_date columns. performFullSync syncs settings first,
 * then folders, then notes, so note imports can resolve folder guids. syncChanges shares the
 * current change list with describeFile through tempChanges.
 */
package app.drivesync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.beldetor.qnotelistfree.R;
import com.beldetor.library.FileUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.notes.DeleteNote;
import contract.FolderUris;
import contract.NoteUris;
import contract.RemindersContract;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One instance carries per-run state (the Import folder id, the guid-to-folder-id cache, the
 * current change list and the keptLocalNote flag), so it is meant for one sync pass on one thread.
 */
public class NotelistDriveSync {

	private static String TAG = "NotelistDriveSyncGet";
	
	/**
	 * Every query, insert, update and delete on notes, folders and reminders goes through this
	 * resolver.
	 */
	private final ContentResolver resolver;
	/**
	 * Supplies the Drive ids of the root, notes and folders folders; these ids decide which
	 * importer a changed file is routed to.
	 */
	private final RootFoldersHelper folderIds;
	private Context context;
	private Drive drive;
	/**
	 * Zero means the Import folder has not been created yet; getOrCreateImportFolder replaces it
	 * with the new row id on first use.
	 */
	private long importFolderId = 0;
	/**
	 * Maps a folder guid to its local row id. Only hits are stored, so a guid with no local folder
	 * is queried again on every lookup.
	 */
	private Hashtable folderIdCache = new Hashtable();
	
	
	/**
	 * Holds the change list only while syncChanges runs, so describeFile can report whether the
	 * failing file also has a deletion in the same batch; null outside that window.
	 */
	private List tempChanges = null;
	private SyncSession syncControl = null;
	/**
	 * Set by upsertNote when the local note wins a conflict; importNote resets it before each
	 * upsert and reads it to skip overwriting the local note's reminders.
	 */
	private boolean keptLocalNote = false;

	
	public NotelistDriveSync(Context aContext, Drive service, ContentResolver aResolver, RootFoldersHelper aFolderIds, SyncSession aSyncSessionControl) {
		context = aContext;
		drive = service;
		resolver = aResolver;
		syncControl = aSyncSessionControl;
		
		folderIds = aFolderIds;
	}
	
	/**
	 * Returns true only when the query succeeds and finds no notes in the folder with deleted = 0,
	 * so notes already marked deleted don't keep a folder alive. A null cursor yields false.
	 */
	private boolean isFolderEmpty(long aFolderId) {
		boolean result = false;
		
		Cursor c = resolver.query(NoteUris.CONTENT_URI, DriveSyncManager.noteIdProjection, 
				"notes.folder = ? AND notes.deleted = 0", 
				new String[]{String.valueOf(aFolderId)}, 
				"notes.planned_date DESC");
		
		try {
			if (c != null) {
				if (c.getCount() == 0) {
					result = true;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return result;
	}

	/**
	 * Splits "key:value" at the first colon, so a value may itself contain colons. With "title:",
	 * the value is the empty string.
	 */
	private void parseMetaLine(String aLine, ContentValues aValues) {

		final int separatorIndex = aLine.indexOf(":");
		// Requires a key of at least two characters; a line with no colon (index -1) or a
		// one-letter key such as "a:1" is ignored.
		if (separatorIndex > 1) {
			final String key = aLine.substring(0, separatorIndex);
			final String value =
					(separatorIndex < aLine.length()) ? aLine.substring(separatorIndex+1) : "";

			putNoteField(key, value, aValues);
		}
	}

	/**
	 * Collects every page of the change feed into one list. A null start id lists from the feed's
	 * beginning.
	 */
	private List fetchChanges(Long startChangeId) throws IOException {
		List result = new ArrayList();
		Drive.Changes.List request = drive.changes().list();
		if (startChangeId != null) {
			request.setStartChangeId(startChangeId);
		}
		// Loops until Drive returns no next-page token or an empty one; each page's items are
		// appended in order, so the list stays in change order.
		do {
			ChangeList changes = request.execute();
			result.addAll(changes.getItems());
			request.setPageToken(changes.getNextPageToken());
		} while ((request.getPageToken() != null) && (request.getPageToken().length() > 0));


		return result;
	}
	
	/**
	 * Routes one non-deleted change: the known settings file is restored, zip files whose single
	 * parent is the folders folder go to syncFolder, and those under the notes folder go to
	 * importNote. Everything else is logged and dropped.
	 */
	private void handleChangedFile(com.google.api.services.drive.model.File aFile) throws IOException {

		String settingsFileId = DriveSyncUtils.getSettingsFileId(context);
		
		// An empty stored settings id means no settings file is known yet, so the id comparison is
		// skipped.
		if (!settingsFileId.equals("")) {
			if (aFile.getId().equals(settingsFileId)) {
				Log.i(TAG, "File " + aFile.getTitle() + " changed");
				DriveSyncUtils.restoreSettings(context, drive, aFile);
				return;
			}  
		}
		
		
		if (!aFile.getMimeType().equals("application/zip")) {
			Log.i(TAG, "File " + aFile.getTitle() + " is not a zip file, skipping change" );
			return;
		}
		
		// Files with zero parents or with several parents are both skipped, because routing
		// depends on a single parent id.
		if (aFile.getParents().size() != 1) {
			Log.i(TAG, "File " + aFile.getTitle() + " has no parent folder, skipping change" );
			return;	
		}
		
		if (aFile.getParents().get(0).getId().equals(folderIds.getFoldersFolderId(drive))) {
			// The 3 allows up to three re-downloads after a checksum mismatch before the import
			// gives up.
			syncFolder(aFile, 3);
		} else  if (aFile.getParents().get(0).getId().equals(folderIds.getNotesFolderId(drive))) {
			importNote(aFile, 3);
		} else {
			Log.i(TAG, "File " + aFile.getTitle() + " parent is not a notelist sync folder, skipping change" );
		}
		
	}
	
	/**
	 * Applies a remote deletion to whichever local row carries this Drive id, notes first and then
	 * folders. A locally changed row is either removed (if it is marked as permanently deleted) or
	 * detached and queued for re-upload; an unchanged note goes to the trash bin, and an unchanged
	 * folder is removed only if it holds no live notes.
	 */
	private void handleDeletedFile(String aFileId) {
		Cursor c = null;
		Log.i(TAG,"syncDeleted");
		
		String settingsFileId = DriveSyncUtils.getSettingsFileId(context);
		if (!settingsFileId.equals("")) {
			if (aFileId.equals(settingsFileId)) {
				Log.i(TAG, "App settings file deleted");
				// Clearing the stored id and flagging a settings sync makes the settings be
				// written to a fresh file on a later upload instead of referring to the deleted
				// one.
				DriveSyncUtils.storeSettingsFileId(context, "");
				DriveSyncUtils.markSettingsSyncNeeded(context);
				return;
			}
		}
		
		try {
			c = resolver.query(NoteUris.CONTENT_URI, DriveSyncManager.notesProjection,
					"notes.sync_id = ?", new String[]{aFileId},
					"notes.planned_date DESC" );

			if ((c != null) && (c.getCount() > 0)) {
				Uri deleteUri = null;
				c.moveToFirst();
				
				// Column 16 of notesProjection is the flag that upsertNote also treats as "changed
				// locally"; 1 means the local edit has not been uploaded.
				final long localSyncNeeded = c.getInt(16);
				
				if (localSyncNeeded == 1) {
					deleteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, c.getLong(0));

					// Column 19 of notesProjection is the same flag upsertNote checks before
					// letting a newer local note win.
					boolean deletedPermanently = c.getInt(19) == 1;


					if (deletedPermanently) {
						// remote deleted, local deleted permanently; delete local version

						Log.i(TAG, "File " + aFileId + " found in notes table. Conflict resolved, deleting local version");

						// The local row is already slated for permanent removal, so the remote
						// deletion agrees with it and the row is dropped outright.
						resolver.delete(deleteUri, null, null);
					} else {
						// remote deleted, local changed; restore local version

						Log.i(TAG, "File " + aFileId + " found in notes table. Conflict resolved, re-adding local version");

						// Nulling sync_id while setting sync_needed to 1 turns the row back into
						// an unsynced local record, so the next upload creates a new Drive file
						// for it.
						ContentValues cv = new ContentValues();
						cv.put("sync_needed", 1);
						cv.putNull("sync_id");
						resolver.update(deleteUri, cv, null, null);
					}

				} else if (c.isNull(6) || (c.getInt(6) != 1)) {


					// note is not in the trash bin yet
					Log.i(TAG, "File " + aFileId + " found in notes table, moving to trash bin");
					
					
					// sync_needed 0 is passed along so the trash move is not reported back to
					// Drive as a new local change.
					ContentValues values = new ContentValues();	
					values.put("sync_needed", 0);

					// The final false is passed through unchanged; what it controls is decided
					// inside DeleteNote.
					DeleteNote.deleteNoteFromCursor(context,
							c, values, false);					
					
				} else  {
					// note is already in the trash bin
					Log.i(TAG, "File " + aFileId + " found in notes table. Note is allready in trash bin, ignoring change");
				}
				
				
				
			} else {

				if (c != null) {
					c.close();
				}

				// Reached only when no note has this sync_id; the first cursor is closed above
				// because the variable is reused for the folders query.
				c = resolver.query(FolderUris.CONTENT_URI, DriveSyncManager.itemsProjection,					
						"sync_id = ?", new String[]{aFileId}, 
						"title ASC");

				if ((c != null) && (c.getCount() > 0)) {
					c.moveToFirst();

					Uri deleteUri = ContentUris.withAppendedId(FolderUris.CONTENT_URI, c.getLong(0));

					// In itemsProjection, column 7 is the local-change flag and column 10 is the
					// permanent-deletion flag, matching how upsertFolder reads them.
					final long localSyncNeeded = c.getInt(7);
					
					if (localSyncNeeded == 1) {

						
						boolean deletedPermanently = c.getInt(10) == 1;
						
						if (deletedPermanently) {
							// remote deleted, local deleted permanently; delete local version
								
							Log.i(TAG, "File " + aFileId + " found in folders table. Conflict resolved, deleting local version");
							
							resolver.delete(deleteUri, null, null);
						} else {
							// remote deleted, local changed; restore local version
							
							Log.i(TAG, "File " + aFileId + " found in folders table. Conflict resolved, re-adding local version");
							
							ContentValues cv = new ContentValues();
							cv.put("sync_needed", 1);
							cv.putNull("sync_id");
							resolver.update(deleteUri, cv, null, null);
						}
						
						
					} else if (isFolderEmpty(c.getLong(0))) {
						
						Log.i(TAG, "File " + aFileId + " found in folders table, moving to trash bin");						

						
						
						// Runs only when isFolderEmpty finds no live notes, so deleting the row
						// cannot leave visible notes without a folder.
						resolver.delete(deleteUri, null, null);
						
					} else {
						
						// The folder still holds live notes, so instead of removing it, its Drive
						// link is dropped and it is queued to be uploaded again.
						Log.i(TAG, "File " + aFileId + " found in folders table. Conflict resolved, re-adding local version");
						
						ContentValues cv = new ContentValues();
						cv.put("sync_needed", 1);
						cv.putNull("sync_id");
						resolver.update(deleteUri, cv, null, null);
					}

				} else {
					Log.i(TAG, "File " + aFileId + " is not found in local database, skipping change");
				}

			} 
		} finally {

			if (c != null) {
				c.close();
			}

		}
		
	}

	/**
	 * Stores only the five known folder keys, parsing the numeric ones. Unknown keys are ignored,
	 * and a malformed number throws NumberFormatException out of the import.
	 */
	private void putFolderField(String aKey, String aValue, ContentValues aValues) {

		if (aKey.equals("title")) {
			aValues.put(aKey, aValue);
		} else if (aKey.equals("icon")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("isarchive")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("created_date")) {
			aValues.put(aKey, Long.parseLong(aValue));			
		} else if (aKey.equals("modified_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		}

	}
	
	/**
	 * Converts one note meta entry into a typed column value. Keys that are not recognised are
	 * ignored; numeric fields throw NumberFormatException on bad input.
	 */
	private void putNoteField(String aKey, String aValue, ContentValues aValues) {
		if (aKey.equals("title")) {
			aValues.put(aKey, aValue);

		} else if (aKey.equals("folder")) {
			// The meta file carries the folder's guid, not a row id. When no local folder matches
			// (-1), the key is left out and upsertNote later assigns the Import folder, unless the
			// note is deleted.
			long folderId = findFolderIdByGuid(aValue);
			if (folderId > -1) {
				aValues.put(aKey, folderId);
			}
		} else if (aKey.equals("priority")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("progress")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("completed_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		} else if (aKey.equals("deleted")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("restore_folder_icon")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("restore_folder_title")) {
			aValues.put(aKey, aValue);
		} else if (aKey.equals("restore_folder_isarchive")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("background_color")) {
			aValues.put(aKey, aValue);
		} else if (aKey.equals("auto_save_note")) {
			// Stores the local id resolved from the guid, which importNote treats as "not found"
			// when it is -1. It also keeps the raw guid under auto_save_note_guid so the missing
			// note can be looked up on Drive or created.
			aValues.put(aKey,
					NoteIdLookup.findNoteIdByGuid(context, aValue));
			
			aValues.put("auto_save_note_guid", aValue);
		} else if (aKey.equals("planned_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		} else if (aKey.equals("created_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		} else if (aKey.equals("modified_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		} else if (aKey.equals("note_edited_dated")) {
			aValues.put(aKey, Long.parseLong(aValue));
		}
	}

	/**
	 * Counterpart of putNoteField for reminder records; unrecognised keys are skipped.
	 */
	private void putReminderField(String aKey, String aValue, ContentValues aValues) {
		if (aKey.equals("guid")) {
			aValues.put(aKey, aValue);

		} else if (aKey.equals("notification_sound")) {
			aValues.put(aKey, aValue);
		} else if (aKey.equals("notification_vibrate")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("reminder_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		} else if (aKey.equals("reminder_offset")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("reminder_offset_type")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("reminder_offset_unit")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("shown")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("snooze")) {
			aValues.put(aKey, Integer.parseInt(aValue));
		} else if (aKey.equals("created_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		} else if (aKey.equals("modified_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		} else if (aKey.equals("dismissed_date")) {
			aValues.put(aKey, Long.parseLong(aValue));
		}
	}

	/**
	 * Linear scan of tempChanges for a deletion entry with this file's id. It must only be called
	 * while tempChanges is non-null, which describeFile checks first.
	 */
	private boolean containsDeletedChange(com.google.api.services.drive.model.File aFile) {
		boolean result = false;

		List changes = tempChanges;
		
		for (int i = 0; i < changes.size(); i++) {
			Change aChange = (Change) changes.get(i);
			if (aChange.getFileId().equals(aFile.getId())) {
				if (aChange.getDeleted()) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Lists the zip files under the folder given by getFoldersFolderId; performFullSync sends
	 * these to syncFolder. Only one page is fetched per call, and the returned nextPageToken
	 * drives the caller's loop.
	 */
	private FileList listNoteFiles(String aPageToken) throws IOException {
		Drive.Files.List request = drive.files().list();

		if ((aPageToken != null) && (aPageToken.length() > 0)) {
			request.setPageToken(aPageToken);
		}


		request.setQ("mimeType = 'application/zip'" 
				+ " AND '" + folderIds.getFoldersFolderId(drive) + "' in parents" 
				+ " AND trashed = false");
		// Limits the response to the fields the importers read, and includes nextPageToken so
		// paging still works.
		request.setFields("items/id,items/title,items/md5Checksum,items/downloadUrl,nextPageToken");
		
		
		request.setOrderBy("createdDate");
		FileList result = request.execute();
		return result;
	}

	/**
	 * Looks in the notes folder for a live zip titled with the guid, with or without ".zip", and
	 * returns the first match or null. For example, guid "x" matches "x" or "x.zip".
	 */
	private com.google.api.services.drive.model.File findFileByTitle(String aTitle) throws IOException {


		Drive.Files.List request = drive.files().list();

		// escape backslashes and quotes for the Drive query
		final String escapedTitle = (aTitle != null) ? aTitle.replace("\\", "\\\\").replace("'", "\\'") : aTitle;

		// Single quotes and backslashes in the title were escaped above so they cannot end the
		// quoted literal in this Drive query.
		request.setQ("mimeType = 'application/zip'" 
				+ " AND (title = '" + escapedTitle + "'"
				+ " OR title = '" + escapedTitle + ".zip')"
				+ " AND '" + folderIds.getNotesFolderId(drive) + "' in parents" 
				+ " AND trashed = false");
		request.setFields("items/id,items/title,items/md5Checksum,items/downloadUrl,items/createdDate,items/modifiedDate,nextPageToken");
		
		FileList result = request.execute();

		com.google.api.services.drive.model.File aFile = null;

		if (result.getItems().size() > 0) {
			aFile = result.getItems().get(0);
		}
		return aFile;	
	}



	/**
	 * Lists zip files under the folder given by getNotesFolderId; performFullSync imports each
	 * result as a note. It also requests created and modified dates, which describeFile prints if
	 * an import fails.
	 */
	private FileList listFolderFiles(String aPageToken) throws IOException {
		Drive.Files.List request = drive.files().list();

		if ((aPageToken != null) && (aPageToken.length() > 0)) {
			request.setPageToken(aPageToken);
		}


		request.setQ("mimeType = 'application/zip'" 
				+ " AND '" + folderIds.getNotesFolderId(drive) + "' in parents" 
				+ " AND trashed = false");
		request.setFields("items/id,items/title,items/md5Checksum,items/downloadUrl,items/createdDate,items/modifiedDate,nextPageToken");
		
		
		request.setOrderBy("createdDate");
		FileList result = request.execute();
		return result;
	}

	/**
	 * Returns the local folder row id for a guid, or -1. A successful lookup is cached, so
	 * repeated notes in the same folder cost one query.
	 */
	private long findFolderIdByGuid(String aGuid) {
		long result = -1;

		if (folderIdCache.containsKey(aGuid)) {
			// The cache only ever holds Long values, put by the line below, so this cast holds.
			return (Long) folderIdCache.get(aGuid);
		}


		Cursor c = resolver.query(FolderUris.CONTENT_URI, DriveSyncManager.itemIdProjection, 
				"guid = ?", new String[]{aGuid}, 
				"title ASC");

		try {
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					result = c.getLong(0);
					folderIdCache.put(aGuid, result);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Reads every line of the folder's meta entry and applies the same "key:value" split as
	 * parseMetaLine. The reader is left open because closing it would close the zip stream the
	 * caller is still iterating.
	 */
	private void parseFolderMeta(InputStream aStream, ContentValues aValues) throws IOException {
		final Reader reader = new InputStreamReader(aStream, DriveSyncManager.charsetName);
		final BufferedReader bufferedReader = new BufferedReader(reader);
		String line = bufferedReader.readLine();

		while (line != null) {
			final int separatorIndex = line.indexOf(":");
			if (separatorIndex > 1) {
				final String key = line.substring(0, separatorIndex);
				final String value =
						(separatorIndex < line.length()) ? line.substring(separatorIndex+1) : "";

				putFolderField(key, value, aValues);
			}

			line = bufferedReader.readLine();
		}		
	}

	/**
	 * Creates a folder titled "Import" the first time a note needs a home and returns the same id
	 * afterwards. Since the id lives in this instance, a new instance creates another Import
	 * folder.
	 */
	private long getOrCreateImportFolder() {
		if (importFolderId == 0) {
			ContentValues values = new ContentValues();

			values.put("title", "Import");
			values.put("isarchive", 0);

			Uri uri = resolver.insert(FolderUris.CONTENT_URI, values);
			importFolderId = Integer.parseInt(uri.getLastPathSegment());
		}
		return importFolderId;
	}

	/**
	 * Returns the position of the first value set whose guid equals aGuid, or -1. syncReminders
	 * uses this to find local reminders that are missing from the download.
	 */
	private int indexOfGuid(String aGuid, List aValues) {
		int result = -1;
		for (int i = 0; i < aValues.size(); i++) {
			if (((ContentValues) aValues.get(i)).getAsString(
					"guid").equals(aGuid)) {
				result = i;
				break;
			}
		}  
		return result;
	}

	/**
	 * Reads the newest change id from Drive's about resource. A null response is turned into an
	 * IOException so callers don't receive a meaningless id.
	 */
	private long getLargestChangeId() throws IOException {
		About about = drive.about().get().execute();
		
		if (about == null) {
			throw new IOException("About request returned null");
		} else {
			return about.getLargestChangeId();  
		}
		
	}
	
	/**
	 * Builds a multi-line diagnostic for a failed import: download URL state, title, dates, and
	 * whether the current change batch also deletes this file. Used only in importNote's error
	 * message.
	 */
	private String describeFile(com.google.api.services.drive.model.File aFile) {
		String result;

		if (aFile == null) {
			result = "aFile is null";
		} else {

			result = "";

			if (aFile.getDownloadUrl() == null) {
				result += "Download URL null";
			} else {
				if (aFile.getDownloadUrl().equals("")) {
					result += "Download URL is empty";
				}
			}

			result += "\nFile title: " + aFile.getTitle();

			if (aFile.getCreatedDate() != null) {
				result += "\nFile create date: " + aFile.getCreatedDate();
			} 

			if (aFile.getModifiedDate() != null) {
				result += "\nFile modified date: " + aFile.getModifiedDate();
			}

			if (tempChanges != null) {
				if (containsDeletedChange(aFile)) {  
					result += "\nchangesContainsDeletedVersion true";
				} else {
					result += "\nchangesContainsDeletedVersion false";	
				}
			} else {
				result += "\nTempChanges is null";	  
			}
		}
		return result;
	}

	/**
	 * Reads the rest of the current zip entry as markup text.
	 */
	private String readNoteMarkup(InputStream aStream) throws IOException {
		return readStreamAsString(aStream);
	}

	/**
	 * Reads note meta data from input stream and populates passed ContentValues
	 * 
	 * @param aStream
	 * @param aValues
	 * @throws IOException
	 */
	private void readNoteMeta(InputStream aStream,
			ContentValues aValues) throws IOException {


		// The charset comes from DriveSyncManager, so it must match the encoding used when the zip
		// is written.
		final Reader reader = new InputStreamReader(aStream, DriveSyncManager.charsetName);
		final BufferedReader bufferedReader = new BufferedReader(reader);

		String line = bufferedReader.readLine();

		// An empty meta entry is treated as corrupt. importNote catches this NullPointerException,
		// backs up the file and rethrows it with file details.
		if (line == null) {
			throw new NullPointerException("getNoteMetaData: readLine returns null at first line in meta stream");
		}

		while (line != null) {
			parseMetaLine(line, aValues);
			line = bufferedReader.readLine();

		}

		// Explicit nulls make an update clear these columns; a key left absent would keep a stale
		// local value when the remote version overwrites the row.
		if (!aValues.containsKey("completed_date")) {
			aValues.putNull("completed_date");
		}
		if (!aValues.containsKey("restore_folder_icon")) {
			aValues.putNull("restore_folder_icon");		
		}
		if (!aValues.containsKey("restore_folder_title")) {
			aValues.putNull("restore_folder_title");		
		}
		if (!aValues.containsKey("restore_folder_isarchive")) { 
			aValues.putNull("restore_folder_isarchive");
		}
		if (!aValues.containsKey("background_color")) {
			aValues.putNull("background_color");
		}
		// Falls back to modified_date; if that is absent too, this stores null.
		if (!aValues.containsKey("note_edited_dated")) {
			aValues.put("note_edited_dated",
					aValues.getAsLong("modified_date"));
		}
	}

	/**
	 * Splits the reminders entry into records: each "guid" line closes the previous record and
	 * starts a new one, and the following lines fill it. For "guid:a", "snooze:1", "guid:b" the
	 * result is two records, a with snooze 1 and b.
	 */
	private List readReminders(InputStream aStream) throws IOException {
		final List result = new ArrayList();

		final Reader reader = new InputStreamReader(aStream, DriveSyncManager.charsetName);
		final BufferedReader bufferedReader = new BufferedReader(reader);
		ContentValues aValues = null;


		String line = bufferedReader.readLine();

		while (line != null) {
			final int separatorIndex = line.indexOf(":");
			// A line without a usable separator gets an empty key, which putReminderField ignores.
			final String key = (separatorIndex > 1) ? line.substring(0, separatorIndex) : "";
			final String value =
					(separatorIndex > 1 && separatorIndex < line.length()) ? line.substring(separatorIndex+1) : "";


			if (key.equals("guid")) {
				if (aValues != null) {
					result.add(aValues);
				}

				aValues = new ContentValues();
			}

			putReminderField(key, value, aValues);

			line = bufferedReader.readLine();

		}

		// Only the final record gets a null dismissed_date when the key is missing; earlier
		// records are added to the list inside the loop.
		if (aValues != null) {
			if (!aValues.containsKey("dismissed_date")) {
				aValues.putNull("dismissed_date");
			}

			result.add(aValues);
		}

		return result;
	}

	/**
	 * Reads the rest of the current zip entry as the note's plain text.
	 */
	private String readNoteText(InputStream aStream) throws IOException {
		// reads note text into a string

		return readStreamAsString(aStream);

	}

	/**
	 * Reads characters until read() returns -1. With a ZipInputStream this happens at the end of
	 * the current entry, so only that entry is consumed and the caller can move on to the next
	 * one.
	 */
	private String readStreamAsString(InputStream aStream) throws IOException {
		final Reader reader = new InputStreamReader(aStream, DriveSyncManager.charsetName);
		final BufferedReader bufferedReader = new BufferedReader(reader);

		StringBuilder text = new StringBuilder();

		int c = bufferedReader.read();

		while ( c != -1) {

			text.append((char) c);

			c= bufferedReader.read();
		}

		return text.toString();
	}


	/**
	 * Imports one folder zip. If the stored checksum or the stored failed checksum already equals
	 * Drive's MD5, only the sync id is fixed. Otherwise the file is downloaded, verified, its meta
	 * parsed, and the result upserted. aRevalidationCount limits re-downloads after a mismatch.
	 */
	private void syncFolder(com.google.api.services.drive.model.File aFile, int aRevalidationCount) throws IOException {
		Cursor c = null;
		
		final String expectedChecksum = aFile.getMd5Checksum();
		if (expectedChecksum == null) {
			throw new NullPointerException("File MD5Checksum is null");
		}
		
		final String fileId = aFile.getId();
		// A title of "abc.zip" gives guid "abc"; every ".zip" occurrence in the title is removed.
		final String folderGuid = aFile.getTitle().replace(".zip", "");

		try {
			c = resolver.query(FolderUris.CONTENT_URI, DriveSyncManager.itemsProjection,			
					"sync_id = ? OR guid = ?", 
							new String[]{fileId, folderGuid}, 
							"title ASC");

			if ((c != null) && (c.getCount() > 0)) {

				c.moveToFirst();
				
				// Column 9 of itemsProjection holds the last synced checksum and column 11 the
				// checksum recorded for a failed import.
				final String localChecksum = c.getString(9);
				final String localFailedChecksum = c.getString(11);

				
				// An empty remote checksum never counts as a match, so such a file is always
				// downloaded.
				if ((localChecksum != null) && !(expectedChecksum.equals("")) && localChecksum.equals(expectedChecksum)) {
					
					// remote checksum equals local checksum 
					
					Log.i(TAG, "Local folder " + folderGuid + " is identical to server, skipping folder");
					
					// Column 8 is the folder's stored sync_id. It is rewritten only when it is
					// missing or differs, so an unchanged folder costs no write.
					if (c.isNull(8) ||
							!c.getString(8).equals(fileId)) {
						
						updateFolderSyncId(fileId, c, true);
					}
					return;
					
				} else if ((localFailedChecksum != null) && !(expectedChecksum.equals("")) && localFailedChecksum.equals(expectedChecksum)) {
					
					// remote checksum equals stored failed checksum
					
					Log.i(TAG, "Remote checksum equals local folder " + folderGuid + " failed checksum, skipping note");

					// Passing false leaves sync_needed as it is, so a local change stays queued
					// while the failed remote content is ignored.
					if (c.isNull(8) ||
							!c.getString(8).equals(fileId)) {
						
						updateFolderSyncId(fileId, c, false);
					}
					return;
				}

			}

			ContentValues aValues = new ContentValues();
			
			// This stream is closed in the finally below, even if checksum verification or parsing
			// throws.
			final InputStream inputStream = DriveSyncUtils.downloadFileContent(drive, aFile, true);
			
			try {
				if (inputStream == null) {
					throw new NullPointerException("Input stream is null");
				}
			
			
				
				MessageDigest digest = MessageDigest.getInstance("MD5");
				DigestInputStream digestInputStream = new DigestInputStream(inputStream, digest);
				// The digest covers exactly the bytes bufferStream pulled through the
				// DigestInputStream, so the check below depends on bufferStream reading the whole
				// download before it returns.
				ByteArrayInputStream bufferedStream = FileUtils.bufferStream(digestInputStream);
				try {
					
					String actualChecksum = FileUtils.toHex(digestInputStream.getMessageDigest().digest());
					
					if (!actualChecksum.equals(expectedChecksum)) {
						
						Log.i(TAG, "Checksum validation failed, expected " + expectedChecksum + " actually " + actualChecksum);
						
						// The count goes 3, 2, 1, 0, so there are up to four downloads in total; a
						// mismatch at 0 throws instead of retrying.
						if (aRevalidationCount == 0) {
							throw new RuntimeException("Checksum verification failed");
						} else {
							// retry importing the folder
							Log.i(TAG, "Retry importing folder");
							syncFolder(aFile, aRevalidationCount-1);
							
							// The recursive call already handled the folder, so this attempt must
							// stop and not upsert its empty values.
							return;
						}
						
					} else {
						Log.i(TAG, "Checksum validation passed");

						// Checksums are fine!
						aValues.put("guid", folderGuid);
						aValues.put("sync_checksum", expectedChecksum);				
						aValues.putNull("sync_failed_checksum");								
						aValues.put("sync_id", fileId);
					}
					

					// Parsing uses the in-memory copy, so the zip is read only from bytes whose
					// checksum was verified.
					final ZipInputStream zipStream = new ZipInputStream(bufferedStream);

					try   {
						ZipEntry zipEntry = zipStream.getNextEntry();

						while (zipEntry != null) {

							String fileName = zipEntry.getName();


							if (fileName.equals("meta")) {
								parseFolderMeta(zipStream, aValues);
							}

							zipStream.closeEntry();

							zipEntry = zipStream.getNextEntry();
						}
					} finally {
						zipStream.close();
					}
				

				} finally {
					bufferedStream.close();
					digestInputStream.close();
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			
			// Reached only after a verified download, so aValues already holds guid, checksum and
			// sync_id plus the meta fields.
			upsertFolder(aValues);

		} finally {

			if (c != null) {
				c.close();
			} 
		}
	}

	/**
	 * Finds the local folder by sync_id or guid, then falls back to an unsynced folder with the
	 * same title, and updates or inserts it. If the local row has unsent changes, a title clash
	 * keeps both, a newer local row wins, and otherwise the remote version replaces it.
	 */
	private void upsertFolder(ContentValues aValues) {


		final String title = aValues.getAsString("title");
		final String folderGuid = aValues.getAsString("guid");
		final String remoteFileId = aValues.getAsString("sync_id");

		final Long modifiedDate = aValues.getAsLong("modified_date");
		


		// Marks the incoming values as in sync and clears any pending permanent deletion, so an
		// update does not immediately queue the row for upload.
		aValues.put("sync_needed", 0);
		aValues.putNull("sync_deleted_permanently");
		
		
		Cursor c = null;

		try {
			c = resolver.query(FolderUris.CONTENT_URI, DriveSyncManager.itemsProjection,			
					"sync_id = ? OR guid = ?", 
							new String[]{remoteFileId, folderGuid}, 
							"title ASC");

			// The title fallback links a folder created locally under the same title to its remote
			// copy instead of making a duplicate. Only rows without a sync_id qualify.
			if ((c != null) && (c.getCount() == 0)) {
				c.close();
				c = resolver.query(FolderUris.CONTENT_URI, DriveSyncManager.itemsProjection,			
						"title= ? AND sync_id is null", 
								new String[]{title}, 
								"title ASC");

			}

			if ((c != null) && (c.getCount() != 0)) {
				c.moveToFirst();
				Uri luri = ContentUris.withAppendedId(
						FolderUris.CONTENT_URI, c.getLong(0));

				// A null column 7 counts as unchanged.
				boolean recordHasChanged = 
						!c.isNull(7) &&
						(c.getInt(7) == 1);

				if (recordHasChanged) {

					// Same guid, never synced (column 8 null) and a different title: the local row
					// gets a new random guid, so both the local and the remote folder survive as
					// separate rows.
					if ((folderGuid.equals(c.getString(5)))
							&& (c.isNull(8))
							&& (!title.equals(c.getString(1)))) {

						// local record has changed and was not synced yet,
						// so keep local and insert remote version

						// 1. keep local
						Log.i(TAG, "Conflict for folder " + folderGuid + " resolved, keeping local version and inserting remote version");

						ContentValues idValues = new ContentValues();
						idValues.put("guid", UUID.randomUUID().toString());

						resolver.update(luri, idValues, null, null);


						// 2. insert remote
						resolver.insert(FolderUris.CONTENT_URI, aValues);


					}else if ((folderGuid.equals(c.getString(5)))
							&& (c.getLong(4) > modifiedDate)
							&& ((c.isNull(10)
									|| (c.getInt(10) == 0)))) {


						// local record is newer than the remote version
						// local folder wins
						
						Log.i(TAG, "Conflict for folder " + folderGuid + " resolved, keeping local version");


					} else {
						// remote version wins
						Log.i(TAG, "Conflict for folder " + folderGuid + " resolved, updating to remote version");

						// Covers a changed local row whose guid differs (a title or sync_id
						// match), one that is not newer, or one marked for permanent deletion.
						resolver.update(luri, aValues, null, null);
					}
				}

				else // update
				{
					Log.i(TAG, "Updating folder " + folderGuid);


					resolver.update(luri, aValues, null, null);

				} 

			}

			else // insert
			{

				Log.i(TAG, "Inserting folder " + folderGuid);
				
				resolver.insert(FolderUris.CONTENT_URI, aValues);

			} 

		} finally {

			if (c != null) {
				c.close();
			}

		}
	}

	/**
	 * Links a local folder row to its Drive file id and clears any pending permanent deletion.
	 * When aUpdateChecksum is true, sync_needed is also cleared; the cursor must be on the matched
	 * row.
	 */
	private void updateFolderSyncId(String aSyncFileId, Cursor aCursor, boolean aUpdateChecksum) {
		// stores the remote file id on the local folder record

		ContentValues cv = new ContentValues();
		
		if (aUpdateChecksum) {
			cv.put("sync_needed", 0);
		}
		
		cv.put("sync_id", aSyncFileId);
		cv.putNull("sync_deleted_permanently");

		String folderGuid = aCursor.getString(5);
		Uri luri = ContentUris.withAppendedId(
				FolderUris.CONTENT_URI, aCursor.getLong(0));

		Log.i(TAG, "Updating sync ID for folder " + folderGuid);
		resolver.update(luri, cv, null, null);

	}

	/**
	 * Creates a local note for an autosave record whose target note exists neither locally nor on
	 * Drive, and returns the new row id. The copy takes its guid from auto_save_note_guid and
	 * loses the autosave link and sync_id.
	 */
	private long insertAutosaveNote(ContentValues aValues) {

		// Works on a copy, so importNote's aValues keep their sync_id and guid for the record's
		// own upsert afterwards.
		final ContentValues autosaveRecordValues = new ContentValues(aValues);

		String autosaveGuid = "";

		try {
			autosaveRecordValues.remove("auto_save_note");
			autosaveRecordValues.remove("sync_id");
			
			autosaveGuid = aValues.getAsString("auto_save_note_guid");
			autosaveRecordValues.remove("auto_save_note_guid");

			autosaveRecordValues.remove("guid");
			autosaveRecordValues.put("guid", autosaveGuid);

			
			
			// Subtract 1 so the autosave record does not get the same timestamp as the note;
			// the timestamp decides which version is newer
			
			Long dateModified = aValues.getAsLong("modified_date") - 1;
			// With modified_date 1000 the copy gets 999; being older, it does not override the
			// autosave record in date comparisons.
			autosaveRecordValues.remove("modified_date");
			autosaveRecordValues.put("modified_date", dateModified);

			Long dateCreated = aValues.getAsLong("created_date") - 1;
			autosaveRecordValues.remove("created_date");
			autosaveRecordValues.put("created_date", dateCreated);

			// If deleted is missing, unboxing throws NullPointerException, as do missing dates
			// above; the catch turns it into a detailed error.
			if (!autosaveRecordValues.containsKey("folder")
				&& (autosaveRecordValues.getAsInteger("deleted") == 0)) {

				autosaveRecordValues.put("folder", getOrCreateImportFolder());
			}

			
			autosaveRecordValues.put("sync_needed", 0);
			autosaveRecordValues.putNull("sync_deleted_permanently");
			
		} catch (NullPointerException e) {

			if (aValues == null) {
				throw new NullPointerException("autosaveRecordValues is null");
			}

			// Title and text columns are removed before the values are added to the message, so
			// note content is not put into the exception text.
			if (autosaveRecordValues.containsKey("title")) {
				autosaveRecordValues.remove("title");
			}

			if (autosaveRecordValues.containsKey("textcontent")) {
				autosaveRecordValues.remove("textcontent");
			}

			if (autosaveRecordValues.containsKey("textcontent_markup")) {
				autosaveRecordValues.remove("textcontent_markup");
			}


			if (autosaveRecordValues.containsKey("restore_folder_title")) {
				autosaveRecordValues.remove("restore_folder_title");
			}


			// A message-less exception is rethrown as is; otherwise a new one carries the stripped
			// values.
			if (e.getMessage() != null) {
				String string = e.getMessage() + " " + autosaveRecordValues.toString();
				throw new NullPointerException(string);
			} else {
				throw e;
			}


		}


		Log.i(TAG, "Inserting note " + autosaveGuid );
		Uri uri = resolver.insert(NoteUris.CONTENT_URI,
				autosaveRecordValues);


		// The provider's returned Uri ends with the new row id.
		return Long.parseLong(uri.getLastPathSegment());
	}


	/**
	 * Imports one note zip and returns its local row id, or -1 when an autosave record cannot be
	 * tied to any note. The flow mirrors syncFolder: checksum shortcuts, verified download, zip
	 * parsing, autosave resolution, upsertNote, then reminders.
	 */
	private long importNote(com.google.api.services.drive.model.File aFile, int aRevalidationCount) throws IOException {
		Cursor c = null;
		
		final String expectedChecksum = aFile.getMd5Checksum();
		if (expectedChecksum == null) {
			throw new NullPointerException("File MD5Checksum is null");
		}
		
		final String fileId = aFile.getId();
		final String noteGuid = aFile.getTitle().replace(".zip", "");
		
		
		try {
			c = resolver.query(NoteUris.CONTENT_URI, DriveSyncManager.notesProjection, 
					"notes.sync_id = ? OR notes.guid = ?",
					new String[]{fileId, noteGuid}, 
					"notes.planned_date DESC");
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();

				
				
				// Columns 18 and 25 of notesProjection hold the last synced and failed checksums;
				// column 17 is the stored sync_id.
				final String localChecksum = c.getString(18);
				final String localFailedChecksum = c.getString(25);

				
				if ((localChecksum != null) && !(expectedChecksum.equals("")) && localChecksum.equals(expectedChecksum)) {
					
					// remote checksum equals local checksum 
					
					Log.i(TAG, "Local note " + noteGuid + " is identical to server, skipping note");
					

					if (c.isNull(17) ||
							!c.getString(17).equals(fileId)) {
						
						updateNoteSyncId(fileId, c, true);
					}
					
					// Returns the existing row id without downloading, since the content is
					// already in the database.
					return c.getLong(0);
					
					
				} else if ((localFailedChecksum != null) && !(expectedChecksum.equals("")) && localFailedChecksum.equals(expectedChecksum)) {
					
					// remote checksum equals stored failed checksum
					
					Log.i(TAG, "Remote checksum equals local note " + noteGuid + " failed checksum, skipping note");

					if (c.isNull(17) ||
							!c.getString(17).equals(fileId)) {
						
						updateNoteSyncId(fileId, c, false);
					}
					
					return c.getLong(0);
				}
				
			}
				
			final ContentValues aValues = new ContentValues();

			// Stays null when the zip has no reminders entry; in that case the note's existing
			// reminders are left untouched.
			List pendingReminders = null; 

			InputStream inputStream = DriveSyncUtils.downloadFileContent(drive, aFile, true);
			try {
				try {
					if (inputStream == null) {
						throw new NullPointerException("Input stream is null");
					}
					
					
					MessageDigest digest = MessageDigest.getInstance("MD5");
				
					DigestInputStream digestInputStream = new DigestInputStream(inputStream, digest);
					ByteArrayInputStream bufferedStream = FileUtils.bufferStream(digestInputStream);
				
					try {
						
						// The digest is read only after bufferStream has consumed the
						// DigestInputStream, as in syncFolder.
						String actualChecksum = FileUtils.toHex(digestInputStream.getMessageDigest().digest());
						
						if (!actualChecksum.equals(expectedChecksum)) {
							
							Log.i(TAG, "Checksum validation failed, expected " + expectedChecksum + " actually " + actualChecksum);
							
							// With the starting count of 3, a persistent mismatch throws after
							// four downloads.
							if (aRevalidationCount == 0) {
								throw new RuntimeException("Checksum verification failed");
							} else {
								// retry importing the note
								Log.i(TAG, "Retry importing note");
								return importNote(aFile, aRevalidationCount-1);				
							}
							
						} else {
							Log.i(TAG, "Checksum validation passed");
						}
						
						// Checksums are fine!
						
						aValues.put("guid", noteGuid);
						aValues.put("sync_checksum", expectedChecksum);
						aValues.putNull("sync_failed_checksum");
						aValues.put("sync_id", fileId);

						final ZipInputStream zipStream = new ZipInputStream(bufferedStream);
						try {
							ZipEntry zipEntry = zipStream.getNextEntry();

							while (zipEntry != null) {

								String fileName = zipEntry.getName();

								// An entry's contents are read fully by the helper before
								// closeEntry moves on, and entry names are compared exactly.
								if (fileName.equals("meta")) {
									readNoteMeta(zipStream, aValues);
								}

								if (fileName.equals("note.txt")) {
									aValues.put("textcontent", readNoteText(zipStream));
								}

								if (fileName.equals("markup")) {
									aValues.put("textcontent_markup", readNoteMarkup(zipStream));
								}

								if (fileName.equals("reminders")) {
									pendingReminders = readReminders(zipStream);
								}

								zipStream.closeEntry();

								zipEntry = zipStream.getNextEntry();


							}

							
						} finally {
							zipStream.close();
						}
						
					} finally {
						bufferedStream.close();
						digestInputStream.close();
					}
				} catch (java.lang.NullPointerException ex) {
					// Any NullPointerException from the download or parsing, such as an empty meta
					// entry, is wrapped with file diagnostics after a backup copy is attempted; a
					// failed backup is noted in the message instead.
					String message = "Exception at importNoteFile \n"
							+ describeFile(aFile);
					
					try {
						DriveSyncUtils.backupFile(drive, aFile, context);
					} catch (Exception e1) {
						message += " Could not save error file " + e1.getClass().getName();
					}
					throw new RuntimeException(message, ex);
				
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}

			long noteId = -1;

			if (aValues.containsKey("auto_save_note_guid")) {
				Log.i(TAG, "Record is autosave record.");						
				
			}

			// The text columns are always given explicit values, so an update clears markup and
			// text that the remote version does not have.
			if (!aValues.containsKey("textcontent_markup")) {
				aValues.putNull("textcontent_markup");
			}

			if (!aValues.containsKey("textcontent")) {
				aValues.put("textcontent", "");
			}

			// -1 means putNoteField found no local note for the autosave guid; the link is rebuilt
			// from Drive or from a new local note before the upsert.
			if (aValues.containsKey("auto_save_note")) {
				if (aValues.getAsLong(
						"auto_save_note")	== -1) {

					aValues.remove("auto_save_note");
					
					Log.i(TAG, "Could not locate matching record for auto save record, trying to find note on remote.");

					// find file matching guid
					com.google.api.services.drive.model.File matching = 
							findFileByTitle(aValues.getAsString("auto_save_note_guid"));

					if (matching != null) {
						Log.i(TAG, "Could not locate matching record for auto save record on remote, importing note.");
						
						// get ID after importing matching file
						noteId = importNote(matching, 3);
					} else {
						Log.i(TAG, "Could not locate matching record for auto save record on remote, creating new note.");

						// No remote file carries this guid, so the autosave values themselves are
						// used to create the missing note.
						noteId = insertAutosaveNote(aValues);		
					}

					
					// Only a recursive import that returns -1 itself can reach this.
					if (noteId == -1) {
						
						// still no note, skip it
						
						Log.w(TAG, "Could not locate matching record for auto save record, skipping note.");
						return -1;
						
					} else {

						aValues.put("auto_save_note", noteId);
					}
				}
			}

			// auto_save_note_guid is only used for this lookup and is removed before the values
			// reach upsertNote.
			if (aValues.containsKey("auto_save_note_guid")) {
				aValues.remove("auto_save_note_guid");
			}

			// Reset before each upsert so a flag left over from an earlier note does not block
			// this note's reminders.
			keptLocalNote = false;
			Uri uri = upsertNote(aValues);

			// Reminders are replaced only when the remote note was written; if the local note won,
			// its own reminders are kept.
			if ((pendingReminders != null) && (uri != null) && !keptLocalNote) {

				syncReminders(pendingReminders, uri);
			}


			return Long.parseLong(uri.getLastPathSegment());
			
		} finally {

			if (c != null) {
				c.close();
			} 
		}
	}

	/**
	 * Inserts or merges a note, matching by sync_id or guid, and returns the Uri of the row that
	 * now represents the remote note. Note conflicts follow the folder rules but without the guid
	 * check or the title fallback; a newer local note sets keptLocalNote.
	 */
	private Uri upsertNote(ContentValues aValues) {
		Cursor c = null;

		String title;
		String noteGuid;
		String remoteFileId;

		Long modifiedDate;
		
		// The unboxing of deleted can throw NullPointerException when the key is missing; the
		// catch adds the values to the message, without title and text.
		try {
			title = aValues.getAsString("title");
			noteGuid = aValues.getAsString("guid");
			remoteFileId = aValues.getAsString("sync_id");

			modifiedDate = aValues.getAsLong("modified_date");

			// Notes without a resolved folder go to the Import folder unless they are deleted,
			// which keeps live notes visible.
			if (!aValues.containsKey("folder")
				&& (aValues.getAsInteger("deleted") == 0)) {

				aValues.put("folder", getOrCreateImportFolder());
			}

			

			aValues.put("sync_needed", 0);
			aValues.putNull("sync_deleted_permanently");
			
		} catch (NullPointerException e) {

			if (aValues == null) {
				throw new NullPointerException("aValues is null");
			}

			if (aValues.containsKey("title")) {
				aValues.remove("title");
			}

			if (aValues.containsKey("textcontent")) {
				aValues.remove("textcontent");
			}

			if (aValues.containsKey("textcontent_markup")) {
				aValues.remove("textcontent_markup");
			}

			if (aValues.containsKey("restore_folder_title")) {
				aValues.remove("restore_folder_title");
			}

			if (e.getMessage() != null) {
				String string = e.getMessage() + " " + aValues.toString();
				throw new NullPointerException(string);
			} else {
				throw e;
			}
		}

		try {
			
			c = resolver.query(NoteUris.CONTENT_URI,
					DriveSyncManager.notesProjection,
					"notes.sync_id = ? OR notes.guid = ?",
					new String[]{remoteFileId, noteGuid},
					"notes.planned_date DESC");
			

			if ((c != null) && (c.getCount() != 0)) {
				c.moveToFirst();
				/**
				 * in this case the Uri returned is to the matched
				 * record
				 */
				Uri luri = ContentUris.withAppendedId(
						NoteUris.CONTENT_URI, c.getLong(0));

				boolean recordHasChanged = 
						!c.isNull(16) &&
						(c.getInt(16) == 1);

				if (recordHasChanged) {


					// Never synced (column 17 null) with a different title: the local row gets a
					// fresh guid and stays as a separate note, and the remote copy is inserted as
					// its own row.
					if ((c.isNull(17))
							&& (!title.equals(c.getString(1)))) {

						// local record has changed and was not synced yet,
						// so keep local and insert remote version

						
						// 1. keep local
						Log.i(TAG, "Conflict for note " + noteGuid + " resolved, keeping local version and inserting remote version");

						// generate new GUID for local record so that is is inserted as new
						// record on next sync
						ContentValues idValues = new ContentValues();
						idValues.put("guid", UUID.randomUUID().toString());

						resolver.update(luri, idValues, null, null);
						
						
						// 2. insert remote
						return resolver.insert(NoteUris.CONTENT_URI, aValues);



					} else if ((c.getLong(11) > modifiedDate)
							&& ((c.isNull(19)
									|| (c.getInt(19) == 0)))) {

						// local record is newer than the remote version
						// local note wins
						
						Log.i(TAG, "Conflict for note " + noteGuid + " resolved, keeping local version");
						// Column 11 is the local date compared with the remote modified_date. The
						// local row is left untouched, and the flag tells importNote to skip
						// reminders.
						keptLocalNote = true;

					} else {

						// remote version wins
						Log.i(TAG, "Conflict for note " + noteGuid + " resolved, updating to remote version");

						// Reached for a changed row that is not newer, or one marked for permanent
						// deletion (column 19).
						resolver.update(luri, aValues, null, null);
					}

				}

				else // update
				{
					Log.i(TAG, "Updating note " + noteGuid);

					resolver.update(luri, aValues, null, null);

				}

				// Both update paths and the local-wins path return the matched row, so
				// importNote's id refers to it.
				return luri;
			}

			else // insert
			{
				Log.i(TAG, "Inserting note " + noteGuid);
				
				return resolver.insert(NoteUris.CONTENT_URI, aValues);
			}
		} finally {

			if (c != null) {
				c.close();
			}

		}
	}

	/**
	 * Same as updateFolderSyncId but for notes; column 12 of notesProjection supplies the guid
	 * shown in the log.
	 */
	private void updateNoteSyncId(String aSyncFileId, Cursor aCursor, boolean aUpdateChecksum) {
		// stores the remote file id on the local note record

		ContentValues cv = new ContentValues();
		
		if (aUpdateChecksum) {
			cv.put("sync_needed", 0);
		} 
		
		cv.put("sync_id", aSyncFileId);
		cv.putNull("sync_deleted_permanently");

		String noteGuid = aCursor.getString(12);
		Uri luri = ContentUris.withAppendedId(
				NoteUris.CONTENT_URI, aCursor.getLong(0));

		
		
		Log.i(TAG, "Updating sync ID for note " + noteGuid);

		resolver.update(luri, cv, null, null);
	}

	/**
	 * Makes the note's reminders match the downloaded list: local reminders whose guid is absent
	 * are deleted, then each downloaded reminder is updated by guid or inserted. An empty list
	 * deletes all reminders of the note.
	 */
	private void syncReminders(List aValues, Uri aUri) { 
		// compare aValues with existing reminders and insert or delete where necessary

		final long noteId = Long.parseLong(aUri.getLastPathSegment());

		// The note id comes from a parsed long, so building it into the selection cannot add query
		// syntax.
		Cursor c = resolver.query(
				RemindersContract.CONTENT_URI, 
				DriveSyncManager.reminderProjection,
				"reminders.note = " + String.valueOf(noteId), 
				null, 
				"reminders.reminder_date DESC");
		try {
			if ((c != null) && (c.getCount() > 0)) {
				Uri deleteUri = null;
				c.moveToFirst();

				while (!c.isAfterLast()) {
					if (indexOfGuid(c.getString(1), aValues) == -1) {

						/** Reminder does not exist. Delete. */
						deleteUri = Uri.withAppendedPath(
								RemindersContract.CONTENT_URI, String.valueOf(c.getLong(0)));
						resolver.delete(deleteUri, null, null);


					}

					c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Matching is by guid alone, so a reminder with the same guid under another note is
		// updated and moved to this note.
		for (int i = 0; i < aValues.size(); i++) {

			ContentValues values = (ContentValues) aValues.get(i);
			// Sets the owning note and sync_needed 0 so stored reminders count as in sync.
			values.put("note", Long.valueOf(noteId));
			values.put("sync_needed", 0);

			c = resolver.query(
					RemindersContract.CONTENT_URI, 
					DriveSyncManager.reminderProjection,
					"reminders.guid = ?", 
					new String[]{values.getAsString("guid")}, 
					"reminders.reminder_date DESC");

			try {
				if ((c != null) && (c.getCount() > 0)) {
					/** perform an update when id exists */
					Uri luri;
					c.moveToFirst();
					/**
					 * in this case the Uri returned is to the matched
					 * record
					 */
					luri = Uri.withAppendedPath(RemindersContract.CONTENT_URI, String.valueOf(c.getLong(0)));


					resolver.update(luri, values, null, null);


				}

				else // insert
				{

					resolver.insert(RemindersContract.CONTENT_URI, values);

				} 
			} finally {
				if (c != null) {
					c.close();
				}
			}
		

		} 
	}
	
	
	/**
	 * Runs a complete pull: settings, then every folder zip, then every note zip, checking the
	 * sync session before each file. Returns the change id read at the start, so a later
	 * syncChanges also covers changes made during this pass. Folder errors stop the run, while
	 * note errors are deferred.
	 */
	public long performFullSync(DriveSyncManager.ProgressListener aListener) {
		// checked exceptions are passed on unchanged without being declared
		try {
		
			Log.i(TAG, "performFullSync");
			
			// Sync folders first, then notes, so that we already have the settings and folders available 
			// when we import notes 
			
			long continueChangeId = getLargestChangeId();
			
			
			// Check settings first
			
			File settingsFile = DriveSyncUtils.findSettingsFile(drive, folderIds.getRootFolderId(drive));

			// Settings are restored only while the stored session is valid; otherwise
			// SyncSessionExpiredException ends the whole sync.
			if (settingsFile != null) {

				if (syncControl.isStoredSessionValid(context)) {
					DriveSyncUtils.restoreSettings(context, drive, settingsFile);
				} else {
					throw new SyncSessionExpiredException();
				}

			}


			// Folders are processed before notes so that putNoteField can resolve each note's
			// folder guid to a local id.
			FileList files = listNoteFiles(null);
			int ldcount;

			do {
				// The progress counter restarts on every page, so the displayed count is per page.
				ldcount = 0;

				for (int i = 0; i < files.getItems().size(); i++) {
					if (syncControl.isStoredSessionValid(context)) {
						ldcount++;
						if (aListener != null) {
							String m = context.getString(R.string.reading_data);						 
							aListener.onProgress(String.format(m, String.valueOf(ldcount)));
						}

						syncFolder(files.getItems().get(i), 3);

					} else {
						throw new SyncSessionExpiredException();
					}
				}

				if ((files.getNextPageToken() != null) && (files.getNextPageToken().length() > 0)) {
					files = listNoteFiles(files.getNextPageToken());
				} else {
					files = null;
				}

			} while (files != null);


			// then import all notes
			files = listFolderFiles(null);

			// Only the most recent note failure is kept and rethrown after all pages, so one bad
			// note does not stop the others from importing.
			RuntimeException pendingException = null;
			
			do {

				ldcount = 0;

				for (int i = 0; i < files.getItems().size(); i++) {

					if (syncControl.isStoredSessionValid(context))

					{
						ldcount++;

						// Only RuntimeExceptions are deferred; an IOException from importNote or
						// paging still ends the run at once.
						try {
							if (aListener != null) {
								String m = context.getString(R.string.reading_notes);						 
								aListener.onProgress(String.format(m, String.valueOf(ldcount)));
							}

							importNote(files.getItems().get(i), 3);

						} catch (RuntimeException ex) {
							// remember exception but proceed with import

							pendingException = ex;
						}


					} else {
						throw new SyncSessionExpiredException();
					}

				}

				if ((files.getNextPageToken() != null) && (files.getNextPageToken().length() > 0)) {
					files = listFolderFiles(files.getNextPageToken());
				} else {
					files = null;
				}

			} while (files != null);		
			if (pendingException != null) {
				throw pendingException;
			}
			
			// Returned only when every folder and note imported without a deferred failure.
			return continueChangeId;
		} catch (Throwable t) {
			// sneakyThrow always throws, so this throw statement is never reached. It exists so
			// the method needs no return after the catch, and checked exceptions pass up without
			// being declared.
			throw sneakyThrow(t);
		}
	
	} 
	
	
	/**
	 * Replays Drive changes from continueChangeId in feed order, applying each deletion or change.
	 * After each change it saves the id that follows it, so an interrupted run resumes after the
	 * last applied change. Returns the next id to start from, or the input when there were no
	 * changes.
	 */
	public long syncChanges(long continueChangeId, DriveSyncManager.ProgressListener aListener) throws IOException, SyncSessionExpiredException {
		
		List changes = fetchChanges(continueChangeId);

		tempChanges = changes;
		try {
			Log.i(TAG, "Found " + String.valueOf(changes.size()) + " changes");

			for (int i = 0; i < changes.size(); i++) {
				// The session is checked before every change, so an expired session stops the loop
				// and leaves the last saved id on the last applied change.
				if (!syncControl.isStoredSessionValid(context)) {
					throw new SyncSessionExpiredException();
				}
				Change aChange = (Change) changes.get(i);
				if (aChange.getDeleted()) {
					handleDeletedFile(aChange.getFileId());
				}
				else {
					handleChangedFile(aChange.getFile());
				}

				// continue from this change next round
				continueChangeId = aChange.getId() + 1;
				// With change id 41 applied, 42 is saved; the next fetch starts at 42 and does not
				// apply change 41 again.
				DriveSyncUtils.storeLastChangeId(context, continueChangeId);
			}
		} finally {
			// Cleared even on failure, so describeFile outside this loop reports "TempChanges is
			// null".
			tempChanges = null;
		}

		return continueChangeId;
	}

	/**
	 * The unchecked cast to T is erased at runtime, so any Throwable, checked ones included, is
	 * thrown unchanged; the declared RuntimeException return type lets callers write "throw
	 * sneakyThrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	

}
