/*
 * Runnable that brings a LifecycleCallback up to date with its host: it reads the host's stage
 * number and saved-state Bundle through static accessors, then invokes the callback methods in
 * order. The saved state is looked up under the key given at construction.
 */
package o1;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class C_2 implements Runnable {
    final D_2 k;
    final LifecycleCallback f;
    final String g;

    C_2(D_2 fragment, LifecycleCallback lifecycleCallback, String key) {
        this.k = fragment;
        this.f = lifecycleCallback;
        this.g = key;
    }

    // Replays on the callback each lifecycle step the host has already reached
    @Override
    public final void run() {
        Bundle bundle = null;
        // The stages are cumulative. Stage 3 gives onCreate, onStart and onResume, while stage 5
        // runs all five. onCreate gets null when the host has no saved Bundle.
        if (D_2.a(this.k) > 0) {
            LifecycleCallback lifecycleCallback = this.f;
            if (D_2.b(this.k) != null) {
                bundle = D_2.b(this.k).getBundle(this.g);
            }
            lifecycleCallback.onCreate(bundle);
        }
        if (D_2.a(this.k) >= 2) {
            this.f.onStart();
        }
        if (D_2.a(this.k) >= 3) {
            this.f.onResume();
        }
        if (D_2.a(this.k) >= 4) {
            this.f.onStop();
        }
        if (D_2.a(this.k) >= 5) {
            this.f.onDestroy();
        }
    }
}
