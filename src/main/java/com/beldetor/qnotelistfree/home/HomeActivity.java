/*
 * Home screen that fills six fixed containers with note-list fragments: a month calendar header
 * plus upcoming, recent, undated, today and follow-up lists. It routes note, folder, header and
 * search actions to ActivityLauncher. onCreate restores the saved calendar selection and builds
 * the fragments, and fragmentsCreated keeps onResume from building them again. Each onResume
 * registers a content observer on the notes URI that toggles the empty-state layer, and onPause
 * and onDestroy unregister it. An ad-consent banner follows the lifecycle, and a one-time prompt
 * and an overlay point the user at the add button.
 */
package com.beldetor.qnotelistfree.home;

import app.notes.FolderListFragment;
import app.notes.NoteListFragment;

import app.notes.list.MonthHeaderFragment;
import app.notes.list.PlannedNotesFragment;
import app.notes.list.SpecialDateNotesFragment;
import app.notes.list.UndatedNotesFragment;

import app.notes2.ActivityLauncher;
import app.notes2.DisplaySettings;
import app.notes2.NoteHelper;

import app.ads.AdController;

import app.helper.EmptyStateHelper;

import app.theme.ThemeColors;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import contract.NoteUris;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.beldetor.library.ChattyScrollView;
import com.beldetor.qnotelistfree.FolderDrawerActivity;
import com.beldetor.qnotelistfree.R;

public class HomeActivity extends FolderDrawerActivity implements NoteListFragment.Callbacks, FolderListFragment.FolderListCallbacks {
    /**
     * Maps the notes path of the provider authority to code 3; no other path is registered, so any
     * other URI yields NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notes", 3);
    }

    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * True from onPause until the next onResume.
     */
    boolean paused = false;
    // notes change observer
    private ContentObserver notesObserver = null;

    /**
     * Built on the first setupMessageView and reused after that; it is hidden while the drawer is
     * open and destroyed in onDestroy.
     */
    private EmptyStateHelper discoverOverlay = null;

    // it's needed because the fragments are created only once
    // when the activity is being created
    private boolean fragmentsCreated = false;
    /**
     * Created at the end of onCreate; updateUi returns early until it exists, while onPause,
     * onResume and onDestroy call it directly.
     */
    private AdController consentBanner = null;
    /**
     * Kept so that onSaveInstanceState can read the selected year and month back out of it.
     */
    private MonthHeaderFragment calendarFragment;

    /**
     * Filled from saved state and passed to setupFragments; a calendar year or month of 0 means no
     * selection was saved.
     */
    int listScrollIndex = 0;
    int listScrollPosition = 0;
    int calendarSelectedYear = 0;
    int calendarSelectedMonth = 0;

