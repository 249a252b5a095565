package coroutines;

import B2.B_2;
import B2.J_2;

import d2.k_2;
import d2.l_2;

import g2.d_2;
import g2.g_2;

import i2.h_2;

import o2.p_2;

import p2.t_2;

import w2.n0_2;
import w2.u_2;

/**
 * Runs a coroutine block directly in the calling thread.
 */
public abstract class CoroutineInvokersKt {
    // Runs the block within the completion's context; a result that is not the suspend marker resumes the completion at once
    public static final void startCoroutineUnintercepted(p_2 block, Object receiver, d_2 completion) {
        d_2 continuation = h_2.a(completion);
        Object result;
        try {
            g_2 context = completion.getContext();
            // The context state is swapped in only for the block's run and restored in the
            // finally, even when the block throws.
            Object oldState = J_2.c(context, null);
            try {
                result = ((p_2) t_2.a(block, 2)).h(receiver, continuation);
            } finally {
                J_2.a(context, oldState);
            }
        } catch (Throwable exception) {
            // A throw from the block resumes the completion with the failure instead of
            // propagating to the caller.
            k_2.a_2 companion = k_2.f;
            continuation.i(k_2.a(l_2.a(exception)));
            return;
        }
        // The suspend marker means the block resumes the continuation itself later. Resuming here
        // as well would complete it twice.
        if (result != h2.b_2.c()) {
            continuation.i(k_2.a(result));
        }
    }

    // Runs the block in the scope and completes the scope with its result, or returns the suspend marker
    public static final Object runCoroutineDirect(B_2 scope, Object receiver, p_2 block) {
        Object result;
        Object value;
        try {
            value = ((p_2) t_2.a(block, 2)).h(receiver, scope);
        } catch (Throwable exception) {
            // A thrown failure is wrapped as a value so it follows the same completion path as a
            // normal result.
            value = new u_2(exception, false, 2, null);
        }
        if (value == h2.b_2.c()) {
            result = h2.b_2.c();
        } else {
            Object state = scope.j0(value);
            // This state counts as still suspended, so the caller receives the suspend marker.
            if (state == n0_2.b) {
                result = h2.b_2.c();
            } else if (state instanceof u_2) {
                // A failed state rethrows the stored throwable directly to the caller.
                throw rethrow(((u_2) state).a);
            } else {
                result = n0_2.h(state);
            }
        }
        return result;
    }

    // Throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
