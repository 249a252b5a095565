/*
 * Runs the app's Google Drive sync end to end on Robolectric against a DriveStubServer. Sync is
 * set up through the setup screen, the queued manual sync job is run by reflection, and both the
 * server's stored files and the app's provider rows are checked. Two devices are simulated in one
 * process by swapping the app's database file and default preferences between named copies. Status
 * broadcasts from every sync run are collected in order, so assertions on that list check the
 * whole sequence of runs. Each test starts a fresh server, clears JobIntentService's enqueuer map,
 * and closes the server afterwards.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beldetor.qnotelistfree.background.NotelistManualSyncBackgroundService;
import com.beldetor.qnotelistfree.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.ArrayList;
import java.util.List;

import app.drivesync.SyncStatus;
import app.notes.DeleteNote;
import com.beldetor.qnotelistfree.provider.DataProvider;
import contract.FolderUris;
import contract.NoteUris;
import contract.RemindersContract;
import drivestub.DriveStubServer;

/** Drive sync from the app's start against the loopback Drive stand-in (stubs/drivestub). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriveSyncTest.HostSyncStatus.class)
public class DriveSyncTest {

	/** The host's part: a device's content service takes sync status listeners (Robolectric's has none). */
	@Implements(ContentResolver.class)
	public static class HostSyncStatus extends ShadowContentResolver {
		/**
		 * The callback itself is returned as the handle, and no status change is ever delivered to
		 * it.
		 */
		@Implementation
		protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
			return callback;
		}

		/**
		 * Removal does nothing, because adding registered nothing.
		 */
		@Implementation
		protected static void removeStatusChangeListener(Object handle) {
		}
	}

	/**
	 * Authority of the app's provider; paired with the sync account it reads the syncable and
	 * automatic-sync flags.
	 */
	static final String AUTHORITY = "com.beldetor.qnotelistfree.provider.DataProvider";
	/**
	 * Server of the current test. Its root URL is written into each simulated device's
	 * preferences.
	 */
	DriveStubServer drive;
	/**
	 * Preference snapshots keyed by the name a device's database copy was saved under;
	 * switchDevice fills it and reads it back.
	 */
	final Map<String, Map<String, ?>> devices = new HashMap<>();
	Context context;
	SharedPreferences prefs;
	/**
	 * Status value of each manual sync broadcast in arrival order, or -1 when a broadcast lacks
	 * the extra.
	 */
	final List<Integer> statuses = new ArrayList<>();

	@Before
	public void startDrive() throws Exception {
		// Started before newDevice, which needs its root URL.
		drive = DriveStubServer.start(0);
		// the host's part: one job scheduler per process, not the one of an earlier test's application
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((Map<?, ?>) enqueuers.get(null)).clear();
		context = AppStart.host();
		// Runs after context is set, since the returning-user setup writes the host's preferences.
		newDevice();
		// LocalBroadcastManager posts deliveries to the main looper, so statuses only grow when a
		// test idles it.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				statuses.add(intent.getIntExtra("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_STATUS", -1));
			}
		}, new IntentFilter("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_BROADCAST"));
	}

	/** A returning user whose app reaches Drive at the stand-in. */
	void newDevice() {
		prefs = StartTest.returningUser("1");
		// Committed at once, so the next launch and every sync read this root URL.
		prefs.edit().putString("preference_google_drive_sync_root_url", drive.rootUrl()).commit();
	}

	@After
	public void stopDrive() {
		drive.close();
	}

	/** The host's part: runs the queued manual sync job (JobIntentService work is only queued here). */
	void runQueuedSync() throws Exception {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// Fails when no manual sync was enqueued since the last call.
		assertNotNull("no sync job queued", scheduler.getPendingJob(1002));
		// Cancelling the job makes the next call need a fresh enqueue.
		scheduler.cancel(1002);
		// Only onCreate is run; the work is invoked directly below instead of through the
		// scheduler.
		NotelistManualSyncBackgroundService service = Robolectric.buildService(NotelistManualSyncBackgroundService.class).create().get();
		Method work = NotelistManualSyncBackgroundService.class.getDeclaredMethod("onHandleWork", Intent.class);
		work.setAccessible(true);
		work.invoke(service, new Intent("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC"));
		// Delivers the status broadcasts the run sent, so statuses is up to date when the call
		// returns.
		ShadowLooper.idleMainLooper();
	}

	/** Turns sync on from the toolbar's sync button, as a user does on a device with no Google account. */
	Activity turnSyncOn(List<Activity> screens, String account) throws Exception {
		// With no account set, the sync button must open the setup screen instead of starting a
		// sync.
		Activity setup = pressSync(screens, StartTest.last(screens));
		assertTrue(setup instanceof SetupGoogleDriveSynchronizationActivity);
		((EditText) setup.findViewById(R.id.setup_drive_sync_account_name)).setText(account);
		return waitForDrive(AppStart.press(screens, setup, setup.getString(R.string.setup_drive_sync_enable)));
	}

	/** Waits until the setup screen has read the Drive's counts (its own background task). */
	Activity waitForDrive(Activity setup) throws Exception {
		String reading = setup.getString(R.string.setup_drive_sync_fetching);
		// Polls up to 200 times at 50 ms, about 10 s, while the fetching text is shown; after that
		// the screen is returned anyway and later assertions decide.
		for (int i = 0; i < 200 && AppStart.describe(setup).contains(reading); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return setup;
	}

	/** Presses the toolbar's sync button and follows the screen it opens, if any. */
	Activity pressSync(List<Activity> screens, Activity activity) throws Exception {
		// clickMenuItem returns false when the menu has no such item, which fails the test.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_sync));
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null) return activity;
		// The intent here is explicit, so no type resolution is needed, unlike click in the
		// calendar tests.
		return AppStart.follow(screens, Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup());
	}

	/** A new note in the first folder, saved through the app's provider as the editor saves it. */
	Uri addNote(String title, String text) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("textcontent", text);
		// folderId gives -1 when no folder has that title, so the note would then carry folder -1.
		v.put("folder", folderId("Personal"));
		return context.getContentResolver().insert(NoteUris.CONTENT_URI, v);
	}

	Uri noteUri(String title) {
		try (Cursor c = context.getContentResolver().query(NoteUris.CONTENT_URI, new String[] {"_id"}, "notes.title = ?",
				new String[] {title}, null)) {
			// Uses the first note with the title and fails when none has it.
			assertTrue(title, c.moveToFirst());
			return ContentUris.withAppendedId(NoteUris.CONTENT_URI, c.getLong(0));
		}
	}

	long folderId(String title) {
		try (Cursor c = context.getContentResolver().query(FolderUris.CONTENT_URI, new String[] {"_id"}, "title = ?",
				new String[] {title}, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	/** Note titles mapped to their text, trashed ones marked. */
	Map<String, String> notes() {
		// Sorted by title so the map's text is stable, for example "{Books=a novel, Shopping=milk,
		// bread}". Rows marked permanently deleted for sync are left out, trashed ones are kept
		// with a suffix, and a repeated title keeps the last row read.
		Map<String, String> notes = new TreeMap<>();
		try (Cursor c = context.getContentResolver().query(NoteUris.CONTENT_URI, new String[] {"title", "textcontent", "deleted"},
				"notes.sync_deleted_permanently IS NULL", null, null)) {
			while (c.moveToNext()) notes.put(c.getString(0), c.getString(1) + (c.getInt(2) == 1 ? " (trash)" : ""));
		}
		return notes;
	}

	/** Switches the app's data set (database and preferences) to another device's, keeping this one's under a name. */
	void switchDevice(String keepAs, String restore) throws Exception {
		// The provider's database helper is closed first, so the file is not held open while it is
		// copied and deleted.
		try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(NoteUris.CONTENT_URI)) {
			Field helper = DataProvider.class.getDeclaredField("dbHelper");
			helper.setAccessible(true);
			((SQLiteOpenHelper) helper.get(client.getLocalContentProvider())).close();
		}
		File db = context.getDatabasePath("qnotelistfree.db");
		// The current database is saved next to it under keepAs, replacing any earlier copy of
		// that name.
		Files.copy(db.toPath(), new File(db.getParent(), keepAs).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A copy of all preference values is kept, since they are cleared next.
		devices.put(keepAs, new HashMap<>(prefs.getAll()));
		// Deleting the file leaves an empty data set unless a saved copy is restored below.
		db.delete();
		SharedPreferences.Editor editor = prefs.edit().clear();
		if (restore != null) {
			Files.copy(new File(db.getParent(), restore).toPath(), db.toPath());
			// Only String, Boolean, Integer and Long values are written back; values of any other
			// type are dropped.
			for (Map.Entry<String, ?> e : devices.get(restore).entrySet()) {
				Object v = e.getValue();
				if (v instanceof String) editor.putString(e.getKey(), (String) v);
				else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
				else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
				else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
			}
		}
		editor.commit();
		// A new device gets the returning-user preferences and the server's root URL again, as in
		// startDrive.
		if (restore == null) newDevice();
	}

	@Test
	public void turningSyncOnUploadsAndShowsTheDrive() throws Exception {
		addNote("Shopping", "milk");
		// a note in the trash has no folder; the push once failed on it
		addNote("Old", "gone");
		try (Cursor c = context.getContentResolver().query(noteUri("Old"), new String[] {"_id", "folder"}, null, null, null)) {
			c.moveToFirst();
			DeleteNote.deleteNoteFromCursor(context, c, null, false);
		}
		List<Activity> screens = AppStart.launch(null);
		Activity setup = turnSyncOn(screens, "user@example.com");
		assertEquals("user@example.com", SyncStatus.getSyncAccount(context));
		Account account = new Account("NotelistSync", "notelist.beldetor.com");
		// The app registers its own sync account as syncable (1) with automatic sync on.
		assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));

		runQueuedSync();
		// One run broadcasts 1 and then 0.
		assertEquals(Arrays.asList(1, 0), statuses);
		assertEquals(5, drive.contentsIn("folders").size());
		// Both notes reach the server, the trashed one included.
		assertEquals(2, drive.contentsIn("notes").size());
		assertTrue(new String(drive.contentsIn("qnotelistfree").get("version")).startsWith("version:10"));

		// back on the setup screen: the last sync and the Drive's counts
		setup = waitForDrive(AppStart.follow(screens, Robolectric.buildActivity(SetupGoogleDriveSynchronizationActivity.class, setup.getIntent()).setup()));
		String counts = context.getString(R.string.setup_drive_sync_stats, 2, 5, "");
		// The stats line is formatted with 2 notes and 5 folders and compared only up to its '(',
		// since the rest of the shown text differs.
		assertTrue(AppStart.describe(setup), AppStart.describe(setup).contains(counts.substring(0, counts.indexOf('('))));
		assertTrue(!"never".equals(SyncStatus.getLastSuccessfulSyncText(context, false)));
		assertTrue(AppStart.describe(setup).contains(context.getString(R.string.setup_drive_sync_status, "user@example.com",
				SyncStatus.getLastSuccessfulSyncText(context, false))));
	}

	@Test
	public void notesEditsAndDeletionsTravelBetweenTwoDevices() throws Exception {
		// device A writes two notes and syncs them up
		List<Activity> screens = AppStart.launch(null);
		Activity home = StartTest.last(screens);
		turnSyncOn(screens, "user@example.com");
		runQueuedSync();
		addNote("Shopping", "milk");
		addNote("Trip", "tickets");
		pressSync(screens, home);
		runQueuedSync();
		Map<String, String> onA = notes();

		// device B, a fresh data set with the same account, gets them; it edits one and deletes the other
		switchDevice("deviceA", null);
		screens = AppStart.launch(null);
		home = StartTest.last(screens);
		turnSyncOn(screens, "user@example.com");
		runQueuedSync();
		// After its first sync, B holds exactly what A had.
		assertEquals(onA, notes());
		ContentValues edit = new ContentValues();
		edit.put("textcontent", "milk, bread");
		context.getContentResolver().update(noteUri("Shopping"), edit, null, null);
		context.getContentResolver().delete(noteUri("Trip"), null, null);
		pressSync(screens, home);
		runQueuedSync();
		Map<String, String> onB = notes();
		// After the sync, B lists only the edited note, and the server keeps a single note file.
		assertEquals(Collections.singleton("Shopping"), onB.keySet());
		assertEquals(1, drive.contentsIn("notes").size());

		// back on device A the next sync brings the edit and the deletion from the change list; A adds a note
		switchDevice("deviceB", "deviceA");
		screens = AppStart.launch(null);
		pressSync(screens, StartTest.last(screens));
		runQueuedSync();
		assertEquals("milk, bread", notes().get("Shopping"));
		// The deletion arrives on A as a note in the trash, not as a removed row.
		assertEquals("tickets (trash)", notes().get("Trip"));
		addNote("Books", "a novel");
		pressSync(screens, StartTest.last(screens));
		runQueuedSync();

		switchDevice("deviceA", "deviceB");
		screens = AppStart.launch(null);
		pressSync(screens, StartTest.last(screens));
		runQueuedSync();
		// B picks up A's new note, and the deleted note no longer appears at all.
		assertEquals("{Books=a novel, Shopping=milk, bread}", notes().toString());
		// Seven sync runs, each broadcasting 1 then 0: two on A, two on B, two back on A, and one
		// on B.
		assertEquals(Arrays.asList(1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0), statuses);
	}

	@Test
	public void aNewerLocalNoteKeepsItsRemindersOverTheDrivesCopy() throws Exception {
		List<Activity> screens = AppStart.launch(null);
		Activity home = StartTest.last(screens);
		turnSyncOn(screens, "user@example.com");
		runQueuedSync();
		long later = System.currentTimeMillis() + 86400000L;
		// Uses the calendar test's helper to get a note with a reminder one day ahead.
		long id = CalendarAndRemindersTest.insertNote("Call", later);
		pressSync(screens, home);
		runQueuedSync();

		// device B gets the note and edits it
		switchDevice("deviceA", null);
		screens = AppStart.launch(null);
		home = StartTest.last(screens);
		turnSyncOn(screens, "user@example.com");
		runQueuedSync();
		ContentValues edit = new ContentValues();
		edit.put("textcontent", "about the trip");
		context.getContentResolver().update(noteUri("Call"), edit, null, null);
		pressSync(screens, home);
		runQueuedSync();

		// device A then moves its reminder and edits the note: its newer note wins, reminder and all
		switchDevice("deviceB", "deviceA");
		screens = AppStart.launch(null);
		Uri reminder;
		try (Cursor c = context.getContentResolver().query(RemindersContract.CONTENT_URI, new String[] {"_id"},
				"reminders.note = ?", new String[] {"" + id}, null)) {
			assertTrue(c.moveToFirst());
			reminder = ContentUris.withAppendedId(RemindersContract.CONTENT_URI, c.getLong(0));
		}
		ContentValues moved = new ContentValues();
		moved.put("reminder_date", later + 3600000L);
		context.getContentResolver().update(reminder, moved, null, null);
		ContentValues edited = new ContentValues();
		edited.put("textcontent", "call the office");
		context.getContentResolver().update(noteUri("Call"), edited, null, null);
		pressSync(screens, StartTest.last(screens));
		runQueuedSync();
		assertEquals("call the office", notes().get("Call"));
		try (Cursor c = context.getContentResolver().query(reminder, new String[] {"reminder_date"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			// The moved reminder time, one hour later, survives the sync rather than being
			// replaced by the server's copy.
			assertEquals(later + 3600000L, c.getLong(0));
		}
	}

	@Test
	public void stoppedServerEndsInTheErrorLog() throws Exception {
		addNote("Shopping", "milk");
		List<Activity> screens = AppStart.launch(null);
		Activity home = StartTest.last(screens);
		turnSyncOn(screens, "user@example.com");
		runQueuedSync();
		// a Drive with 4 MiB or less free stops the sync before anything is written
		drive.setQuotaBytesTotal(4 * 1024 * 1024);
		// The next sync runs against the reduced quota and must stop with the out-of-space
		// warning.
		pressSync(screens, home);
		runQueuedSync();
		assertEquals(context.getString(R.string.preference_googledrivesync_warning_outofspace),
				prefs.getString("preference_google_drive_sync_warning_log", ""));
		// With the server closed, the following sync cannot connect.
		drive.close();
		pressSync(screens, home);
		runQueuedSync();
		// The first run gives 1,0, and each of the two failing runs gives 1,2,0, with 2 sent
		// between start and end.
		assertEquals(Arrays.asList(1, 0, 1, 2, 0, 1, 2, 0), statuses);
		// a connection failure, after one retry, is kept in the warning log (code 6, generic)
		assertTrue(prefs.getString("preference_google_drive_sync_warning_log", "").contains("Connection refused"));
		assertEquals(6, prefs.getInt("preference_google_drive_sync_warning_log_code", 0));

		screens = AppStart.launch(null);
		String overview = AppStart.describe(StartTest.last(screens));
		// The overview then shows the unfinished setup message followed by its refresh action.
		assertTrue(overview, overview.contains("[" + context.getString(R.string.restore_setup_not_finished) + "] ["
				+ context.getString(R.string.restore_refresh_setup)));
		Activity setup = Robolectric.buildActivity(SetupGoogleDriveSynchronizationActivity.class).setup().get();
		assertTrue(AppStart.describe(setup).contains(context.getString(R.string.setup_drive_sync_warning_log)));

		Activity log = Robolectric.buildActivity(SyncErrorLogActivity.class).setup().get();
		assertTrue(AppStart.describe(log).contains("Connection refused"));
		// Clearing the log must both empty the screen's list and drop the stored warning.
		AppStart.press(screens, log, context.getString(R.string.sync_error_log_clear));
		assertTrue(AppStart.describe(log).contains(context.getString(R.string.sync_error_log_empty)));
		assertTrue(!SyncStatus.hasWarningLog(context));
	}

	@Test
	public void overviewMessagesAskForSync() throws Exception {
		// no sync set up, the reminder confirmed over 70 days ago: its OK opens the setup
		addNote("Shopping", "milk");
		// Status 2 together with a last-shown date 71 days back makes the overview show the
		// sync-not-enabled message.
		prefs.edit().putInt("sync_not_enabled_message_status", 2)
				.putLong("sync_not_enabled_message_last_shown_date", System.currentTimeMillis() - 71 * 86400000L).commit();
		List<Activity> screens = AppStart.launch(null);
		Activity home = StartTest.last(screens);
		assertTrue(AppStart.describe(home).contains(home.getString(R.string.message_sync_not_enabled_text)));
		assertTrue(AppStart.press(screens, home, home.getString(R.string.ok)) instanceof SetupGoogleDriveSynchronizationActivity);

		// sync set up but its last success 43 days ago
		prefs.edit().putString("preference_google_drive_sync_account", "user@example.com")
				.putLong("preference_google_drive_sync_last_successfull_sync_date", System.currentTimeMillis() - 43 * 86400000L).commit();
		screens = AppStart.launch(null);
		home = StartTest.last(screens);
		// The template is filled with an empty argument and trimmed, so only its fixed text is
		// matched.
		assertTrue(AppStart.describe(home).contains(home.getString(R.string.notification_template_sync_attention, "").trim()));
		assertTrue(AppStart.press(screens, home, home.getString(R.string.ok)) instanceof SetupGoogleDriveSynchronizationActivity);
	}
}
