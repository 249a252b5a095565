package com.beldetor.qnotelistfree;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import contract.FolderUris;

/**
 * Displays the notes matching a search query, built on top of
 * NotelistActivity. This activity finishes when the search view is
 * collapsed.
 * 
 */
public class SearchActivity extends NotelistActivity {

	@Override
	protected void onSearchCollapsed() {
			super.onSearchCollapsed();
			finish();
	}

	@Override
	protected void onSearchSubmitted(String query) {
	    Intent intent = getIntent();
	    // -4 is the virtual search-results folder, whose title onResume sets.
	    final Uri DEFAULT_URI = ContentUris.withAppendedId(
                FolderUris.CONTENT_URI, -4);     
        intent.putExtra("searchkeywords", query);
        intent.setData(DEFAULT_URI);
        
        // Clearing the fragment forces showNoteList to rebuild it even though the folder id stays
        // -4, so the new keywords apply.
        noteListFragment = null;
        reloadNotes();
	}

    @Override
    protected void setEmptyViews(TextView emptyView, TextView emptyViewDetail) {
        emptyView.setText(R.string.no_notes_found_for_search);
        emptyViewDetail.setText(R.string.no_notes_found_for_search_detail);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		Toolbar toolbar = getToolbar();
		final Menu toolbarMenu = toolbar.getMenu();
		
		// The search view stays expanded, since collapsing it finishes this activity.
		toolbarMenu.findItem(R.id.menu_search_option).expandActionView();
		SearchView searchView = (SearchView) toolbarMenu.findItem(
				R.id.menu_search_option).getActionView();
		if (searchView != null && getIntent().getExtras() != null
				&& getIntent().hasExtra("searchkeywords")) {
			String query = getIntent().getExtras().getString(
					"searchkeywords");
			
			searchView.setQuery(query, false);
			searchView.setIconifiedByDefault(false);

			// hide the toolbar's image buttons on wide layouts
			if (isWideLayout()) {
				int childCount = toolbar.getChildCount();
				// loop through all child items
				for (int i = 0; i < childCount; ++i) {
					View v = toolbar.getChildAt(i);

					if (v instanceof ImageButton) {
						v.setVisibility(View.GONE);
					}
				}
			}
		}

		return true;
	}

}
