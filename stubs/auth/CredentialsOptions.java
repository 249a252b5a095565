// Stand-in for the credentials API options (play-services-auth Auth.AuthCredentialsOptions), which
// app.credentials.CredentialsClient sends as its connection bundle.
package auth;

import android.os.Bundle;

public class CredentialsOptions {

    public static final CredentialsOptions DEFAULT = new CredentialsOptions(new CredentialsOptionsBuilder(null));

    final String token;

    public CredentialsOptions(CredentialsOptionsBuilder builder) {
        this.token = builder.token;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("log_session_id", token);
        return bundle;
    }
}
