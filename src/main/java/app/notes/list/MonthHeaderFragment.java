/*
 * Shows the notes calendar with a month-and-year label above it, and sets how many grid rows the
 * calendar shows based on the host activity's layout width. The base class calls onCreateListView
 * to inflate the layout and wire the add button, and calls configureCalendar to size the grid.
 * onMonthSelected rewrites the label each time a month is picked. The layout checks cast the host
 * activity to HomeActivity, so this fragment must be hosted by that activity.
 */
package app.notes.list;

import app.notes.CalendarNoteListFragment;

import app.notes2.ActivityLauncher;

import calendarview.CalendarDates;
import calendarview.CalendarGridFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.home.HomeActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Calendar note list showing the selected month and year as a header.
 */
public class MonthHeaderFragment extends CalendarNoteListFragment {

    /**
     * Left empty so this fragment adds no options menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected boolean showDateLabel() {
        // True when the layout has no date label
        TextView dateLabel = (TextView) getView().findViewById(R.id.label_date);
        return dateLabel == null;
    }

    @Override
    protected View onCreateListView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The add button is optional in this layout; when it is missing, no click handler is
        // attached and the view is still returned.
        View view = inflater.inflate(R.layout.fragment_month_header, container, false);
        ImageButton addNoteButton = (ImageButton) view.findViewById(R.id.button_add_note);
        if (addNoteButton != null) {
            addNoteButton.setOnClickListener(addButtonClickListener);
        }
        return view;
    }

    @Override
    protected boolean hasCalendarView(View rootView) {
        // Always reports a calendar view, whatever the root view contains.
        return true;
    }

    @Override
    protected void onMonthSelected(int year, int month) {
        // Change month name according to selected month / year
        super.onMonthSelected(year, month);

        // The label is looked up on every selection, so layouts without it simply skip the text
        // update.
        TextView monthNameText = (TextView) getView().findViewById(R.id.label_date);
        if (monthNameText != null) {
            // Get Month name for month (one based #)
            Calendar monthCalendar = new GregorianCalendar();
            // The incoming month is one-based, while Calendar months are zero-based. For example,
            // month 3 becomes index 2, and the label reads the long month name, with only its
            // first letter upper-cased, followed by a space and the year.
            monthCalendar.set(year, month - 1, 1);
            String shortMonthName = monthCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            String yearNumber = String.valueOf(monthCalendar.get(Calendar.YEAR));
            // Upper-case the first char and lower-case the rest
            shortMonthName = shortMonthName.substring(0, 1).toUpperCase() + shortMonthName.substring(1).toLowerCase();
            monthNameText.setText(shortMonthName + " " + yearNumber);
            applyDefaultFont(monthNameText);
        }
    }

    @Override
    protected void configureCalendar(CalendarGridFragment calendarView) {
        super.configureCalendar(calendarView);

        // Narrow layouts get a single row. Its start date comes from CalendarDates.blockStart,
        // given today's day and the default locale's first day of the week.
        if (!((HomeActivity) getActivity()).isWideLayout() && !((HomeActivity) getActivity()).isExtraWideLayout()) {
            calendarView.setRowCount(1);

            Calendar timeCalendar = Calendar.getInstance();
            calendarView.setStartDate(CalendarDates.blockStart(1, CalendarDates.dayOf(timeCalendar.getTime()), timeCalendar.getFirstDayOfWeek()));
        } else {
            // Either wide or extra wide layout
            calendarView.setRowCount(6);

        }
    }

    /**
     * Built when the instance is created, so it already exists when onCreateListView attaches it.
     */
    View.OnClickListener addButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityLauncher.openCalendar(getActivity());
        }
    };
}
