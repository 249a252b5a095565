// Stand-in for the Google User Messaging Platform entry point (UserMessagingPlatform), under the renamed name L1.f_2
// that AdController uses; UMP is not served by Maven Central. a = getConsentInformation, b = loadConsentForm:
// no consent form is ever available, so loading one fails.
package L1;

import android.content.Context;

public class f_2 {

    private static final c_2 consentInformation = new c_2();

    public static c_2 a(Context context) {
        return consentInformation;
    }

    public static void b(Context context, b_2 success, a_2 failure) {
        // Fails synchronously, before b returns; the library reports load results asynchronously.
        failure.a(new e_2("No consent form available"));
    }

    /** OnConsentFormLoadSuccessListener. */
    public interface b_2 {
        void b(L1.b_2 consentForm);
    }

    /** OnConsentFormLoadFailureListener. */
    public interface a_2 {
        void a(e_2 formError);
    }
}
