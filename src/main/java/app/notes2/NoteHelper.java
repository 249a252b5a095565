/*
 * Central note operations over the notes and folders content providers. List loading builds one
 * SQL selection from a folder id, where negative ids pick built-in lists, and adds optional
 * keyword, date and completion filters, then maps each row into a Note. The async tasks run that
 * load, or a single-note cursor query, on the thread pool and deliver the result on the main
 * thread. Trashing sets deleted, clears the folder and keeps the folder's title, icon and archive
 * flag in restore columns. Restoring reads them back through findRestoreFolder, which finds or
 * recreates a folder.
 */
package app.notes2;

import app.notes.DeleteNote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.beldetor.library.ColorResolver;
import com.beldetor.library.CursorCache;
import com.beldetor.library.DateUtils;
import com.beldetor.qnotelistfree.R;

import java.util.ArrayList;
import java.util.List;

import contract.FolderUris;
import contract.NoteCount;
import contract.NoteUris;

/**
 * Loads, deletes, restores, completes and shares notes. Folder ids of 0 and above are real
 * folders; the negative ids below are built-in lists.
 */
public class NoteHelper {

	/**
	 * Built-in list ids. loadNotes returns an empty list for any negative id it does not handle,
	 * -1 included.
	 */
	public static final long TRASH = -2;
	public static final long HIGH_PRIORITY_UNUSED = -3;
	private static final long SEARCH = -4;
	public static final long RECENTLY_EDITED = -5;
	public static final long DATE_RANGE = -6;
	public static final long RECENT_FIVE = -7;
	public static final long TODAY = -8;
	public static final long TODAY_HIGH_PRIORITY = -9;
	public static final long NEXT_TWO_DAYS = -10;

	/**
	 * Rows shown by the short lists (-7 to -10); a footer follows when there are more.
	 */
	private static final int SHORT_LIST_SIZE = 5;

	/**
	 * Every list query starts from this: auto-saved drafts and rows flagged as permanently deleted
	 * for sync are always excluded, and a null flag counts as not deleted.
	 */
	private static final String LIVE_NOTES = "notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))";
	/**
	 * Open high-priority notes: priority above 4, not completed, and in a folder that is not
	 * archived. It names folders.isarchive, a column of the folders table.
	 */
	private static final String HIGH_PRIORITY = "notes.priority > 4 AND notes.progress = 0 AND folders.isarchive = 0";

	/**
	 * Order matters: loadNotes reads these columns by position, 0 to 10.
	 */
	private static final String[] LIST_PROJECTION = { "_id", "title", "preview_textcontent", "folder",
			"priority", "progress", "planned_date", "note_edited_dated", "background_color", "deleted",
			"last_reminder_date" };

	/**
	 * One row of a note list: a note, a header or a footer.
	 */
	public static class Note {
		/**
		 * The defaults describe a header or footer row, which has no note behind it: id and folder
		 * -1, empty text and no dates.
		 */
		private long id = -1;
		private long folder = -1;
		private String title = "";
		private String preview = "";
		/**
		 * Boxed, so a missing date stays null instead of becoming 0.
		 */
		private Long reminderDate = null;
		private Long plannedDate = null;
		private long editedDate = 0;
		private int color = 0;
		private int progress = 0;
		private int priority = 0;
		private boolean deleted = false;
		private boolean header = false;
		private boolean footer = false;

		public long getId() { return id; }
		public long getFolder() { return folder; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getPreview() { return preview; }
		public Long getReminderDate() { return reminderDate; }
		public Long getPlannedDate() { return plannedDate; }
		public long getEditedDate() { return editedDate; }
		public int getColor() { return color; }
		public int getProgress() { return progress; }
		public void setProgress(int progress) { this.progress = progress; }
		public int getPriority() { return priority; }
		public boolean isDeleted() { return deleted; }
		public boolean isHeader() { return header; }
		public void setHeader(boolean header) { this.header = header; }
		public boolean isFooter() { return footer; }
	}

	public interface NotesLoadedListener {
		void onNotesLoaded(List notes);
	}

	public interface CursorLoadedListener {
		void onCursorLoaded(Cursor cursor);
	}