    /**
     * Shows the empty-state layer and its button and hides the scroller when NoteHelper reports no
     * notes, and does the reverse otherwise; it runs on every resume and on every notes change.
     */
    private void updateEmptyState() {
        if(NoteHelper.isEmpty(this)) {
            findViewById(R.id.layerEmptyState).setVisibility(View.VISIBLE);
            findViewById(R.id.emptyStateButton).setVisibility(View.VISIBLE);
            findViewById(R.id.scroller).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layerEmptyState).setVisibility(View.GONE);
            findViewById(R.id.emptyStateButton).setVisibility(View.GONE);
            findViewById(R.id.scroller).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps fragment slots 1 to 6 to their container view ids; any other position returns 0.
     */
    private int getFragmentContainerId(int position) {
        switch (position) {
            case 1:
                return R.id.fragmentCalendar;
            case 2:
                return R.id.fragmentUpcoming;
            case 3:
                return R.id.fragmentRecent;
            case 4:
                return R.id.fragmentUndated;
            case 5:
                return R.id.fragmentToday;
            case 6:
                return R.id.fragmentFollowUps;
        }

        return 0;
    }

    @Override
    public void onFolderSelected2(long folderId) {
        // A folder id of -1 opens nothing.
        if(folderId == -1) return;
        ActivityLauncher.openNotelist(this, folderId);
    }

    @Override
    protected void onDrawerClosedHook() {
        super.onDrawerClosedHook();

        // Brings the overlay back once the drawer no longer covers the content.
        if(discoverOverlay != null) discoverOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDrawerOpenedHook() {
        super.onDrawerOpenedHook();

        if(discoverOverlay != null) discoverOverlay.setVisibility(View.GONE);
    }

    private void showDiscoverOverlay() {
        // On the first call, creates the overlay anchored to the scroller with the add button
        // wired to start a new note; later calls only re-anchor it, because setupMessageView's
        // setContentView produces a new scroller view.
        ChattyScrollView scroller = (ChattyScrollView)findViewById(R.id.scroller);

        if(discoverOverlay == null) {
            discoverOverlay = EmptyStateHelper.create(this).setTarget(scroller).setColor(android.R.color.white)
                    .setIcon(R.drawable.ic_draw_white_24dp).setButtonId(R.id.addButton)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityLauncher.createNote(HomeActivity.this, true);
                        }
                    }).build();
        } else {
            discoverOverlay.updateTarget(scroller);
        }
    }

    private void showDiscoverHintOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is stored right after the first run, so the empty-state button is hidden and
        // the tap-target prompt appears only once across all launches.
        if(!prefs.getBoolean("preference_feature_discover_shown_compose_note", false)) {
            findViewById(R.id.emptyStateButton).setVisibility(View.GONE);
            ImageButton addButton = (ImageButton)findViewById(R.id.addButton);

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(addButton)
                    .setPrimaryText(R.string.drawer_open)
                    .setSecondaryText(R.string.app_name)
                    .setBackgroundColour(ThemeColors.getPrimaryColor(this))
                    .show();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("preference_feature_discover_shown_compose_note", true);
            editor.apply();
        }
    }

    @Override
    public void onNoteListLayoutInflated(View v) {
    }

    @Override
    public void onFolderListLayoutInflated(View v) {

    }

    @Override
    public void onNoteSelected(long noteId) {
        // A note id of -1 means nothing was selected.
        if(noteId == -1) return;

        // decide what to do when a note is clicked, depending on the current settings
        switch (DisplaySettings.readTapNoteBehavior(this)) {
            // VIEW and ASK both open the note viewer; only EDIT goes straight to the editor.
            case VIEW:
                ActivityLauncher.viewNote(this, noteId);
                break;
            case EDIT:
                ActivityLauncher.openEditNote(this, noteId, true);
                break;
            case ASK:
                ActivityLauncher.viewNote(this, noteId);
                break;
        }
    }

    /**
     * Commits one fragment per container, each in its own transaction and each with a "folder"
     * argument that picks its list. Only the calendar uses the passed year and month, and only
     * when both are non-zero; for example, year 0 with month 5 leaves the calendar at its default.
     */
    protected void setupFragments(int listScrollIndex, int listScrollPosition, int calendarSelectedYear, int calendarSelectedMonth) {
        calendarFragment = new MonthHeaderFragment();
        Bundle argsCalendar = new Bundle();
        argsCalendar.putLong("folder", -6L);

        if(calendarSelectedYear != 0 && calendarSelectedMonth != 0) {
            argsCalendar.putInt("calendar_selected_year", calendarSelectedYear);
            argsCalendar.putInt("calendar_selected_month", calendarSelectedMonth);
        }

        calendarFragment.setArguments(argsCalendar);

        // a fragment in the view following the calendar container gets removed
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Finds whatever fragment sits in the view whose id is one above the calendar container,
        // so that the same transaction that places the calendar can remove it.
        Fragment curFrag = fragmentManager.findFragmentById(
                (getFragmentContainerId(1) + 1));

        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(getFragmentContainerId(1), calendarFragment);

        if (curFrag != null) {
            ft.remove(curFrag);
        }
        ft.commit();

        // Set as soon as the calendar is committed, so that onResume does not call this method
        // again.
        fragmentsCreated = true;

        Fragment notelistFragmentUpcoming = new PlannedNotesFragment();
        Bundle argsUpcoming = new Bundle();
        argsUpcoming.putLong("folder", NoteHelper.NEXT_TWO_DAYS);
        notelistFragmentUpcoming.setArguments(argsUpcoming);
        getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(2), notelistFragmentUpcoming).commit();

        // Recent, today and follow-ups all use SpecialDateNotesFragment and differ only in the
        // folder constant passed in their arguments.
        Fragment notelistFragmentRecent = new SpecialDateNotesFragment();
        Bundle argsRecent = new Bundle();
        argsRecent.putLong("folder", NoteHelper.RECENT_FIVE);
        notelistFragmentRecent.setArguments(argsRecent);
        getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(3), notelistFragmentRecent).commit();

        Fragment notelistFragmentUndated = new UndatedNotesFragment();
        Bundle argsUndated = new Bundle();
        // no arguments are needed
        notelistFragmentUndated.setArguments(argsUndated);
        getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(4), notelistFragmentUndated).commit();

        Fragment notelistFragmentToday = new SpecialDateNotesFragment();
        Bundle argsToday = new Bundle();
        argsToday.putLong("folder", NoteHelper.TODAY);
        notelistFragmentToday.setArguments(argsToday);
        getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(5), notelistFragmentToday).commit();

        Fragment notelistFragmentFollowUps = new SpecialDateNotesFragment();
        Bundle argsFollowUps = new Bundle();
        argsFollowUps.putLong("folder", NoteHelper.TODAY_HIGH_PRIORITY);
        notelistFragmentFollowUps.setArguments(argsFollowUps);
        getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(6), notelistFragmentFollowUps).commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With no menu there is nothing to adjust, so the superclass receives null directly.
        if(menu == null) return super.onPrepareOptionsMenu(null);

        // The drawer counts as closed when the layout has no drawer.
        boolean open = false;
        DrawerLayout drawer = getDrawerLayout();
        if (drawer != null) {
            open = drawer.isDrawerOpen(Gravity.START);
        }

        // hide search menu-item when drawer is open
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) searchItem.setVisible(!open);

        // hide settings menu-item when drawer is open or the app will not use the "startup-screen"
        MenuItem settingsItem = menu.findItem(R.id.menu_sync);
        if (settingsItem != null) {
            // Without the startup screen the sync item is always hidden; with it, the item is
            // hidden only while the drawer is open.
            if(!usesStartupScreen()) {
                settingsItem.setVisible(false);
            } else {
                settingsItem.setVisible(!open);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setupMessageView() {
        // The layout must be set first, because setupDrawer and showDiscoverOverlay look up views
        // inside it.
        setContentView(R.layout.view_content_home_notelists);

        setupDrawer();

        showDiscoverOverlay();

        super.setupMessageView();
    }

    @Override
    protected boolean usesStartupScreen() {
        // A missing preference counts as "1", so the startup screen is used by default.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("STARTUP_SCREEN", "1")
                .equals("1");
    }

    @Override
    public void updateUi() {
        // Until onCreate has created the banner, this skips everything, including the superclass
        // update.
        if(consentBanner == null) return;

        // Refreshes the preferences first so that the consent checks below read current values.
        getPrefs().refresh(this);

        LinearLayout layoutAdView = (LinearLayout) findViewById(R.id.adView);
        // With consent the banner is hidden; without consent it is loaded only when ads settings
        // should be shown, and otherwise it is left as it is.
        if(hasAdsConsent()) {
            consentBanner.hideBanner(layoutAdView);
        } else if(shouldShowAdsSettings()) {
            consentBanner.loadBannerWithConsent(this, layoutAdView, new AdController.ShowCompleteListener() {
                @Override
                public void onComplete() {}
            });
        }

        super.updateUi();
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.title_activity_home);
    }

    @Override
    public void onFolderSelected(long folderId) {
        // calendar
        if(folderId == NoteHelper.TODAY || folderId == NoteHelper.NEXT_TWO_DAYS) {
            ActivityLauncher.openCalendar(this);
            return;
        }

        // Ids -9 and -7 are remapped to -3 and -5 before the list opens; every other id passes
        // through unchanged.
        if(folderId == -9L) {
            folderId = -3L;
        } else if(folderId == -7L) {
            folderId = -5L;
        }

        ActivityLauncher.openNotelist(this, folderId);
    }

    /**
     * Relies on searchView and searchMenuItem having been set by onCreateOptionsMenu.
     */
    protected void openSearchResults(String query) {
        // close keyboard
        searchView.clearFocus();

        // close search view
        searchView.setIconified(true);

        MenuItemCompat.collapseActionView(searchMenuItem);

        // open activity with the search results
        ActivityLauncher.openSearch(this, query);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is read only if present, so an absent key leaves its field at 0;
        // onSaveInstanceState writes only the two calendar keys.
        if (savedInstanceState != null) {
            // restore saved current Y-position
            if (savedInstanceState.containsKey("list_scroll_index")) {
                listScrollIndex = savedInstanceState.getInt("list_scroll_index");
            }
            if (savedInstanceState.containsKey("list_scroll_position")) {
                listScrollPosition = savedInstanceState.getInt("list_scroll_position");
            }
            if (savedInstanceState.containsKey("calendar_selected_year")) {
                calendarSelectedYear = savedInstanceState.getInt("calendar_selected_year");
            }
            if (savedInstanceState.containsKey("calendar_selected_month")) {
                calendarSelectedMonth = savedInstanceState.getInt("calendar_selected_month");
            }
        }

        // Building the fragments here sets fragmentsCreated, so the first onResume skips its own
        // setup.
        this.setupFragments(listScrollIndex, listScrollPosition, calendarSelectedYear, calendarSelectedMonth);

        // Premium status is read once here and passed to the banner, negated, as its first
        // argument.
        consentBanner = new AdController(!getPrefs().isPremium(), false,true, "",null, "https://notes.example/privacy-policy/" );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_activity, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

        // Assumes current activity is the searchable activity
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // If the item has no action view, searchView stays null and no listener is attached, but
        // searchMenuItem is still assigned below.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));

            searchView.setIconifiedByDefault(false);

            // Text changes are consumed without any action; only a submit triggers
            // openSearchResults.
            SearchView.OnQueryTextListener onQueryChangeListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    openSearchResults(s);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(onQueryChangeListener);
        }

        // Both callbacks return true, so the search item is allowed to expand and collapse.
        MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        };

        searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, expandListener);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer in case onPause did not already do it.
        if (notesObserver != null) {
            getContentResolver().unregisterContentObserver(notesObserver);
            notesObserver = null;
        }

        if(discoverOverlay != null) discoverOverlay.destroy();

        // Relies on onCreate having created the banner.
        consentBanner.destroyBanner();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Dropping the observer on pause stops empty-state updates while the screen is not in
        // front; onResume registers a new one.
        paused = true;
        consentBanner.pauseBanner();
        super.onPause();

        // stop listening for changes on notes
        if (notesObserver != null) {
            getContentResolver().unregisterContentObserver(notesObserver);
            notesObserver = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Repeats the restore done in onCreate; the values matter only if setupFragments runs
        // again.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // restore saved current Y-position
            if (savedInstanceState.containsKey("list_scroll_index")) {
                listScrollIndex = savedInstanceState.getInt("list_scroll_index");
            }
            if (savedInstanceState.containsKey("list_scroll_position")) {
                listScrollPosition = savedInstanceState.getInt("list_scroll_position");
            }
            if (savedInstanceState.containsKey("calendar_selected_year")) {
                calendarSelectedYear = savedInstanceState.getInt("calendar_selected_year");
            }
            if (savedInstanceState.containsKey("calendar_selected_month")) {
                calendarSelectedMonth = savedInstanceState.getInt("calendar_selected_month");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // The button background is rebuilt on every resume from the current theme text color, so a
        // theme change shows up here.
        ImageButton drawerButton = (ImageButton)findViewById(R.id.addButton);
        if(drawerButton != null) {
            drawerButton.setBackgroundDrawable(EmptyStateHelper.createBackground(this, ThemeColors.getThemeTextColor(this, false)));
        }

        if(discoverOverlay != null) discoverOverlay.setVisibility(View.VISIBLE);

        // stop listening for changes on notes
        if (notesObserver != null) {
            getContentResolver().unregisterContentObserver(notesObserver);
            notesObserver = null;
        }

        // hide/show empty state notice
        updateEmptyState();

        // create the fragments if they were not created yet
        if (!fragmentsCreated) {
            setupFragments(listScrollIndex, listScrollPosition, calendarSelectedYear, calendarSelectedMonth);
        }

        // The Handler is created on the main thread during onResume, so onChange runs there and
        // may change view visibility.
        notesObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // hide/show empty state notice
                updateEmptyState();

                super.onChange(selfChange);
            }
        };
        // Passing true also reports changes to URIs below CONTENT_URI, such as single notes.
        getContentResolver().registerContentObserver(NoteUris.CONTENT_URI, true, notesObserver);

        // Runs after updateEmptyState so that the hint's hiding of the empty-state button is not
        // undone on the first run.
        showDiscoverHintOnce();

        consentBanner.resumeBanner();

        // request the notification permission when a reminder is set
        if(NoteHelper.hasOneReminderSet(this)) requestNotificationPermission(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the calendar selection is saved, and only once the calendar fragment exists.
        if(calendarFragment != null) {
            outState.putInt("calendar_selected_year", calendarFragment.getSelectedYear());
            outState.putInt("calendar_selected_month", calendarFragment.getSelectedMonth());
        }

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onHeaderClicked() {
        // Tapping a list header opens the full folder list.
        ActivityLauncher.openFolderList(this);
    }

    /**
     * Required by the callback interfaces; the home screen takes no action on this or on the
     * callbacks that follow.
     */
    @Override
    public void setEmptyState(boolean isEmpty) {
    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {

    }

    @Override
    public void onNotesChanged() {
    }

    @Override
    public void onFolderListRefreshed() {
    }
}
