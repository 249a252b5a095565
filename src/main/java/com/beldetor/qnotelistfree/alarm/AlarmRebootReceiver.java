package com.beldetor.qnotelistfree.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldetor.qnotelistfree.background.NotelistBackgroundService;

/**
 * This class is called when the system boots so we can set alarms again
 */
public class AlarmRebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Re-arms reminders after boot, since the alarm manager holds no alarms once the device
		// restarts.
		Intent serviceIntent = new Intent(context, NotelistBackgroundService.class);
		serviceIntent.setAction("com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS");
		NotelistBackgroundService.launchWork(context, serviceIntent);
	}
}
