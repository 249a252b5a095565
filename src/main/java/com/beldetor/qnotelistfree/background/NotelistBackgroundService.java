package com.beldetor.qnotelistfree.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.beldetor.qnotelistfree.alarm.AlarmReceiver;

import contract.RemindersContract;

import app.notes2.NoteHelper;

/**
 * This service runs in the background to do stuff that takes time.
 */
public class NotelistBackgroundService extends JobIntentService {

    /**
     * Code reads these by index: 0 is the reminder id and 11 the reminder date.
     */
    private static final String[] reminderColumns = { "_id", "guid", "notification_sound", "notification_vibrate", "reminder_offset", "reminder_offset_type", "reminder_offset_unit", "modified_date", "created_date", "snooze", "shown", "reminder_date" };

    public final long secondMillis = 1000;
    public final long minuteMillis = 60 * secondMillis;
    public final long hourMillis = 60 * minuteMillis;
    public final long dayMillis = 24 * hourMillis;
    /**
     * Approximations: a month is taken as 30 days and a year as 365.
     */
    public final long monthMillis = 30 * dayMillis;
    public final long yearMillis = 365 * dayMillis;
    private final IntentFilter actionFilter;

    public NotelistBackgroundService() {
        actionFilter = new IntentFilter();
        actionFilter.addAction("com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS");
        actionFilter.addAction("com.beldetor.qnotelistfree.background.DISMISS_ALARM");
        actionFilter.addAction("com.beldetor.qnotelistfree.background.COMPLETE_NOTE_AND_DISMISS_REMINDER");
    }

    private void completeNote(long noteId) {
        NoteHelper.markNoteCompleted(this, noteId);
    }

    private void markDismissed(long reminderId) {
        ContentValues values = new ContentValues();
        Uri reminderUpdateUri = Uri.withAppendedPath(RemindersContract.CONTENT_URI, String.valueOf(reminderId));
        long nowMillis = System.currentTimeMillis(); //note that we always use UTC!
        values.put("dismissed_date", nowMillis);

        try {
            getContentResolver().update(reminderUpdateUri, values, null, null);
        } catch (NullPointerException e) {
            Log.e("AlarmService", e.getMessage());
        }
    }

    public static void launchWork(Context context, Intent intent) {
        // Job id 1001 must stay the same for every enqueue of this service and differ from other
        // JobIntentServices such as the manual sync (1002).
        JobIntentService.enqueueWork(context, NotelistBackgroundService.class, 1001, intent);
    }

    /**
     * Initializes all reminders and schedules them for showing.
     */
    private void initializeReminders() {
        Log.d("AlarmService", "initializeReminders");
        Cursor cursor;
        long nowMillis = System.currentTimeMillis();//note that we always use UTC!

        cursor = getContentResolver().query(
                RemindersContract.CONTENT_URI,//URI
                reminderColumns,//Columns
                "((shown = 0) AND (reminder_date <= ?)) AND dismissed_date is null AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))",//WHERE
                new String[]{ String.valueOf(nowMillis) },//where clause parameter
                "reminders.reminder_date DESC");//order

        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    //this reminder has been skipped while the application was not running. Broadcast it now in order to show the reminder to the user.
                    broadcastReminder(cursor);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //schedule next reminder that needs to be dismissed
        cursor = getContentResolver().query(
                RemindersContract.CONTENT_URI,//URI
                reminderColumns,//Columns
                "reminder_date > ? AND dismissed_date is null AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))",
                new String[]{ String.valueOf(nowMillis) },//where clause parameter
                "reminders.reminder_date ASC LIMIT 1");//order

        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                scheduleAlarm(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks who many reminders there are for a given reminder id. Returns true when there's more than 0.
     */
    private boolean hasActiveReminder(long reminderId) {
        // Counts the reminder whether or not it was shown or dismissed; it only requires the
        // reminder to exist with a live note.
        Cursor cursor = getContentResolver().query(
                RemindersContract.CONTENT_URI,//URI
                reminderColumns,//Columns
                "reminders._id = ? AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))",//WHERE
                new String[]{ String.valueOf(reminderId) },//where clause parameter
                "reminders.reminder_date DESC");//order

        boolean result = false;
        try {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                result = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Schedules an Alarm via the SystemService for the specified reminder
     *
     * @param cursor cursor with the first reminder that needs to be scheduled
     */
    private void scheduleAlarm(Cursor cursor) {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS");

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Fixed request code 0 and the same action, so each call replaces the previously scheduled
        // alarm rather than adding one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, flags);

        long nowMillis = System.currentTimeMillis();
        long reminderTime = cursor.getLong(11);
        //only schedule alarms that are less than two years in the future.
        if ((reminderTime - nowMillis + minuteMillis) < (yearMillis * 2)) {
            if (Build.VERSION.SDK_INT >= 31) {
                // From API 31 an exact alarm is set only when the app holds the permission;
                // otherwise an inexact alarm is scheduled instead.
                if (alarmMgr.canScheduleExactAlarms()) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderTime, alarmIntent);
                } else {
                    alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderTime, alarmIntent);
                }
            } else {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderTime, alarmIntent);
            }

        }
    }

    /**
     * Broadcasts a reminder intent that will show the reminder by the AlarmReceiver
     *
     * @param cursor cursor positioned on the reminder to broadcast
     */
    private void broadcastReminder(Cursor cursor) {
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        long reminderId = cursor.getLong(0);
        // The reminder id in the action makes each broadcast distinct and gives AlarmReceiver the
        // prefix it matches on.
        alarmIntent.setAction("com.beldetor.qnotelistfree.reminders." + String.valueOf(reminderId));
        alarmIntent.putExtra("_id", reminderId);
        sendBroadcast(alarmIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        if (actionFilter.matchAction(action)) {
            if ("com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS".equals(action)) {
                initializeReminders();
            }

            if ("com.beldetor.qnotelistfree.background.DISMISS_ALARM".equals(action)) {
                long reminderId = intent.getLongExtra("_id", -1);

                // Dismissal is skipped when the reminder or its note no longer exists.
                if (hasActiveReminder(reminderId)) {
                    markDismissed(reminderId);
                }
            }

            if ("com.beldetor.qnotelistfree.background.COMPLETE_NOTE_AND_DISMISS_REMINDER".equals(action)) {
                long reminderId = intent.getLongExtra("_id", -1);
                long noteId = intent.getLongExtra("NOTE_ID", -1);

                if (hasActiveReminder(reminderId)) {
                    // The note is completed before the reminder is marked dismissed; both use ids
                    // from the notification, -1 when absent.
                    completeNote(noteId);
                    markDismissed(reminderId);
                }
            }
        }
    }
}
