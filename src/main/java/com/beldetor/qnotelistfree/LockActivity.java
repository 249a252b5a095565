/*
 * Hosts a PinLockFragment, added only on a fresh start so that recreation keeps the existing one.
 * It closes itself in onResume whenever AppLock reports that the lock has not expired.
 */
package com.beldetor.qnotelistfree;

import app.notes.PinLockFragment;
import app.notes2.AppLock;
import app.ui.ThemedActivity;

import android.os.Bundle;

/**
 * Lock screen shown when the app lock has expired; the PIN fragment finishes it on a correct PIN
 */
public class LockActivity extends ThemedActivity {

    @Override
    protected boolean shouldLaunchLockScreen() {
        // The lock screen itself must not start another lock screen.
        return false;
    }

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_lock);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new PinLockFragment()).commit();
        }
    }

    /**
     * Closes once the lock no longer applies, e.g. when the PIN was removed through "forgot"
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!AppLock.isLockExpired(this)) {
            finish();
        }
    }

    /**
     * Back must not get past the lock: the app goes to the background instead
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
