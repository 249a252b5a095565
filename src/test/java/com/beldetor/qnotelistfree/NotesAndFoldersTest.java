/*
 * Robolectric tests for folders and note lists: the folder list, per-folder and special note
 * lists, trash, the overview, search, drawer counts and the provider rules behind them. Small
 * helpers play the user's part. `menu`, `row` and `context` tap a menu item, a list row or a row's
 * context item, and `follow` opens whatever screen that started. Lists are laid out with `tall` so
 * every row exists as a view, and `shown`/`describe` turn a screen into bracketed texts that the
 * assertions search. Data comes either through the folder screen or straight through the content
 * provider with `note` and `folderValues`.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beldetor.qnotelistfree.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.notes.FolderListFragment;
import app.notes.NoteListFragment;
import app.notes2.NoteHelper;
import contract.FolderUris;
import contract.NoteCount;
import contract.NoteUris;

/** Notes and folders: the provider, the folder list, the note lists, the overview, search and drawer counts. */
@RunWith(RobolectricTestRunner.class)
public class NotesAndFoldersTest {

	/**
	 * One day in milliseconds, 86,400,000, used to date notes some days before or after now.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	// --- the user's hands: tap a row, a menu item, a row's context-menu item, a dialog button ---

	static void settle() throws Exception {
		// Sleeps 20 ms and runs the main looper 15 times, about 300 ms in all. Results that arrive
		// over real time then get handled, not only the tasks already queued.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Follows an intent the screen started; an implicit one goes where the manifest sends it. */
	static Activity follow(List<Activity> screens, Activity a) throws Exception {
		settle();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Returns the same screen when it started nothing, so callers can treat "no navigation" as
		// staying put.
		if (next == null) return a;
		if (next.getComponent() == null) {
			// An implicit intent gets its MIME type from the provider, so manifest filters that
			// match on data type can resolve it. The resolved activity's class then becomes the
			// explicit component.
			next.setDataAndType(next.getData(), a.getContentResolver().getType(next.getData()));
			next.setComponent(new ComponentName(a, a.getPackageManager().resolveActivity(next, 0).activityInfo.name));
		}
		// The target class is loaded by name and built with the intent, then passed to
		// AppStart.follow like any other screen.
		Activity shown = AppStart.follow(screens, Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
		settle();
		return shown;
	}

	static Activity menu(List<Activity> screens, Activity a, int id) throws Exception {
		shadowOf(a).clickMenuItem(id);
		return follow(screens, a);
	}

	/** Lays the list out tall enough to hold every row, as a long screen would. */
	static ListView tall(ListView lv) {
		// An exact 480×20000 layout makes the list create a view for every row. Otherwise only the
		// rows that fit would exist and text lookups would miss the rest.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 20000);
		return lv;
	}

	static int position(ListView lv, String text) {
		tall(lv);
		View v = AppStart.find(lv, text);
		if (v == null) throw new AssertionError("no row '" + text + "' in " + describe(lv));
		while (v.getParent() != lv) v = (View) v.getParent();
		return lv.getPositionForView(v);
	}

	static Activity row(List<Activity> screens, Activity a, ListView lv, String text) throws Exception {
		int pos = position(lv, text);
		// Subtracts the first visible position to turn the adapter position into a child index,
		// then clicks with the row's id as the adapter reports it.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		return follow(screens, a);
	}

	/** Long-presses the row that shows the text and picks the context-menu item. */
	static void context(Fragment f, String text, int itemId) throws Exception {
		ListView lv = f.getView().findViewById(android.R.id.list);
		int pos = position(lv, text);
		// Uses pos directly as the child index, which holds because `tall` lays the list out from
		// its first row.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		// Fragments read the long-pressed row from getMenuInfo, so the fake item returns the info
		// built for that row.
		f.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		settle();
	}

	static void confirm() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	static String describe(View v) {
		StringBuilder texts = new StringBuilder();
		AppStart.collect(v, texts);
		return texts.toString();
	}

	static String shown(Activity a) {
		for (View lv : new View[] {a.findViewById(android.R.id.list), a.findViewById(R.id.drawer_list)})
			if (lv instanceof ListView) tall((ListView) lv);
		// Both the main list and the drawer list are stretched first, so all their rows appear in
		// the collected text.
		return describe(a.getWindow().getDecorView());
	}

	static NoteListFragment noteList(Activity a) {
		return (NoteListFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.list);
	}

	// --- data the user made: folders through the folder screen, notes as the editor saves them ---

	static Activity newFolder(List<Activity> screens, Activity list, String title, int icon) throws Exception {
		// The add menu must open the folder editor; `icon` is a position in its icon spinner.
		Activity edit = menu(screens, list, R.id.menu_add);
		assertTrue(edit instanceof EditFolderActivity);
		((EditText) edit.findViewById(R.id.folder_title)).setText(title);
		((Spinner) edit.findViewById(R.id.folder_icon)).setSelection(icon);
		edit.findViewById(R.id.folder_save_button).performClick();
		settle();
		return edit;
	}

	static long folder(Context c, String title) {
		Cursor cu = c.getContentResolver().query(FolderUris.CONTENT_URI, new String[] {"_id"}, "title = ?",
				new String[] {title}, null);
		try {
			// Returns -1 when no folder has the title, which tests use to check that a delete
			// worked.
			return cu.moveToFirst() ? cu.getLong(0) : -1;
		} finally {
			cu.close();
		}
	}

	static long note(Context c, String title, long folder, int priority, long planned) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		// The text is "about " plus the lower-cased title: "Dune" gives "about dune", and an
		// untitled note shows just "about".
		v.put("textcontent", "about " + title.toLowerCase());
		v.put("folder", folder);
		v.put("priority", priority);
		v.put("planned_date", planned);
		return ContentUris.parseId(c.getContentResolver().insert(NoteUris.CONTENT_URI, v));
	}

