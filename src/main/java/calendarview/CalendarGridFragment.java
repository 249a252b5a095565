/*
 * Shows a paged calendar grid. Every setter stores its value and calls refresh, which rebuilds the
 * CalendarDayAdapter from the current rows, month, start date, selection and extra data and
 * resizes the grid. Refresh does nothing until onCreateView has found the grid, and onViewCreated
 * runs it once so that values set earlier take effect. Clicking a cell updates the selection and
 * notifies the Listener; the arrow buttons page by a week or a month and report the resulting
 * month.
 */
package calendarview;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldetor.qnotelistfree.R;

import java.util.Calendar;
import java.util.HashMap;

import app.adapter.CalendarDayAdapter;
import datetime.CalendarDay;

/**
 * Month calendar: a grid of CalendarDayAdapter cells, one week row or a full month (6 rows), with
 * previous/next paging.
 */
public class CalendarGridFragment extends Fragment {

    public interface Listener {
        void onDaySelected(CalendarDay day);

        void onMonthChanged(int year, int month);
    }

    private int rows = 6;
    private CalendarDay startDate;
    private int year;
    private int month;
    /**
     * Taken from the default locale when the fragment is created and never changed afterwards, so
     * weekday headers and cells always start on it.
     */
    private int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    private CalendarDay selectedDay;
    private boolean showTitle = true;
    private HashMap extraData = new HashMap();
    private Listener listener;
    private GridView grid;
    private TextView title;

    public CalendarGridFragment() {
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        // Calendar months are zero-based; this fragment keeps month as 1 to 12.
        month = now.get(Calendar.MONTH) + 1;
    }

    /** Number of week rows: 1 shows one week, 6 a full month. */
    public void setRowCount(int rows) {
        this.rows = rows;
        refresh();
    }

    /** First day shown (week mode). */
    public void setStartDate(CalendarDay startDate) {
        this.startDate = startDate;
        refresh();
    }

    public void setMonth(int year, int month) {
        this.year = year;
        this.month = month;
        refresh();
    }

    public void setSelectedDay(CalendarDay day) {
        this.selectedDay = day;
        refresh();
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        refresh();
    }

    /** Data for the day cells, such as "_eventColorForDateTimeMap" (day to its notes' colours). */
    public void setExtraData(HashMap extraData) {
        this.extraData = extraData;
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_view, container, false);
        title = view.findViewById(R.id.calendar_title);
        grid = view.findViewById(R.id.calendar_grid);
        String[] names = new String[7];
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            // Maps column i onto Calendar's cycle of 1 (Sunday) to 7 (Saturday), starting at
            // firstDayOfWeek. With Monday (2) first, i = 6 gives (2 - 1 + 6) % 7 + 1 = 1, which is
            // Sunday.
            cal.set(Calendar.DAY_OF_WEEK, (firstDayOfWeek - 1 + i) % 7 + 1);
            names[i] = DateFormat.format("EEE", cal).toString();
        }
        ((GridView) view.findViewById(R.id.calendar_weekdays)).setAdapter(
                new ArrayAdapter<String>(getActivity(), R.layout.calendar_weekday, names));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's items are CalendarDay objects, so the clicked cell's day becomes
                // the selection before the grid is redrawn.
                selectedDay = (CalendarDay) parent.getItemAtPosition(position);
                refresh();
                if (listener != null)
                    listener.onDaySelected(selectedDay);
            }
        });
        view.findViewById(R.id.calendar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page(-1);
            }
        });
        view.findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page(1);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /** One week back or forward in week mode, else one month. */
    private void page(int direction) {
        // Week paging needs a start date; without one, even a one-row grid pages by month.
        if (rows == 1 && startDate != null) {
            startDate = startDate.plusDays(7 * direction);
            // The reported month is the one holding the week's fourth day, so a week spanning two
            // months reports the month that holds most of its days.
            CalendarDay middle = startDate.plusDays(3);
            year = middle.getYear();
            month = middle.getMonth();
        } else {
            Calendar cal = Calendar.getInstance();
            // Day 1 is set so that the month step starts from a date every month has.
            cal.set(year, month - 1, 1);
            cal.add(Calendar.MONTH, direction);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
        }
        refresh();
        if (listener != null)
            listener.onMonthChanged(year, month);
    }

    private void refresh() {
        // Setters may run before the view exists; their values are kept and then applied by
        // onViewCreated.
        if (grid == null)
            return;
        // Keys read by CalendarDayAdapter; a start date is passed only in week mode.
        HashMap data = new HashMap();
        if (rows == 1 && startDate != null)
            data.put("startDate", startDate);
        if (selectedDay != null)
            data.put("selectedDate", selectedDay);
        // A GridView of wrap_content height measures one row only, so the block's height is set.
        grid.getLayoutParams().height = rows * getResources().getDimensionPixelSize(R.dimen.calendar_cell_height);
        // A fresh adapter is built on every refresh, so each setter call rebuilds all the cells.
        grid.setAdapter(new CalendarDayAdapter(getActivity(), month, year, firstDayOfWeek, rows, data, extraData));
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, 1);
        title.setText(DateFormat.format("MMMM yyyy", cal));
        // INVISIBLE rather than GONE keeps the title's space, so the grid does not move.
        title.setVisibility(showTitle ? View.VISIBLE : View.INVISIBLE);
    }
}
