/*
 * Forwards the two reminder-notification button presses to NotelistBackgroundService.
 * AlarmReceiver builds these broadcasts with a reminder id ("_id") and a note id ("NOTE_ID"). This
 * receiver copies both ids into a service intent whose action names the same operation and queues
 * it through launchWork. It changes no data itself, and any action outside its filter is ignored.
 */
package com.beldetor.qnotelistfree.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.beldetor.qnotelistfree.background.NotelistBackgroundService;

public class AlarmNotificationActionReceiver extends BroadcastReceiver {

    /**
     * Holds the two accepted actions. Only actions that match this filter reach the branches in
     * onReceive.
     */
    private final IntentFilter actionFilter;

    public AlarmNotificationActionReceiver() {
        actionFilter = new IntentFilter();
        actionFilter.addAction("com.beldetor.qnotelistfree.AlarmNotificationActionReceiver.DISMISS_ALARM");
        actionFilter.addAction("com.beldetor.qnotelistfree.AlarmNotificationActionReceiver.COMPLETE_NOTE_AND_DISMISS_REMINDER");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (actionFilter.matchAction(action)) {
            if ("com.beldetor.qnotelistfree.AlarmNotificationActionReceiver.DISMISS_ALARM".equals(action)) {
                // Both ids default to -1 when the extra is missing, and that value is passed on to
                // the service unchanged.
                long reminderId = intent.getLongExtra("_id", -1);
                long noteId = intent.getLongExtra("NOTE_ID", -1);
                Intent serviceIntent = new Intent(context, NotelistBackgroundService.class);
                serviceIntent.setAction("com.beldetor.qnotelistfree.background.DISMISS_ALARM");
                serviceIntent.putExtra("NOTE_ID", noteId);
                serviceIntent.putExtra("_id", reminderId);
                // The job runs in the background. For this action the service sets dismissed_date
                // only if the reminder row still exists and its note is live.
                NotelistBackgroundService.launchWork(context, serviceIntent);
            }

            // The two action strings differ, so at most one of these branches runs for a
            // broadcast.
            if ("com.beldetor.qnotelistfree.AlarmNotificationActionReceiver.COMPLETE_NOTE_AND_DISMISS_REMINDER".equals(action)) {
                long reminderId = intent.getLongExtra("_id", -1);
                long noteId = intent.getLongExtra("NOTE_ID", -1);
                Intent serviceIntent = new Intent(context, NotelistBackgroundService.class);
                serviceIntent.setAction("com.beldetor.qnotelistfree.background.COMPLETE_NOTE_AND_DISMISS_REMINDER");
                serviceIntent.putExtra("NOTE_ID", noteId);
                serviceIntent.putExtra("_id", reminderId);
                NotelistBackgroundService.launchWork(context, serviceIntent);
            }
        }
    }
}