	static int count(Context c, Uri uri) {
		Cursor cu = c.getContentResolver().query(uri, new String[] {"item_count"}, null, null, null);
		try {
			// Reads item_count from the first row, or -1 if the query returns none.
			return cu.moveToFirst() ? cu.getInt(0) : -1;
		} finally {
			cu.close();
		}
	}

	static String value(Context c, long note, String column) {
		Cursor cu = c.getContentResolver().query(ContentUris.withAppendedId(NoteUris.CONTENT_URI, note),
				new String[] {column}, null, null, null);
		try {
			// Null both when the note row is missing and when the column is null.
			return cu.moveToFirst() ? cu.getString(0) : null;
		} finally {
			cu.close();
		}
	}

	/** Folder list start screen with folder Books (Dune: high priority today, Emma, an untitled note) and Travel. */
	static List<Activity> booksAndTravel() throws Exception {
		StartTest.returningUser("2");
		List<Activity> screens = AppStart.launch(null);
		Activity list = StartTest.last(screens);
		newFolder(screens, list, "Books", 1);
		newFolder(screens, list, "Travel", 3);
		Context c = list;
		long books = folder(c, "Books");
		long now = System.currentTimeMillis();
		note(c, "Dune", books, 7, now);
		note(c, "Emma", books, 0, now - 3 * DAY);
		note(c, "", books, 5, now + 5 * DAY);
		settle();
		return screens;
	}

	// --- one test per job, from the app's start ---

