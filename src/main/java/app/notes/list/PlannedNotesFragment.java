/*
 * Lists notes in ascending planned-date order and adds header items to the list before handing it
 * to the base class. When nothing was loaded, a text view shows an empty message. A first header
 * is always added at the top. A second header goes before the first note whose planned date is at
 * or after the value from DateUtils.getTomorrowStartMillis.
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

import com.beldetor.library.DateUtils;
import com.beldetor.qnotelistfree.R;

import java.util.List;
import java.util.Locale;

/**
 * Fragment for listing notes sorted by planned date
 */
public class PlannedNotesFragment extends NoteListFragment {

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
        // Sorting by ascending planned date lets the loop below place a single divider, because
        // all later notes fall on the same side of it.
        return "notes.planned_date ASC";
    }

    @Override
    public void onNotesLoaded(List notes) {
        // Resources and the view are only available while attached, so in that case the list is
        // passed on without headers or empty text.
        if (isDetached() || getActivity() == null) {
            super.onNotesLoaded(notes);
            return;
        }
        String headerTitle = getString(R.string.plannednotes);
        TextView titleText = (TextView) getView().findViewById(R.id.header_text);
        // Show the empty text when no notes were loaded
        if (notes.size() == 0) {
            titleText.setText(String.format(getString(R.string.no_items_for_headline), getString(R.string.no_notes_planned)));
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }

        // Header item
        NoteHelper.Note dateHeader = new NoteHelper.Note();
        dateHeader.setHeader(true);
        // The title's first letter is upper-cased using US rules, and the rest is kept as it is.
        dateHeader.setTitle(headerTitle.substring(0, 1).toUpperCase(Locale.US) + headerTitle.substring(1));
        // Add as first item of the list
        notes.add(0, dateHeader);

        // Insert a second header before the first note planned at or after todayStart
        long todayStart = DateUtils.getTomorrowStartMillis();
        // The loop starts at 1 because index 0 is now the header. For example, [A due today, B due
        // later] becomes [H, A, B]. At i=2, B matches, giving [H, A, H2, B]. An empty list gets
        // only H.
        for (int i = 1; i < notes.size(); i++) {
            NoteHelper.Note noteItem = (NoteHelper.Note) notes.get(i);
            if (!noteItem.isHeader() && noteItem.getPlannedDate() >= todayStart) {
                String titl = getString(R.string.notes_planned_due);
                NoteHelper.Note dateOdHeader = new NoteHelper.Note();
                dateOdHeader.setHeader(true);
                dateOdHeader.setTitle(titl.substring(0, 1).toUpperCase(Locale.US) + titl.substring(1));
                // Add header
                notes.add(i, dateOdHeader);
                // Insert only once
                break;
            }
        }

        // The notes list must accept insertions, because headers are added to it in place.
        super.onNotesLoaded(notes);
    }

    @Override
    protected View onCreateListView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_list, container, false);
        return view;
    }
}
