// Stand-in for the Google User Messaging Platform ConsentInformation, under the renamed name L1.c_2 that AdController
// uses; UMP is not served by Maven Central. b = getConsentStatus (1 = not required), a = isConsentFormAvailable,
// c = requestConsentInfoUpdate: consent is never required here and no form is available.
package L1;

import android.app.Activity;

public class c_2 {

    public int b() {
        return 1;
    }

    public boolean a() {
        return false;
    }

    public void c(Activity activity, d_2 params, b_2 success, a_2 failure) {
        // Succeeds at once, synchronously, whatever the arguments; the library answers
        // asynchronously.
        success.a();
    }

    /** OnConsentInfoUpdateSuccessListener. */
    public interface b_2 {
        void a();
    }

    /** OnConsentInfoUpdateFailureListener. */
    public interface a_2 {
        void a(e_2 formError);
    }
}
