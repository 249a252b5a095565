/*
 * Serves notes, folders, pictures, note counts and reminders through content URIs, backed by a
 * SQLite database reached through NoteDatabaseHelper. Each public entry point (query, insert,
 * update, delete, getType) first matches the URI against the static UriMatcher. It then either
 * builds SQL with SQLiteQueryBuilder and a per-table projection map, or writes rows directly.
 * Writes fill in default columns and flag rows with sync_needed when a sync account is set.
 * Afterwards they notify content observers, broadcast to the home-screen widgets and ask
 * NotelistBackgroundService to rebuild reminder alarms. Deleting a note or folder that already has
 * a sync_id only marks it as a tombstone; other rows are removed together with their auto-save
 * notes, reminders and picture files. onCreate must run before any other call because it creates
 * dbHelper.
 */
package com.beldetor.qnotelistfree.provider;

import app.notes2.NoteHelper;
import app.notes2.DisplaySettings;

import widget.WidgetProviderBase;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.background.NotelistBackgroundService;
import com.beldetor.qnotelistfree.widgets.Compact_Note_Widget_Provider;
import com.beldetor.qnotelistfree.widgets.Note_Widget_Provider;
import com.beldetor.qnotelistfree.widgets.Recent_Note_List_Widget_Provider;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import contract.NoteUris;
import contract.RemindersContract;
import contract.FolderUris;
import widget.ListWidgetProvider;

/**
 * A single provider instance handles every table. It keeps no per-request state: each method gets
 * the database from dbHelper, works inside its own transactions and sends its own change
 * notifications.
 */
public class DataProvider extends ContentProvider {
	/**
	 * Created in onCreate. Every operation asks it for a readable or writable database at the
	 * start of the call instead of holding one open.
	 */
	private NoteDatabaseHelper dbHelper;

	// UriMatcher
	private static final UriMatcher uriMatcher;
	// CODES
	private static final int FOLDERS = 5;
	private static final int FOLDER_ID = 6;
	private static final int NOTES = 3;
	private static final int NOTE_ID = 4;
	private static final int PICTURES = 7;
	private static final int PICTURES_ID = 8;
	private static final int NOTESCOUNT = 9;
	private static final int NOTESCOUNT_ID = 10;
	private static final int REMINDERS = 11;
	private static final int REMINDER_ID = 12;

	// projection maps
	private static HashMap folderProjectionMap;
	private static HashMap folderCountProjectionMap;
	private static HashMap noteProjectionMap;
	private static HashMap noteViewProjectionMap;
	private static HashMap pictureProjectionMap;
	private static HashMap reminderProjectionMap;
	private static HashMap reminderViewProjectionMap;
	private static HashMap totalNotesCountProjectionMap;
	private static HashMap notesCountProjectionMap;

