/*
 * Static factory that creates a ShortcutInfo.Builder for a given context and shortcut id.
 */
package app.notes;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilders {
    public static ShortcutInfo.Builder createBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
