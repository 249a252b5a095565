// Stand-in for the Google User Messaging Platform ConsentForm, under the renamed name L1.b_2 that AdController uses;
// UMP is not served by Maven Central. a = show. The stand-in never hands one out.
package L1;

import android.app.Activity;

public interface b_2 {

    void a(Activity activity, a_2 dismissedListener);

    /** OnConsentFormDismissedListener. */
    interface a_2 {
        void a(e_2 formError);
    }
}
