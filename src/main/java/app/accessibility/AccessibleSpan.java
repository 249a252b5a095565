/*
 * Clickable text span that turns a click into an accessibility action. onClick calls performAction
 * on the stored node info with the stored action code, and passes the span's id in a bundle.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibleSpan extends ClickableSpan {
    private final AccessibilityNodeInfoCompat listener;
    private final int requestCode;
    private final int spanId;

    public AccessibleSpan(int i, AccessibilityNodeInfoCompat spanActionListener, int requestCode) {
        this.spanId = i;
        this.listener = spanActionListener;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        // The bundle holds only the span id, under this fixed key.
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.listener.performAction(this.requestCode, bundle);
    }
}
