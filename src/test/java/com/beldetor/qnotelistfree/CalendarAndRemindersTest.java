/*
 * Drives the app on Robolectric through the calendar screen and the reminder pipeline, checking
 * the month grid and its paging, the notes listed for a day, the trial dialog, alarms and
 * notifications. The helpers open the calendar as a returning user, tap grid cells, and save notes
 * through the editor. Other helpers insert notes with reminders straight through the content
 * provider and read back reminder and note state. Work the app queues on NotelistBackgroundService
 * is never run by the scheduler here, so runQueuedWork cancels the pending job and calls
 * onHandleWork by reflection; each test must cause an enqueue before calling it. The static
 * enqueuer map and recorded purchases are reset around every test so one test's application does
 * not leak into the next.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.beldetor.qnotelistfree.background.NotelistBackgroundService;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import contract.NoteUris;
import contract.RemindersContract;
import datetime.CalendarDay;

/** The calendar (month grid, paging, day notes, add for a day, trial) and reminders (alarms, notifications). */
@RunWith(RobolectricTestRunner.class)
public class CalendarAndRemindersTest {

	/**
	 * Action handed to the background service's work handler. In these tests, running it schedules
	 * the next reminder alarm and posts notifications for reminders already due.
	 */
	static final String INIT = "com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS";

	/**
	 * Recorded purchases are dropped after each test, so the upgrade_calendar purchase made in the
	 * trial test cannot hide the trial dialog in a later test.
	 */
	@After
	public void forgetPurchases() {
		BillingClient.clearTestPurchases();
	}

	/** JobIntentService keeps its enqueuer, and with it a JobScheduler, in a static map: a fresh host gets its own. */
	@Before
	public void freshJobScheduler() throws Exception {
		// The map is a private static of the library class, so it is reached by reflection.
		// Without the clear, work would go to a scheduler from an earlier test's application, and
		// runQueuedWork would find no pending job on the current host.
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((Map) enqueuers.get(null)).clear();
	}

	/** A returning user on the calendar who has saved a note into folder 1 before. */
	static Activity openCalendar(List<Activity> screens) throws Exception {
		// Committed rather than applied, so the preference is on disk before the launch that
		// follows reads it.
		StartTest.returningUser("3").edit().putLong("last_selected_folder", 1).commit();
		screens.addAll(AppStart.launch(null));
		return StartTest.last(screens);
	}

	/** Clicks the view and follows the activity it starts, resolving an implicit intent as the system does. */
	static Activity click(List<Activity> screens, Activity activity, View view) throws Exception {
		view.performClick();
		// Click handlers may post to the main looper, so it is idled before the started activity
		// is read.
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// No started activity means the click stayed on this screen, and the same activity is
		// returned.
		if (next == null) return activity;
		// An implicit intent carries no component. Its MIME type is resolved from the data URI so
		// intent filters that name a type can match, and the matched activity's class then fills
		// the component.
		if (next.getComponent() == null) {
			next.setDataAndType(next.getData(), next.resolveType(activity));
			next.setComponent(new ComponentName(activity,
					activity.getPackageManager().resolveActivity(next, 0).activityInfo.name));
		}
		// The activity is built with the very intent that was started and set up through its
		// lifecycle, then handed to AppStart.follow together with the screen list.
		return AppStart.follow(screens, Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup());
	}

	/** Lets the list's background loads finish and posts their results. */
	static void settle() throws Exception {
		// Five rounds of a 60 ms sleep followed by a main-looper idle give background loads about
		// 300 ms to finish and post their results; anything slower is not waited for.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(60);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The cell of the day in the shown month. */
	static int cell(Activity cal, int day) {
		GridView grid = cal.findViewById(R.id.calendar_grid);
		// The month of item 15 is taken as the shown one. The check below then skips cells from
		// neighbouring months that carry the same day number.
		int month = ((CalendarDay) grid.getAdapter().getItem(15)).getMonth();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			CalendarDay d = (CalendarDay) grid.getAdapter().getItem(i);
			if (d.getMonth() == month && d.getDayOfMonth() == day) return i;
		}
		// A day the shown month lacks, such as 31 in a 30-day month, fails the test here.
		throw new AssertionError("no day " + day);
	}

