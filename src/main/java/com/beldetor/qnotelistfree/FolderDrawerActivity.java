/*
 * Base activity that adds a left navigation drawer, listing app screens and folders, to a
 * sync-aware note list screen. setupDrawer sizes the drawer and installs a toggle. refreshFolders
 * starts a MenuBuilder load whose result arrives in onMenuLoaded, which fills the drawer list and
 * registers folderObserver so that folder changes trigger another refresh. A tap only records the
 * position and closes the drawer; the navigation itself runs in onDrawerSlide once the drawer is
 * fully closed. refreshTask is the shared token: onPause and each new refresh clear or replace it,
 * and onMenuLoaded drops results that arrive while it is null.
 */
package com.beldetor.qnotelistfree;

import app.notes2.ColorThemes;

import app.notes2.ActivityLauncher;

import app.notes2.LatestNoteTask;

import app.notes2.MenuBuilder;

import app.list.ListItem;

import app.drivesync.SyncStatus;

import rating.RateDialog;

import app.adapter.ColoredCountAdapter;

import contract.FolderUris;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.beldetor.library.DisplayUtils;
import com.beldetor.qnotelistfree.home.HomeActivity;

import java.util.List;

public abstract class FolderDrawerActivity extends com.beldetor.qnotelistfree.SyncAwareNotelistActivity implements MenuBuilder.MenuListener {

