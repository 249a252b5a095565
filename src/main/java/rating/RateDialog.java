/*
 * Builds a three-button alert and forwards the pressed button to the listener as a Result; only
 * the rate button also opens the store page. A dialog cancelled without a button reports nothing,
 * since no cancel listener is set.
 */
package rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.beldetor.library.MarketHelper;
import com.beldetor.qnotelistfree.R;

/**
 * Asks the user to rate the app: rate now, later, or no thanks
 */
public class RateDialog {

    public enum Result {
        RATE, LATER, NO_THANK_YOU
    }

    public interface Listener {
        void onResult(DialogInterface dialog, Result result);
    }

    /**
     * Optional; while it is null, button presses are acted on but not reported.
     */
    private Listener listener = null;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void report(DialogInterface dialog, Result result) {
        if (listener != null) {
            listener.onResult(dialog, result);
        }
    }

    /**
     * Shows the dialog; RATE opens the store page given by marketUri (the app's own page when
     * null), or webUrl without a store
     */
    public void show(final Activity activity, String marketUri, final String webUrl, boolean cancelable) {
        // A null marketUri falls back to the store page of the package this activity runs in;
        // webUrl is passed through unchanged.
        final String storeUri = marketUri != null ? marketUri : "market://details?id=" + activity.getPackageName();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store page is opened before the result is reported, so a listener
                        // that finishes the activity runs after the launch.
                        MarketHelper.openMarketPage(activity, storeUri, webUrl);
                        report(dialog, Result.RATE);
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(dialog, Result.LATER);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(dialog, Result.NO_THANK_YOU);
                    }
                })
                .show();
    }
}