	static void tapDay(Activity cal, int day) throws Exception {
		GridView grid = cal.findViewById(R.id.calendar_grid);
		int i = cell(cal, day);
		// The child at index i is used as the cell's view, which matches adapter position i only
		// while the grid's first visible item is position 0.
		grid.performItemClick(grid.getChildAt(i), i, i);
		// Tapping a day loads that day's notes in the background, so the results are allowed to
		// arrive before the caller reads the list.
		settle();
	}

	static boolean marked(Activity cal, int day) {
		GridView grid = cal.findViewById(R.id.calendar_grid);
		// A day counts as marked when the first event dot in its cell is visible.
		return grid.getChildAt(cell(cal, day)).findViewById(R.id.calendar_event_dot1).getVisibility() == View.VISIBLE;
	}

	/** Taps the day, adds a note there and saves it, with a reminder when asked. */
	static Activity addNote(List<Activity> screens, Activity cal, int day, String title, boolean reminder) throws Exception {
		// The day is tapped first because the editor opened by the add button receives that day as
		// its planned date.
		tapDay(cal, day);
		Activity edit = click(screens, cal, cal.findViewById(R.id.add_notes_button));
		assertTrue(edit instanceof EditNoteActivity);
		((EditText) edit.findViewById(R.id.title)).setText(title);
		if (reminder) edit.findViewById(R.id.reminder_add_image).performClick();
		ShadowLooper.idleMainLooper();
		// Saving through the menu must finish the editor. The settle afterwards lets the calendar
		// reload its marks and day list.
		shadowOf(edit).clickMenuItem(R.id.item_save);
		assertTrue(edit.isFinishing());
		settle();
		return edit;
	}

