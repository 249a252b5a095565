/*
 * Calendar screen that hosts a CalendarNoteListFragment for the date-range folder and reacts to
 * its callbacks. onCreate reads the list scroll position and the selected year and month from
 * saved state and passes them to the fragment as arguments; onSaveInstanceState writes the same
 * four keys back from the fragment. The fragment reports month changes, which set the title, and
 * its inflated layout, which gets an EmptyStateHelper that is hidden while the folder drawer is
 * open. The drawer exists only when the intent marks the activity as root, which also changes what
 * the home button does.
 */
package com.beldetor.qnotelistfree;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.theme.ThemeColors;
import app.helper.EmptyStateHelper;
import app.dialog.TrialDialog;
import app.notes.CalendarNoteListFragment;
import app.notes.NoteListFragment;
import app.notes2.ActivityLauncher;
import app.notes2.DisplaySettings;
import app.notes2.NoteHelper;
import app.notes2.ProState;
import com.beldetor.library.CursorCache;
import com.beldetor.library.DateUtils;

/**
 * Class CalendarActivity
 * <p/>
 * Activity that shows the calendar note list.
 */
public class CalendarActivity extends FolderDrawerActivity
        implements NoteListFragment.Callbacks, CalendarNoteListFragment.OnMonthChangedListener {

    /**
     * Matches the notes path of the provider authority to code 3; any other URI gives NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider",
                "notes", 3);

    }

    private CalendarNoteListFragment listFragment;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Created in onCreate, then cleared and dropped in onDestroy.
     */
    private CursorCache cursorCache = null;
    /**
     * Built for the first inflated list layout and reused for later ones.
     */
    private EmptyStateHelper emptyStateHelper = null;
    /**
     * Set in onPause and cleared in onResume.
     */
    boolean paused = false;

    /*
     *
     * Search methods
     *
     */
    protected void onSearchCollapsed() {

    }

    /**
     * Focus is cleared and the search view iconified and collapsed before the search screen opens,
     * so the action bar is back to normal when the user returns.
     */
    protected void onSearchSubmitted(final String query) {
        searchView.clearFocus();
        searchView.setIconified(true);
        MenuItemCompat.collapseActionView(searchMenuItem);
        ActivityLauncher.openSearch(this, query);
    }

    /**
     * Zero for any parameter means no saved value. The scroll values are passed when either one is
     * nonzero, but the year and month only when both are; so index 0 with offset 12 keeps both
     * scroll keys, while year 0 drops the month as well.
     */
    protected void showCalendarFragment(
            int listScrollIndex,
            int listScrollOffset,
            int selectedYear,
            int selectedMonth
    ) {
        listFragment = new CalendarNoteListFragment();

        Bundle arguments = new Bundle();

        // The fragment lists the date-range folder rather than a real folder id.
        arguments.putLong("folder", NoteHelper.DATE_RANGE);

        if (listScrollIndex != 0 || listScrollOffset != 0) {
            arguments.putInt("list_scroll_index", listScrollIndex);
            arguments.putInt("list_scroll_position", listScrollOffset);
        }
        if (selectedYear != 0 && selectedMonth != 0) {
            arguments.putInt("calendar_selected_year", selectedYear);
            arguments.putInt("calendar_selected_month", selectedMonth);
        }

        arguments.putBoolean("new_menu_option_visible", false);
        listFragment.setArguments(arguments);
        listFragment.setUseActivityViews(true);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.notelist, listFragment)
                .commit();
    }

    /*
     *
     * Functionality methods
     *
     */

    /**
     * Opens a note either in edit or view mode
     *
     * @param noteId noteId id to be opened
     */
    @Override
    public void onNoteSelected(long noteId) {
        // -1 means no note, so nothing is opened.
        if (noteId == -1L) {
            return;
        }

        switch (DisplaySettings.readTapNoteBehavior(this)) {
            case VIEW:
                ActivityLauncher.viewNote(this, noteId);
                break;
            case EDIT:
                ActivityLauncher.openEditNote(this, noteId, true);
                break;
            // ASK shows no prompt here; it opens the note in view mode just like VIEW.
            case ASK:
                ActivityLauncher.viewNote(this, noteId);
                break;
        }
    }

    @Override
    public void onNotesChanged() {
    }

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_calendar);

        // The drawer is built only when the intent carries isRootActivity set to true; otherwise
        // the drawer view is removed from its parent so it is not shown.
        if (getIntent().hasExtra("isRootActivity") && getIntent().getBooleanExtra("isRootActivity", false)) {
            setupDrawer();
        } else {
            View view = findViewById(R.id.left_drawer);
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }
        }
        // The parent's setup runs after the drawer decision, once the content view is in place.
        super.setupMessageView();
    }

    @Override
    public void onFolderSelected(long folderId) {

    }

    @Override
    protected boolean usesStartupScreen() {
        // True only when the STARTUP_SCREEN preference is "3"; a missing value reads as "1" and
        // gives false.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("STARTUP_SCREEN","1").equals("3");
    }


    /*
     *
     * Menu methods
     *
     */

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.calendar_options, menu);

        // search item
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The action view is fetched first so setSearchableInfo can bind it to this activity's
        // searchable configuration.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
        }
        SearchView.OnQueryTextListener onQueryTextListener =
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning true on each keystroke consumes the change, so no live
                        // filtering happens.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting hands the query to a separate search screen.
                        onSearchSubmitted(query);
                        return true;
                    }
                };
        searchView.setOnQueryTextListener(onQueryTextListener);

        MenuItemCompat.OnActionExpandListener menuItemListener = new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                onSearchCollapsed();
                return true;
            }
        };

        // The item is kept so onSearchSubmitted can collapse it later.
        searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, menuItemListener);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles item selections
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Action bar's home icon has been clicked
            case android.R.id.home:
                // Home finishes the activity only when it is not the root; for the root, the break
                // passes the click on to the parent's handling.
                if (!getIntent().hasExtra("isRootActivity") || !getIntent().getBooleanExtra("isRootActivity", false)) {
                    // finish this activity and go back in the activity history
                    finish();
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);

    }


    @Override
    public void onNoteListLayoutInflated(View noteListLayout) {
        ListView list = (ListView) noteListLayout.findViewById(android.R.id.list);
        // The helper is built once; a later inflation only reattaches it to the new list view.
        if (emptyStateHelper == null) {
            emptyStateHelper = EmptyStateHelper.create(this)
                    .setListView(list)
                    .setColor(android.R.color.white)
                    .setIcon(R.drawable.material_wave_drawable_backgrounds_320)
                    .setButtonId(R.id.add_notes_button)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The fragment is looked up when the click happens, so the one
                                    // currently in the notelist container creates the note; a null
                                    // result does nothing.
                                    CalendarNoteListFragment noteListFragment = (CalendarNoteListFragment) getSupportFragmentManager().findFragmentById(R.id.notelist);
                                    if (noteListFragment != null) {
                                        noteListFragment.createNote();

                                    }
                                }
                            }
                    )
                    .build();
        } else {
            emptyStateHelper.attachToList(list);
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
        // month arrives 1-based but GregorianCalendar wants 0-based, so month 3 becomes index 2;
        // the day and time values only need to be valid, because the title shows just the month
        // and year.
        Calendar calendarDate = new GregorianCalendar(
                year,
                month - 1,
                1, 1, 1, 1
        );
        // The pattern gives a short month name and a four-digit year, so month 3 gives "Mar"
        // followed by the year in an English locale.
        setTitle(
                DateFormat.format(
                        "MMM yyyy",
                        calendarDate
                )
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is only created when none exists yet.
        if (cursorCache == null) {
            cursorCache = new CursorCache(this);
        }

        int listScrollIndex = 0;
        int listScrollOffset = 0;
        int calendarSelectedYear = 0;
        int calendarSelectedMonth = 0;

        // Each key is read only if present, so a partial bundle leaves the rest at 0, which
        // showCalendarFragment treats as unset.
        if (savedInstanceState != null) {
            int saved_first_visible;
            if (savedInstanceState.containsKey("list_scroll_index")) {
                saved_first_visible = savedInstanceState.getInt("list_scroll_index");
                listScrollIndex = saved_first_visible;
            }

            int saved_scroll_position;
            if (savedInstanceState.containsKey("list_scroll_position")) {
                saved_scroll_position = savedInstanceState.getInt("list_scroll_position");
                listScrollOffset = saved_scroll_position;
            }

            int saved_selected_year;
            if (savedInstanceState.containsKey("calendar_selected_year")) {
                saved_selected_year = savedInstanceState.getInt("calendar_selected_year");
                calendarSelectedYear = saved_selected_year;
            }

            int saved_selected_month;
            if (savedInstanceState.containsKey("calendar_selected_month")) {
                saved_selected_month = savedInstanceState.getInt("calendar_selected_month");
                calendarSelectedMonth = saved_selected_month;
            }
        }

        showCalendarFragment(
                listScrollIndex,
                listScrollOffset,
                calendarSelectedYear,
                calendarSelectedMonth
        );

    }

    @Override
    protected void onDestroy() {
        // The helper is destroyed and the cache cleared before the parent's onDestroy runs.
        if (emptyStateHelper != null) {
            emptyStateHelper.destroy();
        }

        if (cursorCache != null) {
            cursorCache.clear();
            // Set to null so a cleared cache is not used again.
            cursorCache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onEmptyStateChanged(boolean emptyStateVisible) {

    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DrawerLayout drawer = getDrawerLayout();
        boolean drawerOpen = drawer != null && drawer.isDrawerOpen(GravityCompat.START);
        // show search only if the drawer is not open
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Search is hidden while the drawer is open; a missing drawer counts as closed.
        searchItem.setVisible(!drawerOpen);

        MenuItem homeItem = menu.findItem(R.id.menu_sync);
        // The sync item shows only when this is the startup screen and the drawer is closed.
        if (!usesStartupScreen()) {
            homeItem.setVisible(false);
        } else {
            homeItem.setVisible(!drawerOpen);
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // update empty state
        if (emptyStateHelper != null) {
            // The empty state is made visible on each resume.
            emptyStateHelper.setVisibility(View.VISIBLE);
        }

        new ProState();
        paused = false;

        // set themed background to add_note button
        ImageButton addNotesImageButton = (ImageButton) findViewById(R.id.add_notes_button);

        if (addNotesImageButton != null) {
            addNotesImageButton.setBackgroundDrawable(
                    EmptyStateHelper.createButtonBackground(
                            this,
                            ThemeColors.getPrimaryColor(
                                    this
                            )
                    )
            );
        }

        if (emptyStateHelper != null) {
            emptyStateHelper.setVisibility(View.VISIBLE);
        }

        // Without either upgrade, the trial dialog is shown on every resume, and the first such
        // resume stores today's start as the trial activation date; the contains check keeps later
        // resumes from changing it.
        if (!isProVersion()) {
            new TrialDialog().show2(CalendarActivity.this);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalendarActivity.this);
            if (!prefs.contains("calendar_trial_activation_date")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("calendar_trial_activation_date", DateUtils.getTodayStartMillis());
                // commit writes synchronously, so the date is stored before onResume returns.
                editor.commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Skipped when no fragment exists; the keys are then absent, and onCreate falls back to 0
        // for each.
        if (listFragment != null) {
            outState.putInt("list_scroll_index", listFragment.getFirstVisiblePosition2());
            outState.putInt("list_scroll_position", listFragment.getListScrollOffset());
            outState.putInt("calendar_selected_year", listFragment.getSelectedYear());
            outState.putInt("calendar_selected_month", listFragment.getSelectedMonth());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.title_activity_calendar);
    }

    /**
     * Returns whether the calendar is unlocked by the pro features or the calendar upgrade
     */
    private boolean isProVersion() {
        // Either the full pro unlock or the calendar-only upgrade is enough.
        return getPrefs().isAllProUnlocked() || getPrefs().isCalendarUpgrade();
    }

    @Override
    protected void onDrawerOpenedHook() {
        super.onDrawerOpenedHook();

        if (emptyStateHelper != null) {
            // The empty state is hidden while the drawer is open and shown again by the close hook
            // below.
            emptyStateHelper.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDrawerClosedHook() {
        super.onDrawerClosedHook();

        if (emptyStateHelper != null) {
            emptyStateHelper.setVisibility(View.VISIBLE);
        }
    }

}
