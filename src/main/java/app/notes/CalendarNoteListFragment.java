/*
 * Extends the note list with a month calendar, hosted as a child fragment and kept in step with
 * the list through the selectedYear and selectedMonth fields. onCreate seeds those fields from the
 * arguments or from today. onViewCreated finds or adds the calendar and configures it. Every month
 * change or list load then refreshes the day markers by querying the notes planned within the
 * visible six-week block. A day tap stores the day in the arguments under dateselected and reloads
 * the list.
 */
package app.notes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldetor.qnotelistfree.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.notes2.NoteHelper;

import calendarview.CalendarDates;
import calendarview.CalendarGridFragment;
import datetime.CalendarDay;

/**
 * Note list under a month calendar: a tap on a day lists that day's notes, paging changes the
 * month and tells the host (OnMonthChangedListener).
 */
public class CalendarNoteListFragment extends NoteListFragment {

    public interface OnMonthChangedListener {
        void onMonthChanged(int year, int month);
    }

    /**
     * Set only when the hosting activity implements the interface; otherwise it stays null and
     * month changes are not reported.
     */
    private OnMonthChangedListener monthListener;
    /**
     * Null until onViewCreated finds a calendar container; loadPlannedDays does nothing while it
     * is null.
     */
    private CalendarGridFragment calendarView;
    private int selectedYear;
    private int selectedMonth;

    public int getSelectedYear() {
        return selectedYear;
    }

    /** One-based month. */
    public int getSelectedMonth() {
        return selectedMonth;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof OnMonthChangedListener)
            monthListener = (OnMonthChangedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Calendar now = Calendar.getInstance();
        Bundle args = getArguments();
        // getArguments must not be null here. Missing keys fall back to the current year and to
        // Calendar.MONTH plus one, because Calendar months start at zero (March gives 3).
        selectedYear = args.getInt("calendar_selected_year", now.get(Calendar.YEAR));
        selectedMonth = args.getInt("calendar_selected_month", now.get(Calendar.MONTH) + 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The argument defaults to true, so the new-note menu is added unless a caller turns it
        // off.
        if (getArguments().getBoolean("new_menu_option_visible", true))
            inflater.inflate(R.menu.calendar_note_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_note) {
            createNote();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View onCreateListView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_calendar_note_list, container, false);
        // callbacks comes from NoteListFragment and may be null; the inflated layout is handed to
        // it before it is returned.
        if (callbacks != null)
            callbacks.onNoteListLayoutInflated(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Layouts without a calendar_container show only the list, and calendarView then stays
        // null.
        if (!hasCalendarView(view))
            return;
        // After a configuration change the child fragment manager already holds the calendar, so
        // it is reused instead of adding a second one. commitNow attaches a new one synchronously,
        // before it is configured.
        CalendarGridFragment calendarView = (CalendarGridFragment) getChildFragmentManager().findFragmentById(R.id.calendar_container);
        if (calendarView == null) {
            calendarView = new CalendarGridFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.calendar_container, calendarView).commitNow();
        }
        configureCalendar(calendarView);
        this.calendarView = calendarView;
        // Reports the initial month to the host and loads the day markers, now that calendarView
        // is set.
        onMonthSelected(selectedYear, selectedMonth);
    }

    /** Whether the calendar shows its own month title. */
    protected boolean showDateLabel() {
        return true;
    }

    protected boolean hasCalendarView(View rootView) {
        return rootView.findViewById(R.id.calendar_container) != null;
    }

    /**
     * Also the path for calendar paging, through the listener set in configureCalendar; month is
     * one-based.
     */
    protected void onMonthSelected(int year, int month) {
        selectedYear = year;
        selectedMonth = month;
        if (monthListener != null)
            monthListener.onMonthChanged(year, month);
        loadPlannedDays();
    }

    @Override
    public void onNotesLoaded(List result) {
        // Markers are reloaded after every list load, so they refresh whenever the list does.
        super.onNotesLoaded(result);
        loadPlannedDays();
    }

    /** Marks the days of the shown month block that hold planned notes (a dot per note, up to three). */
    private void loadPlannedDays() {
        // getActivity is null once the fragment is detached, and the query needs it as a context.
        if (calendarView == null || getActivity() == null)
            return;
        // The range starts at the day blockStart gives for the 1st of the month and the locale's
        // first weekday, and spans 42 days (six weeks). The end is one millisecond before day 43
        // because NoteHelper's date filter is inclusive at both ends, so the range stops exactly
        // at the last shown day.
        CalendarDay start = CalendarDates.blockStart(6, new CalendarDay(selectedYear, selectedMonth, 1),
                Calendar.getInstance().getFirstDayOfWeek());
        // DATE_RANGE with no sort order, an empty keyword and hideCompleted false: every
        // non-deleted live note planned in the range, completed ones included.
        NoteHelper.loadNotes(getActivity(), NoteHelper.DATE_RANGE, null, "", start.toCalendar().getTimeInMillis(),
                start.plusDays(42).toCalendar().getTimeInMillis() - 1, false, new NoteHelper.NotesLoadedListener() {
                    @Override
                    public void onNotesLoaded(List notes) {
                        // Maps each CalendarDay to the colour ints of its notes, in query order; a
                        // note with no colour adds 0.
                        HashMap days = new HashMap();
                        for (Object item : notes) {
                            NoteHelper.Note note = (NoteHelper.Note) item;
                            // A fresh Calendar per note converts the planned millis into a day in
                            // the default time zone.
                            Calendar planned = Calendar.getInstance();
                            planned.setTimeInMillis(note.getPlannedDate());
                            CalendarDay day = CalendarDay.from(planned);
                            if (!days.containsKey(day))
                                days.put(day, new ArrayList());
                            ((List) days.get(day)).add(note.getColor());
                        }
                        HashMap extraData = new HashMap();
                        extraData.put("_eventColorForDateTimeMap", days);
                        // Runs in the task's onPostExecute on the main thread, so calendarView is
                        // only touched there.
                        calendarView.setExtraData(extraData);
                    }
                });
    }

    protected void configureCalendar(CalendarGridFragment calendarView) {
        calendarView.setMonth(selectedYear, selectedMonth);
        calendarView.setShowTitle(showDateLabel());
        // A day selected earlier, kept in the arguments in millis, is put back on the calendar, so
        // the selection survives a recreated view.
        if (getArguments().containsKey("dateselected")) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(getArguments().getLong("dateselected"));
            calendarView.setSelectedDay(CalendarDay.from(day));
        }
        calendarView.setListener(new CalendarGridFragment.Listener() {
            @Override
            public void onDaySelected(CalendarDay day) {
                // The tap is written back into the arguments, where configureCalendar reads it the
                // next time the view is created, and then the list reloads.
                getArguments().putLong("dateselected", day.toCalendar().getTimeInMillis());
                reloadNotes();
            }

            @Override
            public void onMonthChanged(int year, int month) {
                // Paging goes through onMonthSelected, so the fields, the host and the markers all
                // follow the new month.
                onMonthSelected(year, month);
            }
        });
    }
}
