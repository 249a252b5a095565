/*
 * Fires a TimeoutTracker's timeout callback once the tracker's deadline has passed.
 */
package app.appset;

import com.google.android.gms.common.util.DefaultClock;

final class TimeoutRunnable implements Runnable {
    final TimeoutTracker owner;

    TimeoutRunnable(TimeoutTracker timeoutTracker, TaskSource TaskSource) {
        this.owner = timeoutTracker;
    }

    @Override
    public final void run() {
        long deadline = this.owner.getDeadline();
        // A deadline of -1 means none is set, and nothing fires. Otherwise the callback is taken
        // from the owner only when the current time is strictly past the deadline.
        if (deadline != -1L && DefaultClock.getInstance().currentTimeMillis() > deadline) {
            TimeoutTracker.fireTimeout(
                    TimeoutTracker.takeTimeoutCallback(owner)
            );
        }
    }
}
