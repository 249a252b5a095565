/*
 * Lets fragments receive their activity's window focus changes.
 */
package app.base;

/**
 * Implemented by fragments that want the window focus changes of their activity
 */
public interface OnWindowFocusChangedListener {

    void onWindowFocusChanged(boolean hasFocus);
}
