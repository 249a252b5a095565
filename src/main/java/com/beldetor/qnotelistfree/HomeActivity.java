/*
 * Shows the home screen. The sections are stacked in numbered slots: an optional calendar, then
 * recent notes, recently used folders, planned items and high-priority items. Each list learns
 * what to show from a negative "folder" id in its arguments bundle. The calendar appears for the
 * full version or during a started, unexpired trial; onResume re-checks this and rebuilds the
 * sections if the answer changed. Fragment callbacks turn section ids into NoteNavigator calls.
 * Between onResume and onPause, a content observer on the notes URI keeps the welcome view in step
 * with the data.
 */
package com.beldetor.qnotelistfree;

import android.app.SearchManager;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.beldetor.ads.AdViewManager;
import com.beldetor.library.ChattyScrollView;
import com.beldetor.qnotelistfree.fragments.CalendarFragment;
import com.beldetor.qnotelistfree.fragments.FolderListFragment;
import com.beldetor.qnotelistfree.fragments.NoteListCallbacks;
import com.beldetor.qnotelistfree.fragments.NoteListFragment;
import com.beldetor.qnotelistfree.fragments.SectionFragment;
import com.beldetor.qnotelistfree.util.EmptyStateChecker;
import com.beldetor.qnotelistfree.util.NoteNavigator;
import com.beldetor.qnotelistfree.util.ThemeHelper;
import com.beldetor.qnotelistfree.util.TrialHelper;
import com.beldetor.qnotelistfree.provider.DataProviderContract;
import com.telly.floatingaction.a_2;

public class HomeActivity extends BaseDrawerActivity implements FolderListFragment.LayoutInflationListener, NoteListCallbacks.NoteSelectionListener {

    private static final UriMatcher uriMatcher;
    private MenuItem searchMenuItem;
    private SearchView searchView;


    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    static {
        uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notes", 3);
    }

    boolean paused = false;
    /**
     * Created fresh in each onResume and unregistered in onPause and onDestroy, which keeps at
     * most one observer registered at a time; it is null while paused.
     */
    private ContentObserver contentObserver = null;

    private a_2 floatingButton = null;

    /**
     * Set whenever showHomeSections builds a calendar and never cleared; onSaveInstanceState reads
     * the selected year and month from it.
     */
    private CalendarFragment calendarFragment;
    /**
     * Records whether the last showHomeSections call added a calendar, so onResume can tell
     * whether version or trial state changed since then.
     */
    private boolean calendarShown = false;





    /**
     * Built at the end of onCreate; onPause, onResume and onDestroy use it without a null check,
     * while updateAds returns early until it exists.
     */
    private AdViewManager adManager = null;


    /**
     * Filled from the saved bundle; a calendar year or month of 0 means nothing was restored and
     * no selection is passed to the calendar.
     */
    int listScrollIndex = 0,listScrollPosition = 0, calendarYear = 0, calendarMonth = 0;

    /**
     * Maps a 1-based slot to its container in on-screen order, and any other value gives 0. Slots
     * are positions, not content: without a calendar every section moves up one slot, so recent
     * notes land in the container whose id mentions the calendar.
     */
    private int containerIdFor(int i){
        switch (i){
            case 1:
                return R.id.home_view_container_calendar;
            case 2:
                return R.id.home_view_container_recent_notes;
            case 3:
                return R.id.home_view_container_recent_used_folders;
            case 4:
                return R.id.home_view_container_planned_items;
            case 5:
                return R.id.home_view_container_high_priority_items;
        }
        return 0;
    }



