/*
 * Each test starts the app as a returning user and opens EditNoteActivity or ViewNoteActivity
 * through Robolectric on an intent, then drives its views. It leaves the screen with onBackPressed
 * and reads the provider's rows back through notes(). After each click or change the main looper
 * is idled, so posted UI work has run before the next step. Note ids follow insertion order within
 * a test, which lets edit(1) reopen the first note saved.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.beldetor.library.markupspans.MarkupStyleSpan;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import contract.NoteUris;

/** Writing and reading a note: the editor, its save rules, rich-text markup, auto-save and the note view. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/** Spinners report a selection on layout, as on a device (not also at once from setSelection). */
	@Before
	public void deviceSpinners() {
		// A JVM-wide system property, set before each test so every activity built in it sees the
		// flag.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void hostSpinners() {
		// Cleared after each test so the setting does not carry into other test classes run in the
		// same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * notes() returns values by this index: 0 title, 1 textcontent, 2 textcontent_markup, 3
	 * folder, 4 priority, 5 progress, 6 planned_date, 7 background_color, 8 auto_save_note, 9
	 * modified_date.
	 */
	private static final String[] COLUMNS = {"title", "textcontent", "textcontent_markup", "folder", "priority",
			"progress", "planned_date", "background_color", "auto_save_note", "modified_date"};

	/** The notes' rows (the columns above), oldest first. */
	static String[][] notes(Activity a, String where) {
		// The where clause is raw SQL with no arguments, and rows come ordered by notes._id, so
		// row 0 is the first note created. getString returns numbers as text, hence comparisons
		// with "6" or "1", and null for NULL columns.
		Cursor c = a.getContentResolver().query(NoteUris.CONTENT_URI, COLUMNS, where, null, "notes._id");
		String[][] rows = new String[c.getCount()][];
		// moveToNext starts from before the first row, so the loop fills rows 0 to getCount() - 1.
		for (int r = 0; c.moveToNext(); r++) {
			rows[r] = new String[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++) rows[r][i] = c.getString(i);
		}
		c.close();
		return rows;
	}

	/** A shown markup bar lays its buttons out in one row. */
	static void bar(Activity editor, int id) {
		ViewGroup bar = editor.findViewById(id);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Children 0 and 4 sharing a top edge, with 4 further right, shows at least five buttons
		// in one line rather than wrapped; the bar needs five or more children.
		assertEquals(bar.getChildAt(0).getTop(), bar.getChildAt(4).getTop());
		assertTrue(bar.getChildAt(4).getLeft() > bar.getChildAt(0).getLeft());
	}

	static void idle() {
		// Runs main-looper tasks posted within one second of virtual time, such as delayed UI
		// work, not only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens the editor on an intent as the app starts it. */
	static EditNoteActivity open(List<Activity> screens, Intent intent) throws Exception {
		// The cast fails if follow ends on a screen other than the editor.
		EditNoteActivity editor = (EditNoteActivity) AppStart.follow(screens,
				Robolectric.buildActivity(EditNoteActivity.class, intent).setup());
		idle();
		return editor;
	}

	/**
	 * Sets both fields directly, without key events.
	 */
	static void type(Activity editor, String title, String text) {
		((EditText) editor.findViewById(R.id.title)).setText(title);
		((EditText) editor.findViewById(R.id.editContent)).setText(text);
	}

	static Intent edit(long id) {
		// Since ids follow insertion order, edit(1) opens the first note a test saved.
		return new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(NoteUris.CONTENT_URI, id));
	}

	static List<Activity> start() throws Exception {
		// The returned list is the one later opens pass on to follow.
		StartTest.returningUser("1");
		return AppStart.launch(null);
	}

	@Test
	public void newNoteFromOverviewIsSavedIntoTheChosenFolder() throws Exception {
		List<Activity> screens = start();
		Activity home = StartTest.last(screens);
		home.findViewById(R.id.addButton).performClick();
		idle();
		// The add button only starts an intent; the editor is built from that intent, as the app
		// would start it.
		EditNoteActivity editor = open(screens, shadowOf(home).getNextStartedActivity());
		type(editor, "Shopping", "milk\nbread");
		Spinner folders = editor.getSupportActionBar().getCustomView().findViewById(R.id.folderSpinner);
		// With device spinner behaviour the choice is reported only after layout, so the idle runs
		// before the id is read.
		folders.setSelection(1);
		idle();
		long folder = folders.getSelectedItemId();
		// Back saves the note and finishes the editor.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		String[][] rows = notes(editor, null);
		assertEquals(1, rows.length);
		assertEquals("Shopping", rows[0][0]);
		assertEquals("milk\nbread", rows[0][1]);
		// The folder column holds the chosen item's id, read back as text.
		assertEquals(String.valueOf(folder), rows[0][3]);
		idle();
		// Passing the description as the message prints what the overview showed if the check
		// fails; the idle before it lets the overview refresh after the editor closed.
		assertTrue(AppStart.describe(home), AppStart.describe(home).contains("[milk\nbread]"));
	}

	@Test
	public void newNoteFromAFolderAndFromSharedText() throws Exception {
		List<Activity> screens = start();
		Intent list = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.beldetor.qnotelistfree.provider.DataProvider/folders/2"),
				AppStart.host(), NotelistActivity.class);
		Activity folder = AppStart.follow(screens, Robolectric.buildActivity(NotelistActivity.class, list).setup());
		folder.findViewById(R.id.floating_action_button).performClick();
		idle();
		Intent insert = shadowOf(folder).getNextStartedActivity();
		assertEquals(2, insert.getIntExtra("folder", 0));
		EditNoteActivity editor = open(screens, insert);
		// An empty title is saved as the platform's untitled string, checked on row 0.
		type(editor, "", "no title here");
		editor.onBackPressed();

		// Shared plain text fills the content field of a new note.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
		editor = open(screens, send);
		assertEquals("shared words", ((EditText) editor.findViewById(R.id.editContent)).getText().toString());
		editor.onBackPressed();

		String[][] rows = notes(editor, null);
		assertEquals(2, rows.length);
		// Row 0 is the folder note and row 1 the shared one, by insertion order.
		assertEquals(editor.getString(android.R.string.untitled), rows[0][0]);
		assertEquals("2", rows[0][3]);
		assertEquals("shared words", rows[1][1]);
	}

	@Test
	public void editingSavesEachFieldAndBackWithoutChangesSavesNothing() throws Exception {
		List<Activity> screens = start();
		EditNoteActivity editor = open(screens, new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI));
		type(editor, "Dentist", "call first");
		editor.onBackPressed();
		String[] saved = notes(editor, null)[0];

		editor = open(screens, edit(1));
		assertEquals("Dentist", ((EditText) editor.findViewById(R.id.title)).getText().toString());
		editor.onBackPressed();
		// A back with no change leaves modified_date as it was, so nothing was written.
		assertEquals(saved[9], notes(editor, null)[0][9]);

		editor = open(screens, edit(1));
		((Spinner) editor.findViewById(R.id.priority)).setSelection(1);
		// Spinner position 1 is saved as priority 6 (row[4]); one tap on progress is saved as
		// progress 1.
		editor.findViewById(R.id.progress).performClick();
		editor.findViewById(R.id.date).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so this is 3 May 2030.
		date.updateDate(2030, 4, 3);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		editor.findViewById(R.id.reminder_add_image).performClick();
		idle();
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.item_note_color));
		idle();
		GridView palette = ShadowDialog.getLatestDialog().findViewById(R.id.color_grid);
		// Palette cell 8, passed as child index, position and id, is saved as ORANGE.
		palette.performItemClick(palette.getChildAt(8), 8, 8);
		idle();
		editor.onBackPressed();
		String[] row = notes(editor, null)[0];
		assertEquals("6", row[4]);
		assertEquals("1", row[5]);
		assertEquals("ORANGE", row[7]);
		java.util.Calendar planned = java.util.Calendar.getInstance();
		// planned_date is epoch milliseconds, read back through a Calendar in the default zone.
		planned.setTimeInMillis(Long.parseLong(row[6]));
		assertEquals(2030, planned.get(java.util.Calendar.YEAR));
		assertEquals(3, planned.get(java.util.Calendar.DAY_OF_MONTH));
		// With a reminder set, the planned day is stored at hour 12; once the reminder is gone it
		// falls to midnight, as checked below.
		assertEquals(12, planned.get(java.util.Calendar.HOUR_OF_DAY));
		// The reminder added above is one row for note 1.
		Cursor reminders = editor.getContentResolver().query(contract.RemindersContract.CONTENT_URI, null, "note = 1", null, null);
		assertEquals(1, reminders.getCount());
		reminders.close();

		// the day is moved, then the reminder removed: the new day stays, at midnight
		editor = open(screens, edit(1));
		editor.findViewById(R.id.date).performClick();
		idle();
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2030, 4, 10);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		editor.findViewById(R.id.delete_reminder_image).performClick();
		editor.onBackPressed();
		planned.setTimeInMillis(Long.parseLong(notes(editor, null)[0][6]));
		assertEquals(10, planned.get(java.util.Calendar.DAY_OF_MONTH));
		assertEquals(0, planned.get(java.util.Calendar.HOUR_OF_DAY));

		// a new note left untouched is deleted again
		editor = open(screens, new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI));
		editor.onBackPressed();
		// The untouched insert leaves the count at one.
		assertEquals(1, notes(editor, null).length);
	}

	@Test
	public void markupIsGatedUntilPurchasedThenSavedAndShownAgain() throws Exception {
		List<Activity> screens = start();
		EditNoteActivity editor = open(screens, new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI));
		type(editor, "Styled", "bold words here");
		NoteEditText text = editor.findViewById(R.id.editContent);
		text.requestFocus();
		text.setSelection(0, 4);
		// With markup not bought, bold shows the locked dialog instead of adding a span.
		editor.findViewById(R.id.bold).performClick();
		idle();
		AlertDialog locked = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.markup_locked_message),
				((TextView) locked.findViewById(android.R.id.message)).getText().toString());
		assertEquals(0, text.getText().getSpans(0, 15, MarkupStyleSpan.class).length);
		locked.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		editor.onBackPressed();
		// The locked tap left no span, so the saved markup column is empty.
		assertEquals("", notes(editor, null)[0][2]);

		// the test's own purchase unlocks the markup
		BillingClient.recordTestPurchase("upgrade_markup");
		// Written before reopening so the new editor reads auto-hide as on.
		PreferenceManager.getDefaultSharedPreferences(editor).edit().putBoolean("preference_auto_hide_markupbar", true).commit();
		editor = open(screens, edit(1));
		assertTrue(editor.isMarkupUnlocked());
		text = editor.findViewById(R.id.editContent);
		text.requestFocus();
		text.setSelection(0, 4);
		idle();
		// With text selected, the keyboard-side bar is shown in one row.
		bar(editor, R.id.markup_bar_keyboard);
		// with auto-hide on, a swipe to the left shows the top bar
		text.setSelection(0);
		long now = SystemClock.uptimeMillis();
		// Three events at y 100: DOWN at x 250 at time now, MOVE at 150 at now + 100, UP at 50 at
		// now + 200, since event time is now + 250 - x.
		for (int x = 250; x >= 50; x -= 100) {
			text.dispatchTouchEvent(MotionEvent.obtain(now, now + 250 - x, x == 250 ? MotionEvent.ACTION_DOWN
					: x == 50 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		idle();
		bar(editor, R.id.markup_bar_main);
		text.setSelection(0, 4);
		text.setBoldState(true); // what the bar's bold button does
		editor.onBackPressed();
		// The bold span now gives a non-empty markup column.
		assertFalse(notes(editor, null)[0][2].isEmpty());

		editor = open(screens, edit(1));
		Spanned shown = ((NoteEditText) editor.findViewById(R.id.editContent)).getText();
		MarkupStyleSpan[] bold = shown.getSpans(0, shown.length(), MarkupStyleSpan.class);
		assertEquals(1, bold.length);
		// Reopened, the bold span again ends after the first four characters.
		assertEquals(4, shown.getSpanEnd(bold[0]));
	}

	@Test
	public void unsavedEditsAreKeptOnPauseAndOfferedAtTheNextStart() throws Exception {
		List<Activity> screens = start();
		EditNoteActivity editor = open(screens, new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI));
		type(editor, "Draft", "first words");
		editor.onBackPressed();
		// A controller rather than open(), so the test can pause the editor without backing out.
		ActivityController<EditNoteActivity> controller = Robolectric.buildActivity(EditNoteActivity.class, edit(1)).setup();
		idle();
		((EditText) controller.get().findViewById(R.id.editContent)).setText("first words and more");
		// Pausing with unsaved text writes a separate row whose auto_save_note equals the edited
		// note's id, 1, while note 1 keeps its saved text.
		controller.pause();
		String[][] copies = notes(controller.get(), "notes.auto_save_note is not null");
		assertEquals(1, copies.length);
		assertEquals("1", copies[0][8]);
		assertEquals("first words and more", copies[0][1]);
		assertEquals("first words", notes(controller.get(), "notes._id = 1")[0][1]);

		// Cleared so the loop below only sees a dialog raised by this launch.
		ShadowDialog.reset();
		Activity home = StartTest.last(AppStart.launch(null));
		// Polls up to 50 times, 100 ms apart in real time, idling the main looper each pass, until
		// a dialog appears.
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(offer);
		// Accepting makes the overview start an intent, which reopens the draft in the editor.
		offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Intent reopen = shadowOf(home).getNextStartedActivity();
		editor = open(screens, reopen);
		assertEquals("first words and more", ((EditText) editor.findViewById(R.id.editContent)).getText().toString());
		// The reopened editor holds the draft text and shows the auto-save notice.
		assertEquals(TextView.VISIBLE, editor.findViewById(R.id.auto_save_notification).getVisibility());
	}

	@Test
	public void viewingANoteShowsItsTextAndOffersItsActions() throws Exception {
		List<Activity> screens = start();
		EditNoteActivity editor = open(screens, new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI));
		type(editor, "Read me", "some text to read");
		editor.onBackPressed();
		// Ads are due: the banner's place must leave the note readable.
		PreferenceManager.getDefaultSharedPreferences(editor).edit().putInt("app_startup_countdown", 20).commit();
		Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(NoteUris.CONTENT_URI, 1));
		// Built directly on ACTION_VIEW for note 1 and passed through follow like the other
		// screens.
		Activity viewer = AppStart.follow(screens, Robolectric.buildActivity(ViewNoteActivity.class, view).setup());
		idle();
		assertTrue(AppStart.describe(viewer).contains("some text to read"));
		assertTrue(((ViewGroup) viewer.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);
		// A positive height shows the note's scroll view kept room beside the banner.
		assertTrue(viewer.findViewById(R.id.note_scrollview).getHeight() > 0);

		Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.performIdentifierAction(R.id.action_copy, 0));
		assertEquals(viewer.getString(R.string.note_copied_splitted), ShadowToast.getTextOfLatestToast());
		// Copy adds a second note with the same title, so two rows match.
		assertEquals(2, notes(viewer, "notes.title = 'Read me'").length);
		viewer.findViewById(R.id.detail_share_view).performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity();
		// Share goes through a chooser; edit, below, sends ACTION_EDIT.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		viewer.findViewById(R.id.detail_edit_view).performClick();
		Intent edit = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());

		viewer.findViewById(R.id.detail_delete_view).performClick();
		assertTrue(viewer.isFinishing());
		// Deletion keeps the row: deleted becomes 1 and its folder is cleared.
		assertEquals(1, notes(viewer, "notes._id = 1 AND notes.deleted = 1 AND notes.folder IS NULL").length);
	}

	@Test
	public void recreatedEditorKeepsItsNoteFocusAndOwnAutoSave() throws Exception {
		// The screens list is not needed here, as the editor is built without follow.
		start();
		ActivityController<EditNoteActivity> controller = Robolectric.buildActivity(EditNoteActivity.class,
				new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI)).setup();
		idle();
		type(controller.get(), "Turned", "around");
		controller.get().findViewById(R.id.editContent).requestFocus();
		// recreate destroys and rebuilds the activity with its saved state, as on rotation.
		controller.recreate();
		idle();
		EditNoteActivity editor = controller.get();
		assertEquals("around", ((EditText) editor.findViewById(R.id.editContent)).getText().toString());
		assertTrue(editor.findViewById(R.id.editContent).isFocused());
		// After a recreate the auto-save notice stays hidden.
		assertEquals(TextView.GONE, editor.findViewById(R.id.auto_save_notification).getVisibility());
		editor.onBackPressed();
		String[][] rows = notes(editor, null);
		assertEquals(1, rows.length);
		// One save after the recreate leaves a single row with the title typed before it.
		assertEquals("Turned", rows[0][0]);
	}
}
