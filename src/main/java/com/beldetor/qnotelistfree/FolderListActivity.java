/*
 * Hosts the folder list and adapts to the layout it inflates: a single pane that opens other
 * activities for folders and notes, or two- and three-pane layouts that show a note list and a
 * note view inside this activity. setupMessageView sets hasNotePane and hasFolderPane from which
 * frame views exist. Fragment callbacks then flow through onFolderSelected2 and onNoteSelected,
 * which swap fragments into the notelist and detailviewFrame containers. Selected folder and note
 * ids survive recreation through the saved-state bundle and are read in onCreate before
 * showFolderList builds the first fragment.
 */
package com.beldetor.qnotelistfree;

import contract.FolderUris;
import app.notes.FolderListFragment;
import app.notes.NoteListFragment;
import app.notes.NoteViewFragment;
import app.notes2.ActivityLauncher;
import app.theme.ThemeColors;
import app.helper.EmptyStateHelper;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.beldetor.library.ChattyScrollView;
import com.beldetor.library.ColorResolver;

import java.util.List;

public class FolderListActivity
  extends FolderDrawerActivity
  implements FolderListFragment.FolderListCallbacks, NoteListFragment.Callbacks, NoteViewFragment.NoteViewCallbacks
{
  /**
   * Folder whose notes fill the note list pane, or -1 for none; onFolderSelected2 compares against
   * it to skip reloading the same folder.
   */
  private long currentFolderId = -1L;
  /**
   * Note shown in the note view pane, or -1 for none; onNoteSelected compares against it to skip
   * rebuilding the same note view.
   */
  private long currentNoteId = -1L;
  /**
   * Folder id read from saved state; the multi-pane FolderListFragment receives it as its "folder"
   * argument.
   */
  private long selectedFolder = -1L;
  /**
   * Note id read from saved state; the next onFolderSelected2 hands it to the new note list once
   * and then resets it to -1.
   */
  private long selectedNote = -1L;
  /**
   * True when the layout has detailviewFrame, giving folder, note list and note view panes.
   */
  private boolean hasNotePane = false;
  /**
   * True when the layout has notelist but no detailviewFrame; with both flags false the activity
   * is single-pane.
   */
  private boolean hasFolderPane = false;
  /**
   * Add button over the folder list, built only in single-pane mode by onFolderListLayoutInflated;
   * released in onDestroy.
   */
  private EmptyStateHelper floatingButton = null;
  
  private static final UriMatcher uriMatcher = new UriMatcher(-1);
  
  static {
    // Code 5 is the folder collection, 6 a folder path with one more segment (the * wildcard
    // matches any text), 3 the notes collection.
    uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "folders", 5);
    uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "folders/*", 6);
    uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notes", 3);
  }

  /**
   * Replaces the notelist container with a NoteListFragment for folder paramLong2. The note id
   * paramLong1 is passed only in three-pane mode and only when it is not -1, since only that
   * layout has a note view to show it; selection mode is likewise switched on only there.
   */
  private void showNoteList(long paramLong1, long paramLong2) {
    Bundle bundle = new Bundle();
    bundle.putBoolean("new_menu_option_visible", false);
    bundle.putLong("folder", paramLong2);
    if ((paramLong1 > -1L) && (this.hasNotePane)) {
      bundle.putLong("note", paramLong1);
    }
    NoteListFragment localNoteListFragment = new NoteListFragment();
    localNoteListFragment.setArguments(bundle);
    localNoteListFragment.setUseActivityViews(true);
    if (this.hasNotePane) {
      localNoteListFragment.setSelectionMode(true);
    }
    getSupportFragmentManager().beginTransaction().replace(R.id.notelist, localNoteListFragment).commit();
  }

  /**
   * Removes every fragment the manager holds, including ones restored after recreation, then adds
   * a fresh FolderListFragment. Multi-pane gets the saved folder and selection memory; single-pane
   * turns off the fragment's add menu.
   */
  private void showFolderList() {
    Bundle bundle = new Bundle();

    // remove existing fragments before adding new fragments
    FragmentManager fm = getSupportFragmentManager();
    List<Fragment> fragments = fm.getFragments();
    // Null entries in the list are skipped rather than removed.
    if (fragments != null && fragments.size() > 0) {
      FragmentTransaction ft = fm.beginTransaction();
      for (int i = 0; i < fragments.size(); i++) {
        Fragment f = fragments.get(i);
        if (f != null) {
          ft.remove(f);
        }
      }
      // The removal is committed before the replace below; both are queued and run in commit
      // order, so the new fragment is not removed.
      ft.commit();
    }

    if ((this.hasFolderPane) || (this.hasNotePane)) {
      long l = this.selectedFolder;
      FolderListFragment fragment = new FolderListFragment();
      // With no saved folder the "folder" argument is left out entirely.
      if (l != -1L)
      {
        bundle.putLong("folder", l);
      }
      fragment.setArguments(bundle);
      fragment.setDualPane(true);
      fragment.setRememberSelection(true);
      getSupportFragmentManager().beginTransaction().replace(R.id.folderlist, fragment).commit();
    }
    else
    {
      FolderListFragment fragment = new FolderListFragment();
      fragment.setArguments(bundle);
      fragment.setDualPane(true);
      fragment.setShowAddMenu(false);
      getSupportFragmentManager().beginTransaction().replace(R.id.folderlist, fragment).commit();
    }


  }

  /**
   * Handles the folder list becoming empty or non-empty. With no extra panes it does nothing,
   * since the single-pane layout has no header views to toggle.
   */
  @Override
  public void setEmptyState(boolean paramBoolean)
  {
    if ((!this.hasFolderPane) && (!this.hasNotePane))
      return;

    // true hides the toggle buttons and shows the welcome headline and body on a green background
    // with the status bar recolored; false hides both header texts and shows the toggles again.
    if (paramBoolean) {
      findViewById(R.id.togglelistButtonImageButton).setVisibility(View.GONE);

      if (this.hasNotePane) {
        findViewById(R.id.toggleNoteListButton).setVisibility(View.GONE);
      }

      TextView headerView = (TextView)findViewById(R.id.headerViewTextView);
      headerView.setText(getString(R.string.welcome_screen2_headline));
      headerView.setVisibility(View.VISIBLE);

      TextView textView = (TextView)findViewById(R.id.headerInfoTextView);
      textView.setText(getString(R.string.welcome_screen2_body));
      textView.setVisibility(View.VISIBLE);

      findViewById(R.id.mainlayout).setBackgroundColor(getResources().getColor(R.color.green));

      applyStatusBarColor(getPrimaryColor());
    } else {
      findViewById(R.id.headerViewTextView).setVisibility(View.GONE);
      findViewById(R.id.headerInfoTextView).setVisibility(View.GONE);

      findViewById(R.id.togglelistButtonImageButton).setVisibility(View.VISIBLE);
      if (this.hasNotePane)
        findViewById(R.id.toggleNoteListButton).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Acts only in multi-pane mode and only when paramBoolean is true, showing empty-folder texts;
   * background and status bar are left as they are.
   */
  @Override
  public void onEmptyStateChanged(boolean paramBoolean)
  {
    if ((!this.hasNotePane) && (!this.hasFolderPane))
      return;

    if (paramBoolean) {
      findViewById(R.id.togglelistButtonImageButton).setVisibility(View.GONE);

      if (this.hasNotePane) {
        findViewById(R.id.toggleNoteListButton).setVisibility(View.GONE);
      }

      TextView headerView = (TextView)findViewById(R.id.headerViewTextView);
      headerView.setText(getString(R.string.empty_folder_headline));
      headerView.setVisibility(View.VISIBLE);

      TextView textView = (TextView)findViewById(R.id.headerInfoTextView);
      textView.setText(getString(R.string.empty_folder_body));
      textView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Opens the drawer only when getDrawerLayout returns a layout.
   */
  public void onShowNavigationDrawer() {
    if (getDrawerLayout() != null) {
      openDrawer();
    }
  }

  @Override
  public void onFolderSelected(long paramLong)
  {
  }

  /**
   * Single-pane opens the folder's note list in its own activity and ignores -1. Multi-pane treats
   * -1 as no folder chosen and asks the folder fragment to select its first folder; a repeat of
   * the current folder does nothing.
   */
  @Override
  public void onFolderSelected2(long paramLong) {
    if ((!this.hasNotePane) && (!this.hasFolderPane)) {
      if (paramLong == -1L)
        return;
      ActivityLauncher.openNotelist(this, paramLong);
      return;
    }if ((paramLong != -1L) && (paramLong == this.currentFolderId))
      return;

    // Stored before the -1 substitution below, so after a -1 call currentFolderId stays -1 and a
    // later -1 call is handled again rather than skipped.
    this.currentFolderId = paramLong;
    if (paramLong == -1L) {
      FolderListFragment fragment = (FolderListFragment)getSupportFragmentManager().findFragmentById(R.id.folderlist);
      paramLong = fragment.selectFirstFolder();
    }

    // If selectFirstFolder also gave -1, the note list pane is hidden with INVISIBLE, so it keeps
    // its space in the layout.
    if (paramLong != -1L) {
      showNoteList(this.selectedNote, paramLong);
      this.selectedNote = -1L;
      findViewById(R.id.notelist).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.notelist).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Single-pane only: attaches a floating add button to the folder ListView, building it on the
   * first inflation and reattaching it to the new list on later ones. The STARTUP_SCREEN
   * preference, default "1", picks icon and action: "2" asks the folder fragment to add a folder,
   * any other value starts an INSERT activity for the folder content URI.
   */
  @Override
  public void onFolderListLayoutInflated(View view) {
    if ((!this.hasFolderPane) && (!this.hasNotePane)) {
      ListView listView = (ListView)view.findViewById(android.R.id.list);
      if (this.floatingButton == null) {
        String startupScreen = PreferenceManager.getDefaultSharedPreferences(this).getString("STARTUP_SCREEN", "1");
        if (startupScreen.equals("2")) {
          this.floatingButton = (EmptyStateHelper.create(this)
                  .setListView(listView).setColor(android.R.color.white)
                  .setIcon(R.drawable.add_button).setButtonId(R.id.createButtonImageButton)
                  .setOnClickListener(new View.OnClickListener()
                  {
                    @Override
                    public void onClick(View view) {
                      // The fragment is looked up at click time, so the click reaches whichever
                      // folder fragment is current; with none the click does nothing.
                      FragmentManager fm = getSupportFragmentManager();
                      FolderListFragment fragment = (FolderListFragment)fm.findFragmentById(R.id.folderlist);
                      if (fragment != null) {
                        fragment.addFolder();
                      }
                    }
                  }).build());
        } else {
          this.floatingButton = (EmptyStateHelper.create(this)
                  .setListView(listView).setColor(android.R.color.white)
                  .setIcon(R.drawable.add_file).setButtonId(R.id.createButtonImageButton)
                  .setOnClickListener(new View.OnClickListener()
                  {
                    @Override
                    public void onClick(View view) {
                      Intent i = new Intent("android.intent.action.INSERT", FolderUris.CONTENT_URI);
                      FolderListActivity.this.startActivity(i);
                    }
                  }).build());
        }
      }
      else {
        this.floatingButton.attachToList(listView);
      }
    }
  }

  @Override
  public void onHeaderClicked() {
  }

  @Override
  public void onFolderListRefreshed() {
  }

  @Override
  public void onNoteDeleted() {
  }

  @Override
  public void onNoteListLayoutInflated(View paramView) {
  }

  @Override
  public void onNoteMissing() {
  }

  /**
   * With the note pane, shows the note in detailviewFrame and ignores a repeat of the current
   * note. Without it (single- or two-pane), the note opens in its own activity and -1 is ignored.
   */
  @Override
  public void onNoteSelected(long paramLong) {
    if (this.hasNotePane) {
      if ((paramLong != -1L) && (paramLong == this.currentNoteId))
        return;

      // Stored before the -1 substitution, so a -1 call leaves currentNoteId at -1 and is not
      // skipped next time.
      this.currentNoteId = paramLong;
      if (paramLong == -1L) {
        NoteListFragment fragment = (NoteListFragment)getSupportFragmentManager().findFragmentById(R.id.notelist);
        paramLong = fragment.selectFirstNote();
      }

      // If selectFirstNote also gave -1, the note view fragment is removed and the frame hidden.
      if (paramLong > -1L) {
        Bundle localBundle = new Bundle();
        localBundle.putLong("note", paramLong);
        NoteViewFragment noteViewFragment = new NoteViewFragment();
        noteViewFragment.setArguments(localBundle);
        noteViewFragment.setShowActions(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.detailviewFrame, noteViewFragment).commit();
        findViewById(R.id.detailviewFrame).setVisibility(View.VISIBLE);
      } else {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.detailviewFrame);
        if (f != null) {
          getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
        findViewById(R.id.detailviewFrame).setVisibility(View.INVISIBLE);
      }
    } else {
      if (paramLong == -1L)
        return;
      ActivityLauncher.viewNote(this, paramLong);
    }
  }

  @Override
  public void onNotesChanged() {
  }

  /**
   * The saved ids are read before showFolderList so the new folder fragment gets the saved folder.
   */
  @Override
  protected void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    if (paramBundle != null) {
      this.selectedFolder = paramBundle.getLong("selected_folder", -1L);
      this.selectedNote = paramBundle.getLong("selected_note", -1L);
    }
    showFolderList();
  }
  
  /**
   * Inflates the menu and ties the search view to this component's searchable configuration.
   * Submitting a query clears focus, collapses the view and opens the search screen through
   * ActivityLauncher; text changes are consumed without action.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.folder_list_menu, menu);
    SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

    final MenuItem searchItem = menu.findItem(R.id.action_search);
    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
    if (searchView != null) {
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setIconifiedByDefault(true);
    }

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        searchView.setIconified(true);
        MenuItemCompat.collapseActionView(searchItem);
        ActivityLauncher.openSearch(FolderListActivity.this, query);
        return true;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        return true;
      }
    });
    
    // Both handlers return true so the item may expand and collapse.
    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;  // Return true to collapse action view
      }

      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;  // Return true to expand action view
      }
    });
    
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // The floating button is released before the superclass tears the activity down.
    if (this.floatingButton != null) {
      this.floatingButton.destroy();
    }
    super.onDestroy();
  }

  /**
   * Up finishes this screen unless the intent carries isRootActivity set to true, in which case
   * the superclass handles it.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    switch (paramMenuItem.getItemId()) {
      case android.R.id.home:
        Intent intent = getIntent();

        // do not call finish on root activity
        if ((intent.hasExtra("isRootActivity")) && (intent.getBooleanExtra("isRootActivity", false))) {
          return super.onOptionsItemSelected(paramMenuItem);
        }

        finish();
        return true;
      default:
        return super.onOptionsItemSelected(paramMenuItem);
    }
  }
  
  /**
   * While the drawer is open at the start edge, search and the sync item are hidden; the sync item
   * is also hidden whenever usesStartupScreen is false.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean hideMenus = false;
    DrawerLayout drawer = getDrawerLayout();

    if (drawer != null) {
      hideMenus = drawer.isDrawerOpen(GravityCompat.START);
    }
    menu.findItem(R.id.action_search).setVisible(!hideMenus);
    MenuItem startupscreenItem = menu.findItem(R.id.menu_sync);
    if (!usesStartupScreen()) {
      startupscreenItem.setVisible(false);
    }
    else {
      startupscreenItem.setVisible(!hideMenus);
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Runs after onCreate and reads the same keys again; the values only affect later calls such as
   * the next onFolderSelected2.
   */
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
    if (paramBundle != null) {
      this.selectedFolder = paramBundle.getLong("selected_folder", -1L);
      this.selectedNote = paramBundle.getLong("selected_note", -1L);
    }
  }

  /**
   * Single-pane styling gives the top panel the primary color and the toggle label the theme text
   * color and icon. Each resume also re-tints the create button with the current accent color and
   * shows the floating button, so changed theme colors take effect on return.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if ((!this.hasFolderPane) && (!this.hasNotePane)) {
      findViewById(R.id.top_panel).setBackgroundColor(getPrimaryColor());
      boolean useDarkTheme = hasFolderPane || hasNotePane;
      int textColor = ThemeColors.getThemeTextColor(this, useDarkTheme);
      TextView folderListTextView = (TextView)findViewById(R.id.togglelistTextView);
      folderListTextView.setTextColor(textColor);
      folderListTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
              ThemeColors.getThemeIcon(this, useDarkTheme), 0);
    }

    ImageButton createbutton = (ImageButton)findViewById(R.id.createButtonImageButton);
    if (createbutton != null) {
      createbutton.setBackgroundDrawable(EmptyStateHelper.createBackground(this, ThemeColors.getAccentColor(this)));
    }

    if (this.floatingButton != null)
      this.floatingButton.setVisibility(View.VISIBLE);
  }

  /**
   * Single-pane saves the ids as they were restored; multi-pane saves the ids currently shown, so
   * recreation brings back the same folder and note.
   */
  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if ((!this.hasFolderPane) && (!this.hasNotePane)) {
      paramBundle.putLong("selected_folder", this.selectedFolder);
      paramBundle.putLong("selected_note", this.selectedNote);
    } else {
      paramBundle.putLong("selected_folder", this.currentFolderId);
      paramBundle.putLong("selected_note", this.currentNoteId);
    }
  }

  /**
   * Pane mode comes from the inflated layout: detailviewFrame means three panes, else notelist
   * means two; with neither, both flags keep their false default. The drawer is set up only for a
   * root launch; otherwise the drawer pull view is removed from its parent.
   */
  @Override
  protected void setupMessageView()
  {
    setContentView(R.layout.activity_folder_list);
    if (findViewById(R.id.detailviewFrame) != null) {
      this.hasNotePane = true;
      this.hasFolderPane = false;
    }
    else if (findViewById(R.id.notelist) != null) {
      this.hasNotePane = false;
      this.hasFolderPane = true;
    }

    // setup drawer
    Intent intent = getIntent();
    if ((intent.hasExtra("isRootActivity")) && (intent.getBooleanExtra("isRootActivity", false))) {
      setupDrawer();
    } else {
      View drawerpullView = findViewById(R.id.sync_drawer_pull_view);
      if (drawerpullView != null) {
        ((ViewGroup) drawerpullView.getParent()).removeView(drawerpullView);
      }
    }

    super.setupMessageView();
  }

  /**
   * True only when STARTUP_SCREEN is "2"; an unset preference reads as "1", giving false.
   */
  @Override
  protected boolean usesStartupScreen()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String startupscreen = prefs.getString("STARTUP_SCREEN", "1");
    return startupscreen.equals("2");
  }

  /**
   * Paints the main layout with the named color, or ColorResolver's default for that name, then
   * passes the same name to applyThemeColor.
   */
  @Override
  public void setBackgroundColor2(String color)
  {
    View view = findViewById(R.id.mainlayout);
    view.setBackgroundColor(ColorResolver.getNamedColorOrDefault(this, color));

    applyThemeColor(color);
  }

  /**
   * The cast expects the view with id listScrollView to be a ChattyScrollView; a layout without
   * that id gives null.
   */
  @Override
  public ChattyScrollView getChattyScrollView() {
    return (ChattyScrollView) findViewById(R.id.listScrollView);
  }
}
