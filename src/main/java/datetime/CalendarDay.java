/*
 * Immutable year, month and day value. Conversions to and from Calendar shift the month by one.
 * Comparisons, equality and hashing all use one packed int key.
 */
package datetime;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One calendar day (month 1 to 12), without time of day.
 */
public class CalendarDay {

    private final int year;
    private final int month;
    private final int day;

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay from(Calendar calendar) {
        // Calendar.MONTH counts from 0, hence the +1 here and the -1 in toCalendar.
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public Integer getYear() {
        return year;
    }

    public Integer getMonth() {
        return month;
    }

    public Integer getDayOfMonth() {
        return day;
    }

    /** Local midnight of this day. */
    public GregorianCalendar toCalendar() {
        return new GregorianCalendar(year, month - 1, day);
    }

    public CalendarDay plusDays(int days) {
        GregorianCalendar cal = toCalendar();
        // Calendar normalises overflow, so day 31 plus 1 rolls into the next month and negative
        // counts go back.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return from(cal);
    }

    private int key() {
        // Packs the digits as year, month, day: year 1, month 2, day 3 gives 10203. Integer order
        // therefore matches date order while month and day stay below 100.
        return (year * 100 + month) * 100 + day;
    }

    public boolean isOnOrAfter(CalendarDay other) {
        return key() >= other.key();
    }

    public boolean isOnOrBefore(CalendarDay other) {
        return key() <= other.key();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && ((CalendarDay) o).key() == key();
    }

    @Override
    public int hashCode() {
        return key();
    }
}
