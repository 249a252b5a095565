/*
 * Computes epoch milliseconds for local midnight at the start of today and of tomorrow, using the
 * default time zone and calendar.
 */
package com.beldetor.library;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class DateUtils
{
    //----------------------------------------------------------------------------------------------
    //  PUBLIC METHODS
    //----------------------------------------------------------------------------------------------

    public static long getTodayStartMillis() {
        Calendar now = new GregorianCalendar();
        int day = now.get( Calendar.DAY_OF_MONTH);
        int month = now.get( Calendar.MONTH);
        int year = now.get( Calendar.YEAR);
        // clear() zeroes the hour, minute, second and millisecond fields, so setting only the date
        // yields midnight.
        now.clear();
        now.set( year, month, day);
        return now.getTimeInMillis();
    }
    public static long getTomorrowStartMillis() {
        Calendar now = new GregorianCalendar();
        int day = now.get( Calendar.DAY_OF_MONTH);
        int month = now.get( Calendar.MONTH);
        int year = now.get( Calendar.YEAR);
        now.clear();
        now.set( year, month, day);
        // add rolls over month and year ends; for example, 31 December becomes 1 January of the
        // next year.
        now.add( Calendar.DAY_OF_MONTH, 1);
        return now.getTimeInMillis();
    }
}
