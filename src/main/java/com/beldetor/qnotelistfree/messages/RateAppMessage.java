/*
 * Shows a message asking the user to rate the app. Confirming it opens the app's store listing,
 * and then the base class saves the confirmed status and notifies its listener.
 */
package com.beldetor.qnotelistfree.messages;

import android.content.Context;

import com.beldetor.library.MarketHelper;
import com.beldetor.qnotelistfree.R;

public class RateAppMessage extends BaseMessageView {

    public static String statusKey = "info_message_rate_this_app_status";

    public RateAppMessage(Context context) {
        super(context);
    }

    @Override
    protected void onOk() {
        // Two addresses for the same listing are passed, one with the store app's scheme and one
        // for the web. The helper decides which one is opened.
        MarketHelper.openMarketPage(getContext(), "market://details?id=com.beldetor.qnotelistfree",
                "https://play.google.com/store/apps/details?id=com.beldetor.qnotelistfree");
        super.onOk();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_rate;
    }

    @Override
    protected String getStatusPreferenceName() {
        return statusKey;
    }
}
