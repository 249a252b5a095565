/*
 * Started service that refreshes both note-list widget types whenever the device configuration
 * changes. It does this by broadcasting each provider's requery action after a short delay.
 * Binding is not supported.
 */
package com.beldetor.qnotelistfree.background;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;

import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.widgets.Compact_Note_Widget_Provider;
import com.beldetor.qnotelistfree.widgets.Note_Widget_Provider;

/**
 * Refreshes the Note List Widgets when the configuration changes
 */
public class NotelistWidgetsBackgroundService extends Service {

    /**
     * Updates all Widgets via Broadcast
     */
    private void updateWidgets() {
        final Intent normalIntent = new Intent(this, Note_Widget_Provider.class);
        normalIntent.setAction(getString(R.string.widget_action_note_list_requery));
        final Intent compactIntent = new Intent(this, Compact_Note_Widget_Provider.class);
        compactIntent.setAction(getString(R.string.widget_action_compact_note_list_requery));

        // A no-argument Handler posts to the looper of the calling thread. The broadcasts go out
        // 900 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(normalIntent);
                sendBroadcast(compactIntent);
            }
        }, 900);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null refuses binding, so the service only runs when started.
        return null;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The configuration change is the only trigger for a widget refresh in this service.
        updateWidgets();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
