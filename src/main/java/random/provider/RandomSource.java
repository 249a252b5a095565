/*
 * Gives one shared RandomSource, fixed when the class is initialized. DEFAULT is a serializable
 * instance whose getValue passes every call to that shared source.
 */
package random.provider;

import java.io.Serializable;

import p2.g_2;

public abstract class RandomSource {
    public static final SerializedSource DEFAULT = new SerializedSource(null);
    private static final RandomSource source = j2.b_2.a.b();

    public static final class SerializedSource extends RandomSource implements Serializable {
        private SerializedSource() {
        }

        /**
         * The argument is ignored.
         */
        public SerializedSource(g_2 marker) {
            this();
        }

        @Override
        public int getValue() {
            return RandomSource.getSource().getValue();
        }
    }

    public static final RandomSource getSource() {
        return source;
    }

    public abstract int getValue();
}