	static {
		// The "#" wildcard matches only a numeric segment. So "notes/12" gives NOTE_ID, while
		// "notes/abc" matches nothing and is rejected as an unknown URI.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "folders", FOLDERS);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "folders/#", FOLDER_ID);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notes", NOTES);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notes/#", NOTE_ID);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "pictures", PICTURES);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "pictures/#", PICTURES_ID);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notescount", NOTESCOUNT);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notescount/#", NOTESCOUNT_ID);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "reminders", REMINDERS);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "reminders/#", REMINDER_ID);

		// Create and initialize URI Folder projection map.
		folderProjectionMap = new HashMap<String, String>();
		// Used only by deleteFolder, to read the row being deleted. The date columns are qualified
		// with the folders table, and the other columns are bare names.
		folderProjectionMap.put("_id", "_id");
		folderProjectionMap.put("title", "title");
		folderProjectionMap.put("icon", "icon");
		folderProjectionMap.put("created_date", "folders.created_date");
		folderProjectionMap.put("modified_date", "folders.modified_date");
		folderProjectionMap.put("isarchive", "isarchive");
		folderProjectionMap.put("sync_id", "sync_id");
		folderProjectionMap.put("sync_needed", "sync_needed");
		folderProjectionMap.put("sync_checksum", "sync_checksum");
		folderProjectionMap.put("sync_failed_checksum", "sync_failed_checksum");
		folderProjectionMap.put("sync_deleted_permanently", "sync_deleted_permanently");

		// Create and initialize URI Folder with notes count projection map.
		folderCountProjectionMap = new HashMap<String, String>();
		// Reads view_folders_with_notes_count, so item_count and last_note_edited_date come from
		// the view. Unlike folderProjectionMap, it also exposes guid.
		folderCountProjectionMap.put("_id", "_id");
		folderCountProjectionMap.put("title", "title");
		folderCountProjectionMap.put("icon", "icon");
		folderCountProjectionMap.put("item_count", "item_count");
		folderCountProjectionMap.put("last_note_edited_date", "last_note_edited_date");
		folderCountProjectionMap.put("created_date", "created_date");
		folderCountProjectionMap.put("modified_date", "modified_date");
		folderCountProjectionMap.put("guid", "guid");
		folderCountProjectionMap.put("isarchive", "isarchive");
		folderCountProjectionMap.put("sync_id", "sync_id");
		folderCountProjectionMap.put("sync_needed", "sync_needed");
		folderCountProjectionMap.put("sync_checksum", "sync_checksum");
		folderCountProjectionMap.put("sync_failed_checksum", "sync_failed_checksum");
		folderCountProjectionMap.put("sync_deleted_permanently", "sync_deleted_permanently");

		// Create and initialize URI Note projection map.
		noteViewProjectionMap = new HashMap<String, String>();
		noteViewProjectionMap.put("_id", "notes._id");
		noteViewProjectionMap.put("title", "notes.title");
		noteViewProjectionMap.put("textcontent", "notes.textcontent");
		noteViewProjectionMap.put("textcontent_markup", "notes.textcontent_markup");
		noteViewProjectionMap.put("folder", "notes.folder");
		noteViewProjectionMap.put("priority", "notes.priority");
		noteViewProjectionMap.put("progress", "notes.progress");
		noteViewProjectionMap.put("deleted", "notes.deleted");
		noteViewProjectionMap.put("restore_folder_icon", "notes.restore_folder_icon");
		noteViewProjectionMap.put("restore_folder_title", "notes.restore_folder_title");
		noteViewProjectionMap.put("restore_folder_isarchive", "notes.restore_folder_isarchive");
		noteViewProjectionMap.put("planned_date", "notes.planned_date");
		noteViewProjectionMap.put("completed_date", "notes.completed_date");
		noteViewProjectionMap.put("created_date", "notes.created_date");
		noteViewProjectionMap.put("modified_date", "notes.modified_date");
		noteViewProjectionMap.put("guid", "notes.guid");
		noteViewProjectionMap.put("sync_id", "notes.sync_id");
		noteViewProjectionMap.put("sync_needed", "notes.sync_needed");
		noteViewProjectionMap.put("sync_checksum", "notes.sync_checksum");
		noteViewProjectionMap.put("sync_failed_checksum", "notes.sync_failed_checksum");
		noteViewProjectionMap.put("sync_deleted_permanently", "notes.sync_deleted_permanently");
		noteViewProjectionMap.put("auto_save_note", "notes.auto_save_note");
		noteViewProjectionMap.put("preview_textcontent", "notes.preview_textcontent");
		noteViewProjectionMap.put("background_color", "notes.background_color");
		noteViewProjectionMap.put("note_edited_dated", "notes.note_edited_dated");

		// Columns from the joined tables. folder_title and folder_guid come from the note's
		// folder, and auto_save_note_guid comes from the note that auto_save_note points at. Each
		// is null when the left join finds no row.
		noteViewProjectionMap.put("folder_title", "folders.title");
		noteViewProjectionMap.put("folder_guid", "folders.guid");
		// A correlated subquery that takes the latest reminder_date among the note's reminders. A
		// note with reminders dated 100 and 300 gets 300; a note with no reminders gets null.
		noteViewProjectionMap.put("last_reminder_date", 
                                    "(SELECT reminders.reminder_date FROM reminders WHERE reminders.note = notes._id ORDER BY reminders.reminder_date DESC LIMIT 1)");
		noteViewProjectionMap.put("auto_save_note_guid", "notes_auto_save_note.guid");

		// Create and initialize URI Note projection map.
		noteProjectionMap = new HashMap<String, String>();
		noteProjectionMap.put("_id", "notes._id");
		noteProjectionMap.put("title", "notes.title");
		noteProjectionMap.put("textcontent", "notes.textcontent");
		noteProjectionMap.put("textcontent_markup", "notes.textcontent_markup");
		noteProjectionMap.put("folder", "notes.folder");
		noteProjectionMap.put("priority", "notes.priority");
		noteProjectionMap.put("progress", "notes.progress");
		noteProjectionMap.put("deleted", "notes.deleted");
		noteProjectionMap.put("restore_folder_icon", "notes.restore_folder_icon");
		noteProjectionMap.put("restore_folder_title", "notes.restore_folder_title");
		noteProjectionMap.put("restore_folder_isarchive", "notes.restore_folder_isarchive");
		noteProjectionMap.put("planned_date", "notes.planned_date");
		noteProjectionMap.put("completed_date", "notes.completed_date");
		noteProjectionMap.put("created_date", "notes.created_date");
		noteProjectionMap.put("modified_date", "notes.modified_date");
		noteProjectionMap.put("guid", "notes.guid");
		noteProjectionMap.put("sync_id", "notes.sync_id");
		noteProjectionMap.put("sync_needed", "notes.sync_needed");
		noteProjectionMap.put("sync_checksum", "notes.sync_checksum");
		noteProjectionMap.put("sync_failed_checksum", "notes.sync_failed_checksum");
		noteProjectionMap.put("sync_deleted_permanently", "notes.sync_deleted_permanently");
		noteProjectionMap.put("auto_save_note", "notes.auto_save_note");
		noteProjectionMap.put("preview_textcontent", "notes.preview_textcontent");
		noteProjectionMap.put("background_color", "notes.background_color");
		noteProjectionMap.put("note_edited_dated", "notes.note_edited_dated");

		// Create and initialize URI Picture projection map.
		pictureProjectionMap = new HashMap<String, String>();
		// created_date is qualified here so that it matches the "pictures.created_date ASC"
		// ordering used by every picture query.
		pictureProjectionMap.put("_id", "_id");
		pictureProjectionMap.put("_data", "_data");
		pictureProjectionMap.put("picture_type", "picture_type");
		pictureProjectionMap.put("original_picture", "original_picture");
		pictureProjectionMap.put("note", "note");
		pictureProjectionMap.put("created_date", "pictures.created_date");

		// Create and initialize URI Reminders view projection map.
		reminderViewProjectionMap = new HashMap<String, String>();
		reminderViewProjectionMap.put("_id", "reminders._id");
		reminderViewProjectionMap.put("guid", "reminders.guid");
		reminderViewProjectionMap.put("note", "reminders.note");
		reminderViewProjectionMap.put("notification_sound", "reminders.notification_sound");
		reminderViewProjectionMap.put("notification_vibrate", "reminders.notification_vibrate");
		reminderViewProjectionMap.put("snooze", "reminders.snooze");
		reminderViewProjectionMap.put("reminder_offset", "reminders.reminder_offset");
		reminderViewProjectionMap.put("reminder_offset_unit", "reminders.reminder_offset_unit");
		reminderViewProjectionMap.put("reminder_offset_type", "reminders.reminder_offset_type");
		reminderViewProjectionMap.put("reminder_date", "reminders.reminder_date");
		reminderViewProjectionMap.put("shown", "reminders.shown");
		reminderViewProjectionMap.put("dismissed_date", "reminders.dismissed_date");
		reminderViewProjectionMap.put("created_date", "reminders.created_date");
		reminderViewProjectionMap.put("modified_date", "reminders.modified_date");
		reminderViewProjectionMap.put("note_deleted", "notes.deleted");
		reminderViewProjectionMap.put("note_auto_save_note", "notes.auto_save_note");

		// Create and initialize URI Reminders projection map.
		reminderProjectionMap = new HashMap<String, String>();
		// Columns of the reminders table alone. Used by the single-reminder query and by the
		// internal lookups and deletions that scan a note's reminders.
		reminderProjectionMap.put("_id", "reminders._id");
		reminderProjectionMap.put("guid", "reminders.guid");
        reminderProjectionMap.put("note", "reminders.note");
        reminderProjectionMap.put("notification_sound", "reminders.notification_sound");
        reminderProjectionMap.put("notification_vibrate", "reminders.notification_vibrate");
        reminderProjectionMap.put("snooze", "reminders.snooze");
        reminderProjectionMap.put("reminder_offset", "reminders.reminder_offset");
        reminderProjectionMap.put("reminder_offset_unit", "reminders.reminder_offset_unit");
        reminderProjectionMap.put("reminder_offset_type", "reminders.reminder_offset_type");
        reminderProjectionMap.put("reminder_date", "reminders.reminder_date");
        reminderProjectionMap.put("shown", "reminders.shown");
        reminderProjectionMap.put("dismissed_date", "reminders.dismissed_date");
        reminderProjectionMap.put("created_date", "reminders.created_date");
        reminderProjectionMap.put("modified_date", "reminders.modified_date");

        // Create and initialize URI Total notes count projection map.
        totalNotesCountProjectionMap = new HashMap<String, String>();
        totalNotesCountProjectionMap.put("item_count", "item_count");

        // Create and initialize URI Notes count projection map.
        notesCountProjectionMap = new HashMap<String, String>();
        // Counts matching rows over the notes-folders join instead of reading a view. A selection
        // such as "notes.folder = ?" therefore returns one row holding the number of notes in that
        // folder.
        notesCountProjectionMap.put("item_count", "COUNT(notes._id)");

	}
	
	/**
	 * Checks the caller, picks the tables, projection map, extra WHERE and default order for the
	 * matched URI, and runs the query. It can resize the cursor window, then registers the cursor
	 * for change notifications on the requested URI.
	 */
	@SuppressWarnings("NewApi")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Evaluate the calling package
        PackageManager pm = getContext().getPackageManager();
        // Resolves the Binder calling uid to a package name, or to a shared-uid name. For calls
        // made from the provider's own process, this is the app's own uid.
        String caller = pm.getNameForUid(Binder.getCallingUid());

