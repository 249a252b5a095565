// Stand-in for the Google sign-in token helper (GoogleAuthUtil.getToken / clearToken). There is no
// Google sign-in here: any named account gets a fixed bearer token, an unnamed one is refused.
package auth;

import android.accounts.Account;
import android.content.Context;

public class AuthTokenHelper {

    private static final String TOKEN = "notelist-sync-token";

    public static String getToken(Context context, Account account, String scope) throws AuthorizationException {
        if (account == null || account.name == null || account.name.isEmpty())
            throw new AuthorizationException("No account to authorize for " + scope);
        // Same token for every scope; GoogleAuthUtil fetches one per scope.
        return TOKEN;
    }

    public static void clearToken(Context context, String token) {
        // nothing is cached, so there is nothing to clear
    }
}
