/*
 * Shows the notes of one folder as a list and lets the user open, edit, complete, restore, move,
 * share or delete them. reloadNotes builds a sort clause and a one-day date range from the
 * fragment arguments and the stored sort order, then starts NoteHelper.loadNotes. The result
 * arrives in onNotesLoaded, which builds a fresh NoteAdapter, restores scroll and selection, and
 * registers a content observer whose changes call refreshList. onResume reads the sort preference
 * and starts a load; onPause cancels it, unregisters the observer and drops the list. The host
 * activity must implement Callbacks to receive selection, empty-state and change events.
 */
package app.notes;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.adapter.EventListAdapter;
import com.beldetor.library.CursorCache;
import com.beldetor.library.FontHelper;
import com.beldetor.qnotelistfree.FolderDrawerActivity;
import com.beldetor.qnotelistfree.R;
import app.dialog.ListChoiceDialog;
import app.notes2.ActivityLauncher;
import app.notes2.NoteHelper;
import contract.FolderUris;
import contract.NoteUris;

import java.util.Calendar;
import java.util.List;

public class NoteListFragment extends BaseListFragment implements NoteHelper.NotesLoadedListener {

	/**
	 * Code 6 matches a single-folder URI and lets openNewNote pass that folder on to a new note;
	 * openNewNote tests only for code 6.
	 */
	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "folders/#", 6);
		URI_MATCHER.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notes", 3);
	}

	/**
	 * Set in onAttach and cleared in onDetach; each place that uses it checks for null first.
	 */
	protected NoteListFragment.Callbacks callbacks = null;

	/**
	 * Created in onResume if absent, then cleared and dropped in onPause.
	 */
	private CursorCache taskHelper = null;

	/**
	 * Holds NoteHelper.Note items, header rows included. Null means no load has finished since the
	 * last pause; updateNoteCount, refreshList and onPause treat null as "nothing loaded".
	 */
	private List notes = null;

	private NoteAdapter adapter = null;

	/**
	 * Stored sort values 1 to 4, as used by getSortOrderClause and updateSortLabel; read from
	 * preferences in onResume, default 1.
	 */
	private int sortOrder = 1;
	/**
	 * Index into the sort dialog's options, not a stored sort value; showSortDialog maps it
	 * through dbValues.
	 */
	private int sortChoice = 1;

	/**
	 * The pending load. onNotesLoaded clears it in its finally block, and reloadNotes, onPause and
	 * onDestroy cancel and null it, so a non-null value means a load is still running.
	 */
	private NoteHelper.NotesLoadTask loadTask;

	/**
	 * When true, the note count and sort labels are looked up in the activity's layout instead of
	 * the fragment's own view.
	 */
	private boolean useActivityViews = false;
	private boolean selectionMode = false;

	/**
	 * -1 means no note is selected.
	 */
	private long selectedNoteId = -1;
	/**
	 * -1 means no folder argument was given; reloadNotes then starts no load.
	 */
	protected long folderId = -1;

	private void notifyEmptyState(boolean empty) {
		if (callbacks != null) {
			callbacks.onEmptyStateChanged(empty);
		}
	}

	private void notifySelection(long noteId) {
		if (callbacks != null) {
			callbacks.onNoteSelected(noteId);
		}
	}

	/**
	 * Counts entries that are not headers. For example, [header, note, note, header, note] gives
	 * 3; a null list gives 0.
	 */
	private int countActiveNotes() {
		if (notes == null) {
			return 0;
		}

		int count = 0;
		for (int i = 0; i < notes.size(); i++) {
			if (!((NoteHelper.Note) notes.get(i)).isHeader()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes the new progress and the current time as modified_date to the note's row. A
	 * NullPointerException, such as getActivity() returning null once detached, is logged instead
	 * of propagating.
	 */
	private void updateProgress(int progress, Uri idUri) {
		ContentValues cv = new ContentValues();
		cv.put("modified_date", Long.valueOf(System.currentTimeMillis()));
		cv.put("progress", progress);
		try {
			getActivity().getContentResolver().update(idUri, cv, null, null);
		} catch (NullPointerException npe) {
			Log.e("NoteListFragment", npe.getMessage());
		}
	}

	private void clearScrollState() {
	}

	/**
	 * Skipped for folder -5. Uses the notes1 format only for exactly one note and notes2 for every
	 * other count, zero included.
	 */
	protected void updateNoteCount() {
		if (notes == null) {
			return;
		}
		if (folderId == -5) {
			return;
		}

		TextView numberOfNotesLbl;
		if (useActivityViews) {
			numberOfNotesLbl = getActivity().findViewById(R.id.list_information);
		} else {
			numberOfNotesLbl = getView().findViewById(R.id.list_information);
		}
		if (numberOfNotesLbl == null) {
			return;
		}

		int numberOfNotes = countActiveNotes();
		if (numberOfNotes == 1) {
			numberOfNotesLbl.setText(String.format(getString(R.string.notes1), new Object[] { String.valueOf(numberOfNotes) }));
		} else {
			numberOfNotesLbl.setText(String.format(getString(R.string.notes2), new Object[] { String.valueOf(numberOfNotes) }));
		}
	}

	/**
	 * Removes the note from the local list and notifies the adapter after the delete, so the row
	 * disappears at once without waiting for a reload.
	 */
	protected void deleteNote(NoteHelper.Note selectedNote) {
		NoteHelper.deleteNote(getActivity(), selectedNote.getId(), selectedNote.getFolder(), null, Boolean.valueOf(true));
		notes.remove(selectedNote);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unregisters the observer, cancels any running load so only the newest result reaches
	 * onNotesLoaded, then starts a new load. Search keywords default to an empty string when the
	 * argument is absent.
	 */
	protected void reloadNotes() {

		if ((notes != null) && (notesObserver != null)) {
			getActivity().getContentResolver().unregisterContentObserver(this.notesObserver);
		}

		if (getActivity() == null) {
			return;
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (folderId == -1) {
			return;
		}

		String searchKeywords = getArguments().containsKey("searchkeywords") ? getArguments().getString("searchkeywords") : "";
		loadTask = NoteHelper.loadNotes(getActivity(), folderId, getSortOrderClause(), searchKeywords, getSelectedDateStart(),
				getSelectedDateEnd(), false, this);
	}

	/**
	 * Returns the last millisecond of the "dateselected" day in the default time zone, or 0 when
	 * there is no date argument.
	 */
	protected long getSelectedDateEnd() {

		Bundle extras = getArguments();
		if ((extras != null) && (extras.containsKey("dateselected"))) {

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(extras.getLong("dateselected"));
			// Fields 11 to 14 are Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND; setting
			// them to their maxima gives 23:59:59.999.
			cal.set(11, cal.getMaximum(11));
			cal.set(12, cal.getMaximum(12));
			cal.set(13, cal.getMaximum(13));
			cal.set(14, cal.getMaximum(14));
			return cal.getTimeInMillis();
		}
		return 0;
	}

	/**
	 * Returns midnight at the start of the "dateselected" day, or 0 when absent; with
	 * getSelectedDateEnd it bounds one whole day.
	 */
	protected long getSelectedDateStart() {

		Bundle extras = getArguments();
		if ((extras != null) && (extras.containsKey("dateselected"))) {

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(extras.getLong("dateselected"));
			cal.set(11, 0);
			cal.set(12, 0);
			cal.set(13, 0);
			cal.set(14, 0);
			return cal.getTimeInMillis();
		}
		return 0;
	}

	/**
	 * Sort order 4 and folder -5 use the plain event_list layout; all others use the block layout.
	 * NoteAdapter.getView hides the progress label under the same condition.
	 */
	protected int getLayoutResId() {
		if ((sortOrder != 4) && (folderId != -5)) {
			return R.layout.event_list_block;
		}
		return R.layout.event_list;
	}

	/**
	 * Returns the list's first visible position, or 0 when the list view is not a ListView.
	 */
	public int getFirstVisiblePosition2() {
		int index = 0;
		View listView = getView().findViewById(android.R.id.list);
		if ((listView instanceof ListView)) {
			index = ((ListView) listView).getFirstVisiblePosition();
		}
		return index;
	}

	/**
	 * Throws unless the host implements Callbacks, so callbacks is non-null from attach until
	 * detach.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (!(activity instanceof NoteListFragment.Callbacks)) {
			throw new IllegalStateException("Activity must implement NoteListFragment callbacks.");
		}
		callbacks = ((NoteListFragment.Callbacks) activity);
	}

	/**
	 * Returns the top pixel of the first visible row, negative when that row is partly scrolled
	 * off, or 0 with no rows. Paired with getFirstVisiblePosition2 it feeds setSelectionFromTop.
	 */
	public int getListScrollOffset() {
		int top = 0;
		View listView = getView().findViewById(android.R.id.list);
		if ((listView instanceof ListView)) {
			View child = ((ListView) listView).getChildAt(0);
			if (child != null) {
				top = child.getTop();
			}
		}
		return top;
	}

	/**
	 * Folders -5 and -6 override the chosen sort order. Any sort value outside 1 to 4 falls back
	 * to planned date descending.
	 */
	protected String getSortOrderClause() {
		if (folderId == -5) {
			return "notes.note_edited_dated DESC";
		}
		if (folderId == -6) {
			return "notes.planned_date DESC";
		}
		switch (sortOrder) {
		case 1:
			return "notes.planned_date DESC";
		case 2:
			return "notes.title ASC";
		case 3:
			return "notes.priority DESC, notes.planned_date DESC";
		case 4:
			return "notes.note_edited_dated DESC";
		}
		return "notes.planned_date DESC";
	}

	/**
	 * Handles context menu actions for the long-pressed note, found by row id through the adapter.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("NoteListFragment", "bad menuInfo", e);
			return false;
		}
		// A menu raised from a view outside this fragment's list goes to super, so other lists'
		// menus are not handled here.
		if (menuInfo.targetView.getParent() != getView().findViewById(android.R.id.list)) {
			return super.onContextItemSelected(item);
		}
		long id = menuInfo.id;
		// An id of -1 or an id the adapter no longer holds consumes the event without acting.
		if (id == -1) {
			return true;
		}

		NoteHelper.Note note = adapter.findItemById(id);
		if (note == null) {
			return true;
		}

		Uri idUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, note.getId());
		switch (item.getItemId()) {
		case R.id.open_note:
			startActivity(new Intent("android.intent.action.VIEW", idUri));
			return true;
		case R.id.edit_note:
			ActivityLauncher.openEditNote(getActivity(), note.getId(), true);
			return true;
		case R.id.delete_note_context:
			NoteHelper.confirmDeleteNote(getActivity(), idUri, false);
			return true;
		case R.id.complete_note_context:
			// Both the stored row and the in-memory note are updated, so the list shows the new
			// progress without a reload.
			updateProgress(1, idUri);
			note.setProgress(1);
			return true;
		case R.id.cancel_note_context:
			updateProgress(0, idUri);
			note.setProgress(0);
			return true;
		case R.id.restore_note:
			// The toast appears only when restoreNoteToFolder reports success.
			if (NoteHelper.restoreNoteToFolder(getActivity(), note.getId(), note.getFolder())) {
				Toast.makeText(getActivity(), R.string.note_restored, Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.delete_note_context_permanently:
			// Unlike delete_note_context, which goes through confirmDeleteNote, this deletes at
			// once through deleteNote.
			deleteNote(note);
			return true;
		case R.id.move_note:
			new ListChoiceDialog().show(getActivity(), note);
			return true;
		case R.id.share_note:
			NoteHelper.shareNote(getActivity(), note.getId());
			return true;
		}
		return super.onContextItemSelected(item);
	}

	protected boolean hasHeaderView() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Bundle extras = getArguments();
		// A selection saved in instance state wins over the "note" argument; with neither, nothing
		// is selected.
		if ((savedState != null) && (savedState.containsKey("selectednote"))) {
			selectedNoteId = savedState.getLong("selectednote");
		} else if ((extras != null) && (getArguments().containsKey("note"))) {
			selectedNoteId = getArguments().getLong("note");
		} else {
			selectedNoteId = -1;
		}

		// These scroll arguments seed the pending scroll state that the first onNotesLoaded
		// applies.
		if (extras.containsKey("list_scroll_position")) {
			scrollOffset = extras.getInt("list_scroll_position");
		}
		if (extras.containsKey("list_scroll_index")) {
			scrollIndex = extras.getInt("list_scroll_index");
		}
		if (extras.containsKey("folder")) {
			folderId = getArguments().getLong("folder");
		}
		setHasOptionsMenu(true);
	}

	/**
	 * Passes the "dateselected" argument as the new note's planned date, or 0 when absent, which
	 * openNewNote treats as no date.
	 */
	public void createNote() {
		Bundle extras = getArguments();
		long dateSelected = 0;
		if ((extras != null) && (extras.containsKey("dateselected"))) {
			dateSelected = extras.getLong("dateselected");
		}

		openNewNote(dateSelected);
	}

	/**
	 * Starts an INSERT on the notes URI. When the calling activity's data is a folder URI, path
	 * segment 1 is the folder id: ".../folders/12" has segments ["folders", "12"], so folder 12 is
	 * passed.
	 */
	protected void openNewNote(long dateSelected) {
		Intent intent = new Intent("android.intent.action.INSERT", NoteUris.CONTENT_URI);
		Intent callingIntent = getActivity().getIntent();
		Uri uri = callingIntent.getData();
		if ((uri != null) && (URI_MATCHER.match(uri) == 6)) {
			int folder = Integer.parseInt((String) uri.getPathSegments().get(1));
			intent.putExtra("folder", folder);
		}

		if (dateSelected != 0) {
			intent.putExtra("planned_date", dateSelected);
		}
		intent.putExtra("called_from_app", true);
		startActivity(intent);
	}

	/**
	 * Does nothing before the first load or while a load is still running and not cancelled. The
	 * count updated here reflects the old list, because the new load finishes later in
	 * onNotesLoaded, which updates it again.
	 */
	protected void refreshList() {
		if (notes == null) {
			return;
		}
		if ((loadTask != null) && (!loadTask.isCancelled())) {
			return;
		}
		reloadNotes();

		getActivity().invalidateOptionsMenu();
		updateNoteCount();
		onListUpdated();

		if (callbacks != null) {
			callbacks.onNotesChanged();
		}
	}

	public void inflateToolbarMenu(Toolbar toolbar) {
		// The notes menu is added only when the list is not in select-only mode.
		if ((!getArguments().containsKey("selectonly")) || (!getArguments().getBoolean("selectonly"))) {
			toolbar.inflateMenu(R.menu.fragment_notes);
		}
	}

	/**
	 * Casts the host to FolderDrawerActivity to read the drawer state. Filter groups show only for
	 * folder -2 (relevant) or -3 (completed) and are hidden while the drawer is open.
	 */
	public void updateMenuVisibility(Toolbar toolbar) {

		DrawerLayout drawer = null;
		if (getActivity() != null) {
			drawer = ((FolderDrawerActivity) getActivity()).getDrawerLayout();
		}

		// 8388611 is Gravity.START, the start-side drawer.
		boolean drawerOpen = (drawer != null) ? drawer.isDrawerOpen(8388611) : false;

		Bundle extras = getArguments();
		if (((extras.containsKey("selectonly")) && (extras.getBoolean("selectonly")))
				|| (!extras.containsKey("folder"))) {
			return;
		}

		Menu menu = toolbar.getMenu();

		// This local folderId is read from the arguments and shadows the field.
		long folderId = getArguments().getLong("folder");
		if (folderId == -2) {
			menu.setGroupVisible(R.id.filter_notes_relevant, !drawerOpen);
			menu.setGroupVisible(R.id.filter_notes_completed, false);
		} else if (folderId == -3) {
			menu.setGroupVisible(R.id.filter_notes_relevant, false);
			menu.setGroupVisible(R.id.filter_notes_completed, !drawerOpen);
		} else {
			menu.setGroupVisible(R.id.filter_notes_relevant, false);
			menu.setGroupVisible(R.id.filter_notes_completed, false);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any running load so its result is not delivered to a destroyed fragment.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Highlights the first non-header entry, assuming adapter positions match indices in notes.
	 * For [header, note with id 7] it selects position 1 and returns 7. Returns -1 when the
	 * adapter is empty or every entry is a header.
	 */
	public long selectFirstNote() {
		if (adapter == null) {
			throw new IllegalStateException("mAdapter null at call to selectFirstNote");
		}

		if (adapter.getCount() == 0) {
			return -1;
		}

		long selectedId = -1;
		int selectedPosition = 0;

		for (int i = 0; i < notes.size(); i++) {
			if (!((NoteHelper.Note) notes.get(i)).isHeader()) {
				selectedPosition = i;
				selectedId = adapter.getItemId(i);
				adapter.setSelectedPosition(selectedPosition);
				break;
			}
		}
		return selectedId;
	}

	/**
	 * Searches adapter ids in order and stops at the first match. When the id is absent,
	 * setSelectedPosition(-1) clears the highlight and -1 is returned.
	 */
	public long selectNote(long id) {
		if (adapter == null) {
			throw new IllegalStateException("mAdapter null at call to selectNote");
		}

		if (adapter.getCount() == 0) {
			return -1;
		}

		long selectedId = -1;
		int selectedPosition = -1;
		int count = adapter.getCount();

		for (int i = 0; (selectedPosition == -1) && (i < count); i++) {
			if (adapter.getItemId(i) == id) {
				selectedId = id;
				selectedPosition = i;
			}
		}
		adapter.setSelectedPosition(selectedPosition);
		return selectedId;
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

	@Override
	public void onDetach() {
		// The sort label belongs to the activity in this mode, so its listener is removed before
		// this fragment detaches.
		if (useActivityViews) {
			View optionsLbl = getActivity().findViewById(R.id.list_sorting);
			if (optionsLbl != null) {
				optionsLbl.setOnClickListener(null);
			}
		}

		super.onDetach();
		callbacks = null;
	}

	public void setUseActivityViews(boolean val) {
		useActivityViews = val;
	}

	/**
	 * Receives the load result. The finally block clears loadTask even on early return, so
	 * refreshList is not blocked by a finished load.
	 */
	@Override
	public void onNotesLoaded(List result) {
		try {

			if (isDetached()) {
				return;
			}

			if (getActivity() == null) {
				return;
			}

			int curScrollPosition = scrollOffset;
			int curScrollIndex = scrollIndex;
			View listView = getView().findViewById(android.R.id.list);
			// With no pending scroll state and a list already shown, the current scroll position
			// is captured so the reload keeps the user's place.
			if ((notes != null) && ((listView instanceof ListView)) && (curScrollIndex == 0) && (curScrollPosition == 0)) {
				curScrollIndex = ((ListView) listView).getFirstVisiblePosition();
				View child = ((ListView) listView).getChildAt(0);
				if (child == null) {
					curScrollPosition = 0;
				} else {
					curScrollPosition = child.getTop();
				}
			}

			notes = result;
			if (notes != null) {
				int adapterLayout = getLayoutResId();
				// A new adapter is built for every result, with the layout chosen by
				// getLayoutResId.
				adapter = new NoteAdapter(getActivity(), adapterLayout, notes);
				if (getArguments().containsKey("searchkeywords")) {
					String searchText = getArguments().getString("searchkeywords");
					adapter.setFilterText(searchText);
				} else {
					adapter.setFilterText(null);
				}

				setListAdapter(adapter);
				long selectedNote = -1;
				// A remembered note is selected again only in selection mode; otherwise -1 is
				// reported to the host.
				if ((selectedNoteId > -1) && (selectionMode)) {
					selectedNote = selectNote(selectedNoteId);
				}
				notifyEmptyState(countActiveNotes() == 0);
				notifySelection(selectedNote);
				// The observer is registered after each successful load and unregistered before
				// the next reload and in onPause(). Keeping register and unregister paired this way
				// avoids adding the same observer twice.
				getActivity().getContentResolver().registerContentObserver(FolderUris.CONTENT_URI, true, notesObserver);
				if ((listView instanceof ListView)) {
					((ListView) listView).setSelectionFromTop(curScrollIndex, curScrollPosition);
				}
				clearScrollState();
			}
			onListUpdated();
			updateNoteCount();
			// The pending scroll state is consumed, so later reloads capture the live position.
			scrollIndex = 0;
			scrollOffset = 0;
		} finally {
			loadTask = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.empty_trash:
			// Empties the trash: deleted notes whose auto_save_note is null, after confirmation.
			NoteHelper.confirmDeleteNotes(getActivity(), "notes.deleted = 1 AND notes.auto_save_note is null", null, false);
			return true;
		case R.id.complete_all:
			// Both bulk actions receive the whole loaded list, headers included.
			NoteHelper.confirmCompleteNotes(getActivity(), notes);
			return true;
		case R.id.restore_all:
			NoteHelper.confirmRestoreNotes(getActivity(), notes);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onPause();

		// Saves the selected id before the list is dropped so the next onNotesLoaded can select it
		// again.
		if ((adapter != null) && (selectionMode)) {
			selectedNoteId = adapter.getSelectedItemId();
		}

		// Unregisters only when a list was loaded, since onNotesLoaded registers the observer only
		// for a non-null result.
		if (notes != null) {
			getActivity().getContentResolver().unregisterContentObserver(notesObserver);
			notes = null;
		}
		if (taskHelper != null) {
			taskHelper.clear();
			taskHelper = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// getPreferences(0) opens the activity's private preferences; the sort order defaults to
		// 1.
		SharedPreferences settingsData = getActivity().getPreferences(0);
		sortOrder = settingsData.getInt("Sorting_note_list", 1);
		updateSortLabel();

		if (taskHelper == null) {
			taskHelper = new CursorCache(getActivity());
		}

		// With no pending scroll from the arguments, the list's current scroll is kept for the
		// coming reload.
		if ((scrollOffset == 0) && (scrollIndex == 0)) {
			scrollOffset = getListScrollOffset();
			scrollIndex = getFirstVisiblePosition2();
		}
		reloadNotes();

		// In activity view mode the activity's label opens the sort dialog, and the fragment's own
		// sort icon and options bar are hidden.
		if (useActivityViews) {
			View optionsLbl = getActivity().findViewById(R.id.list_sorting);
			if (optionsLbl != null) {
				optionsLbl.setOnClickListener(clickListener);
			}

			View sortIcon = getView().findViewById(R.id.sortIconView);
			if (sortIcon != null) {
				sortIcon.setVisibility(View.GONE);
			}

			View optionsBar = getView().findViewById(R.id.optionsBar);
			if (optionsBar != null) {
				optionsBar.setVisibility(View.GONE);
			}
		} else {
			View optionsLbl = getView().findViewById(R.id.list_sorting);
			if (optionsLbl != null) {
				optionsLbl.setOnClickListener(clickListener);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected id only in selection mode and only when a note is selected; onCreate
		// reads it back.
		if (selectionMode) {
			if ((adapter != null) && (adapter.getSelectedItemId() > -1L)) {
				outState.putLong("selectednote", adapter.getSelectedItemId());
			}
		}
	}

	/**
	 * Builds the context menu for a long-pressed note. No menu appears in select-only mode or for
	 * header and footer rows.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if ((getArguments().containsKey("selectonly") && getArguments().getBoolean("selectonly"))) {
			return;
		}

		if (menuInfo == null) {
			return;
		}

		long id = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
		if (id == -1) {
			return;
		}

		NoteHelper.Note note = adapter.findItemById(id);
		if (note == null) {
			return;
		}

		if ((note.isHeader()) || (note.isFooter())) {
			return;
		}

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_notes, menu);

		// Deleted notes show the restore and permanent-delete group; others show the normal group.
		if (note.isDeleted()) {
			menu.setGroupVisible(R.id.note_deleted, true);
			menu.setGroupVisible(R.id.note_not_deleted, false);
		} else {
			menu.setGroupVisible(R.id.note_deleted, false);
			menu.setGroupVisible(R.id.note_not_deleted, true);
		}

		// Only one of complete and cancel is shown, chosen by whether progress is 1.
		if (note.getProgress() == 1) {
			menu.findItem(R.id.complete_note_context).setVisible(false);
		} else {
			menu.findItem(R.id.cancel_note_context).setVisible(false);
		}

		menu.setHeaderTitle(note.getTitle());

		Intent intent = new Intent(null, ContentUris.withAppendedId(NoteUris.CONTENT_URI, note.getId()));
		intent.addCategory("android.intent.category.ALTERNATIVE");
		// 262144 is Menu.CATEGORY_ALTERNATIVE; this adds items for activities that handle the
		// ALTERNATIVE category on this note's URI.
		menu.addIntentOptions(262144, 0, 0, new ComponentName(getActivity(), getActivity().getClass()), null, intent, 0, null);
	}

	@Override
	protected View onCreateListView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View noteView = inflater.inflate(R.layout.fragment_note_list, container, false);
		// Lets the host adjust the inflated layout before it is used.
		if (callbacks != null) {
			callbacks.onNoteListLayoutInflated(noteView);
		}
		return noteView;
	}

	@Override
	public void onListItemClick(View l, View v, int position, long id) {
		int selectedPosition = position;
		// When a header view precedes the rows, positions shift by one and are mapped back to
		// adapter positions.
		if (hasHeaderView()) {
			selectedPosition = position - 1;
		}
		if (selectionMode) {
			adapter.setSelectedPosition(selectedPosition);
		}

		if (callbacks != null) {
			// A footer row reports its folder to the host; any other row reports the clicked note
			// id.
			if (((NoteHelper.Note) adapter.getItem(selectedPosition)).isFooter()) {
				callbacks.onFolderSelected(folderId);
			} else {
				callbacks.onNoteSelected(id);
			}
		}
	}

	protected void onListUpdated() {
	}

	/**
	 * Shows the sort choices and, on OK, stores the chosen value, reloads the list and updates the
	 * label. Cancel leaves sortOrder unchanged.
	 */
	protected void showSortDialog() {
		String relevantLbl = getString(R.string.sort_type_relevant);
		String createdLbl = getString(R.string.sort_type_created);
		String titleLbl = getString(R.string.sort_type_title);
		String priorityLbl = getString(R.string.sort_type_priority);

		final CharSequence[] options = { relevantLbl, createdLbl, titleLbl, priorityLbl };
		// Stored sort values, in the same order as the options above
		final int[] dbValues = { 1, 4, 2, 3 };

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
		alt_bld.setTitle(getString(R.string.sort_options));

		int selected = 0;
		// Finds the dialog index of the current sort value: sortOrder 4 checks index 1, "created".
		// An unknown value checks index 0.
		for (int i = 0; i < 4; i++) {
			if (dbValues[i] == sortOrder) {
				selected = i;
				break;
			}
		}
		sortChoice = selected;
		alt_bld.setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				sortChoice = item;
			}
		});

		alt_bld.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The new order is applied and the list reloaded before the preference is saved.
				// onResume() reads the saved value again on each resume.
				sortOrder = dbValues[sortChoice];
				reloadNotes();
				SharedPreferences.Editor settingsData = getActivity().getPreferences(0).edit();
				settingsData.putInt("Sorting_note_list", sortOrder);
				settingsData.commit();
				dialog.dismiss();
				updateSortLabel();
			}
		});
		alt_bld.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Shared by the activity's and the fragment's sort label; only clicks on list_sorting open the
	 * dialog.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.list_sorting) {
				showSortDialog();
			}
		}
	};

	/**
	 * Folder -5 leaves the label untouched and folder -6 hides it. Otherwise the text follows
	 * sortOrder, with 4 labelled "created".
	 */
	protected void updateSortLabel() {
		if (folderId == -5) {
			return;
		}

		TextView listLabel;
		if (useActivityViews) {
			listLabel = getActivity().findViewById(R.id.list_sorting);
		} else {
			listLabel = getView().findViewById(R.id.list_sorting);
		}
		if (listLabel == null) {
			return;
		}
		if (folderId == -6) {
			listLabel.setVisibility(View.GONE);
			return;
		}

		switch (sortOrder) {
		case 1:
			listLabel.setText(getString(R.string.sort_type_relevant));
			break;
		case 2:
			listLabel.setText(getString(R.string.sort_type_title));
			break;
		case 3:
			listLabel.setText(getString(R.string.sort_type_priority));
			break;
		case 4:
			listLabel.setText(getString(R.string.sort_type_created));
		}
	}

	/**
	 * Pending scroll to restore after the next load; 0 and 0 mean none. Set from arguments in
	 * onCreate or captured in onResume, then applied and reset in onNotesLoaded.
	 */
	private int scrollOffset = 0;
	private int scrollIndex = 0;

	/**
	 * The Handler binds to the Looper of the thread that constructs the fragment, so onChange runs
	 * there. Every change triggers refreshList.
	 */
	ContentObserver notesObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refreshList();
			super.onChange(selfChange);
		}
	};

	/**
	 * Adapter that adds selection highlighting, per-sort label layout and the user's font setting
	 * to EventListAdapter rows.
	 */
	private class NoteAdapter extends EventListAdapter {
		public NoteAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		protected LayoutInflater createInflater() {
			return NoteListFragment.this.getActivity().getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// Item view types 1 and 2 are not note rows
			if ((getItemViewType(position) != 1) && (getItemViewType(position) != 2)) {
				if (position == selectedPosition) {
					view.findViewById(R.id.item).setBackgroundResource(R.drawable.holo_accent_list_item_light);
				} else if (selectionMode) {
					view.findViewById(R.id.item).setBackgroundResource(R.drawable.item_background);
				}

				TextView titleLbl = (TextView) view.findViewById(R.id.title_label);
				TextView dateLbl = (TextView) view.findViewById(R.id.date_label);
				TextView descriptionLbl = (TextView) view.findViewById(R.id.description_label);
				TextView progressLbl = (TextView) view.findViewById(R.id.progress_label);

				// Dates are shown unless sorting by relevance in an ordinary folder; in the layout
				// without a date label, the title instead gets two lines or one.
				if ((sortOrder != 1) || (folderId == -7) || (folderId == -8) || (folderId == -9)
						|| (folderId == -5)) {
					if (dateLbl != null) {
						dateLbl.setVisibility(View.VISIBLE);
					} else {
						titleLbl.setMaxLines(2);
					}
					if (progressLbl == null) {
						descriptionLbl.setMinLines(2);
					} else {
						descriptionLbl.setMinLines(0);
					}
				} else {
					if (dateLbl != null) {
						dateLbl.setVisibility(View.GONE);
					} else {
						titleLbl.setMaxLines(1);
					}
					descriptionLbl.setSingleLine(false);
					descriptionLbl.setMinLines(0);
					descriptionLbl.setMaxLines(2);
					descriptionLbl.setEllipsize(TextUtils.TruncateAt.END);
				}

				// The progress label stays visible only for sort order 4 or folder -5, matching
				// getLayoutResId.
				if ((sortOrder != 4) && (folderId != -5) && (progressLbl != null)) {
					progressLbl.setVisibility(View.GONE);
				}
			}

			// The typeface is applied only to newly inflated rows; recycled rows already carry it.
			if (convertView == null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteListFragment.this.getActivity());
				String fontPreference = prefs.getString("preference_default_font", "light");
				boolean lightFonts = fontPreference.equals("light");
				FontHelper.applyTypeface(NoteListFragment.this.getActivity(), view, lightFonts);
			}

			return view;
		}
	}

	/**
	 * Contract the host activity must implement. onFolderSelected is called when the footer row is
	 * tapped, and onNotesChanged after refreshList.
	 */
	public static abstract interface Callbacks {
		public abstract void onNoteSelected(long paramLong);

		public abstract void onFolderSelected(long paramLong);

		public abstract void onNoteListLayoutInflated(View paramView);

		public abstract void onEmptyStateChanged(boolean paramBoolean);

		public abstract void onNotesChanged();
	}
}
