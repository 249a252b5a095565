package com.beldetor.qnotelistfree;

import app.notes.NoteListFragment;
import app.notes.NoteViewFragment;

import app.notes2.ActivityLauncher;
import app.notes2.ColorThemes;
import app.notes2.DisplaySettings;
import app.notes2.FolderQuery;
import app.notes2.NoteHelper;

import app.adapter.SelectableListAdapter;
import contract.FolderUris;
import app.helper.EmptyStateHelper;
import app.theme.ThemeColors;

import com.beldetor.library.ColorResolver;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.beldetor.library.ChattyScrollView;

import java.util.Date;
import java.util.List;

/**
 * Displays the notes of a folder.
 * 
 */
public class NotelistActivity extends FolderDrawerActivity
        implements NoteListFragment.Callbacks, NoteViewFragment.NoteViewCallbacks {
	/**
	 * Rebuilt by showNoteList whenever the folder in the intent URI differs from this fragment's
	 * "folder" argument; SearchActivity also clears it to force a rebuild.
	 */
	protected NoteListFragment noteListFragment;
	/**
	 * Matches only the two URI shapes registered below; anything else yields NO_MATCH.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	private Spinner folderSpinner;
	private FolderSpinnerAdapter folderAdapter;
	private List folders = null;
	private int folderId = 0;
	/**
	 * Set in onPause and cleared in onResume; while set, spinner selection events are ignored so a
	 * restored selection does not reload the list.
	 */
	boolean paused = false;
	private SearchView searchView = null;
	private MenuItem searchMenuItem = null;
	/**
	 * -1 means no note is selected; it is saved and restored only in two-pane mode.
	 */
	private long noteId = -1;
	private EmptyStateHelper overlayHelper = null;

	static {
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider",
				"folders/#", 6);
		uriMatcher.addURI("com.beldetor.qnotelistfree.provider.DataProvider", "notes",
				3);
	}

	private boolean twoPane;

    /**
     * Prefers the toolbar_actionbar view and falls back to the plain toolbar id, so both layouts
     * work.
     */
    protected Toolbar getToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }

	@Override
	public void onNoteListLayoutInflated(View noteListFragmentView) {
		ListView listView = (ListView) noteListFragmentView
				.findViewById(android.R.id.list);
		// The helper is built once; a later inflation only moves it to the new ListView so the
		// floating button is not created twice.
		if (overlayHelper == null) {
		    // create new helper for current listView
            overlayHelper = EmptyStateHelper.create(this)
                    .setListView(listView)
                    .setColor(android.R.color.white)
                    .setIcon(
                    R.drawable.selectable_background_material_primary)
                    .setButtonId(R.id.floating_action_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The fragment is looked up at click time because the list fragment is
                            // replaced on every folder change.
                            NoteListFragment fragment2 =
                                    (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.list);
                            if (fragment2 != null) {
                                fragment2.createNote();
                            }
                        }
                    })
                    .build();
        } else {
		    // update listView
            overlayHelper.attachToList(listView);
        }
	}

	@Override
	public void onEmptyStateChanged(boolean isFolderEmpty) {
        // Skips view updates once the activity is finishing, as the views may already be torn
        // down.
        if(isFinishing()) {
            return;
        }
		TextView emptyView = (TextView) findViewById(R.id.empty);
		TextView emptyViewDetail = (TextView) findViewById(R.id.empty_detail);
		if (isFolderEmpty) {
			// Folder -2 closes the screen when it becomes empty and shows a toast; empty-state
			// views are not shown for it.
			if (folderId == -2) {
				finish();
				Toast.makeText(this, R.string.all_notifications_dismissed,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (twoPane) {
				View toolbarDummy = findViewById(R.id.toolbar_dummy);
				toolbarDummy.setVisibility(View.GONE);
			}

			setEmptyViews(emptyView, emptyViewDetail);

			emptyView.setVisibility(View.VISIBLE);
			emptyViewDetail.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			emptyViewDetail.setVisibility(View.GONE);

			// Folder -5 keeps the dummy toolbar hidden, matching the -5 case in onResume.
			if (twoPane && folderId != -5) {
				findViewById(R.id.toolbar_dummy)
						.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
    public void onNotesChanged() {
        // if something was changed in the current list the folders may have
        // changed as well->notify spinnerAdapter
        // skip if activity is to be removed
        if (!isFinishing() && folderId >= 0)
            try {
                setupFolderSpinner();
            } catch (SelectableListAdapter.NoSelectionException e) {
                Toast.makeText(this, getString(R.string.folder_no_such_msg),
						Toast.LENGTH_SHORT).show();
				finish();
            }
    }

	/**
	 * Setup spinner for selection of folder.
	 * 
	 * @throws SelectableListAdapter.NoSelectionException if no folder exists
	 */
	private void setupFolderSpinner() throws SelectableListAdapter.NoSelectionException {

		// set empty title
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");
        Toolbar toolbar = getToolbar();
        toolbar.setTitle("");

		// get available folders
		FolderQuery folderQuery = new FolderQuery(this);
		// With search keywords the folder list is loaded through the keyword filter, so the
		// spinner lists the matching folders.
		if (getIntent().hasExtra("searchkeywords")) {
			folders = folderQuery.getFolders(this,
					false,
					true,
					true, null, true, getIntent().getExtras().getString(
							"searchkeywords"));
		} else {
			folders = folderQuery.getFolders(this, false,
					true,
					true, null, false, "");
		}

		// no folder to select
		if (folders.size() == 0) {
			throw new SelectableListAdapter.NoSelectionException();
		}

		folderAdapter = new FolderSpinnerAdapter(this,
                R.layout.spinner_item_selected, R.layout.spinner_item_list, folders);

		// The spinner view is inflated and added to the toolbar only once; later calls swap in the
		// new adapter.
		if (folderSpinner != null) {
            folderSpinner.setAdapter(folderAdapter);
		} else {
            LayoutInflater inflater = (LayoutInflater) toolbar.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View spinnerView = inflater.inflate(
                    R.layout.spinner_toolbar, null/* Root */);
            folderSpinner = (Spinner) (spinnerView
                    .findViewById(R.id.folderSpinner));
            folderSpinner.setAdapter(folderAdapter);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_SHOW_CUSTOM);

            // respond to selection in spinner
            folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long selectedId) {
                    if (paused)
                        return;

                    // The spinner item id is the folder id; changing it rewrites the intent URI,
                    // which showNoteList parses in order to rebuild the list.
                    folderId = Math.round(selectedId);

                    Uri newIntentData = ContentUris.withAppendedId(
                            FolderUris.CONTENT_URI, folderId);
                    getIntent().setData(newIntentData);
                    reloadNotes();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            toolbar.addView(spinnerView);
        }

		// select proper position in spinner dropdown
		int selectionPosition = AdapterView.INVALID_POSITION;
		// The loop stops at the first position whose item id equals folderId.
		for (int i = 0; selectionPosition == AdapterView.INVALID_POSITION
				&& i < folderAdapter.getCount(); i++) {
			if (folderAdapter.getItemId(i) == folderId) {
				selectionPosition = i;
			}
		}
		// If the current folder is not in the list, the first folder is selected and folderId is
		// updated to match, so the header and list agree.
		if (selectionPosition == AdapterView.INVALID_POSITION) {

			// folder probably was deleted,
			// select first folder in spinner
			folderId = Math.round(folderAdapter.getItemId(0));
            selectionPosition = 0;
		}
		folderSpinner.setSelection(selectionPosition);
	}

	private boolean hasFolderFilter() {
		// Any folder except TRASH counts as filtered and shows note actions in the detail pane.
		return folderId != NoteHelper.TRASH;
	}


	private void hideFloatingButton() {
		View floatingButton = findViewById(R.id.floating_action_button);
		floatingButton.setVisibility(View.GONE);
		// Detaching before clearing stops the overlay from staying bound to the list while the
		// button is hidden.
		if (overlayHelper != null) {
		    overlayHelper.attachToList(null);
		    overlayHelper = null;
        }
	}

	@Override
	public void onFolderSelected(long folderId) {
	}

	@Override
	public void onNoteSelected(long noteId) {

		if (twoPane) {
			// ignore re-selection of the displayed note
			if (noteId != -1 && noteId == this.noteId)
				return;

			this.noteId = noteId;
			// A -1 request asks the list to pick its first note; the stored noteId stays -1, so
			// the next selection is not treated as a repeat.
			if (noteId == -1) {
				noteId = ((NoteListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.list)).selectFirstNote();
			}

			Intent intent = getIntent();
			Uri newIntentData = ContentUris.withAppendedId(
					FolderUris.CONTENT_URI, folderId);
			intent.setData(newIntentData);
			intent.putExtra("note", noteId);
			// When no note is available the detail fragment is removed and placeholders are shown
			// instead.
			if (noteId > -1) {
				Bundle arguments = new Bundle();
				arguments.putLong("note", noteId);
				NoteViewFragment fragment = new NoteViewFragment();
				fragment.setArguments(arguments);
				fragment.setShowActions(hasFolderFilter());
				getSupportFragmentManager().beginTransaction().replace(R.id.note_fragment, fragment)
						.commit();
				findViewById(R.id.no_note_selected).setVisibility(View.GONE);
				findViewById(R.id.no_note_selected_detail).setVisibility(View.GONE);
				findViewById(R.id.note_fragment).setVisibility(View.VISIBLE);
			} else {
				NoteViewFragment fragment2 = (NoteViewFragment) getSupportFragmentManager().findFragmentById(R.id.note_fragment);
				if (fragment2 != null) {
                    // The callbacks are cleared before removal so the removed fragment calls back
                    // no more.
                    fragment2.setCallbacks(null);
					getSupportFragmentManager().beginTransaction().remove(fragment2)
							.commit();
				}
				findViewById(R.id.note_fragment).setVisibility(View.INVISIBLE);
				findViewById(R.id.no_note_selected).setVisibility(View.VISIBLE);
				findViewById(R.id.no_note_selected_detail).setVisibility(View.VISIBLE);
                setBackgroundColor2("");
			}
		} else {
			if (noteId == -1)
				return;
			// Trash and HIGH_PRIORITY_UNUSED always open the viewer, ignoring the tap-note
			// setting.
			if (folderId == NoteHelper.TRASH
					|| folderId == NoteHelper.HIGH_PRIORITY_UNUSED)
				ActivityLauncher.viewNote(this, noteId);
			else {

				switch (DisplaySettings.readTapNoteBehavior(this)) {
				case VIEW:
					ActivityLauncher.viewNote(this, noteId);
					break;
				case EDIT:
					ActivityLauncher.openEditNote(this, noteId, true);
					break;
				// ASK opens the viewer, the same as VIEW.
				case ASK:
					ActivityLauncher.viewNote(this, noteId);
					break;
				default:
					break;
				}
			}
		}
	}

    @Override
    public void onNoteDeleted() {
    }

    @Override
    public void onNoteMissing() {
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int listScrollIndex = 0;
		int listScrollPosition = 0;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("note")) {
				noteId = savedInstanceState.getLong("note");
			}
			if (savedInstanceState.containsKey("list_scroll_index")) {
				listScrollIndex = savedInstanceState.getInt("list_scroll_index");
			}
			if (savedInstanceState.containsKey("list_scroll_position")) {
				listScrollPosition = savedInstanceState.getInt("list_scroll_position");
			}
		}
        // Restores the list scroll position saved by onSaveInstanceState.
        showNoteList(listScrollIndex, listScrollPosition);


    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Reads the note before super runs, so that fragment restoration already sees the selected
        // note.
        if (state.containsKey("note")) {
            noteId = state.getLong("note");
        }
        super.onRestoreInstanceState(state);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (twoPane) {
			outState.putLong("note", noteId);
		}
		if (noteListFragment != null) {
			outState.putInt("list_scroll_index", noteListFragment.getFirstVisiblePosition2());
			outState.putInt("list_scroll_position", noteListFragment.getListScrollOffset());
		}
		super.onSaveInstanceState(outState);
	}

	protected void reloadNotes() {
        showNoteList(0, 0);
	}

	protected void showNoteList(final int listScrollIndex, final int listScrollPosition) {
        // The fragment is rebuilt only when none exists or its "folder" argument differs from
        // folderId.
        if (noteListFragment == null || noteListFragment.getArguments().getLong("folder") != folderId) {

            // remove outdated fragments first
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            // Every fragment is removed first, including the detail pane, so no stale fragment
            // outlives the folder change.
            if (fragments != null && fragments.size() > 0) {
                FragmentTransaction tra = fm.beginTransaction();
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fr = fragments.get(i);
                    if (fr != null)
                        tra.remove(fr);
                }
                tra.commit();
            }

            noteListFragment = new NoteListFragment();
            Bundle arguments = new Bundle();

            Intent intent = getIntent();
            // extract folder id from intent
            Uri ceuri = intent.getData();
            // The intent must carry a folder URI; the id is read from its second path segment, so
            // "folders/7" gives 7.
            if (ceuri == null) {
                throw new AssertionError();
            }
            List<String> seg = ceuri.getPathSegments();
            // This local value shadows the field, and the field is not updated here.
            int folderId = Integer.parseInt(seg.get(1));

            if (intent.getExtras() != null
                    && intent.hasExtra("searchkeywords")) {
                arguments.putString(
                        "searchkeywords",
                        intent.getExtras().getString(
                                "searchkeywords"));
            }
            if (intent.hasExtra("dateselected")) {
                arguments.putLong(
                        "dateselected",
                        intent.getExtras().getLong("dateselected"));
            }
            arguments.putLong("folder", folderId);

            if (noteId > -1 && twoPane) {
                arguments.putLong("note", noteId);
            }
            // Scroll arguments are passed only when not both zero, so a reload starts at the top.
            if (listScrollIndex != 0 || listScrollPosition != 0) {
                // remember list scroll position
                arguments.putInt("list_scroll_index", listScrollIndex);
                arguments.putInt("list_scroll_position", listScrollPosition);
            }
            if (!twoPane) {
                arguments.putBoolean("new_menu_option_visible", false);
            }
            noteListFragment.setArguments(arguments);

            noteListFragment.setUseActivityViews(true);
            if (twoPane) {
                noteListFragment.setSelectionMode(true);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.list, noteListFragment).commit();
        }
    }

	@Override
	public ChattyScrollView getChattyScrollView() {
		return (ChattyScrollView) findViewById(R.id.scrollview);
	}

	private class FolderSpinnerAdapter extends SelectableListAdapter {

		public FolderSpinnerAdapter(Context context, int textViewResId,
                                    int dropDownViewResId, List objects) {
			super(context, textViewResId, dropDownViewResId, objects);
		}

		@Override
		protected LayoutInflater createInflater() {
			return getLayoutInflater();
		}

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            applyFonts(view);
            return view;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            applyFonts(view);
            return view;
        }
	}

	/**
	 * The list fragment handles toolbar items first; unhandled items fall through to the activity.
	 */
	private Toolbar.OnMenuItemClickListener toolbarMenuListener
            = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            NoteListFragment f = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.list);
            boolean result = false;
            if (f!= null) {
                result = f.onOptionsItemSelected(item);
            }
            if (!result ) {
                result = onOptionsItemSelected(item);
            }
            return result;
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Toolbar toolbar = getToolbar();
        // The menu is cleared first because this runs again on every invalidation and items would
        // otherwise pile up.
        toolbar.getMenu().clear();
		toolbar.setOnMenuItemClickListener(toolbarMenuListener);
        NoteListFragment f = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.list);
        if (f!= null) {
            f.inflateToolbarMenu(toolbar);
        }

        toolbar.inflateMenu(R.menu.generic_activity);

		// retrieve menu of expanded toolbar
		Menu toolbarMenu = toolbar.getMenu();

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		if (searchManager == null) {
			// Search setup depends on the system search service.
			throw new AssertionError();
		}

		searchView = (SearchView) toolbarMenu.findItem(
				R.id.menu_search_option).getActionView();

		if (searchView != null) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
		}

		SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query2) {
				onSearchSubmitted(query2);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		};
		// searchView is used without a null check here, so the menu item must supply an action
		// view.
		searchView.setOnQueryTextListener(onQueryTextListener);

		MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(final MenuItem item) {
				onSearchCollapsed();
				// Restores the title after the search view collapses.
				setTitle(getTitleText());
				
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(final MenuItem item) {
				return true;
			}
		};
		searchMenuItem = toolbarMenu.findItem(R.id.menu_search_option);
		searchMenuItem.setOnActionExpandListener(onActionExpandListener);

		return super.onCreateOptionsMenu(menu);
	}

	protected void onSearchCollapsed() {
	}

	protected void onSearchSubmitted(String query) {
		searchView.clearFocus();
		searchView.setIconified(true);
		searchMenuItem.collapseActionView();
		ActivityLauncher.openSearch(this, query);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The root activity leaves Up to the superclass, which may open the drawer; other
            // screens just finish.
            if (getIntent().hasExtra("isRootActivity")
                    && getIntent().getBooleanExtra(
                    "isRootActivity", false)) {
                return super.onOptionsItemSelected(item);
            }
            finish();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
        if (overlayHelper != null) {
            overlayHelper.destroy();
        }
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        Toolbar toolbar = getToolbar();
		
		// adjust visibility of menu items depending on current state
        NoteListFragment f = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.list);
        if (f!= null) {
            f.updateMenuVisibility(toolbar);
        }

		Menu toolbarMenu = toolbar.getMenu();
		final DrawerLayout drawerLayout = getDrawerLayout();
		boolean isDrawerOpen = false;
		if (drawerLayout != null) {
			isDrawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
		}
        // The id comes from the intent URI, as in showNoteList, so a URI without two segments
        // throws here.
        final long folderId = Long.parseLong(getIntent().getData().getPathSegments().get(1));
		if (folderId == -2) {
			toolbarMenu.findItem(R.id.menu_search_option).setVisible(false);
		} else {
			toolbarMenu.findItem(R.id.menu_search_option).setVisible(!isDrawerOpen);
		}

		toolbarMenu.findItem(R.id.menu_spacebutton).setVisible(false);

		// Also prepares the toolbar menu when it differs from the system menu. The nested call
		// gets a menu that differs from the toolbar menu, so it does not recurse again.
		if (toolbar.getMenu() != null &&
                toolbar.getMenu() != menu) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// set colors and fonts
		if (!twoPane) {
            // customize toolbar color to match primary color chosen in settings
            View toolbarDummyView = findViewById(R.id.toolbar_dummy);
            toolbarDummyView.setBackgroundColor(getPrimaryColor());

            int textColor = ThemeColors.getThemeTextColor(this, twoPane);

            TextView noteTitle = (TextView) findViewById(R.id.note_title);
            TextView infoTextView = (TextView) findViewById(R.id.noteInfo);
            infoTextView.setTextColor(textColor);
            noteTitle.setTextColor(textColor);
            noteTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, ThemeColors
                    .getThemeIconAlt(this, twoPane), 0);
		}
		paused = false;

		// set theme color to floating action button
		ImageButton floatingActionButton = (ImageButton) findViewById(R.id.floating_action_button);
		if (floatingActionButton != null) {
			floatingActionButton.setBackgroundDrawable(
					EmptyStateHelper.createButtonBackground(this, ThemeColors.getThemeTint(this)));

		}

        if (overlayHelper != null) {
            overlayHelper.setVisibility(View.VISIBLE);
        }

		// folderId is refreshed from the intent on each resume, so a change made while paused
		// still applies.
		folderId = Integer.parseInt(getIntent().getData().getPathSegments()
                .get(1));
		// no new note button in trash
		if (folderId == NoteHelper.TRASH) {
			hideFloatingButton();
		}

		// fill header
		if (folderId >= 0) {
			try {
				setupFolderSpinner();
			} catch (SelectableListAdapter.NoSelectionException e) {
				Toast.makeText(this, getString(R.string.folder_no_such_msg),
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else {
            // toolbar title
			getSupportActionBar().setTitle("");

            Toolbar toolbar = getToolbar();

			// get title for virtual folders
			switch (folderId) {
			case -5:
				toolbar.setTitle(getString(R.string.title_inbox));
				findViewById(R.id.toolbar_dummy).setVisibility(View.GONE);
				break;
			case -2:
				toolbar.setTitle(getString(R.string.title_trash));
				break;
			case -3:
				toolbar.setTitle(getString(R.string.title_recent_notes));
				break;
			case -4:
				toolbar.setTitle(getString(R.string.title_search_results));
				break;
			case -6:
				// Folder -6 shows the selected date as its title and keeps no title when the extra
				// is missing.
				Intent intent = getIntent();
				if (intent.getExtras() != null
						&& intent.hasExtra("dateselected")) {
					Date date = new Date(intent.getExtras().getLong(
							"dateselected"));
					toolbar.setTitle(DateFormat.getDateFormat(this).format(
                            date));
				}
				break;
			}
		}
	}

    /**
     * Hook for subclasses to fill the empty state views.
     * @param emptyView view for empty state title
     * @param emptyViewDetail view for expanded/detailed empty state message
     */
    protected void setEmptyViews(TextView emptyView, TextView emptyViewDetail) {

    }

    @Override
    protected void setThemeColor(int themeColor) {
        super.setThemeColor(themeColor);
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar_layout);
        if(toolbar != null) {
            toolbar.setBackgroundColor(themeColor);
        }
        Toolbar customToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (customToolbar != null) {
            customToolbar.setBackgroundColor(themeColor);
        }
    }

    @Override
    public void setBackgroundColor2(String colorTag) {
        View customContainer = (RelativeLayout) findViewById(R.id.custom_container);
        if (customContainer != null) {
            // Setting a background resource can replace the view's padding, so it is saved first
            // and restored afterwards.
            int paddingBottom = customContainer.getPaddingBottom();
            int paddingLeft = customContainer.getPaddingLeft();
            int paddingRight = customContainer.getPaddingRight();
            int paddingTop = customContainer.getPaddingTop();
            customContainer.setBackgroundResource(ColorThemes
                    .getThemeDrawableId(colorTag));
            customContainer.setPadding(paddingLeft, paddingTop, paddingRight,
                    paddingBottom);

        } else {
            findViewById(R.id.background_view).setBackgroundColor(
                    ColorResolver.getNamedColorOrDefault(this, colorTag));
        }

        applyThemeColor(colorTag);
    }

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_notelist_drawer_root);
        // Two-pane mode is detected by whether the layout has a detail container.
        twoPane = findViewById(R.id.note_fragment) != null;

        if (getIntent().hasExtra("isRootActivity")
                && getIntent().getBooleanExtra("isRootActivity",
                false)) {
            setupDrawer();
        } else {
            // Non-root screens remove the drawer view from the hierarchy altogether.
            View drawer = findViewById(R.id.drawer_container);
            if (drawer != null) {
                ViewGroup drawerParent = (ViewGroup) drawer.getParent();
                drawerParent.removeView(drawer);
            }
        }

        super.setupMessageView();
    }
}
