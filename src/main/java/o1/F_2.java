/*
 * Same step counter as D_2, built on the androidx Fragment; the static p2 and q2 expose the step
 * and the creation bundle to same-package code.
 */
package o1;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Host fragment whose lifecycle step E_2 replays: 1 created, 2 started, 3 resumed, 4 stopped,
 * 5 destroyed; the saved state is the one it was created with.
 */
public final class F_2 extends Fragment {
    /**
     * Reads 0 before onCreate; there is no onPause override, so a paused fragment still reads 3.
     */
    private int state;
    private Bundle savedState;

    static int p2(F_2 fragment) {
        return fragment.state;
    }

    static Bundle q2(F_2 fragment) {
        return fragment.savedState;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        state = 1;
        // null on a fresh creation, the restored bundle otherwise.
        savedState = bundle;
    }

    @Override
    public void onStart() {
        super.onStart();
        state = 2;
    }

    @Override
    public void onResume() {
        super.onResume();
        state = 3;
    }

    @Override
    public void onStop() {
        super.onStop();
        state = 4;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        state = 5;
    }
}
