/*
 * Tests backup, restore, text-file import and export to a folder by opening each settings screen
 * from the start screen's drawer and using it as a user would. Folder picks are answered with a
 * tree URI from DiskDocuments, which serves real folders under a JUnit temporary folder.
 * DocumentsHost registers it with Robolectric's resolver so that the app's document calls reach
 * those files. Notes and folders are written and read through the app's own content provider URIs,
 * and contents() turns the whole store into sorted text, so a restore is checked by comparing that
 * text before and after. Two tests run as a device below Android 10 with shared storage, and
 * tearDown puts that state back.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.notes.ManageBackupFragment;
import contract.FolderUris;
import contract.NoteUris;
import contract.RemindersContract;

/**
 * Backups, restore, import of text files and export to a folder, from the app's start. The host
 * serves the folders the user picks from disk through a documents provider.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/** The host's part: a documents provider serving the folders on disk that the user picks. */
	public static class DiskDocuments extends DocumentsProvider {
		/**
		 * Must match the authority given in setUp and the one built into tree URIs; otherwise the
		 * app's document calls would find no provider.
		 */
		static final String AUTHORITY = "com.beldetor.qnotelistfree.test.documents";

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor queryRoots(String[] projection) {
			// No roots are ever listed; the app reaches folders only through tree URIs from
			// tree().
			return new MatrixCursor(projection != null ? projection : new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
		}

		@Override
		public Cursor queryDocument(String documentId, String[] projection) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Every document id is a plain file path, so the id alone is enough to find the file
			// again without any lookup table.
			row(cursor, new File(documentId));
			return cursor;
		}

		@Override
		public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			File[] files = new File(parentId).listFiles();
			// listFiles returns null for a path that is not a directory or cannot be read, and the
			// cursor then has no rows.
			if (files != null) for (File file : files) row(cursor, file);
			return cursor;
		}

		/**
		 * A missing file gives no row at all, so asking about a deleted document returns an empty
		 * cursor. Files are always reported as text/plain and writable, and folders as places new
		 * documents can be created; both can be deleted.
		 */
		static void row(MatrixCursor cursor, File file) {
			if (!file.exists()) return;
			boolean dir = file.isDirectory();
			cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath())
					.add(Document.COLUMN_DISPLAY_NAME, file.getName())
					.add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "text/plain")
					.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
							| (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE))
					.add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
		}

		/** As a device's storage provider: text gets its extension, a taken name a number. */
		@Override
		public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
			boolean dir = Document.MIME_TYPE_DIR.equals(mimeType);
			// For example, "Plan" becomes "Plan.txt", and a taken "Plan.txt" becomes "Plan
			// (1).txt" and then "Plan (2).txt". Each try rebuilds the name from the original, so
			// numbers never stack. A folder name "Backups" becomes "Backups (1)".
			String name = dir || displayName.endsWith(".txt") ? displayName : displayName + ".txt";
			File file = new File(parentId, name);
			for (int i = 1; file.exists(); i++) file = new File(parentId, name.replaceFirst("(\\.txt)?$", " (" + i + ")$1"));
			try {
				// Creating the file or folder here means the returned id already points at
				// something that exists, so the caller can open it for writing at once.
				if (dir ? !file.mkdir() : !file.createNewFile()) throw new FileNotFoundException(file.getPath());
			} catch (java.io.IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
			return file.getPath();
		}

		@Override
		public boolean isChildDocument(String parentId, String documentId) {
			// The trailing slash keeps a sibling such as /tmp/ab from counting as a child of
			// /tmp/a.
			return documentId.startsWith(parentId + "/");
		}

		@Override
		public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
				throws FileNotFoundException {
			// The mode string, such as "w" or "rwt", is turned into open flags, so writes go
			// straight to the file on disk.
			return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
		}

		static Uri tree(File folder) {
			// The folder's path becomes the tree's root document id, which matches the ids that
			// row() reports.
			return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getPath());
		}
	}

	/**
	 * The platform's binder side of the provider: Robolectric's resolver queries a provider in
	 * the old form, which DocumentsProvider refuses, so this hands each call on in the platform's.
	 */
	public static class DocumentsHost extends android.content.ContentProvider {
		/**
		 * Held for the host's whole life, and every call is handed to it once onCreate has
		 * attached it.
		 */
		final DiskDocuments documents = new DiskDocuments();

		@Override
		public boolean onCreate() {
			ProviderInfo info = new ProviderInfo();
			info.authority = DiskDocuments.AUTHORITY;
			info.exported = info.grantUriPermissions = true;
			info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
			// DocumentsProvider.attachInfo rejects a provider that is not exported, does not grant
			// URI permissions, or is not guarded by MANAGE_DOCUMENTS on both read and write. These
			// fields are therefore set before attaching.
			documents.attachInfo(getContext(), info);
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The Bundle overload is the form DocumentsProvider accepts, so selection and sort
			// order are dropped and it matches the URI itself.
			return documents.query(uri, projection, (android.os.Bundle) null, null);
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Document creation, deletion and similar DocumentsContract operations arrive as
			// provider calls, so this single method carries all of them.
			return documents.call(method, arg, extras);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return documents.openFile(uri, mode);
		}

		@Override
		public String getType(Uri uri) {
			return documents.getType(uri);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Insert, delete and update are never passed on; documents change only through call()
			// and openFile().
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Rule
	public TemporaryFolder disk = new TemporaryFolder();
	Context context;
	ContentResolver resolver;

	@Before
	public void setUp() {
		context = AppStart.host();
		resolver = context.getContentResolver();
		// The host must be registered before any test picks a folder, since every tree URI names
		// this authority.
		Robolectric.setupContentProvider(DocumentsHost.class, DiskDocuments.AUTHORITY);
		// AsyncTasks then run on the calling thread at once, so a backup or restore has finished
		// by the time the next line looks at its results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StartTest.returningUser("1");
	}

	@After
	public void tearDown() {
		// belowAndroid10 lowers the static SDK level, and this puts it back so a later test does
		// not also run as the older device.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		BillingClient.clearTestPurchases();
	}

	/** A device below Android 10 with its shared storage mounted and storage permitted. */
	void belowAndroid10(boolean permitted) {
		// Two of the tests need this setting so the app uses shared storage under the external
		// storage directory instead of a picked folder.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	long folder(String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		// The id is the last segment of the URI that the insert returns.
		return Long.parseLong(resolver.insert(FolderUris.CONTENT_URI, values).getLastPathSegment());
	}

	long note(long folder, String title, String text, String markup) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("textcontent", text);
		values.put("folder", folder);
		if (markup != null) values.put("textcontent_markup", markup);
		return Long.parseLong(resolver.insert(NoteUris.CONTENT_URI, values).getLastPathSegment());
	}

	/** Several folders and notes, one with markup and a reminder, one in the trash, and an empty folder. */
	void makeNotes() {
		long projects = folder("Projects");
		long home = folder("Home");
		folder("Empty");
		note(projects, "Plan", "first line\nsecond line", null);
		long marked = note(projects, "Marked", "bold text", "<b>bold</b> text");
		ContentValues reminder = new ContentValues();
		// The reminder points at the note with markup through that note's id, so restoring it also
		// checks that the link between note and reminder survives.
		reminder.put("note", marked);
		reminder.put("reminder_date", 1900000000000L);
		reminder.put("reminder_offset", 15);
		reminder.put("reminder_offset_unit", 1);
		reminder.put("reminder_offset_type", 1);
		resolver.insert(RemindersContract.CONTENT_URI, reminder);
		note(home, "Shopping", "milk", null);
		ContentValues trashed = new ContentValues();
		trashed.put("title", "Old list");
		// The trashed note gets no folder id, only the title of the folder it would go back to.
		trashed.put("deleted", 1);
		trashed.put("restore_folder_title", "Home");
		resolver.insert(NoteUris.CONTENT_URI, trashed);
	}

	/** Every folder, and every note with its folder, text, markup and reminders, in order. */
	String contents() {
		List<String> rows = new ArrayList<>();
		try (Cursor c = resolver.query(FolderUris.CONTENT_URI, new String[] {"title", "isarchive"}, null, null, null)) {
			while (c.moveToNext()) rows.add("folder " + c.getString(0) + " " + c.getInt(1));
		}
		try (Cursor c = resolver.query(NoteUris.CONTENT_URI, new String[] {"_id", "title", "textcontent",
				"textcontent_markup", "folder_title", "deleted", "restore_folder_title"}, null, null, null)) {
			while (c.moveToNext()) {
				// A note in no trash comes out like "note Shopping|milk|null|Home|0null". The
				// deleted flag and the restore folder title are joined with no separator, so the
				// trashed note ends in "|1Home".
				String row = "note " + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getInt(5) + c.getString(6);
				try (Cursor r = resolver.query(RemindersContract.CONTENT_URI, new String[] {"reminder_date", "reminder_offset"},
						"reminders.note = ?", new String[] {c.getString(0)}, null)) {
					while (r.moveToNext()) row += " reminder " + r.getLong(0) + "-" + r.getInt(1);
				}
				rows.add(row);
			}
		}
		// Sorting makes the text independent of row order and ids, both of which a restore can
		// change.
		Collections.sort(rows);
		return String.join("\n", rows);
	}

	/** Taps the settings entry with the key, from the drawer of the start screen. */
	ActivityController<? extends Activity> openSetting(String key) throws Exception {
		List<Activity> screens = AppStart.launch(null);
		Activity home = StartTest.last(screens), settings = null;
		ListView drawer = home.findViewById(R.id.drawer_list);
		// Drawer items are pressed one after another until one opens AppPreferencesActivity; an
		// item that starts nothing returns the start screen, and the loop moves to the next item.
		for (int i = 0; !(settings instanceof AppPreferencesActivity) && i < drawer.getAdapter().getCount(); i++)
			settings = AppStart.pressDrawerItem(screens, home, i);
		Preference entry = ((PreferenceFragmentCompat) ((AppCompatActivity) settings).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container)).findPreference(key);
		// The entry must be visible to the user, not merely present, because the user could not
		// tap a hidden entry.
		assertTrue(key, entry.isShown());
		entry.performClick();
		ShadowLooper.idleMainLooper();
		// The entry opens its screen through an intent, which is built and followed by hand so the
		// test keeps its controller and can drive the screen's lifecycle.
		Intent next = shadowOf(settings).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		AppStart.follow(screens, screen);
		return screen;
	}

	/** Presses the button or menu item, and picks the folder in the system's folder picker it opens. */
	void pick(ActivityController<? extends Activity> screen, int button, File folder) throws Exception {
		// The menu item exists only on the backup screen and must be visible there; any other id
		// is treated as a string resource whose text is on a button.
		if (button == R.id.menu_select_backup_folder) {
			assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(button).isVisible());
			shadowOf(screen.get()).clickMenuItem(button);
		} else AppStart.press(new ArrayList<>(), screen.get(), context.getString(button));
		Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// The picker covers the screen while it is open, so the screen is paused and stopped
		// before the result arrives and restarted and resumed afterwards. This is the order in
		// which a device delivers the result.
		screen.pause().stop();
		shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DiskDocuments.tree(folder)));
		screen.restart().resume();
		ShadowLooper.idleMainLooper();
	}

	static ListView backups(ActivityController<? extends Activity> screen) {
		return screen.get().findViewById(android.R.id.list);
	}

	static AlertDialog tapBackup(ActivityController<? extends Activity> screen, int position) {
		ListView list = backups(screen);
		// The position is also passed as the item id.
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static ManageBackupFragment backupList(ActivityController<? extends Activity> screen) {
		return (ManageBackupFragment) ((AppCompatActivity) screen.get()).getSupportFragmentManager()
				.findFragmentById(R.id.backup_fragment_container);
	}

	@Test
	public void backupIsListedAndRestoredWithItsSummary() throws Exception {
		makeNotes();
		String before = contents();
		ActivityController<? extends Activity> screen = openSetting("preference_sd_backup");
		File documents = disk.newFolder("Documents");
		pick(screen, R.string.backup_browse_label, documents);
		assertEquals(0, backups(screen).getCount());
		shadowOf(screen.get()).clickMenuItem(R.id.trigger_backup);
		ShadowLooper.idleMainLooper();
		String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		assertEquals(today, backups(screen).getItemAtPosition(0));
		assertTrue(new File(documents, "notelist_backups/" + today + "/summary.txt").exists());

		resolver.delete(NoteUris.CONTENT_URI, "notes.title = ?", new String[] {"Plan"});
		ContentValues edit = new ContentValues();
		edit.put("textcontent", "bread");
		resolver.update(NoteUris.CONTENT_URI, edit, "notes.title = ?", new String[] {"Shopping"});
		note(folder("Later"), "New", "after the backup", null);
		AlertDialog summary = tapBackup(screen, 0);
		String text = shadowOf(summary).getMessage().toString();
		// The summary still shows the backup as taken, with the four notes makeNotes inserted (the
		// trashed one included), not the state after the deletion, the edit and the new note made
		// since.
		assertTrue(text, text.startsWith("Version: 9\nDate: ") && text.endsWith("Folders: 8\nNotes: 4\n"));
		press(summary);
		// Accepting the summary opens a second confirmation, and accepting that one runs the
		// restore.
		press((AlertDialog) ShadowDialog.getLatestDialog());
		// The restore must bring back the deleted note and the old text, and remove the folder and
		// note added after the backup.
		assertEquals(before, contents());
	}

	@Test
	public void folderChoicesAndRefusedRestores() throws Exception {
		makeNotes();
		ActivityController<? extends Activity> screen = openSetting("preference_sd_backup");
		File holding = disk.newFolder("Holding");
		// A folder that itself holds a summary.txt looks like a single backup, not a folder of
		// backups, so the app refuses it with a dialog and lists nothing.
		assertTrue(new File(holding, "summary.txt").createNewFile());
		pick(screen, R.string.backup_browse_label, holding);
		assertEquals(context.getString(R.string.directory_contains_summary),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.empty).getVisibility());

		File old = new File(disk.newFolder("Old"), "beldetor.notelist");
		File newer = new File(old, "2030-01-01");
		assertTrue(newer.mkdirs());
		// This is the layout of a backup below Android 10, with a version newer than this one, so
		// it is listed but cannot be restored.
		Files.write(new File(newer, "summary").toPath(), "version:10\nfolders:0\nnotes:0\n".getBytes());
		pick(screen, R.string.backup_browse_label, old.getParentFile());
		assertEquals("2030-01-01", backups(screen).getItemAtPosition(0));
		String before = contents();
		press(tapBackup(screen, 0));
		press((AlertDialog) ShadowDialog.getLatestDialog());
		// The refused restore shows a toast and leaves the notes exactly as they were.
		assertEquals(context.getString(R.string.error_invalid_backup), ShadowToast.getTextOfLatestToast());
		assertEquals(before, contents());

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("preference_google_drive_sync_account", "user@example.com").commit();
		// With a sync account set, the restore is refused straight after the summary, so one press
		// is enough to reach the toast.
		press(tapBackup(screen, 0));
		assertEquals(context.getString(R.string.synchronized_notes_cannot_be_restored), ShadowToast.getTextOfLatestToast());

		assertEquals(View.GONE, screen.get().findViewById(R.id.browse_backup_error_parent).getVisibility());
		// The error panel is hidden, so the menu item is used to pick another folder, which holds
		// no backups.
		pick(screen, R.id.menu_select_backup_folder, disk.newFolder("Fresh"));
		assertEquals(0, backups(screen).getCount());
	}

	@Test
	public void belowAndroid10BackupIsListedRestoredAndDeleted() throws Exception {
		belowAndroid10(true);
		makeNotes();
		String before = contents();
		ActivityController<? extends Activity> screen = openSetting("preference_sd_backup");
		shadowOf(screen.get()).clickMenuItem(R.id.trigger_backup);
		ShadowLooper.idleMainLooper();
		String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		File backup = new File(Environment.getExternalStorageDirectory(), "Backup/beldetor.notelist/" + today);
		// Below Android 10 the backup goes straight to shared storage with no folder picker, under
		// a folder named after the day.
		assertTrue(new File(backup, "summary").exists());
		assertEquals(today, backups(screen).getItemAtPosition(0));
		resolver.delete(NoteUris.CONTENT_URI, "notes.title = ?", new String[] {"Marked"});
		AlertDialog summary = tapBackup(screen, 0);
		assertTrue(shadowOf(summary).getMessage().toString().endsWith("Notes: 4\n"));
		press(summary);
		press((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(before, contents());

		View item = backups(screen).getChildAt(0);
		// The context menu item is given its list position directly, as long-pressing the first
		// backup would do.
		backupList(screen).onContextItemSelected(new RoboMenuItem(R.id.delete_backup) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(item, 0, 0);
			}
		});
		press((AlertDialog) ShadowDialog.getLatestDialog());
		// The confirmed delete removes the backup's folder on disk and its entry in the list.
		assertTrue(!backup.exists());
		assertEquals(0, backups(screen).getCount());
	}

	@Test
	public void belowAndroid10StorageIsAskedForAndARefusalClosesTheScreen() throws Exception {
		belowAndroid10(false);
		Activity screen = openSetting("preference_sd_backup").get();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
		// Denying both permissions closes the backup screen, since without storage it has nothing
		// to show.
		screen.onRequestPermissionsResult(3, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertTrue(screen.isFinishing());
	}

	@Test
	public void textFilesAreImportedIntoTheChosenFolder() throws Exception {
		belowAndroid10(true);
		// Recorded before the screen opens, and tearDown clears it so no other test runs with it.
		BillingClient.recordTestPurchase("upgrade_all_pro_features");
		long home = folder("Home");
		ActivityController<? extends Activity> screen = openSetting("preference_import_folder");
		assertTrue(screen.get() instanceof ImportFolderActivity);
		// The first press creates the Import folder in shared storage, and the files are written
		// into it afterwards.
		AppStart.press(new ArrayList<>(), screen.get(), context.getString(R.string.pref_import_folder));
		File inbox = new File(Environment.getExternalStorageDirectory(), "Import");
		assertTrue(inbox.isDirectory());
		Files.write(new File(inbox, "Groceries.txt").toPath(), "eggs\nflour".getBytes());
		Files.write(new File(inbox, "Call.TXT").toPath(), "the bank".getBytes());
		Files.write(new File(inbox, "photo.jpg").toPath(), new byte[] {1, 2});
		Spinner folders = screen.get().findViewById(R.id.spinnerFolder);
		// The spinner's item ids are folder ids, so the Home folder is chosen by its id, whatever
		// position it has.
		for (int i = 0; i < folders.getCount(); i++) if (folders.getItemIdAtPosition(i) == home) folders.setSelection(i);
		AppStart.press(new ArrayList<>(), screen.get(), context.getString(R.string.pref_import_folder));
		assertEquals("2 note(s) imported", ShadowToast.getTextOfLatestToast());
		// Only the two text files become notes, whatever the case of their extension, and the
		// image is skipped. Each note takes its file name without the extension as its title and
		// goes into Home.
		assertTrue(contents(), contents().endsWith("note Call|the bank||Home|0null\nnote Groceries|eggs\nflour||Home|0null"));
	}

	@Test
	public void notesAreExportedToTheChosenFolder() throws Exception {
		makeNotes();
		ActivityController<? extends Activity> screen = openSetting("preference_export_to_folder");
		File documents = disk.newFolder("Documents");
		pick(screen, R.string.export_to_folder_choose, documents);
		assertEquals(context.getString(R.string.export_to_folder_success),
				((TextView) screen.get().findViewById(R.id.export_to_folder_status)).getText().toString());
		// The export goes into a folder named after the day inside the picked folder, with one
		// file for each exported note.
		File[] files = new File(documents, "Notelist export " + DateFormat.format("yyyy-MM-dd", new Date())).listFiles();
		List<String> texts = new ArrayList<>();
		for (File file : files) texts.add(new String(Files.readAllBytes(file.toPath())));
		// Sorting by content makes the checks independent of the order in which files are listed.
		Collections.sort(texts);
		assertEquals(4, texts.size());
		assertTrue(texts.toString(), texts.get(0).contains("Marked") && texts.get(0).contains("bold text"));
	}
}
