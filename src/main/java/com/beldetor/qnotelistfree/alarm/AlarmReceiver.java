/*
 * Turns alarm broadcasts into reminder notifications. An action starting with the INITIALIZE
 * prefix is handed to NotelistBackgroundService, which rebroadcasts overdue reminders back here
 * and schedules the next alarm. An action starting with the reminders prefix carries a reminder
 * id. That reminder is looked up, resolved to its note's title and color, and posted as a
 * notification with complete and snooze buttons that target AlarmNotificationActionReceiver. After
 * posting, the reminder is marked shown so that the service's overdue query no longer returns it.
 */
package com.beldetor.qnotelistfree.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.beldetor.library.ColorResolver;
import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.background.NotelistBackgroundService;

import contract.NoteUris;
import contract.RemindersContract;

/**
 * This class receives all broadcasts and displays the notifications for reminders
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Column order matters: onReceive reads the note id from index 4, the "note" column.
     */
    private static final String[] noteColumns = new String[]{ "_id", "notification_sound", "notification_vibrate", "snooze", "note" };
    /**
     * onReceive reads the title from index 1 and the background color name from index 2.
     */
    private static final String[] noteInfoColumns = new String[]{ "_id", "title", "background_color" };
    
    /**
     * Creates a PendingIntent that is broadcast by the Notification for completion of a note.
     */
    private PendingIntent completeNotePendingIntent(Context context, long reminderId, long noteId) {
        Intent intent = new Intent(context, AlarmNotificationActionReceiver.class);
        intent.setAction("com.beldetor.qnotelistfree.AlarmNotificationActionReceiver.COMPLETE_NOTE_AND_DISMISS_REMINDER");
        intent.putExtra("NOTE_ID", noteId);
        intent.putExtra("_id", reminderId);
        // The request code comes from the reminder id. This PendingIntent and the dismiss one
        // share that code but stay distinct because their actions differ. FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching PendingIntent that already exists.
        return PendingIntent.getBroadcast(context, (int) reminderId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Backs the notification's snooze button, which sends DISMISS_ALARM, so the service records a
     * dismissed_date for the reminder.
     */
    private PendingIntent dismissAlarmPendingIntent(Context context, long reminderId, long noteId) {
        Intent intent = new Intent(context, AlarmNotificationActionReceiver.class);
        intent.setAction("com.beldetor.qnotelistfree.AlarmNotificationActionReceiver.DISMISS_ALARM");
        intent.putExtra("NOTE_ID", noteId);
        intent.putExtra("_id", reminderId);
        return PendingIntent.getBroadcast(context, (int) reminderId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        // Guards the indexOf calls below, which would throw on a null action.
        if (intent.getAction() == null) {
            return;
        }

		// Checking indexOf == 0 acts as a prefix test.
		if (intent.getAction().indexOf("com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS") == 0) {
			Intent serviceIntent = new Intent(context, NotelistBackgroundService.class);
			serviceIntent.setAction("com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS");
			NotelistBackgroundService.launchWork(context, serviceIntent);
		} else if (intent.getAction().indexOf("com.beldetor.qnotelistfree.reminders.") == 0) {
			if (!intent.hasExtra("_id")) {
				Log.w("AlarmReceiver", "onReceive: intent extra does not contain an id: " + intent.getAction());
				return;
			}

			// The hasExtra check above means the -1 default is never used here.
			long reminderId = intent.getLongExtra("_id", -1);
			Log.d("AlarmReceiver", "onReceive: Reminder " + String.valueOf(reminderId));
			long nowMillis = System.currentTimeMillis();
			// Returns a row only if the reminder has not been shown or is still in the future, and
			// its note is not deleted, not an auto-save and not permanently sync-deleted. For
			// example, a reminder with shown = 1 and a date already past yields no row, so no
			// duplicate notification is posted.
			Cursor cursor = context.getContentResolver().query(RemindersContract.CONTENT_URI,//URI
                    noteColumns,//Columns
					"reminders._id = ? AND ((shown = 0) OR (reminder_date > ?)) AND notes.deleted = 0 AND notes.auto_save_note is null AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))",//WHERE
					new String[]{ String.valueOf(reminderId), String.valueOf(nowMillis) },//where clause parameter
					"reminders.reminder_date DESC");//order

			long noteId;
			try {
				// Returning inside try still closes the cursor through finally.
				if ((cursor == null) || (cursor.getCount() == 0)) {
					return;
				}
				cursor.moveToFirst();
				noteId = cursor.getLong(4);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			Uri noteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);

            Cursor noteCursor = context.getContentResolver().query(noteUri, noteInfoColumns, null, null, "notes.planned_date DESC");
            try {
                if (noteCursor == null || noteCursor.getCount() == 0) {
                    return;
                }
                noteCursor.moveToFirst();

                // Tapping the notification opens the note's URI in a new task that is kept out of
                // recents.
                Intent notificationIntent = new Intent(Intent.ACTION_VIEW, noteUri);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);



                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                // Request code 0 is shared, but the note URI is part of the intent's identity, so
                // each note gets its own PendingIntent.
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);


                // Grey is used when the note has no background color.
                int color = ContextCompat.getColor(context, R.color.Grey);

                if (!noteCursor.isNull(2)) {
                    color = ColorResolver.getNamedColorOrDefault(context, noteCursor.getString(2));
                }

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                //this is needed for android 8 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Creating a channel that already exists is allowed. Settings such as lights
                    // and vibration take effect only when the channel is first created.
                    NotificationChannel mChannel = new NotificationChannel("NotelistAlarm", "NotelistAlarm",
                            NotificationManager.IMPORTANCE_DEFAULT);

                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });

                    mNotificationManager.createNotificationChannel(mChannel);

                }

                PendingIntent snoozeIntent = dismissAlarmPendingIntent(context, reminderId, noteId);
                PendingIntent doneIntent = completeNotePendingIntent(context, reminderId, noteId);

                NotificationCompat.Action snoozeAction = new NotificationCompat.Action(R.drawable.snooze_icon_dark_48dp, context.getString(R.string.snooze), snoozeIntent);
                NotificationCompat.Action doneAction = new NotificationCompat.Action(R.drawable.done_icon_dark_48dp, context.getString(R.string.complete_note), doneIntent);

                // The note title fills both the title and the content text.
                Notification main = new NotificationCompat.Builder(context, "NotelistAlarm")
                        .setColor(color)
                        .setSmallIcon(R.drawable.notelist_notification_icon)
                        .setContentTitle(noteCursor.getString(1))
                        .setContentText(noteCursor.getString(1))
                        .setSubText(context.getString(R.string.reminder))
                        .setContentIntent(pendingNotificationIntent)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setAutoCancel(true)
                        .addAction(doneAction)
                        .addAction(snoozeAction)
                        .build();

                // Tag plus reminder id means a repeat broadcast for the same reminder replaces its
                // notification rather than adding one.
                mNotificationManager.notify("note list reminder", (int)reminderId, main);

            } finally {
                if (noteCursor != null) {
                    noteCursor.close();
                }
            }

            // This is reached only after the notification is posted, because every early return
            // skips it. Setting shown = 1 excludes the reminder from the service's overdue query.
            ContentValues shownValues = new ContentValues();
            shownValues.put("shown", 1);
            Uri reminderUpdateUri = Uri.withAppendedPath(RemindersContract.CONTENT_URI, String.valueOf(reminderId));
            context.getContentResolver().update(reminderUpdateUri, shownValues, null, null);
		}
	}
}
