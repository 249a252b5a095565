/*
 * Shows a promotion message. Confirming it opens the pro subscription screen, and the base class
 * then stores the confirmed status under statusKey.
 */
package com.beldetor.qnotelistfree.messages;

import android.content.Context;

import com.beldetor.qnotelistfree.R;

import app.notes2.ActivityLauncher;

public class PromotionMessage extends BaseMessageView {

    public static String statusKey = "promotion_message_status";

    public PromotionMessage(Context context) {
        super(context);
    }

    @Override
    protected void onOk() {
        // This runs before super.onOk(), so the subscription screen opens before the status is
        // saved and the view is removed.
        ActivityLauncher.openProSubscription(getContext());

        super.onOk();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_promotion;
    }

    @Override
    protected String getStatusPreferenceName() {
        return statusKey;
    }
}
