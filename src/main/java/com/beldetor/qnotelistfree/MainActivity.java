/*
 * Runs the app's main screen, adapting to whichever containers the inflated layout has: a single
 * folder list, folders beside a note list, or folders, note list and note detail. initFragments
 * places a FolderListFragment chosen from the intent data. Selections come back through
 * onFolderSelected and onNoteSelected, which either fill the other panes or start other
 * activities. lastHistory records the last folder and note shown; it survives instance-state saves
 * and is dropped on back. While sync is enabled and the activity is resumed, the activity also
 * observes sync status and switches the action bar between a sync-progress view, a no-network view
 * and its plain title.
 */
package com.beldetor.qnotelistfree;

import android.accounts.Account;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.beldetor.library.PromoDialog;
import com.beldetor.qnotelistfree.backups.SyncAccountHelper;
import com.beldetor.qnotelistfree.dialogs.FeatureNoticeDialog;
import com.beldetor.qnotelistfree.dialogs.SubscriptionDialog;
import com.beldetor.qnotelistfree.provider.FoldersContract;
import com.beldetor.qnotelistfree.provider.NotesContract;

/**
 * Main Activity.
 */
public class MainActivity extends BaseActivity implements SyncStatusObserver, FolderSelectionListener,
		EmptyStateListener, FragmentCallbacks {
	/**
	 * -1 means no folder has been selected yet; it is compared in onFolderSelected to ignore a
	 * repeated selection.
	 */
	long lastFolderSelection = -1;
	private long lastNoteSelection = -1;
	private HistoryItem lastHistory;

	/**
	 * Both flags false means the single-pane layout; initLayout sets them from the containers
	 * present.
	 */
	boolean hasDetailPane = false;
	boolean hasNoteListPane = false;

	/**
	 * Passed to fragments or activities when non-empty, or whenever folder id -4 is shown.
	 */
	String searchKeywords = "";

	/**
	 * Codes: 5 for the folders table, 6 for one folder addressed by a path segment, 3 for the
	 * notes table; initFragments has no case for 3.
	 */
	private static final UriMatcher uriMatcher;

	/**
	 * Non-null only between registration in onResume and removal in onPause.
	 */
	private Object syncObserverHandle = null;
	/**
	 * Stays false until the first onResume, so the promo dialog skips the first resume and appears
	 * on every later one.
	 */
	boolean resumed = false;
	private Account syncAccount;

	private final View.OnClickListener noNetworkClickListener = new NoNetworkClickListener(this);

	// prepare the UriMatcher
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "folders", 5);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "folders/*", 6);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notes", 3);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// May be null; the sync code paths below check for this before using it.
		syncAccount = SyncAccountHelper.getSyncAccount(this);

		initFragments();
	}

	@Override
	protected void onPause() {
		if (syncObserverHandle != null) {
			// Unregistering stops onStatusChanged from arriving while paused, and clearing the
			// handle keeps it from being removed twice.
			ContentResolver.removeStatusChangeListener(syncObserverHandle);
			syncObserverHandle = null;
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// lastHistory is Parcelable; a null value is stored as well and read back as null.
		outState.putParcelable("history", lastHistory);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("history")) {
			lastHistory = savedInstanceState.getParcelable("history");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// check if we have to show dialog for feature notice
		if (getNoticeState().shouldShowFeatureNotice()) {
			FeatureNoticeDialog newDialog = new FeatureNoticeDialog();
			newDialog.show(MainActivity.this);
		}

		// check if we have to show the subscription activity
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean oldPro = pref.getBoolean("old_pro_upgrade_notification_dialog_shown", false);
		// The subscription screen opens only when its notice is due and the older upgrade dialog
		// has not been shown.
		if (getNoticeState().shouldShowProSubscription() && !oldPro) {
			Intent subscribeIntent = new Intent(this, ProSubscriptionActivity.class);
			this.startActivity(subscribeIntent);
		}

		// check if we have to show the subscription dialog
		if (getNoticeState().shouldShowSubscriptionDialog()) {
			SubscriptionDialog newDialog = new SubscriptionDialog();
			newDialog.show(MainActivity.this);
		}

		// The action bar is reset first, so the no-network view set below, if any, is what remains
		// on screen.
		resetActionBar();

		// show the promo dialog on every resume after the first one
		if (resumed) {
			final PromoDialog pDialog = new PromoDialog();
			pDialog.show(MainActivity.this);
		} else {
			resumed = true;
		}

		// check if we have to start / stop syncing
		if (com.beldetor.qnotelistfree.backups.SyncAccountHelper.isSyncEnabled(this)) {
			// The observer is registered on each resume while sync is enabled and removed again in
			// onPause.
			syncObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
			if (!isNetworkAvailable()) {
				showNoNetworkView();
			}
		}
		// start a sync if activity was called with the "startsync" extra
		final Intent rIntent = getIntent();
		if (rIntent.hasExtra("startsync")) {
			// The extra is removed and the intent stored back, so a later resume with the same
			// intent does not start another sync.
			rIntent.removeExtra("startsync");
			setIntent(rIntent);
			if (syncAccount != null && SyncAccountHelper.isSyncEnabled(this)) {
				if (isNetworkAvailable()) {
					startManualSync();
				}
			}
		}
	}

	/**
	 * Sets up the fragments for the current layout and intent data
	 */
	final void initFragments() {

		final Intent intent = getIntent();
		if (intent.getData() == null) {
			// With no data, the folders URI is used, which matches code 5.
			intent.setData(FoldersContract.CONTENT_URI);
		}

		final Uri data = intent.getData();

		final Bundle args = new Bundle();
		final ActionBar actionBar = getSupportActionBar();

		if (!hasDetailPane && !hasNoteListPane) {
			// there is only one pane in activity
			switch (uriMatcher.match(data)) {

				// Only the folders URI adds a fragment here; any other URI leaves the list
				// container empty.
				case 5: // folders-table --> List of folders
					final FolderListFragment flf = new FolderListFragment();
					flf.setArguments(args);
					flf.setDualPane(false);
					getSupportFragmentManager().beginTransaction().replace(R.id.list_container, flf).commit();
					actionBar.setDisplayHomeAsUpEnabled(false);
					break;

			}
		} else {
			// multi-pane layout: list of notes and optionally a detail panel
			// always start with empty noteListFragment
			final Fragment noteListFragment = getSupportFragmentManager().findFragmentById(R.id.note_list_container);
			// Old note-list and detail fragments are removed so both panes start empty until a
			// folder is selected.
			if (noteListFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(noteListFragment).commit();
			}

			final Fragment detailDisplayFragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);
			if (detailDisplayFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(detailDisplayFragment).commit();
			}

			actionBar.setDisplayHomeAsUpEnabled(false);

			long showFolderId = -1;
			switch (uriMatcher.match(data)) {

				case 5: // folders-table --> List of folders -> do nothing
					break;

				case 6: // specific folder -> show only notes in this folder
					showFolderId = Long.parseLong(data.getLastPathSegment());
					break;

			}

			final FolderListFragment flf = new FolderListFragment();
			// Without a folder id the fragment gets no "folder" argument.
			if (showFolderId != -1) {
				args.putLong("folder", showFolderId);
			}
			if (!searchKeywords.equals("")) {
				args.putString("searchkeywords", searchKeywords);
			}

			flf.setArguments(args);
			flf.setDualPane(true);
			flf.setActivateOnItemClick(true);
			getSupportFragmentManager().beginTransaction().replace(R.id.folder_list_container, flf).commit();
		}

	}

	@Override
	public void onFolderSelected(Long folderid) {
		if (hasDetailPane || hasNoteListPane) {
			// multi-pane layout: list of notes and optionally a detail panel

			// skip a repeated selection of the same folder; -1 always reloads
			if (folderid != -1 && folderid == lastFolderSelection) {
				// Both comparisons unbox folderid, so it must not be null; a repeat of the
				// previous non-negative id ends here with nothing reloaded.
				return;
			}

			lastFolderSelection = folderid;

			long showFolderId = folderid;
			if (showFolderId == -1) {
				final FolderListFragment flf = (FolderListFragment) getSupportFragmentManager().findFragmentById(
						R.id.folder_list_container);
				// For -1, the list fragment's default folder is used instead; if that is also -1,
				// the note list is hidden below.
				showFolderId = flf.getDefaultFolderId();
			}

			if (showFolderId != -1) {

				showNoteList(-1, showFolderId);

				// update intent data to the selected folder
				findViewById(R.id.note_list_container).setVisibility(View.VISIBLE);
				getIntent().setData(ContentUris.withAppendedId(FoldersContract.CONTENT_URI, folderid));

				if (hasNoteListPane) {
					// Only the two-pane layout records history here; the detail layout records it
					// in onNoteSelected, once a note is chosen.
					lastHistory = new HistoryItem(showFolderId, -1);
				}

			} else {
				findViewById(R.id.note_list_container).setVisibility(View.INVISIBLE);
			}

		} else {
			if (folderid != -1) {

				final Intent activityIntent = new Intent(this, NotelistActivity.class);
				final Uri uri = ContentUris.withAppendedId(FoldersContract.CONTENT_URI, folderid);

				// Only folder id -4 carries the search keywords to the note list activity.
				if (folderid == -4) {
					activityIntent.putExtra("searchkeywords", searchKeywords);
				}

				activityIntent.setData(uri);

				startActivity(activityIntent);
			}
		}
	}

	@Override
	public void onNoteSelected(Long noteid) {
		if (hasDetailPane) {
			// layout with detail panel: a note was selected in this activity

			// check for double selections
			if (noteid != -1 && noteid == lastNoteSelection) {
				return;
			}

			lastNoteSelection = noteid;

			// get the currently selected folder from FolderListFragment
			final FolderListFragment flf = (FolderListFragment) getSupportFragmentManager().findFragmentById(R.id.folder_list_container);
			// The folder comes from the folder list, not from the last folder selection.
			final long currentFolder = flf.getSelectedFolderId();

			long showNoteId = noteid;
			if (showNoteId == -1) {

				final NoteListFragment nlf = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.note_list_container);
				// The saved note is reused only when its folder is the current one and the note
				// list still finds it. Example: history (7, 42) with current folder 7, and note 42
				// found at position 3, shows 42; with current folder 8, the first note is used.
				final HistoryItem history = lastHistory;
				// load the previously saved note, if it is still available
				if ((showNoteId == -1) && (history != null)) {
					if (history.getFolderId() == currentFolder) {
						final long noteididx = nlf.getNotePosition(history.getNoteId());
						if (noteididx > -1) {
							showNoteId = history.getNoteId();
						}
					}
				}
				// no note selected so far, just load the first one
				if (showNoteId == -1) {
					// If this yields -1 or less, the else branch below removes and hides the
					// detail pane.
					showNoteId = nlf.getFirstNoteId();
				}
			}

			Intent intent = getIntent();

			// update intent with the current folder and note
			intent.setData(ContentUris.withAppendedId(FoldersContract.CONTENT_URI, currentFolder));
			intent.putExtra("note", showNoteId);

			// History is recorded even when no note can be shown, with -1 as the note id.
			lastHistory = new HistoryItem(currentFolder, showNoteId);

			if (showNoteId > -1) {

				final Bundle args = new Bundle();
				args.putLong("note", showNoteId);

				final NoteDetailFragment ndf = new NoteDetailFragment();
				ndf.setArguments(args);
				ndf.setDualPane(true);

				getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, ndf).commit();

				findViewById(R.id.detail_container).setVisibility(View.VISIBLE);

			} else {

				// no note selected, hide detail view
				final Fragment detailDisplayFragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);
				if (detailDisplayFragment != null) {
					getSupportFragmentManager().beginTransaction().remove(detailDisplayFragment).commit();
				}
				findViewById(R.id.detail_container).setVisibility(View.INVISIBLE);
			}

		} else {
			// Single-pane: the note opens in whatever activity handles ACTION_VIEW on the note
			// URI.
			if (noteid != -1) {
				final Uri uri = ContentUris.withAppendedId(NotesContract.CONTENT_URI, noteid);

				final Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(activityIntent);
			}
		}
	}

	@Override
	protected void initLayout() {

		setContentView(R.layout.activity_main);

		// The detail container means three panes, the note list container alone means two; with
		// neither, the flags keep their values, which start out false.
		if (findViewById(R.id.detail_container) != null) {
			hasDetailPane = true;
			hasNoteListPane = false;
		} else if (findViewById(R.id.note_list_container) != null) {
			hasDetailPane = false;
			hasNoteListPane = true;
		}

		super.initLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main_options_menu, menu);

		final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		final SearchView searchView = (SearchView) menu.findItem(R.id.main_menu_search).getActionView();
		if (null != searchView) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(true);
		}

		final SearchQueryListener searchQueryListener = new SearchQueryListener(this, searchView);
		searchView.setOnQueryTextListener(searchQueryListener);

		final SearchExpandListener searchExpandListener = new SearchExpandListener(this);
		menu.findItem(R.id.main_menu_search).setOnActionExpandListener(searchExpandListener);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// display and enable Donate option only when donating is possible
		if (menu.findItem(R.id.main_menu_donate) != null) {
			// Donate appears only when supported and not yet done, and it is disabled while a
			// purchase is in progress.
			if (isDonationSupported() && !hasDonated()) {
				menu.findItem(R.id.main_menu_donate).setVisible(true);
				menu.findItem(R.id.main_menu_donate).setEnabled(!isPurchaseInProgress());
			} else {
				menu.findItem(R.id.main_menu_donate).setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Known items count as handled; any other id is passed on to the superclass.
		boolean optionHandled = true;
		switch (item.getItemId()) {
			case R.id.main_menu_synchronize:
				// With sync disabled, the menu item opens the sync setup screen instead.
				if (SyncAccountHelper.isSyncEnabled(this)) {
					if (isNetworkAvailable()) {
						startManualSync();
					} else {
						Toast.makeText(this, R.string.message_no_network_connection_available, Toast.LENGTH_SHORT).show();
					}
				} else {
					final Intent syncSettingsIntent = new Intent(this, SetupGoogleDriveSynchronizationActivity.class);
					startActivity(syncSettingsIntent);
				}
				break;
			case R.id.main_menu_settings:
				final Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				break;
			case R.id.main_menu_help:
				final Intent helpIntent = new Intent(Intent.ACTION_VIEW);
				helpIntent.setData(Uri.parse(getString(R.string.faq_url)));
				try {
					// Without an app that can open the FAQ URL, a toast is shown instead of
					// crashing.
					startActivity(helpIntent);
				} catch (final ActivityNotFoundException anf) {
					Toast.makeText(this, getString(R.string.message_could_not_open_website), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.main_menu_about:
				final Intent aboutIntent = new Intent(this, AboutActivity.class);
				this.startActivity(aboutIntent);
				break;
			case R.id.main_menu_donate:
				startDonation();
				break;
			default:
				optionHandled = super.onOptionsItemSelected(item);
				break;
		}

		return optionHandled;
	}

	/**
	 * Customize actionbar to show progressbar for running sync
	 */
	private void showSyncActiveView() {

		final ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle("");
		final LayoutInflater inflater = (LayoutInflater) actionbar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = inflater.inflate(R.layout.actionbar_custom_view_sync_active, null);

		// The mask covers custom and title, so this turns the custom view on and the title off.
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
		actionbar.setCustomView(customView);

	}

	/**
	 * Customize actionbar to show an icon if no network connection is available
	 */
	private void showNoNetworkView() {

		final ActionBar actionbar = getSupportActionBar();
		// The title is kept as the app name in the multi-pane layouts and left blank in the single
		// pane.
		if (hasNoteListPane || hasDetailPane) {
			actionbar.setTitle(getString(R.string.app_name));
		} else {
			actionbar.setTitle("");
		}

		final LayoutInflater inflater = (LayoutInflater) actionbar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = inflater.inflate(R.layout.actionbar_custom_view_no_network_connection, null);

		final ImageButton icon = (ImageButton) customView.findViewById(R.id.btn_no_network_connection);
		icon.setOnClickListener(noNetworkClickListener);

		// Only the custom bit is in the mask, so the title's visibility is left as it was.
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(customView);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.SyncStatusObserver#onStatusChanged(int)
	 */
	@Override
	public void onStatusChanged(int which) {
		// Action bar changes must run on the UI thread, so the status callback posts its work
		// there.
		runOnUiThread(new SyncStatusRunnable(this));
	}

	public boolean isNetworkAvailable() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting already counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * updates actionbar to show correct elements, e.g. when sync started/stopped
	 */
	final void refreshActionBar() {
		// Nothing is changed once the activity is finishing.
		if (!isFinishing()) {
			// The sync view is left in place only while there is an account and a network and the
			// sync is still active; in every other case the bar is reset.
			if (syncAccount != null && isNetworkAvailable()) {
				if (!ContentResolver.isSyncActive(syncAccount, "com.beldetor.qnotelistfree.provider.DataProvider")) {
					// reset actionbar
					resetActionBar();
				}
			} else {
				// reset actionbar
				resetActionBar();
			}
		}
	}

	/**
	 * Reset actionbar to its normal state
	 */
	private void resetActionBar() {
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setCustomView(null);
		// The reverse of showSyncActiveView: title on, custom view off, within the same mask.
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
		actionbar.setTitle(getString(R.string.app_name));
	}

	/**
	 * Adds or replaces fragment with list of all notes in a folder. The note id is passed on only when a detail pane
	 * exists.
	 * 
	 * @param noteId note to select, or -1
	 * @param folderId folder whose notes are listed
	 */
	private void showNoteList(long noteId, long folderId) {

		// prepare arguments for new fragment
		final Bundle args = new Bundle();
		args.putLong("folder", folderId);
		// The note id is passed only when it is at least 0 and a detail pane exists.
		if (noteId > -1 && hasDetailPane) {
			args.putLong("note", noteId);
		}
		if (folderId == -4) {
			args.putString("searchkeywords", searchKeywords);
		}

		// create fragment and transaction
		final NoteListFragment nlf = new NoteListFragment();
		nlf.setArguments(args);
		nlf.setDualPane(true);
		if (hasDetailPane) {
			// List items stay activated on click only when there is a detail pane that shows the
			// selection.
			nlf.setActivateOnItemClick(true);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.note_list_container, nlf).commit();

	}

	@Override
	public void onBackPressed() {
		// Clearing history means the next note selection starts from the folder's first note.
		lastHistory = null;
		super.onBackPressed();
	}

	@Override
	public void onNoteUpdated() {
		// not needed for this activity
	}

	@Override
	public void onNoteDeleted() {
		// nothing to do in this activity
	}

	@Override
	public void setEmptyFolderState(boolean isEmpty) {
		// show "empty folder" message
		if (hasDetailPane || hasNoteListPane) {

			// Only multi-pane layouts have these views; the summary and empty-message views swap
			// visibility, and the divider exists only with a detail pane.
			if (isEmpty) {

				// hide note summary fragment
				findViewById(R.id.NoteList_SummaryWrapLayout).setVisibility(View.GONE);

				if (hasDetailPane) {
					findViewById(R.id.imgPanelsDivider).setVisibility(View.GONE);
				}

				// show empty state textviews
				final TextView emptyFolderLine1 = (TextView) findViewById(R.id.empty_folder_title);
				emptyFolderLine1.setText(getString(R.string.label_empty_folder_title));
				emptyFolderLine1.setVisibility(View.VISIBLE);

				final TextView emptyFolderLine2 = (TextView) findViewById(R.id.empty_folder_message);
				emptyFolderLine2.setText(getString(R.string.label_empty_folder_message));
				emptyFolderLine2.setVisibility(View.VISIBLE);

			} else {
				// hide empty state textviews
				findViewById(R.id.empty_folder_title).setVisibility(View.GONE);

				findViewById(R.id.empty_folder_message).setVisibility(View.GONE);

				// re-show note summary fragment
				findViewById(R.id.NoteList_SummaryWrapLayout).setVisibility(View.VISIBLE);

				if (hasDetailPane) {
					findViewById(R.id.imgPanelsDivider).setVisibility(View.VISIBLE);
				}
			}

		}
	}

	@Override
	public void setNoFolderState(boolean noFolder) {
		// show "no folder found" message
		if (hasDetailPane || hasNoteListPane) {

			// Same view swap as setEmptyFolderState, but with the no-folder texts.
			if (noFolder) {

				// hide note summary fragment
				findViewById(R.id.NoteList_SummaryWrapLayout).setVisibility(View.GONE);

				if (hasDetailPane) {
					findViewById(R.id.imgPanelsDivider).setVisibility(View.GONE);
				}

				// show empty state textviews
				final TextView emptyFolderLine1 = (TextView) findViewById(R.id.empty_folder_title);
				emptyFolderLine1.setText(getString(R.string.label_no_folder_title));
				emptyFolderLine1.setVisibility(View.VISIBLE);

				final TextView emptyFolderLine2 = (TextView) findViewById(R.id.empty_folder_message);
				emptyFolderLine2.setText(getString(R.string.label_no_folder_message));
				emptyFolderLine2.setVisibility(View.VISIBLE);

			} else {
				// hide empty state textviews
				findViewById(R.id.empty_folder_title).setVisibility(View.GONE);
				findViewById(R.id.empty_folder_message).setVisibility(View.GONE);

				// re-show note summary fragment
				findViewById(R.id.NoteList_SummaryWrapLayout).setVisibility(View.VISIBLE);

				if (hasDetailPane) {
					findViewById(R.id.imgPanelsDivider).setVisibility(View.VISIBLE);
				}
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onFolderListChanged() {
		// do nothing
	}

	/**
	 * Manually starts an immediate sync operation as requested by user
	 */
	private void startManualSync() {

		// build pass parameters for sync
		final Bundle settingsBundle = new Bundle();
		// Manual and expedited extras ask the sync framework to run the sync now, outside its
		// usual schedule.
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		Log.i("NotelistFragmentActivity", "Starting manual sync. Sync pending: "
				+ ContentResolver.isSyncPending(syncAccount, "com.beldetor.qnotelistfree.provider.DataProvider") + " Sync active: "
				+ ContentResolver.isSyncActive(syncAccount, "com.beldetor.qnotelistfree.provider.DataProvider"));
		// request a sync only when none is running
		if (!ContentResolver.isSyncActive(syncAccount, "com.beldetor.qnotelistfree.provider.DataProvider")) {
			// While a sync is active nothing happens; otherwise a pending sync is cancelled and a
			// fresh one is requested. The progress view is shown only when a request was made.
			if (ContentResolver.isSyncPending(syncAccount, "com.beldetor.qnotelistfree.provider.DataProvider")) {
				// cancel pending syncs
				ContentResolver.cancelSync(syncAccount, "com.beldetor.qnotelistfree.provider.DataProvider");
			}
			ContentResolver.requestSync(syncAccount, "com.beldetor.qnotelistfree.provider.DataProvider", settingsBundle);

			showSyncActiveView();
		}
	}

	@Override
	protected int getActionMode() {
		return 2;
	}

}
