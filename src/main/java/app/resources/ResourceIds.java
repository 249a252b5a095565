package app.resources;

/**
 * Utility class containing resource IDs for the app.
 */
public abstract class ResourceIds {
    public static final int RESOURCE_ID;

    static {
        // The value is assigned in a static initializer, not as a constant expression, so other
        // classes do not inline it at compile time.
        RESOURCE_ID = 2131165268;
    }
}