        // Only an exact match with the app's package name gets through. Any other caller gets a
        // SecurityException before the database is opened.
        if(!caller.equals("com.beldetor.qnotelistfree")) {
            String msg = "Permission Denial: opening provider com.beldetor.qnotelistfree.provider.DataProvider by " + caller + " requires user to grant permission for third party apps to read data.";
            throw new SecurityException(msg);
        }

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String defaultOrderBy = "";
		int uriType;
		String groupBy = null;
		switch (uriMatcher.match(uri)) {
		case NOTES:
			// Left outer joins keep notes that have no folder (a trashed note has its folder set
			// to null) and notes that do not point at an auto-save parent. The alias lets the
			// notes table be joined to itself.
			qb.setTables("notes LEFT OUTER JOIN folders ON notes.folder = folders._id LEFT OUTER JOIN notes AS notes_auto_save_note ON notes.auto_save_note = notes_auto_save_note._id");
            qb.setProjectionMap(noteViewProjectionMap);
			defaultOrderBy = "notes.planned_date DESC";
			uriType = NOTES;
			break;
		case NOTE_ID:
			qb.setTables("notes LEFT OUTER JOIN folders ON notes.folder = folders._id LEFT OUTER JOIN notes AS notes_auto_save_note ON notes.auto_save_note = notes_auto_save_note._id");
			qb.setProjectionMap(noteViewProjectionMap);
			// The builder ANDs this id condition with the caller's selection. For "notes/7" with
			// selection "notes.deleted = 0", only note 7 is returned, and only if it is not
			// deleted.
			qb.appendWhere("notes._id=" +
					uri.getPathSegments().get(1));
			defaultOrderBy = "notes.planned_date DESC";
			uriType = NOTES;
			break;

		case FOLDERS:
            // Reading from the view means every folder row already carries its note count.
            qb.setTables("view_folders_with_notes_count");
            qb.setProjectionMap(folderCountProjectionMap);
            defaultOrderBy = "title ASC";
            uriType = FOLDERS;
            break;
		case FOLDER_ID:
			qb.setTables("view_folders_with_notes_count");
			qb.setProjectionMap(folderCountProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			defaultOrderBy = "title ASC";
			uriType = FOLDERS;
			break;

		case PICTURES:
			qb.setTables("pictures");
			qb.setProjectionMap(pictureProjectionMap);
			defaultOrderBy = "pictures.created_date ASC";
			uriType = PICTURES;
			break;
		case PICTURES_ID:
			qb.setTables("pictures");
			qb.setProjectionMap(pictureProjectionMap);
			qb.appendWhere("pictures._id=" + uri.getPathSegments().get(1));
			defaultOrderBy = "pictures.created_date ASC";
			uriType = PICTURES;
			break;
		// With no selection, the precomputed total view is used. With a selection, the count is
		// computed over the notes-folders join, so the selection can use columns from both tables.
		// defaultOrderBy stays empty, so no ORDER BY is added unless the caller sorts.
		case NOTESCOUNT:
            if(selection == null) {
                qb.setTables("view_total_notes_count");
                qb.setProjectionMap(totalNotesCountProjectionMap);
                uriType = NOTESCOUNT;
            } else {
                qb.setTables("notes LEFT OUTER JOIN folders ON notes.folder = folders._id");
                qb.setProjectionMap(notesCountProjectionMap);
                uriType = NOTESCOUNT;
            }
            break;
		case NOTESCOUNT_ID:
            // Only id 1 is defined: "notescount/1" reads the deleted-notes count view.
            // "notescount/2", or any other number, throws.
            if(Long.parseLong(uri.getPathSegments().get(1)) == 1L) {
                qb.setTables("view_deleted_notes_count");
                qb.setProjectionMap(totalNotesCountProjectionMap);
                uriType = NOTESCOUNT;
            } else {
                throw new IllegalArgumentException("Unknown id for Notes count " + uri);
            }
            break;
		case REMINDERS:
            // The list query joins notes to expose note_deleted and note_auto_save_note. The
            // single-reminder branch below reads reminders alone with reminderProjectionMap, so
            // those two columns are not available there.
            qb.setTables("reminders LEFT OUTER JOIN notes ON reminders.note = notes._id");
            qb.setProjectionMap(reminderViewProjectionMap);
            defaultOrderBy = "reminders.reminder_date DESC";
            uriType = REMINDERS;
            break;
		case REMINDER_ID:
			qb.setTables("reminders");
			qb.setProjectionMap(reminderProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			defaultOrderBy = "reminders.reminder_date DESC";
			uriType = REMINDERS;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Check the sort order. If not specified, use the
		// predefined default.
		String orderBy;
        // TextUtils.isEmpty treats both null and "" as unset, so either one falls back to the
        // default chosen above.
        if (TextUtils.isEmpty(sortOrder)) {
            // If there's no sort order specified, sort as specified by the table
            orderBy = defaultOrderBy;
        } else {
            // or use specified sort order
            orderBy = sortOrder;
        }

        // Every value the first switch can assign to uriType is listed here and simply breaks, so
        // this switch leaves orderBy as it is for all matched URIs.
        switch (uriType) {
            case NOTES:
            case NOTE_ID:
                break;
            case FOLDERS:
            case FOLDER_ID:
                break;
            case PICTURES:
            case PICTURES_ID:
                break;
            case NOTESCOUNT:
            case NOTESCOUNT_ID:
                break;
            case REMINDERS:
            case REMINDER_ID:
                break;

            default:
                throw new UnknownError("Unknown table type for sort order");
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				groupBy, null, orderBy);

		// Use a larger cursor window when a custom size (in MB) is configured.
		int windowSize = DisplaySettings.readCursorWindowSize(getContext());
		if(c instanceof SQLiteCursor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowSize > 0) {
			SQLiteCursor cursor = (SQLiteCursor) c;
			cursor.setWindow(new CursorWindow(null, windowSize * 1024L * 1024L));
		}
		// Observers of this cursor are woken by the notifyChange calls that the write methods make
		// on this URI, or on a parent URI such as the folders URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}


	/**
	 * Bulk deletes of notes, folders or reminders are refused while sync is enabled. Single notes,
	 * folders and reminders go through helpers that send their own notifications, so those
	 * branches return early and skip the final notifyChange.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
        case NOTES:
            if(isSyncEnabled())
                throw new IllegalArgumentException("Can not execute this delete request when synchronization is enabled " + uri);
            count = db.delete("notes", selection, selectionArgs);
            // Removing notes changes the note counts in the folders view, so folder observers are
            // notified as well as the notes URI.
            getContext().getContentResolver().notifyChange(FolderUris.CONTENT_URI, null, false);
            break;
        case NOTE_ID:
            return deleteNote(db, uri, selection, selectionArgs, true);
        case FOLDERS:
            if(isSyncEnabled())
                throw new IllegalArgumentException("Can not execute this delete request when synchronization is enabled " + uri);
            count = db.delete("folders", selection, selectionArgs);
            break;
        case FOLDER_ID:
			return deleteFolder(db, uri, selection, selectionArgs);
        // Selects the rows with picture_type 0 that match the caller's selection. For each one, it
        // deletes the pictures derived from it and then the row itself. With an empty result,
        // moveToFirst leaves the cursor after the last row and the loop is skipped, so the count
        // is 0.
        case PICTURES:
            //We will iterate over the pictures and then delete them
            int deleted = 0;

            // The outer transaction wraps the nested transactions opened by
            // deletePicturesOfOriginal. If any step throws, none of the row deletions are
            // committed.
            db.beginTransaction();
            try {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("pictures");
                qb.setProjectionMap(pictureProjectionMap);
                qb.appendWhere("picture_type = 0");
                Cursor c = qb.query(db,
                        null,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null);

                try {
                    c.moveToFirst();
                    int idColumnIndex = c.getColumnIndex("_id");
                    while(!c.isAfterLast()) {
                        // deletePicturesOfOriginal returns only the count for the original row.
                        // One original with two derived pictures therefore adds 1, not 3.
                        deleted += deletePicturesOfOriginal(db, c.getLong(idColumnIndex));
                        c.moveToNext();
                    }
                } finally {
                    c.close();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            count = deleted;
            break;
        case PICTURES_ID:
            // The id is treated as an original picture. Its derived pictures are removed first,
            // and a missing row makes deletePicture throw SQLException.
            count = deletePicturesOfOriginal(db, Long.parseLong(uri.getPathSegments().get(1)));
            break;
        case REMINDERS:
            if(isSyncEnabled())
                throw new IllegalArgumentException("Can not execute this delete request when synchronization is enabled " + uri);
            db.beginTransaction();
            try {
                count = db.delete("reminders", selection, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Alarms are rebuilt after the commit, so the background work sees the reminder rows
            // already gone.
            scheduleReminderAlarms();
            break;
        case REMINDER_ID:
            return deleteReminder(db, uri, selection, selectionArgs);
        default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Only branches that break reach this point. Item deletes have already notified from their
		// helpers.
		getContext().getContentResolver().notifyChange(uri, null, false);

		return count;
	}

	/**
	 * Finds the pictures whose original_picture is this id and deletes them oldest first, then
	 * deletes the original itself. The return value comes from deleting the original row alone. A
	 * nested transaction lets a failure roll back the child rows deleted so far.
	 */
	private int deletePicturesOfOriginal(SQLiteDatabase db, long originalPictureId) {
        //We will iterate over the children and then delete them first, before deleting the original
        db.beginTransaction();
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("pictures");
            qb.setProjectionMap(pictureProjectionMap);
            qb.appendWhere("original_picture=" + String.valueOf(originalPictureId));
            Cursor c = qb.query(db,
                    null,
                    null,
                    null,
                    null,
                    null,
                    "pictures.created_date ASC");

            c.moveToFirst();
            try {
                int idColumnIndex = c.getColumnIndex("_id");
                while(!c.isAfterLast()) {
                    deletePicture(db, c.getLong(idColumnIndex));
                    c.moveToNext();
                }
            } finally {
                c.close();
            }

            int deleted = deletePicture(db, originalPictureId);
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Requires exactly one row for the id, otherwise it throws SQLException. It reads the file
     * path from _data, removes that file if it exists, and only then deletes the row. It returns
     * the number of rows deleted.
     */
    private int deletePicture(SQLiteDatabase db, long pictureId) {
        SQLiteQueryBuilder readQB = new SQLiteQueryBuilder();
        readQB.setTables("pictures");
        readQB.setProjectionMap(pictureProjectionMap);
        readQB.appendWhere("_id=" + String.valueOf(pictureId));
        Cursor pictureRecord = readQB.query(db,
                null,
                null,
                null,
                null,
                null,
                "pictures.created_date ASC");

        try {
            if(pictureRecord.getCount() != 1)
                throw new SQLException("Incorrect record count at deleting picture");

            pictureRecord.moveToFirst();
            String filename = pictureRecord.getString(pictureRecord.getColumnIndex("_data"));
            File deletePic = new File(filename);
            if (deletePic.exists())
                deletePic.delete();
        } finally {
            pictureRecord.close();
        }

        return db.delete("pictures", "_id = " + String.valueOf(pictureId), null);
    }

    /**
     * Cancels the visible notification of each reminder on the note. If the note has at least one
     * reminder, it also asks for the alarms to be rebuilt. The reminder rows themselves stay.
     * update uses it when a note is flagged as deleted.
     */
    private void cancelNoteReminders(SQLiteDatabase db, long noteID) {
        //Cancel any notifications of reminders of the deleted content.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("reminders");
        qb.appendWhere("note=" + String.valueOf(noteID));
        qb.setProjectionMap(reminderProjectionMap);
        Cursor cursor = qb.query(db,
                null,
                null,
                null,
                null,
                null,
                "reminders.reminder_date DESC");

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int indexId = cursor.getColumnIndex("_id");
                while(!cursor.isAfterLast()) {
                    long reminderId = cursor.getLong(indexId);
                    cancelReminderNotification(reminderId);
                    cursor.moveToNext();
                }
                scheduleReminderAlarms();
            }
        } finally {
            cursor.close();
        }
    }

    private void cancelReminderNotification(long reminderId) {
	    NotificationManager manager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    // Notifications are addressed by tag plus id, with the reminder id truncated to an int.
	    // Reminder 42 cancels notification 42 under this tag. An id above Integer.MAX_VALUE wraps
	    // to a different int.
	    manager.cancel("note list reminder", (int) reminderId);
    }

    /**
     * Does the same as cancelNoteReminders but does not rebuild alarms. update calls it when a
     * note's progress changes to 1.
     */
    private void cancelNoteReminderNotifications(SQLiteDatabase db, long noteID) {
        //Cancel any notifications of reminders of the note.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("reminders");
        qb.appendWhere("note=" + String.valueOf(noteID));
        qb.setProjectionMap(reminderProjectionMap);
        Cursor cursor = qb.query(db,
                null,
                null,
                null,
                null,
                null,
                "reminders.reminder_date DESC");

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int indexId = cursor.getColumnIndex("_id");
                while(!cursor.isAfterLast()) {
                    long reminderId = cursor.getLong(indexId);
                    cancelReminderNotification(reminderId);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * In one transaction, moves every note of the folder to the trash, then either flags the
     * folder for deletion at the next sync (when it has a sync_id) or deletes the row. The
     * caller's where clause applies only in the branches that actually delete. After commit, it
     * rebuilds alarms and notifies with syncToNetwork equal to isSyncing.
     */
    private int deleteFolder(SQLiteDatabase db, Uri uri, String where, String[] whereArgs) {
		int count;
		boolean isSyncing;
        db.beginTransaction();
        try {
            String folderIdString = uri.getPathSegments().get(1);
            long folderId = Long.parseLong(folderIdString);

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("folders");
            qb.setProjectionMap(folderProjectionMap);

            Cursor cursorFolder = qb.query(db,
                    null,
                    "_id= ?",
                    new String[] { String.valueOf(folderId) },
                    null,
                    null,
                    null);

            try {
                // A missing or duplicated folder id throws Error, not an Exception. The
                // transaction ends without being marked successful.
                if(cursorFolder.getCount() != 1)
                    throw new Error("Bad return count at deleting folder " + uri);
                cursorFolder.moveToFirst();
                int directoryTitleColumnIndex = cursorFolder.getColumnIndex("title");
                int directoryIconColumnIndex = cursorFolder.getColumnIndex("icon");
                int directoryIsArchiveColumnIndex = cursorFolder.getColumnIndex("isarchive");

                // Each note keeps the folder's title, icon and archive flag so it can be restored
                // later. These values are read from the cursor before the folder row can be
                // removed. Clearing folder detaches the notes, and clearing sync_checksum marks
                // their content as changed.
                ContentValues cv_merge = new ContentValues();
                cv_merge.put("deleted", true);
                cv_merge.put("restore_folder_title", cursorFolder.getString(directoryTitleColumnIndex));
                cv_merge.put("restore_folder_icon", cursorFolder.getInt(directoryIconColumnIndex));
                cv_merge.put("restore_folder_isarchive", cursorFolder.getInt(directoryIsArchiveColumnIndex));
                cv_merge.putNull("sync_checksum");
                cv_merge.putNull("folder");
                if(isSyncEnabled()) {
                    cv_merge.put("sync_needed", 1);
                }
                db.update("notes", cv_merge, "folder= ?", new String[] { String.valueOf(folderId) });

                isSyncing = isSyncEnabled();
                if(isSyncing) {
                    int indexSyncId = cursorFolder.getColumnIndex("sync_id");
                    // A null or empty sync_id means the folder has never been synchronized, so
                    // nothing remote needs a tombstone. The row is deleted and isSyncing is
                    // switched off.
                    if (!cursorFolder.isNull(indexSyncId) && !cursorFolder.getString(indexSyncId).equals("")) {
                        Log.d("DataProvider", "Folder " + folderId + " is synchronized, marking record to be deleted at next synchronization");
                        ContentValues cv = new ContentValues();
                        cv.putNull("sync_checksum");
                        cv.put("sync_deleted_permanently", 1);
                        cv.put("sync_needed", 1);
                        count = db.update("folders", cv, "_id= ?", new String[] { String.valueOf(folderId) });
                    } else {
                        Log.d("DataProvider", "Folder " + folderId + " is not yet synchronized, deleting record");
                        String finalWhere = "_id=" + String.valueOf(folderId)
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

                        count = db.delete("folders", finalWhere, whereArgs);
                        isSyncing = false;
                    }
                } else {
                    String finalWhere = "_id=" + String.valueOf(folderId)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

                    count = db.delete("folders", finalWhere,
                            whereArgs);
                }
                // For example, a caller where clause that excludes the folder makes the delete
                // return 0. This throws, and endTransaction then rolls back the note updates too.
                if (count != 1)
                    throw new IllegalArgumentException(
                            "Bad return count from delete folder statement " + uri);
            } finally {
                cursorFolder.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Notes that were moved to the trash may have reminders, so alarms are rebuilt once the
        // changes are committed.
        scheduleReminderAlarms();

        getContext().getContentResolver().notifyChange(uri, null, isSyncing);
        return count;
	}

	/**
	 * Deletes one note in a transaction that may be nested. A synchronized note and its auto-save
	 * notes are only marked sync_deleted_permanently and sync_needed. Otherwise its auto-save
	 * notes and reminders are removed, then the row itself. scheduleReminders is false for the
	 * recursive calls from deleteAutoSaveNotes, which turns off the notifications and widget
	 * broadcasts for each child.
	 */
	private int deleteNote(SQLiteDatabase db, Uri uri, String where, String[] whereArgs, boolean scheduleReminders) {
        int count;
        db.beginTransaction();
        try {
            String noteIdString = uri.getPathSegments().get(1);
            long noteId = Long.parseLong(noteIdString);

            String finalWhere;
            boolean isSyncing = isSyncEnabled();
            if(isSyncing) {

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("notes");
                qb.setProjectionMap(noteProjectionMap);
                qb.appendWhere(
                        "_id=" + noteId
                );
                Cursor c = qb.query(db,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);

                try {
                    // Zero or several rows for one id throws BadReturnCountException, which is a
                    // subclass of IllegalArgumentException.
                    if (c.getCount() != 1) {
                        throw new BadReturnCountException("Bad return count at deleting note " + uri);
                    }

                    c.moveToFirst();
                    int indexSyncId = c.getColumnIndex("sync_id");
                    if (!c.isNull(indexSyncId) && !c.getString(indexSyncId).equals("")) {
                        //This note is already synchronized, mark it to be deleted during the next synchronization
                        Log.d("DataProvider", "Note " + noteId + " is synchronized, marking record to be deleted at next synchronization");
                        ContentValues cv = new ContentValues();
                        cv.put("sync_deleted_permanently", 1);
                        cv.put("sync_needed", 1);
                        // The main note's update sets the returned count. The auto-save notes are
                        // flagged the same way, so they are removed along with their parent at the
                        // next sync.
                        count = db.update("notes", cv, "_id= ?", new String[] { String.valueOf(noteId) });
                        //Also update the auto save notes of this note
                        db.update("notes", cv, "auto_save_note= ?", new String[] { String.valueOf(noteId) });

                    } else {
                        //We are now actually deleting the record. Delete its auto save notes and reminders first
                        Log.d("DataProvider", "Note " + noteId + " is not yet synchronized, deleting record");

                        // Children go before the parent row, so no auto-save note or reminder is
                        // left pointing at a deleted note.
                        deleteAutoSaveNotes(db, noteId);

                        deleteNoteReminders(db, noteId);

                        finalWhere =
                                "_id=" + noteId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

                        count = db.delete("notes",
                                finalWhere, whereArgs);

                        // The row no longer exists, so there is nothing to push and notifications
                        // do not request a network sync.
                        isSyncing = false;
                    }
                } finally {
                    c.close();
                }

            } else {
                //We are now actually deleting the record. Delete all auto save notes and reminders first
                deleteAutoSaveNotes(db, noteId);
                deleteNoteReminders(db, noteId);

                finalWhere =
                        "_id=" + noteId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

                count = db.delete("notes",
                        finalWhere, whereArgs);
            }

            // Sent before the count check and the commit. Nested calls pass false, so only the
            // top-level delete notifies the folders, the note URI and the widgets.
            if(scheduleReminders) {
                getContext().getContentResolver().notifyChange(FolderUris.CONTENT_URI, null, false);
                getContext().getContentResolver().notifyChange(uri, null, isSyncing);
                notifyWidgets(noteId);
            }

            // For example, a caller where clause that excludes the note gives a count of 0. The
            // exception then rolls back the child and reminder deletions as well.
            if (count != 1)
                throw new IllegalArgumentException(
                        "Bad return count from delete note statement " + uri);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

		return count;
	}

	/**
	 * Finds the notes whose auto_save_note is noteId and deletes each one through deleteNote with
	 * notifications off. Because deleteNote calls back into this method, auto-save notes of
	 * auto-save notes are removed too. With sync on, a child that has a sync_id is only flagged.
	 */
	private void deleteAutoSaveNotes(SQLiteDatabase db, long noteId) {
        //Delete all auto save notes of the note
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("notes");
        qb.setProjectionMap(noteProjectionMap);

        qb.appendWhere(
                "notes.auto_save_note=" + String.valueOf(noteId)
        );
        Cursor c = qb.query(db,
                null,
                null,
                null,
                null,
                null,
                null);

        try {
            if(c.getCount() > 0) {
                c.moveToFirst();
                int indexIdNote = c.getColumnIndex("_id");
                while(!c.isAfterLast()) {
                    long auto_save_id = c.getLong(indexIdNote);

                    deleteNote(db, Uri.withAppendedPath(NoteUris.CONTENT_URI, String.valueOf(auto_save_id)), null, null, false);
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * For each reminder of the note, cancels its notification and then deletes the row. If there
     * were any reminders, it requests a single alarm rebuild at the end.
     */
    private void deleteNoteReminders(SQLiteDatabase db, long noteId) {
        //Cancel and delete any reminders associated with the note
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("reminders");
        qb.setProjectionMap(reminderProjectionMap);

            qb.appendWhere("reminders.note=" + String.valueOf(noteId));
        Cursor c = qb.query(db,
                null,
                null,
                null,
                null,
                null,
                "reminders.reminder_date DESC");

        try {
            if(c.getCount() > 0) {
                c.moveToFirst();
                int indexId = c.getColumnIndex("_id");
                while(!c.isAfterLast()) {
                    long reminderId = c.getLong(indexId);

                    //First cancel the notification for the reminder
                    cancelReminderNotification(reminderId);
                    db.delete("reminders", "_id=" + String.valueOf(reminderId), null);
                    c.moveToNext();
                }
                scheduleReminderAlarms();
            }
        } finally {
            c.close();
        }
    }

    /**
     * Reads the reminder's note before deleting, because getReminderNoteId throws Error once the
     * row is gone. Clearing the note's checksum and setting sync_needed when syncing make the
     * parent note sync again. The caller's where clause is ANDed with the id. No transaction is
     * opened here.
     */
    private int deleteReminder(SQLiteDatabase db, Uri uri, String where, String[] whereArgs) {
        Log.d("DataProvider", "Deleting reminder: " + uri.getLastPathSegment());
        String reminderIDString = uri.getPathSegments().get(1);
        long reminderID = Long.parseLong(reminderIDString);

        long noteId = getReminderNoteId(db, reminderID);
        Uri noteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);

        boolean isSyncing = isSyncEnabled();

        //Update the note (which is the parent object) in order to make sure it is going to be synced when a reminder is updated, deleted or inserted.
        ContentValues cv = new ContentValues();
        cv.putNull("sync_checksum");
        if(isSyncing)
            cv.put("sync_needed", 1);
        db.update("notes", cv, "_id=" + String.valueOf(noteId) ,null);

        String finalWhere;
        int count;
        finalWhere =
                "_id=" + reminderID
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

        count = db.delete("reminders",
                finalWhere, whereArgs);

        // Cancel or reschedule reminder alarms
        scheduleReminderAlarms();

        getContext().getContentResolver().notifyChange(uri, null, false);
        getContext().getContentResolver().notifyChange(noteUri, null, isSyncing);

        return count;
    }

	/**
	 * Returns the index of the 8th newline, or 0 if there are fewer. Example: for "a\nb\nc" it
	 * returns 0, so the text is kept whole.
	 */
	private int findPreviewCutoff(String markupTextcontent) {
		// Each search starts one character past the previous newline, so a newline at index 0 is
		// never found. The "<= 0" test therefore only catches -1, meaning no further newline. For
		// "a\nb\nc\nd\ne\nf\ng\nh\ni", the newlines are at 1, 3, …, 15, so it returns 15 and the
		// preview keeps the first eight lines.
		int foundCutOffCount = 0;
		int founCutOffCharPosition = 0;
		while(foundCutOffCount < 8) {
			int startIndex = markupTextcontent.indexOf("\n", founCutOffCharPosition + 1);
			if(startIndex <= 0)
				return 0;
			founCutOffCharPosition = startIndex;
			foundCutOffCount++;
		}
		return founCutOffCharPosition;
	}

	/**
	 * Trims, caps the text at 700 characters, then cuts at the eighth newline if there is one. A
	 * single 1000-character line becomes its first 700 characters, and an empty text gives "".
	 */
	private String buildPreview(String markupTextcontent) {
		markupTextcontent = markupTextcontent.trim();
		markupTextcontent = markupTextcontent.substring(0, Math.min(markupTextcontent.length(), 700));
		int cutOff = findPreviewCutoff(markupTextcontent);
		if(cutOff > 0)
			return markupTextcontent.substring(0, cutOff);
		return markupTextcontent;
	}

    /**
     * Reads one reminder's reminder_date. Zero or several rows throw Error, which an ordinary
     * catch of Exception does not catch.
     */
    private Long getReminderDate(SQLiteDatabase db, Long reminderID) {
        Long reminderDate;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("reminders");
        qb.setProjectionMap(reminderProjectionMap);
        qb.appendWhere(
                "reminders._id=" + reminderID
        );
        Cursor c = qb.query(db,
                null,
                null,
                null,
                null,
                null,
                null);
        try {
            if(c.getCount() != 1)
                throw new Error("Bad return count for reminder " + reminderID);
            c.moveToFirst();
            int dateColumnIndex = c.getColumnIndex("reminder_date");
            reminderDate = c.getLong(dateColumnIndex);
        } finally {
            c.close();
        }
        return reminderDate;
    }

    /**
     * Same lookup pattern as getReminderDate, but returns the reminder's note column.
     */
    private Long getReminderNoteId(SQLiteDatabase db, Long reminderID) {
        Long noteID;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("reminders");
        qb.setProjectionMap(reminderProjectionMap);
        qb.appendWhere(
                "reminders._id=" + reminderID
        );
        Cursor c = qb.query(db,
                null,
                null,
                null,
                null,
                null,
                null);
        try {
            if(c.getCount() != 1)
                throw new Error("Bad return count for reminder " + reminderID);
            c.moveToFirst();
            int noteColumnIndex = c.getColumnIndex("note");
            noteID = c.getLong(noteColumnIndex);
        } finally {
            c.close();
        }
        return noteID;
    }

    /**
     * Does not touch alarms directly. It hands an intent with the initialize-reminder-alarms
     * action to NotelistBackgroundService.launchWork, and that service carries out the work.
     */
    private void scheduleReminderAlarms() {
        Intent initIntent = new Intent(getContext(), NotelistBackgroundService.class);
        initIntent.setAction("com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS");
        NotelistBackgroundService.launchWork(getContext(), initIntent);
    }

	/**
	 * Copies the caller's values, then fills any missing fields: the system "untitled" string as
	 * title, icon 0, the current time for both dates, a random UUID as guid, and sync_needed 1
	 * when sync is on. An insert failure returns -1 from db.insert, which becomes an SQLException.
	 */
	private Uri insertFolder(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Long now = Long.valueOf(System.currentTimeMillis());
        boolean isSyncing = false;

        // Make sure that the fields are all set
        if (values.containsKey("title") == false) {
            Resources r = Resources.getSystem();
            values.put("title", r.getString(android.R.string.untitled));
        }
        if (values.containsKey("icon") == false) {
            values.put("icon", 0);
        }
        if (values.containsKey("created_date") == false) {
            values.put("created_date", now);
        }
        if (values.containsKey("modified_date") == false) {
            values.put("modified_date", now);
        }
        if (values.containsKey("guid") == false) {
            values.put("guid", UUID.randomUUID().toString());
        }
        if (values.containsKey("sync_needed") == false && isSyncEnabled()) {
            values.put("sync_needed", 1);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("folders", null, values);
        if (rowId > 0) {
            Uri contentUri = ContentUris.withAppendedId(FolderUris.CONTENT_URI, rowId);
            // With sync on, sync_needed is either the caller's value or the 1 added above. A
            // caller that passes sync_needed 0 gets a notification that requests no network sync.
            isSyncing = isSyncEnabled() && (values.getAsInteger("sync_needed") == 1);
            getContext().getContentResolver().notifyChange(contentUri, null, isSyncing);
            return contentUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

	/**
	 * Copies the values and fills defaults: priority 2, empty text and markup, progress 0. The
	 * preview is always recomputed, so a caller-supplied preview_textcontent is replaced. The note
	 * URI is notified without sync, the folders URI with the sync flag, and the widgets are
	 * refreshed.
	 */
	private Uri insertNote(Uri uri, ContentValues initialValues) {

		ContentValues values;

		if (initialValues != null) {
            values = new ContentValues(initialValues);
		} else {
            values = new ContentValues();
		}
        Long now = Long.valueOf(System.currentTimeMillis());

		if (values.containsKey("title") == false) {
			Resources r = Resources.getSystem();
            values.put("title", r.getString(android.R.string.untitled));
		}
		if (values.containsKey("priority") == false) {
            values.put("priority", 2);
		}
		if (values.containsKey("textcontent") == false) {
            values.put("textcontent", "");
		}
        // Computed after textcontent has been defaulted, so buildPreview gets "" rather than a
        // missing value when no text was given.
        values.put("preview_textcontent", buildPreview(values.getAsString("textcontent")));
        if (values.containsKey("textcontent_markup") == false) {
            values.put("textcontent_markup", "");
        }
		if (values.containsKey("progress") == false) {
            values.put("progress", 0);
		}
        // progress is defaulted first, so this check always has a value to read. A note inserted
        // with progress 1 and no completed_date gets the current time.
        if(values.getAsInteger("progress") == 1 && values.containsKey("completed_date") == false) {
            values.put("completed_date", now);
        }
        if (values.containsKey("created_date") == false) {
            values.put("created_date", now);
        }
        // planned_date copies created_date, which may be the caller's own value. If the caller
        // passes created_date 1000 and no planned_date, planned_date is also 1000.
        if (values.containsKey("planned_date") == false) {
            values.put("planned_date", values.getAsLong("created_date"));
        }
        if (values.containsKey("modified_date") == false) {
            values.put("modified_date", now);
        }
        if (values.containsKey("note_edited_dated") == false) {
            values.put("note_edited_dated", now);
        }
        if (values.containsKey("guid") == false) {
            values.put("guid", UUID.randomUUID().toString());
        }
        if (values.containsKey("sync_needed") == false && isSyncEnabled()) {
            values.put("sync_needed", 1);
        }
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("notes", null, values);
		if (rowId > 0) {
			Uri contentUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, rowId);

            boolean isSyncing = isSyncEnabled() && (values.getAsInteger("sync_needed") == 1);
			getContext().getContentResolver().notifyChange(contentUri, null, false);
            getContext().getContentResolver().notifyChange(FolderUris.CONTENT_URI, null, isSyncing);
			// Let the widgets know about the new note
			notifyWidgets(-1);
			return contentUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Inserts a reminder, then marks its parent note for sync, records that a reminder exists,
	 * notifies the reminder and note URIs, and rebuilds alarms. The note id is read from the
	 * values before the insert, because it also builds the note URI.
	 */
	private Uri insertReminder(Uri uri, ContentValues initialValues) {
        Log.d("DataProvider", "Inserting reminder");
        ContentValues values;

        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        //A given sync_needed value decides whether the note is marked for synchronization; it is not stored on the reminder
        boolean isSyncing = isSyncEnabled();
        if(values.containsKey("sync_needed")) {
            // For example, with sync on and sync_needed 0 in the values, isSyncing becomes false.
            // The key is removed so it is never written to the reminders table.
            isSyncing = (isSyncing && (values.getAsInteger("sync_needed") == 1));
            values.remove("sync_needed");
        }

        Long now = Long.valueOf(System.currentTimeMillis());
        // Make sure that the fields are all set
        Long note = values.getAsLong("note");
        if (values.containsKey("shown") == false) {
            values.put("shown", 0);
        }
        if (values.containsKey("created_date") == false) {
            values.put("created_date", now);
        }
        if (values.containsKey("modified_date") == false) {
            values.put("modified_date", now);
        }
        if (values.containsKey("guid") == false) {
            values.put("guid", UUID.randomUUID().toString());
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = db.insert("reminders", null, values);
        if (rowId > 0) {
            Uri reminderUri = ContentUris.withAppendedId(RemindersContract.CONTENT_URI, rowId);
            Uri noteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, note);

            //Update the note (which is the parent object) in order to make sure it is going to be synced when a reminder is updated, deleted or inserted.
            ContentValues cv = new ContentValues();
            cv.putNull("sync_checksum");
            if(isSyncing)
                cv.put("sync_needed", 1);
            // The note's checksum is cleared in every case. sync_needed is set only when isSyncing
            // is true.
            db.update("notes", cv, "_id=" + String.valueOf(note) ,null);

            NoteHelper.setHasOneReminderSet(getContext());

            getContext().getContentResolver().notifyChange(reminderUri, null, false);
            getContext().getContentResolver().notifyChange(noteUri, null, isSyncing);

            // Schedule reminder alarms
            scheduleReminderAlarms();

            return reminderUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

	/**
	 * Returns the dir MIME type for collection URIs and the item MIME type for id URIs. Any other
	 * match throws IllegalArgumentException.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case NOTES:
			return "vnd.android.cursor.dir/vnd.beldetor.qnotelistfree.note";
		case NOTE_ID:
			return "vnd.android.cursor.item/vnd.beldetor.qnotelistfree.note";
		case FOLDERS:
			return "vnd.android.cursor.dir/vnd.beldetor.qnotelistfree.folder";
		case FOLDER_ID:
			return "vnd.android.cursor.item/vnd.beldetor.qnotelistfree.folder";
		case PICTURES:
            return "vnd.android.cursor.dir/vnd.beldetor.qnotelistfree.picture";
		case PICTURES_ID:
			return "vnd.android.cursor.item/vnd.beldetor.qnotelistfree.picture";
		case NOTESCOUNT:
			return "vnd.android.cursor.dir/vnd.beldetor.qnotelistfree.notescount";
		case NOTESCOUNT_ID:
			return "vnd.android.cursor.item/vnd.beldetor.qnotelistfree.notescount";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	/**
	 * Only the notes, folders and reminders collection URIs are accepted. Id URIs, pictures and
	 * notescount throw.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case NOTES:
			return insertNote(uri, values);
		case FOLDERS:
			return insertFolder(uri, values);
        case REMINDERS:
            return insertReminder(uri, values);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

	@Override
	public boolean onCreate() {
		// Only constructs the helper. Returning true reports that the provider loaded.
		dbHelper = new NoteDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Works in two passes. The first switch adds derived columns to values in place: preview,
	 * modified_date, sync flags and completed_date. The second switch writes the rows and triggers
	 * side effects: reminder handling, notifications and widget refreshes. URIs other than notes,
	 * folders and reminders reach the default branch and throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean reschedule = false;
        Long now = Long.valueOf(System.currentTimeMillis());

		switch (uriMatcher.match(uri)) {
		case NOTES:
        case NOTE_ID:
            // The stored preview is kept in step with the text whenever textcontent is part of the
            // update.
            if(values.containsKey("textcontent")) {
                values.put("preview_textcontent", buildPreview(values.getAsString("textcontent")));
            }

            // An update that touches only sync columns, such as {sync_id, sync_checksum}, gets no
            // modified_date, sync_needed or checksum added. Recording a sync result therefore does
            // not mark the row as dirty again.
            if(!hasOnlySyncColumns(values)) {
                if(values.containsKey("modified_date") == false) {
                    values.put("modified_date", now);
                }
                if(values.containsKey("sync_needed") == false && isSyncEnabled()) {
                    values.put("sync_needed", 1);
                }
                // A content change that comes without an explicit checksum clears the stored one.
                if(values.containsKey("sync_checksum") == false) {
                    values.putNull("sync_checksum");
                }
            }

			// Only a single-note update can change completed_date automatically. It reads the
			// stored progress with the caller's where clause applied. Stored 0 and new 1 sets
			// completed_date to now and cancels the note's reminder notifications. Stored 1 and
			// new 0 sets completed_date to null. An equal value, or an explicit completed_date,
			// leaves it alone.
			if (values.containsKey("progress") && uriMatcher.match(uri) == NOTE_ID) {
                //Check if the current value is different from the previous to see if there is an update for the completed date
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("notes");
				qb.setProjectionMap(noteProjectionMap);
                qb.appendWhere("notes._id=" + uri.getPathSegments().get(1));
				Cursor c = qb.query(db,
						new String[] { "_id",
                                "progress" },
						where,
						whereArgs,
						null,
						null,
                        "notes.planned_date DESC");

				try {
					if (c.getCount() == 1) {
						c.moveToFirst();
                        //Cursor column index is 1
                        if(values.containsKey("completed_date") == false) {
							if (values.getAsInteger("progress") != c.getInt(1)) {
								if (values.getAsInteger("progress") == 1) {
                                    values.put("completed_date", now);
                                    cancelNoteReminderNotifications(db, Long.parseLong(uri.getPathSegments().get(1)));
                                } else {
                                    values.putNull("completed_date");
                                }
							}
						}
					}
				} finally {
					c.close();
				}

			}
			break;
		case FOLDERS:
		case FOLDER_ID:
            if(!hasOnlySyncColumns(values)) {
                if(values.containsKey("modified_date") == false) {
                    values.put("modified_date", now);
                }
                if(values.containsKey("sync_needed") == false && isSyncEnabled()) {
                    values.put("sync_needed", 1);
                }
                if(values.containsKey("sync_checksum") == false) {
                    values.putNull("sync_checksum");
                }
            }
			break;
		}

		int count;
		long note_id = -1;
		switch (uriMatcher.match(uri)) {
		case NOTES:
			count = db.update("notes", values, where, whereArgs);
            getContext().getContentResolver().notifyChange(FolderUris.CONTENT_URI, null, false);
			break;
        case NOTE_ID:
            // Sync-only updates never touch reminders. Otherwise reminders are rescheduled unless
            // the caller passes UPDATE_REMINDERS false. That pseudo-column is removed so it is not
            // written to the notes table.
            boolean updateReminders;

            if (hasOnlySyncColumns(values)) {
                updateReminders = false;
            } else {
                updateReminders = true;
                if (values.containsKey("UPDATE_REMINDERS")) {
                    updateReminders = values.getAsBoolean("UPDATE_REMINDERS");
                    values.remove("UPDATE_REMINDERS");
                }
            }

            String note_idstring = uri.getPathSegments().get(1);
            note_id = Long.parseLong(note_idstring);
            // The caller's where clause is ANDed with the id. If it excludes the note, count is 0
            // and no exception is raised.
            count = db.update("notes", values,
                    "_id=" + String.valueOf(note_id)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);

            // The folders' note data may have changed
            getContext().getContentResolver().notifyChange(FolderUris.CONTENT_URI, null, false);

            //Reschedule the reminder alarms if the note has reminders
            if (updateReminders) {
                // rescheduleReminders requests a rebuild only when the note has at least one
                // reminder row.
                rescheduleReminders(db, note_id);
            }
            //Cancel the reminder notifications of this note.
            if(values.containsKey("deleted") == true && values.getAsBoolean("deleted") == true) {
                // Trashing a note through update cancels its visible reminder notifications and
                // rebuilds alarms. The reminder rows stay in place.
                cancelNoteReminders(db, note_id);
            }

            break;
		case FOLDERS:
			count = db.update("folders", values, where, whereArgs);
			break;
		case FOLDER_ID:
			String idstring = uri.getPathSegments().get(1);
			count = db.update("folders", values,
					"_id=" + idstring
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
        case REMINDERS:
            throw new IllegalArgumentException("Multiple reminders should not be updated at once, URI "
                    + uri);
        case REMINDER_ID:
            Log.d("DataProvider", "Updating reminder: " + uri.getLastPathSegment());

            // Computed before sync_needed is removed, so it is true only when dismissed_date was
            // the single key. {dismissed_date} gives true; {dismissed_date, sync_needed} gives
            // false.
            boolean isDismissedDateSet = (values.size() == 1 && values.containsKey("dismissed_date"));
            boolean isSyncing = isSyncEnabled();
            if(values.containsKey("sync_needed")) {
                isSyncing = (isSyncing && (values.getAsInteger("sync_needed") == 1));
                values.remove("sync_needed");
            }

            long reminderID = Long.parseLong(uri.getPathSegments().get(1));
            //If the reminder date changes, reset the shown, snooze and dismissed state.
            if (values.containsKey("reminder_date")) {
                // Only an actual change of date resets the state: shown to 0, snooze to 0 and
                // dismissed_date to null, overriding any values the caller sent for them. Sending
                // the stored date again leaves the caller's values as they are. A missing reminder
                // row throws Error.
                Long reminder_date = getReminderDate(db, reminderID);
                if (reminder_date.longValue() != values.getAsLong("reminder_date").longValue()) {
                    reschedule = true;
                    if(values.containsKey("shown"))
                        values.remove("shown");
                    values.put("shown", 0);
                    if(values.containsKey("snooze"))
                        values.remove("snooze");
                    values.put("snooze", 0);
                    if(values.containsKey("dismissed_date"))
                        values.remove("dismissed_date");
                    values.putNull("dismissed_date");
                }
            }
            final String selection = "_id=" + String.valueOf(reminderID)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

            count = db.update("reminders", values,
                    selection,
                    whereArgs);

            // A non-null dismissed_date cancels the visible notification. Otherwise a reschedule
            // is requested unless the update was shown alone. {shown: 1} does not reschedule,
            // {snooze: 5} does. After a date change, dismissed_date is null, so this else branch
            // applies.
            if (values.containsKey("dismissed_date") && (values.get("dismissed_date") != null)) {
                // Cancel the notification
                cancelReminderNotification(reminderID);
            } else if((values.size() > 1) || (!values.containsKey("shown"))){
                // Not only the shown flag is updated
                reschedule = true;
            }

            if (reschedule) {
                // Reschedule all alarms
                scheduleReminderAlarms();
            }

            // Looked up after the update so that the parent note can be marked for sync. On a
            // dismiss-only update with sync on, the note's modified_date is also set to now.
            Long noteId = getReminderNoteId(db, reminderID);

            //Update the note (which is the parent object) in order to make sure it is going to be synced when a reminder is updated, deleted or inserted.
            ContentValues cv = new ContentValues();
            cv.putNull("sync_checksum");
            if(isSyncing) {
                cv.put("sync_needed", 1);
                if (isDismissedDateSet) {
                    cv.put("modified_date", now);
                }
            }
            db.update("notes", cv, "_id=" + String.valueOf(noteId) ,null);

            getContext().getContentResolver().notifyChange(NoteUris.CONTENT_URI, null, isSyncing);
            break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

        // The flag is true only when sync is on and values holds sync_needed 1. Reminder updates
        // have already removed that key, so their final notification never requests a sync.
        boolean isSyncing = false;
        if(isSyncEnabled() && (values.get("sync_needed") != null))
            isSyncing = (values.getAsInteger("sync_needed") == 1);
        getContext().getContentResolver().notifyChange(uri, null, isSyncing);

        // Let the widgets know about the updated note
        if (note_id != -1) {
            notifyWidgets(note_id);
        }
		return count;
	}
	
	/**
	 * Stops at the first key that is not a sync column. An empty values set counts as sync-only.
	 * {guid, sync_needed} gives true, and {title, sync_id} gives false.
	 */
	private boolean hasOnlySyncColumns(ContentValues values) {
        //Check if the values being updated are only sync fields
        Boolean isOnlySyncColumns = true;
        Iterator<Map.Entry<String, Object>> it = values.valueSet().iterator();
        while(isOnlySyncColumns && it.hasNext()) {
            Map.Entry<String,Object> entry = it.next();
            if(!isSyncColumn(entry.getKey()))
                isOnlySyncColumns = false;
        }
        return isOnlySyncColumns;
    }

    private boolean isSyncColumn(String columnName) {
        // guid counts as a sync column here, so updating it alone does not mark a row as dirty.
        return (columnName.equals("sync_id") || columnName.equals("sync_needed") || columnName.equals("sync_checksum") ||
                columnName.equals("sync_deleted_permanently") || columnName.equals("guid") || columnName.equals("sync_failed_checksum"));
    }

    /**
     * Reads the sync account preference on every call. Any non-empty value counts as enabled, so a
     * change takes effect on the next call without a restart.
     */
    private boolean isSyncEnabled() {
        //See whether synchronization is enabled
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        return !(pref.getString("preference_google_drive_sync_account", "").equals(""));
    }

    /**
     * Sends explicit broadcasts to the widget providers, with actions taken from string resources.
     * Given a real note id, the note and compact note widgets get its id in the "NoteId" extra.
     * Given -1, only the list, recent-notes and base widget providers are told to refresh.
     */
    private void notifyWidgets(long note_id) {
        Context context = getContext();

        if (note_id != -1) {
            // *** NoteWidgets ***
            Intent noteWidgetIntent = new Intent(context, Note_Widget_Provider.class);
            noteWidgetIntent.setAction(context.getString(R.string.widget_action_note_list_requery));
            noteWidgetIntent.putExtra("NoteId", note_id);
            context.sendBroadcast(noteWidgetIntent);

            // *** Compact NoteWidgets ***
            Intent compactNoteWidgetIntent = new Intent(context, Compact_Note_Widget_Provider.class);
            compactNoteWidgetIntent.setAction(context.getString(R.string.widget_action_compact_note_list_requery));
            compactNoteWidgetIntent.putExtra("NoteId", note_id);
            context.sendBroadcast(compactNoteWidgetIntent);
        }

        // *** ListWidget ***
        Intent listWidgetIntent = new Intent(context, ListWidgetProvider.class);
        listWidgetIntent.setAction(context.getString(R.string.list_widget_state_changed));
        context.sendBroadcast(listWidgetIntent);

        // *** RecentNotesList Widgets ***
        Intent directoryWidgetIntent = new Intent(context, Recent_Note_List_Widget_Provider.class);
        directoryWidgetIntent.setAction(context.getString(R.string.widget_action_recent_note_list_requery));
        context.sendBroadcast(directoryWidgetIntent);

        Intent widgetProviderIntent = new Intent(context, WidgetProviderBase.class);
        widgetProviderIntent.setAction(context.getString(R.string.widget2_state_changed));
        context.sendBroadcast(widgetProviderIntent);
    }

    /**
     * Only the row count matters. A note with no reminders sends nothing to the background
     * service.
     */
    private void rescheduleReminders(SQLiteDatabase db, long noteId) {
        //Reschedule the reminder alarms when the note has any reminders
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("reminders");
        qb.appendWhere("note=" + String.valueOf(noteId));
        qb.setProjectionMap(reminderProjectionMap);
        Cursor cursor = qb.query(db, null, null, null, null, null, "reminders.reminder_date DESC");
        try {
            if(cursor.getCount() > 0) {
                scheduleReminderAlarms();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * A non-static inner class, so it is created through a DataProvider instance. Because it
     * extends IllegalArgumentException, callers that catch that type also catch the bad-count
     * failures thrown by deleteNote.
     */
    public class BadReturnCountException extends IllegalArgumentException {
        public BadReturnCountException(String message) {
            super(message);
        }
    }

}
