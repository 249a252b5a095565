/*
 * Gives each thread its own Random: c() returns the calling thread's instance, which RandomStorage
 * creates on that thread's first call.
 */
package random.provider;

import java.util.Random;

import p2.k_2;

public final class ThreadLocalRandomHolder extends q2.a_2 {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random c() {
        Random random = this.storage.get();
        k_2.d(random, "implStorage.get()");
        return random;
    }

    // Gives every thread its own Random instance
    private static final class RandomStorage extends ThreadLocal<Random> {
        @Override
        protected Random initialValue() {
            return new Random();
        }
    }
}
