/*
 * Decides whether an in-app promotion applies by reading a small integer from a web endpoint, and
 * caches the result with the day it was checked in the default shared preferences. onPreExecute
 * loads the cached status and the last-check day into fields. fetchPromotionVersion then either
 * returns the cached status or downloads and parses the server value on the background thread.
 * handleResult writes a fresh value back and notifies the listener. responseValid becomes true
 * only when a downloaded body parses, so cached answers and failures are never written back.
 */
package app.notes2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.beldetor.library.DateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class PromotionCheckTask extends AsyncTask<String, Void, Integer> {

    /**
     * promotionActive and lastCheckedDate hold the cached values from onPreExecute; if the context
     * is already gone there, they keep false and 0, so the day test forces a network check.
     */
    private boolean promotionActive;
    private boolean responseValid;
    private long lastCheckedDate;
    private PromotionResultListener listener = null;

    private WeakReference contextRef;
    /**
     * When showResult is false, the network is queried on every run and nothing is saved;
     * forceCheck re-queries on an already-checked day only while the cached status is inactive.
     */
    private boolean showResult = false;
    private boolean forceCheck = false;

    public PromotionCheckTask(Context context, boolean result, boolean force)
    {
        this.contextRef = new WeakReference(context);
        showResult = result;
        forceCheck = force;
    }

    @Override
    protected void onPreExecute() {
        Context context = (Context) contextRef.get();
        if (context == null) return;

        responseValid = false;
        SharedPreferences prefSharedePref = PreferenceManager.getDefaultSharedPreferences(context);
        promotionActive = prefSharedePref.getBoolean("in_app_promotion_status", false);
        lastCheckedDate = prefSharedePref.getLong("in_app_promotion_last_checked_date", 0);

        super.onPreExecute();
    }

    /**
     * Stores the promotion status and the current date
     */
    private void savePromotionStatus(boolean promotionValid)
    {
        Context context = (Context) contextRef.get();
        if (context == null) return;
        SharedPreferences prefSharedePref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefSharedePref.edit();
        e.putBoolean("in_app_promotion_status", promotionValid);
        // Stores the start of today, the same value fetchPromotionVersion compares against to
        // detect a check already made today.
        e.putLong("in_app_promotion_last_checked_date", DateUtils.getTodayStartMillis());
        e.apply();
    }

    /**
     * Returns:
     *  -1 = Could not check the promotion version
     *  0 = No promotion
     *  1 = In app promotion
     *  2 to 4 = Other values sent by the server
     * @return the promotion value, or the stored status if it was already checked today
     */
    protected Integer fetchPromotionVersion(String...query)
    {
        // Make sure to prevent multiple requests in same day
        if ((DateUtils.getTodayStartMillis() != lastCheckedDate) || (!showResult) || (!promotionActive && forceCheck)) {
            // Check if we have a new promotion version

            URL url;
            // Reached when the cached day is not today, when showResult is false, or when
            // forceCheck is set and the cached status is inactive; for example, an active status
            // checked today with showResult true skips the network and returns 1.
            InputStream in = null;

            HttpURLConnection urlConnection = null;
            String response = "";

            try {
                // The endpoint is passed through WebPageCheckTask.checkUrl first; timeouts are 3 s
                // to connect and 7 s per read.
                url = new URL(WebPageCheckTask.checkUrl((Context) contextRef.get(), "https://www.vendor.example/subscriptioninfo/notelistpromotionversion.ver"));

                urlConnection  = (HttpURLConnection) url.openConnection();
                try {
                    urlConnection.setReadTimeout(7000);
                    urlConnection.setConnectTimeout(3000);

                    in = (InputStream) urlConnection.getContent();

                    try {
                        // getContent may return null, in which case the raw input stream is read
                        // instead; readLine drops line breaks, so a body of "1\n" becomes "1".
                        if (in == null) {
                            in = urlConnection.getInputStream();
                        }

                        if(in != null) {
                            BufferedReader r = new BufferedReader(new InputStreamReader(in));
                            StringBuffer total = new StringBuffer();
                            String line;
                            while ((line = r.readLine()) != null) {
                                total.append(line);
                            }
                            response = total.toString();
                        }
                    }finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }finally {
                    urlConnection.disconnect();
                }
            }
            catch (IOException e) {
                // A connection or read failure returns -1 with responseValid still false, so
                // handleResult saves nothing.
                return -1;
            }

            // An invalid or empty response returns -1
            try {
                // Values 1 to 4 are returned as is and any other integer maps to 0; for example
                // "7" gives 0, while "", "abc" or " 1" make parseInt throw and give -1.
                if (Integer.parseInt(response) == 1) {
                    responseValid = true;
                    return 1;
                } else if (Integer.parseInt(response) == 2) {
                    responseValid = true;
                    return 2;
                } else if (Integer.parseInt(response) == 3) {
                    responseValid = true;
                    return 3;
                }else if (Integer.parseInt(response) == 4) {
                    responseValid = true;
                    return 4;
                }
                responseValid = true;
                return 0;
            }catch (NumberFormatException nfe){
                return -1;
            }
        }else
        {
            // Already checked today, return the stored status
            if (promotionActive)
            {
                // The cached path leaves responseValid false, so handleResult rewrites neither the
                // status nor the check date.
                return 1;
            }else
            {
                return 0;
            }
        }
    }

    @Override
    protected Integer doInBackground(String... query)
    {
        return fetchPromotionVersion(query);
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        handleResult(result);
    }

    protected void handleResult(Integer result) {
        // Only a freshly parsed server value with showResult set is saved: 1 stores true, 0 and 2
        // to 4 store false, each with today's date.
        if ((!isCancelled()) && (responseValid) && (showResult)) {
            switch(result) {
                case -1: // Could not determine
                    // Do nothing
                    break;
                case 0: // No promotion
                    savePromotionStatus(false);
                    break;
                case 1: // Active promotion
                    savePromotionStatus(true);
                    break;
                case 2:
                case 3:
                case 4:
                    savePromotionStatus(false);
                    break;
            }
        }

        // The listener receives every result, including -1 and cached values, even when nothing
        // was saved.
        if (!isCancelled() && (listener != null))
        {
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }

    /**
     * Sets the listener that receives the result
     */
    public void setListener(PromotionResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    public interface PromotionResultListener
    {
        void onResult(int newPromotionPolicy);
    }
}
