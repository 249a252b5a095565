// Stand-in for the Google User Messaging Platform ConsentRequestParameters, under the renamed name L1.d_2 that
// AdController uses; UMP is not served by Maven Central. Builder a_2: b = setTagForUnderAgeOfConsent, a = build.
package L1;

public class d_2 {

    public static class a_2 {

        public a_2 b(boolean underAgeOfConsent) {
            // Dropped here; the library's builder keeps this flag.
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