	public static class NotesLoadTask extends AsyncTask<Object, Void, List> {
		private final Context context;
		private final long folderId;
		private final String sortOrder;
		private final String searchKeywords;
		private final long dateStart;
		private final long dateEnd;
		private final boolean hideCompleted;
		private final NotesLoadedListener listener;

		NotesLoadTask(Context context, long folderId, String sortOrder, String searchKeywords, long dateStart,
				long dateEnd, boolean hideCompleted, NotesLoadedListener listener) {
			// Keeps only the application context, so a running task holds no activity.
			this.context = context.getApplicationContext();
			this.folderId = folderId;
			this.sortOrder = sortOrder;
			this.searchKeywords = searchKeywords;
			this.dateStart = dateStart;
			this.dateEnd = dateEnd;
			this.hideCompleted = hideCompleted;
			this.listener = listener;
		}

		@Override
		protected List doInBackground(Object... params) {
			// Runs the instance loadNotes on the background thread; the flag is boxed to fit its
			// Boolean parameter.
			return new NoteHelper().loadNotes(context, folderId, sortOrder, searchKeywords, dateStart, dateEnd,
					Boolean.valueOf(hideCompleted));
		}

		@Override
		protected void onPostExecute(List notes) {
			// Runs on the main thread; the listener is skipped for a cancelled task.
			if (!isCancelled() && listener != null) {
				listener.onNotesLoaded(notes);
			}
		}
	}

	public static class CursorLoadTask extends AsyncTask<Object, Void, Cursor> {
		private final Context context;
		private final String[] projection;
		private final long noteId;
		private final CursorLoadedListener listener;

		CursorLoadTask(Context context, String[] projection, long noteId, CursorLoadedListener listener) {
			this.context = context.getApplicationContext();
			this.projection = projection;
			this.noteId = noteId;
			this.listener = listener;
		}

