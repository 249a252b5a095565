/*
 * Shows a message that notifications are blocked. Its text is set in code after the base layout is
 * inflated. Confirming it opens the app's system settings page before the base class records the
 * status and notifies its listener.
 */
package com.beldetor.qnotelistfree.messages;

import android.content.Context;
import android.widget.TextView;

import com.beldetor.qnotelistfree.R;

import app.notes2.ActivityLauncher;

/**
 * A message notifying the app user that notifications have been disabled.
 */
public class DisabledNotificationsMessage extends BaseMessageView {

    public static String statusKey = "notifications_disabled_attention_message_status";

    public DisabledNotificationsMessage(Context context) {
        super(context);
    }

    @Override
    protected void onDiscard() {
        super.onDiscard();
    }

    @Override
    protected void onOk() {
        // Settings are opened before super.onOk(), so the page is launched before the container's
        // OK listener removes this view. The confirmed status is saved under statusKey.
        ActivityLauncher.openAppSettingsDetails(getContext());
        super.onOk();
    }

    /**
     * Initialize the views. Sets the text
     */
    @Override
    protected void initViews() {
        // This runs from BaseMessageView's constructor, before this class's constructor body. It
        // runs after the base inflates R.layout.message_disabled_notifications, so R.id.text_view
        // already exists in the layout.
        super.initViews();
        TextView textView = (TextView) findViewById(R.id.text_view);
        textView.setText(getContext().getString(R.string.notification_block_notifications_warning));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_disabled_notifications;
    }

    @Override
    protected String getStatusPreferenceName() {
        return statusKey;
    }
}
