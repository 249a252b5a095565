/*
 * Tries the store URI first and falls back to the web URL only when no activity handles the store
 * URI; if neither can be opened, the call does nothing.
 */
package com.beldetor.library;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a store page, or its web page where no store app is installed
 */
public class MarketHelper {

    public static void openMarketPage(Context context, String marketUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(webIntent);
            } catch (ActivityNotFoundException e2) {
                // no browser either
            }
        }
    }
}
