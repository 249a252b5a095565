/*
 * Abstract widget configuration screen where the user picks a folder from an action bar spinner
 * and then a note from a select-only NoteListFragment for that folder. onCreate reads the widget
 * id and sets a cancelled result in advance. onResume builds the spinner, and each selection
 * replaces the note fragment. Choosing a note sets RESULT_OK, calls the onWidgetConfigured hook
 * and finishes. widgetPending and updating decide in onStop whether the allocated widget id is
 * deleted because configuration was abandoned, and paused stops spinner callbacks from rebuilding
 * the fragment while the activity is paused.
 */
package com.beldetor.qnotelistfree;

import app.dialog.WidgetTrialDialog;

import app.notes.NoteListFragment;

import app.adapter.SelectableListAdapter;

import app.notes2.FolderQuery;

import com.beldetor.library.ActivityHelper;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

public abstract class WidgetFolderPickerActivity extends com.beldetor.qnotelistfree.FolderDrawerActivity
        implements NoteListFragment.Callbacks {
    /**
     * True between onPause and onResume. While set, spinner selections are ignored.
     */
    boolean paused;
    private static final UriMatcher URI_MATCHER;
    /**
     * Widget being configured. It is read from the launching intent and returned in every result.
     */
    int appWidgetId;
    private ActivityHelper widgetHelper;
    private Spinner folderSpinner;
    private FolderSpinnerAdapter folderAdapter;
    private List folders;
    /**
     * Folder whose notes are shown. It starts at 0, and loadFolders tries to keep it selected
     * across reloads.
     */
    private long selectedFolderId;
    /**
     * Set when the launching intent marks an existing widget being reconfigured. Such a widget is
     * never deleted on stop.
     */
    boolean updating;
    /**
     * Stays true until a note is chosen. While it is true, finishing without a choice deletes the
     * widget id in onStop.
     */
    boolean widgetPending;

    static {
        URI_MATCHER = new UriMatcher(-1);
        URI_MATCHER.addURI("com.beldetor.qnotelistfree.provider.DataProvider",
                "folders/#", 6);
        URI_MATCHER.addURI("com.beldetor.qnotelistfree.provider.DataProvider",
                "notes", 3);
    }

    public WidgetFolderPickerActivity() {
        paused = false;
        widgetHelper = null;
        appWidgetId = 0;
        folders = null;
        selectedFolderId = 0L;
        widgetPending = true;
        updating = false;
    }

    /**
     * Spinner adapter that applies the activity's fonts to both the closed view and the drop-down
     * rows.
     */
    private class FolderSpinnerAdapter extends SelectableListAdapter {
        public FolderSpinnerAdapter(Context context, int layoutResId,
                                    int dropDownLayoutResId, List folders) {
            super(context, layoutResId, dropDownLayoutResId, folders);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            applyFonts(v);
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            applyFonts(v);
            return v;
        }

        /**
         * All rows use one view type, so any recycled view can be reused for any position.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        protected LayoutInflater createInflater() {
            return getLayoutInflater();
        }
    }


    /**
     * Returns today's date as epoch milliseconds, so repeated calls on the same day give the same
     * value.
     */
    private long getTodayMillis() {
        Calendar calendar = Calendar.getInstance();
        int d, m, y;
        d = calendar.get(Calendar.DAY_OF_MONTH);
        m = calendar.get(Calendar.MONTH);
        y = calendar.get(Calendar.YEAR);
        // Resetting to the epoch clears the current time-of-day and milliseconds. set(y, m, d)
        // then keeps the epoch's local time-of-day fields, which is midnight in UTC.
        calendar.setTimeInMillis(0);
        calendar.set(y, m, d);
        return calendar.getTimeInMillis();
    }

    /**
     * Throws NoSelectionException when no folders exist. Both callers catch it, show a toast and
     * finish.
     */
    private void loadFolders() throws SelectableListAdapter.NoSelectionException  {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        FolderQuery folderQuery = new FolderQuery(this);
        boolean searchMode = false;
        String searchKeywords = "";

        // A "searchkeywords" extra switches the query to search mode with those keywords;
        // otherwise all folders are listed.
        if (getIntent().getExtras() != null) {
            searchMode=getIntent().hasExtra("searchkeywords");
            if (searchMode) {
                searchKeywords = getIntent().getExtras().getString("searchkeywords");
            }
        }
        if (searchMode==false) {
            folders = folderQuery.getFolders(this, false, true, true, null, false, "");
        } else {
            folders = folderQuery.getFolders(this, false, true, true, null, true, searchKeywords);
        }




        if(folders.size() == 0) {
            throw new SelectableListAdapter.NoSelectionException();
        }

        folderAdapter = new FolderSpinnerAdapter(this, R.layout.home_screen_spinner_selector_item, R.layout.home_screen_spinner_dropdown_item, folders);
        LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customNav = inflater.inflate(R.layout.home_screen_spinner, null);
        folderSpinner = (Spinner) customNav.findViewById(R.id.folderSpinner);
        folderSpinner.setAdapter(folderAdapter);

        // The mask clears show-home and show-title while setting show-custom, so only the spinner
        // view appears in the action bar.
        actionBar.setDisplayOptions(
                androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM,
                androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM | androidx.appcompat.app.ActionBar.DISPLAY_SHOW_HOME | androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE);
        folderSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Ignores selections fired while paused. Otherwise each selection replaces the
                // note fragment for the chosen folder.
                if (paused) return;
                selectedFolderId = Math.round(id);
                showNotesForFolder();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        actionBar.setCustomView(customNav);

        
		/* Select the previous folder */
        int posi = -1;
        int c = 0;
        while (posi==-1 && c<folderAdapter.getCount()) {
        	if (folderAdapter.getItemId(c)==selectedFolderId) {
        		posi=c;
        	}
        	c++;
        }
        if (posi==-1) {
        	selectedFolderId = Math.round(folderAdapter.getItemId(0));
        	posi=0;
        }
        // Setting the selection triggers onItemSelected, which shows that folder's notes unless
        // the activity is paused.
        folderSpinner.setSelection(posi);

    }

    private void showNotesForFolder() {
        // -1 means no folder, and then no fragment is attached. In onCreate this runs with the
        // initial id 0.
        if (selectedFolderId != -1) {
            NoteListFragment f = new NoteListFragment();
            Bundle b = new Bundle();
            b.putLong("folder", selectedFolderId);
            b.putBoolean("selectonly", true);
            f.setArguments(b);
            f.setHasOptionsMenu(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.details, f).commit();
        }
        // The up button shows a cancel icon. onOptionsItemSelected finishes on home, leaving the
        // preset cancelled result.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_cancel_white_24dp);
    }

    public void deleteWidget(int appWidgetId)
    {
        // Releases the widget id allocated for this configuration, using host id 1.
        AppWidgetHost widgetHost = new AppWidgetHost(this,1);
        widgetHost.deleteAppWidgetId(appWidgetId);
    }


    @Override
    public void onFolderSelected(long folderId) {
    }

    @Override
    public void onNoteSelected(long noteId) {
        // -1 is not a note, so it neither configures the widget nor finishes.
        if (noteId == -1) return;
        onWidgetConfigured(noteId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        setResult(RESULT_OK, resultValue);
        // Without the upgrade, the first configured widget records today's date as the trial
        // start. The contains check keeps later widgets from moving that date.
        if (!isWidgetsUpgraded()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!sharedPrefs.contains("widgets_trial_activation_date")) {
                SharedPreferences.Editor e = sharedPrefs.edit();
                e.putLong("widgets_trial_activation_date", getTodayMillis());
                e.commit();
            }
        }
        // Marks configuration as done, so onStop keeps the widget.
        widgetPending = false;
        finish();
    }

    protected void onWidgetConfigured(long _id) {

    }

    @Override
    protected void setupMessageView() {
        // Uses this screen's own layout in place of the drawer activity's version, which also sets
        // up the toolbar.
        setContentView(R.layout.activity_folderpickerforwidget);
    }

    @Override
    protected boolean isAppLockExempt() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every new configuration starts as pending until a note is chosen.
        widgetPending = true;

        Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
            updating = extras.getBoolean("updating",false);
        } else {
            updating = false;
        }

        if (appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Presets a cancelled result, so leaving by back or cancel tells the widget host that
        // configuration failed.
        Intent cancelResultValue = new Intent();
        cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        setResult(RESULT_CANCELED, cancelResultValue);
        if (widgetHelper==null) {
            widgetHelper = new ActivityHelper(this);
        }

        this.showNotesForFolder();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (widgetHelper!=null) {
            widgetHelper.release();
            widgetHelper=null;
        }
    }

    @Override
    public void onEmptyStateChanged(boolean newValue) {
        // Skips view updates once finishing has begun.
        if (this.isFinishing()) {
            return;
        }
        if (newValue) {
            findViewById(R.id.cleanButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cleanButton).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNotesChanged() {
        if (this.isFinishing()) {
            return;
        }
        // Folders are reloaded only for non-negative ids; with a negative id the spinner is left
        // unchanged.
        if (selectedFolderId>=0) { //if is not a special folder
            try {
                this.loadFolders();
            } catch (SelectableListAdapter.NoSelectionException e) {
                Toast.makeText(this,this.getString(R.string.widget_folder_picker_no_folders), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onNoteListLayoutInflated(View list) {
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes without changing the preset cancelled result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);



        }
    }

    @Override
    protected void onPause() {
        // Set before the superclass pause so that spinner callbacks during pause are ignored.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // Rebuilds the spinner on every resume; with no folders the screen reports it and closes.
        try {
            this.loadFolders();
        } catch (SelectableListAdapter.NoSelectionException e) {
            Toast.makeText(this,this.getString(R.string.widget_folder_picker_no_folders), Toast.LENGTH_SHORT).show();
            finish();

            return;
        }
        // The trial dialog is shown on each resume until widgets are upgraded.
        if (!isWidgetsUpgraded()) {
            (new WidgetTrialDialog()).showWidgetTrialDialog(this);
        }
    }


    @Override
    protected void onStop() {
        // Deletes the widget id only when the activity is really closing, no note was chosen and
        // this is not an update of an existing widget.
        if (this.isFinishing()&&widgetPending&&!updating) {
            this.deleteWidget(appWidgetId);
        }
        super.onStop();
    }
}
