/*
 * Static, writable colour settings for selected and event calendar cells, with text colours held
 * as ARGB integers.
 */
package calendarview;

/**
 * Colours of the calendar cells; -1 for a background means the built-in drawable.
 */
public class CalendarColors {
    public static int selectedTextColor = 0xFFFFFFFF;
    public static int selectedBackground = -1;
    public static int eventBackground = -1;
    public static int eventTextColor = 0xFF000000;
}