    /**
     * Builds the floating compose button once, tied to the home scroll view and the compose image
     * button, opening a new note on click; a later call hands the current scroll view to the
     * existing button instead of building a second one.
     */
    private void setupFloatingButton(){
        ChattyScrollView scrollView = (ChattyScrollView) findViewById(R.id.home_view_scrollview);
        if (floatingButton == null) {
            floatingButton = a_2.a(this)
                    .a(scrollView)
                    .c(android.R.color.white)
                    .d(R.drawable.ic_create_white_24dp) // set the icon
                    .a(R.id.home_activity_new_note_image_button)
                    .a(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NoteNavigator.composeNote(HomeActivity.this, true);
                        }
                    }).a();
        }else{
            floatingButton.a(scrollView);
        }
    }

    /**
     * Shows the get-started highlight on the compose button only until the preference flag is
     * stored; the welcome message is hidden first so it does not show beside the highlight.
     */
    private void showComposeDiscovery(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.getBoolean("preference_feature_discover_shown_compose_note",false)){

            findViewById(R.id.welcome_message).setVisibility(View.GONE);
            ImageButton imageButton = (ImageButton) findViewById(R.id.home_activity_new_note_image_button);

            new b.a.a.a.b_2.b_3(this)
                    .a(imageButton) //assign the view to focus on
                    .b(R.string.get_started) //set title text resource
                    .c(R.string.compose_first_note)
                    .d(ThemeHelper.getShowcaseColor(this)) //set color scheme
                    .K(); //finally show the showcaseview

            // apply() updates the in-memory value at once and writes to disk in the background, so
            // the next onResume already reads true.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("preference_feature_discover_shown_compose_note", true);
            editor.apply();
        }
    }

    /**
     * Shows the welcome title and message in place of the section scroll view when
     * EmptyStateChecker reports no content, and the reverse otherwise; called on each resume and
     * on each notes change the observer reports.
     */
    private void updateWelcomeVisibility(){
        if (EmptyStateChecker.isEmpty(this)){
            findViewById(R.id.welcome_title).setVisibility(View.VISIBLE);
            findViewById(R.id.welcome_message).setVisibility(View.VISIBLE);
            findViewById(R.id.home_view_scrollview).setVisibility(View.GONE);
        }else{
            findViewById(R.id.welcome_title).setVisibility(View.GONE);
            findViewById(R.id.welcome_message).setVisibility(View.GONE);
            findViewById(R.id.home_view_scrollview).setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for the full version, or while a started trial has not expired; a trial that was never
     * started gives false.
     */
    private boolean shouldUseCalendar(){
        TrialHelper trialHelper = new TrialHelper();
        return isFullVersion() || (trialHelper.isTrialStarted(this) && !trialHelper.isTrialExpired(this));
    }

    /**
     * setContentView must come first because setupFloatingButton looks up the scroll view and
     * compose button in the inflated layout.
     */
    @Override
    protected void initializeLayout() {
        setContentView(R.layout.activity_home);
        initDrawer();
        setupFloatingButton();
        super.initializeLayout();
    }

    /**
     * Fills the slots in order, advancing startIndex as it goes: calendar (folder -6, only when
     * shouldUseCalendar), recent notes (-7), recently used folders, planned (-8) and high priority
     * (-9). Each section gets its own replace transaction, so a repeat call swaps in fresh
     * fragments instead of adding more.
     */
    protected void showHomeSections(int listScrollIndex, int listScrollPosition, int calendarYear, int calendarMonth){
        int startIndex = 1;
        if (shouldUseCalendar()){
            calendarFragment = new CalendarFragment();
            Bundle calBundle = new Bundle();
            calBundle.putLong("folder", -6L);
            // A saved month is passed on only when year and month are both non-zero, since 0 is
            // the field default when nothing was restored.
            if (calendarYear != 0 && calendarMonth != 0){
                calBundle.putInt("calendar_selected_year", calendarYear);
                calBundle.putInt("calendar_selected_month", calendarMonth);
            }
            calendarFragment.setArguments(calBundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment oldFragment = fragmentManager.findFragmentById(containerIdFor(startIndex)+1);
            FragmentTransaction fTrans = fragmentManager.beginTransaction();
            fTrans.replace(containerIdFor(startIndex), calendarFragment);
            if (oldFragment != null)
                fTrans.remove(oldFragment);
            fTrans.commit();
            // Moves every later section down one slot; for example, recent notes go to slot 2
            // instead of 1.
            startIndex+=1;


            calendarShown = true;
        }else{
            calendarShown = false;
            // Without the calendar only slots 1 to 4 are refilled, so a fragment left in slot 5 by
            // an earlier calendar layout is removed.
            Fragment staleFragment = getSupportFragmentManager().findFragmentById(containerIdFor(5));
            if (staleFragment != null)
                getSupportFragmentManager().beginTransaction().remove(staleFragment).commit();
        }

        NoteListFragment noteListFragment = new NoteListFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("folder", -7L);
        noteListFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(containerIdFor(startIndex), noteListFragment).commit();
        startIndex+=1;

        // Section fragment for the recently used folders
        SectionFragment sectionFragment = new SectionFragment();
        Bundle sectionBundle = new Bundle();
        sectionFragment.setArguments(sectionBundle);
        getSupportFragmentManager().beginTransaction().replace(containerIdFor(startIndex), sectionFragment).commit();
        startIndex+=1;

        // Planned uses startIndex without advancing it; high priority takes startIndex + 1, ending
        // at slot 5 with the calendar or slot 4 without.
        NoteListFragment plannedFragment = new NoteListFragment();
        Bundle plannedBundle = new Bundle();
        plannedBundle.putLong("folder", -8L);
        plannedFragment.setArguments(plannedBundle);
        getSupportFragmentManager().beginTransaction().replace(containerIdFor(startIndex), plannedFragment).commit();

        NoteListFragment highPriorityFragment = new NoteListFragment();
        Bundle highPriorityBundle = new Bundle();
        highPriorityBundle.putLong("folder", -9L);
        highPriorityFragment.setArguments(highPriorityBundle);
        getSupportFragmentManager().beginTransaction().replace(containerIdFor(startIndex + 1), highPriorityFragment).commit();
    }

    @Override
    public void onNoteSelected(long id) {
        if (id==-1)
            return;
        NoteNavigator.openNote(this, id);
    }

    /**
     * Relies on onCreateOptionsMenu having set searchView and searchMenuItem; the search view is
     * collapsed before NoteNavigator opens the results.
     */
    protected void submitSearch(String query){
        searchView.clearFocus(); // close keyboard
        searchView.setIconified(true); //collapse searchView
        MenuItemCompat.c(searchMenuItem); //collapse actionView
        NoteNavigator.searchNotes(this, query);
    }

    @Override
    public void onNoteListModeChanged(boolean simpleType) {

    }

    @Override
    protected CharSequence getActivityTitle() {
        return getString(R.string.navigation_home);
    }

    @Override
    public void onShowMoreNotes(long id) {
        if (id == -8L){//Planned
            NoteNavigator.openPlannedNotes(this);
            return;
        }
        if (id==-9L)
            id = -3L;
        if (id==-7L)
            id = -5L;
       NoteNavigator.openNoteList(this, id);
    }

    @Override
    public void onFolderListModeChanged(boolean simpleType) {

    }

    @Override
    public void onFolderSelected(long id) {
        if (id ==-1)
            return;
        NoteNavigator.openNoteList(this, id);
    }

    @Override
    public void onNoteListLoaded() {

    }

    @Override
    public void onFolderListLayoutInflated(View newView) {

    }

    @Override
    public void onNoteListLayoutInflated(View newView) {

    }

    @Override
    protected void onContentVisible() {
        super.onContentVisible();
        if (floatingButton != null){
            floatingButton.a(View.VISIBLE);
        }
    }

    @Override
    protected void onContentHidden() {
        super.onContentHidden();
        if (floatingButton != null){
            floatingButton.a(View.GONE);
        }
    }

    @Override
    protected boolean isStartupScreenHome() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("STARTUP_SCREEN", "1").equals("1");
    }

    @Override
    public void updateAds() {
        if (adManager == null)
            return;
        getLicenseHelper().refresh(this);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adView);
        if (isAdFree()){
            adManager.removeAdView(adLayout);
        }else if (isAdSupported()){
            adManager.showAdView(this, getLayoutInflater(), adLayout, new AdViewManager.AdListener() {
                @Override
                public void onRemoveAdsClicked() {
                    // Tapping the remove-ads option leads to the upgrade screen.
                    NoteNavigator.openUpgradeScreen(HomeActivity.this);
                }

                @Override
                public void onAdShown() {

                }
            });
        }
        super.updateAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is read only if present, so a missing one keeps the field's 0 default; this
        // runs before showHomeSections so a recreated activity passes the same calendar month on.
        if (savedInstanceState != null){
            if (savedInstanceState.containsKey("list_scroll_index"))
                listScrollIndex = savedInstanceState.getInt("list_scroll_index");
            if (savedInstanceState.containsKey("list_scroll_position"))
                listScrollPosition = savedInstanceState.getInt("list_scroll_position");
            if (savedInstanceState.containsKey("calendar_selected_year"))
                calendarYear = savedInstanceState.getInt("calendar_selected_year");
            if (savedInstanceState.containsKey("calendar_selected_month"))
                calendarMonth = savedInstanceState.getInt("calendar_selected_month");
        }

        showHomeSections(listScrollIndex, listScrollPosition ,calendarYear,calendarMonth);

        adManager = new AdViewManager(
                this,
                !getLicenseHelper().isPremium(),
                false,
                true,
                "ca-app-pub-0000000000000000/0000000000",
                null,
                "https://app.example/privacy-policy/"
        );
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_options_menu, menu);
        // Wires the search action view to the system searchable configuration and sends submitted
        // queries to submitSearch; searchView and searchMenuItem are kept so submitSearch can
        // collapse them later.
        final SearchManager sm = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.a(menu.findItem(R.id.main_menu_search));
        if (searchView != null){
            searchView.setSearchableInfo(sm.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning true marks each change as handled, so SearchView skips its default
                    // suggestion handling.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    //handle submit, show results
                    submitSearch(query);
                    // Returning true tells SearchView the submit is handled, so it does not run
                    // its own default search action.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);

        }

        MenuItemCompat.OnActionExpandListener listener = new MenuItemCompat.OnActionExpandListener(){
            @Override
            public boolean a(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean b(MenuItem menuItem) {
                return true;
            }
        };
        searchMenuItem = menu.findItem(R.id.main_menu_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, listener);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregisters any observer still held and destroys the ad manager before the base class
        // finishes.
        if (contentObserver != null){
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (floatingButton != null){
            floatingButton.a();
        }
        adManager.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        adManager.pause();
        super.onPause();
        // The observer is dropped while paused; changes made meanwhile are picked up by
        // updateWelcomeVisibility in the next onResume.
        if (contentObserver != null){
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        if (menu == null)
            return super.onPrepareOptionsMenu(null);
        boolean drawerOpen = false;
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout != null)
            drawerOpen = drawerLayout.g(Gravity.START);
        MenuItem searchItem = menu.findItem(R.id.main_menu_search);
        if (searchItem != null)
            searchItem.setVisible(!drawerOpen);
        MenuItem synchronizeItem = menu.findItem(R.id.main_menu_synchronize);
        if (synchronizeItem != null)
            if (!isStartupScreenHome()){
                synchronizeItem.setVisible(false);
            }else{
                synchronizeItem.setVisible(!drawerOpen);
            }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("list_scroll_index"))
                listScrollIndex = savedInstanceState.getInt("list_scroll_index");
            if (savedInstanceState.containsKey("list_scroll_position"))
                listScrollPosition = savedInstanceState.getInt("list_scroll_position");
            if (savedInstanceState.containsKey("calendar_selected_year"))
                calendarYear = savedInstanceState.getInt("calendar_selected_year");
            if (savedInstanceState.containsKey("calendar_selected_month"))
                calendarMonth = savedInstanceState.getInt("calendar_selected_month");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        //RELOAD compose button with new background color
        ImageButton imageButton = (ImageButton) findViewById(R.id.home_activity_new_note_image_button);
        if (imageButton != null){
            imageButton.setBackgroundDrawable(a_2.a(this, ThemeHelper.getActionButtonColor(this)));
        }

        if (floatingButton != null){
            floatingButton.a(View.VISIBLE);
        }
        if (contentObserver !=null){
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        updateWelcomeVisibility();
        if (calendarShown != shouldUseCalendar()){
            showHomeSections(listScrollIndex, listScrollPosition, calendarYear, calendarMonth);
        }
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateWelcomeVisibility();
                super.onChange(selfChange);
            }
        };
        // true also reports changes to URIs below the notes URI.
        getContentResolver().registerContentObserver(DataProviderContract.NotesContract.CONTENT_URI, true, contentObserver);
        showComposeDiscovery();

        adManager.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (calendarFragment != null){
            outState.putInt("calendar_selected_year", calendarFragment.getSelectedYear());
            outState.putInt("calendar_selected_month", calendarFragment.getSelectedMonth());
        }
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onShowFolders() {
        NoteNavigator.openFolderList(this);
    }

    @Override
    public void onFolderListLoaded() {

    }











}
