package app.notes.list;

import app.notes.FolderListFragment;

import app.notes2.FolderQuery;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetor.qnotelistfree.R;

import java.util.List;
import java.util.Locale;

/**
 * Folder list with a header item on top.
 */
public class UndatedNotesFragment extends FolderListFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_folder;
    }

    @Override
    protected AsyncTask startQuery() {
        return FolderQuery.startRecentFolderTask(getActivity(), this);
    }

    @Override
    public void onFoldersLoaded(List folders) {
        // Without C0 false and getActivity() present, the list is passed on unchanged, since the steps below
        // need resources and the view.
        if (isDetached() || getActivity() == null) {
            super.onFoldersLoaded(folders);
            return;
        }
        String headerTitle = getString(R.string.undated);
        TextView titleText = (TextView) getView().findViewById(R.id.header_text);
        // Show the empty text when no folders were loaded
        if (folders.size() == 0) {
            // The format receives the header title, so the message names the section that is
            // empty.
            titleText.setText(String.format(getString(R.string.no_items_for_headline), headerTitle));
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // Header item
        FolderQuery.FolderItem dateHeader = new FolderQuery.FolderItem();
        dateHeader.setSelected(true);
        // Only the first character is upper-cased, with a fixed locale so the result does not
        // depend on the device language.
        dateHeader.setTitle2(headerTitle.substring(0, 1).toUpperCase(Locale.US) + headerTitle.substring(1));
        // Add as first item of the list
        folders.add(0, dateHeader);
        super.onFoldersLoaded(folders);
    }

    @Override
    protected View onCreateListView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_list, container, false);
        return view;
    }


}