	@Test
	public void foldersAreCreatedRenamedSortedAndDeleted() throws Exception {
		List<Activity> screens = booksAndTravel();
		// The tests drive the second screen of the launch, the folder list.
		Activity list = screens.get(1);
		Context c = list;
		assertTrue(shown(list), shown(list).contains("[Books] [3]") && shown(list).contains("[Travel] [0]"));
		Cursor cu = c.getContentResolver().query(ContentUris.withAppendedId(FolderUris.CONTENT_URI, folder(c, "Travel")),
				new String[] {"icon"}, null, null, null);
		cu.moveToFirst();
		// Spinner position 3 is expected to store ICON_INDEXES[3] in the folder's icon column.
		assertEquals(app.adapter.IconPickerAdapter.ICON_INDEXES[3].intValue(), cu.getInt(0));
		cu.close();

		MenuItem addNote = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_add_conditional);
		assertEquals(list.getString(R.string.createNewNote), String.valueOf(addNote.getTitle()));
		shadowOf(list).clickMenuItem(R.id.menu_add_conditional);
		// On the folder list the conditional add item reads as "create new note" and starts an
		// intent on the notes URI.
		assertEquals(NoteUris.CONTENT_URI, shadowOf(list).getNextStartedActivity().getData());

		Activity edit = menu(screens, list, R.id.menu_add);
		edit.findViewById(R.id.folder_save_button).performClick();
		// Saving a folder with no title keeps the editor open and sets an error on the title
		// field.
		assertFalse(edit.isFinishing());
		assertNotNull(((EditText) edit.findViewById(R.id.folder_title)).getError());

		FolderListFragment folders = (FolderListFragment) ((FragmentActivity) list).getSupportFragmentManager()
				.findFragmentById(R.id.folderlist);
		context(folders, "Travel", R.id.menu_edit);
		edit = follow(screens, list);
		assertEquals("Travel", ((EditText) edit.findViewById(R.id.folder_title)).getText().toString());
		((EditText) edit.findViewById(R.id.folder_title)).setText("Trips");
		edit.findViewById(R.id.folder_save_button).performClick();
		settle();
		assertTrue(shown(list), shown(list).contains("[Trips] [0]"));

		list.findViewById(R.id.textSort).performClick();
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(sort).clickOnItem(1);
		confirm();
		String byCount = shown(list);
		// After sort choice 1, folders with more notes come first: Books (3) ahead of Trips (0)
		// and of the Ideas folder the app starts with.
		assertTrue(byCount, byCount.indexOf("[Books] [3]") < byCount.indexOf("[Trips] [0]")
				&& byCount.indexOf("[Books]") < byCount.indexOf("[Ideas]"));

