/*
 * Keeps a reference to one Activity; release drops it so the helper no longer holds that activity.
 */
package com.beldetor.library;

import android.app.Activity;

/**
 * Holds the activity of a screen until the screen releases it
 */
public class ActivityHelper {

    private Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void release() {
        activity = null;
    }
}
