/*
 * Message view that offers an update. OK opens the app's store page, with a web fallback, before
 * the base handling runs. Every status save also records latestVersion under storedVersionKey.
 */
package com.beldetor.qnotelistfree.messages;

import android.content.Context;
import android.preference.PreferenceManager;

import com.beldetor.library.MarketHelper;
import com.beldetor.qnotelistfree.R;

/**
 * Tells the user that a newer version of the app is available
 */
public class UpgradeMessage extends BaseMessageView {

    /**
     * Both preference keys are public static and not final, so other code can read or reassign
     * them.
     */
    public static String prefKey = "upgrade_message_status";
    public static String storedVersionKey = "upgrade_message_version";

    /**
     * The latest version found by the version check
     */
    public int latestVersion = 0;

    public UpgradeMessage(Context context) {
        super(context);
    }

    @Override
    protected void onOk() {
        MarketHelper.openMarketPage(getContext(), "market://details?id=com.beldetor.qnotelistfree",
                "https://play.google.com/store/apps/details?id=com.beldetor.qnotelistfree");
        super.onOk();
    }

    @Override
    protected void saveStatus(int state) {
        super.saveStatus(state);
        // latestVersion is stored as it stands, which is 0 unless the caller set it before the
        // status is saved.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt(storedVersionKey, latestVersion).apply();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_upgrade;
    }

    @Override
    protected String getStatusPreferenceName() {
        return prefKey;
    }
}
