/*
 * Turns a Date into a CalendarDay and finds the first day of a displayed block of week rows,
 * stepping back to the chosen first weekday.
 */
package calendarview;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import datetime.CalendarDay;

/**
 * Calendar date helpers.
 */
public class CalendarDates {

    /** The day of the given date. */
    public static CalendarDay dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return CalendarDay.from(cal);
    }

    /**
     * First day of the block of the given number of week rows that holds the day: the start of its
     * week for one row, else the start of the week holding the first of its month.
     */
    public static CalendarDay blockStart(int rows, CalendarDay day, int firstDayOfWeek) {
        // Month minus one because GregorianCalendar months are zero-based, while getMonth is used
        // here as 1 to 12.
        GregorianCalendar cal = rows == 1 ? day.toCalendar()
                : new GregorianCalendar(day.getYear(), day.getMonth() - 1, 1);
        // Days to step back to reach the first weekday; the +7 keeps the remainder non-negative.
        // For example, with Monday (2) as first day, a Tuesday (3) gives offset 1, and a Sunday
        // (1) gives (1 - 2 + 7) % 7 = 6.
        int offset = (cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -offset);
        return CalendarDay.from(cal);
    }
}