    private DrawerLayout drawerLayout;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = null;
    private ColoredCountAdapter drawerAdapter;
    /**
     * Folders from the latest completed load. It stays null until onMenuLoaded first runs, and its
     * non-null value is the guard for unregistering folderObserver.
     */
    private List drawerFolders;
    /**
     * Running autosave check. Null means none is pending, so runAutoSaveCheck may start one;
     * onPause cancels it and clears it.
     */
    private LatestNoteTask autoSaveTask = null;
    /**
     * Closes the drawer and stores the tapped position. The actual navigation is deferred to
     * onDrawerSlide, so it runs once the close animation has finished.
     */
    private final AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            drawerLayout.closeDrawer(GravityCompat.START);
            selectedItem = position;
        }
    };
    /**
     * Pending folder load. onMenuLoaded accepts a result only while this is non-null, so a
     * cancelled or replaced load cannot overwrite the drawer.
     */
    private AsyncTask refreshTask = null;

    /**
     * Starts at most one check at a time. The thread pool executor lets it run alongside other
     * AsyncTasks instead of queuing behind them on the serial executor.
     */
    private void runAutoSaveCheck() {
        if (autoSaveTask==null) {
            autoSaveTask = new LatestNoteTask(this);
            autoSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    private void checkSyncDate() {
        SyncStatus.checkSyncDate(this);
    }

    /**
     * Opens the note list for one folder by passing the folder's content URI as the intent data.
     * The current screen then finishes unless it is the screen chosen as the startup screen.
     */
    private void openFolderScreen(long folder_id) {
        Intent intent = new Intent(this,NotelistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Uri singleUri = ContentUris.withAppendedId(FolderUris.CONTENT_URI, folder_id);
        intent.putExtra("isRootActivity", true);
        intent.setData(singleUri);
        startActivity(intent);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String startupScreen = sharedPrefs.getString("STARTUP_SCREEN","1");
        // STARTUP_SCREEN "1", "2" and "3" are matched against HomeActivity, FolderListActivity and
        // CalendarActivity. For example, with "2" and this being HomeActivity, the condition is
        // true and this activity finishes. Any other stored value finishes nothing.
        if ((startupScreen.equals("1")&&!(this instanceof HomeActivity))||(startupScreen.equals("2")&&!(this instanceof FolderListActivity))||(startupScreen.equals("3")&&!(this instanceof CalendarActivity))) {
            finish();
            // Zero animations suppress the exit transition of the finishing activity.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Must run before onResume for the drawer to be loaded, since onResume refreshes folders only
     * when drawerLayout is set.
     */
    protected void setupDrawer() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is never wider than the screen minus 56dp. For example, with a 320px
        // dimension, a 360px screen and 56dp = 112px, the width is min(320, 248) = 248px.
        int drawerWidth = Math.min(this.getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width),width-DisplayUtils.dpToPx(this,56.0F));
        DrawerLayout.LayoutParams drawerlayoutParams = new DrawerLayout.LayoutParams(drawerWidth,DrawerLayout.LayoutParams.MATCH_PARENT,Gravity.LEFT);
        (findViewById(R.id.left_drawer)).setLayoutParams(drawerlayoutParams);

        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) { //custom ActionBarDrawerToggle
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Acts only when the drawer has slid fully closed (offset 0) and a tap is pending.
                // Every intermediate slide frame returns here.
                if (slideOffset>0||selectedItem==-1) return;
                ListItem drawerItem = drawerAdapter.getItem(selectedItem);
                // Cleared before navigating so that later slide callbacks do not repeat the same
                // action.
                selectedItem = -1;
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(FolderDrawerActivity.this);
                String startupScreen = sharedPrefs.getString("STARTUP_SCREEN","1");
                // Switches on the drawer item's id, not its list position. Ids with no case do
                // nothing.
                switch (drawerItem.getId()) {
                    case 1:
                        if (!(FolderDrawerActivity.this instanceof HomeActivity)) {
                            // When the home screen is the startup screen, this activity only
                            // finishes and does not start a new HomeActivity. The same pattern
                            // applies to cases 5 and 6 with "2" and "3".
                            if (startupScreen.equals("1")) {
                                FolderDrawerActivity.this.finish();
                                break;
                            } else {
                                Intent intent = new Intent(FolderDrawerActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                FolderDrawerActivity.this.startActivity(intent);
                                // Same finish rule as openFolderScreen: only the startup screen's
                                // own activity stays alive after navigating away.
                                if ((startupScreen.equals("1") && !(FolderDrawerActivity.this instanceof HomeActivity)) || (startupScreen.equals("2") && !(FolderDrawerActivity.this instanceof FolderListActivity)) || (startupScreen.equals("3") && !(FolderDrawerActivity.this instanceof CalendarActivity))) {
                                    FolderDrawerActivity.this.finish();
                                    FolderDrawerActivity.this.overridePendingTransition(0, 0);
                                }
                            }
                        }
                        break;
                    case 3:
                        // Negative ids are passed unchanged to openFolderScreen as folder ids in
                        // the content URI.
                        FolderDrawerActivity.this.openFolderScreen(-5L);
                        break;
                    case 4:
                        FolderDrawerActivity.this.openFolderScreen(-3L);
                        break;
                    case 5:
                        if (!(FolderDrawerActivity.this instanceof FolderListActivity)) {
                            if (startupScreen.equals("2")) {
                                FolderDrawerActivity.this.finish();
                                break;
                            } else {
                                Intent intent = new Intent(FolderDrawerActivity.this, FolderListActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                FolderDrawerActivity.this.startActivity(intent);
                                if ((startupScreen.equals("1") && !(FolderDrawerActivity.this instanceof HomeActivity)) || (startupScreen.equals("2") && !(FolderDrawerActivity.this instanceof FolderListActivity)) || (startupScreen.equals("3") && !(FolderDrawerActivity.this instanceof CalendarActivity))) {
                                    FolderDrawerActivity.this.finish();
                                    FolderDrawerActivity.this.overridePendingTransition(0, 0);
                                }
                            }
                        }
                        break;
                    case 6:
                        if (!(FolderDrawerActivity.this instanceof CalendarActivity)) {
                            if (startupScreen.equals("3")) {
                                FolderDrawerActivity.this.finish();
                                break;
                            } else {
                                Intent intent = new Intent(FolderDrawerActivity.this, CalendarActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("isRootActivity", true);
                                FolderDrawerActivity.this.startActivity(intent);
                                if ((startupScreen.equals("1") && !(FolderDrawerActivity.this instanceof HomeActivity)) || (startupScreen.equals("2") && !(FolderDrawerActivity.this instanceof FolderListActivity)) || (startupScreen.equals("3") && !(FolderDrawerActivity.this instanceof CalendarActivity))) {
                                    FolderDrawerActivity.this.finish();
                                    FolderDrawerActivity.this.overridePendingTransition(0, 0);
                                }
                            }
                        }
                        break;
                    case 7:
                        FolderDrawerActivity.this.openFolderScreen(-2L);
                        break;
                    case 8:
                        ActivityLauncher.openAppPreferences(FolderDrawerActivity.this);
                        break;
                    case 9:
                        ActivityLauncher.openAffiliatesApps(FolderDrawerActivity.this);
                        break;
                    case 10:
                        FolderDrawerActivity.this.showUpgradeHelp();
                        break;
                    case 11:
                        // Opens the help page in a browser. If no activity can handle ACTION_VIEW,
                        // a toast is shown instead of letting the exception propagate.
                        Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                        helpIntent.setData(Uri.parse("https://app.example/faq/4_28/index.html"));
                        try {
                            FolderDrawerActivity.this.startActivity(helpIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(FolderDrawerActivity.this, FolderDrawerActivity.this.getString(R.string.calendar_help_no_browser), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 12:
                        RateDialog rd = new RateDialog();
                        rd.setListener(new RateDialog.Listener() {
                            @Override
                            public void onResult(DialogInterface dialog, RateDialog.Result result) {
                                // Any dialog result other than NO_THANK_YOU sets the
                                // colors-unlocked preference. commit writes it synchronously.
                                if (result != RateDialog.Result.NO_THANK_YOU) {
                                SharedPreferences prefs3 = PreferenceManager.getDefaultSharedPreferences(FolderDrawerActivity.this);
                                SharedPreferences.Editor prefEditor3 = prefs3.edit();
                                prefEditor3.putBoolean(ColorThemes.colorsUnlockedKey, true);
                                prefEditor3.commit();

                                }
                            }
                        });
                        rd.show(FolderDrawerActivity.this, null, "https://app.example/index.html", false);
                        break;
                    case 13:
                        // Folder entries are opened by their stable id.
                        FolderDrawerActivity.this.openFolderScreen(drawerItem.getStableId());
                        break;
                }



            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Redraws item counts each time the drawer opens or closes, through overridable
                // hooks.
                onDrawerOpenedHook();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                onDrawerClosedHook();
            }


        };
        // The toggle must be registered as a listener, or onDrawerSlide and the open and close
        // callbacks never fire.
        drawerLayout.addDrawerListener(drawerToggle);



    }




    @Override
    public void onMenuLoaded(List folders) {
        // A null refreshTask means this load was cancelled or superseded, so its result is
        // dropped. Clearing it afterwards marks that no load is pending.
        if (refreshTask==null) return;
        refreshTask = null;
        ListView drawerList = (ListView) drawerLayout.findViewById(R.id.drawer_list);
        drawerFolders = folders;
        // A new adapter is built on each load instead of updating the old one. Its inflater comes
        // from this activity.
        drawerAdapter = new ColoredCountAdapter(this, R.layout.folder_list_item,drawerFolders) {
            @Override
            protected LayoutInflater createInflater() {
                return getLayoutInflater();
            }
        };
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(drawerItemClickListener);
        // Registered only after a successful load, with descendants included, so changes to any
        // folder URI call refreshFolders.
        getContentResolver().registerContentObserver(FolderUris.CONTENT_URI, true, folderObserver);
    }


    @Override
    protected void setupMessageView() {
        super.setupMessageView();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        if (loadingView != null) loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void addSyncErrorButton() {
        super.addSyncErrorButton();
        // Opens the drawer so the new sync button is visible, but only for a sync the user started
        // manually.
        if (isManualSyncRunning()) drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    protected void showSyncSetupButton() {
        super.showSyncSetupButton();
        if (isManualSyncRunning()) drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = getDrawerLayout();
        // Back first closes an open drawer; only a second press reaches the normal back handling.
        if (drawer!=null&&drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle!=null) {
            // Pass any configuration change to the drawer toggls
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }





    @Override
    protected void onDestroy() {
        if (loadingView!=null) {
            loadingView = null;
        }
        super.onDestroy();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle!=null&&drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cancelling and nulling both tasks makes any late onMenuLoaded result ignored, and lets
        // onResume start fresh ones.
        if (refreshTask!=null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        if (autoSaveTask!=null) {
            autoSaveTask.cancel(true);
            autoSaveTask = null;
        }
        // Observer registration exists only after a load has delivered folders, hence the
        // drawerFolders guard.
        if (drawerFolders != null) getContentResolver().unregisterContentObserver(folderObserver);
        super.onPause();

    }




    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle!=null) {
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, since folder changes while paused are not observed.
        if (this.drawerLayout!=null) this.refreshFolders();

        // Obtain the intent and check extras
        Intent intent = getIntent();
        // The extra is removed and the intent stored again so that a later resume does not rerun
        // the autosave check.
        if (intent.getBooleanExtra("CHECK_AUTOSAVE_RECORDS",false)) {
            if (intent.hasExtra("CHECK_AUTOSAVE_RECORDS")) {
                intent.removeExtra("CHECK_AUTOSAVE_RECORDS");
            }
            setIntent(intent);
            runAutoSaveCheck();
        }

        // This extra is not removed, so the sync date is checked on every resume while the intent
        // carries it.
        if (intent.getBooleanExtra("CHECK_SYNC_DATE",false)) {
            checkSyncDate();
        }

    }


    /********* FOLDER DRAWER *********/
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public void openDrawer() {
        if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Redraws the drawer items, e.g. their counts
     */
    protected void updateDrawerItems() {
        if (drawerAdapter != null) drawerAdapter.notifyDataSetChanged();
    }


    protected void refreshFolders() {

        // Unregistered before reloading, so changes during the load do not start more refreshes
        // and onMenuLoaded's registration does not stack on an existing one.
        if (drawerFolders != null) getContentResolver().unregisterContentObserver(folderObserver);
        // Replacing refreshTask on the UI thread keeps it consistent with onMenuLoaded and
        // onPause, which touch the same field.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (refreshTask!=null) {
                    refreshTask.cancel(true);
                    refreshTask = null;
                }
                refreshTask=createFolderLoader();
            }
        });
    }

    protected AsyncTask createFolderLoader() {
        // Overridable loader. This activity is passed as the MenuBuilder.MenuListener that
        // receives onMenuLoaded.
        return MenuBuilder.startMenuLoadTask(this, getPrefs(), this);
    }

    protected void onDrawerClosedHook() {
        updateDrawerItems();
    }

    protected void onDrawerOpenedHook() {
        updateDrawerItems();
    }

    /**
     * The Handler is created while the activity is constructed, so onChange is posted to that
     * thread's looper.
     */
    ContentObserver folderObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            refreshFolders();
            super.onChange(selfChange);
        }

    };
    private View loadingView = null;

}