		@Override
		protected Cursor doInBackground(Object... params) {
			return context.getContentResolver().query(ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId),
					projection, null, null, null);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// The listener takes ownership of the cursor and must close it. When nobody receives
			// it, it is closed here through onCancelled.
			if (isCancelled() || listener == null) {
				onCancelled(cursor);
				return;
			}
			listener.onCursorLoaded(cursor);
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			// The query may return null, hence the check.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static NotesLoadTask loadNotes(Context context, long folderId, String sortOrder, String searchKeywords,
			long dateStart, long dateEnd, boolean hideCompleted, NotesLoadedListener listener) {
		NotesLoadTask task = new NotesLoadTask(context, folderId, sortOrder, searchKeywords, dateStart, dateEnd,
				hideCompleted, listener);
		// THREAD_POOL_EXECUTOR lets several loads run at once, for example a list load and a
		// calendar marker load, whereas execute would run them one after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	public static CursorLoadTask loadNoteCursor(Context context, String[] projection, long noteId,
			CursorLoadedListener listener) {
		CursorLoadTask task = new CursorLoadTask(context, projection, noteId, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * Loads the notes of a folder or built-in list on the calling thread. Search keywords, a date
	 * range (when dateEnd is set) and hideCompleted narrow any list.
	 */
	public List loadNotes(Context context, long folderId, String sortOrder, String searchKeywords, long dateStart,
			long dateEnd, Boolean hideCompleted) {
		// An empty list is returned, never null, both for an unhandled id and for a null cursor.
		List notes = new ArrayList();
		StringBuilder selection = new StringBuilder(LIVE_NOTES);
		List<String> args = new ArrayList<String>();
		long todayStart = DateUtils.getTodayStartMillis();
		long tomorrowStart = DateUtils.getTomorrowStartMillis();
		boolean shortList = false;

		// A real folder lists only its notes that are not in the trash.
		if (folderId >= 0) {
			selection.append(" AND notes.deleted = 0 AND notes.folder = ?");
			args.add(String.valueOf(folderId));
		} else if (folderId == RECENTLY_EDITED || folderId == DATE_RANGE
				|| folderId == RECENT_FIVE) {
			// These lists add no folder filter; they differ only through the caller's sort order
			// and date range, and RECENT_FIVE through the short-list limit.
			selection.append(" AND notes.deleted = 0");
		} else if (folderId == HIGH_PRIORITY_UNUSED) {
			selection.append(" AND notes.deleted = 0 AND " + HIGH_PRIORITY);
		} else if (folderId == SEARCH) {
			// like the search count of FolderQuery, deleted notes are found too
		} else if (folderId == TODAY) {
			// Planned from midnight today up to, but not including, midnight tomorrow.
			selection.append(" AND notes.deleted = 0 AND notes.planned_date >= ? AND notes.planned_date < ?");
			args.add(String.valueOf(todayStart));
			args.add(String.valueOf(tomorrowStart));
		} else if (folderId == TODAY_HIGH_PRIORITY) {
			// There is no lower bound, so overdue high-priority notes from earlier days are listed
			// too.
			selection.append(" AND notes.deleted = 0 AND " + HIGH_PRIORITY + " AND notes.planned_date < ?");
			args.add(String.valueOf(tomorrowStart));
		} else if (folderId == NEXT_TWO_DAYS) {
			selection.append(" AND notes.deleted = 0 AND notes.planned_date >= ? AND notes.planned_date < ?");
			args.add(String.valueOf(todayStart));
			// The length of today, as DateUtils measured it, is reused for tomorrow. With today at
			// 0 and tomorrow at 86,400,000, the end is 172,800,000, which covers today and
			// tomorrow.
			args.add(String.valueOf(tomorrowStart + (tomorrowStart - todayStart)));
		} else if (folderId == TRASH) {
			// The trash lists only rows flagged deleted; LIVE_NOTES still hides rows removed for
			// good in sync.
			selection.append(" AND notes.deleted = 1");
		} else {
			// Any other negative id, such as -1 or -11, gives no notes and runs no query.
			return notes;
		}
		// Marks the lists capped at SHORT_LIST_SIZE, which load one extra row so the loop can tell
		// when more exist.
		shortList = (folderId == RECENT_FIVE || folderId == TODAY || folderId == TODAY_HIGH_PRIORITY
				|| folderId == NEXT_TWO_DAYS);

		if (!TextUtils.isEmpty(searchKeywords)) {
			// Keywords match the title or the full text, not the preview. The same pattern is
			// bound twice, once per placeholder.
			selection.append(" AND (notes.title LIKE ? OR notes.textcontent LIKE ?)");
			args.add("%" + searchKeywords + "%");
			args.add("%" + searchKeywords + "%");
		}
		// A dateEnd of 0 means no range. Both ends are inclusive here, unlike the TODAY and
		// NEXT_TWO_DAYS bounds, and the range narrows those lists further.
		if (dateEnd != 0) {
			selection.append(" AND notes.planned_date >= ? AND notes.planned_date <= ?");
			args.add(String.valueOf(dateStart));
			args.add(String.valueOf(dateEnd));
		}
		// Null counts as false.
		if (hideCompleted != null && hideCompleted.booleanValue()) {
			selection.append(" AND notes.progress = 0");
		}

		// Without a sort order, the newest planned date comes first; a given sortOrder is used
		// exactly as passed.
		String sort = TextUtils.isEmpty(sortOrder) ? "notes.planned_date DESC" : sortOrder;
		if (shortList) {
			// The limit is appended to the sort string because this query overload takes no limit
			// argument; 5 + 1 gives LIMIT 6.
			sort += " LIMIT " + (SHORT_LIST_SIZE + 1);
		}

		Cursor cursor = context.getContentResolver().query(NoteUris.CONTENT_URI, LIST_PROJECTION,
				selection.toString(), args.toArray(new String[args.size()]), sort);
		if (cursor == null) {
			return notes;
		}
		try {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// On the sixth row of a short list, with five notes already added, a footer titled
				// notes_show_more takes that row's place and the loop ends. With exactly five
				// rows, no footer is added.
				if (shortList && notes.size() == SHORT_LIST_SIZE) {
					Note footer = new Note();
					footer.footer = true;
					footer.title = context.getString(R.string.notes_show_more);
					notes.add(footer);
					break;
				}
				Note note = new Note();
				note.id = cursor.getLong(0);
				// Null text becomes an empty string and a null folder becomes -1, matching the
				// Note defaults.
				note.title = cursor.isNull(1) ? "" : cursor.getString(1);
				note.preview = cursor.isNull(2) ? "" : cursor.getString(2);
				note.folder = cursor.isNull(3) ? -1 : cursor.getLong(3);
				note.priority = cursor.getInt(4);
				note.progress = cursor.getInt(5);
				note.plannedDate = cursor.isNull(6) ? null : Long.valueOf(cursor.getLong(6));
				note.editedDate = cursor.getLong(7);
				// The stored colour name is resolved to a colour int. A null or empty name gives
				// 0; other names go through ColorResolver with Grey as the fallback resource.
				note.color = TextUtils.isEmpty(cursor.getString(8)) ? 0
						: ColorResolver.getNamedColor(context, cursor.getString(8), R.color.Grey);
				// Only a stored 1 counts as deleted.
				note.deleted = cursor.getInt(9) == 1;
				note.reminderDate = cursor.isNull(10) ? null : Long.valueOf(cursor.getLong(10));
				notes.add(note);
			}
		} finally {
			// Closed in finally, so an exception inside the loop still releases the cursor.
			cursor.close();
		}
		return notes;
	}

	private static Uri noteUri(long id) {
		return ContentUris.withAppendedId(NoteUris.CONTENT_URI, id);
	}

	/**
	 * Deletes a note for good, or moves it to the trash keeping its folder's title, icon and
	 * archive flag for a later restore.
	 */
	public static void deleteNote(Context context, long id, long folder, CursorCache cursorCache, Boolean permanently) {
		ContentResolver cr = context.getContentResolver();
		// A null permanently counts as false and moves the note to the trash.
		if (permanently != null && permanently.booleanValue()) {
			// The row is removed outright, and no restore values are kept.
			cr.delete(noteUri(id), null, null);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		// A negative folder, such as the -1 confirmDeleteNote passes for a note without a folder,
		// skips the lookup and stores no restore columns.
		if (folder >= 0) {
			Cursor c = cr.query(ContentUris.withAppendedId(FolderUris.CONTENT_URI, folder),
					new String[] { "title", "icon", "isarchive" }, null, null, null);
			try {
				if (c != null && c.moveToFirst()) {
					values.put("restore_folder_title", c.getString(0));
					values.put("restore_folder_icon", c.getInt(1));
					values.put("restore_folder_isarchive", c.getInt(2));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// The folder link is dropped; restoreNoteToFolder later picks a folder from the restore
		// columns instead.
		values.putNull("folder");
		cr.update(noteUri(id), values, null, null);
	}

	/**
	 * A note in the trash is deleted for good; any other note goes to the trash. The activity
	 * finishes afterwards when finishActivity is set.
	 */
	public static void confirmDeleteNote(final Context context, final Uri noteUri, final boolean finishActivity) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.dialog_delete_note_msg)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The id is the URI's last segment, so noteUri must end in a numeric id.
						long id = ContentUris.parseId(noteUri);
						Cursor c = context.getContentResolver().query(noteUri, new String[] { "deleted", "folder" },
								null, null, null);
						try {
							// The row's current deleted flag chooses the mode: 1 means the note is
							// already in the trash and is removed for good; 0 moves it there.
							if (c != null && c.moveToFirst()) {
								deleteNote(context, id, c.isNull(1) ? -1 : c.getLong(1), null,
										Boolean.valueOf(c.getInt(0) == 1));
							}
						} finally {
							if (c != null) {
								c.close();
							}
						}
						// The dialog closes, and the activity finishes if asked, even when the
						// query found no row.
						dialog.dismiss();
						// finishActivity requires the context to be an Activity, or the cast
						// throws.
						if (finishActivity) {
							((Activity) context).finish();
						}
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.create().show();
	}

	/**
	 * Deletes every note the selection matches for good, one by one.
	 */
	public static void confirmDeleteNotes(final Context context, final String selection, final String[] selectionArgs,
			final boolean finishActivity) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.dialog_delete_notes_msg)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ContentResolver cr = context.getContentResolver();
						// All ids are collected and the cursor closed before anything is deleted,
						// so no row is removed while the result is still open.
						Cursor c = cr.query(NoteUris.CONTENT_URI, new String[] { "_id" }, selection, selectionArgs, null);
						List<Long> ids = new ArrayList<Long>();
						try {
							for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
								ids.add(c.getLong(0));
							}
						} finally {
							c.close();
						}
						for (Long id : ids) {
							// Each row is deleted through its own URI rather than in one delete
							// with the selection.
							cr.delete(noteUri(id), null, null);
						}
						dialog.dismiss();
						if (finishActivity) {
							((Activity) context).finish();
						}
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.create().show();
	}