		// Deleting the empty Trips needs no confirmation; deleting Books, which holds notes, waits
		// for the dialog.
		context(folders, "Trips", R.id.menu_delete);
		assertEquals(-1, folder(c, "Trips"));
		context(folders, "Books", R.id.menu_delete);
		confirm();
		assertEquals(-1, folder(c, "Books"));
		// Books' three notes are counted under NoteCount 1, the count that also rises when a
		// single note is trashed.
		assertEquals(3, count(c, ContentUris.withAppendedId(NoteCount.CONTENT_URI, 1)));
		assertFalse(shown(list), shown(list).contains("[Books]"));
	}

	@Test
	public void folderNotesGoToTheTrashAndComeBack() throws Exception {
		List<Activity> screens = booksAndTravel();
		Activity list = screens.get(1);
		Activity books = row(screens, list, (ListView) list.findViewById(android.R.id.list), "Books");
		assertTrue(shown(books), shown(books).contains("[3 notes]") && shown(books).contains("[Dune]"));
		context(noteList(books), "Emma", R.id.delete_note_context);
		confirm();
		// After confirming, the folder list shows two notes and no longer shows Emma.
		assertTrue(shown(books), shown(books).contains("[2 notes]") && !shown(books).contains("[Emma]"));
		books.finish();

		Activity trash = AppStart.pressDrawerItem(screens, list, 4);
		settle();
		// Drawer entry 4 opens the list for id -2, which equals NoteHelper.TRASH.
		assertEquals("-2", trash.getIntent().getData().getLastPathSegment());
		Toolbar toolbar = trash.findViewById(R.id.toolbar);
		assertEquals(trash.getString(R.string.title_trash), String.valueOf(toolbar.getTitle()));
		assertTrue(shown(trash), shown(trash).contains("[Emma]") && !shown(trash).contains("[Dune]"));
		// Trash offers restore-all and hides complete-all, the reverse of the priority list below.
		assertTrue(toolbar.getMenu().findItem(R.id.restore_all).isVisible());
		assertFalse(toolbar.getMenu().findItem(R.id.complete_all).isVisible());
		context(noteList(trash), "Emma", R.id.restore_note);
		// Restoring the last trashed note closes the trash list, and the note is back in Books.
		assertTrue(trash.isFinishing());
		assertEquals(-2, NoteHelper.TRASH);
		assertEquals(String.valueOf(folder(list, "Books")), value(list, noteId(list, "Emma"), "folder"));
	}

	@Test
	public void specialListsSortCompleteAndMove() throws Exception {
		List<Activity> screens = booksAndTravel();
		Activity list = screens.get(1);
		Activity recent = AppStart.pressDrawerItem(screens, list, 1);
		settle();
		// Drawer entry 1 opens list -5, titled with the "habitual" string and showing both dated
		// notes.
		assertEquals("-5", recent.getIntent().getData().getLastPathSegment());
		assertEquals(list.getString(R.string.habitual), String.valueOf(((Toolbar) recent.findViewById(R.id.toolbar)).getTitle()));
		String edited = shown(recent);
		assertTrue(edited, edited.contains("[Dune]") && edited.contains("[Emma]"));
		recent.finish();

		Activity priority = AppStart.pressDrawerItem(screens, list, 2);
		settle();
		assertEquals("-3", priority.getIntent().getData().getLastPathSegment());
		assertEquals(list.getString(R.string.label_priority), String.valueOf(((Toolbar) priority.findViewById(R.id.toolbar)).getTitle()));
		// List -3 shows Dune but not Emma, whose priority is 0.
		assertTrue(shown(priority), shown(priority).contains("[Dune]") && !shown(priority).contains("[Emma]"));
		Toolbar toolbar = priority.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.complete_all).isVisible());
		assertFalse(toolbar.getMenu().findItem(R.id.empty_trash).isVisible());
		noteList(priority).onOptionsItemSelected(toolbar.getMenu().findItem(R.id.complete_all));
		confirm();
		// Complete-all, once confirmed, sets Dune's progress to "1".
		assertEquals("1", value(list, noteId(list, "Dune"), "progress"));
		priority.finish();

		Activity books = row(screens, list, (ListView) list.findViewById(android.R.id.list), "Books");
		context(noteList(books), "Emma", R.id.move_note);
		// The move dialog lists folders; the helper finds Travel's position in it before the test
		// clicks it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position(
				((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Travel"));
		settle();
		assertEquals(String.valueOf(folder(list, "Travel")), value(list, noteId(list, "Emma"), "folder"));
		assertTrue(shown(books), shown(books).contains("[2 notes]"));

		books.findViewById(R.id.list_sorting).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		confirm();
		String byPriority = shown(books);
		// After sort choice 3, Dune (priority 7) is above the untitled note (priority 5), found by
		// its text "about".
		assertTrue(byPriority, byPriority.indexOf("[Dune]") < byPriority.indexOf("[about]"));
		// The choice is kept in the activity's private preferences under Sorting_note_list.
		assertEquals(3, books.getPreferences(0).getInt("Sorting_note_list", 0));
	}

	@Test
	public void overviewShowsItsSectionsOrItsEmptyState() throws Exception {
		StartTest.returningUser("1");
		List<Activity> screens = AppStart.launch(null);
		Activity home = StartTest.last(screens);
		assertTrue(home instanceof HomeActivity);
		// A returning user with no notes lands on HomeActivity with the empty state showing.
		assertEquals(View.VISIBLE, home.findViewById(R.id.layerEmptyState).getVisibility());
		long ideas = folder(home, "Ideas");
		long now = System.currentTimeMillis();
		note(home, "Dune", ideas, 7, now);
		note(home, "Emma", ideas, 0, now + DAY);
		settle();
		// Adding notes while home is open hides the empty state once it reloads.
		assertEquals(View.GONE, home.findViewById(R.id.layerEmptyState).getVisibility());
		home.finish();
		screens = AppStart.launch(null);
		home = StartTest.last(screens);
		settle();
		String overview = shown(home);
		assertTrue(overview, overview.contains("[Dune]") && overview.contains("[Emma]")
				&& overview.contains("[" + home.getString(R.string.undated) + "]"));
		View add = home.findViewById(R.id.addButton);
		add.performClick();
		Intent editor = shadowOf(home).getNextStartedActivity();
		// The overview's add button starts the editor explicitly, with ACTION_INSERT.
		assertEquals(String.valueOf(editor), EditNoteActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
	}

	@Test
	public void searchFindsTitleAndText() throws Exception {
		List<Activity> screens = booksAndTravel();
		Activity list = screens.get(1);
		shadowOf(list).clickMenuItem(R.id.action_search);
		Toolbar toolbar = list.findViewById(R.id.toolbar);
		androidx.appcompat.widget.SearchView box = (androidx.appcompat.widget.SearchView) toolbar.getMenu()
				.findItem(R.id.action_search).getActionView();
		// Submitting the query opens SearchActivity. Lower-case "emma" still finds the title, and
		// "about dune" matches note text.
		box.setQuery("emma", true);
		Activity found = follow(screens, list);
		assertTrue(found instanceof SearchActivity);
		assertTrue(shown(found), shown(found).contains("[Emma]") && !shown(found).contains("[Dune]"));
		found.finish();
		box.setQuery("about dune", true);
		found = follow(screens, list);
		assertTrue(shown(found), shown(found).contains("[Dune]"));
		found.finish();
		box.setQuery("zebra", true);
		found = follow(screens, list);
		// A query with no match shows the "no notes found" message.
		assertTrue(shown(found), shown(found).contains(found.getString(R.string.no_notes_found_for_search)));
	}

	@Test
	public void drawerEntriesShowTheirCounts() throws Exception {
		List<Activity> screens = booksAndTravel();
		Activity list = screens.get(1);
		Context c = list;
		// Emma goes straight to the trash through NoteHelper, without confirming, before the
		// drawer is opened.
		NoteHelper.deleteNote(c, noteId(c, "Emma"), folder(c, "Books"), null, false);
		((androidx.drawerlayout.widget.DrawerLayout) list.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
		settle();
		String drawer = describe(tall((ListView) list.findViewById(R.id.drawer_list)));
		// With Emma trashed, the drawer is expected to show all-notes 1, Books 2, Travel 0 and
		// priority 1.
		assertTrue(drawer, drawer.contains("[" + c.getString(R.string.all_notes) + "] [1]"));
		assertTrue(drawer, drawer.contains("[Books] [2]") && drawer.contains("[Travel] [0]"));
		assertTrue(drawer, drawer.contains("[" + c.getString(R.string.label_priority) + "] [1]"));
	}

	// --- the provider's rules and the lists the code names ---

	@Test
	public void trashKeepsTheFolderToRestoreAndCounts() {
		// Works on the provider only, with no screens, through the test's host context.
		Context c = AppStart.host();
		long books = ContentUris.parseId(c.getContentResolver().insert(FolderUris.CONTENT_URI, folderValues("Books")));
		long dune = note(c, "Dune", books, 7, 0);
		long emma = note(c, "Emma", books, 0, 0);
		assertEquals(2, count(c, NoteCount.CONTENT_URI));
		// A trashed note leaves the total count and keeps its folder's title in
		// restore_folder_title.
		NoteHelper.deleteNote(c, dune, books, null, false);
		assertEquals(1, count(c, NoteCount.CONTENT_URI));
		assertEquals(1, count(c, ContentUris.withAppendedId(NoteCount.CONTENT_URI, 1)));
		assertEquals("Books", value(c, dune, "restore_folder_title"));

		// Deleting the folder moves its remaining note, Emma, to the trash too: NoteCount 1 goes
		// to 2 and Emma's folder becomes null.
		c.getContentResolver().delete(ContentUris.withAppendedId(FolderUris.CONTENT_URI, books), null, null);
		assertEquals(2, count(c, ContentUris.withAppendedId(NoteCount.CONTENT_URI, 1)));
		assertEquals(null, value(c, emma, "folder"));
		// Restoring with -1 recreates a folder named Books. Dune is then restored into that same
		// new folder, and the trash count falls to 0.
		assertTrue(NoteHelper.restoreNoteToFolder(c, emma, -1));
		long again = folder(c, "Books");
		assertTrue(again >= 0);
		assertTrue(NoteHelper.restoreNoteToFolder(c, dune, -1));
		assertEquals(String.valueOf(again), value(c, dune, "folder"));
		assertEquals(0, count(c, ContentUris.withAppendedId(NoteCount.CONTENT_URI, 1)));

		// With the last argument true the note row is removed, so `value` finds no row and returns
		// null, while other notes keep the store non-empty.
		NoteHelper.deleteNote(c, dune, again, null, true);
		assertEquals(null, value(c, dune, "title"));
		assertFalse(NoteHelper.isEmpty(c));
	}

	@Test
	public void specialFolderIdsSelectTheirNotes() {
		Context c = AppStart.host();
		long work = folder(c, "Work");
		long now = System.currentTimeMillis();
		note(c, "Today high", work, 7, now);
		note(c, "Soon", work, 0, now + DAY);
		note(c, "Later", work, 5, now + 9 * DAY);
		long gone = note(c, "Gone", work, 0, now);
		NoteHelper.deleteNote(c, gone, work, null, false);
		NoteHelper helper = new NoteHelper();
		// Titles expected per list id with "notes.title ASC" order: trash -2 holds only Gone; -3
		// leaves out Soon (priority 0); Gone never appears outside the trash.
		String[][] expected = {
				{"-2", "Gone"}, {"-3", "Later,Today high"}, {"-5", "Later,Soon,Today high"},
				{"-8", "Today high"}, {"-9", "Today high"}, {"" + NoteHelper.NEXT_TWO_DAYS, "Soon,Today high"},
				{"" + work, "Later,Soon,Today high"}};
		for (String[] e : expected) {
			StringBuilder titles = new StringBuilder();
			for (Object o : helper.loadNotes(c, Long.parseLong(e[0]), "notes.title ASC", "", 0, 0, false)) {
				NoteHelper.Note n = (NoteHelper.Note) o;
				// Footer entries are skipped so only note titles are joined.
				if (!n.isFooter()) titles.append(titles.length() == 0 ? "" : ",").append(n.getTitle());
			}
			assertEquals("folder " + e[0], e[1], titles.toString());
		}
		// A search string restricts the folder's list; the first result for "soon" is Soon.
		assertEquals("Soon", ((NoteHelper.Note) helper.loadNotes(c, work, "notes.title ASC", "soon", 0, 0, false)
				.get(0)).getTitle());
		assertEquals(2, helper.loadNotes(c, work, null, "", 0, 0, false).size() - 1);
	}

	static ContentValues folderValues(String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("icon", 1);
		return v;
	}

	static long noteId(Context c, String title) {
		Cursor cu = c.getContentResolver().query(NoteUris.CONTENT_URI, new String[] {"_id"}, "notes.title = ?",
				new String[] {title}, null);
		try {
			// Returns the first match's id, or -1 when no note has that title.
			return cu.moveToFirst() ? cu.getLong(0) : -1;
		} finally {
			cu.close();
		}
	}
}
