/*
 * Calendar grid adapter that turns each day from the inherited day list into a cell. getView
 * inflates or reuses the cell layout. bindDay then picks the text color, the background and up to
 * three event dots, using the inherited range, selection, event and extras state. Finally getView
 * applies the font preference. Styling is layered in a fixed order, range or selection first and
 * events second, so a later layer overwrites an earlier one. When neither layer applies, the
 * cell's root view, not its text, gets the plain or selected background.
 */
package app.adapter;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calendarview.CalendarBaseAdapter;
import calendarview.CalendarColors;
import datetime.CalendarDay;

import com.beldetor.library.FontHelper;

import java.util.HashMap;
import java.util.List;

public class CalendarDayAdapter extends CalendarBaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Both colors are resolved once, when the adapter is built, through the inherited resources
     * reference.
     */
    private final int markedColor = resources.getColor(R.color.calendar_event_background);
    private final int otherMonthColor = resources.getColor(R.color.calendar_other_month_text);

    public CalendarDayAdapter(Context context, int i, int i2, int i3, int i4, HashMap hashMap, HashMap hashMap2) {
        super(context, i, i2, i3, i4, hashMap, hashMap2);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Styles the cell for the day at position i. The text view carries the range and event
     * styling, while the cell view carries the dots and the plain background.
     */
    private void bindDay(int i, TextView textView, View view) {
        CalendarDay calendarDay = (CalendarDay) this.days.get(i);
        boolean plainDay = true;
        // Days whose month differs from currentMonth get the dimmed color, and the other days get
        // a fixed text color.
        if (calendarDay.getMonth().intValue() != this.currentMonth) {
            textView.setTextColor(this.otherMonthColor);
        } else {
            textView.setTextColor(-16777216);
        }
        CalendarDay rangeStart = this.rangeStart;
        CalendarDay rangeEnd = this.rangeEnd;
        // Every range bound that is set must match, so with only rangeStart set, every later
        // day counts as selected.
        if (((rangeStart != null || rangeEnd != null)
                && (rangeStart == null || calendarDay.isOnOrAfter(rangeStart))
                && (rangeEnd == null || calendarDay.isOnOrBefore(rangeEnd)))
                || (this.selection != null && this.selectionMap.containsKey(calendarDay))) {
            textView.setTextColor(CalendarColors.selectedTextColor);
            // A selectedBackground of -1 means no custom drawable is set, so the disabled cell
            // drawable is used instead.
            int selectedBackground = CalendarColors.selectedBackground;
            if (selectedBackground == -1) {
                textView.setBackgroundResource(R.drawable.calendar_cell_disabled);
            } else {
                textView.setBackgroundResource(selectedBackground);
            }
            // Inside the range, the selected day replaces the background just set with its own
            // in-range drawable.
            if (calendarDay.equals(getSelectedDay())) {
                textView.setBackgroundResource(R.drawable.calendar_cell_selected_in_range);
            }
            plainDay = false;
        }
        // This runs after the range block, so a day that is both selected and has an event ends up
        // with the event background and text color.
        if (this.eventDays != null && this.eventMap.containsKey(calendarDay)) {
            int eventBackground = CalendarColors.eventBackground;
            if (eventBackground != -1) {
                textView.setBackgroundResource(eventBackground);
            } else {
                textView.setBackgroundColor(this.markedColor);
            }
            textView.setTextColor(CalendarColors.eventTextColor);
            plainDay = false;
        }
        // When present, the extras map links a day to a list, and the list's size sets the dots:
        // one entry shows dot 1, two show dots 1 and 2, and three or more show all three. Without
        // the map the dots are left untouched.
        HashMap hashMap = (HashMap) this.extras.get("_eventColorForDateTimeMap");
        if (hashMap != null) {
            if (hashMap.containsKey(calendarDay)) {
                List list = (List) hashMap.get(calendarDay);
                view.findViewById(R.id.calendar_event_dot1).setVisibility(View.VISIBLE);
                if (list.size() > 1) {
                    view.findViewById(R.id.calendar_event_dot2).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.calendar_event_dot2).setVisibility(View.GONE);
                }
                if (list.size() > 2) {
                    view.findViewById(R.id.calendar_event_dot3).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.calendar_event_dot3).setVisibility(View.GONE);
                }
            } else {
                view.findViewById(R.id.calendar_event_dot1).setVisibility(View.GONE);
                view.findViewById(R.id.calendar_event_dot2).setVisibility(View.GONE);
                view.findViewById(R.id.calendar_event_dot3).setVisibility(View.GONE);
            }
        }
        // plainDay is still true only when neither the range/selection block nor the event block
        // ran.
        if (plainDay) {
            if (calendarDay.equals(getSelectedDay())) {
                view.setBackgroundResource(R.drawable.calendar_cell_selected);
            } else {
                view.setBackgroundResource(R.drawable.calendar_cell);
            }
        }
        // Appending to "" turns the day number into text, so 7 becomes "7".
        textView.setText(calendarDay.getDayOfMonth() + "");
        bindMarkers(calendarDay, view, textView);
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        View cellView;
        if (view == null) {
            cellView = this.inflater.inflate(R.layout.calendar_day_cell, null);
        } else {
            cellView = view;
        }
        TextView textView = (TextView) cellView.findViewById(R.id.calendar_day_text);
        bindDay(i, textView, cellView);
        // The font is only applied to freshly inflated cells
        if (view == null) {
            // The font flag is true only when the stored preference equals "light", which is also
            // the value used when nothing is stored.
            String string = PreferenceManager.getDefaultSharedPreferences(this.context).getString("preference_default_font", "light");
            Context context = this.context;
            FontHelper.applyTypeface(context, textView, string.equals("light"));
        }
        return cellView;
    }
}
