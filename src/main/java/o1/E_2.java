/*
 * Runnable that replays the host fragment's current lifecycle onto a LifecycleCallback, using the
 * stage from p2 and the saved-state Bundle from q2 under the given key.
 */
package o1;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class E_2 implements Runnable {
    final F_2 k;
    final LifecycleCallback f;
    final String g;

    E_2(F_2 fragment, LifecycleCallback lifecycleCallback, String key) {
        this.k = fragment;
        this.f = lifecycleCallback;
        this.g = key;
    }

    // Replays on the callback each lifecycle step the host has already reached
    @Override
    public final void run() {
        Bundle bundle = null;
        // Each threshold adds one call in order. A stage of 4 runs onCreate, onStart, onResume and
        // onStop, and skips onDestroy.
        if (F_2.p2(this.k) > 0) {
            LifecycleCallback lifecycleCallback = this.f;
            if (F_2.q2(this.k) != null) {
                bundle = F_2.q2(this.k).getBundle(this.g);
            }
            lifecycleCallback.onCreate(bundle);
        }
        if (F_2.p2(this.k) >= 2) {
            this.f.onStart();
        }
        if (F_2.p2(this.k) >= 3) {
            this.f.onResume();
        }
        if (F_2.p2(this.k) >= 4) {
            this.f.onStop();
        }
        if (F_2.p2(this.k) >= 5) {
            this.f.onDestroy();
        }
    }
}
