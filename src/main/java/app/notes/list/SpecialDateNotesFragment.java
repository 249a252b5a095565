/*
 * Lists notes for the special folder ids -7, -8 and -9, with a sort order and header title chosen
 * for each id. getSortOrderClause picks the ordering: -7 by edit date, newest first, and -8 by
 * planned date, soonest first. Every other id uses the base class ordering. onNotesLoaded shows an
 * empty message when needed, puts the id's header on top, and passes the list to the base class.
 */
package app.notes.list;

import app.notes.NoteListFragment;

import app.notes2.NoteHelper;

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
 * Note list for the special folder ids -7, -8 and -9, with a header item
 * naming the selection.
 */
public class SpecialDateNotesFragment extends NoteListFragment {

    /**
     * Left empty so this fragment adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_note_list_undated;
    }

    @Override
    protected String getSortOrderClause() {
        // Id -9 has no clause of its own and falls through to the base class ordering.
        if (folderId == -7L) {
            return "notes.note_edited_dated DESC";
        } else if (folderId == -8L) {
            return "notes.planned_date ASC";
        } else {
            // Leave it as is
            return super.getSortOrderClause();
        }
    }

    @Override
    public void onNotesLoaded(List notes) {
        // Without an activity, getString and getView cannot be used, so the list goes to the base
        // class untouched.
        if (isDetached() || getActivity() == null) {
            super.onNotesLoaded(notes);
            return;
        }
        // Set header (according to selected link)
        String headerTitle = "";
        // For any other folder id, the title stays empty, the empty message is formatted with an
        // empty name, and no header item is added below.
        if (folderId == -7L) {
            headerTitle = getString(R.string.undated_today);
        } else if (folderId == -8L) {
            headerTitle = getString(R.string.undated_tomorrow);
        } else if (folderId == -9L) {
            headerTitle = getString(R.string.undated_week);
        }
        TextView titleText = (TextView) getView().findViewById(R.id.header_text);
        // Show the empty text when no notes were loaded
        if (notes.size() == 0) {
            titleText.setText(String.format(getString(R.string.no_items_for_headline), headerTitle));
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // Header item
        if (folderId == -7L
                || folderId == -8L
                || folderId == -9L) {
            // A header is built only when the id matched one of the three titles above.
            NoteHelper.Note dateHeader = new NoteHelper.Note();
            dateHeader.setHeader(true);
            dateHeader.setTitle(headerTitle.substring(0, 1).toUpperCase(Locale.US) + headerTitle.substring(1));
            // Add as first item of the list
            notes.add(0, dateHeader);
        }
        super.onNotesLoaded(notes);
    }

    @Override
    protected View onCreateListView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_list, container, false);
        return view;
    }
}
