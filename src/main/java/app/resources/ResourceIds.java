package app.resources;

import com.beldetor.qnotelistfree.R;

/**
 * Utility class containing resource IDs for the app.
 */
public abstract class ResourceIds {
    public static final int RESOURCE_ID;

    static {
        // The value is assigned in a static initializer, not as a constant expression, so other
        // classes do not inline it at compile time.
        RESOURCE_ID = R.dimen.ad_container_min_height;
    }
}
