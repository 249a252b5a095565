/*
 * Static pass-through setters for an AccessibilityRecord: maximum horizontal scroll, maximum
 * vertical scroll, and the source view with a virtual descendant id, each value forwarded
 * unchanged in one call.
 */
package app.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public abstract class RecordScrollHelper {
    public static void applyMaxScrollX(AccessibilityRecord accessibilityRecord, int i) {
        accessibilityRecord.setMaxScrollX(i);
    }

    public static void applyMaxScrollY(AccessibilityRecord accessibilityRecord, int i) {
        accessibilityRecord.setMaxScrollY(i);
    }

    public static void attachSource(AccessibilityRecord accessibilityRecord, View view, int i) {
        accessibilityRecord.setSource(view, i);
    }
}
