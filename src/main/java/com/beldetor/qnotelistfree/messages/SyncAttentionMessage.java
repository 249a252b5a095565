package com.beldetor.qnotelistfree.messages;

import app.dialog.InfoDialog2;

import android.content.Context;
import android.widget.TextView;

import com.beldetor.qnotelistfree.R;

import app.drivesync.SyncStatus;
import app.notes2.ActivityLauncher;

/**
 * A message notifying the app user that sync requires attention. Shows a timestamp indicating
 * the last successful sync time.
 */
public class SyncAttentionMessage extends BaseMessageView {

    /**
     * Preference key for this message's status; renaming it loses statuses already stored.
     */
    public static String statusKey = "sync_requires_attention_message_status";

    public SyncAttentionMessage(Context context) {
        super(context);
    }

    @Override
    protected void onDiscard() {
        // Shows the dialog, then saves the status and detaches the message through the base class.
        InfoDialog2 infoDialog = new InfoDialog2();
        infoDialog.showInfoDialog(getContext());
        super.onDiscard();
    }

    @Override
    protected void onOk() {
        ActivityLauncher.openDriveSync(getContext());
        super.onOk();
    }

    /**
     * Initialize the views. Inserts the last successful sync time in the text.
     */
    @Override
    protected void initViews() {
        super.initViews();
        // Assumes the layout contains R.id.text_view; without it this throws during construction.
        TextView textView = (TextView) findViewById(R.id.text_view);
        String lastSuccessfulSyncTime = SyncStatus.getLastSuccessfulSyncText(getContext(), false);
        // The template takes the last successful sync text as its single format argument.
        textView.setText(String.format(getContext().getString(R.string.notification_template_sync_attention), lastSuccessfulSyncTime));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_sync_attention;
    }

    @Override
    protected String getStatusPreferenceName() {
        return statusKey;
    }
}
