/*
 * Each test runs as a returning user against a ShadowAppWidgetManager host. It writes notes
 * through the content provider and creates a widget on the host, then configures that widget
 * through its configure activity. Then it reads the host's view of the widget and the rows its
 * RemoteViewsService factory yields. After each change the main looper is idled so widget updates
 * have run before checks. info() returns a widget's message text, or "" when none is shown; this
 * tells a shown note apart from deleted, empty or expired states.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.beldetor.qnotelistfree.home.HomeActivity;
import com.beldetor.qnotelistfree.widgets.Compact_Note_Widget_Provider;
import com.beldetor.qnotelistfree.widgets.Compact_Note_Widget_Service;
import com.beldetor.qnotelistfree.widgets.Note_Widget_Provider;
import com.beldetor.qnotelistfree.widgets.Note_Widget_Service;
import com.beldetor.qnotelistfree.widgets.Recent_Note_List_Widget_Provider;
import com.beldetor.qnotelistfree.widgets.Recent_Note_List_Widget_Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.notes2.NoteHelper;
import contract.NoteUris;
import contract.RemindersContract;

/**
 * Home-screen widgets as the launcher drives them: added through the host's AppWidgetManager,
 * configured through their configure activities, their lists served by their RemoteViewsServices.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Set in setUp from AppStart.host(); used for provider calls, intents and resolving.
	 */
	Context context;
	/**
	 * Shadow of the context's AppWidgetManager; it creates widgets and returns each widget's
	 * current view.
	 */
	ShadowAppWidgetManager host;

	@Before
	public void setUp() {
		StartTest.returningUser("1");
		context = AppStart.host();
		host = shadowOf(AppWidgetManager.getInstance(context));
	}

	@After
	public void tearDown() {
		// Purchases recorded by one test would otherwise carry into the next.
		BillingClient.clearTestPurchases();
	}

	/** A note in the folder Personal (1), written as the editor does: a new row, then its values. */
	Uri note(String title, String text, int priority, int progress) {
		// Two writes, as the editor makes them: an insert with only the folder, given as the long
		// 1, then an update with the other fields.
		ContentValues values = new ContentValues();
		values.put("folder", 1L);
		Uri uri = context.getContentResolver().insert(NoteUris.CONTENT_URI, values);
		values = new ContentValues();
		values.put("title", title);
		values.put("textcontent", text);
		values.put("textcontent_markup", "");
		values.put("priority", priority);
		values.put("progress", progress);
		context.getContentResolver().update(uri, values, null, null);
		// Lets work triggered by the writes, such as widget updates, run before returning.
		ShadowLooper.idleMainLooper();
		return uri;
	}

	/**
	 * Opens a note widget's configure screen, picks the folder Personal and taps the note once its
	 * list has loaded (on a background thread).
	 */
	Activity pick(Class<? extends Activity> screen, Intent intent, Uri note) throws InterruptedException {
		// setClass makes the configure intent explicit for the given screen; setup runs it up to
		// resume.
		Activity picker = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
		ShadowLooper.idleMainLooper();
		Spinner folders = find(picker.getWindow().getDecorView(), Spinner.class);
		// Selects the spinner position whose item id is 1, the folder Personal.
		for (int i = 0; i < folders.getCount(); i++) if (folders.getItemIdAtPosition(i) == 1) folders.setSelection(i);
		ShadowLooper.idleMainLooper();
		// Polls up to 500 times, 10 ms apart (about 5 seconds of real time), until the picker
		// finishes. Each pass idles the main looper, finds the list and clicks the row whose id is
		// the note's.
		for (int wait = 0; wait < 500 && !picker.isFinishing(); wait++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			ListView notes = find(picker.getWindow().getDecorView(), ListView.class);
			for (int i = 0; i < notes.getCount(); i++) {
				if (notes.getItemIdAtPosition(i) == ContentUris.parseId(note)) {
					// The position doubles as the child index, so the row must be laid out as
					// child i.
					notes.performItemClick(notes.getChildAt(i), i, notes.getItemIdAtPosition(i));
				}
			}
			ShadowLooper.idleMainLooper();
		}
		return picker;
	}

	/**
	 * No component is set; callers add one with setClass or hand it to pick.
	 */
	Intent configure(int widgetId) {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}

	/** Taps a widget view and returns the activity intent that it fires. */
	Intent tap(View view) {
		// Cleared first, so the result is only what this tap starts, or null if it starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		view.performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	String info(int widgetId) {
		View widget = host.getViewFor(widgetId);
		TextView info = widget.findViewById(R.id.tvNoteWidgetInfo);
		// A hidden info view counts as no message and is returned as "".
		return info.getVisibility() == View.VISIBLE ? info.getText().toString() : "";
	}

	/** The host's side of a widget's list: binds its service and asks the factory for the rows. */
	List<View> rows(Class<? extends RemoteViewsService> service, int widgetId) {
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
				.onGetViewFactory(new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		factory.onCreate();
		// Called after onCreate and before getCount, the order a host uses, so the factory has
		// loaded its rows.
		factory.onDataSetChanged();
		List<View> rows = new ArrayList<>();
		// Each RemoteViews is inflated into a real View against a throwaway FrameLayout parent, so
		// rows can be searched by id.
		for (int i = 0; i < factory.getCount(); i++) rows.add(factory.getViewAt(i).apply(context, new FrameLayout(context)));
		return rows;
	}

	/** The screen an implicit intent opens: its type comes from the app's provider, as on a device. */
	String resolve(Intent intent) {
		// The copy leaves the caller's intent unchanged. resolveType asks the app's provider for
		// the data's MIME type, and setDataAndType keeps the data, which setType alone would
		// clear.
		return new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(context))
				.resolveActivity(context.getPackageManager()).getClassName();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first: the view itself, then its children in order; returns the first match, or
		// null.
		if (type.isInstance(view)) return (T) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	void update(Class<? extends AppWidgetProvider> provider, int widgetId) {
		// An APPWIDGET_UPDATE broadcast sent only to this provider, for one widget id; idling lets
		// its handling finish.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(context, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void noteWidgetShowsThePickedNoteOpensItAndIsReconfigured() throws Exception {
		// Priority 4 here, so the priority icon shows; Work has priority 0.
		Uri shopping = note("Shopping", "milk and bread", 4, 0);
		Uri work = note("Work", "call the office", 0, 0);
		int id = host.createWidget(Note_Widget_Provider.class, R.layout.note_widget_layout);

		Activity picker = pick(ConfigureNoteWidgetActivity.class, configure(id), shopping);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
		View widget = host.getViewFor(id);
		// No message while a note is shown.
		assertEquals("", info(id));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.imgPriority).getVisibility());
		View row = rows(Note_Widget_Service.class, id).get(0);
		assertEquals("Shopping", text(row, R.id.title));
		assertTrue(text(row, R.id.textview).startsWith("milk and bread"));
		// A tap anywhere on the widget opens the note for editing; resolve checks that the
		// provider's type routes it to the editor.
		Intent open = tap(widget.findViewById(R.id.notewidget));
		assertEquals(Intent.ACTION_EDIT, open.getAction());
		assertEquals(shopping, open.getData());
		assertEquals(EditNoteActivity.class.getName(), resolve(open));

		// the note is deleted: the widget says so and its tap reconfigures it
		NoteHelper.deleteNote(context, ContentUris.parseId(shopping), 1, null, true);
		ShadowLooper.idleMainLooper();
		// After deletion the widget shows the deleted message, and its tap starts the configure
		// screen instead of the editor.
		assertEquals(context.getString(R.string.li_note_deleted), info(id));
		Intent again = tap(host.getViewFor(id).findViewById(R.id.notewidget));
		assertEquals(ConfigureNoteWidgetActivity.class.getName(), again.getComponent().getClassName());
		// Picking from that intent points the same widget id at Work and clears the message.
		pick(ConfigureNoteWidgetActivity.class, again, work);
		assertEquals("", info(id));
		assertEquals("Work", text(rows(Note_Widget_Service.class, id).get(0), R.id.title));
	}

	@Test
	public void compactWidgetShowsItsNoteAndReconfiguresItself() throws Exception {
		Uri shopping = note("Shopping", "milk and bread", 0, 0);
		Uri work = note("Work", "call the office", 0, 0);
		int id = host.createWidget(Compact_Note_Widget_Provider.class, R.layout.compact_note_widget_layout);
		// closed without a pick: the host is told the widget was not added
		org.robolectric.android.controller.ActivityController<ConfigureCompactNoteWidgetActivity> closed = Robolectric
				.buildActivity(ConfigureCompactNoteWidgetActivity.class, configure(id)
				.setClass(context, ConfigureCompactNoteWidgetActivity.class)).setup();
		// Leaving by the home button without a pick returns RESULT_CANCELED to the host.
		shadowOf(closed.get()).clickMenuItem(android.R.id.home);
		// The lifecycle is run to destroy before the result code is read.
		closed.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed.get()).getResultCode());
		assertEquals("", info(id));

		pick(ConfigureCompactNoteWidgetActivity.class, configure(id), work);
		assertEquals("", info(id));
		assertTrue(text(rows(Compact_Note_Widget_Service.class, id).get(0), R.id.textview).startsWith("call the office"));
		// The tap opens the configured note's URI.
		assertEquals(work, tap(host.getViewFor(id).findViewById(R.id.notewidget)).getData());

		NoteHelper.deleteNote(context, ContentUris.parseId(work), 1, null, true);
		ShadowLooper.idleMainLooper();
		assertEquals(context.getString(R.string.li_note_deleted), info(id));
		Intent again = tap(host.getViewFor(id).findViewById(R.id.notewidget));
		assertEquals(ConfigureCompactNoteWidgetActivity.class.getName(), again.getComponent().getClassName());
		// Reconfigured after Work's deletion, the compact widget shows Shopping's text.
		pick(ConfigureCompactNoteWidgetActivity.class, again, shopping);
		assertTrue(text(rows(Compact_Note_Widget_Service.class, id).get(0), R.id.textview).startsWith("milk and bread"));
	}

	@Test
	public void recentNotesWidgetListsNotesWithTheChosenButtons() throws Exception {
		// Done has progress 1; Call, below, has priority 4 and a reminder.
		note("Done", "all finished", 0, 1);
		Uri call = note("Call", "the plumber", 4, 0);
		ContentValues reminder = new ContentValues();
		reminder.put("note", ContentUris.parseId(call));
		// One hour ahead: 3600 × 1000 = 3,600,000 ms after now.
		reminder.put("reminder_date", System.currentTimeMillis() + 3600 * 1000L);
		reminder.put("reminder_offset", 0);
		reminder.put("reminder_offset_unit", 0);
		reminder.put("reminder_offset_type", 0);
		context.getContentResolver().insert(RemindersContract.CONTENT_URI, reminder);
		note("Read", "a book", 0, 0);
		int id = host.createWidget(Recent_Note_List_Widget_Provider.class, R.layout.list_widget_layout);

		Activity settings = Robolectric.buildActivity(ConfigureRecentNoteListWidgetActivity.class,
				configure(id).setClass(context, ConfigureRecentNoteListWidgetActivity.class)).setup().get();
		// Saving with the default choices reports RESULT_OK and draws the widget.
		settings.findViewById(R.id.widget_configure_save_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		View widget = host.getViewFor(id);
		assertEquals(context.getString(R.string.li_recent_notes), text(widget, R.id.tvTitle));
		List<View> rows = rows(Recent_Note_List_Widget_Service.class, id);
		assertEquals(3, rows.size());
		// Rows run newest first, so row 2 is Done, the note with progress 1, and its done mark is
		// shown.
		assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.note_list_task_done).getVisibility());

		// The new-note button sends ACTION_INSERT, which the provider's type routes to the editor.
		Intent newNote = tap(widget.findViewById(R.id.ty_new_note));
		assertEquals(Intent.ACTION_INSERT, newNote.getAction());
		assertEquals(EditNoteActivity.class.getName(), resolve(newNote));
		String[] buttons = {"OVERVIEW", "CALENDAR"};
		Class<?>[] screens = {HomeActivity.class, CalendarActivity.class};
		for (int i = 0; i < 2; i++) {
			Intent open = tap(widget.findViewById(i == 0 ? R.id.ty_widget_overview : R.id.ty_widget_calendar));
			// Each button carries startup_screen; following the splash screen with it ends on
			// HomeActivity or CalendarActivity.
			assertEquals(buttons[i], open.getStringExtra("startup_screen"));
			List<Activity> shown = new ArrayList<>();
			AppStart.follow(shown, Robolectric.buildActivity(Splash_Activity.class, open).setup());
			assertEquals(screens[i], shown.get(shown.size() - 1).getClass());
		}

		// reconfigured: no calendar button, completed notes hidden
		Intent reconfigure = tap(widget.findViewById(R.id.ty_widget_configure));
		assertEquals(ConfigureRecentNoteListWidgetActivity.class.getName(), reconfigure.getComponent().getClassName());
		Activity again = Robolectric.buildActivity(ConfigureRecentNoteListWidgetActivity.class, reconfigure).setup().get();
		// The calendar button was on after the first save, so its checkbox starts checked.
		assertTrue(((CheckBox) again.findViewById(R.id.widget_configure_note_page_calendar)).isChecked());
		((CheckBox) again.findViewById(R.id.widget_configure_note_page_calendar)).setChecked(false);
		((CheckBox) again.findViewById(R.id.widget_configure_hide_completed_items)).setChecked(true);
		again.findViewById(R.id.widget_configure_save_button).performClick();
		ShadowLooper.idleMainLooper();
		widget = host.getViewFor(id);
		// Only the calendar button is hidden; the overview button stays.
		assertEquals(View.GONE, widget.findViewById(R.id.ty_widget_calendar).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.ty_widget_overview).getVisibility());
		rows = rows(Recent_Note_List_Widget_Service.class, id);
		// Done is hidden, leaving Read and Call, newest first.
		assertEquals(2, rows.size());
		assertEquals("Read", text(rows.get(0), R.id.note_list_title));
		View callRow = rows.get(1);
		assertEquals("Call", text(callRow, R.id.note_list_title));
		assertEquals(View.VISIBLE, callRow.findViewById(R.id.note_list_priority).getVisibility());
		assertEquals(View.VISIBLE, callRow.findViewById(R.id.note_list_reminder).getVisibility());
		// Call's row shows its priority, reminder and task progress icons.
		assertEquals(View.VISIBLE, callRow.findViewById(R.id.note_task_progress).getVisibility());
	}

	@Test
	public void noteChangesRefreshTheWidgets() throws Exception {
		Uri work = note("Work", "call the office", 0, 0);
		Uri home = note("Home", "water the plants", 0, 0);
		int noteWidget = host.createWidget(Note_Widget_Provider.class, R.layout.note_widget_layout);
		pick(ConfigureNoteWidgetActivity.class, configure(noteWidget), home);
		int compact = host.createWidget(Compact_Note_Widget_Provider.class, R.layout.compact_note_widget_layout);
		pick(ConfigureCompactNoteWidgetActivity.class, configure(compact), work);
		int recent = host.createWidget(Recent_Note_List_Widget_Provider.class, R.layout.list_widget_layout);
		Robolectric.buildActivity(ConfigureRecentNoteListWidgetActivity.class, configure(recent)
				.setClass(context, ConfigureRecentNoteListWidgetActivity.class)).setup().get()
				.findViewById(R.id.widget_configure_save_button).performClick();
		ShadowLooper.idleMainLooper();
		// Both notes appear in the recent list.
		assertEquals(2, rows(Recent_Note_List_Widget_Service.class, recent).size());
		// Home has priority 0, so the note widget hides the priority icon.
		assertEquals(View.GONE, host.getViewFor(noteWidget).findViewById(R.id.imgPriority).getVisibility());

		Uri read = note("Read", "a book", 0, 0);
		// A note written after configuring tops the recent list at the next load.
		assertEquals("Read", text(rows(Recent_Note_List_Widget_Service.class, recent).get(0), R.id.note_list_title));
		ContentValues values = new ContentValues();
		values.put("priority", 4);
		// A provider update alone refreshes the note widget's priority icon.
		context.getContentResolver().update(home, values, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, host.getViewFor(noteWidget).findViewById(R.id.imgPriority).getVisibility());
		NoteHelper.deleteNote(context, ContentUris.parseId(work), 1, null, true);
		ShadowLooper.idleMainLooper();
		// Deleting Work changes only the compact widget; the note widget still shows Home.
		assertEquals(context.getString(R.string.li_note_deleted), info(compact));
		assertEquals("", info(noteWidget));
		for (Uri note : new Uri[] {home, read}) NoteHelper.deleteNote(context, ContentUris.parseId(note), 1, null, false);
		ShadowLooper.idleMainLooper();
		// With Work, Home and Read deleted, the recent list shows its empty message.
		assertEquals(context.getString(R.string.li_no_entries_found), info(recent));
	}

	@Test
	public void widgetTrialEndsAfterTwoDaysUntilWidgetsArePurchased() throws Exception {
		Uri work = note("Work", "call the office", 0, 0);
		int id = host.createWidget(Note_Widget_Provider.class, R.layout.note_widget_layout);
		pick(ConfigureNoteWidgetActivity.class, configure(id), work);
		// Configuring the first widget raises the trial dialog.
		assertEquals(context.getString(R.string.widget_trial_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		int compact = host.createWidget(Compact_Note_Widget_Provider.class, R.layout.compact_note_widget_layout);
		pick(ConfigureCompactNoteWidgetActivity.class, configure(compact), work);
		int recent = host.createWidget(Recent_Note_List_Widget_Provider.class, R.layout.list_widget_layout);
		Robolectric.buildActivity(ConfigureRecentNoteListWidgetActivity.class, configure(recent)
				.setClass(context, ConfigureRecentNoteListWidgetActivity.class)).setup().get()
				.findViewById(R.id.widget_configure_save_button).performClick();
		// Midnight today in local time, the value stored as the trial's start.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals(today.getTimeInMillis(), prefs.getLong("widgets_trial_activation_date", 0));

		// two days on, the trial still runs; the third day it has ended
		today.add(Calendar.DATE, -2);
		// Two days back, the trial still runs, so no message after the update.
		prefs.edit().putLong("widgets_trial_activation_date", today.getTimeInMillis()).commit();
		update(Note_Widget_Provider.class, id);
		assertEquals("", info(id));
		// One more day back, three in all: each kind of widget shows the expired message after its
		// update.
		today.add(Calendar.DATE, -1);
		prefs.edit().putLong("widgets_trial_activation_date", today.getTimeInMillis()).commit();
		update(Note_Widget_Provider.class, id);
		update(Compact_Note_Widget_Provider.class, compact);
		update(Recent_Note_List_Widget_Provider.class, recent);
		for (int widget : new int[] {id, compact, recent}) {
			assertEquals(context.getString(R.string.widget_trial_expired), info(widget));
		}
		// An expired widget's tap opens ProSubscriptionActivity instead of the note.
		assertEquals(ProSubscriptionActivity.class.getName(),
				tap(host.getViewFor(recent).findViewById(R.id.notewidget)).getComponent().getClassName());
		Intent upgrade = tap(host.getViewFor(id).findViewById(R.id.notewidget));
		assertEquals(ProSubscriptionActivity.class.getName(), upgrade.getComponent().getClassName());
		// Opening that screen without a purchase changes nothing.
		Robolectric.buildActivity(ProSubscriptionActivity.class, upgrade).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(context.getString(R.string.widget_trial_expired), info(id));

		// the widgets purchase, seen by the app at its next start, brings the note back
		BillingClient.recordTestPurchase("upgrade_widgets");
		// A launch reads the purchase; after it all three widgets drop the message and the note
		// widget lists Work again.
		AppStart.launch(null);
		ShadowLooper.idleMainLooper();
		assertEquals("", info(id));
		assertEquals("", info(compact));
		assertEquals("", info(recent));
		assertEquals("Work", text(rows(Note_Widget_Service.class, id).get(0), R.id.title));
	}
}
