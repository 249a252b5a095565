/*
 * Fetches a page on the AsyncTask background thread and reads its trimmed body as one integer,
 * returning 0 when connecting, reading or parsing fails. Subclasses supply the url and the
 * preference key prefix. handleResult then writes the value and the start of today in milliseconds
 * under that prefix. The context is held weakly, so the task keeps no activity alive. Once the
 * context is collected, the url stays unchanged and handleResult does nothing.
 */
package app.notes2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldetor.library.DateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads one whole number from the page at getUrl() in the background. A failed fetch or an answer
 * that is not a number gives 0. handleResult stores the number and the day of the check under
 * getPrefKeyPrefix().
 */
public abstract class WebPageCheckTask extends AsyncTask<String, Void, Object> {

    private WeakReference contextRef;
    private boolean verboseMode;

    public WebPageCheckTask(Context context, boolean verboseMode) {
        this.contextRef = new WeakReference(context);
        this.verboseMode = verboseMode;
    }

    protected abstract String getPrefKeyPrefix();

    protected abstract String getUrl();

    @Override
    protected Object doInBackground(String... query) {
        String response = "";
        try {
            // checkUrl may swap the scheme and host before the connection is opened.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(checkUrl((Context) contextRef.get(), getUrl())).openConnection();
            try {
                // Timeouts are in milliseconds: 3 seconds to connect and 7 seconds per read. A
                // timeout is an IOException and so gives 0.
                urlConnection.setReadTimeout(7000);
                urlConnection.setConnectTimeout(3000);
                InputStream in = urlConnection.getInputStream();
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    StringBuffer total = new StringBuffer();
                    String line;
                    while ((line = r.readLine()) != null) {
                        // Lines are joined without separators, so a body of "12" then "3" on the
                        // next line parses as 123.
                        total.append(line);
                    }
                    response = total.toString().trim();
                } finally {
                    in.close();
                }
            } finally {
                urlConnection.disconnect();
            }
            // A body such as " 42 " gives 42 after the trim. Any non-numeric body throws
            // NumberFormatException, which the catch below turns into 0.
            return Integer.parseInt(response);
        } catch (IOException | NumberFormatException e) {
            // The url is logged only in verbose mode; the result is 0 either way.
            if (verboseMode) Log.i("WebPageCheckTask", "Check of " + getUrl() + " failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The vendor's check hosts give way to the server that the preference
     * preference_check_server_url names (scheme, host and port), e.g. one on this machine.
     */
    public static String checkUrl(Context context, String url) {
        String server = context == null ? "" : PreferenceManager.getDefaultSharedPreferences(context)
                .getString("preference_check_server_url", "");
        return server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    protected void handleResult(Integer result) {
        Context context = (Context) contextRef.get();
        // Nothing is stored when the context has been collected or the task was cancelled.
        if (context == null || isCancelled()) return;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putInt(getPrefKeyPrefix() + "_value", result);
        // The stored date is the start of the current day, so every check on the same day records
        // the same date.
        e.putLong(getPrefKeyPrefix() + "_date", DateUtils.getTodayStartMillis());
        // apply returns before the write reaches disk.
        e.apply();
    }
}
