package coroutines;

import d2.k_2;
import d2.l_2;
import d2.q_2;

import g2.d_2;

import o2.p_2;

/**
 * Starters that resume a coroutine through its interceptor; a failure while
 * starting is passed on to the completion and rethrown.
 */
public abstract class CoroutineStartersKt {
    public static final void startCoroutine(d_2 coroutine, d_2 completion) {
        // A failure anywhere in the start, including during the resume itself, goes to the
        // completion and is then rethrown to the caller.
        try {
            d_2 continuation = h2.b_2.b(coroutine);
            k_2.a_2 companion = k_2.f;
            B2.k_2.c(continuation, k_2.a(q_2.a), null, 2, null);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }
    }

    public static final void startCoroutineCancellable(p_2 block, Object receiver, d_2 completion, o2.l_2 onCancellation) {
        try {
            d_2 continuation = h2.b_2.b(h2.b_2.a(block, receiver, completion));
            k_2.a_2 companion = k_2.f;
            B2.k_2.b(continuation, k_2.a(q_2.a), onCancellation);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }
    }

    public static void startCoroutineCancellable$default(p_2 block, Object receiver, d_2 completion, o2.l_2 onCancellation, int mask, Object marker) {
        // Bit 4 of the mask marks the cancellation handler as omitted, which then defaults to
        // null.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    // Resumes the completion with the failure, then rethrows it
    private static final void resumeWithException(d_2 completion, Throwable exception) {
        k_2.a_2 companion = k_2.f;
        completion.i(k_2.a(l_2.a(exception)));
        // rethrow never returns. The throw keyword only ends the method here.
        throw rethrow(exception);
    }

    // Throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked under erasure, so a checked throwable passes through without a
        // throws clause.
        throw (T) thrown;
    }
}
