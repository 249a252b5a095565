/*
 * Static helper that reports whether touch exploration is on by asking the given
 * AccessibilityManager.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityManager;

public abstract class AccessibilityHelper {
    public static boolean isTouchExplorationOn(AccessibilityManager accessibilityManager) {
        return accessibilityManager.isTouchExplorationEnabled();
    }
}
