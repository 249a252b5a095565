/*
 * Static prepare hook that SettingsFragment calls just before it builds a pinned shortcut.
 */
package app.notes;

public abstract class ShortcutSupport {
    public static void prepare() {
    }
}