	/** Noon of the day in the month that lies the given number of months from now. */
	static long noon(int months, int day) {
		Calendar cal = Calendar.getInstance();
		// Only the year and month of the shifted calendar are kept, so when add clamps today's day
		// of month the result does not change. For example, noon(-1, 10) is 12:00 on the 10th of
		// last month in the default time zone.
		cal.add(Calendar.MONTH, months);
		return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day, 12, 0).getTimeInMillis();
	}

	/** The host's part: runs the job that the app queued on NotelistBackgroundService. */
	static void runQueuedWork(String action, Intent extras) throws Exception {
		Context context = AppStart.host();
		JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Fails when the app has not enqueued work since the last call.
		assertNotNull("no work queued", jobs.getPendingJob(1001));
		// Cancelling the job means the next call's check needs a fresh enqueue and cannot pass on
		// this old job.
		jobs.cancel(1001);
		// The queued job's own intent is not read back from the scheduler, so a new intent is
		// built from the action plus the caller's extras.
		Intent work = new Intent(action);
		if (extras != null) work.putExtras(extras);
		// setupService creates the service, so its onCreate runs before any work is handled.
		NotelistBackgroundService service = Robolectric.setupService(NotelistBackgroundService.class);
		// onHandleWork is protected, so it is called by reflection on the same thread as the test.
		Method handle = NotelistBackgroundService.class.getDeclaredMethod("onHandleWork", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, work);
		// Anything the handler posted to the main looper runs before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	static ShadowAlarmManager alarms() {
		// Shadow of the host's alarm manager; the tests read its next scheduled alarm and fire it
		// by hand.
		return shadowOf((AlarmManager) AppStart.host().getSystemService(Context.ALARM_SERVICE));
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) AppStart.host().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/**
	 * Bypasses the editor: it writes a note in folder 1 whose planned date equals the reminder
	 * date, then writes one reminder row tied to that note and returns the note id.
	 */
	static long insertNote(String title, long reminderDate) {
		Context context = AppStart.host();
		ContentValues note = new ContentValues();
		note.put("title", title);
		note.put("folder", 1);
		note.put("planned_date", reminderDate);
		// The insert URI ends in the new row id, so a URI ending in 42 yields id 42 for the
		// reminder's note column.
		long id = Long.parseLong(context.getContentResolver().insert(NoteUris.CONTENT_URI, note).getLastPathSegment());
		ContentValues reminder = new ContentValues();
		reminder.put("note", id);
		reminder.put("reminder_date", reminderDate);
		reminder.put("reminder_offset", 0);
		reminder.put("reminder_offset_type", 1);
		reminder.put("reminder_offset_unit", 1);
		context.getContentResolver().insert(RemindersContract.CONTENT_URI, reminder);
		return id;
	}

	/** The reminder's shown flag, whether it is dismissed, and the note's progress. */
	static String state(long noteId) {
		Context context = AppStart.host();
		Cursor c = context.getContentResolver().query(RemindersContract.CONTENT_URI,
				new String[] {"shown", "dismissed_date"}, "note = ?", new String[] {"" + noteId}, null);
		Cursor n = context.getContentResolver().query(NoteUris.CONTENT_URI.buildUpon().appendPath("" + noteId).build(),
				new String[] {"progress"}, null, null, null);
		c.moveToFirst();
		n.moveToFirst();
		// Dismissal is read as a non-null dismissed_date. A completed and dismissed note reads
		// "shown 1 dismissed true progress 1".
		String state = "shown " + c.getInt(0) + " dismissed " + !c.isNull(1) + " progress " + n.getInt(0);
		c.close();
		n.close();
		return state;
	}

	@Test
	public void calendarPagesMonthsListsADaysNotesAndAddsForADay() throws Exception {
		StartTest.returningUser("1").edit().putLong("last_selected_folder", 1).commit();
		List<Activity> screens = AppStart.launch(null);
		Activity cal = null;
		// Drawer items are pressed from index 0 upward on the second screen until one opens the
		// calendar.
		for (int i = 0; !(cal instanceof CalendarActivity); i++) cal = AppStart.pressDrawerItem(screens, screens.get(1), i);
		Calendar now = Calendar.getInstance();
		Toolbar toolbar = cal.findViewById(R.id.toolbar);
		// The toolbar shows the current month in short form before any paging.
		assertEquals(DateFormat.format("MMM yyyy", now).toString(), toolbar.getTitle().toString());

		// Paging forward one month must move both the toolbar title and the calendar's own
		// long-form title.
		cal = AppStart.press(screens, cal, ">");
		now.add(Calendar.MONTH, 1);
		assertEquals(DateFormat.format("MMM yyyy", now).toString(), toolbar.getTitle().toString());
		assertEquals(DateFormat.format("MMMM yyyy", now).toString(),
				((TextView) cal.findViewById(R.id.calendar_title)).getText().toString());

		Activity edit = addNote(screens, cal, 10, "Dentist", false);
		// The editor is started with midnight of the tapped day as planned_date. Noon on the 10th
		// of next month minus 43 200 000 ms gives 00:00 that day.
		assertEquals(noon(1, 10) - 12 * 3600 * 1000L, edit.getIntent().getLongExtra("planned_date", 0));
		addNote(screens, cal, 20, "Party", false);
		tapDay(cal, 10);
		String shown = AppStart.describe(cal);
		// The list for the 10th shows only the 10th's note, not the one saved on the 20th.
		assertTrue(shown, shown.contains("[Dentist]") && !shown.contains("[Party]"));
		assertTrue(marked(cal, 10) && marked(cal, 20) && !marked(cal, 11));

		// Back on the current month, where no note was saved on the 10th, the dot on that day is
		// gone.
		cal = AppStart.press(screens, cal, "<");
		settle();
		assertFalse(marked(cal, 10));
	}

	@Test
	public void calendarTrialShowsForUsersWithoutProAndStoresItsDateOnce() throws Exception {
		Activity cal = openCalendar(new java.util.ArrayList<Activity>());
		// With no purchase, opening the calendar shows the trial dialog.
		assertEquals(cal.getString(R.string.calendar_trial_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cal);
		long first = prefs.getLong("calendar_trial_activation_date", 0);
		assertEquals(com.beldetor.library.DateUtils.getTodayStartMillis(), first);
		// The stored date is moved back one day before reopening; it is still there afterwards, so
		// the date is written only on the first open.
		prefs.edit().putLong("calendar_trial_activation_date", first - 86400000L).commit();
		openCalendar(new java.util.ArrayList<Activity>());
		assertEquals(first - 86400000L, prefs.getLong("calendar_trial_activation_date", 0));

		BillingClient.recordTestPurchase("upgrade_calendar");
		openCalendar(new java.util.ArrayList<Activity>());
		// The dialog record is reset after one open with the purchase, so only the second open's
		// dialogs are checked.
		ShadowAlertDialog.reset();
		openCalendar(new java.util.ArrayList<Activity>());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void remindersSetInTheEditorRaiseAlarmAndNotification() throws Exception {
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		List<Activity> screens = new java.util.ArrayList<>();
		Activity cal = openCalendar(screens);
		// One month back, so the note saved on the 10th gets a reminder already in the past.
		cal = AppStart.press(screens, cal, "<");
		addNote(screens, cal, 10, "Past", true);
		cal = AppStart.press(screens, cal, ">");
		cal = AppStart.press(screens, cal, ">");
		// In next month the 20th is saved before the 10th, so the alarm check below cannot rely on
		// save order.
		addNote(screens, cal, 20, "Later", true);
		addNote(screens, cal, 10, "Sooner", true);

		Cursor c = cal.getContentResolver().query(RemindersContract.CONTENT_URI, new String[] {"reminder_date"},
				null, null, "reminders.reminder_date ASC");
		assertEquals(3, c.getCount());
		c.moveToFirst();
		// Of the three reminders, the earliest is the past one, and a reminder added in the editor
		// takes noon of the planned day.
		assertEquals(noon(-1, 10), c.getLong(0));
		c.close();

		runQueuedWork(INIT, null);
		// The alarm goes to the earliest future reminder, noon on the 10th of next month, not to
		// the later 20th.
		assertEquals(noon(1, 10), alarms().peekNextScheduledAlarm().getTriggerAtMs());
		List<Notification> shown = notifications();
		// Only the past reminder is due, so exactly one notification is posted.
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("NotelistAlarm", n.getChannelId());
		assertEquals("Past", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(cal.getString(R.string.complete_note), n.actions[0].title.toString());
		assertEquals(cal.getString(R.string.snooze), n.actions[1].title.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The content intent is implicit, so its type is resolved the same way click does before
		// matching an activity.
		open.setDataAndType(open.getData(), open.resolveType(cal));
		assertEquals(ViewNoteActivity.class.getName(),
				cal.getPackageManager().resolveActivity(open, 0).activityInfo.name);

		// the alarm fires at its time: the receiver queues the work again, and a shown reminder stays single
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		runQueuedWork(INIT, null);
		// Running the work again after the alarm fires must not add a second notification for the
		// reminder already shown.
		assertEquals(1, notifications().size());
	}

	@Test
	public void completeAndSnoozeDismissTheReminderAndCompleteOnlyOnComplete() throws Exception {
		// Both reminders lie one and two minutes in the past, so the first run shows both.
		long done = insertNote("Done", System.currentTimeMillis() - 60000);
		long later = insertNote("Later", System.currentTimeMillis() - 120000);
		runQueuedWork(INIT, null);
		assertEquals(2, notifications().size());
		for (Notification n : notifications()) {
			boolean complete = n.extras.getString(Notification.EXTRA_TITLE).equals("Done");
			// Action 0 is complete and action 1 is snooze, as the editor test's notification
			// shows.
			Notification.Action action = n.actions[complete ? 0 : 1];
			// Sending the action runs the app's receiver, which must enqueue work; idling lets it
			// do so before runQueuedWork checks.
			action.actionIntent.send();
			ShadowLooper.idleMainLooper();
			// The work runs with the action that matches the button, plus the extras saved in the
			// action's intent.
			runQueuedWork(complete ? "com.beldetor.qnotelistfree.background.COMPLETE_NOTE_AND_DISMISS_REMINDER"
					: "com.beldetor.qnotelistfree.background.DISMISS_ALARM",
					shadowOf(action.actionIntent).getSavedIntent());
		}
		assertEquals("shown 1 dismissed true progress 1", state(done));
		// Snooze dismisses the reminder but leaves the note's progress at 0; only complete sets it
		// to 1.
		assertEquals("shown 1 dismissed true progress 0", state(later));
		assertEquals(0, notifications().size());
	}

	@Test
	public void nextAlarmIsTheEarliestFutureReminderNotDismissed() throws Exception {
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		long now = System.currentTimeMillis();
		// Reminders at +3, +1 and +2 days are inserted out of order, and then the +1 day reminder
		// gets a dismissed_date.
		insertNote("In three days", now + 3 * 86400000L);
		long soon = insertNote("Tomorrow", now + 86400000L);
		insertNote("In two days", now + 2 * 86400000L);
		ContentValues dismissed = new ContentValues();
		dismissed.put("dismissed_date", now);
		AppStart.host().getContentResolver().update(RemindersContract.CONTENT_URI.buildUpon()
				.appendPath(String.valueOf(soon)).build(), dismissed, null, null);
		runQueuedWork(INIT, null);
		// With tomorrow's reminder dismissed, the next alarm is the one two days ahead; nothing is
		// due yet, so no notification is posted.
		assertEquals(now + 2 * 86400000L, alarms().peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(0, notifications().size());
	}

	@Test
	public void rebootSetsTheAlarmsAgain() throws Exception {
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		long soon = System.currentTimeMillis() + 3600000L;
		insertNote("Soon", soon);
		Context context = AppStart.host();
		((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
		// Setting the package makes the boot broadcast reach only this app's receivers.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
		ShadowLooper.idleMainLooper();
		runQueuedWork(INIT, null);
		assertEquals(soon, alarms().peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void withoutTheExactAlarmPermissionTheReminderStillGetsAnAlarm() throws Exception {
		ShadowAlarmManager.setCanScheduleExactAlarms(false);
		long soon = System.currentTimeMillis() + 3600000L;
		insertNote("Soon", soon);
		runQueuedWork(INIT, null);
		// Even when exact alarms are refused, an alarm is still set at the reminder's own time.
		assertEquals(soon, alarms().peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void aReminderAsksForNotificationsWithARationaleWhenDeniedBefore() throws Exception {
		List<Activity> screens = new java.util.ArrayList<>();
		Activity cal = openCalendar(screens);
		tapDay(cal, 1);
		Activity edit = click(screens, cal, cal.findViewById(R.id.add_notes_button));
		edit.findViewById(R.id.reminder_add_image).performClick();
		// The first reminder tap asks the system for the notification permission.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS,
				shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);

		// Once the system reports that a rationale should be shown, adding a reminder opens the
		// rationale dialog instead.
		shadowOf(edit.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
		((EditNoteActivity) edit).setReminderAdded(true);
		assertEquals(edit.getString(R.string.permission_rationale_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void overviewTellsWhenNotificationsAreOffWithAReminderSet() throws Exception {
		StartTest.returningUser("1");
		Activity home = StartTest.last(AppStart.launch(null));
		String warning = home.getString(R.string.notification_block_notifications_warning);
		// With no reminder set, the warning is absent even though notifications were never
		// checked.
		assertFalse(AppStart.describe(home).contains(warning));

		insertNote("Call", System.currentTimeMillis() + 3600000L);
		// Notifications are turned off on the host only after the reminder exists, and the app is
		// then launched again to read both.
		shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		home = StartTest.last(AppStart.launch(null));
		assertTrue(AppStart.describe(home), AppStart.describe(home).contains(warning));
	}

	@Test
	public void overviewMonthHeaderShowsThisWeekWithPlannedDaysAndOpensTheCalendar() throws Exception {
		Calendar today = Calendar.getInstance();
		// A note planned for noon today gives the current week a day to mark.
		insertNote("Today", noon(0, today.get(Calendar.DAY_OF_MONTH)));
		StartTest.returningUser("1");
		List<Activity> screens = AppStart.launch(null);
		Activity home = StartTest.last(screens);
		settle();
		GridView week = home.findViewById(R.id.calendar_grid);
		assertEquals(7, week.getAdapter().getCount());
		int cell = week.getAdapter().getCount();
		while (!CalendarDay.from(today).equals(week.getAdapter().getItem(--cell))) assertTrue(cell > 0);
		assertEquals(View.VISIBLE, week.getChildAt(cell).findViewById(R.id.calendar_event_dot1).getVisibility());
		assertEquals(DateFormat.format("MMMM yyyy", today).toString(),
				((TextView) home.findViewById(R.id.label_date)).getText().toString());
		// The overview's add button opens the calendar rather than the editor.
		assertTrue(click(screens, home, home.findViewById(R.id.button_add_note)) instanceof CalendarActivity);
	}
}
