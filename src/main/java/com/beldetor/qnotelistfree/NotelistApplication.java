package com.beldetor.qnotelistfree;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.beldetor.actionbarcompat.AdvancedApplication;
import com.beldetor.qnotelistfree.background.NotelistBackgroundService;

import locale.LocaleHelper;

public class NotelistApplication extends AdvancedApplication {
    
    /**
     * Held per process, so the start-up work is queued at most once per process.
     */
    private boolean reminderAlarmsScheduled = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initReminderAlarms() {
        if (!reminderAlarmsScheduled) {
            Intent serviceIntent = new Intent(this,
                    NotelistBackgroundService.class);
            serviceIntent
                    .setAction("com.beldetor.qnotelistfree.background.INITIALIZE_REMINDER_ALARMS");
            NotelistBackgroundService.launchWork(this, serviceIntent);
        
            reminderAlarmsScheduled = true;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LocaleHelper.initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
