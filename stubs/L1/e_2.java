// Stand-in for the Google User Messaging Platform FormError, under the renamed name L1.e_2 that AdController uses;
// UMP is not served by Maven Central. a = getMessage.
package L1;

public class e_2 {
    private final String message;

    e_2(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
