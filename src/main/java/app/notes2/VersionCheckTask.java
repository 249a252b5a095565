/*
 * Queries two version endpoints off the UI thread and turns the outcome into one of four listener
 * actions: offer the regular product, offer the promotion product, or show one of two messages.
 * checkVersions asks the subscription endpoint first and asks the promotion endpoint only when
 * that returns 0. So 0 and 3 come only from the promotion check, 1 only from the subscription
 * check, and 2 from a failure in either. handleResult maps the code on the UI thread and calls
 * onFinished in a finally block.
 */
package app.notes2;

import android.content.Context;
import android.os.AsyncTask;

import com.beldetor.qnotelistfree.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionCheckTask extends AsyncTask<String, Void, Integer> {

    /**
     * May be null; every callback checks for it before use.
     */
    private VersionCheckListener listener;
    /**
     * productId is offered for code 0 and promotionProductId for code 3.
     */
    private String productId;
    private String promotionProductId;

    public interface VersionCheckListener {
        void onProductReady(String productId);

        void onFinished();

        void onMessage(String message);
    }

    private WeakReference contextRef;

    public VersionCheckTask(Context context, VersionCheckListener listener, String productId, String promotionProductId)
    {
        this.listener = listener;
        this.contextRef = new WeakReference(context);
        this.productId = productId;
        this.promotionProductId = promotionProductId;
    }

    /**
     * Checks the promotion version on the server
     * @return 3 if the server reports promotion version 1, 0 for any other version, 2 if the check failed
     */
    private int checkPromotionVersion()
    {
        // Check if we have a new promotion version
        URL url;
        InputStream inputStream = null;

        HttpURLConnection urlConnection = null;
        String response = "";

        try {
            // Uses the same endpoint as PromotionCheckTask, passed through
            // WebPageCheckTask.checkUrl, with 3 s connect and 7 s read timeouts.
            url = new URL(WebPageCheckTask.checkUrl((Context) this.contextRef.get(), "https://www.vendor.example/subscriptioninfo/notelistpromotionversion.ver"));

            urlConnection  = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setReadTimeout(7000);
                urlConnection.setConnectTimeout(3000);

                inputStream = (InputStream) urlConnection.getContent();

                try {
                    if (inputStream == null) {
                        // getContent may return null, so the raw input stream is taken instead.
                        inputStream = urlConnection.getInputStream();
                    }

                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuffer total = new StringBuffer();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    // readLine drops line breaks, so a body of "1\n" parses as 1, but surrounding
                    // spaces make parseInt throw and return 2.
                    response = total.toString();
                }finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }finally {
                urlConnection.disconnect();
            }
        }
        catch (IOException e) {
            return 2;
        }

        // An invalid or empty response returns 2
        try {
            if (Integer.parseInt(response) == 1) {
                return 3;
            }
        }catch (NumberFormatException nfe){
            return 2;
        }
        // Any parsed integer other than 1, such as 0, 5 or a negative, ends here.
        return 0;
    }

    /**
     * Checks the subscription version on the server
     * @return 0 if the server reports subscription version 1, 1 for any other version, 2 if the check failed
     */
    private int checkSubscriptionVersion()
    {
        // Check the subscription version
        URL url;
        InputStream inputStream = null;

        HttpURLConnection urlConnection = null;
        String response = "";

        try {
            url = new URL(WebPageCheckTask.checkUrl((Context) this.contextRef.get(), "https://www.vendor.example/subscriptioninfo/notelistsubscriptonversion.ver"));

            urlConnection  = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setReadTimeout(7000);
                urlConnection.setConnectTimeout(3000);

                inputStream = (InputStream) urlConnection.getContent();

                try {
                    if (inputStream == null) {
                        inputStream = urlConnection.getInputStream();
                    }
                    if(inputStream != null) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer total = new StringBuffer();
                        String line;
                        while ((line = r.readLine()) != null) {
                            total.append(line);
                        }
                        response = total.toString();
                    }else
                    {
                        // Returning inside the try still runs both finally blocks, so the
                        // connection is disconnected.
                        return 2;
                    }
                }finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }finally {
                urlConnection.disconnect();
            }
        }
        catch (IOException e) {
            return 2;
        }

        // An invalid or empty response returns 2
        int value;
        try {
            value = Integer.parseInt(response);
        }catch (NumberFormatException nfe){
            return 2;
        }

        // The mapping is inverted, so a server value of 1 gives 0, which checkVersions takes as
        // the cue to ask the promotion endpoint; for example "2" gives 1 and the equal-version
        // message.
        if (value == 1) {
            return 0;
        }else{
            return 1;
        }
    }

    protected Integer checkVersions(String... params)
    {
        int version = checkSubscriptionVersion();
        if (version == 0) { // Version is the same check promotion version
            // The promotion result replaces the subscription result entirely, so a failed
            // promotion request turns a successful subscription check into 2.
            version = checkPromotionVersion();
        }
        return version;
    }

    @Override
    protected Integer doInBackground(String... params)
    {
        return checkVersions(params);
    }



    @Override
    protected void onPostExecute(Integer result)
    {
        handleResult(result);
    }

    protected void handleResult(Integer result)
    {
        try {

            // Codes outside 0 to 3 match no case and only reach onFinished.
            if (!isCancelled()) {
                switch(result) {
                    case 0:
                        offerProduct();
                        break;
                    case 1:
                        showMessage(R.string.message_plus_version_equal);
                        break;
                    case 2: // The check failed
                        showMessage(R.string.message_relevant_version_found);
                        break;
                    case 3: // The promotion version is available
                        offerPromotionProduct();
                        break;
                }
            }
        } finally {
            // Inside finally, so onFinished still runs if an earlier listener callback throws or
            // the task was cancelled.
            if (listener != null) {
                listener.onFinished();
            }
        }
        super.onPostExecute(result);
    }

    private void showMessage(int messageRessourceId)
    {
        Context context = (Context) this.contextRef.get();
        // When the context has been collected, the message is dropped without notice, but
        // onFinished still follows.
        if ((listener != null) && (context != null))
        {
            listener.onMessage(context.getString(messageRessourceId));
        }
    }

    private void offerPromotionProduct()
    {
        if (this.listener != null)
        {
            listener.onProductReady(promotionProductId);
        }
    }

    private void offerProduct()
    {
        if (this.listener != null)
        {
            listener.onProductReady(productId);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
