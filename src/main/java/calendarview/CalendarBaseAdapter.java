/*
 * Base grid adapter for a calendar page. The constructor unpacks the optional data map into the
 * range ends, the selected day, a selection with a lookup map, and an event map with its day list.
 * It then lays out rows × 7 consecutive days. Subclasses draw the cells, and bindMarkers lets them
 * decorate each one. Positions map straight to days, and each item id is its position.
 */
package calendarview;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import datetime.CalendarDay;

/**
 * Grid adapter over the days of a calendar block: 7 columns, "rows" weeks from the start day in
 * data ("startDate"). data may also hold "selectedDate", "rangeStart", "rangeEnd", "selection"
 * (a List of CalendarDay) and "events" (a HashMap keyed by CalendarDay).
 */
public abstract class CalendarBaseAdapter extends BaseAdapter {

    protected Context context;
    protected Resources resources;
    protected List days = new ArrayList();
    protected int currentMonth;
    protected int currentYear;
    protected CalendarDay rangeStart;
    protected CalendarDay rangeEnd;
    protected List selection;
    protected HashMap selectionMap = new HashMap();
    protected List eventDays;
    protected HashMap eventMap = new HashMap();
    protected HashMap extras;
    private final CalendarDay selectedDay;

    public CalendarBaseAdapter(Context context, int month, int year, int firstDayOfWeek, int rows,
                               HashMap data, HashMap extras) {
        this.context = context;
        this.resources = context.getResources();
        this.currentMonth = month;
        this.currentYear = year;
        // A null extras or data map is treated as empty, so every optional value then stays null.
        this.extras = extras != null ? extras : new HashMap();
        HashMap d = data != null ? data : new HashMap();
        rangeStart = (CalendarDay) d.get("rangeStart");
        rangeEnd = (CalendarDay) d.get("rangeEnd");
        selectedDay = (CalendarDay) d.get("selectedDate");
        selection = (List) d.get("selection");
        // Selected days go into a map so a day can be looked up directly rather than by scanning
        // the list.
        if (selection != null)
            for (Object day : selection)
                selectionMap.put(day, Boolean.TRUE);
        HashMap events = (HashMap) d.get("events");
        if (events != null) {
            eventMap.putAll(events);
            // eventDays stays null when no events are given, while eventMap is then simply empty.
            eventDays = new ArrayList(events.keySet());
        }
        CalendarDay start = (CalendarDay) d.get("startDate");
        if (start == null)
            start = CalendarDates.blockStart(rows, new CalendarDay(year, month, 1), firstDayOfWeek);
        // Fills rows × 7 days in order. For 6 rows that is 42 consecutive days, with position 0
        // being the start day.
        for (int i = 0; i < rows * 7; i++)
            days.add(start.plusDays(i));
    }

    public CalendarDay getSelectedDay() {
        return selectedDay;
    }

    /** Hook for subclasses to mark a day's cell; the base marks nothing. */
    protected void bindMarkers(CalendarDay day, View cell, TextView dayText) {
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