	public static void confirmCompleteNotes(final Context context, final List notes) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.dialog_complete_notes_msg)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A null list does nothing. Header and footer rows and notes already at
						// progress 1 are skipped, and each remaining note gets its own update.
						for (int i = 0; notes != null && i < notes.size(); i++) {
							Note note = (Note) notes.get(i);
							if (!note.isHeader() && !note.isFooter() && note.getProgress() != 1) {
								markNoteCompleted(context, note.getId());
							}
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.create().show();
	}

	public static void confirmRestoreNotes(final Context context, final List notes) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.dialog_restore_notes_msg)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; notes != null && i < notes.size(); i++) {
							Note note = (Note) notes.get(i);
							// Only rows flagged deleted are restored. A trashed note's folder
							// column is null, which loadNotes reads as -1, so findRestoreFolder
							// then looks up the folder by its kept title.
							if (!note.isHeader() && !note.isFooter() && note.isDeleted()) {
								restoreNoteToFolder(context, note.getId(), note.getFolder());
							}
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.create().show();
	}

	/**
	 * The folder kept on a trashed note: the folder itself if it still exists, else one of the
	 * same title and archive flag, else a new folder made from the kept title and icon.
	 */
	private static long findRestoreFolder(Context context, long folder, String title, int icon, int isArchive) {
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		// An existing folder id wins as long as its row still exists.
		if (folder >= 0) {
			c = cr.query(ContentUris.withAppendedId(FolderUris.CONTENT_URI, folder), new String[] { "_id" }, null, null, null);
		} else {
			// Otherwise the first live folder with the same title and archive flag is used; a null
			// title is searched as the empty string.
			c = cr.query(FolderUris.CONTENT_URI, new String[] { "_id" },
					"title = ? AND isarchive = ? AND ((sync_deleted_permanently is null) OR (sync_deleted_permanently = 0))",
					new String[] { title == null ? "" : title, String.valueOf(isArchive) }, null);
		}
		try {
			if (c != null && c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		ContentValues values = new ContentValues();
		// When nothing matched, a new folder is inserted, titled with the platform's untitled
		// string if no title was kept.
		values.put("title", title == null ? context.getString(android.R.string.untitled) : title);
		values.put("icon", icon);
		values.put("isarchive", isArchive);
		Uri uri = cr.insert(FolderUris.CONTENT_URI, values);
		// -1 when the insert returns no URI.
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	/**
	 * Takes a note out of the trash into its former folder. Returns true when the note was
	 * restored.
	 */
	public static boolean restoreNoteToFolder(Context context, long id, long folder) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(noteUri(id), new String[] { "restore_folder_title", "restore_folder_icon",
				"restore_folder_isarchive" }, null, null, null);
		long folderId;
		try {
			// A missing note returns false before any folder is searched for or created.
			if (c == null || !c.moveToFirst()) {
				return false;
			}
			// Runs while the cursor is open because it needs the restore columns; finally closes
			// the cursor on every path, the early return included.
			folderId = findRestoreFolder(context, folder, c.getString(0), c.getInt(1), c.getInt(2));
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Stops before the update if no folder could be found or made.
		if (folderId < 0) {
			return false;
		}
		ContentValues values = new ContentValues();
		// The restore columns are reset once used; the archive flag goes back to 0 rather than
		// null.
		values.put("deleted", 0);
		values.put("folder", folderId);
		values.putNull("restore_folder_title");
		values.putNull("restore_folder_icon");
		values.put("restore_folder_isarchive", 0);
		// True only when exactly one row was updated.
		return cr.update(noteUri(id), values, null, null) == 1;
	}

	/**
	 * Copies the note the cursor stands on into a new note of its folder (for a trashed note, its
	 * former folder). Returns true when the copy was made.
	 */
	public static boolean restoreNote(Context context, Cursor noteCursor, CursorCache cursorCache) {
		// The cursor must stand on a row; a cursor before the first row or after the last returns
		// false.
		if (noteCursor == null || noteCursor.isBeforeFirst() || noteCursor.isAfterLast()) {
			return false;
		}
		long id = noteCursor.getLong(noteCursor.getColumnIndex("_id"));
		// The cache key includes the id, so each note gets its own cached query.
		Cursor c = cursorCache.getManagedQuery("restoreNote" + id, noteUri(id), new String[] { "title", "textcontent",
				"textcontent_markup", "priority", "planned_date", "background_color", "folder", "restore_folder_title",
				"restore_folder_icon", "restore_folder_isarchive" }, null, null, null);
		if (c == null || !c.moveToFirst()) {
			return false;
		}
		// Same folder search as restoreNoteToFolder; for a trashed note the folder is null and the
		// kept title decides.
		long folderId = findRestoreFolder(context, c.isNull(6) ? -1 : c.getLong(6), c.getString(7), c.getInt(8),
				c.getInt(9));
		ContentValues values = new ContentValues();
		values.put("title", c.getString(0));
		values.put("textcontent", c.getString(1));
		values.put("textcontent_markup", c.getString(2));
		values.put("priority", c.getInt(3));
		// The copy always starts open, at progress 0, whatever the source's progress; the source
		// row is not changed.
		values.put("progress", 0);
		if (c.isNull(4)) {
			values.putNull("planned_date");
		} else {
			values.put("planned_date", c.getLong(4));
		}
		values.put("background_color", c.getString(5));
		values.put("folder", folderId);
		return context.getContentResolver().insert(NoteUris.CONTENT_URI, values) != null;
	}

	/**
	 * Moves the note the cursor stands on to the trash, as DeleteNote does for the sync.
	 */
	public static void deleteNoteFromCursor(Context context, Cursor noteCursor, CursorCache cursorCache,
			boolean permanently) {
		// Closed cursors and cursors off a row are ignored before DeleteNote reads the row.
		if (noteCursor == null || noteCursor.isClosed() || noteCursor.isBeforeFirst() || noteCursor.isAfterLast()) {
			return;
		}
		DeleteNote.deleteNoteFromCursor(context, noteCursor, null, permanently);
	}

	public static void shareNote(Context context, long id) {
		// Only the title and the full text are shared, and the title serves as both the subject
		// and the chooser title.
		Cursor c = context.getContentResolver().query(noteUri(id), new String[] { "title", "textcontent" }, null, null, null);
		try {
			if (c == null || !c.moveToFirst()) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, c.getString(0));
			intent.putExtra(Intent.EXTRA_TEXT, c.getString(1));
			Intent chooser = Intent.createChooser(intent, c.getString(0));
			// Same rule as ActivityLauncher.start: outside an Activity, the chooser needs a new
			// task.
			if (!(context instanceof Activity)) {
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(chooser);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void markNoteCompleted(Context context, long id) {
		ContentValues values = new ContentValues();
		// Progress 1 is the value the completion dialog skips and the one hideCompleted filters
		// out, since that filter keeps only progress 0.
		values.put("progress", 1);
		context.getContentResolver().update(noteUri(id), values, null, null);
	}

	/**
	 * True when there is no note outside the trash.
	 */
	public static boolean isEmpty(Context context) {
		Cursor c = context.getContentResolver().query(NoteCount.CONTENT_URI, new String[] { "item_count" }, null, null, null);
		try {
			// A null cursor or a cursor with no row also counts as empty.
			return c == null || !c.moveToFirst() || c.getInt(0) == 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void setHasOneReminderSet(Context context) {
		// commit writes synchronously, so the flag is stored when this returns; nothing here
		// clears it again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_one_reminder_set", true).commit();
	}

	public static boolean hasOneReminderSet(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("has_one_reminder_set", false);
	}
}
